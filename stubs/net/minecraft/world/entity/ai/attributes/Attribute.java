// Stand-in of the host (Minecraft 1.21.1): an attribute kind.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String id;

    public Attribute(String id) {
        this.id = id;
    }

    public String getDescriptionId() {
        return id;
    }
}
