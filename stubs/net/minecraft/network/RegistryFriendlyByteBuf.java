// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: a growable byte buffer with the reads and writes the codecs call.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Wraps neither a Netty ByteBuf nor any registry access, unlike Minecraft's class, which carries
 * both.
 */
public class RegistryFriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    private byte[] bytes = new byte[256];
    private int writerIndex;
    private int readerIndex;

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public RegistryFriendlyByteBuf writeByte(int value) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("read past the end of the buffer at " + readerIndex);
        }
        return bytes[readerIndex++];
    }

    public RegistryFriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public RegistryFriendlyByteBuf writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            writeByte((int) (value >>> shift));
        }
        return this;
    }

    public long readLong() {
        long value = 0;
        for (int index = 0; index < 8; index++) {
            value = value << 8 | readByte() & 0xFF;
        }
        return value;
    }

    /** Seven bits a byte, low bits first, the top bit set while more follow; negative values take five bytes. */
    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        return (int) readVar(5);
    }

    public RegistryFriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte((int) value);
    }

    public long readVarLong() {
        return readVar(10);
    }

    private long readVar(int maxBytes) {
        long value = 0;
        for (int index = 0; index < maxBytes; index++) {
            byte next = readByte();
            value |= (long) (next & 0x7F) << (7 * index);
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("variable-length number longer than " + maxBytes + " bytes");
    }

    public RegistryFriendlyByteBuf writeUUID(UUID value) {
        return writeLong(value.getMostSignificantBits()).writeLong(value.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public RegistryFriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    /** The UTF-8 length as a VarInt, then the bytes; longer than {@code maxLength} characters throws. */
    public RegistryFriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            // Throws IllegalArgumentException here, where Minecraft throws Netty's
            // EncoderException for an over-long string.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(utf8.length);
        for (byte next : utf8) {
            writeByte(next);
        }
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3 || length > readableBytes()) {
            // Bad lengths throw IllegalStateException here, where Minecraft throws Netty's
            // DecoderException, so code that catches DecoderException does not see these failures.
            throw new IllegalStateException("bad string length " + length + " (max " + maxLength + " characters)");
        }
        String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        return value;
    }

    /** The ordinal as a VarInt. */
    public RegistryFriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }
}
