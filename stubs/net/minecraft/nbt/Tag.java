// Stand-in of the host (Minecraft 1.21.1): a named-binary-tag value, only what the mod and the stand-in call.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    /** For contains(key, type) and getList: matches any numeric tag. */
    int TAG_ANY_NUMERIC = 99;
    int MAX_DEPTH = 512;

    /** Writes the payload only (no type byte, no name), as the binary NBT format has it. */
    void write(DataOutput output) throws IOException;

    byte getId();

    /** A deep copy (immutable primitives may return themselves). */
    Tag copy();

    /** The plain value for strings; SNBT text for everything else. */
    String getAsString();
}
