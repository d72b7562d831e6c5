/*
 * Checks state that outlasts a single action: config writing, migration and clamping, adapters for
 * mobs outside vanilla taming, affinity growth, and the saved companion file across restarts. It
 * reuses the send, action, command and adopt helpers from ServerJobsTest. The file tests stop
 * Host, write or edit the world's data file with NbtIo, then start Host again. The next adoption
 * or request then shows how the store read the file and what it saved.
 */
package dev.gallano.companions;

import static dev.gallano.companions.ServerJobsTest.action;
import static dev.gallano.companions.ServerJobsTest.adopt;
import static dev.gallano.companions.ServerJobsTest.command;
import static dev.gallano.companions.TestHost.companionId;
import static dev.gallano.companions.TestHost.dev;
import static dev.gallano.companions.TestHost.find;
import static dev.gallano.companions.TestHost.log;
import static dev.gallano.companions.TestHost.pet;
import static dev.gallano.companions.TestHost.run;
import static dev.gallano.companions.TestHost.tick;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gallano.companions.adapter.CompanionAdapter;
import dev.gallano.companions.adapter.CompanionAdapters;
import dev.gallano.companions.client.CompanionClientState;
import dev.gallano.companions.data.CompanionStore;
import dev.gallano.companions.logic.Affinity;
import dev.gallano.companions.logic.BehaviourMode;
import dev.gallano.companions.network.CompanionAction;
import dev.gallano.companions.network.PetCommand;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import host.Host;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Config, adapters, affinity and what survives a restart. */
class ServerStateTest {
    /**
     * The mod's config files live here, under the host's game directory.
     */
    private static final Path CONFIG = Host.gameDir().resolve("config");

    /** Another mod's mob that only has owner accessors, for the reflection adapter. */
    public static class Critter extends Mob {
        static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("test", "critter");
        /**
         * The type is registered when Critter is first loaded, which happens on the first use of
         * TYPE in a test.
         */
        static final EntityType<Critter> TYPE = BuiltInRegistries.ENTITY_TYPE.register(ID,
                new EntityType<>(ID, Critter::new, 0.5F, 0.5F, 6.0F));
        /**
         * The owner is held only in this field; the class adds no saving or syncing of it.
         */
        private UUID owner;

        Critter(EntityType<Critter> type, Level level) {
            super(type, level);
        }

        public UUID getOwnerUUID() {
            return owner;
        }

        public void setOwnerUUID(UUID owner) {
            this.owner = owner;
        }
    }

    @Test
    void configIsWrittenMigratedAndSanitized() throws Exception {
        TestHost.start(null);
        Path current = CONFIG.resolve("modded-together-pets.json");
        // The first start writes a default file with a limit of 8.
        assertTrue(Files.readString(current).contains("\"maxPets\": 8"));
        Files.delete(current);
        // The file is written under its old name with the old key maxCompanions. In its threshold
        // list the third entry is below the second.
        Files.writeString(CONFIG.resolve("modded-together-companions.json"),
                "{\"maxCompanions\": 100, \"affinityThresholds\": [0, 50, 40, 420, 750]}");
        CompanionConfig.load();
        // Loading moves the settings to the current file, lowers 100 to 64, and replaces the
        // threshold list with the defaults.
        assertTrue(Files.readString(current).contains("\"maxPets\": 64"));
        assertArrayEquals(Affinity.DEFAULT_THRESHOLDS, CompanionConfig.get().affinityThresholds);
    }

    @Test
    void aThirdPartyOwnedMobIsAdoptedThroughReflection() {
        TestHost.start(null);
        // Critter has no vanilla taming, so the adoption counted below can only come from the
        // adapter reading its owner accessors.
        Critter critter = Critter.TYPE.create(dev().level());
        critter.setOwnerUUID(dev().getUUID());
        critter.setPos(2, 64, 2);
        dev().level().addFreshEntity(critter);
        tick(20);
        assertEquals(1, CompanionStore.count(dev().getUUID()));
    }

