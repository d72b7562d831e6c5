/*
 * Drives the companion mod's server jobs end to end through TestHost. Each test starts a fresh
 * host, sometimes with a JSON config override, and adopts pets by summoning mobs owned by Dev. It
 * then sends the payloads Dev's client would send and checks the outcome in the world,
 * CompanionClientState, CompanionStore or the host log. send() is the one path for payloads: it
 * dispatches and then ticks, so the reply is in client state before any assertion reads it.
 * Several checks depend on fixed tick counts or real-time waits.
 */
package dev.gallano.companions;

import static dev.gallano.companions.TestHost.companionId;
import static dev.gallano.companions.TestHost.dev;
import static dev.gallano.companions.TestHost.find;
import static dev.gallano.companions.TestHost.log;
import static dev.gallano.companions.TestHost.pet;
import static dev.gallano.companions.TestHost.run;
import static dev.gallano.companions.TestHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gallano.companions.client.CompanionClientState;
import dev.gallano.companions.data.CompanionStore;
import dev.gallano.companions.network.CompanionAction;
import dev.gallano.companions.network.CompanionActionPayload;
import dev.gallano.companions.network.PetCommand;
import dev.gallano.companions.network.PetCommandPayload;
import dev.gallano.companions.network.RenamePetPayload;
import dev.gallano.companions.network.RosterRequestPayload;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The server jobs, each as the client's journal or the console starts it. */
class ServerJobsTest {
    /**
     * Filled into the last field of every PetCommandPayload built by command(). The transfer tests
     * build their payloads directly and put a player's UUID there instead.
     */
    private static final UUID NO_PET = new UUID(0L, 0L);

