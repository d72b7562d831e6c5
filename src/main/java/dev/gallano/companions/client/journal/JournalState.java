package dev.gallano.companions.client.journal;

import dev.gallano.companions.logic.BehaviourMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The journal's mutable view-state and the UI-only rules derived from it.
 */
public final class JournalState {
	/**
	 * The *At timestamps are compared against now. A value of -1L marks one that has not happened.
	 */
	public long now;

	public enum Target {
		NONE,
		ROW,
		STAR,
		SEARCH,
		CLEAR_SEARCH,
		SORT, TAB_ALL,
		TAB_NEARBY,
		TAB_AWAY,
		TAB_RESTING,
		TAB_AFFINITY,
		TAB_AUTO,
		TAB_TOASTS,
		TAB_CLOSE,
		TAB_HELP,
		TAB_MOTION,
		RENAME,
		NAME,
		AFFINITY,
		MODE_FOLLOW,
		MODE_STAY,
		MODE_WANDER,
		DIARY,
		GIVE,
		GIVE_PICK,
		GIVE_CANCEL,
		OFFER_ACCEPT,
		OFFER_DECLINE,
		WHISTLE,
		SEND_HOME,
		SET_HOME,
		DISOWN;
		
		/**
		 * These four targets are the pet actions; every other target is navigation or editing.
		 */
		public boolean isAction() {
			return this == WHISTLE
					|| this == SEND_HOME
					|| this == SET_HOME
					|| this == DISOWN;
		}
		
		public boolean isMode() {
			return this == MODE_FOLLOW
					|| this == MODE_STAY
					|| this == MODE_WANDER;
		}
		
		/**
		 * Any non-mode target also maps to FOLLOW, so check isMode() first.
		 */
		public BehaviourMode mode() {
			return switch (this) {
				case MODE_STAY -> BehaviourMode.STAY;
				case MODE_WANDER -> BehaviourMode.WANDER;
				default -> BehaviourMode.FOLLOW;
			};
		}
		
		/**
		 * There is no default branch, so adding a BehaviourMode will not compile until it is
		 * mapped here.
		 */
		public static Target modeTarget(BehaviourMode mode) {
			return switch (mode) {
				case FOLLOW -> MODE_FOLLOW;
				case STAY -> MODE_STAY;
				case WANDER -> MODE_WANDER;
			};
		}
		
		public boolean isFilterTab() {
			return this == TAB_ALL
					|| this == TAB_NEARBY
					|| this == TAB_AWAY
					|| this == TAB_RESTING;
		}
		
		/**
		 * Any non-filter target maps to ALL, so check isFilterTab() first.
		 */
		public RosterView.Filter filter() {
			return switch (this) {
				case TAB_NEARBY -> RosterView.Filter.NEARBY;
				case TAB_AWAY -> RosterView.Filter.AWAY;
				case TAB_RESTING -> RosterView.Filter.RESTING;
				default -> RosterView.Filter.ALL;
			};
		}
		
		public static Target tabFor(RosterView.Filter filter) {
			return switch (filter) {
				case ALL -> TAB_ALL;
				case NEARBY -> TAB_NEARBY;
				case AWAY -> TAB_AWAY;
				case RESTING -> TAB_RESTING;
			};
		}
	}
	
	public enum Phase {
		IDLE,
		WAITING,
		UNCERTAIN
	}
	
	/** A toast's kind: success, failure or waiting. */
	public enum ToastKind {
		OK,
		FAIL,
		WAIT
	}
	
	public enum Beat {
		NONE,
		CHEER,
		DEPART
	}

	public boolean motion = true;
	public boolean toasts = true;            // show on-screen confirmation toasts
	public boolean closeOnWhistle = true;    // close the journal when the whistle fires
	public boolean autoTeleport = true;
	public boolean serverV2;
	public long openedAt = -1L;          // the open animation's start
	public boolean help;                 // the help page is showing
	public boolean affinityPage;         // the right page is showing the selected pet's affinity
	public boolean diary;                // the right page is showing the diary
	public int diaryScroll;
	public boolean capturing;
	public boolean giving;               // the give menu is open
	public final List<String> givePlayers = new ArrayList<>(); // the players offered in the give menu
	public String offerText;             // a pending gift offer's text, null when there is none
	public long closingAt = -1L;         // the close animation's start, -1 while not closing

	public JournalLabels labels; // this session's vocabulary

	public final List<PetRow> rows = new ArrayList<>();
	public int totalPets;
	public int maxPets = 8;
	public String capacityText = "";
	public int scroll;
	public PetRow selected;
	public long selectedAt = -1L; // when the selection last changed
	public RosterView.Filter filter = RosterView.Filter.ALL;
	public long filterAt = -1L; // when the filter last changed
	/**
	 * Indexed by Filter ordinal and sized to the number of filters.
	 */
	public final int[] filterCounts = new int[RosterView.Filter.values().length];
	public RosterView.Sort sort = RosterView.Sort.JOURNAL;
	public String query = "";
	public boolean searchFocused;
	public int caret;

	public Target hover = Target.NONE;
	public int hoverRow = -1;
	public long hoverAt = -1L; // when the pointer last found the current target

	public Target pressed = Target.NONE;
	public int pressedRow = -1;

	public Target released = Target.NONE; // the last released target and when it was released
	public long releasedAt = -1L;

	public Target focus = Target.NONE;

	public Phase phase = Phase.IDLE;
	public boolean holding;
	public float hold;
	public float drainFrom;
	public long drainAt = -1L;
	public boolean renaming;
	public long renameAt = -1L;
	public long jellyAt = -1L;
	public UUID starId;
	public long starAt = -1L;
	
	public String toast;
	public ToastKind toastKind = ToastKind.OK;
	public long toastAt = -1L;
	public long toastUntil = -1L;
	public Target failTarget = Target.NONE;
	public long failAt = -1L;
	public Beat beat = Beat.NONE;
	public long beatAt = -1L;

	/**
	 * Starts far outside the page so nothing counts as hovered before the first pointer event.
	 */
	public float mouseX = -1000, mouseY = -1000; // last pointer position
	public final GuiFx fx = new GuiFx();

	public JournalState() {
	}

	/**
	 * Needs a selection, an idle phase and a journal that is not closing. Help, the affinity page,
	 * the give menu and a pending offer each block actions; the diary does not.
	 */
	public boolean canAct() {
		return this.selected != null
				&& this.phase == Phase.IDLE
				&& this.closingAt < 0L
				&& !this.help
				&& !this.affinityPage
				&& !this.giving
				&& this.offerText == null;
	}

	/**
	 * Matches by id rather than by reference, because rows may be replaced by copies such as
	 * withFavourite. Returns -1 when nothing is selected or the selection is not in rows.
	 */
	public int selectedIndex() {
		if (this.selected == null) {
			return -1;
		} else {
			for (int i = 0; i < this.rows.size(); i++) {
				if (this.rows.get(i).id().equals(this.selected.id())) {
					return i;
				}
			}
			
			return -1;
		}
	}
}
