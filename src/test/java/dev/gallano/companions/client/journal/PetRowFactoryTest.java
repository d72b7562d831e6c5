/*
 * Checks PetRowFactory.build and PetStatus. Together they turn raw pet facts and the viewer's
 * position into display text: status, last-seen, home, health, name and type lines. L echoes each
 * translation key without its namespace, followed by its arguments, so every expected string shows
 * which key was chosen and what was passed. The helpers below vary one group of facts and pin the
 * rest.
 */
package dev.gallano.companions.client.journal;

import static dev.gallano.companions.client.journal.PetRowFactory.prettify;
import static dev.gallano.companions.client.journal.PetRowFactory.shortId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gallano.companions.client.journal.PetRowFactory.Facts;
import dev.gallano.companions.client.journal.PetRowFactory.Viewer;
import dev.gallano.companions.logic.BehaviourMode;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PetRowFactoryTest {
    /** Labels that read back as the key without the namespace, then the arguments. */
    static final JournalLabels L = new JournalLabels("en_us",
            (key, args) -> key.replace(JournalLabels.NS, "") + (args.length == 0 ? "" : Arrays.toString(args)));

    static final String OW = "minecraft:overworld";
    /**
     * The viewer stands at the centre of block 0, 64, 0 in the overworld, the same block where
     * build places every pet.
     */
    static final Viewer HERE = new Viewer(OW, 0.5, 64, 0.5);

    /**
     * Fixes the entity id to a glow squid, the pet position to 0, 64, 0 and the home to the nether
     * at 1, 2, 3. Only the parameters vary, and each call gets a random UUID.
     */
    static PetRow build(String name, String type, boolean baby, int remaining, boolean awaiting, boolean loaded,
            float health, float max, String dim, boolean hasHome, PetExtras extras, Viewer viewer) {
        return PetRowFactory.build(new Facts(UUID.randomUUID(), 0, name, "minecraft:glow_squid", type, baby,
                remaining, awaiting, loaded, false, health, max, dim, 0, 64, 0, hasHome, "minecraft:the_nether", 1, 2,
                3, extras), viewer, L);
    }

    /**
     * Varies only the three inputs that PetStatus.of reads.
     */
    static PetRow status(int remaining, boolean awaiting, boolean loaded) {
        return build("Rex", "Wolf", false, remaining, awaiting, loaded, 1, 1, OW, false, null, HERE);
    }

    /**
     * Varies only where the pet is, whether it awaits, and who is looking.
     */
    static PetRow at(String dim, boolean awaiting, Viewer viewer) {
        return build("Rex", "Wolf", false, 0, awaiting, true, 1, 1, dim, false, null, viewer);
    }

    static String health(float health, float max) {
        return build("Rex", "Wolf", false, 0, false, true, health, max, OW, false, null, HERE).healthText();
    }

    @Test
    void aRunningTimerWinsThenAwaitingThenLoaded() {
        // A positive timer gives RECOVERING whatever else is set. Otherwise awaiting gives READY,
        // then loaded gives NEARBY, else AWAY. A negative timer counts as none.
        assertEquals(PetStatus.RECOVERING, PetStatus.of(1, true, true));
        assertEquals(PetStatus.RECOVERING, PetStatus.of(5, false, false));
        assertEquals(PetStatus.READY, PetStatus.of(0, true, true));
        assertEquals(PetStatus.READY, PetStatus.of(-3, true, false));
        assertEquals(PetStatus.NEARBY, PetStatus.of(0, false, true));
        assertEquals(PetStatus.AWAY, PetStatus.of(0, false, false));
        assertTrue(PetStatus.READY.resting() && PetStatus.RECOVERING.resting());
        assertFalse(PetStatus.NEARBY.resting() || PetStatus.AWAY.resting());
    }

    @Test
    void statusTextsFollowTheStatus() {
        // 75 seconds shows as "2 min" because minutes round up. A recovering row's short status is
        // just that duration.
        PetRow recovering = status(75, true, false);
        assertEquals("2 min", recovering.statusShort());
        assertEquals("status_recovering", recovering.statusHeadline());
        assertEquals("status_sub_recovering[2 min]", recovering.statusSub());
        PetRow ready = status(0, true, true);
        assertEquals("status_ready", ready.statusShort());
        assertEquals("status_ready", ready.statusHeadline());
        assertEquals("status_sub_ready", ready.statusSub());
        assertEquals("status_nearby", status(0, false, true).statusHeadline());
        assertEquals("status_sub_nearby", status(0, false, true).statusSub());
        assertEquals("status_away", status(0, false, false).statusShort());
        assertEquals("status_sub_away", status(0, false, false).statusSub());
    }

    @Test
    void lastSeenLine() {
        // An unknown place beats resting.
        assertEquals("last_seen_unknown", at("", true, HERE).lastSeenLine());
        // A null or blank dimension reads as unknown, and the detail line is then empty.
        assertEquals("last_seen_unknown", at(null, false, HERE).lastSeenLine());
        assertEquals("", at(" ", false, HERE).lastSeenDetail());
        PetRow resting = at(OW, true, HERE);
        assertEquals("last_seen_resting", resting.lastSeenLine());
        assertEquals("", resting.lastSeenDetail());
        // Measured from the block centre (0.5, 64, 0.5): 3.4 rounds to 3 (close), 3.5 to 4.
        PetRow close = at(OW, false, new Viewer(OW, 0.5, 64, 3.9));
        assertEquals("last_seen_close", close.lastSeenLine());
        assertEquals("last_seen[Overworld, 0, 64, 0]", close.lastSeenDetail());
        assertEquals("last_seen_blocks[4]", at(OW, false, new Viewer(OW, 0.5, 64, 4.0)).lastSeenLine());
        // In another dimension the line names the prettified dimension instead of a distance,
        // while the detail still gives the coordinates.
        PetRow elsewhere = at("minecraft:the_end", false, HERE);
        assertEquals("last_seen_dimension[The End]", elsewhere.lastSeenLine());
        assertEquals("last_seen[The End, 0, 64, 0]", elsewhere.lastSeenDetail());
        // Without a viewer no distance can be measured, so even the same dimension falls back to
        // the dimension line.
        assertEquals("last_seen_dimension[Overworld]", at(OW, false, null).lastSeenLine());
    }

    @Test
    void homeLines() {
        // With a home set, both lines come from the home facts that build fixes: the nether and 1,
        // 2, 3.
        PetRow home = build("Rex", "Wolf", false, 0, false, true, 1, 1, OW, true, null, HERE);
        assertEquals("home_line[The Nether]", home.homeLine());
        assertEquals("home_coordinates[1, 2, 3]", home.homeCoords());
        PetRow none = status(0, false, true);
        assertEquals("home_line[home_unset]", none.homeLine());
        assertEquals("", none.homeCoords());
    }

    @Test
    void healthTextRoundsAndIsEmptyWhenUnknown() {
        // Both values are rounded, so 7.6 becomes 8 and 20.4 becomes 20. Negative health or a max
        // of zero counts as unknown and gives empty text.
        assertEquals("8 / 20", health(7.6F, 20F));
        assertEquals("0 / 20", health(0F, 20.4F));
        assertEquals("", health(-1F, 20F));
        assertEquals("", health(5F, 0F));
    }

    @Test
    void fallbacksAndExtrasLines() {
        // A blank or null name becomes "unnamed". An empty type falls back to the prettified
        // entity id. With no extras, the affinity and mode lines are empty.
        PetRow unnamed = build(" ", "", false, 0, false, true, 1, 1, OW, false, null, HERE);
        assertEquals("unnamed", unnamed.name());
        assertEquals("Glow Squid", unnamed.typeLabel());
        assertEquals("", unnamed.affinityLine());
        assertEquals("", unnamed.modeLine());
        assertEquals("unnamed", build(null, "Wolf", false, 0, false, true, 1, 1, OW, false, null, HERE).name());
        PetExtras extras = new PetExtras(true, 0, 3, 0, -1, new long[5], BehaviourMode.STAY, 3, 0,
                PetExtras.Diary.EMPTY);
        PetRow known = build("Rex", "Wolf", true, 0, false, true, 1, 1, OW, false, extras, HERE);
        // The baby flag appends a marker to the type line.
        assertEquals("Wolf · baby", known.typeLine());
        assertEquals("affinity_level[3]", known.affinityLine());
        assertEquals("mode_stay", known.modeLine());
    }

    @Test
    void idsAndPrettyNames() {
        // shortId drops text only up to the first colon, and null gives an empty result.
        assertEquals("", shortId(null));
        assertEquals("overworld", shortId(OW));
        assertEquals("plain", shortId("plain"));
        assertEquals("b:c", shortId("a:b:c"));
        // prettify gives "?" when nothing is left after the namespace. Otherwise underscores and
        // slashes split words, empty pieces collapse, and each word is capitalised.
        assertEquals("?", prettify(null));
        assertEquals("?", prettify("minecraft:"));
        assertEquals("?", prettify("minecraft:_"));
        assertEquals("The Nether", prettify("minecraft:the_nether"));
        assertEquals("A B C", prettify("mod:a__b/c"));
    }
}