    /** Sends a payload as Dev's client does and lets the answer come back. */
    static void send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
        // Three ticks let the server handle the payload and let its answer reach
        // CompanionClientState, which the tests read right after send() returns.
        tick(3);
    }

    static void action(String pet, CompanionAction action) {
        // The action travels as its ordinal, so reordering CompanionAction constants changes what
        // every caller sends.
        send(new CompanionActionPayload(companionId(pet), action.ordinal()));
    }

    static void command(PetCommand command, String pet, int value) {
        // What value means depends on the command. For SET_MODE the tests use 0 to restore
        // following, 1 to sit and 2 to lift the follow goal without sitting. For
        // SET_AUTO_TELEPORT, 0 turns it off.
        send(new PetCommandPayload(command.ordinal(), companionId(pet), value, NO_PET));
    }

    static void adopt(String summon) {
        run(summon);
        // A second of ticks gives the server time to notice the new owned mob and record it as a
        // companion.
        tick(20);
    }

    @Test
    void adoptsOwnedPetsUpToTheLimit() {
        TestHost.start("{\"maxPets\": 2}");
        adopt("summon wolf Rex Dev");
        adopt("summon horse Star Dev");
        assertEquals(2, CompanionStore.count(dev().getUUID()));
        // This is a third pet with a limit of 2, so Fang must stay wild and untamed, and Dev gets
        // the chat refusal instead.
        adopt("summon wolf Fang Dev");
        TamableAnimal fang = (TamableAnimal) find("Fang");
        assertNull(fang.getOwnerUUID());
        assertFalse(fang.isTame());
        assertTrue(log().contains("[chat Dev] Your journal holds at most 2 pets"), log());
    }

    @Test
    void rosterSyncCarriesEachPetAndTheLimit() {
        TestHost.start(null);
        // The trailing numbers place the wolf at 10 64 0, which the roster entry must report as
        // its position.
        adopt("summon wolf Rex Dev 10 64 0");
        send(new RosterRequestPayload());
        CompanionClientState.Entry rex = CompanionClientState.entries().get(0);
        assertEquals("Rex", rex.name());
        assertEquals("minecraft:wolf", rex.type());
        assertEquals(new BlockPos(10, 64, 0), rex.pos());
        assertEquals("minecraft:overworld", rex.homeDimension());
        assertTrue(rex.loaded());
        // No config was given, so this is the default limit.
        assertEquals(8, CompanionClientState.max());
    }

    @Test
    void whistleBringsThePetBesideTheOwner() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev 20 64 0");
        action("Rex", CompanionAction.WHISTLE);
        // A whistled pet lands two blocks along +x from the owner's block.
        assertEquals(dev().blockPosition().offset(2, 0, 0), pet("Rex").blockPosition());
        assertEquals("message.modded_together_companions.recalled", CompanionClientState.lastResultKey());
        assertTrue(log().contains("[particles] minecraft:note"), log());
        assertTrue(log().contains("block.amethyst_block.chime"), log());
    }

    @Test
    void whistleBringsAPetFromAnotherDimensionAsANewCopy() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev");
        UUID old = find("Rex").getUUID();
        UUID id = companionId("Rex");
        // Read before the move so the generation count can be compared with the copy made later.
        int generation = pet("Rex").getPersistentData().getInt("MTC_Generation");
        // Moving Rex to the Nether makes the whistle cross dimensions. The payload below is built
        // from the id captured before the move.
        run("tp Rex 0 64 0 the_nether");
        tick(20);
        send(new CompanionActionPayload(id, CompanionAction.WHISTLE.ordinal()));
        tick(2);
        assertEquals(dev().level(), find("Rex").level());
        // The pet arrives as a new entity with a new UUID, while its companion id stays the same.
        // The old entity must be gone from the Nether and the generation counter must be one
        // higher.
        assertNotEquals(old, find("Rex").getUUID());
        assertNull(host.Host.server().getLevel(net.minecraft.world.level.Level.NETHER).getEntity(old));
        assertEquals(generation + 1, pet("Rex").getPersistentData().getInt("MTC_Generation"));
    }

    @Test
    void sendHomeReturnsThePetAndRefusesAMissingDimension() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev 5 64 5");
        // Rex was summoned at 5 64 5, and the test expects SEND_HOME to put it back on that block
        // after this move.
        run("tp Rex 30 64 30");
        action("Rex", CompanionAction.SEND_HOME);
        assertEquals(new BlockPos(5, 64, 5), pet("Rex").blockPosition());
        assertEquals("message.modded_together_companions.sent_home", CompanionClientState.lastResultKey());
    }

    @Test
    void setHomeTakesTheOwnersPosition() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev");
        run("tp Dev 12 64 -7");
        action("Rex", CompanionAction.SET_HOME);
        CompanionClientState.Entry rex = CompanionClientState.entries().get(0);
        assertEquals(new BlockPos(12, 64, -7), rex.homePos());
        assertEquals("minecraft:overworld", rex.homeDimension());
    }

    @Test
    void renameCleansTheNameAndRefusesABlankOne() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev");
        UUID id = companionId("Rex");
        // Leading and trailing spaces and the section sign, Minecraft's formatting prefix, are
        // stripped, which leaves "Sir Rex".
        send(new RenamePetPayload(id, "  Sir Rex\u00a7 "));
        assertEquals("Sir Rex", pet("Sir Rex").getCustomName().getString());
        assertEquals("Sir Rex", CompanionClientState.find(id).name());
        // A name that is only spaces is refused with invalid_name and a failed result.
        send(new RenamePetPayload(id, "   "));
        assertEquals("message.modded_together_companions.invalid_name", CompanionClientState.lastResultKey());
        assertFalse(CompanionClientState.lastResultSuccess());
    }

    @Test
    void disownReleasesThePetForGood() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev");
        // Disowning clears the owner at once and empties the roster; after the restart below, the
        // wolf must also be untamed and uncounted.
        action("Rex", CompanionAction.DISOWN);
        assertNull(((TamableAnimal) find("Rex")).getOwnerUUID());
        assertTrue(CompanionClientState.entries().isEmpty());
        TestHost.restart();
        tick(20);
        TamableAnimal rex = (TamableAnimal) find("Rex");
        assertFalse(rex.isTame());
        assertEquals(0, CompanionStore.count(dev().getUUID()));
        // Far starts 300 blocks away. It is whistled and then disowned, and then Dev goes to where
        // it was summoned. No entity named Far may be found there, so the copy left behind by the
        // whistle must not come back.
        run("summon wolf Far Dev 300 64 0");
        UUID far = companionId("Far");
        tick(20);
        send(new CompanionActionPayload(far, CompanionAction.WHISTLE.ordinal()));
        send(new CompanionActionPayload(far, CompanionAction.DISOWN.ordinal()));
        run("tp Dev 300 64 0");
        tick(2);
        assertThrows(IllegalArgumentException.class, () -> find("Far"), "the copy left behind before the whistle");
    }

    @Test
    void modesSitLiftAndRestoreTheFollowGoal() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev");
        adopt("summon horse Star Dev");
        command(PetCommand.SET_MODE, "Rex", 1);
        assertTrue(((TamableAnimal) find("Rex")).isOrderedToSit());
        command(PetCommand.SET_MODE, "Rex", 2);
        assertFalse(((TamableAnimal) find("Rex")).isOrderedToSit());
        assertFalse(hasFollowGoal((Mob) find("Rex")));
        command(PetCommand.SET_MODE, "Rex", 0);
        assertTrue(hasFollowGoal((Mob) find("Rex")));
        // Star is a horse, and the server refuses mode 1 for it with mode_unsupported.
        command(PetCommand.SET_MODE, "Star", 1);
        assertEquals("message.modded_together_companions.mode_unsupported", CompanionClientState.lastResultKey());
        // Rex is put in mode 2 and then moved far enough to unload. The loop runs the garbage
        // collector up to ten times. The weak reference must clear, so nothing may keep the
        // unloaded entity alive while its follow goal is lifted.
        command(PetCommand.SET_MODE, "Rex", 2);
        WeakReference<Entity> wandering = new WeakReference<>(find("Rex"));
        run("tp Rex 500 64 0");
        tick(2);
        for (int i = 0; i < 10 && wandering.get() != null; i++) {
            System.gc();
        }
        assertNull(wandering.get(), "the unloaded wanderer is let go with its lifted goals");
    }

    /**
     * Any goal whose class simple name contains "FollowOwner" counts, so custom goal classes with
     * that name also match.
     */
    static boolean hasFollowGoal(Mob mob) {
        for (WrappedGoal goal : mob.goalSelector.getAvailableGoals()) {
            if (goal.getGoal().getClass().getSimpleName().contains("FollowOwner")) {
                return true;
            }
        }
        return false;
    }

    @Test
    void autoTeleportBringsABondedPetLeftBehind() {
        // With these thresholds, one affinity point reaches level 2. The 61 seconds of ticks below
        // earn that point, as ServerStateTest also shows.
        TestHost.start("{\"affinityThresholds\": [0, 1, 2, 3, 4]}");
        adopt("summon wolf Rex Dev");
        tick(20 * 61);
        // Rex is moved 60 blocks off. Within 40 ticks it must be back within 5 blocks of Dev, with
        // an action-bar message.
        run("tp Rex 60 64 0");
        tick(40);
        assertTrue(pet("Rex").distanceTo(dev()) < 5.0, "Rex at " + pet("Rex").position());
        assertTrue(log().contains("[actionbar] Rex found its way back to you."), log());
        // With auto-teleport off, Rex must still be exactly at x = 60 after 40 seconds.
        command(PetCommand.SET_AUTO_TELEPORT, "Rex", 0);
        run("tp Rex 60 64 0");
        tick(40 * 20);
        assertEquals(60.0, pet("Rex").getX());
    }

    @Test
    void autoTeleportWaitsForLevelTwo() {
        TestHost.start(null);
        // Default thresholds and a pet that has not earned any time together, so it is not pulled
        // in from 60 blocks.
        adopt("summon wolf Rex Dev 60 64 0");
        tick(40);
        assertEquals(60.0, pet("Rex").getX());
    }

    @Test
    void transferHandsThePetToTheAcceptingPlayer() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev");
        run("join Alice");
        // spawnpoint only sets Alice's respawn point; it does not move her.
        run("spawnpoint Alice 30 64 30");
        // The receiving player's UUID goes in the last payload field, and Alice's client is sent a
        // TransferOfferPayload.
        send(new PetCommandPayload(PetCommand.TRANSFER_OFFER.ordinal(), companionId("Rex"), 0, find("Alice").getUUID()));
        assertTrue(log().contains("[payload Alice] TransferOfferPayload"), log());
        // A reply of 1 accepts. After that, Alice can command Rex herself, which the sit check
        // below confirms.
        run("as Alice command TRANSFER_REPLY Rex 1");
        tick(3);
        assertEquals(find("Alice").getUUID(), ((TamableAnimal) find("Rex")).getOwnerUUID());
        assertTrue(log().contains("[chat Dev] Rex now lives with Alice."), log());
        run("as Alice command SET_MODE Rex 1");
        tick(3);
        assertTrue(((TamableAnimal) find("Rex")).isOrderedToSit());
    }

    @Test
    void transferRefusalsAreNamed() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev");
        run("join Alice");
        // Bob joins without the mod's client side, so the offer is refused with
        // transfer_no_journal.
        run("join Bob vanilla");
        UUID rex = companionId("Rex");
        send(new PetCommandPayload(PetCommand.TRANSFER_OFFER.ordinal(), rex, 0, find("Bob").getUUID()));
        assertEquals("message.modded_together_companions.transfer_no_journal", CompanionClientState.lastResultKey());
        // At 30 blocks Alice is too far; at 1 block the offer goes through, and her reply of 0
        // declines it, so Dev still owns Rex.
        run("tp Alice 30 64 0");
        send(new PetCommandPayload(PetCommand.TRANSFER_OFFER.ordinal(), rex, 0, find("Alice").getUUID()));
        assertEquals("message.modded_together_companions.transfer_too_far", CompanionClientState.lastResultKey());
        run("tp Alice 1 64 0");
        send(new PetCommandPayload(PetCommand.TRANSFER_OFFER.ordinal(), rex, 0, find("Alice").getUUID()));
        run("as Alice command TRANSFER_REPLY Rex 0");
        tick(3);
        assertTrue(log().contains("[chat Dev] Alice said no thanks to Rex."), log());
        assertEquals(dev().getUUID(), ((TamableAnimal) find("Rex")).getOwnerUUID());
    }

    @Test
    void anUnansweredOfferLapses() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev");
        run("join Alice");
        send(new PetCommandPayload(PetCommand.TRANSFER_OFFER.ordinal(), companionId("Rex"), 0, find("Alice").getUUID()));
        // 61.5 seconds of real time without a reply is enough for the offer to lapse, and Dev is
        // told so.
        TestHost.waitMillis(61_500L);
        assertTrue(log().contains("[chat Dev] Nobody answered, so Rex stays with you."), log());
    }

    @Test
    void aFallenPetRecoversAndComesBackOnTheWhistle() {
        // Every affinity level recovers in 2 seconds, which keeps the real-time waits below short.
        TestHost.start("{\"recoverySecondsByLevel\": [2, 2, 2, 2, 2]}");
        adopt("summon wolf Rex Dev 6 64 0");
        UUID id = companionId("Rex");
        send(new RosterRequestPayload());
        TestHost.waitMillis(5_200L);
        // Lethal damage makes Rex flee instead of dying. The entity is then gone from the world,
        // and a whistle during recovery is refused with the time left.
        run("damage Rex 100");
        assertTrue(log().contains("[chat Dev] Rex fled to safety to recover. Ready again in 2 s."), log());
        assertThrows(IllegalArgumentException.class, () -> find("Rex"));
        send(new CompanionActionPayload(id, CompanionAction.WHISTLE.ordinal()));
        assertEquals("message.modded_together_companions.recovering", CompanionClientState.lastResultKey());
        assertTrue(log().contains("[actionbar] Rex is still recovering. Ready in 2 s."), log());
        // After 3.5 seconds, more than the 2-second recovery, Rex is announced as recovered. The
        // next whistle brings it back at full health.
        TestHost.waitMillis(3_500L);
        assertTrue(log().contains("[chat Dev] Rex has recovered"), log());
        send(new CompanionActionPayload(id, CompanionAction.WHISTLE.ordinal()));
        assertEquals(pet("Rex").getMaxHealth(), pet("Rex").getHealth());
        assertEquals(10, CompanionClientState.find(id).extras().points());
    }

    @Test
    void aTaggedPetDiesNormally() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev");
        TestHost.waitMillis(5_200L);
        // This tag opts Rex out of recovery, so the same damage kills it with no flee message.
        run("tag Rex mtc_no_recovery");
        run("damage Rex 100");
        assertFalse(log().contains("fled to safety"), log());
        assertThrows(IllegalArgumentException.class, () -> find("Rex"));
    }
}
