/*
 * Turns a companion's diary data into localized journal text: epoch times become ISO dates in the
 * given zone, walked distance becomes a block or kilometre label, facts() builds summary sentences
 * and milestones() dated entries. Both list builders return an empty list when the extras are not
 * known, and all wording comes from JournalLabels keys.
 */
package dev.gallano.companions.client.journal;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DiaryText {

    private DiaryText() {}

    public record Line(String date, String text) {}

    /**
     * Non-positive times mean no date and yield an empty string; otherwise LocalDate.toString
     * gives yyyy-MM-dd.
     */
    public static String date(long epochMillis, ZoneId zone) {
        if (epochMillis <= 0L) return "";
        return LocalDate.ofInstant(Instant.ofEpochMilli(epochMillis), zone).toString();
    }

    /**
     * Negative input counts as zero and rounds to whole 100 cm blocks; 99,940 cm gives 999 blocks,
     * while 99,950 rounds to 1000 and switches to the kilometre form "1.0", formatted with
     * Locale.ROOT so the decimal mark is a dot.
     */
    public static String distance(long centimetres, JournalLabels l) {
        long blocks = Math.round(Math.max(0L, centimetres) / 100d);
        if (blocks < 1000) return l.format("diary_blocks", blocks);
        return l.format("diary_km", String.format(Locale.ROOT, "%.1f", blocks / 1000d));
    }

    public static List<String> facts(PetExtras x, JournalLabels l, ZoneId zone) {
        List<String> out = new ArrayList<>(6);
        if (!x.known()) return out;
        PetExtras.Diary d = x.diary();
        out.add(d.tamedAt() > 0L
                ? l.format("diary_tamed", date(d.tamedAt(), zone))
                : l.format("diary_tamed_unknown"));
        // Index level − 1 is clamped into the array, so level 3 reads entry 2 and level 0 reads
        // entry 0; a zero date selects the wording without a since-date.
        long since = x.levelDates()[Math.max(0,
                Math.min(x.levelDates().length - 1, x.level() - 1))];
        out.add(since > 0L
                ? l.format("diary_affinity_since", x.level(), date(since, zone))
                : l.format("diary_affinity", x.level()));
        out.add(l.format("diary_walked", distance(d.distanceCm(), l)));
        out.add(l.format("diary_recovered", d.recoveries(), d.deaths()));
        if (!d.firstDimension().isBlank()) {
            out.add(l.format("diary_first_dim", PetRowFactory.prettify(d.firstDimension())));
        }
        if (!d.latestDimension().isBlank()) {
            out.add(l.format("diary_latest_dim", PetRowFactory.prettify(d.latestDimension())));
        }
        return out;
    }

    public static List<Line> milestones(PetExtras x, JournalLabels l, ZoneId zone) {
        List<Line> out = new ArrayList<>();
        if (!x.known()) return out;
        List<PetExtras.Milestone> all = x.diary().milestones();
        // Walks the stored milestones in reverse order; keys not listed below yield null and are
        // skipped, and the tamed entry is appended after all of them.
        for (int i = all.size() - 1; i >= 0; i--) {
            PetExtras.Milestone m = all.get(i);
            String text = switch (m.key()) {
                case "dimension" -> l.format("diary_m_dimension", PetRowFactory.prettify(m.arg()));
                case "level" -> l.format("diary_m_level", m.arg());
                case "walked_km" -> l.format("diary_m_walked_km", m.arg());
                case "first_recovery" -> l.format("diary_m_first_recovery");
                case "first_fight" -> l.format("diary_m_first_fight");
                case "first_flee" -> l.format("diary_m_first_flee");
                case "new_owner" -> l.format("diary_m_new_owner", m.arg());
                default -> null;
            };
            if (text != null) out.add(new Line(date(m.at(), zone), text));
        }
        if (x.diary().tamedAt() > 0L) {
            out.add(new Line(date(x.diary().tamedAt(), zone), l.format("diary_m_tamed")));
        }
        return out;
    }
}
