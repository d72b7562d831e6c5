// Stand-in of the host (Minecraft 1.21.1): the game's packet buffer on a netty ByteBuf, only what the mod and the stand-in call.
package net.minecraft.network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * Wraps (does not extend) the netty buffer. Malformed input and over-long strings throw
 * IllegalArgumentException (the game throws netty's DecoderException/EncoderException, not on this classpath).
 */
public class FriendlyByteBuf {
    public static final int DEFAULT_MAX_STRING_LENGTH = 32767;
    private static final long DEFAULT_NBT_QUOTA = 2097152L;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    // --- VarInt (7 bits a byte, low bits first, high bit = more) ------------------------

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalArgumentException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    // --- strings -------------------------------------------------------------------------

    public String readUtf() {
        return readUtf(DEFAULT_MAX_STRING_LENGTH);
    }

    /** A VarInt byte length then UTF-8; throws when longer than maxLength characters. */
    public String readUtf(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = readVarInt();
        if (length > maxBytes) {
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (length > source.readableBytes()) {
            throw new IllegalArgumentException("Not enough bytes in buffer, expected " + length
                    + ", but got " + source.readableBytes());
        }
        String text = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.readerIndex(source.readerIndex() + length);
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed ("
                    + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, DEFAULT_MAX_STRING_LENGTH);
    }

    /** Throws when the text is longer than maxLength characters (or its UTF-8 form than 3 * maxLength bytes). */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length()
                    + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (bytes.length > maxBytes) {
            throw new IllegalArgumentException("String too big (was " + bytes.length
                    + " bytes encoded, max " + maxBytes + ")");
        }
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    // --- UUID, NBT -----------------------------------------------------------------------

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        source.writeLong(uuid.getMostSignificantBits());
        source.writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** An unnamed tag (type byte + payload); a single 0 byte means "no tag". */
    public FriendlyByteBuf writeNbt(Tag tag) {
        if (tag == null) {
            tag = EndTag.INSTANCE;
        }
        try {
            NbtIo.writeAnyTag(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to write NBT: " + e, e);
        }
        return this;
    }

    /** The compound written by writeNbt, or null when "no tag" was written (2 MiB quota). */
    public CompoundTag readNbt() {
        int start = source.readerIndex();
        if (source.readByte() == Tag.TAG_END) {
            return null;
        }
        source.readerIndex(start);
        Tag tag;
        try {
            tag = NbtIo.readAnyTag(new ByteBufInputStream(source), NbtAccounter.create(DEFAULT_NBT_QUOTA));
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read NBT: " + e, e);
        }
        if (!(tag instanceof CompoundTag compound)) {
            throw new IllegalArgumentException("Not a compound tag: " + tag);
        }
        return compound;
    }

    // --- plain values (delegates) --------------------------------------------------------

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }
}
