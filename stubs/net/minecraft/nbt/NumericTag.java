// Stand-in of the host (Minecraft 1.21.1): base of the numeric tags; immutable, compared and converted through the boxed value.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    /** The value boxed in its own type (Byte, Integer, Long, Float or Double). */
    public abstract Number getAsNumber();

    public long getAsLong() {
        return getAsNumber().longValue();
    }

    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public byte getAsByte() {
        return (byte) getAsInt();
    }

    public double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    public float getAsFloat() {
        return getAsNumber().floatValue();
    }

    @Override
    public NumericTag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof NumericTag other && getClass() == other.getClass()
                && getAsNumber().equals(other.getAsNumber()));
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
