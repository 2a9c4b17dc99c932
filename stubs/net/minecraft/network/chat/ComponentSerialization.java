// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: components on the wire.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /** Literal text, or a key with its arguments (components, or anything else as its text), then the siblings. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {
    }

    /**
     * Writes this stub's own byte layout, not the NBT form Minecraft sends components in, so these
     * bytes round-trip only with this stub's read.
     */
    private static void write(RegistryFriendlyByteBuf buffer, Component component) {
        MutableComponent text = (MutableComponent) component;
        buffer.writeBoolean(text.key() != null);
        if (text.key() == null) {
            buffer.writeUtf(text.text());
        } else {
            buffer.writeUtf(text.key());
            buffer.writeVarInt(text.args().length);
            for (Object argument : text.args()) {
                buffer.writeBoolean(argument instanceof Component);
                if (argument instanceof Component nested) {
                    write(buffer, nested);
                } else {
                    buffer.writeUtf(String.valueOf(argument));
                }
            }
        }
        buffer.writeVarInt(text.getSiblings().size());
        for (Component sibling : text.getSiblings()) {
            write(buffer, sibling);
        }
    }

    private static Component read(RegistryFriendlyByteBuf buffer) {
        MutableComponent text;
        if (buffer.readBoolean()) {
            String key = buffer.readUtf();
            Object[] args = new Object[buffer.readVarInt()];
            for (int index = 0; index < args.length; index++) {
                args[index] = buffer.readBoolean() ? read(buffer) : buffer.readUtf();
            }
            text = Component.translatable(key, args);
        } else {
            text = Component.literal(buffer.readUtf());
        }
        for (int count = buffer.readVarInt(); count > 0; count--) {
            text.append(read(buffer));
        }
        return text;
    }
}
