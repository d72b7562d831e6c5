/*
 * Handles mobs that implement OwnableEntity, reading the owner through getOwnerUUID. Owner writes
 * and clears only reach TamableAnimal (plus AbstractHorse for writes), and only TamableAnimal is
 * offered Stay. Mode changes combine the tamable sit flags with the follow-goal stash in
 * ModeControl.
 */
package dev.gallano.companions.adapter;

import dev.gallano.companions.logic.BehaviourMode;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/** Vanilla tameables and every other OwnableEntity are handled here. */
public final class VanillaOwnableAdapter implements CompanionAdapter {

    @Override
    public boolean supports(LivingEntity entity) {
        return entity instanceof OwnableEntity;
    }

    @Override
    public UUID owner(LivingEntity entity) {
        return entity instanceof OwnableEntity ownable ? ownable.getOwnerUUID() : null;
    }

    @Override
    public int supportedModes(LivingEntity entity) {
        int mask = CompanionAdapter.super.supportedModes(entity);
        // Stay is added on top of Follow and, for any Mob, Wander.
        return entity instanceof TamableAnimal ? mask | BehaviourMode.STAY.bit() : mask;
    }

    @Override
    public boolean applyMode(LivingEntity entity, BehaviourMode mode) {
        if (entity instanceof TamableAnimal tamable) {
            if (mode == BehaviourMode.STAY) {
                // Puts back any goals an earlier Wander lifted, so a sitting mob holds no stash.
                ModeControl.follow(entity);

                tamable.setOrderedToSit(true);
                tamable.setInSittingPose(true);
                tamable.getNavigation().stop();
                tamable.setTarget(null);
                return true;
            }
            // Any mode other than Stay first releases the sit, then the default Follows or Wanders
            // through ModeControl.
            tamable.setOrderedToSit(false);
            tamable.setInSittingPose(false);
            return CompanionAdapter.super.applyMode(entity, mode);
        }
        return CompanionAdapter.super.applyMode(entity, mode);
    }

    @Override
    public boolean setOwner(LivingEntity entity, UUID owner) {
        if (entity instanceof TamableAnimal tamable) {
            // Returns true without checking; CompanionAdapters.setOwner confirms the change by
            // reading the owner back.
            tamable.setOwnerUUID(owner);
            return true;
        }

        if (entity instanceof AbstractHorse horse) {
            horse.setOwnerUUID(owner);
            return true;
        }
        return false;
    }

    @Override
    public boolean clearOwner(LivingEntity entity) {
        if (entity instanceof TamableAnimal tameable) {
            tameable.setOwnerUUID(null);
            tameable.setTame(false, false);
            tameable.setOrderedToSit(false);
            // Returns lifted goals, so an untamed mob keeps no Wander stash.
            ModeControl.follow(entity);
            return true;
        }
        return false;
    }
}
