// Stand-in for Minecraft's net.minecraft.network.chat.Component: literal or translatable text with appended siblings.
package net.minecraft.network.chat;

public sealed interface Component extends FormattedText permits MutableComponent {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
