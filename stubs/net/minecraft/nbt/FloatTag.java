// Stand-in of the host (Minecraft 1.21.1): a float tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    /**
     * For 0.0F the game returns a shared ZERO tag; here a new one.
     */
    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeFloat(data);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    /** Rounds down, as the game does. */
    @Override
    public int getAsInt() {
        return (int) Math.floor(data);
    }

    @Override
    public String getAsString() {
        return data + "f";
    }
}
