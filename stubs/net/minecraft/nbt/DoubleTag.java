// Stand-in of the host (Minecraft 1.21.1): a double tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    /**
     * For 0.0 the game returns a shared ZERO tag; here a new one.
     */
    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeDouble(data);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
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
        return data + "d";
    }
}
