// Stand-in of the host (Minecraft 1.21.1): one attribute of an entity, a base value with modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Attribute attribute;
    private final double base;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getValue() {
        double value = base;
        for (AttributeModifier modifier : modifiers.values()) {
            // Only ADD_MULTIPLIED_BASE exists and, unlike the game, no range clamp applies: base
            // 20 with amounts 0.5 and -0.25 gives 25.
            value += base * modifier.amount();
        }
        return value;
    }

    public AttributeModifier getModifier(ResourceLocation id) {
        return modifiers.get(id);
    }

    public boolean removeModifier(ResourceLocation id) {
        return modifiers.remove(id) != null;
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
    }

    /** The game's form: id, base and modifiers with id, amount and operation. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", attribute.getDescriptionId());
        tag.putDouble("base", base);
        ListTag list = new ListTag();
        for (AttributeModifier modifier : modifiers.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", modifier.id().toString());
            entry.putDouble("amount", modifier.amount());
            entry.putString("operation", modifier.operation().name().toLowerCase(Locale.ROOT));
            list.add(entry);
        }
        tag.put("modifiers", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        // The saved base is not read back, unlike the game's load, which sets it.
        modifiers.clear();
        ListTag list = tag.getList("modifiers", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("id"));
            if (id != null) {
                modifiers.put(id, new AttributeModifier(id, entry.getDouble("amount"),
                        AttributeModifier.Operation.valueOf(entry.getString("operation").toUpperCase(Locale.ROOT))));
            }
        }
    }
}
