package dev.gallano.companions.adapter;

import dev.gallano.companions.logic.BehaviourMode;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * Bridges the mod to a kind of owned mob: owner lookup, owner changes and behaviour modes.
 */
public interface CompanionAdapter {

    /**
     * The registry asks adapters in order, so a true here makes this adapter the one that decides
     * modes for the entity.
     */
    boolean supports(LivingEntity entity);

    /** Current owner UUID, or null if unowned. */
    UUID owner(LivingEntity entity);

    /** Remove the current owner. Returns whether anything was changed. */
    default boolean clearOwner(LivingEntity entity) {
        return false;
    }

    /** Assign a new owner. Returns whether the adapter could write it. */
    default boolean setOwner(LivingEntity entity, UUID owner) {
        return false;
    }

    /** Bitmask of the modes this mob understands; Follow is always included. */
    default int supportedModes(LivingEntity entity) {
        // Wander is offered only when ModeControl can act on the entity, which means only Mob
        // instances.
        return BehaviourMode.FOLLOW.bit()
                | (ModeControl.canWander(entity) ? BehaviourMode.WANDER.bit() : 0);
    }

    /** Apply a mode. Returns whether the mode was applied. */
    default boolean applyMode(LivingEntity entity, BehaviourMode mode) {
        // The switch has no default, so adding a BehaviourMode constant fails to compile here
        // until it is handled; Stay is refused unless an adapter overrides this.
        return switch (mode) {
            case FOLLOW -> ModeControl.follow(entity);
            case WANDER -> ModeControl.wander(entity);
            case STAY -> false;
        };
    }
}
