/*
 * Tests the CompanionAdapters facade: which registered adapter answers owner and mode queries, how
 * owner writes pass on and are checked by reading the owner back, and how the companion id and
 * generation are kept in a mob's persistent data. Fake adapters return fixed answers, change
 * nothing on writes and record the modes applied to them. The Owned subclasses are real mobs whose
 * public owner accessors the reflection fallback can use when no registered adapter answers.
 */
package dev.gallano.companions.adapter;

import static dev.gallano.companions.logic.BehaviourMode.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.gallano.companions.logic.BehaviourMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;

import org.junit.jupiter.api.Test;

/** The registry is static: each test registers adapters only for its own mob class. */
class CompanionAdaptersTest {
    /**
     * Random per run; the tests only need the two ids to differ.
     */
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();

    /** Handled by the reflection fallback. */
    public static class Owned extends Mob {
        public UUID owner;
        /**
         * Built with the pig type and no level, which is enough for the persistent data and field
         * access used here.
         */
        Owned() { super(EntityType.PIG, null); }
        /**
         * This public getter and setter pair over a UUID is what lets the reflection fallback read
         * and write the owner field.
         */
        public UUID getOwnerUUID() { return owner; }
        public void setOwnerUUID(UUID owner) { this.owner = owner; }
    }

    public static class First extends Owned implements OwnableEntity {}
    public static class Second extends Owned {}
    public static class Third extends Owned {}

    /** Supports one class with a fixed owner; writes change nothing; applied modes are recorded. */
    record Fake(Class<?> type, UUID owner, int mask, boolean claimsWrites, List<BehaviourMode> applied)
            implements CompanionAdapter {
        Fake(Class<?> type, UUID owner, int mask, boolean claimsWrites) {
            this(type, owner, mask, claimsWrites, new ArrayList<>());
        }
        @Override public boolean supports(LivingEntity e) { return type.isInstance(e); }
        @Override public UUID owner(LivingEntity e) { return owner; }
        /**
         * Writes report claimsWrites and leave the mob unchanged, which lets the read-back check
         * in setOwner be tested.
         */
        @Override public boolean clearOwner(LivingEntity e) { return claimsWrites; }
        @Override public boolean setOwner(LivingEntity e, UUID o) { return claimsWrites; }
        @Override public int supportedModes(LivingEntity e) { return mask; }
        /**
         * List.add always returns true, so a false from the facade means this adapter was never
         * asked to apply the mode.
         */
        @Override public boolean applyMode(LivingEntity e, BehaviourMode mode) { return applied.add(mode); }
    }

    @Test
    void theLatestRegisteredAdapterGoesAheadOfAllOthersAndDecidesModes() {
        // Both fakes support First. The later one, with owner B and mask 0, is consulted first, so
        // owner is B even though the field holds another id. Its empty mask still comes back as
        // FOLLOW only, WANDER is refused, and nothing is recorded.
        CompanionAdapters.registerFirst(new Fake(First.class, A, FOLLOW.bit(), false));
        Fake latest = new Fake(First.class, B, 0, false);
        CompanionAdapters.registerFirst(latest);
        First mob = new First();
        mob.owner = UUID.randomUUID();
        assertEquals(B, CompanionAdapters.owner(mob));
        assertEquals(FOLLOW.bit(), CompanionAdapters.supportedModes(mob), "Follow is forced into the mask");
        assertFalse(CompanionAdapters.applyMode(mob, WANDER), "outside the first adapter's mask");
        assertEquals(List.of(), latest.applied());
    }

    @Test
    void ownerSearchClearingAndWritesPassOnWhenAnAdapterHasNothing() {
        // The fake returns a null owner and declines writes, so each call reaches the reflection
        // fallback: it reads A from the field, clears it to null, then writes B into it.
        CompanionAdapters.registerFirst(new Fake(Second.class, null, FOLLOW.bit(), false));
        Second mob = new Second();
        mob.owner = A;
        assertEquals(A, CompanionAdapters.owner(mob), "the reflection fallback still answers");
        assertTrue(CompanionAdapters.clearOwner(mob));
        assertNull(CompanionAdapters.owner(mob));
        assertTrue(CompanionAdapters.setOwner(mob, B));
        assertEquals(B, mob.owner);
    }

    @Test
    void setOwnerIsConfirmedByReadingTheOwnerBack() {
        CompanionAdapters.registerFirst(new Fake(Third.class, A, FOLLOW.bit(), true));
        // The fake claims the write, but owner still reads A rather than B, so the facade reports
        // failure. A wolf has an adapter whose write succeeds; a pig has none.
        assertFalse(CompanionAdapters.setOwner(new Third(), B), "claimed, but the owner is still A");
        assertTrue(CompanionAdapters.setOwner(EntityType.WOLF.create(null), B));
        assertFalse(CompanionAdapters.setOwner(EntityType.PIG.create(null), B), "no adapter at all");
    }

    @Test
    void withoutAnAdapterOnlyFollowSucceeds() {
        // Behaviour of a mob that no adapter supports.
        Mob pig = EntityType.PIG.create(null);
        assertFalse(CompanionAdapters.potential(pig));
        assertEquals(FOLLOW.bit(), CompanionAdapters.supportedModes(pig));
        assertTrue(CompanionAdapters.applyMode(pig, FOLLOW));
        assertFalse(CompanionAdapters.applyMode(pig, WANDER));
    }

    @Test
    void companionIdIsMintedOnceAndGenerationNeverNegative() {
        Mob pig = EntityType.PIG.create(null);
        assertNull(CompanionAdapters.companionId(pig));
        UUID id = CompanionAdapters.ensureCompanionId(pig);
        assertNotNull(id);
        assertEquals(id, CompanionAdapters.ensureCompanionId(pig));
        assertEquals(id, CompanionAdapters.companionId(pig));

        assertEquals(0, CompanionAdapters.generation(pig));
        // A stored negative reads as 0, and setGeneration stores 0 for -3.
        pig.getPersistentData().putInt(CompanionAdapters.GENERATION_KEY, -4);
        assertEquals(0, CompanionAdapters.generation(pig));
        CompanionAdapters.setGeneration(pig, -3);
        assertEquals(0, pig.getPersistentData().getInt(CompanionAdapters.GENERATION_KEY));
        CompanionAdapters.setGeneration(pig, 4);
        assertEquals(4, CompanionAdapters.generation(pig));

        // Clearing removes both the id and the generation.
        CompanionAdapters.clearCompanionData(pig);
        assertNull(CompanionAdapters.companionId(pig));
        assertEquals(0, CompanionAdapters.generation(pig));
    }
}
