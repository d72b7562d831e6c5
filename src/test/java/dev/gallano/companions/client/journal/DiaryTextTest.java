/*
 * Tests DiaryText, which turns a pet's diary data into the strings shown on the journal's diary
 * page: dates, distances, fact lines and milestone lines. Expected strings take the form
 * key[args], as they come back through L. Times are epoch milliseconds read in UTC, so a date
 * string does not depend on the machine's zone.
 */
package dev.gallano.companions.client.journal;

import static dev.gallano.companions.client.journal.PetRowFactoryTest.L;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.gallano.companions.client.journal.DiaryText.Line;
import dev.gallano.companions.client.journal.PetExtras.Diary;
import dev.gallano.companions.client.journal.PetExtras.Milestone;
import dev.gallano.companions.logic.BehaviourMode;

import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;

class DiaryTextTest {
    static final long DAY1 = 1_700_000_000_000L; // 2023-11-14 UTC
    static final long DAY2 = DAY1 + 86_400_000L;

    static PetExtras extras(int level, long[] dates, Diary diary) {
        return new PetExtras(true, 0, level, 0, -1, dates, BehaviourMode.FOLLOW, 1, 0, diary);
    }

    static List<String> facts(PetExtras x) {
        return DiaryText.facts(x, L, ZoneOffset.UTC);
    }

    @Test
    void datesAndDistances() {
        // A zero or negative time gives an empty date.
        assertEquals("", DiaryText.date(0L, ZoneOffset.UTC));
        assertEquals("", DiaryText.date(-1L, ZoneOffset.UTC));
        assertEquals("2023-11-14", DiaryText.date(DAY1, ZoneOffset.UTC));
        // Distances are hundredths of a block, with negatives read as 0. 99 949 gives 999 blocks,
        // 99 950 switches to 1.0 km, and 123 456 shows as 1.2 km; 5 000 gives 50 blocks below.
        assertEquals("diary_blocks[0]", DiaryText.distance(-500L, L));
        assertEquals("diary_blocks[999]", DiaryText.distance(99_949L, L));
        assertEquals("diary_km[1.0]", DiaryText.distance(99_950L, L));
        assertEquals("diary_km[1.2]", DiaryText.distance(123_456L, L));
    }

    @Test
    void factLines() {
        assertEquals(List.of(), facts(PetExtras.NONE));
        // The date for level n is read at index n − 1: level 3 takes DAY2 from index 2, while
        // level 2 finds 0 at index 1 and gets the line with no date.
        long[] dates = {DAY1, 0, DAY2, 0, 0};
        Diary full = new Diary(DAY1, 2, 1, 5_000L, "minecraft:overworld", "minecraft:the_end", List.of());
        assertEquals(List.of("diary_tamed[2023-11-14]", "diary_affinity_since[3, 2023-11-15]",
                "diary_walked[diary_blocks[50]]", "diary_recovered[2, 1]", "diary_first_dim[Overworld]",
                "diary_latest_dim[The End]"), facts(extras(3, dates, full)));
        // A zero tame time gives the unknown line, and empty or blank dimension ids give no
        // dimension lines.
        Diary bare = new Diary(0L, 0, 0, 0L, "", " ", List.of());
        assertEquals(List.of("diary_tamed_unknown", "diary_affinity[2]", "diary_walked[diary_blocks[0]]",
                "diary_recovered[0, 0]"), facts(extras(2, dates, bare)));
        // The level's date index is clamped into the array.
        long[] ends = {DAY1, 0, 0, 0, DAY2};
        // Level 0 reads index 0 and level 9 reads the last index.
        assertEquals("diary_affinity_since[0, 2023-11-14]", facts(extras(0, ends, bare)).get(1));
        assertEquals("diary_affinity_since[9, 2023-11-15]", facts(extras(9, ends, bare)).get(1));
    }

    @Test
    void milestonesNewestFirstThenTamed() {
        // The lines come out in the reverse of this stored order. The unknown key is dropped and
        // the zero date shows as empty, and the tamed line is added last because the tame time is
        // not zero.
        List<Milestone> all = List.of(
                new Milestone("dimension", DAY1, "minecraft:the_nether"),
                new Milestone("no_such_key", DAY1, "x"),
                new Milestone("first_flee", 0L, ""),
                new Milestone("level", DAY2, "3"));
        Diary diary = new Diary(DAY1, 0, 0, 0L, "", "", all);
        assertEquals(List.of(new Line("2023-11-15", "diary_m_level[3]"), new Line("", "diary_m_first_flee"),
                        new Line("2023-11-14", "diary_m_dimension[The Nether]"), new Line("2023-11-14", "diary_m_tamed")),
                DiaryText.milestones(extras(1, new long[5], diary), L, ZoneOffset.UTC));
        // With a tame time of 0 there is no tamed line.
        Diary untamed = new Diary(0L, 0, 0, 0L, "", "", List.of(new Milestone("new_owner", DAY1, "Alex")));
        assertEquals(List.of(new Line("2023-11-14", "diary_m_new_owner[Alex]")),
                DiaryText.milestones(extras(1, new long[5], untamed), L, ZoneOffset.UTC));
        assertEquals(List.of(), DiaryText.milestones(PetExtras.NONE, L, ZoneOffset.UTC));
    }
}
