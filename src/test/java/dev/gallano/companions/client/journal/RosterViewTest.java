/*
 * Checks how RosterView filters, searches and sorts journal rows, how tab counts are taken, and
 * how Filter and Sort are looked up by name. ALL holds six rows with names and types in mixed
 * case, and index 3 is the only favourite. Results are compared as lists of journal indexes.
 */
package dev.gallano.companions.client.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.gallano.companions.client.journal.RosterView.Filter;
import dev.gallano.companions.client.journal.RosterView.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RosterViewTest {
    /**
     * Sets only index, name, type (used for both type fields), status, seconds and favourite.
     * Everything else is blank, and the id is random.
     */
    static PetRow row(int index, String name, String type, PetStatus status, int seconds, boolean favourite) {
        return new PetRow(UUID.randomUUID(), index, name, "minecraft:x", type, type, false, status, seconds, favourite,
                0F, 0F, "", "", "", "", "", "", false, "", "", PetExtras.NONE, "", "", List.of(), List.of());
    }

    static final List<PetRow> ALL = List.of(
            row(0, "bob", "Wolf", PetStatus.NEARBY, 0, false),
            row(1, "Amy", "cat", PetStatus.RECOVERING, 50, false),
            row(2, "Abe", "Cat", PetStatus.RECOVERING, 10, false),
            row(3, "Zed", "axolotl", PetStatus.AWAY, 0, true),
            row(4, "Cal", "Bee", PetStatus.READY, 0, false),
            row(5, "AMY", "Wolf", PetStatus.AWAY, 0, false));

    static List<Integer> indexes(Filter filter, Sort sort, String query) {
        return RosterView.apply(ALL, filter, sort, query).stream().map(PetRow::journalIndex).toList();
    }

    @Test
    void filtersAndTabCounts() {
        // Journal order is index order, with the favourite lifted to the front.
        assertEquals(List.of(3, 0, 1, 2, 4, 5), indexes(Filter.ALL, Sort.JOURNAL, null));
        assertEquals(List.of(0), indexes(Filter.NEARBY, Sort.JOURNAL, null));
        assertEquals(List.of(3, 5), indexes(Filter.AWAY, Sort.JOURNAL, null));
        // RESTING collects both READY and RECOVERING rows.
        assertEquals(List.of(1, 2, 4), indexes(Filter.RESTING, Sort.JOURNAL, null));
        // Counts ignore the search and come from every row.
        assertEquals(6, RosterView.count(ALL, Filter.ALL));
        assertEquals(1, RosterView.count(ALL, Filter.NEARBY));
        assertEquals(2, RosterView.count(ALL, Filter.AWAY));
        assertEquals(3, RosterView.count(ALL, Filter.RESTING));
        // Unknown or null names fall back to ALL and JOURNAL. Sort names ignore case. next cycles
        // through the sorts and wraps from TYPE back to JOURNAL.
        assertEquals(Filter.RESTING, Filter.byName("resting"));
        assertEquals(Filter.ALL, Filter.byName(null));
        assertEquals(Filter.ALL, Filter.byName("sleeping"));
        assertEquals(Sort.TYPE, Sort.byName("Type"));
        assertEquals(Sort.JOURNAL, Sort.byName(null));
        assertEquals(Sort.NAME, Sort.JOURNAL.next());
        assertEquals(Sort.JOURNAL, Sort.TYPE.next());
    }

    @Test
    void searchMatchesNameOrTypeIgnoringCase() {
        // The query is trimmed and case is ignored, so both Amy and AMY match.
        assertEquals(List.of(1, 5), indexes(Filter.ALL, Sort.JOURNAL, "  aMy "));
        assertEquals(List.of(1, 2), indexes(Filter.ALL, Sort.JOURNAL, "CAT"));
        // A partial query matches inside the type as well as the name.
        assertEquals(List.of(0, 5), indexes(Filter.ALL, Sort.JOURNAL, "wol"));
        assertEquals(List.of(5), indexes(Filter.AWAY, Sort.JOURNAL, "wolf"));
        // A blank query behaves like no query.
        assertEquals(6, indexes(Filter.ALL, Sort.JOURNAL, "   ").size());
        assertEquals(List.of(), indexes(Filter.ALL, Sort.JOURNAL, "horse"));
        // The out list starts with a row already in it and ends with just that one row. It is
        // cleared before being filled, not appended to.
        List<PetRow> out = new ArrayList<>(List.of(ALL.get(0)));
        RosterView.apply(ALL, Filter.NEARBY, Sort.JOURNAL, "", out);
        assertEquals(List.of(ALL.get(0)), out);
    }

    @Test
    void everySortPutsFavouritesFirst() {
        // Names compare ignoring case: Abe, Amy, AMY, bob, Cal. Amy and AMY tie, and the lower
        // index comes first.
        assertEquals(List.of(3, 2, 1, 5, 0, 4), indexes(Filter.ALL, Sort.NAME, null));
        // READY, NEARBY, RECOVERING (least time left first), AWAY.
        assertEquals(List.of(3, 4, 0, 2, 1, 5), indexes(Filter.ALL, Sort.STATUS, null));
        // Types ignoring case, then name, then index.
        assertEquals(List.of(3, 4, 2, 1, 5, 0), indexes(Filter.ALL, Sort.TYPE, null));
    }
}
