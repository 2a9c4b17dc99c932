// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: text that feeds its code points, in order, to a sink.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);
}
