/*
 * Tests ModeControl, which lifts a mob's follow-owner goals out of its goal selector on Wander and
 * puts them back on Follow. The two Goal subclasses show which goals are matched:
 * MODDEDFOLLOWOWNERGoal is lifted along with the vanilla FollowOwnerGoal, while OwnerFollowGoal
 * stays. The goals helper snapshots the selector as goal-to-priority pairs, so the tests can
 * compare before and after. A plain LivingEntity has no goal selector and is used for the non-mob
 * case.
 */
package dev.gallano.companions.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

import org.junit.jupiter.api.Test;

class ModeControlTest {
    static class MODDEDFOLLOWOWNERGoal extends Goal {}
    static class OwnerFollowGoal extends Goal {}

    static class Beast extends Mob {
        Beast() { super(EntityType.PIG, null); }
    }

    static class Ghost extends LivingEntity {
        Ghost() { super(EntityType.PIG, null); }
    }

    /**
     * Keys are the goal instances, so equal maps mean the very same goals are present at the same
     * priorities.
     */
    private static Map<Goal, Integer> goals(Mob mob) {
        return mob.goalSelector.getAvailableGoals().stream()
                .collect(Collectors.toMap(WrappedGoal::getGoal, WrappedGoal::getPriority));
    }

    @Test
    void wanderLiftsOnlyFollowOwnerGoalsAndFollowRestoresThemOnceAtTheirPriority() {
        Beast mob = new Beast();
        Goal vanilla = new FollowOwnerGoal(null);
        Goal modded = new MODDEDFOLLOWOWNERGoal();
        Goal other = new OwnerFollowGoal();
        mob.goalSelector.addGoal(6, vanilla);
        mob.goalSelector.addGoal(2, modded);
        mob.goalSelector.addGoal(3, other);
        Map<Goal, Integer> original = goals(mob);

        assertTrue(ModeControl.canWander(mob));
        assertTrue(ModeControl.wander(mob));
        // Only the unmatched goal stays, at priority 3; the goals at 6 and 2 have been lifted.
        assertEquals(Map.of(other, 3), goals(mob));
        assertTrue(ModeControl.wander(mob), "a second Wander keeps the first stash");
        assertTrue(ModeControl.follow(mob));
        // Restored at priorities 6 and 2 exactly as before, even though Wander ran twice.
        assertEquals(original, goals(mob));
        assertTrue(ModeControl.follow(mob));
        // The second Follow finds nothing stashed, so the count stays at three.
        assertEquals(3, mob.goalSelector.getAvailableGoals().size(), "a second Follow adds nothing");
    }

    @Test
    void nonMobsCannotWanderButAlwaysFollow() {
        Ghost ghost = new Ghost();
        assertFalse(ModeControl.canWander(ghost));
        assertFalse(ModeControl.wander(ghost));
        assertTrue(ModeControl.follow(ghost));
    }
}
