package dev.gallano.companions.data;

import dev.gallano.companions.logic.Affinity;
import dev.gallano.companions.logic.BehaviourMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** Full persisted state for one Companion. */
public final class CompanionRecord {
    public UUID companionId;
    public UUID owner;
    public UUID entityUuid;
    public String typeId = "minecraft:pig";
    public String name = "Pet";
    public boolean customNameOverride;
    public String dimension = "minecraft:overworld";
    public BlockPos pos = BlockPos.ZERO;
    public String homeDimension = "minecraft:overworld";
    public BlockPos homePos = BlockPos.ZERO;
    public CompoundTag snapshot = new CompoundTag();
    /** Millis when recovering ends, or 0 when the pet is not awaiting recall. */
    public long recoveryUntil;
    public boolean readyNotified;
    public int generation = 1;
    /** When the current recovery was armed, or 0 when not recovering. */
    public long recoveryArmedAt;
    /** Accumulated affinity points. */
    public int affinityPoints;
    /** When each level was reached, indexed by level; 0 = not yet reached. */
    public long[] levelReachedAt = new long[Affinity.MAX_LEVEL];
    /** The pet's current mode. Defaults to follow. */
    public BehaviourMode mode = BehaviourMode.FOLLOW;
    /** Bitmask of unlocked modes, one bit per mode. */
    public int modes = BehaviourMode.FOLLOW.bit();

    /** When this pet was tamed. */
    public long tamedAt;
    /** How many recoveries it has been through. */
    public int recoveries;
    /** Recorded deaths. */
    public int deaths;
    /** Total distance followed, in centimetres — centimetres, so it stays exact. */
    public long distanceCm;
    /** First and most recent dimension seen, as ids. */
    public String firstDimension = "";

    public String latestDimension = "";
    /** The pet's story as structured facts; rendered into words on read. */
    public final List<Milestone> milestones = new ArrayList<>();

    /** One recorded event: what happened, when, and any argument it needs. */
    public record Milestone(String key, long at, String arg) {}

    public static final int MAX_MILESTONES = 24;

    /**
     * Transient fields are skipped by Java serialization.
     */
    public transient int nearSeconds;

    /** Time of the last automatic teleport. */
    public transient long lastAutoTeleportAt;

    /** Time of the last fight affinity award. */
    public transient long lastFightAwardAt;

    /**
     * Where the pet stood at the last sample, for measuring how far it has followed. NaN until it has
     * been sampled, so the first sample has nothing to measure from.
     */
    public transient double lastX = Double.NaN;
    public transient double lastZ = Double.NaN;

    /** The affinity level these points reach, given the configured thresholds. */
    public int affinityLevel(int[] thresholds) {
        return Affinity.level(affinityPoints, thresholds);
    }

    /**
     * Records a milestone once per key and argument; when the list is full, the oldest entry is dropped.
     *
     * @return {@code true} when the milestone was newly recorded
     */
    public boolean milestone(String key, long at, String arg) {
        // A null argument is stored as "", so null and "" count as the same milestone.
        String a = arg == null ? "" : arg;
        for (Milestone m : milestones) {
            if (m.key().equals(key) && m.arg().equals(a)) {
                return false;
            }
        }
        // Index 0 is the oldest entry, so the list never grows past MAX_MILESTONES.
        if (milestones.size() >= MAX_MILESTONES) {
            milestones.remove(0);
        }
        milestones.add(new Milestone(key, at, a));
        return true;
    }

    public long remainingMillis(long now) {
        // The value is clamped at zero once the time has passed.
        return Math.max(0L, recoveryUntil - now);
    }

    public int remainingSeconds(long now) {
        long millis = remainingMillis(now);
        // The ceiling means any time left counts as a whole second, e.g. 1 ms gives 1 and 1500 ms
        // gives 2. Zero appears only after expiry, matching the RECOVERING test in PetStatus.
        return millis == 0L ? 0 : (int) Math.ceil(millis / 1000D);
    }

    /**
     * This is true only while the timer runs, unlike awaitingRecall.
     */
    public boolean recovering(long now) {
        return recoveryUntil > now;
    }

    /** Whether the pet died and is waiting to be summoned again. Its timer may still be running. */
    public boolean awaitingRecall() {
        return recoveryUntil > 0L;
    }
}
