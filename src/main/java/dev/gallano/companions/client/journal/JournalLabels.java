/*
 * Holds the journal screen's localized strings, all resolved once in the constructor through a
 * caller-supplied Translator. Stored labels and format() prefix their key with NS, while raw()
 * passes a key through unchanged; arguments go straight to the translator. Because fields are
 * filled only at construction, a change of language needs a new instance.
 */
package dev.gallano.companions.client.journal;

import java.util.List;

public final class JournalLabels {

    public static final String NS = "screen.modded_together_companions.";

    /**
     * Receives the full, already prefixed key; s() passes no arguments, format() and raw() pass
     * the caller's.
     */
    @FunctionalInterface
    public interface Translator {
        String tr(String key, Object... args);
    }

    private final Translator translator;
    public final String language;

    public final String title;
    public final String searchHint;
    public final String[] sortNames;
    public final String[] filterNames;
    public final String[] modeNames;
    public final String empty;
    public final String emptyHint;
    public final String noMatch;
    public final String noMatchHint;
    public final String noSelection;
    public final String whistle;
    public final String sendHome;
    public final String setHome;
    public final String disown;
    public final String holding;
    public final String waiting;
    public final String unknown;
    public final String uncertain;
    public final String homeUnsetHint;
    public final String motionOn;
    public final String motionOff;
    public final String toastsOn;
    public final String toastsOff;
    public final String closeOn;
    public final String closeOff;
    public final String autoOn;
    public final String tipAuto;
    public final String tipToasts;
    public final String tipClose;
    public final String tipMotion;
    public final String tipHelp;
    public final String tipAffinityTab;
    public final String affinityPageTitle;
    public final String affinityPageIntro;
    public final String affinityPageHow;
    public final String[] affinityFrames;
    public final String portraitTake;
    public final String giveNobody;
    public final String giveHint;
    public final String cancel;
    public final String accept;
    public final String decline;
    public final String portraitRetake;
    public final String diaryEmpty;
    public final String autoOff;
    public final String autoUnavailable;
    public final String helpTitle;
    public final List<String> helpLines;
    public final String baby;

    public JournalLabels(String language, Translator t) {
        this.translator = t;
        this.language = language;
        this.title = s(t, "title");
        this.searchHint = s(t, "search_hint");
        // Array order is fixed by these lists: sorts journal, name, status, type; modes follow,
        // stay, wander; filters all, nearby, away, resting.
        this.sortNames = new String[]{s(t, "sort_journal"), s(t, "sort_name"),
                s(t, "sort_status"), s(t, "sort_type")};
        this.modeNames = new String[]{s(t, "mode_follow"), s(t, "mode_stay"),
                s(t, "mode_wander")};
        this.filterNames = new String[]{s(t, "filter_all"), s(t, "filter_nearby"),
                s(t, "filter_away"), s(t, "filter_resting")};
        this.empty = s(t, "empty");
        this.emptyHint = s(t, "empty_hint");
        this.noMatch = s(t, "no_match");
        this.noMatchHint = s(t, "no_match_hint");
        this.noSelection = s(t, "no_selection");
        this.whistle = s(t, "whistle");
        this.sendHome = s(t, "send_home");
        this.setHome = s(t, "set_home");
        this.disown = s(t, "disown");
        // Some fields read keys that differ from their names: holding uses disown_holding,
        // waiting, unknown and uncertain use pending_ keys, and the affinity page and frame fields
        // use aff_ keys.
        this.holding = s(t, "disown_holding");
        this.waiting = s(t, "pending_waiting");
        this.unknown = s(t, "pending_unknown");
        this.uncertain = s(t, "pending_uncertain");
        this.homeUnsetHint = s(t, "home_unset_hint");
        this.motionOn = s(t, "motion_on");
        this.motionOff = s(t, "motion_off");
        this.toastsOn = s(t, "toasts_on");
        this.toastsOff = s(t, "toasts_off");
        this.closeOn = s(t, "close_on");
        this.closeOff = s(t, "close_off");
        this.autoOn = s(t, "auto_on");
        this.tipAuto = s(t, "tip_auto");
        this.tipToasts = s(t, "tip_toasts");
        this.tipClose = s(t, "tip_close");
        this.tipMotion = s(t, "tip_motion");
        this.tipHelp = s(t, "tip_help");
        this.tipAffinityTab = s(t, "tip_affinity_tab");
        this.affinityPageTitle = s(t, "aff_page_title");
        this.affinityPageIntro = s(t, "aff_page_intro");
        this.affinityPageHow = s(t, "aff_page_how");
        this.affinityFrames = new String[]{s(t, "aff_frame_0"), s(t, "aff_frame_1"),
                s(t, "aff_frame_2"), s(t, "aff_frame_3"), s(t, "aff_frame_4")};
        this.portraitTake = s(t, "portrait_take");
        this.giveNobody = s(t, "give_nobody");
        this.giveHint = s(t, "give_hint");
        this.cancel = s(t, "cancel");
        this.accept = s(t, "accept");
        this.decline = s(t, "decline");
        this.portraitRetake = s(t, "portrait_retake");
        this.diaryEmpty = s(t, "diary_empty");
        this.autoOff = s(t, "auto_off");
        this.autoUnavailable = s(t, "auto_unavailable");
        this.helpTitle = s(t, "help_title");
        // List.of makes the nine help lines an unmodifiable list in this order and throws if the
        // translator returns null for any of them.
        this.helpLines = List.of(
                s(t, "help_select"),
                s(t, "help_whistle"),
                s(t, "help_rename"),
                s(t, "help_pin"),
                s(t, "help_search"),
                s(t, "help_focus"),
                s(t, "help_diary"),
                s(t, "help_motion"),
                s(t, "help_close"));
        this.baby = s(t, "baby");
    }

    private static String s(Translator t, String key) {
        return t.tr(NS + key);
    }

    /**
     * For keys not cached as fields, such as the diary_ keys DiaryText uses; NS is prepended, so
     * pass the short key.
     */
    public String format(String key, Object... args) {
        return translator.tr(NS + key, args);
    }

    /**
     * Sends the key as given, without NS, for translations outside this screen's namespace.
     */
    public String raw(String key, Object... args) {
        return translator.tr(key, args);
    }

    /**
     * WHISTLE, SEND_HOME, SET_HOME and DISOWN map to their labels; any other target gets an empty
     * string.
     */
    public String actionLabel(JournalState.Target target) {
        return switch (target) {
            case WHISTLE -> whistle;
            case SEND_HOME -> sendHome;
            case SET_HOME -> setHome;
            case DISOWN -> disown;
            default -> "";
        };
    }
}
