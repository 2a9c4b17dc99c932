// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: the one kind of Component in the stand-in.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** The literal text, or null for a translatable component. */
    public String text() {
        return text;
    }

    /** The translation key, or null for a literal component. */
    public String key() {
        return key;
    }

    public Object[] args() {
        return args;
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    /** The text, a translation filled from the arguments ({@code %s}, {@code %1$s}), or a missing key itself; then the siblings. */
    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append(text);
        } else {
            Matcher argument = ARGUMENT.matcher(Language.getInstance().getOrDefault(key));
            int next = 0;
            while (argument.find()) {
                String filled = argument.group();
                if (argument.group(2).equals("%")) {
                    filled = "%";
                } else {
                    int index = argument.group(1) != null ? Integer.parseInt(argument.group(1)) - 1 : next++;
                    if (index >= 0 && index < args.length) {
                        filled = args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]);
                    }
                }
                argument.appendReplacement(out, Matcher.quoteReplacement(filled));
            }
            argument.appendTail(out);
        }
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
