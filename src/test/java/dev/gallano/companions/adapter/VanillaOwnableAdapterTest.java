/*
 * Tests VanillaOwnableAdapter on real wolves and horses made with no level. Stay is offered and
 * applied only for a TamableAnimal, and it sits the wolf, drops its target and puts back goals
 * that Wander lifted. Owner writes work for tamables and horses, but clearing only for tamables,
 * where it also untames, unsits and puts back lifted goals. An OwnableEntity that is neither kind
 * is refused.
 */
package dev.gallano.companions.adapter;

import static dev.gallano.companions.logic.BehaviourMode.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.gallano.companions.logic.BehaviourMode;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.junit.jupiter.api.Test;

class VanillaOwnableAdapterTest {
    private static final VanillaOwnableAdapter ADAPTER = new VanillaOwnableAdapter();
    private static final UUID A = UUID.randomUUID();

    /**
     * Ownable, but neither a TamableAnimal nor a horse, so owner writes are refused.
     */
    static class OtherOwnable extends Mob implements OwnableEntity {
        OtherOwnable() { super(EntityType.PIG, null); }
        @Override public UUID getOwnerUUID() { return A; }
    }

    @Test
    void stayIsOfferedAndAppliedOnlyForTamableAnimals() {
        TamableAnimal wolf = EntityType.WOLF.create(null);
        AbstractHorse horse = EntityType.HORSE.create(null);
        assertEquals(BehaviourMode.mask(FOLLOW, STAY, WANDER), ADAPTER.supportedModes(wolf));
        assertEquals(BehaviourMode.mask(FOLLOW, WANDER), ADAPTER.supportedModes(horse));
        assertFalse(ADAPTER.applyMode(horse, STAY));

        assertTrue(ADAPTER.applyMode(wolf, WANDER));
        // On this wolf Wander lifts every goal in the selector; Stay later puts back the single
        // goal it removed.
        assertTrue(wolf.goalSelector.getAvailableGoals().isEmpty());
        // A target is set so the test can see that Stay clears it.
        wolf.setTarget(horse);
        assertTrue(ADAPTER.applyMode(wolf, STAY));
        assertTrue(wolf.isOrderedToSit());
        assertTrue(wolf.isInSittingPose());
        assertNull(wolf.getTarget());
        assertEquals(1, wolf.goalSelector.getAvailableGoals().size(), "Stay restores lifted goals");

        assertTrue(ADAPTER.applyMode(wolf, FOLLOW));
        assertFalse(wolf.isOrderedToSit());
        assertFalse(wolf.isInSittingPose());
    }

    @Test
    void ownerWritesCoverTamablesAndHorsesButClearingOnlyTamables() {
        AbstractHorse horse = EntityType.HORSE.create(null);
        assertTrue(ADAPTER.setOwner(horse, A));
        assertFalse(ADAPTER.clearOwner(horse));
        assertEquals(A, horse.getOwnerUUID());
        assertFalse(ADAPTER.setOwner(new OtherOwnable(), UUID.randomUUID()));

        TamableAnimal wolf = EntityType.WOLF.create(null);
        assertTrue(ADAPTER.setOwner(wolf, A));
        // Tamed, wandering and sitting before the clear, so the test can see clearOwner undo each
        // of these.
        wolf.setTame(true, false);
        ADAPTER.applyMode(wolf, WANDER);
        wolf.setOrderedToSit(true);
        assertTrue(ADAPTER.clearOwner(wolf));
        assertNull(wolf.getOwnerUUID());
        assertFalse(wolf.isTame());
        assertFalse(wolf.isOrderedToSit());
        assertEquals(1, wolf.goalSelector.getAvailableGoals().size(), "follow goals come back");
    }
}