    @Test
    void anAdapterRegisteredFirstDecidesForItsMobs() {
        TestHost.start(null);
        // Because it is registered first, this adapter handles every Critter, so its mode mask and
        // applyMode take effect instead of the reflection path.
        CompanionAdapters.registerFirst(new CompanionAdapter() {
            @Override
            public boolean supports(LivingEntity entity) {
                return entity instanceof Critter;
            }

            @Override
            public UUID owner(LivingEntity entity) {
                return ((Critter) entity).getOwnerUUID();
            }

            @Override
            public int supportedModes(LivingEntity entity) {
                return BehaviourMode.mask(BehaviourMode.FOLLOW, BehaviourMode.STAY);
            }

            @Override
            public boolean applyMode(LivingEntity entity, BehaviourMode mode) {
                // The tag records which mode was applied. The test expects "mode_stay", so
                // STAY.id() must be "stay".
                entity.addTag("mode_" + mode.id());
                return true;
            }
        });
        Critter critter = Critter.TYPE.create(dev().level());
        critter.setOwnerUUID(dev().getUUID());
        critter.setCustomName(net.minecraft.network.chat.Component.literal("Bit"));
        dev().level().addFreshEntity(critter);
        tick(20);
        // The mode travels as its ordinal in the command's value field.
        command(PetCommand.SET_MODE, "Bit", BehaviourMode.STAY.ordinal());
        assertTrue(critter.getTags().contains("mode_stay"));
    }

    @Test
    void timeTogetherAndSharedFightsBuildAffinity() {
        // 61 seconds together gives 1 point. Dev's hit on the zombie plus Rex's killing blow adds
        // 3, for 4 points. That reaches level 2 because 4 is at least the second threshold of 2.
        // The level-up raises Rex's max health and adds the first_fight milestone.
        TestHost.start("{\"affinityThresholds\": [0, 2, 30, 40, 50]}");
        adopt("summon wolf Rex Dev 3 64 0");
        float baseMax = pet("Rex").getMaxHealth();
        tick(20 * 61);
        UUID id = companionId("Rex");
        ServerJobsTest.send(new dev.gallano.companions.network.RosterRequestPayload());
        assertEquals(1, CompanionClientState.find(id).extras().points());
        run("summon zombie Zed");
        run("damage Zed 5 by Dev");
        run("damage Zed 50 by Rex");
        ServerJobsTest.send(new dev.gallano.companions.network.RosterRequestPayload());
        assertEquals(4, CompanionClientState.find(id).extras().points());
        assertEquals(2, CompanionClientState.find(id).extras().level());
        assertTrue(log().contains("[chat Dev] Rex and you grew closer: affinity level 2."), log());
        assertTrue(log().contains("block.amethyst_block.resonate"), log());
        assertTrue(pet("Rex").getMaxHealth() > baseMax);
        assertTrue(CompanionClientState.find(id).extras().diary().milestones().stream()
                .anyMatch(m -> m.key().equals("first_fight")));
        // Seven moves of one block each, from x = 3 to x = 10, give the 700 cm of distance checked
        // below.
        for (int x = 4; x <= 10; x++) {
            run("tp Rex " + x + " 64 0");
            tick(20);
        }
        ServerJobsTest.send(new dev.gallano.companions.network.RosterRequestPayload());
        assertEquals(700L, CompanionClientState.find(id).extras().diary().distanceCm());
    }

