package dev.gallano.companions.adapter;

import dev.gallano.companions.logic.BehaviourMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

/** Adapter registry plus the persistent identity/bond layer. */
public final class CompanionAdapters {

    private CompanionAdapters() {}

    public static final String COMPANION_ID_KEY = "MTC_CompanionId";
    public static final String GENERATION_KEY = "MTC_Generation";

    // Ordered registry: the first adapter that supports an entity handles it.
    private static final List<CompanionAdapter> ADAPTERS = new ArrayList<>();

    static {
        // Order matters: OwnableEntity mobs reach the reflection fallback only where the vanilla
        // adapter yields no owner or refuses a write.
        ADAPTERS.add(new VanillaOwnableAdapter());
        // Reflection-based fallback for third-party owned mobs.
        ADAPTERS.add(new ReflectionOwnerAdapter());
    }

    /** Register a third-party adapter ahead of the built-in fallbacks. */
    public static void registerFirst(CompanionAdapter adapter) {
        // Index 0 also goes ahead of earlier registerFirst calls, so the most recently registered
        // adapter is tried first.
        ADAPTERS.add(0, adapter);
    }

    /** Whether any adapter supports this non-player entity. */
    public static boolean potential(LivingEntity entity) {
        // Players are excluded here even if an adapter would claim them.
        if (entity instanceof Player) return false;
        for (CompanionAdapter adapter : ADAPTERS) {
            if (adapter.supports(entity)) return true;
        }
        return false;
    }

    /** The live owner of an adapted being, or null when none applies. */
    public static UUID owner(LivingEntity entity) {
        // A supporting adapter that reports no owner does not end the search, so later adapters
        // still get a try.
        for (CompanionAdapter adapter : ADAPTERS) {
            if (adapter.supports(entity)) {
                UUID owner = adapter.owner(entity);
                if (owner != null) return owner;
            }
        }
        return null;
    }

    /** Clear the live owner through the first adapter that manages to. */
    public static boolean clearOwner(LivingEntity entity) {
        for (CompanionAdapter adapter : ADAPTERS) {
            // A supporting adapter that changes nothing passes the entity on to the next one.
            if (adapter.supports(entity) && adapter.clearOwner(entity)) return true;
        }
        return false;
    }

    public static int supportedModes(LivingEntity entity) {
        for (CompanionAdapter adapter : ADAPTERS) {
            if (adapter.supports(entity)) {
                // Follow is forced into the mask even if an adapter override leaves it out.
                return adapter.supportedModes(entity) | BehaviourMode.FOLLOW.bit();
            }
        }
        return BehaviourMode.FOLLOW.bit();
    }

    public static boolean applyMode(LivingEntity entity, BehaviourMode mode) {
        for (CompanionAdapter adapter : ADAPTERS) {
            if (adapter.supports(entity)) {
                // Only the first supporting adapter decides, and a mode outside its mask is
                // refused without calling applyMode.
                return mode.in(adapter.supportedModes(entity))
                        && adapter.applyMode(entity, mode);
            }
        }
        // With no supporting adapter, only Follow reports success.
        return mode == BehaviourMode.FOLLOW;
    }

    /** Transfer only when the supporting adapter verifies the changed owner. */
    public static boolean setOwner(LivingEntity entity, UUID owner) {
        for (CompanionAdapter adapter : ADAPTERS) {
            if (adapter.supports(entity) && adapter.setOwner(entity, owner)) {
                // Success requires reading the new owner back, so a setter that claims success but
                // leaves the old owner still returns false.
                return owner.equals(owner(entity));
            }
        }
        return false;
    }

    /** True when a tamable has been ordered to sit (Stay semantics). */
    public static boolean sitting(LivingEntity entity) {
        // Only a TamableAnimal can sit; every other adapted mob reports false.
        return entity instanceof TamableAnimal a && a.isOrderedToSit();
    }

    /** The persistent companion identity, or null for an untouched mob. */
    public static UUID companionId(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // Null until ensureCompanionId stamps the tag, and again after clearCompanionData.
        return data.hasUUID(COMPANION_ID_KEY) ? data.getUUID(COMPANION_ID_KEY) : null;
    }

    /** The companion identity, minting one on first touch. */
    public static UUID ensureCompanionId(LivingEntity entity) {
        UUID id = companionId(entity);
        if (id != null) return id;
        id = UUID.randomUUID();
        // The id is stored in persistent data so later calls return the same id instead of minting
        // a new one.
        entity.getPersistentData().putUUID(COMPANION_ID_KEY, id);
        return id;
    }

    /** Detach this living thing from the companion lifecycle. */
    public static void clearCompanionData(LivingEntity entity) {
        entity.getPersistentData().remove(COMPANION_ID_KEY);
        entity.getPersistentData().remove(GENERATION_KEY);
        entity.getPersistentData().remove("MTC_Bond");
    }

    /** Lineage generation, never negative. */
    public static int generation(LivingEntity entity) {
        // getInt gives 0 for a missing key, so untouched mobs are generation 0, and negative
        // stored values read as 0.
        return Math.max(0, entity.getPersistentData().getInt(GENERATION_KEY));
    }

    public static void setGeneration(LivingEntity entity, int generation) {
        // Clamped on write as well, so -3 is stored as 0.
        entity.getPersistentData().putInt(GENERATION_KEY, Math.max(0, generation));
    }

    public static String typeId(LivingEntity entity) {
        // The registry key as text in namespace:path form, such as minecraft:wolf.
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    /** Display name: the custom name if present, else the species name. */
    public static String name(LivingEntity entity) {
        return entity.hasCustomName()
                ? entity.getCustomName().getString()
                : entity.getName().getString();
    }
}
