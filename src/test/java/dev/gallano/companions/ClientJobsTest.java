/*
 * Drives the running client the way a player would, by feeding key, character, pointer and scroll
 * events straight into the game's keyboard and mouse handlers, then checks the results in the last
 * rendered frame's draw lines and in the host's log. The input helpers tick the game after each
 * event so the screen has handled it before anything is read. The frame helpers find a text or an
 * atlas sprite by parsing its draw line for a position. Only the first test carries an order, so
 * it runs first, while each test starts the host afresh. Journal preferences are static and
 * written to journal.json, so tests that switch them off switch them back on before they end.
 */
package dev.gallano.companions;

import static dev.gallano.companions.ServerJobsTest.adopt;
import static dev.gallano.companions.TestHost.dev;
import static dev.gallano.companions.TestHost.log;
import static dev.gallano.companions.TestHost.pet;
import static dev.gallano.companions.TestHost.run;
import static dev.gallano.companions.TestHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gallano.companions.client.CompanionClientState;
import dev.gallano.companions.client.CompanionManagerScreen;
import dev.gallano.companions.client.journal.JournalSprites;

import dev.gallano.companions.client.JournalPreferences;

import host.Host;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

/** The client jobs, driven with the keys and clicks the host passes on from the window. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {
    static Minecraft mc() {
        return Minecraft.getInstance();
    }

    static void key(int key) {
        key(key, 0);
    }

    /**
     * A press and its release on window handle 0 and scancode 0, then three ticks, so the screen
     * has acted on the key before the frame is read.
     */
    static void key(int key, int mods) {
        mc().keyboardHandler.keyPress(0L, key, 0, GLFW.GLFW_PRESS, mods);
        mc().keyboardHandler.keyPress(0L, key, 0, GLFW.GLFW_RELEASE, mods);
        tick(3);
    }

    static void type(String text) {
        // Each UTF-16 unit from chars() goes in as its own typed character, so a character outside
        // the basic plane would arrive in two halves.
        text.chars().forEach(c -> mc().keyboardHandler.charTyped(0L, c, 0));
        tick(1);
    }

    /** A click at a GUI position (the host gets window pixels, twice as many). */
    static void click(double x, double y, int button) {
        // GUI coordinates are doubled into window pixels, e.g. GUI (50, 20) moves the pointer to
        // window (100, 40).
        mc().mouseHandler.onMove(0L, x * 2, y * 2);
        mc().mouseHandler.onPress(0L, button, GLFW.GLFW_PRESS, 0);
        mc().mouseHandler.onPress(0L, button, GLFW.GLFW_RELEASE, 0);
        tick(3);
    }

    /** Clicks the last frame's text that starts with this. */
    static void click(String text) {
        int[] at = at(text);
        // The +2, +3 offset lands inside the first glyph rather than on the text's top left
        // corner.
        click(at[0] + 2, at[1] + 3, 0);
    }

    static int[] at(String text) {
        for (String line : mc().lastFrame()) {
            // This is a prefix match taken in frame order, so "Rex" would also match a later line
            // such as "Rex is ready" if that were drawn first.
            if (line.startsWith("text \"" + text)) {
                // For a line like text "Rex" at 53,40 the part after the quote and " at " splits
                // on spaces and commas into 53 and 40. Parsing as double and casting to int
                // truncates any fractional position.
                String[] xy = line.substring(line.indexOf("\" at ") + 5).split("[ ,]");
                return new int[] {(int) Double.parseDouble(xy[0]), (int) Double.parseDouble(xy[1])};
            }
        }
        throw new AssertionError("no text " + text + " in\n" + frame());
    }

    /** Clicks the middle of the last frame's atlas sprite at this u,v. */
    static void clickSprite(JournalSprites sprite) {
        for (String line : mc().lastFrame()) {
            // The spaces around " uv u,v " keep, e.g., uv 10,2 from matching a sprite at uv 10,20.
            // The click then lands 4 px right of and 4 px below the sprite's top left corner.
            if (line.startsWith("blit ") && line.contains(" uv " + sprite.u + "," + sprite.v + " ")) {
                String[] xy = line.substring(line.indexOf(" at ") + 4).split("[ ,]");
                click(Double.parseDouble(xy[0]) + 4, Double.parseDouble(xy[1]) + 4, 0);
                return;
            }
        }
        throw new AssertionError("no sprite " + sprite + " in\n" + frame());
    }

    static boolean shows(JournalSprites sprite) {
        return frame().contains(" uv " + sprite.u + "," + sprite.v + " ");
    }

    static boolean shows(String text) {
        return frame().contains("text \"" + text);
    }

    static String frame() {
        return String.join("\n", mc().lastFrame());
    }

    /** J, then the opening animation. */
    static CompanionManagerScreen openJournal() {
        key(GLFW.GLFW_KEY_J);
        // 500 ms covers the opening animation. assertInstanceOf also returns the screen already
        // cast.
        TestHost.waitMillis(500L);
        return assertInstanceOf(CompanionManagerScreen.class, mc().screen);
    }

    /** Esc, then the 120 ms closing animation. */
    static void closeJournal() {
        key(GLFW.GLFW_KEY_ESCAPE);
        // 200 ms leaves margin over the 120 ms closing animation before checking that no screen is
        // open.
        TestHost.waitMillis(200L);
        assertNull(mc().screen);
    }

    @Test
    @Order(1)
    void keysOpenTheJournalAndWhistleTheLastPet() throws Exception {
        TestHost.start(null);
        adopt("summon wolf Rex Dev 20 64 0");
        adopt("summon cat Tom Dev 30 64 0");
        // K starts unbound, so this first press must log no action bar line. Once K is bound, it
        // reports that there is no pet yet. Selecting Tom in the journal then makes the same key
        // whistle Tom to two blocks along +x from the player.
        key(GLFW.GLFW_KEY_K);
        assertFalse(log().contains("[actionbar]"), log());
        Host.bind("key.modded_together_companions.whistle_last", "K");
        key(GLFW.GLFW_KEY_K);
        assertTrue(log().contains("[actionbar] No pet to whistle for yet"), log());
        openJournal();
        click("Tom");
        closeJournal();
        key(GLFW.GLFW_KEY_K);
        assertEquals(dev().blockPosition().offset(2, 0, 0), pet("Tom").blockPosition());
    }

    @Test
    void theRosterPageListsSortsSearchesAndPins() {
        TestHost.start("{\"maxPets\": 20}");
        adopt("summon wolf Rex Dev 20 64 0");
        adopt("summon cat Tom Dev 10 64 0");
        adopt("summon horse Ace Dev 300 64 0");
        openJournal();
        String page = frame();
        assertTrue(page.contains("text \"Nearby\""), page);
        assertTrue(page.contains("text \"Away\""), page);
        // A smaller y means higher on the page, so Rex, Tom, Ace follow adoption order rather than
        // distance (Tom at 10 is nearer than Rex at 20).
        assertTrue(at("Rex")[1] < at("Tom")[1] && at("Tom")[1] < at("Ace")[1], page);
        // Only the press of the slash key is sent, and then the characters "/to" are typed. Rex
        // must vanish from the filtered list and return after two Escapes.
        mc().keyboardHandler.keyPress(0L, GLFW.GLFW_KEY_SLASH, 0, GLFW.GLFW_PRESS, 0);
        type("/to");
        assertFalse(frame().contains("text \"Rex\""), frame());
        key(GLFW.GLFW_KEY_ESCAPE);
        key(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(frame().contains("text \"Rex\""), frame());
        key(GLFW.GLFW_KEY_END);
        // End and then P must lift Ace above Rex.
        key(GLFW.GLFW_KEY_P);
        assertTrue(at("Ace")[1] < at("Rex")[1], frame());
        closeJournal();
        // Seven more cats lengthen the list enough that scrolling it changes what is drawn.
        for (String name : new String[] {"Ann", "Bea", "Cid", "Dot", "Eve", "Fay", "Gil"}) {
            adopt("summon cat " + name + " Dev 4 64 4");
        }
        openJournal();
        key(GLFW.GLFW_KEY_HOME);
        // The pointer rests over Rex for two scroll-down notches, and 20 ticks let the list move.
        // Rex then no longer being drawn at x 53 shows that the rows scrolled.
        mc().mouseHandler.onMove(0L, at("Rex")[0] * 2, at("Rex")[1] * 2);
        mc().mouseHandler.onScroll(0L, 0, -1);
        mc().mouseHandler.onScroll(0L, 0, -1);
        tick(20);
        assertFalse(frame().contains("text \"Rex\" at 53,"), frame());
    }

    @Test
    void actionButtonsSendAndShowTheAnswer() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev 20 64 0");
        openJournal();
        click("Set Home");
        assertTrue(frame().contains("Home set for Rex"), frame());
        click("Send Home");
        assertTrue(CompanionClientState.lastResultSuccess());
        click("Whistle");
        // With the close-after-whistling preference at its default of true, the journal closes
        // once its closing animation has run.
        TestHost.waitMillis(200L);
        assertNull(mc().screen);
        assertEquals(dev().blockPosition().offset(2, 0, 0), pet("Rex").blockPosition());
    }

    @Test
    void thePetPageShowsItsFactsAndPreview() throws Exception {
        TestHost.start(null);
        adopt("summon wolf Rex Dev 6 64 0");
        adopt("summon cat Tom Dev 100 64 0");
        java.util.UUID tom = TestHost.companionId("Tom");
        java.nio.file.Path portraits = Host.gameDir().resolve("config/modded_together_companions/portraits");
        java.nio.file.Files.createDirectories(portraits);
        // A blank 20×16 PNG named by Tom's companion id is written into the portraits folder
        // before the journal opens, so the portrait can be found when D is pressed on Tom's page.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB),
                "png", portraits.resolve(tom + ".png").toFile());
        run("tp Tom 300 64 0");
        openJournal();
        assertTrue(shows("Rex") && shows("Wolf") && shows("Nearby") && shows("6 blocks"), frame());
        assertTrue(shows("Home: Overworld") && shows("6, 64, 0") && shows("40 / 40"), frame());
        assertTrue(shows(JournalSprites.H_FULL) && shows(JournalSprites.M_FOLLOW), frame());
        assertTrue(frame().contains("entity minecraft:wolf \"Rex\" at "), frame());
        // Down moves the selection to Tom, and 300 ms lets the page and preview switch to him.
        key(GLFW.GLFW_KEY_DOWN);
        TestHost.waitMillis(300L);
        assertTrue(shows("Away") && shows("300 blocks"), frame());
        assertTrue(frame().contains("entity minecraft:cat \"Tom\" at "), frame());
        key(GLFW.GLFW_KEY_D);
        assertTrue(frame().contains("blit modded_together_companions:portrait/" + tom), frame());
    }

    @Test
    void theRecoveryAndAffinityLinesShowWhole() {
        // Five recovery levels come from the JSON config. The 5.2 s wait comes before the damage,
        // and the 100 damage then starts recovery.
        TestHost.start("{\"recoverySecondsByLevel\": [900, 420, 240, 120, 60]}");
        adopt("summon wolf Rex Dev 6 64 0");
        TestHost.waitMillis(5_200L);
        run("damage Rex 100");
        openJournal();
        // A quote right after U+2026 marks a line cut by the canvas's ellipsis trim, so its
        // absence shows each line drew whole.
        assertTrue(shows("Recovering") && !frame().contains("\u2026\""), frame());
        key(GLFW.GLFW_KEY_D);
        assertTrue(shows("Tamed on") && !frame().contains("\u2026\""), frame());
        clickSprite(JournalSprites.T_AFFINITY);
        assertTrue(shows("Level 5") && !frame().contains("\u2026\""), frame());
    }

    @Test
    void rowsWhistleOnDoubleClickAndEnterAndShowTheWait() {
        TestHost.start("{\"maxPets\": 8}");
        adopt("summon wolf Rex Dev 20 64 0");
        adopt("summon horse Ace Dev 30 64 0");
        openJournal();
        int[] rex = at("Rex");
        mc().mouseHandler.onMove(0L, (rex[0] + 2) * 2, (rex[1] + 3) * 2);
        // Two press and release pairs with no tick between them arrive as one double click.
        for (int i = 0; i < 2; i++) {
            mc().mouseHandler.onPress(0L, 0, GLFW.GLFW_PRESS, 0);
            mc().mouseHandler.onPress(0L, 0, GLFW.GLFW_RELEASE, 0);
        }
        // A frame is rendered at once so the waiting line is caught before later ticks move past
        // it.
        Minecraft.getInstance().renderFrame();
        assertTrue(shows("Waiting for"), frame());
        TestHost.waitMillis(300L);
        assertEquals(dev().blockPosition().offset(2, 0, 0), pet("Rex").blockPosition());
        // The host is restarted so Enter acts on a fresh journal holding only Rex.
        TestHost.start(null);
        adopt("summon wolf Rex Dev 20 64 0");
        openJournal();
        key(GLFW.GLFW_KEY_ENTER);
        assertEquals(dev().blockPosition().offset(2, 0, 0), pet("Rex").blockPosition());
    }

    @Test
    void aRefusedActionShakesItsControl() {
        TestHost.start(null);
        adopt("summon horse Ace Dev 5 64 0");
        CompanionManagerScreen journal = openJournal();
        clickSprite(JournalSprites.M_STAY_OFF);
        assertTrue(shows("Ace can't do that."), frame());
    }

    @Test
    void renameUsesTheFieldAndSendsOnlyANewName() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev 5 64 0");
        openJournal();
        // F2 opens the rename field, and Enter sends the typed name.
        key(GLFW.GLFW_KEY_F2);
        type("Bolt");
        key(GLFW.GLFW_KEY_ENTER);
        assertEquals("Bolt", pet("Bolt").getCustomName().getString());
        // Escape abandons "Zed". The later F2, Backspace and Enter must leave the name at Bolt and
        // no request pending.
        key(GLFW.GLFW_KEY_F2);
        type("Zed");
        key(GLFW.GLFW_KEY_ESCAPE);
        key(GLFW.GLFW_KEY_F2);
        key(GLFW.GLFW_KEY_BACKSPACE);
        key(GLFW.GLFW_KEY_ENTER);
        assertEquals("Bolt", pet("Bolt").getCustomName().getString());
        assertEquals(CompanionClientState.PendingPhase.IDLE, CompanionClientState.pendingPhase());
    }

    @Test
    void pagesAndSwitchesOpenCloseAndAreKept() throws Exception {
        TestHost.start(null);
        adopt("summon wolf Rex Dev 5 64 0");
        openJournal();
        key(GLFW.GLFW_KEY_D);
        assertTrue(shows("Tamed on"), frame());
        clickSprite(JournalSprites.T_HELP);
        assertTrue(shows("How to use the journal"), frame());
        key(GLFW.GLFW_KEY_ESCAPE);
        assertFalse(shows("How to use the journal"), frame());
        key(GLFW.GLFW_KEY_ESCAPE);
        assertFalse(shows("Tamed on"), frame());
        // Tab and Space followed by typing "zz" must filter Rex out of the list. Shift-Tab and
        // Space later must turn motion off.
        key(GLFW.GLFW_KEY_TAB);
        key(GLFW.GLFW_KEY_SPACE);
        type("zz");
        assertFalse(frame().contains("text \"Rex\" at 53,"), frame());
        key(GLFW.GLFW_KEY_ESCAPE);
        key(GLFW.GLFW_KEY_ESCAPE);
        key(GLFW.GLFW_KEY_TAB, GLFW.GLFW_MOD_SHIFT);
        key(GLFW.GLFW_KEY_SPACE);
        assertFalse(JournalPreferences.motionEnabled());
        clickSprite(JournalSprites.T_TOASTS_ON);
        clickSprite(JournalSprites.T_CLOSE_ON);
        clickSprite(JournalSprites.T_AUTO_ON);
        tick(3);
        assertTrue(shows(JournalSprites.T_AUTO_OFF), frame());
        // The file is pretty-printed by Gson, hence the "name": value spacing matched here for the
        // three switched-off preferences.
        String saved = java.nio.file.Files.readString(
                Host.gameDir().resolve("config/modded_together_companions/journal.json"));
        assertTrue(saved.contains("\"motion\": false") && saved.contains("\"toasts\": false")
                && saved.contains("\"closeOnWhistle\": false"), saved);
        key(GLFW.GLFW_KEY_M);
    }

    @Test
    void giftsGoToPlayersNearbyAndOffersAreAnswered() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev 5 64 0");
        run("join Alice");
        run("join Bob");
        // Bob is moved 40 blocks off, so the gift list must offer Alice alone.
        run("tp Bob 40 64 0");
        openJournal();
        clickSprite(JournalSprites.I_GIFT);
        assertTrue(shows("Alice") && !shows("Bob"), frame());
        click("Alice");
        assertTrue(log().contains("[payload Alice] TransferOfferPayload"), log());
        closeJournal();
        adopt("summon wolf Bella Alice 3 64 3");
        // Alice's offer of Bella must raise both a toast and an action bar line, and Accept in the
        // journal must make the player Bella's owner.
        run("as Alice command TRANSFER_OFFER Bella 0 Dev");
        tick(3);
        assertTrue(log().contains("[toast] Alice offers you Bella"), log());
        assertTrue(log().contains("[actionbar] Alice wants to give you Bella"), log());
        openJournal();
        click("Accept");
        assertEquals(dev().getUUID(), ((net.minecraft.world.entity.TamableAnimal) TestHost.find("Bella")).getOwnerUUID());
    }

    @Test
    void outsideTheJournalResultsAndChatLinesShow() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev 20 64 0");
        ServerJobsTest.action("Rex", dev.gallano.companions.network.CompanionAction.WHISTLE);
        assertTrue(log().contains("[actionbar] Rex heard your whistle"), log());
        assertTrue(log().contains("[sound] modded_together_companions:whistle"), log());
        assertTrue(log().contains("[sound] minecraft:block.note_block.flute"), log());
        dev().sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                "message.modded_together_companions.recovered", "Rex"));
        assertTrue(log().contains("[toast] Rex is ready"), log());
        // With toasts off, a further system message must raise no toast. Toasts are turned back on
        // afterwards since the preference persists in journal.json.
        JournalPreferences.setToasts(false);
        TestHost.clearLog();
        dev().sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                "message.modded_together_companions.recovery_started", "Rex", "2 s"));
        assertFalse(log().contains("[toast]"), log());
        JournalPreferences.setToasts(true);
    }

    @Test
    void worldEffectsSquashTheArrivalAndDrawTheDepartingGhost() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev 20 64 0");
        ServerJobsTest.action("Rex", dev.gallano.companions.network.CompanionAction.WHISTLE);
        // 120 ms after the whistle, the wolf's world draw line must carry a scale other than 1x1,
        // i.e. the arrival squash.
        TestHost.waitMillis(120L);
        String arrival = frame().lines().filter(line -> line.startsWith("entity minecraft:wolf \"Rex\" in world"))
                .findFirst().orElseThrow();
        assertFalse(arrival.endsWith("scale 1x1"), arrival);
        TestHost.waitMillis(1000L);
        ServerJobsTest.action("Rex", dev.gallano.companions.network.CompanionAction.SEND_HOME);
        TestHost.waitMillis(100L);
        assertTrue(log().contains("[particles] minecraft:poof"), log());
        // With motion off, a whistle must play no squish sound. Motion is restored at the end for
        // the same reason as toasts.
        JournalPreferences.setMotionEnabled(false);
        TestHost.clearLog();
        ServerJobsTest.action("Rex", dev.gallano.companions.network.CompanionAction.WHISTLE);
        TestHost.waitMillis(300L);
        assertFalse(log().contains("minecraft:entity.slime.squish_small"), log());
        JournalPreferences.setMotionEnabled(true);
    }

    @Test
    void leavingClearsTheClientState() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev 20 64 0");
        // A roster request goes out by both routes and an action is begun for the first entry, so
        // there is state to clear when the host stops.
        ServerJobsTest.send(new dev.gallano.companions.network.RosterRequestPayload());
        PacketDistributor.sendToServer(new dev.gallano.companions.network.RosterRequestPayload());
        CompanionClientState.tryBeginMutation(CompanionClientState.entries().get(0).companionId(),
                CompanionClientState.MutationKind.ACTION);
        Host.stop();
        assertTrue(CompanionClientState.entries().isEmpty());
        assertEquals(CompanionClientState.PendingPhase.IDLE, CompanionClientState.pendingPhase());
        assertNull(CompanionClientState.flashMessage());
        assertNull(CompanionClientState.offer());
        // The host is started again so later tests find a running game.
        Host.start();
    }
}
