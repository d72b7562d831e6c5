// Stand-in of the host (Minecraft 1.21.1): reads and writes the binary NBT format (gzip for the compressed form).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    private NbtIo() {
    }

    // --- compressed (gzip) files ---------------------------------------------------------

    /** Writes the root compound gzip-compressed and closes the stream, as the game does. */
    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
            write(tag, output);
        }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return read(input, accounter);
        }
    }

    // --- uncompressed, named root --------------------------------------------------------

    /** The root as a named tag: type byte 10, name "" and the compound payload. */
    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        input.readUTF();
        return (CompoundTag) readPayload(type, input, accounter);
    }

    // --- unnamed tag (the network form) --------------------------------------------------

    /** Type byte then payload, no name; an EndTag is just the byte 0. */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            tag.write(output);
        }
    }

    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_END) {
            return EndTag.INSTANCE;
        }
        return readPayload(type, input, accounter);
    }

    // --- payloads ------------------------------------------------------------------------

    static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        // Read and format errors leave here as plain IOException, whereas the game wraps a failure
        // while loading the root payload (through read or readAnyTag) in a ReportedNbtException
        // that carries a crash report.
        switch (type) {
            case Tag.TAG_END:
                accounter.accountBytes(8);
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                accounter.accountBytes(9);
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_INT:
                accounter.accountBytes(12);
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                accounter.accountBytes(16);
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                accounter.accountBytes(12);
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                accounter.accountBytes(16);
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING: {
                accounter.accountBytes(36);
                String value = input.readUTF();
                accounter.accountBytes(2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_LIST:
                return readList(input, accounter);
            case Tag.TAG_COMPOUND:
                return readCompound(input, accounter);
            case Tag.TAG_INT_ARRAY: {
                int length = arrayLength(input, accounter, 4);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                int length = arrayLength(input, accounter, 8);
                long[] data = new long[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readLong();
                }
                return new LongArrayTag(data);
            }
            default:
                // Ids 2 (short) and 7 (byte array) also land here, whereas the game reads both;
                // ids outside 0 to 12 are invalid in the game too.
                throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int arrayLength(DataInput input, NbtAccounter accounter, int elementBytes) throws IOException {
        accounter.accountBytes(24);
        int length = input.readInt();
        if (length < 0) {
            throw new IOException("Negative array length: " + length);
        }
        accounter.accountBytes((long) elementBytes * length);
        return length;
    }

    private static ListTag readList(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.pushDepth();
        try {
            accounter.accountBytes(37);
            byte type = input.readByte();
            int size = input.readInt();
            if (type == Tag.TAG_END && size > 0) {
                throw new IOException("Missing type on ListTag");
            }
            if (size < 0) {
                throw new IOException("Negative list size: " + size);
            }
            accounter.accountBytes(4L * size);
            List<Tag> list = new ArrayList<>(Math.min(size, 512));
            for (int i = 0; i < size; i++) {
                list.add(readPayload(type, input, accounter));
            }
            return new ListTag(list, type);
        } finally {
            accounter.popDepth();
        }
    }

    private static CompoundTag readCompound(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.pushDepth();
        try {
            accounter.accountBytes(48);
            // Keys keep their input order here, whereas the game loads compounds into a HashMap,
            // so its iteration order need not follow the input.
            Map<String, Tag> tags = new LinkedHashMap<>();
            byte type;
            while ((type = input.readByte()) != Tag.TAG_END) {
                String key = input.readUTF();
                accounter.accountBytes(28 + 2L * key.length());
                Tag tag = readPayload(type, input, accounter);
                if (tags.put(key, tag) == null) {
                    accounter.accountBytes(36);
                }
            }
            return new CompoundTag(tags);
        } finally {
            accounter.popDepth();
        }
    }
}
