/*
 * Holds a pet's affinity level and points, its behaviour modes and its diary data for the journal,
 * with NONE as the default when known is false.
 */
package dev.gallano.companions.client.journal;

import dev.gallano.companions.logic.Affinity;
import dev.gallano.companions.logic.BehaviourMode;

import java.util.List;

public record PetExtras(
		boolean known,
		int points,
		int level,
		int levelFrom,
		int levelNext,
		long[] levelDates,
		BehaviourMode mode,
		int modes,
		int recoverySeconds,
		Diary diary,
		boolean autoTeleport
) {
	public PetExtras(
			boolean known,
			int points,
			int level,
			int levelFrom,
			int levelNext,
			long[] levelDates,
			BehaviourMode mode,
			int modes,
			int recoverySeconds,
			Diary diary
	) {
		// Shorter form that sets autoTeleport to true.
		this(known, points, level, levelFrom, levelNext, levelDates, mode, modes, recoverySeconds, diary, true);
	}

	public record Diary(
			long tamedAt,
			int recoveries,
			int deaths,
			long distanceCm,
			String firstDimension,
			String latestDimension,
			List<Milestone> milestones
	) {
		public static final Diary EMPTY = new Diary(0L, 0, 0, 0L, "", "", List.of());
	}

	public record Milestone(
			String key,
			long at,
			String arg
	) {
	}

	/**
	 * Level 1 with levelNext −1, so progress reports 1; only FOLLOW is in the modes mask.
	 */
	public static final PetExtras NONE = new PetExtras(
			false,
			0,
			1,
			0,
			-1,
			new long[Affinity.MAX_LEVEL],
			BehaviourMode.FOLLOW,
			BehaviourMode.FOLLOW.bit(),
			0,
			Diary.EMPTY,
			true
	);

	/**
	 * Fraction of the way from levelFrom to levelNext, clamped to 0..1: 175 points between 100 and
	 * 250 gives 75 / 150 = 0.5. The span is at least 1, so equal bounds don't divide by zero.
	 */
	public float progress() {
		if (this.levelNext < 0) {
			return 1F;
		} else {
			int span = Math.max(1, this.levelNext - this.levelFrom);

			return Math.max(0F, Math.min(1F, (float) (this.points - this.levelFrom) / span));
		}
	}
	
	public Affinity.Frame frame() {
		return Affinity.frame(this.level);
	}

	public boolean supports(BehaviourMode m) {
		return m.in(this.modes);
	}
}
