// Stand-in of the host (Minecraft 1.21.1): thrown when NBT input is too big or too deep.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
