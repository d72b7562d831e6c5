/*
 * Checks JournalState, the journal screen's mutable state. It covers three things: whether an
 * action may be taken, how the selected row is found in the row list, and how Target constants map
 * to roster filters, behaviour modes and action labels. Each test builds a fresh state and sets
 * its public fields directly.
 */
package dev.gallano.companions.client.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gallano.companions.client.journal.JournalState.Phase;
import dev.gallano.companions.client.journal.JournalState.Target;
import dev.gallano.companions.logic.BehaviourMode;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class JournalStateTest {
    /**
     * One shared row. Row lookup matches by id, so a new row with equal values is a different pet.
     */
    static final PetRow REX = RosterViewTest.row(0, "Rex", "Wolf", PetStatus.NEARBY, 0, false);

    /**
     * Starts from a state where only REX is selected and applies one change. Each assertion
     * therefore shows which single field blocks canAct.
     */
    static boolean canActAfter(Consumer<JournalState> change) {
        JournalState s = new JournalState();
        s.selected = REX;
        change.accept(s);
        return s.canAct();
    }

    @Test
    void canActNeedsASelectionAndNothingInTheWay() {
        // A selection alone is enough, and an open diary does not get in the way.
        assertTrue(canActAfter(s -> { }));
        assertTrue(canActAfter(s -> s.diary = true));
        assertFalse(canActAfter(s -> s.selected = null));
        assertFalse(canActAfter(s -> s.phase = Phase.WAITING));
        assertFalse(canActAfter(s -> s.phase = Phase.UNCERTAIN));
        assertFalse(canActAfter(s -> s.closingAt = 0L));
        assertFalse(canActAfter(s -> s.help = true));
        assertFalse(canActAfter(s -> s.affinityPage = true));
        assertFalse(canActAfter(s -> s.giving = true));
        assertFalse(canActAfter(s -> s.offerText = ""));
    }

    @Test
    void selectedIndexMatchesById() {
        JournalState s = new JournalState();
        // With no rows and no selection there is nothing to find, so the index is -1.
        assertEquals(-1, s.selectedIndex());
        s.rows.addAll(List.of(RosterViewTest.row(1, "Tom", "Cat", PetStatus.AWAY, 0, false), REX));
        // withFavourite changes a field but keeps the id, so the row at index 1 is still found.
        s.selected = REX.withFavourite(true);
        assertEquals(1, s.selectedIndex());
        // Same name, type and status but a fresh random id, so no row matches.
        s.selected = RosterViewTest.row(0, "Rex", "Wolf", PetStatus.NEARBY, 0, false);
        assertEquals(-1, s.selectedIndex());
    }

    @Test
    void targetsMapBothWays() {
        JournalLabels l = PetRowFactoryTest.L;
        for (RosterView.Filter f : RosterView.Filter.values()) {
            assertTrue(Target.tabFor(f).isFilterTab());
            assertEquals(f, Target.tabFor(f).filter());
        }
        for (BehaviourMode m : BehaviourMode.values()) {
            assertTrue(Target.modeTarget(m).isMode());
            assertEquals(m, Target.modeTarget(m).mode());
        }
        // Each target's action flag must agree with whether it has a non-empty label, and exactly
        // four targets are actions.
        int actions = 0;
        for (Target t : Target.values()) {
            assertEquals(t.isAction(), !l.actionLabel(t).isEmpty(), t.name());
            actions += t.isAction() ? 1 : 0;
        }
        assertEquals(4, actions);
    }
}