    @Test
    void everythingComesBackAfterARestart() {
        TestHost.start(null);
        adopt("summon wolf Rex Dev");
        adopt("summon wolf Fang Dev");
        UUID id = companionId("Rex");
        run("tp Dev 4 64 4");
        action("Rex", CompanionAction.SET_HOME);
        // Home, wander mode and disabled auto-teleport must all survive the restart. In wander
        // mode no follow goal may be put back on reload.
        command(PetCommand.SET_MODE, "Rex", BehaviourMode.WANDER.ordinal());
        command(PetCommand.SET_AUTO_TELEPORT, "Rex", 0);
        // Fang is disowned before the restart, so the roster must come back with only Rex, and
        // Fang must be untamed.
        action("Fang", CompanionAction.DISOWN);
        TestHost.restart();
        tick(20);
        ServerJobsTest.send(new dev.gallano.companions.network.RosterRequestPayload());
        CompanionClientState.Entry rex = CompanionClientState.find(id);
        assertEquals(new net.minecraft.core.BlockPos(4, 64, 4), rex.homePos());
        assertEquals(BehaviourMode.WANDER, rex.extras().mode());
        assertFalse(rex.extras().autoTeleport());
        assertTrue(rex.loaded());
        assertFalse(ServerJobsTest.hasFollowGoal((Mob) find("Rex")));
        assertEquals(1, CompanionClientState.entries().size());
        assertFalse(((TamableAnimal) find("Fang")).isTame());
    }

    @Test
    void aVersionOneFileIsMigratedWithABackup() throws Exception {
        TestHost.start(null);
        UUID owner = dev().getUUID();
        // The server is stopped before the file is written so that a running save cannot overwrite
        // it.
        Host.stop();
        Path data = TestHost.worldDir().resolve("data").resolve("modded_together_companion_manager.dat");
        // The record has no version field, which the store treats as a version-one file. It is
        // rewritten at version 2 with a .v1.bak copy kept beside it.
        CompoundTag record = new CompoundTag();
        UUID id = UUID.randomUUID();
        record.putUUID("companionId", id);
        record.putUUID("owner", owner);
        record.putString("type", "minecraft:cat");
        record.putString("name", "Tom");
        record.putString("dimension", "minecraft:overworld");
        record.putString("homeDimension", "minecraft:overworld");
        ListTag records = new ListTag();
        records.add(record);
        CompoundTag root = new CompoundTag();
        root.put("records", records);
        write(data, root);
        Host.start();
        adopt("summon wolf Rex Dev");
        assertTrue(Files.exists(data.resolveSibling(data.getFileName() + ".v1.bak")));
        // Tom from the old file plus the newly adopted Rex.
        assertEquals(2, CompanionStore.count(owner));
        try (var in = Files.newInputStream(data)) {
            assertEquals(2, NbtIo.readCompressed(in, net.minecraft.nbt.NbtAccounter.unlimitedHeap()).getInt("version"));
        }
    }

    @Test
    void anUnreadableFileIsKeptBeforeTheNextSave() throws Exception {
        TestHost.start(null);
        Host.stop();
        Path data = TestHost.worldDir().resolve("data").resolve("modded_together_companion_manager.dat");
        // The text is not compressed NBT. The next save must first copy it to .unreadable.bak
        // unchanged.
        Files.writeString(data, "not a save");
        Host.start();
        adopt("summon wolf Rex Dev");
        assertEquals("not a save", Files.readString(data.resolveSibling(data.getFileName() + ".unreadable.bak")));
    }

    @Test
    void aHomeInAMissingDimensionIsRefused() throws Exception {
        TestHost.start(null);
        adopt("summon wolf Rex Dev");
        UUID id = companionId("Rex");
        Host.stop();
        Path data = TestHost.worldDir().resolve("data").resolve("modded_together_companion_manager.dat");
        CompoundTag root;
        try (var in = Files.newInputStream(data)) {
            root = NbtIo.readCompressed(in, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
        }
        // Type 10 is NBT's compound tag. The home is pointed at a dimension that does not exist,
        // so SEND_HOME must be refused with invalid_home.
        root.getList("records", 10).getCompound(0).putString("homeDimension", "minecraft:moon");
        write(data, root);
        Host.start();
        ServerJobsTest.send(new dev.gallano.companions.network.CompanionActionPayload(id, CompanionAction.SEND_HOME.ordinal()));
        assertEquals("message.modded_together_companions.invalid_home", CompanionClientState.lastResultKey());
    }

    /**
     * Writes compressed NBT, the same format the test reads back with NbtIo.readCompressed,
     * creating the data directory if the world has none yet.
     */
    private static void write(Path file, CompoundTag root) throws Exception {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(root, out);
        }
    }
}
