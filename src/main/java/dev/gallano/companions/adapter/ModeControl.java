package dev.gallano.companions.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

/**
 * Toggling Follow/Wander for a mob. Wander = its owner-follow goals are lifted out of the
 * goal selector and stashed; Follow puts them back at their original priorities.
 */
public final class ModeControl {

    private ModeControl() {}

    /**
     * The priority is kept so Follow can restore the goal at its original place in the selector.
     */
    private record Lifted(int priority, Goal goal) {}

    /**
     * The lifted goals hold their mob, so a weak key alone never lets it go: the stash is dropped
     * when the mob leaves its level (see {@link #forget}).
     */
    private static final Map<Mob, List<Lifted>> LIFTED = new WeakHashMap<>();

    /** Is this goal an owner-follow goal, judged by its class name? */
    static boolean isFollowGoal(Goal goal) {
        String name = goal.getClass().getName().toLowerCase(Locale.ROOT);
        // Matches any goal class, third-party ones included, whose fully qualified name contains
        // followowner in any letter case.
        return name.contains("followowner");
    }

    /** True for any mob a Wander can act on. */
    public static boolean canWander(LivingEntity entity) {
        return entity instanceof Mob;
    }

    public static boolean wander(LivingEntity entity) {
        if (!(entity instanceof Mob mob)) return false;
        // New goals are appended to any existing stash; a repeated Wander finds nothing left to
        // lift and keeps the earlier entries.
        List<Lifted> lifted = LIFTED.computeIfAbsent(mob, m -> new ArrayList<>());
        // Snapshot before mutating: removing goals while iterating the live set
        // raises ConcurrentModificationException.
        for (WrappedGoal wrapped : new ArrayList<>(mob.goalSelector.getAvailableGoals())) {
            if (!isFollowGoal(wrapped.getGoal())) continue;
            lifted.add(new Lifted(wrapped.getPriority(), wrapped.getGoal()));
            mob.goalSelector.removeGoal(wrapped.getGoal());
        }
        // Halts any path the mob was already following.
        mob.getNavigation().stop();
        return true;
    }

    public static boolean follow(LivingEntity entity) {
        // Non-mobs never had goals lifted, so Follow trivially succeeds.
        if (!(entity instanceof Mob mob)) return true;
        // Removing the stash means a second Follow adds nothing, so goals are never re-added
        // twice.
        List<Lifted> lifted = LIFTED.remove(mob);
        if (lifted != null) {
            for (Lifted goal : lifted) mob.goalSelector.addGoal(goal.priority(), goal.goal());
        }
        return true;
    }

    /** Drops the stash of a mob that left its level; a mob that comes back is a new entity. */
    public static void forget(LivingEntity entity) {
        LIFTED.remove(entity);
    }
}
