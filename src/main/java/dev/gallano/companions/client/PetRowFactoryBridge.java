package dev.gallano.companions.client;

import dev.gallano.companions.client.journal.JournalLabels;
import dev.gallano.companions.client.journal.PetRow;
import dev.gallano.companions.client.journal.PetRowFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The game-facing half of {@link PetRowFactory}: gathers the facts of one roster entry from the
 * client mirror, the live entity (when the client renders it) and the journal preferences.
 */
public final class PetRowFactoryBridge {

    /** Where the local player stands: dimension id and position. */
    public record Viewer(String dimension, double x, double y, double z) {
        PetRowFactory.Viewer toFactory() {
            return new PetRowFactory.Viewer(dimension, x, y, z);
        }
    }

    private PetRowFactoryBridge() {
    }

    /** The local player's place, or null without a player. */
    public static Viewer viewer(Minecraft minecraft) {
        Player player = minecraft == null ? null : minecraft.player;
        if (player == null) {
            return null;
        }
        return new Viewer(player.level().dimension().location().toString(),
                player.getX(), player.getY(), player.getZ());
    }

    /**
     * Builds the display row of one roster entry. The live entity, when present, gives the current
     * health and age; otherwise the server's snapshot is read.
     */
    public static PetRow row(CompanionClientState.Entry entry, int index, LivingEntity liveEntity,
                             Viewer viewer, JournalLabels labels) {
        CompoundTag snapshot = entry.snapshot() == null ? new CompoundTag() : entry.snapshot();
        boolean baby;
        float health;
        float maxHealth;
        if (liveEntity != null) {
            baby = liveEntity.isBaby();
            health = liveEntity.getHealth();
            maxHealth = liveEntity.getMaxHealth();
        } else {
            // The game saves a negative Age for young animals and IsBaby for young zombies.
            baby = snapshot.getInt("Age") < 0 || snapshot.getBoolean("IsBaby");
            // -1 and 0 mean unknown: the row then shows no health.
            health = snapshot.contains("Health") ? snapshot.getFloat("Health") : -1F;
            maxHealth = maxHealthOf(snapshot);
        }
        BlockPos pos = entry.pos() == null ? BlockPos.ZERO : entry.pos();
        BlockPos home = entry.homePos() == null ? BlockPos.ZERO : entry.homePos();
        boolean hasHome = entry.homeDimension() != null && !entry.homeDimension().isBlank();
        PetRowFactory.Facts facts = new PetRowFactory.Facts(entry.companionId(), index, entry.name(),
                entry.type(), typeLabel(entry.type()), baby,
                CompanionClientState.remainingSeconds(entry), entry.awaitingRecall(), entry.loaded(),
                JournalPreferences.favourite(entry.companionId()), health, maxHealth,
                entry.dimension(), pos.getX(), pos.getY(), pos.getZ(),
                hasHome, entry.homeDimension(), home.getX(), home.getY(), home.getZ(),
                entry.extras());
        return PetRowFactory.build(facts, viewer == null ? null : viewer.toFactory(), labels);
    }

    /**
     * The entity type's translated name, e.g. "minecraft:wolf" gives "Wolf". Empty when the id is
     * bad or has no translation, so PetRowFactory prettifies the id instead.
     */
    public static String typeLabel(String typeId) {
        ResourceLocation id = typeId == null || typeId.isBlank() ? null : ResourceLocation.tryParse(typeId);
        if (id == null) {
            return "";
        }
        String key = "entity." + id.getNamespace() + "." + id.getPath();
        String text = Component.translatable(key).getString();
        return text.equals(key) ? "" : text;
    }

    /**
     * The max health attribute from a saved entity ("attributes": id, base and "modifiers" with
     * "amount" and an "operation" name), or 0 (unknown) when the snapshot carries none.
     */
    private static float maxHealthOf(CompoundTag snapshot) {
        ListTag attributes = snapshot.getList("attributes", Tag.TAG_COMPOUND);
        for (int i = 0; i < attributes.size(); i++) {
            CompoundTag attribute = attributes.getCompound(i);
            if (!attribute.getString("id").endsWith("max_health")) {
                continue;
            }
            double base = attribute.getDouble("base");
            ListTag modifiers = attribute.getList("modifiers", Tag.TAG_COMPOUND);
            // The game's order: additions, then multiples of the base, then multiples of the total.
            double added = 0.0;
            double baseMultiple = 0.0;
            double totalFactor = 1.0;
            for (int j = 0; j < modifiers.size(); j++) {
                CompoundTag modifier = modifiers.getCompound(j);
                double amount = modifier.getDouble("amount");
                switch (modifier.getString("operation")) {
                    case "add_multiplied_base" -> baseMultiple += amount;
                    case "add_multiplied_total" -> totalFactor *= 1.0 + amount;
                    default -> added += amount;
                }
            }
            return (float) Math.max(0.0, (base + added + base * baseMultiple) * totalFactor);
        }
        return 0F;
    }
}
