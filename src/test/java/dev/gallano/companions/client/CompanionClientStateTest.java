/*
 * Tests the client-side CompanionClientState, whose state is static: the pending mutation, flash
 * messages built from action results, decoding of roster sync payloads, and resetSession. The host
 * starts once for the class, and each test begins with resetSession so no state carries over. The
 * helpers build payloads the way the server sends them: result sends a successful
 * ActionResultPayload, pet builds one roster entry tag, and sync wraps entries under a root that
 * may also carry max, protocol and autoTeleport.
 */
package dev.gallano.companions.client;

import static dev.gallano.companions.client.CompanionClientState.*;
import static dev.gallano.companions.client.CompanionClientState.MutationKind.ACTION;
import static dev.gallano.companions.client.CompanionClientState.PendingPhase.IDLE;
import static dev.gallano.companions.client.CompanionClientState.PendingPhase.WAITING;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gallano.companions.TestHost;
import dev.gallano.companions.client.journal.PetExtras;
import dev.gallano.companions.network.ActionResultPayload;
import dev.gallano.companions.network.RosterSyncPayload;
import dev.gallano.companions.network.TransferOfferPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CompanionClientStateTest {
    static final UUID A = UUID.randomUUID();
    static final UUID B = UUID.randomUUID();
    /**
     * Translation key for a result saying the pet is still recovering.
     */
    static final String RECOVERING = "message.modded_together_companions.recovering";

    @BeforeAll
    static void host() {
        TestHost.start(null);
    }

    @BeforeEach
    void fresh() {
        resetSession();
    }

    static void result(UUID id, String key, String name, int seconds) {
        receivePayload(new ActionResultPayload(id, true, key, name, seconds));
    }

    static CompoundTag pet(UUID id, String name, boolean awaiting, int remaining) {
        CompoundTag tag = new CompoundTag();
        // With no id the tag has no companionId, and decoding drops that entry.
        if (id != null) {
            tag.putUUID("companionId", id);
        }
        tag.putString("name", name);
        tag.putBoolean("awaitingRecall", awaiting);
        tag.putInt("recoveryRemaining", remaining);
        return tag;
    }

    static void sync(CompoundTag root, CompoundTag... pets) {
        ListTag entries = new ListTag();
        // Any existing entries list on the root is replaced.
        entries.addAll(List.of(pets));
        root.put("entries", entries);
        receivePayload(new RosterSyncPayload(root));
    }

    @Test
    void onlyTheMatchingNewerResultEndsThePending() {
        // A mutation needs a pet id.
        assertFalse(tryBeginMutation(null, ACTION));
        // A result counted before the send belongs to an earlier attempt.
        result(A, KEY_SENT_HOME, "Rex", 0);
        // A mutation for A is now waiting. B is refused while it waits, and a result for B does
        // not end it; only the next result for A does.
        assertTrue(tryBeginMutation(A, ACTION));
        assertEquals(WAITING, pendingPhase());
        assertFalse(tryBeginMutation(B, ACTION));
        result(B, KEY_SENT_HOME, "Tom", 0);
        assertEquals(WAITING, pendingPhase());
        assertFalse(consumeTimeoutNotice());
        result(A, KEY_SENT_HOME, "Rex", 0);
        assertEquals(IDLE, pendingPhase());
        assertTrue(tryBeginMutation(B, ACTION));
        // Aborting goes back to idle with no result.
        abortMutation();
        assertEquals(IDLE, pendingPhase());
    }

    @Test
    void flashMessages() throws InterruptedException {
        assertNull(flashMessage());
        result(A, KEY_SENT_HOME, "Rex", 0);
        assertEquals("Rex is heading home.", flashMessage().getString());
        assertTrue(flashSuccess());
        // An empty name gives the translated message no arguments.
        result(A, KEY_SENT_HOME, "", 0);
        Component bare = flashMessage();
        assertEquals(0, ((TranslatableContents) bare.getContents()).getArgs().length);
        // A recovering flash counts down from the roster entry, else (no entry, or one that has
        // not heard of the recovery yet) from the payload's seconds.
        sync(new CompoundTag(), pet(A, "Rex", true, 30), pet(B, "Tom", false, 0));
        result(A, RECOVERING, "Rex", 99);
        assertEquals("Rex is still recovering. Ready in 30 s.", flashMessage().getString());
        result(B, RECOVERING, "Tom", 45);
        assertEquals("Tom is still recovering. Ready in 45 s.", flashMessage().getString());
        result(UUID.randomUUID(), RECOVERING, "Ace", 99);
        assertEquals("Ace is still recovering. Ready in 2 min.", flashMessage().getString());
        // After this wait the flash has expired and the success flag reads false.
        Thread.sleep(3_600L);
        assertNull(flashMessage());
        assertFalse(flashSuccess());
    }

    @Test
    void rosterSyncDecoding() {
        long before = System.currentTimeMillis();
        // A later entry with the same id replaces Rex in place, so the list reads Rex II, Tom,
        // Ace, and Nobody, which has no id, is dropped.
        CompoundTag renamed = pet(A, "Rex II", true, 30);
        CompoundTag snapshot = new CompoundTag();
        snapshot.putFloat("Health", 7F);
        renamed.put("snapshot", snapshot);
        sync(new CompoundTag(), pet(A, "Rex", true, 30), pet(B, "Tom", true, 0), pet(null, "Nobody", false, 0),
                pet(UUID.randomUUID(), "Ace", false, 30), renamed);
        long after = System.currentTimeMillis();
        // Changed after the sync; the decoded entry still reads 7, so it does not share this tag.
        snapshot.putFloat("Health", 1F);
        List<Entry> entries = entries();
        assertEquals(List.of("Rex II", "Tom", "Ace"), entries.stream().map(Entry::name).toList());
        Entry a = entries.get(0);
        // Awaiting recall with 30 s left gives a deadline 30 000 ms after the time of receipt.
        assertTrue(a.recoveryUntil() >= before + 30_000L && a.recoveryUntil() <= after + 30_000L);
        assertEquals(30, remainingSeconds(a));
        assertEquals(7F, a.snapshot().getFloat("Health"));
        // Awaiting with 0 s left decodes to 1, while an entry that is not awaiting decodes to 0
        // even with 30 s given.
        assertEquals(1L, entries.get(1).recoveryUntil());
        assertEquals(0, remainingSeconds(entries.get(1)));
        assertEquals(0L, entries.get(2).recoveryUntil());
        assertTrue(entries.get(2).snapshot().isEmpty());
        assertSame(PetExtras.NONE, a.extras());
        // An empty root gives max 1, protocol 1 and auto-teleport on.
        assertEquals(1, max());
        assertEquals(1, serverProtocol());
        assertTrue(autoTeleport());

        long revision = revision();
        CompoundTag root = new CompoundTag();
        // A max of 0 and a protocol of -2 leave both at 1, while the 6 and 3 sent below are taken.
        root.putInt("max", 0);
        root.putInt("protocol", -2);
        root.putBoolean("autoTeleport", false);
        CompoundTag known = pet(B, "Tom", false, 0);
        known.putInt("affinityLevel", 9);
        // Affinity 9 decodes to level 5, the dates are cut to their first five, and a mode mask of
        // 4 reads back as 5.
        known.put("levelDates", new LongArrayTag(new long[] {1, 2, 3, 4, 5, 6, 7}));
        known.putInt("modes", 4);
        sync(root, known);
        // Each sync raises the revision by one.
        assertEquals(revision + 1, revision());
        assertEquals(List.of(B), entries().stream().map(Entry::companionId).toList());
        PetExtras x = find(B).extras();
        assertEquals(5, x.level());
        assertArrayEquals(new long[] {1, 2, 3, 4, 5}, x.levelDates());
        assertEquals(5, x.modes());
        assertEquals(1, max());
        assertEquals(1, serverProtocol());
        assertFalse(autoTeleport());
        root.putInt("max", 6);
        root.putInt("protocol", 3);
        sync(root);
        assertEquals(6, max());
        assertEquals(3, serverProtocol());
    }

    @Test
    void resetSessionForgetsTheLastWorld() {
        CompoundTag root = new CompoundTag();
        root.putInt("protocol", 2);
        root.putBoolean("autoTeleport", false);
        sync(root, pet(A, "Rex", false, 0));
        result(A, KEY_SENT_HOME, "Rex", 0);
        assertTrue(tryBeginMutation(A, ACTION));
        // Adds a transfer offer so the reset can be seen to clear it.
        receivePayload(new TransferOfferPayload(B, "Alex", "Tom", "minecraft:cat", 30));
        assertEquals(B, offer().companionId());
        long revision = revision();

        resetSession();
        // The reset also raises the revision and brings protocol and auto-teleport back to their
        // defaults.
        assertEquals(revision + 1, revision());
        assertTrue(entries().isEmpty());
        assertEquals(1, serverProtocol());
        assertTrue(autoTeleport());
        assertNull(offer());
        assertNull(flashMessage());
        assertNull(lastResultId());
        assertEquals("", lastResultKey());
        assertEquals(IDLE, pendingPhase());
        assertTrue(tryBeginMutation(B, ACTION));
    }
}
