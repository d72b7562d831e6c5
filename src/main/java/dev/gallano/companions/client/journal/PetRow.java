/*
 * An immutable list row for one pet, carrying both raw values and pre-built display strings;
 * withFavourite is its only copy-with method.
 */
package dev.gallano.companions.client.journal;

import java.util.List;
import java.util.UUID;

public record PetRow(
		UUID id,
		int journalIndex,
		String name,
		String typeId,
		String typeLabel,
		String typeLine,
		boolean baby,
		PetStatus status,
		int seconds,
		boolean favourite,
		float health,
		float maxHealth,
		String healthText,
		String statusShort,
		String statusHeadline,
		String statusSub,
		String lastSeenLine,
		String lastSeenDetail,
		boolean hasHome,
		String homeLine,
		String homeCoords,
		PetExtras extras,
		String affinityLine,
		String modeLine,
		List<String> diaryFacts,
		List<DiaryText.Line> diaryLines
) {
	/**
	 * False for negative health or a non-positive maximum, e.g. health −1 or maxHealth 0.
	 */
	public boolean hasHealth() {
		return this.health >= 0F && this.maxHealth > 0F;
	}

	/**
	 * Returns this instance when unchanged, otherwise a copy that differs only in favourite; any
	 * new component must be added to this call too.
	 */
	public PetRow withFavourite(boolean value) {
		return value == this.favourite
				? this
				: new PetRow(
				this.id,
				this.journalIndex,
				this.name,
				this.typeId,
				this.typeLabel,
				this.typeLine,
				this.baby,
				this.status,
				this.seconds,
				value,
				this.health,
				this.maxHealth,
				this.healthText,
				this.statusShort,
				this.statusHeadline,
				this.statusSub,
				this.lastSeenLine,
				this.lastSeenDetail,
				this.hasHome,
				this.homeLine,
				this.homeCoords,
				this.extras,
				this.affinityLine,
				this.modeLine,
				this.diaryFacts,
				this.diaryLines
		);
	}
}
