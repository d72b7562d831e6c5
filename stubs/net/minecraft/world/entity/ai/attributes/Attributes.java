// Stand-in of the host (Minecraft 1.21.1): the attributes the mod uses.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("minecraft:generic.max_health"));

    private Attributes() {
    }
}
