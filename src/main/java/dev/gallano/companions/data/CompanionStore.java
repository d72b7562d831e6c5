/*
 * Keeps a server-wide registry of tamed pets, keyed by a stable companion id, and stores it in one
 * compressed NBT file in the world's data folder. It also drives recall, sending home, renaming,
 * disowning, behaviour modes, affinity, auto-teleport and transfers between owners. Entities reach
 * the store through onJoin and onLeave and through the once-per-second tick. That tick registers
 * owned candidates, refreshes each record from its live copy and runs the timers. Every live copy
 * carries a generation number, and copies older than their record's generation are discarded, so
 * only the latest restored copy acts as the pet. All state sits in static maps that attach resets
 * and detach saves and clears. Changes set a dirty flag that the tick flushes every 100 ticks,
 * while actions that change identity or ownership save at once through a temporary file.
 */
package dev.gallano.companions.data;

import dev.gallano.companions.CompanionConfig;
import dev.gallano.companions.ModdedTogetherCompanions;
import dev.gallano.companions.adapter.CompanionAdapters;
import dev.gallano.companions.adapter.ModeControl;
import dev.gallano.companions.logic.Affinity;
import dev.gallano.companions.logic.AutoTeleportRules;
import dev.gallano.companions.logic.BehaviourMode;
import dev.gallano.companions.logic.SaveSchema;
import dev.gallano.companions.logic.TransferRules;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated.
 */
public final class CompanionStore {
	/** Delay after a pet is first registered before its death can start a recovery. */
	private static final long RECOVERY_GRACE_MS = 5_000L;
	/**
	 * Persistent-data flag set on an entity that was refused because its owner was at the pet
	 * limit. registerIfOwned reads it so the refusal lasts only while the owner stays full.
	 */
	private static final String LIMIT_REJECTED_KEY = "MTC_LimitRejected";

	/**
	 * Outcome of a player action: a translation key, the pet name that fills it, and a number. The
	 * number holds the remaining recovery seconds for a "recovering" failure, and maxPets for
	 * transfer failures.
	 */
	public record ActionResult(boolean success, String key, String name, int seconds) {
		public static ActionResult success(String key, String name) {
			return new ActionResult(true, key, name, 0);
		}

		public static ActionResult failure(String key, String name, int seconds) {
			return new ActionResult(false, key, name, seconds);
		}
	}

	/**
	 * Companion id to its persistent record. Insertion order is kept, so the roster and the save
	 * file list pets in registration order.
	 */
	private static final Map<UUID, CompanionRecord> RECORDS = new LinkedHashMap<>();
	/**
	 * Companion id to the live entity treated as the pet's current copy. It is only a cache that
	 * loadedEntity and refreshLoadedSnapshots revalidate. Removals use the two-argument form so
	 * that a different copy stored meanwhile is not dropped.
	 */
	private static final Map<UUID, LivingEntity> LOADED = new LinkedHashMap<>();
	/**
	 * Keyed by entity UUID, not companion id: every potential companion seen joining, retried each
	 * second until it is registered, dead or removed.
	 */
	private static final Map<UUID, LivingEntity> CANDIDATES = new LinkedHashMap<>();
	/** Disowned companion ids, each with the generation of its copy when it was disowned. */
	private static final Map<UUID, Integer> DISOWNED = new LinkedHashMap<>();
	/**
	 * Per-companion auto-teleport override; a missing entry means the config default applies.
	 */
	private static final Map<UUID, Boolean> AUTO_TELEPORT = new LinkedHashMap<>();
	/** Last time this player or companion took or dealt damage (epoch ms). */
	private static final Map<UUID, Long> COMBAT_AT = new HashMap<>();
	/** Victim to its recent hitters (players and tracked companions), epoch ms. */
	private static final Map<UUID, Map<UUID, Long>> HITS = new HashMap<>();
	/**
	 * Entity UUIDs whose stored mode has already been pushed to the entity since it loaded;
	 * onLeave clears the entry so a reload applies the mode again.
	 */
	private static final Set<UUID> MODE_APPLIED = new HashSet<>();
	/**
	 * Entity UUIDs that the store itself put into Stay. syncMode uses this to tell a pet that
	 * stood up from one that was sat down from outside the journal.
	 */
	private static final Set<UUID> STAY_APPLIED = new HashSet<>();
	private static final long TRANSFER_EXPIRY_MS = TransferRules.OFFER_MS;
	/**
	 * At most one pending transfer offer per companion; a new offer for the same pet replaces the
	 * old one.
	 */
	private static final Map<UUID, Offer> OFFERS = new LinkedHashMap<>();

	/**
	 * A pending transfer: which pet, giver, intended recipient and the creation time in epoch ms,
	 * compared against TRANSFER_EXPIRY_MS.
	 */
	private record Offer(UUID companionId, UUID from, UUID to, long at) {}

	/** Whether a player can receive transfer offers. Default: nobody can. */
	public interface ChannelCheck {
		boolean canReceiveOffers(ServerPlayer player);
	}

	/**
	 * Fixed modifier id, so applying the affinity bonus replaces the previous one and
	 * removeAffinityHealth can find it.
	 */
	public static final ResourceLocation HEALTH_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
			"modded_together_companions", "affinity_health");

	public static final UUID NO_PET = new UUID(0, 0);
	/** File version loaded, or -1 if the file was unreadable. */
	private static int loadedVersion = SaveSchema.CURRENT;
	/**
	 * Set by attach and nulled by detach. Owner lookups and dimension resolution return null while
	 * it is unset.
	 */
	private static MinecraftServer server;
	/**
	 * Save file path; while null, save and load do nothing.
	 */
	private static Path file;
	/**
	 * Set by markDirty and cleared by a successful save or load. The tick saves a dirty store
	 * every 100 ticks.
	 */
	private static boolean dirty;

	private CompanionStore() {
	}

	/**
	 * Binds the store to a server and resolves the save file under the world's data folder. Every
	 * map is emptied first so nothing carries over from a previous world.
	 */
	public static void attach(MinecraftServer minecraftServer) {
		server = minecraftServer;
		file = minecraftServer.getWorldPath(LevelResource.ROOT)
				.resolve("data")
				.resolve("modded_together_companion_manager.dat");
		RECORDS.clear();
		LOADED.clear();
		CANDIDATES.clear();
		DISOWNED.clear();
		AUTO_TELEPORT.clear();
		COMBAT_AT.clear();
		HITS.clear();
		MODE_APPLIED.clear();
		STAY_APPLIED.clear();
		OFFERS.clear();
		dirty = false;
		// Reset so that load alone decides whether the file was old, newer or unreadable.
		loadedVersion = SaveSchema.CURRENT;
		load();
	}

	/**
	 * Saves before clearing, because save serialises from the maps about to be emptied. Nulling
	 * file afterwards makes any later save call a no-op.
	 */
	public static void detach() {
		save();
		RECORDS.clear();
		LOADED.clear();
		CANDIDATES.clear();
		DISOWNED.clear();
		AUTO_TELEPORT.clear();
		COMBAT_AT.clear();
		HITS.clear();
		MODE_APPLIED.clear();
		STAY_APPLIED.clear();
		OFFERS.clear();
		server = null;
		file = null;
		dirty = false;
	}

	/**
	 * Entry point for every entity joining a level. Copies of disowned pets are stripped or
	 * discarded, and a copy of a known pet either replaces the current copy or is discarded. Every
	 * surviving potential pet then goes through registerIfOwned.
	 */
	public static void onJoin(LivingEntity entity) {
		if (!CompanionAdapters.potential(entity)) {
			return;
		}
		UUID companionId = CompanionAdapters.companionId(entity);
		// A disowned pet keeps its companion id, so this branch catches each later load of it
		// before it can be re-registered.
		if (companionId != null && DISOWNED.containsKey(companionId)) {
			// A copy older than the disowned one was replaced before the disown, and is discarded
			// as it would have been then.
			if (Math.max(1, CompanionAdapters.generation(entity)) < DISOWNED.get(companionId)) {
				entity.ejectPassengers();
				entity.stopRiding();
				entity.discard();
				return;
			}
			removeAffinityHealth(entity);
			// Companion data is wiped only if the adapter could clear the owner; otherwise the
			// entity keeps its data.
			if (CompanionAdapters.clearOwner(entity)) {
				CompanionAdapters.clearCompanionData(entity);
			}
			return;
		}
		if (companionId != null) {
			CompanionRecord existing = RECORDS.get(companionId);
			if (existing != null) {
				int entityGeneration = Math.max(1, CompanionAdapters.generation(entity));
				// Example: the record is at generation 4 and an entity at generation 3 loads from
				// an old chunk; it is discarded. While the pet awaits recall, any copy is
				// discarded, since recall restores it from the snapshot.
				if (entityGeneration < existing.generation || existing.awaitingRecall()) {
					// Discard stale copies, and any copy while the pet awaits recall.
					entity.ejectPassengers();
					entity.stopRiding();
					entity.discard();
					return;
				}
				// A higher generation than the record wins, so the record follows the newest copy
				// seen.
				if (entityGeneration > existing.generation) {
					existing.generation = entityGeneration;
				}
				// Stamps the entity with the record's generation so that validLoaded accepts it as
				// current.
				CompanionAdapters.setGeneration(entity, existing.generation);
				UUID owner = CompanionAdapters.owner(entity);
				if (owner != null) {
					existing.owner = owner;
				}
				existing.entityUuid = entity.getUUID();
				LOADED.put(existing.companionId, entity);
				updateFromEntity(existing, entity, false);
			}
		}
		// Added even when the pet is already tracked, so that the per-second discovery pass keeps
		// checking it.
		CANDIDATES.put(entity.getUUID(), entity);
		registerIfOwned(entity, false);
	}

	/**
	 * Wraps leave so the per-entity mode state is always cleared, even when saving the pet's state
	 * fails.
	 */
	public static void onLeave(LivingEntity entity) {
		// The finally block clears the applied flags and any goals lifted for Wander even if leave
		// throws, so a reloaded entity has its mode applied again.
		try {
			leave(entity);
		} finally {
			MODE_APPLIED.remove(entity.getUUID());
			STAY_APPLIED.remove(entity.getUUID());
			ModeControl.forget(entity);
		}
	}

	private static void leave(LivingEntity entity) {
		// Removed only if this exact entity is the one cached under its UUID.
		CANDIDATES.remove(entity.getUUID(), entity);
		UUID companionId = CompanionAdapters.companionId(entity);
		if (companionId == null) {
			return;
		}
		CompanionRecord record = RECORDS.get(companionId);
		if (record == null) {
			return;
		}
		LOADED.remove(companionId, entity);
		int generation = Math.max(1, CompanionAdapters.generation(entity));
		// Only the current copy writes back. A stale copy, or one leaving while its pet awaits
		// recall, must not overwrite the record or its snapshot. The write saves immediately,
		// because the entity is going away.
		if (generation != record.generation || record.awaitingRecall()) {
			return;
		}
		updateFromEntity(record, entity, true);
	}

	/** Starts the recovery period for a companion that was lost. */
	public static CompanionRecord beginRecovery(LivingEntity entity) {
		UUID companionId = CompanionAdapters.companionId(entity);
		if (companionId == null) {
			return null;
		}
		CompanionRecord record = RECORDS.get(companionId);
		if (record == null || record.awaitingRecall()) {
			return null;
		}
		// RECOVERY_GRACE_MS after registration (recoveryArmedAt), a death does not start recovery.
		if (System.currentTimeMillis() < record.recoveryArmedAt
				|| CompanionAdapters.generation(entity) != record.generation) {
			return null;
		}
		updateFromEntity(record, entity, false);
		record.snapshot = snapshot(entity);
		long now = System.currentTimeMillis();
		// Example: with recoverySeconds of 120 and now = 1_000_000, recoveryUntil becomes
		// 1_120_000.
		record.recoveryUntil = now + recoverySeconds(record) * 1000L;
		record.readyNotified = false;
		record.deaths++;
		record.milestone("first_flee", now, "");
		// The dying entity is dropped from both maps so that nothing treats it as the pet's
		// current copy.
		LOADED.remove(companionId, entity);
		CANDIDATES.remove(entity.getUUID(), entity);
		markDirty();
		save();
		return record;
	}

	/**
	 * Looks up the recovery length for the pet's current affinity level in the configured
	 * per-level table.
	 */
	public static int recoverySeconds(CompanionRecord record) {
		CompanionConfig config = CompanionConfig.get();
		return Affinity.recoverySeconds(record.affinityLevel(config.affinityThresholds),
				config.recoverySecondsByLevel);
	}

	/**
	 * The main loop runs once every 20 server ticks, which is once per second at normal tick rate.
	 * tickCompanions counts seconds near the owner on that assumption. Candidates are registered
	 * before snapshots are refreshed, so a newly found pet is refreshed in the same pass. A dirty
	 * store is saved every 100 ticks.
	 */
	public static void tick(MinecraftServer minecraftServer) {
		int tick = minecraftServer.getTickCount();
		if (tick % 20 == 0) {
			discoverCandidates();
			refreshLoadedSnapshots();
			notifyReady(minecraftServer);
			tickCompanions(minecraftServer);
			pruneHits();
			expireOffers(minecraftServer);
		}
		if (dirty && tick % 100 == 0) {
			save();
		}
	}

	/**
	 * Brings the pet to the player, either by teleporting a live copy in the same level or by
	 * restoring it from the snapshot. A pet still recovering is refused with its remaining
	 * seconds.
	 */
	public static ActionResult whistle(ServerPlayer player, UUID companionId) {
		CompanionRecord record = ownedRecord(player, companionId);
		if (record == null) {
			return ActionResult.failure("message.modded_together_companions.not_owner", "", 0);
		}
		long now = System.currentTimeMillis();
		if (record.recovering(now)) {
			return ActionResult.failure("message.modded_together_companions.recovering", record.name, record.remainingSeconds(now));
		}
		// A pet whose recovery time has passed but which is not back yet is restored at full
		// health, and the owner earns recovery affinity.
		boolean recovery = record.awaitingRecall();
		ServerLevel targetLevel = player.serverLevel();
		// The arrival spot is two blocks along +x from the player's block, with no safety check.
		BlockPos targetPos = player.blockPosition().offset(2, 0, 0);
		if (moveTo(record, targetLevel, targetPos, recovery)) {
			// Clearing the deadline ends the recovery state once the pet is back.
			record.recoveryUntil = 0L;
			record.readyNotified = false;
			if (recovery) {
				onRecoveredByOwner(record, player);
			}
			LivingEntity companion = loadedEntity(record);
			// Whistling also switches the pet back to Follow.
			if (record.mode != BehaviourMode.FOLLOW) {
				// An unloaded pet has Follow recorded and applied by syncMode when it loads. A
				// loaded pet keeps its old mode if the adapter refuses Follow.
				if (companion == null || CompanionAdapters.applyMode(companion, BehaviourMode.FOLLOW)) {
					record.mode = BehaviourMode.FOLLOW;
				}
				if (companion != null) {
					STAY_APPLIED.remove(companion.getUUID());
				}
			}
			playWhistleEffect(targetLevel, player, companion);
			markDirty();
			return ActionResult.success("message.modded_together_companions.recalled", record.name);
		}
		return ActionResult.failure("message.modded_together_companions.not_found", record.name, 0);
	}

	/**
	 * Sends the pet to its stored home, even across dimensions. It fails if the home dimension no
	 * longer resolves or the pet cannot be moved or restored.
	 */
	public static ActionResult sendHome(ServerPlayer player, UUID companionId) {
		CompanionRecord record = ownedRecord(player, companionId);
		if (record == null) {
			return ActionResult.failure("message.modded_together_companions.not_owner", "", 0);
		}
		long now = System.currentTimeMillis();
		if (record.recovering(now)) {
			return ActionResult.failure("message.modded_together_companions.recovering", record.name, record.remainingSeconds(now));
		}
		ServerLevel homeLevel = level(record.homeDimension);
		if (homeLevel == null) {
			return ActionResult.failure("message.modded_together_companions.invalid_home", record.name, 0);
		}
		// The current position is read before moveTo, because a move across dimensions discards
		// this copy and the departure particles must appear where it stood.
		LivingEntity before = loadedEntity(record);
		ServerLevel sourceLevel = before != null && before.level() instanceof ServerLevel level ? level : null;
		double sourceX = before == null ? 0.0 : before.getX();
		// Departure effects are centred at half the pet's height.
		double sourceY = before == null ? 0.0 : before.getY() + before.getBbHeight() * 0.5;
		double sourceZ = before == null ? 0.0 : before.getZ();
		boolean recovery = record.awaitingRecall();
		if (moveTo(record, homeLevel, record.homePos, recovery)) {
			record.recoveryUntil = 0L;
			if (recovery) {
				onRecoveredByOwner(record, player);
			}
			record.readyNotified = false;
			if (sourceLevel != null) {
				playDepartureEffect(sourceLevel, sourceX, sourceY, sourceZ);
			}
			playArrivalEffect(homeLevel, loadedEntity(record));
			player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.75F, 1.15F);
			markDirty();
			return ActionResult.success("message.modded_together_companions.sent_home", record.name);
		}
		return ActionResult.failure("message.modded_together_companions.not_found", record.name, 0);
	}

	/**
	 * Sets home to the player's current block and dimension. Unlike whistle and sendHome, this is
	 * allowed while the pet is recovering.
	 */
	public static ActionResult setHome(ServerPlayer player, UUID companionId) {
		CompanionRecord record = ownedRecord(player, companionId);
		if (record == null) {
			return ActionResult.failure("message.modded_together_companions.not_owner", "", 0);
		}
		record.homeDimension = player.serverLevel().dimension().location().toString();
		record.homePos = player.blockPosition();
		playSetHomeEffect(player.serverLevel(), player.blockPosition());
		player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.85F, 1.15F);
		markDirty();
		return ActionResult.success("message.modded_together_companions.home_set", record.name);
	}

	/**
	 * Renames the pet and pins the name. The record is then saved immediately, and a loaded copy
	 * gets the name at once.
	 */
	public static ActionResult rename(ServerPlayer player, UUID companionId, String requestedName) {
		CompanionRecord record = ownedRecord(player, companionId);
		if (record == null) {
			return ActionResult.failure("message.modded_together_companions.not_owner", "", 0);
		}
		// Example: "  Rex§c\n" gives "Rexc" after sanitizing; an input made only of spaces or
		// control characters gives "" and is rejected.
		String clean = sanitizePetName(requestedName);
		if (clean.isBlank()) {
			return ActionResult.failure("message.modded_together_companions.invalid_name", record.name, 0);
		}
		record.name = clean;
		// With this flag set, updateFromEntity and restoreSnapshot force the record name onto the
		// entity instead of reading the entity's name.
		record.customNameOverride = true;
		LivingEntity loaded = loadedEntity(record);
		if (loaded != null) {
			loaded.setCustomName(Component.literal(clean));
			updateFromEntity(record, loaded, false);
		}
		markDirty();
		save();
		player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.65F, 1.35F);
		return ActionResult.success("message.modded_together_companions.renamed", clean);
	}

	/**
	 * Drops the pet from the journal. A loaded copy loses its health bonus, owner and companion
	 * data. The record is removed, and its id and generation go into DISOWNED so that later loads
	 * are stripped too.
	 */
	public static ActionResult disown(ServerPlayer player, UUID companionId) {
		CompanionRecord record = ownedRecord(player, companionId);
		if (record == null) {
			return ActionResult.failure("message.modded_together_companions.not_owner", "", 0);
		}
		LivingEntity loaded = loadedEntity(record);
		// Stays true for an unloaded pet, which is then handled only through DISOWNED when it next
		// loads. A loaded pet whose owner cannot be cleared still leaves the journal but gets the
		// unsupported message.
		boolean cleared = true;
		if (loaded != null) {
			removeAffinityHealth(loaded);
			cleared = CompanionAdapters.clearOwner(loaded);
			if (cleared) {
				CompanionAdapters.clearCompanionData(loaded);
			}
		}
		// DISOWNED is saved, so the pet is stripped of owner and companion data on every later
		// load, in onJoin and registerIfOwned; onJoin discards copies older than this generation.
		DISOWNED.put(companionId, record.generation);
		RECORDS.remove(companionId);
		LOADED.remove(companionId);
		markDirty();
		save();
		player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.65F, 0.7F);
		return ActionResult.success(cleared
				? "message.modded_together_companions.disowned"
				: "message.modded_together_companions.unsupported_disown", record.name);
	}

	/** Registers the loaded candidates owned by this player. */
	public static void discoverOwned(ServerPlayer player) {
		UUID owner = player.getUUID();
		for (LivingEntity entity : new ArrayList<>(CANDIDATES.values())) {
			if (!entity.isRemoved() && entity.isAlive()) {
				UUID entityOwner = CompanionAdapters.owner(entity);
				if (owner.equals(entityOwner)) {
					registerIfOwned(entity, false);
				}
			}
		}
	}

	/**
	 * Builds the journal payload for one owner. It holds one entry per owned record, mixing stored
	 * values with live state (loaded flag, supported modes, remaining recovery), plus the limit,
	 * protocol and the level that unlocks auto-teleport.
	 */
	public static CompoundTag clientRoster(UUID owner) {
		CompoundTag root = new CompoundTag();
		ListTag entries = new ListTag();
		long now = System.currentTimeMillis();
		for (CompanionRecord record : RECORDS.values()) {
			if (!owner.equals(record.owner)) {
				continue;
			}
			LivingEntity loaded = loadedEntity(record);
			CompoundTag tag = new CompoundTag();
			tag.putUUID("companionId", record.companionId);
			if (record.entityUuid != null) {
				tag.putUUID("entityUuid", record.entityUuid);
			}
			tag.putString("name", record.name);
			tag.putString("type", record.typeId);
			tag.putString("dimension", record.dimension);
			tag.putInt("x", record.pos.getX());
			tag.putInt("y", record.pos.getY());
			tag.putInt("z", record.pos.getZ());
			tag.putString("homeDimension", record.homeDimension);
			tag.putInt("homeX", record.homePos.getX());
			tag.putInt("homeY", record.homePos.getY());
			tag.putInt("homeZ", record.homePos.getZ());
			tag.putBoolean("loaded", loaded != null);
			tag.putInt("recoveryRemaining", record.remainingSeconds(now));
			tag.putBoolean("awaitingRecall", record.awaitingRecall());
			if (record.snapshot != null && !record.snapshot.isEmpty()) {
				tag.put("snapshot", record.snapshot.copy());
			}
			// Levels are 1-based, so thresholds[level - 1] is the point total at which the current
			// level began. For example, level 2 reports thresholds[1] as affinityFrom.
			int level = level(record);
			int[] thresholds = thresholds();
			tag.putInt("affinity", record.affinityPoints);
			tag.putInt("affinityLevel", level);
			tag.putInt("affinityFrom", thresholds[level - 1]);
			tag.putInt("affinityNext", Affinity.nextThreshold(record.affinityPoints, thresholds));
			tag.put("levelDates", new LongArrayTag(record.levelReachedAt.clone()));
			tag.putString("mode", record.mode.id());
			tag.putBoolean("autoTeleport", autoTeleportEnabled(record.companionId));
			// supportedModes may also correct and dirty the record while the roster is being
			// built.
			tag.putInt("modes", supportedModes(record, loaded));
			tag.putInt("recoverySeconds", recoverySeconds(record));
			tag.put("diary", diaryTag(record));
			entries.add(tag);
		}
		root.put("entries", entries);
		root.putInt("max", CompanionConfig.get().maxPets);
		root.putInt("protocol", ModdedTogetherCompanions.PROTOCOL);
		root.putInt("autoTeleportLevel", Affinity.AUTO_TELEPORT_MIN_LEVEL);
		return root;
	}

	/**
	 * Changes the behaviour mode from the journal. The ordinal must map to a mode this pet
	 * supports, and a loaded pet must accept it through the adapter. An unloaded pet only has the
	 * mode recorded, and syncMode applies it on load.
	 */
	public static ActionResult setMode(ServerPlayer player, UUID companionId, int modeOrdinal) {
		CompanionRecord record = ownedRecord(player, companionId);
		if (record == null) {
			return ActionResult.failure("message.modded_together_companions.not_owner", "", 0);
		}
		BehaviourMode mode = BehaviourMode.byOrdinal(modeOrdinal);
		LivingEntity loaded = loadedEntity(record);
		// A null from byOrdinal (an unknown ordinal) is reported as unsupported, like an
		// unsupported mode.
		if (mode == null || !mode.in(supportedModes(record, loaded))) {
			return ActionResult.failure("message.modded_together_companions.mode_unsupported", record.name, 0);
		}
		if (loaded != null && !CompanionAdapters.applyMode(loaded, mode)) {
			return ActionResult.failure("message.modded_together_companions.mode_unsupported", record.name, 0);
		}
		record.mode = mode;
		// Setting a mode in the journal counts as applied, so syncMode doesn't apply it again.
		if (loaded != null) {
			MODE_APPLIED.add(loaded.getUUID());
			if (mode == BehaviourMode.STAY) {
				STAY_APPLIED.add(loaded.getUUID());
			} else {
				STAY_APPLIED.remove(loaded.getUUID());
			}
		}
		markDirty();
		save();
		String key = switch (mode) {
			case FOLLOW -> "message.modded_together_companions.mode_follow";
			case STAY -> "message.modded_together_companions.mode_stay";
			case WANDER -> "message.modded_together_companions.mode_wander";
		};
		return ActionResult.success(key, record.name);
	}

	/**
	 * The modes this pet supports (bitmask). {@link BehaviourMode#FOLLOW} is
	 * implicit. Stored in the record; a loaded pet re-derives it and corrects
	 * the record if its capability changed.
	 */
	static int supportedModes(CompanionRecord record, LivingEntity loaded) {
		if (loaded != null) {
			int mask = CompanionAdapters.supportedModes(loaded);
			if (mask != record.modes) {
				record.modes = mask;
				markDirty();
			}
		}
		// FOLLOW's bit is always added, so even a mask of 0 still allows Follow.
		return record.modes | BehaviourMode.FOLLOW.bit();
	}

	/**
	 * Runs on each refresh of a loaded pet. It reconciles the recorded mode with the entity's
	 * sitting state, falls back to Follow when a mode is unsupported, and pushes the mode to the
	 * entity when needed.
	 */
	private static void syncMode(CompanionRecord record, LivingEntity entity) {
		int mask = supportedModes(record, entity);
		boolean sitting = CompanionAdapters.sitting(entity);
		// Sitting can change outside the journal. If the pet sits for a reason the
		// journal didn't set, honour it (entering Stay).
		if (record.mode == BehaviourMode.STAY && !sitting && STAY_APPLIED.contains(entity.getUUID())) {
			record.mode = BehaviourMode.FOLLOW;
			markDirty();
		} else if (record.mode != BehaviourMode.STAY && sitting && BehaviourMode.STAY.in(mask)) {
			record.mode = BehaviourMode.STAY;
			markDirty();
		}
		// A mode the pet can no longer support falls back to Follow.
		if (!record.mode.in(mask)) {
			record.mode = BehaviourMode.FOLLOW;
			markDirty();
		}
		// The condition reads as (mode is STAY) != sitting. The mode is pushed on the first sync
		// since load, or whenever the sitting state disagrees with the mode.
		if (!MODE_APPLIED.contains(entity.getUUID())
				|| record.mode == BehaviourMode.STAY != sitting) {
			CompanionAdapters.applyMode(entity, record.mode);
			MODE_APPLIED.add(entity.getUUID());
		}
		if (record.mode == BehaviourMode.STAY) {
			STAY_APPLIED.add(entity.getUUID());
		} else {
			STAY_APPLIED.remove(entity.getUUID());
		}
	}

	/**
	 * Journal diary block: counters, distance and dimensions, plus the milestone list written by
	 * milestonesTag.
	 */
	private static CompoundTag diaryTag(CompanionRecord record) {
		CompoundTag diary = new CompoundTag();
		diary.putLong("tamedAt", record.tamedAt);
		diary.putInt("recoveries", record.recoveries);
		diary.putInt("deaths", record.deaths);
		diary.putLong("distanceCm", record.distanceCm);
		diary.putString("firstDimension", record.firstDimension);
		diary.putString("latestDimension", record.latestDimension);
		diary.put("milestones", milestonesTag(record));
		return diary;
	}

	private static ListTag milestonesTag(CompanionRecord record) {
		ListTag list = new ListTag();
		for (CompanionRecord.Milestone m : record.milestones) {
			CompoundTag t = new CompoundTag();
			t.putString("key", m.key());
			t.putLong("at", m.at());
			t.putString("arg", m.arg());
			list.add(t);
		}
		return list;
	}

	/**
	 * Linear scan over all records; used for every pet-limit check.
	 */
	public static int count(UUID owner) {
		int count = 0;
		for (CompanionRecord record : RECORDS.values()) {
			if (owner.equals(record.owner)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Drops candidates that died or were removed and retries registration for the rest.
	 */
	private static void discoverCandidates() {
		for (LivingEntity entity : new ArrayList<>(CANDIDATES.values())) {
			if (entity.isRemoved() || !entity.isAlive()) {
				CANDIDATES.remove(entity.getUUID(), entity);
				continue;
			}
			registerIfOwned(entity, false);
		}
	}

	/**
	 * Three paths. Disowned ids are stripped and refused. Known ids reattach their entity to the
	 * existing record, after stale-copy and owner-limit checks. Unknown owned entities get a new
	 * record unless the owner is at the limit. Returns true only when the entity ends up tracked.
	 */
	private static boolean registerIfOwned(LivingEntity entity, boolean saveNow) {
		if (entity.isRemoved() || !entity.isAlive()) {
			return false;
		}
		UUID companionId = CompanionAdapters.companionId(entity);
		if (companionId != null && DISOWNED.containsKey(companionId)) {
			removeAffinityHealth(entity);
			if (CompanionAdapters.clearOwner(entity)) {
				CompanionAdapters.clearCompanionData(entity);
			}
			return false;
		}
		if (companionId != null) {
			CompanionRecord existing = RECORDS.get(companionId);
			if (existing != null) {
				// Same stale-copy rule as onJoin: a lower generation, or any copy while the pet
				// awaits recall, is discarded.
				int generation = Math.max(1, CompanionAdapters.generation(entity));
				if (generation < existing.generation || existing.awaitingRecall()) {
					entity.ejectPassengers();
					entity.stopRiding();
					entity.discard();
					return false;
				}
				if (generation > existing.generation) {
					existing.generation = generation;
				}
				UUID resolvedOwner = CompanionAdapters.owner(entity);
				// A new owner already at the pet limit is left to refreshLoadedSnapshots, which
				// releases the pet instead.
				if (resolvedOwner != null && !resolvedOwner.equals(existing.owner)
						&& count(resolvedOwner) >= CompanionConfig.get().maxPets) {
					return false;
				}
				if (resolvedOwner != null) {
					existing.owner = resolvedOwner;
				}
				existing.entityUuid = entity.getUUID();
				CompanionAdapters.setGeneration(entity, existing.generation);
				LOADED.put(existing.companionId, entity);
				updateFromEntity(existing, entity, saveNow);
				return true;
			}
		}
		// From here on the entity has no record. An owner is required, which the adapter resolves.
		UUID owner = CompanionAdapters.owner(entity);
		if (owner == null) {
			return false;
		}
		// A pet refused earlier stays refused while the owner is full. Once the owner has space,
		// the flag is cleared and registration goes ahead.
		if (entity.getPersistentData().getBoolean(LIMIT_REJECTED_KEY)) {
			// Permit another attempt after space has become available.
			if (count(owner) >= CompanionConfig.get().maxPets) {
				return false;
			}
			entity.getPersistentData().remove(LIMIT_REJECTED_KEY);
		}
		// Example: with maxPets 3 and the owner already holding 3 records, the pet is flagged,
		// loses its owner and companion data, and the owner is told the limit if online.
		if (count(owner) >= CompanionConfig.get().maxPets) {
			entity.getPersistentData().putBoolean(LIMIT_REJECTED_KEY, true);
			CompanionAdapters.clearOwner(entity);
			CompanionAdapters.clearCompanionData(entity);
			ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(owner);
			if (player != null) {
				player.sendSystemMessage(Component.translatable(
						"message.modded_together_companions.limit", CompanionConfig.get().maxPets));
			}
			return false;
		}
		// Assigns the companion id if the entity has none yet.
		companionId = CompanionAdapters.ensureCompanionId(entity);
		int generation = Math.max(1, CompanionAdapters.generation(entity));
		CompanionAdapters.setGeneration(entity, generation);
		entity.getPersistentData().remove(LIMIT_REJECTED_KEY);
		CompanionRecord record = new CompanionRecord();
		record.companionId = companionId;
		record.owner = owner;
		record.entityUuid = entity.getUUID();
		record.generation = generation;
		// Deaths within the next RECOVERY_GRACE_MS do not start recovery (see beginRecovery).
		record.recoveryArmedAt = System.currentTimeMillis() + RECOVERY_GRACE_MS;
		record.homeDimension = entity.level().dimension().location().toString();
		record.homePos = entity.blockPosition();
		record.tamedAt = System.currentTimeMillis();
		// Level 1 counts as reached at taming time.
		record.levelReachedAt[0] = record.tamedAt;
		record.firstDimension = record.homeDimension;
		record.latestDimension = record.homeDimension;
		RECORDS.put(companionId, record);
		LOADED.put(companionId, entity);
		updateFromEntity(record, entity, false);
		markDirty();
		// Saved at once so that a new pet is not lost if the server stops before the next periodic
		// save.
		save();
		return true;
	}

	/**
	 * Per-second pass over cached copies. It drops copies that died or were superseded, handles
	 * owner changes made outside the journal, and otherwise refreshes the record and snapshot from
	 * the entity.
	 */
	private static void refreshLoadedSnapshots() {
		for (Map.Entry<UUID, LivingEntity> entry : new ArrayList<>(LOADED.entrySet())) {
			UUID companionId = entry.getKey();
			LivingEntity entity = entry.getValue();
			CompanionRecord record = RECORDS.get(companionId);
			if (record == null || entity.isRemoved() || !entity.isAlive()) {
				LOADED.remove(companionId, entity);
				continue;
			}
			// A copy whose generation differs from the record was superseded by a restore and
			// stops being the current copy.
			if (CompanionAdapters.generation(entity) != record.generation) {
				LOADED.remove(companionId, entity);
				continue;
			}
			UUID owner = CompanionAdapters.owner(entity);
			if (owner != null && !owner.equals(record.owner)) {
				// The entity now names a different owner. If that owner is full, the pet's owner
				// is cleared, its record is deleted and it is recorded as disowned at the current
				// generation. Otherwise the record moves to the new owner.
				if (count(owner) >= CompanionConfig.get().maxPets) {
					CompanionAdapters.clearOwner(entity);
					DISOWNED.put(companionId, record.generation);
					RECORDS.remove(companionId);
					LOADED.remove(companionId, entity);
					markDirty();
					continue;
				}
				record.owner = owner;
				markDirty();
			}
			updateFromEntity(record, entity, false);
		}
	}

	/**
	 * Tells each online owner once that a pet has finished recovering and can be recalled. Offline
	 * owners are skipped until they are online, because readyNotified stays false. Whistle and
	 * sendHome reset the flag.
	 */
	private static void notifyReady(MinecraftServer minecraftServer) {
		if (!CompanionConfig.get().notifyWhenReady) {
			return;
		}
		long now = System.currentTimeMillis();
		for (CompanionRecord record : RECORDS.values()) {
			if (!record.awaitingRecall() || record.recovering(now) || record.readyNotified) {
				continue;
			}
			ServerPlayer owner = minecraftServer.getPlayerList().getPlayer(record.owner);
			if (owner == null) {
				continue;
			}
			owner.sendSystemMessage(Component.translatable(
					"message.modded_together_companions.recovered", record.name));
			record.readyNotified = true;
			markDirty();
		}
	}

	private static int[] thresholds() {
		return CompanionConfig.get().affinityThresholds;
	}

	public static int level(CompanionRecord record) {
		return record.affinityLevel(thresholds());
	}

	/**
	 * Adds affinity points; non-positive amounts are ignored. If the level rises, it stamps a
	 * first-reached date for every level crossed, logs a milestone per level, reapplies the health
	 * bonus to a loaded copy, notifies the owner and saves.
	 */
	public static void award(CompanionRecord record, int points) {
		if (points <= 0) {
			return;
		}
		int before = level(record);
		record.affinityPoints = Affinity.add(record.affinityPoints, points);
		int after = level(record);
		markDirty();
		// Without a level change the points are only marked dirty and reach disk with the periodic
		// save.
		if (after <= before) {
			return;
		}
		long now = System.currentTimeMillis();
		// Example: going from level 1 to 3 in one award fills levelReachedAt[1] and [2] if they
		// are still 0, and logs milestones "2" and "3".
		for (int lvl = before + 1; lvl <= after; lvl++) {
			if (record.levelReachedAt[lvl - 1] == 0L) {
				record.levelReachedAt[lvl - 1] = now;
			}
			record.milestone("level", now, Integer.toString(lvl));
		}
		LivingEntity loaded = loadedEntity(record);
		if (loaded != null) {
			applyAffinityHealth(record, loaded);
		}
		ServerPlayer owner = server == null ? null : server.getPlayerList().getPlayer(record.owner);
		if (owner != null) {
			owner.sendSystemMessage(Component.translatableWithFallback(
					"message.modded_together_companions.affinity_up",
					"%s and you grew closer: affinity level %s.", record.name, after));
			owner.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.6F, 1.3F);
		}
		save();
	}

	/** After the owner successfully gets a fleeing pet back. */
	private static void onRecoveredByOwner(CompanionRecord record, ServerPlayer player) {
		record.recoveries++;
		record.milestone("first_recovery", System.currentTimeMillis(), "");
		award(record, Affinity.POINTS_RECOVERED);
	}

	/**
	 * The pet's affinity health bonus. Applied whenever the pet is loaded and
	 * re-applied on level-up. The modifier id is fixed, so re-applying replaces
	 * the old bonus instead of stacking.
	 */
	static void applyAffinityHealth(CompanionRecord record, LivingEntity entity) {
		AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
		if (health == null) {
			return;
		}
		double amount = Affinity.healthModifier(level(record));
		AttributeModifier current = health.getModifier(HEALTH_MODIFIER_ID);
		if (current != null && current.amount() == amount
				&& current.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
			return;
		}
		// The bonus multiplies base max health. Because the id is fixed, this replaces any earlier
		// bonus instead of stacking.
		health.addOrReplacePermanentModifier(new AttributeModifier(
				HEALTH_MODIFIER_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
	}

	/** Drop the affinity health bonus, e.g. when the pet is disowned. */
	static void removeAffinityHealth(LivingEntity entity) {
		AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
		if (health != null && health.removeModifier(HEALTH_MODIFIER_ID)) {
			// Keep HP within the new max, but never heal a pet just for undoing the modifier.
			if (entity.getHealth() > entity.getMaxHealth()) {
				entity.setHealth(entity.getMaxHealth());
			}
		}
	}

	/**
	 * Records where the pet has been. The first non-blank dimension is kept for good, and a change
	 * of latest dimension logs a "dimension" milestone, except when moving away from a blank
	 * value.
	 */
	private static void noteDimension(CompanionRecord record, String dimension) {
		if (dimension == null || dimension.isBlank()) {
			return;
		}
		if (record.firstDimension.isBlank()) {
			record.firstDimension = dimension;
		}
		if (!dimension.equals(record.latestDimension)) {
			if (!record.latestDimension.isBlank()) {
				record.milestone("dimension", System.currentTimeMillis(), dimension);
			}
			record.latestDimension = dimension;
			markDirty();
		}
	}

	/**
	 * Runs per second for pets whose owner is online: it counts time near the owner, samples
	 * distance walked, and then evaluates auto-teleport for every such pet, loaded or not.
	 */
	private static void tickCompanions(MinecraftServer minecraftServer) {
		long now = System.currentTimeMillis();
		for (CompanionRecord record : new ArrayList<>(RECORDS.values())) {
			ServerPlayer owner = minecraftServer.getPlayerList().getPlayer(record.owner);
			if (owner == null) {
				continue;
			}
			LivingEntity pet = loadedEntity(record);
			boolean recovering = record.awaitingRecall();
			if (pet != null && !recovering && pet.level() == owner.level()) {
				double dist = pet.distanceTo(owner);
				if (dist <= Affinity.NEAR_RADIUS) {
					// Each call is one second near the owner. Example: nearSeconds at 59 becomes
					// 60, points are awarded and it drops back to 0; subtracting instead of
					// resetting keeps any excess.
					if (++record.nearSeconds >= 60) {
						record.nearSeconds -= 60;
						award(record, Affinity.POINTS_PER_MINUTE_NEAR);
					}
					walk(record, pet);
				} else {
					// A NaN sample makes the next walk call start fresh, so time spent away or
					// unloaded is not counted as distance.
					record.lastX = Double.NaN;
				}
			} else {
				record.lastX = Double.NaN;
			}
			autoTeleport(record, owner, pet, now);
		}
	}

	/** Distance walked (not teleported): a displacement of 12 blocks or more since the last sample is ignored. */
	private static void walk(CompanionRecord record, LivingEntity pet) {
		double x = pet.getX();
		double z = pet.getZ();
		if (!Double.isNaN(record.lastX)) {
			double dx = x - record.lastX;
			double dz = z - record.lastZ;
			double d = Math.sqrt(dx * dx + dz * dz);
			// Only the horizontal distance between one-second samples counts; moves of 0.05 blocks
			// or less are treated as jitter.
			if (d > 0.05 && d < 12.0) {
				long before = record.distanceCm / 100_000L;
				// Blocks are stored as centimetres, and a whole kilometre is 100_000 cm. Example:
				// 99_950 cm plus a 1.0-block step gives 100_050 cm, so km goes from 0 to 1 and a
				// "walked_km" milestone with "1" is logged.
				record.distanceCm += Math.round(d * 100.0);
				if (record.distanceCm / 100_000L > before) {
					record.milestone("walked_km", System.currentTimeMillis(),
							Long.toString(record.distanceCm / 100_000L));
				}
				markDirty();
			}
		}
		record.lastX = x;
		record.lastZ = z;
	}

	// ------------------------------------------------------------------
	// Auto-teleport. The decision itself lives in AutoTeleportRules; the
	// per-pet setting defaults from config.
	// ------------------------------------------------------------------

	public static boolean autoTeleportEnabled(UUID companionId) {
		// A per-pet override wins; otherwise the config default applies.
		Boolean value = AUTO_TELEPORT.get(companionId);
		return value == null ? CompanionConfig.get().autoTeleportByDefault : value;
	}

	/**
	 * Stores the owner's per-pet choice and saves at once.
	 */
	public static ActionResult setAutoTeleport(ServerPlayer player, UUID companionId, boolean enabled) {
		CompanionRecord record = ownedRecord(player, companionId);
		if (record == null) {
			return ActionResult.failure("message.modded_together_companions.not_owner", "", 0);
		}
		AUTO_TELEPORT.put(companionId, enabled);
		markDirty();
		save();
		return ActionResult.success(enabled
				? "message.modded_together_companions.auto_teleport_on"
				: "message.modded_together_companions.auto_teleport_off", record.name);
	}

	/**
	 * Gathers facts for AutoTeleportRules and, on a TELEPORT verdict, moves or restores the pet
	 * next to the owner. An unloaded pet's dimension and distance come from its recorded dimension
	 * and position.
	 */
	private static void autoTeleport(CompanionRecord record, ServerPlayer owner, LivingEntity pet, long now) {
		ServerLevel ownerLevel = owner.serverLevel();
		String ownerDim = ownerLevel.dimension().location().toString();
		boolean sameDim = pet != null ? pet.level() == ownerLevel : ownerDim.equals(record.dimension);
		double distance = pet != null && sameDim ? pet.distanceTo(owner)
				: Math.sqrt(record.pos.distToCenterSqr(owner.getX(), owner.getY(), owner.getZ()));
		// The pet counts as in combat if it recently dealt or took damage (COMBAT_AT), or if it is
		// a Mob with a current target. The owner's own recent combat also counts.
		boolean petCombat = pet != null && (AutoTeleportRules.inCombat(now,
						COMBAT_AT.getOrDefault(pet.getUUID(), 0L), 0L)
				|| pet instanceof Mob mob && mob.getTarget() != null);
		boolean inCombat = petCombat || AutoTeleportRules.inCombat(now,
				COMBAT_AT.getOrDefault(owner.getUUID(), 0L), 0L);
		AutoTeleportRules.Facts facts = new AutoTeleportRules.Facts(
				autoTeleportEnabled(record.companionId), level(record), record.mode,
				record.awaitingRecall(), sameDim, distance, inCombat,
				record.lastAutoTeleportAt == 0L ? -1L : now - record.lastAutoTeleportAt,
				pet != null || (record.snapshot != null && !record.snapshot.isEmpty()));
		if (AutoTeleportRules.decide(facts) != AutoTeleportRules.Verdict.TELEPORT) {
			return;
		}
		// The owner must be standing on the ground, not in spectator mode, not riding and not
		// gliding, so that the spot search has a stable centre.
		if (owner.isSpectator() || owner.isPassenger() || owner.isFallFlying() || !owner.onGround()) {
			return;
		}
		// Committed: start the cooldown before doing anything, so failures
		// (no safe spot, moveTo refusal) can never turn into a retry loop.
		record.lastAutoTeleportAt = now;
		// An unloaded pet has no bounding box, so a 0.9-wide, 1.0-high default is used for the
		// spot check.
		float width = pet != null ? pet.getBbWidth() : 0.9F;
		float height = pet != null ? pet.getBbHeight() : 1.0F;
		BlockPos spot = safeSpotNear(ownerLevel, owner.blockPosition(), width, height);
		if (spot == null) {
			return; // quiet no-op, no chat spam
		}
		if (!moveTo(record, ownerLevel, spot, false)) {
			return;
		}
		if (pet instanceof Mob mob) {
			mob.getNavigation().stop();
		}
		playAutoArrivalEffect(ownerLevel, loadedEntity(record));
		owner.displayClientMessage(Component.translatableWithFallback(
				"message.modded_together_companions.auto_teleported",
				"%s found its way back to you.", record.name), true);
		markDirty();
	}

	/**
	 * Checks twelve horizontal offsets two or three blocks from the centre, in fixed order, each
	 * at the same height, one above and one below. It returns the first spot with a sturdy top
	 * face beneath, no fluid in the spot, and a collision-free box sized to the pet, or null.
	 */
	private static BlockPos safeSpotNear(ServerLevel level, BlockPos center, float width, float height) {
		int[][] offsets = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {-2, -2}, {2, -2}, {-2, 2}, {3, 0}, {-3, 0}, {0, 3}, {0, -3}};
		int[] dys = {0, 1, -1};
		for (int[] o : offsets) {
			for (int dy : dys) {
				BlockPos p = center.offset(o[0], dy, o[1]);
				BlockPos below = p.below();
				if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
						&& level.getFluidState(p).isEmpty()) {
					// Example: a pet 1.4 wide gives half 0.7, so the test box spans the block
					// centre ±0.7 horizontally. Width and height have floors of 0.6 and 0.5.
					double half = Math.max(0.3, width / 2.0);
					AABB box = new AABB(p.getX() + 0.5 - half, p.getY(), p.getZ() + 0.5 - half,
							p.getX() + 0.5 + half, p.getY() + Math.max(0.5, height), p.getZ() + 0.5 + half);
					if (level.noCollision(box)) {
						return p;
					}
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------
	// Transfer ceremony. The pet changes owner only on an explicit accept
	// from the recipient.
	// ------------------------------------------------------------------

	public static ChannelCheck channelCheck = player -> false;

	/**
	 * Turns the current situation into TransferRules facts. An offline recipient gets distance
	 * MAX_VALUE, a pet count of 0 and false for the same-dimension and channel checks.
	 */
	private static TransferRules.Facts transferFacts(CompanionRecord record, ServerPlayer giver,
			ServerPlayer recipient) {
		boolean online = recipient != null;
		boolean sameDim = online && recipient.level() == giver.level();
		double distance = online && sameDim ? recipient.distanceTo(giver) : Double.MAX_VALUE;
		LivingEntity pet = loadedEntity(record);
		return new TransferRules.Facts(
				giver.getUUID().equals(record.owner),
				online && recipient.getUUID().equals(giver.getUUID()),
				online, sameDim, distance,
				online ? count(recipient.getUUID()) : 0,
				CompanionConfig.get().maxPets,
				pet != null,
				record.awaitingRecall(),
				online && channelCheck.canReceiveOffers(recipient));
	}

	/**
	 * Maps each verdict to its message key; other-dimension and too-far share one message.
	 */
	private static String transferKey(TransferRules.Verdict verdict) {
		return switch (verdict) {
			case OK -> "message.modded_together_companions.transfer_sent";
			case NOT_OWNER -> "message.modded_together_companions.not_owner";
			case SELF -> "message.modded_together_companions.transfer_self";
			case OFFLINE -> "message.modded_together_companions.transfer_offline";
			case OTHER_DIMENSION, TOO_FAR ->
					"message.modded_together_companions.transfer_too_far";
			case RECIPIENT_FULL ->
					"message.modded_together_companions.transfer_full";
			case PET_NOT_LOADED ->
					"message.modded_together_companions.transfer_not_loaded";
			case RECOVERING ->
					"message.modded_together_companions.transfer_recovering";
			case NO_CLIENT_SUPPORT ->
					"message.modded_together_companions.transfer_no_journal";
			case EXPIRED ->
					"message.modded_together_companions.transfer_expired";
			case NOT_FOR_YOU ->
					"message.modded_together_companions.transfer_not_for_you";
		};
	}

	/** Giver outcome plus the recipient's side of a fresh offer, when one was made. */
	public record OfferResult(ActionResult result, ServerPlayer recipient,
			String petName, String petType) {
	}

	/** Giver asks to transfer ownership of a pet to another player. */
	public static OfferResult transferOffer(ServerPlayer giver, UUID companionId, UUID recipientId) {
		CompanionRecord record = RECORDS.get(companionId);
		if (record == null || !giver.getUUID().equals(record.owner)) {
			return new OfferResult(ActionResult.failure("message.modded_together_companions.not_owner", "", 0),
					null, "", "");
		}
		ServerPlayer recipient = server == null ? null : server.getPlayerList().getPlayer(recipientId);
		TransferRules.Verdict verdict = TransferRules.offer(transferFacts(record, giver, recipient));
		if (verdict != TransferRules.Verdict.OK) {
			return new OfferResult(ActionResult.failure(transferKey(verdict), record.name,
					CompanionConfig.get().maxPets), null, "", "");
		}
		OFFERS.put(companionId, new Offer(companionId, giver.getUUID(), recipientId, System.currentTimeMillis()));
		return new OfferResult(ActionResult.success("message.modded_together_companions.transfer_sent",
				record.name), recipient, record.name, record.typeId);
	}

	/** Result of a recipient's reply, with the giver to notify. */
	public record ReplyResult(ActionResult result, ServerPlayer giver) {
	}

	/** The recipient's answer. Accept re-checks the offer against the current state, then hands the pet over. */
	public static ReplyResult transferReply(ServerPlayer recipient, UUID companionId, boolean accept) {
		Offer offer = OFFERS.get(companionId);
		ServerPlayer giver = offer == null || server == null ? null
				: server.getPlayerList().getPlayer(offer.from());
		return new ReplyResult(reply(recipient, companionId, accept), giver);
	}

	/**
	 * Handles the recipient's answer. A reply from the wrong player leaves the offer in place.
	 * Otherwise the offer is consumed, a decline notifies the giver, and an accept hands over the
	 * pet after re-checking the rules and making the ownership change on the live entity.
	 */
	private static ActionResult reply(ServerPlayer recipient, UUID companionId, boolean accept) {
		Offer offer = OFFERS.get(companionId);
		CompanionRecord record = RECORDS.get(companionId);
		if (offer == null || record == null) {
			return ActionResult.failure("message.modded_together_companions.transfer_expired",
					record == null ? "" : record.name, 0);
		}
		ServerPlayer giver = server == null ? null : server.getPlayerList().getPlayer(offer.from());
		boolean forMe = offer.to().equals(recipient.getUUID());
		if (!forMe) {
			return ActionResult.failure("message.modded_together_companions.transfer_not_for_you",
					record.name, 0);
		}
		// The offer is removed before the accept checks, so an accept that fails needs a fresh
		// offer from the giver.
		OFFERS.remove(companionId);
		if (!accept) {
			if (giver != null) {
				giver.sendSystemMessage(Component.translatableWithFallback(
						"message.modded_together_companions.transfer_declined",
						"%s said no thanks to %s.", recipient.getGameProfile().getName(), record.name));
			}
			return ActionResult.success("message.modded_together_companions.transfer_you_declined",
					record.name);
		}
		if (giver == null) {
			return ActionResult.failure("message.modded_together_companions.transfer_offline",
					record.name, 0);
		}
		// Validate against the state now, not when the offer was made.
		TransferRules.Verdict verdict = TransferRules.accept(true, offer.at(), System.currentTimeMillis(),
				transferFacts(record, giver, recipient));
		if (verdict != TransferRules.Verdict.OK) {
			return ActionResult.failure(transferKey(verdict), record.name, CompanionConfig.get().maxPets);
		}
		LivingEntity pet = loadedEntity(record);
		// The handover only works with a loaded pet whose adapter can set the new owner; otherwise
		// the record is left unchanged.
		if (pet == null || !CompanionAdapters.setOwner(pet, recipient.getUUID())) {
			return ActionResult.failure("message.modded_together_companions.transfer_unsupported",
					record.name, 0);
		}
		long now = System.currentTimeMillis();
		record.owner = recipient.getUUID();
		// The new owner always starts in Follow, and the Stay marker is cleared so that syncMode
		// does not misread the change.
		record.mode = BehaviourMode.FOLLOW;
		CompanionAdapters.applyMode(pet, BehaviourMode.FOLLOW);
		STAY_APPLIED.remove(pet.getUUID());
		setHomeNearBedOrSpawn(record, recipient);
		record.milestone("new_owner", now, recipient.getGameProfile().getName());
		updateFromEntity(record, pet, false);
		markDirty();
		save();
		playArrivalEffect(recipient.serverLevel(), pet);
		giver.sendSystemMessage(Component.translatableWithFallback(
				"message.modded_together_companions.transfer_done_giver",
				"%s now lives with %s. Be sure to visit.", record.name, recipient.getGameProfile().getName()));
		return ActionResult.success("message.modded_together_companions.transfer_done", record.name);
	}

	/** New owner's respawn point if they have one, else the overworld spawn. */
	private static void setHomeNearBedOrSpawn(CompanionRecord record, ServerPlayer recipient) {
		BlockPos bed = recipient.getRespawnPosition();
		if (bed != null) {
			record.homeDimension = recipient.getRespawnDimension().location().toString();
			record.homePos = bed;
			return;
		}
		ServerLevel overworld = recipient.server.overworld();
		record.homeDimension = overworld.dimension().location().toString();
		record.homePos = overworld.getSharedSpawnPos();
	}

	/**
	 * Removes offers older than TRANSFER_EXPIRY_MS (an offer exactly that old is kept) and tells
	 * the giver if they are online and the pet is still known.
	 */
	private static void expireOffers(MinecraftServer minecraftServer) {
		long now = System.currentTimeMillis();
		Iterator<Offer> it = OFFERS.values().iterator();
		while (it.hasNext()) {
			Offer offer = it.next();
			if (now - offer.at() <= TRANSFER_EXPIRY_MS) {
				continue;
			}
			it.remove();
			ServerPlayer giver = minecraftServer.getPlayerList().getPlayer(offer.from());
			CompanionRecord record = RECORDS.get(offer.companionId());
			if (giver != null && record != null) {
				giver.sendSystemMessage(Component.translatableWithFallback(
						"message.modded_together_companions.transfer_lapsed",
						"Nobody answered, so %s stays with you.", record.name));
			}
		}
	}

	/**
	 * Called with the resolved attacker. Marks tracked players and companions as
	 * in combat, and records hits by players or companions on other mobs so a
	 * later death can earn fight points.
	 */
	public static void onDamage(LivingEntity victim, Entity attacker) {
		long now = System.currentTimeMillis();
		if (tracked(victim)) {
			COMBAT_AT.put(victim.getUUID(), now);
		}
		if (attacker == null) {
			return;
		}
		if (tracked(attacker)) {
			COMBAT_AT.put(attacker.getUUID(), now);
		}
		// Hit keys are player UUIDs for players and companion ids, not entity UUIDs, for tracked
		// pets. This matches onMobDeath, which looks them up in RECORDS and compares them with
		// record.owner.
		UUID key = null;
		if (attacker instanceof ServerPlayer player) {
			key = player.getUUID();
		} else if (attacker instanceof LivingEntity living) {
			UUID companionId = CompanionAdapters.companionId(living);
			if (companionId != null && RECORDS.containsKey(companionId)) {
				key = companionId;
			}
		}
		// Hits on players or on any entity with a companion id are not recorded, so fighting them
		// earns nothing.
		if (key != null && !(victim instanceof ServerPlayer)) {
			if (CompanionAdapters.companionId(victim) != null) {
				return;
			}
			HITS.computeIfAbsent(victim.getUUID(), k -> new HashMap<>()).put(key, now);
		}
	}

	/**
	 * True for players and for any living entity with a companion id, even one with no record.
	 */
	private static boolean tracked(Entity entity) {
		return entity instanceof ServerPlayer
				|| entity instanceof LivingEntity living && CompanionAdapters.companionId(living) != null;
	}

	/** Mob died: a companion that hit it recently, together with its owner, earns fight points. */
	public static void onMobDeath(LivingEntity mob) {
		Map<UUID, Long> hits = HITS.remove(mob.getUUID());
		if (hits == null) {
			return;
		}
		long now = System.currentTimeMillis();
		for (Map.Entry<UUID, Long> hit : hits.entrySet()) {
			CompanionRecord record = RECORDS.get(hit.getKey());
			if (record == null || now - hit.getValue() > Affinity.SHARED_FIGHT_WINDOW_MS) {
				continue;
			}
			// The companion only earns the credit if its owner hit the same mob too.
			Long ownerHit = hits.get(record.owner);
			if (ownerHit == null || now - ownerHit > Affinity.SHARED_FIGHT_WINDOW_MS
					|| now - record.lastFightAwardAt < Affinity.SHARED_FIGHT_COOLDOWN_MS) {
				continue;
			}
			record.lastFightAwardAt = now;
			record.milestone("first_fight", now, "");
			award(record, Affinity.POINTS_SHARED_FIGHT);
		}
	}

	/**
	 * Per-second cleanup: drops hits older than the shared-fight window, victims left with no
	 * hits, and combat marks older than ten seconds.
	 */
	private static void pruneHits() {
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<UUID, Map<UUID, Long>>> it = HITS.entrySet().iterator();
		while (it.hasNext()) {
			Map<UUID, Long> hits = it.next().getValue();
			hits.values().removeIf(at -> now - at > Affinity.SHARED_FIGHT_WINDOW_MS);
			if (hits.isEmpty()) {
				it.remove();
			}
		}
		COMBAT_AT.values().removeIf(at -> now - at > 10_000L);
	}

	// ------------------------------------------------------------------
	// Journey effects.
	// ------------------------------------------------------------------

	private static void playAutoArrivalEffect(ServerLevel level, LivingEntity companion) {
		if (companion == null) {
			return;
		}
		double y = companion.getY() + companion.getBbHeight() * 0.55;
		double spread = Math.max(0.3, companion.getBbWidth() * 0.5);
		level.sendParticles(ParticleTypes.HEART, companion.getX(), y + 0.3, companion.getZ(),
				1, spread * 0.5, 0.15, spread * 0.5, 0.0);
		level.sendParticles(ParticleTypes.CLOUD, companion.getX(), companion.getY() + 0.15, companion.getZ(),
				5, spread, 0.1, spread, 0.01);
		level.playSound(null, companion.blockPosition(), SoundEvents.WOOL_FALL, SoundSource.NEUTRAL, 0.35F, 1.1F);
	}

	/**
	 * Notes and a chime play at the player even when the pet is not loaded; hearts and clouds
	 * appear only around a live pet.
	 */
	private static void playWhistleEffect(ServerLevel level, ServerPlayer player,
			LivingEntity companion) {
		double px = player.getX();
		double py = player.getY() + player.getEyeHeight() * 0.75;
		double pz = player.getZ();
		level.sendParticles(ParticleTypes.NOTE, px, py, pz, 5, 0.35, 0.25, 0.35, 0.02);
		level.playSound(player, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
				SoundSource.PLAYERS, 0.75F, 1.35F);
		if (companion == null) {
			return;
		}
		double y = companion.getY() + companion.getBbHeight() * 0.55;
		double spread = Math.max(0.35, companion.getBbWidth() * 0.55);
		level.sendParticles(ParticleTypes.HEART, companion.getX(), y + 0.3, companion.getZ(),
				2, spread * 0.6, 0.2, spread * 0.6, 0.0);
		level.sendParticles(ParticleTypes.CLOUD, companion.getX(), companion.getY() + 0.15, companion.getZ(),
				8, spread, 0.15, spread, 0.015);
	}

	/**
	 * Takes coordinates rather than an entity, because the pet may already have been discarded
	 * from that level.
	 */
	private static void playDepartureEffect(ServerLevel level, double x, double y, double z) {
		level.sendParticles(ParticleTypes.POOF, x, y, z, 14, 0.35, 0.3, 0.35, 0.03);
		level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y + 0.3, z, 5, 0.3, 0.3, 0.3, 0.0);
		level.playSound(null, x, y, z, SoundEvents.CHICKEN_EGG, SoundSource.NEUTRAL, 0.8F, 1.6F);
	}

	private static void playArrivalEffect(ServerLevel level, LivingEntity companion) {
		if (companion == null) {
			return;
		}
		double y = companion.getY() + companion.getBbHeight() * 0.5;
		double spread = Math.max(0.3, companion.getBbWidth() * 0.5);
		level.sendParticles(ParticleTypes.POOF, companion.getX(), companion.getY() + 0.1, companion.getZ(),
				10, spread, 0.1, spread, 0.02);
		level.sendParticles(ParticleTypes.HEART, companion.getX(), y + 0.4, companion.getZ(),
				2, spread * 0.6, 0.2, spread * 0.6, 0.0);
		level.playSound(null, companion.blockPosition(), SoundEvents.WOOL_FALL, SoundSource.NEUTRAL, 0.8F, 1.0F);
	}

	private static void playSetHomeEffect(ServerLevel level, BlockPos pos) {
		double x = pos.getX() + 0.5;
		double y = pos.getY() + 0.25;
		double z = pos.getZ() + 0.5;
		level.sendParticles(ParticleTypes.WAX_ON, x, y + 0.55, z, 10, 0.6, 0.25, 0.6, 0.0);
		level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y + 0.4, z, 10, 0.55, 0.2, 0.55, 0.03);
		level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9F, 1.15F);
	}

	/**
	 * Same level: teleports the live copy in place. Otherwise it restores a new copy from the
	 * snapshot in the target level, and discards the old copy only after the restore succeeds.
	 * Returns false when there is no snapshot or spawning failed.
	 */
	private static boolean moveTo(CompanionRecord record, ServerLevel targetLevel, BlockPos targetPos, boolean recoverHealth) {
		LivingEntity current = loadedEntity(record);
		if (current != null && current.level() == targetLevel) {
			current.ejectPassengers();
			current.stopRiding();
			current.teleportTo(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5);
			// Resetting fall distance keeps the teleport from turning into fall damage on arrival.
			current.fallDistance = 0.0F;
			if (recoverHealth) {
				current.setHealth(current.getMaxHealth());
			}
			updateFromEntity(record, current, false);
			markDirty();
			return true;
		}
		if (current != null) {
			// Preserve the latest live state before replacing a copy from another dimension.
			updateFromEntity(record, current, false);
		}
		LivingEntity fresh = restoreSnapshot(record, targetLevel, targetPos, recoverHealth);
		if (fresh == null) {
			return false;
		}
		// The old copy is removed only now, so a failed restore never leaves the pet with no copy
		// at all.
		if (current != null && current != fresh && !current.isRemoved()) {
			current.ejectPassengers();
			current.stopRiding();
			current.discard();
		}
		return true;
	}

	/**
	 * Builds a new entity from a copy of the stored snapshot. It gets a new UUID, the next
	 * generation, the pinned name and the companion id, is placed at the block centre and is added
	 * to the level. The record is switched to the new copy, or rolled back if the level refuses
	 * it.
	 */
	private static LivingEntity restoreSnapshot(CompanionRecord record, ServerLevel level, BlockPos pos, boolean recoverHealth) {
		if (record.snapshot == null || record.snapshot.isEmpty()) {
			return null;
		}
		CompoundTag snapshot = record.snapshot.copy();
		// Passengers are stripped so that only the pet itself is recreated.
		snapshot.remove("Passengers");
		var loaded = EntityType.loadEntityRecursive(snapshot, level, entity -> entity);
		if (!(loaded instanceof LivingEntity fresh)) {
			return null;
		}
		// The bumped generation makes every older copy stale, so onJoin and registerIfOwned
		// discard it if it loads later.
		int nextGeneration = record.generation + 1;
		UUID newEntityUuid = UUID.randomUUID();
		fresh.setUUID(newEntityUuid);
		if (record.customNameOverride && !record.name.isBlank()) {
			fresh.setCustomName(Component.literal(record.name));
		}
		fresh.getPersistentData().putUUID(CompanionAdapters.COMPANION_ID_KEY, record.companionId);
		CompanionAdapters.setGeneration(fresh, nextGeneration);
		fresh.ejectPassengers();
		fresh.stopRiding();
		fresh.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, fresh.getYRot(), fresh.getXRot());
		fresh.fallDistance = 0.0F;
		if (recoverHealth) {
			fresh.setHealth(fresh.getMaxHealth());
		} else if (fresh.getHealth() <= 0.0F) {
			fresh.setHealth(1.0F);
		}
		int oldGeneration = record.generation;
		UUID oldEntityUuid = record.entityUuid;
		long oldRecoveryUntil = record.recoveryUntil;
		boolean oldReadyNotified = record.readyNotified;
		// On success the new copy becomes current; on failure the old record state is restored.
		record.generation = nextGeneration;
		record.entityUuid = newEntityUuid;
		record.recoveryUntil = 0L;
		record.readyNotified = false;
		if (!level.tryAddFreshEntityWithPassengers(fresh)) {
			fresh.discard();
			record.generation = oldGeneration;
			record.entityUuid = oldEntityUuid;
			record.recoveryUntil = oldRecoveryUntil;
			record.readyNotified = oldReadyNotified;
			return null;
		}
		// Registered directly, so the new copy is current at once without waiting for discovery.
		LOADED.put(record.companionId, fresh);
		CANDIDATES.put(fresh.getUUID(), fresh);
		updateFromEntity(record, fresh, false);
		markDirty();
		save();
		return fresh;
	}

	/**
	 * Returns the current live copy or null. The cache is checked first, then every level is
	 * searched by the recorded entity UUID, and a match found there is cached again.
	 */
	private static LivingEntity loadedEntity(CompanionRecord record) {
		LivingEntity cached = LOADED.get(record.companionId);
		if (validLoaded(record, cached)) {
			return cached;
		}
		if (cached != null) {
			LOADED.remove(record.companionId, cached);
		}
		if (server == null || record.entityUuid == null) {
			return null;
		}
		for (ServerLevel level : server.getAllLevels()) {
			Entity found = level.getEntity(record.entityUuid);
			if (found instanceof LivingEntity living && validLoaded(record, living)) {
				LOADED.put(record.companionId, living);
				return living;
			}
		}
		return null;
	}

	/**
	 * A copy is valid only if it is alive, not removed, carries this record's companion id and
	 * matches its generation exactly.
	 */
	private static boolean validLoaded(CompanionRecord record, LivingEntity entity) {
		if (entity == null || entity.isRemoved() || !entity.isAlive()) {
			return false;
		}
		UUID id = CompanionAdapters.companionId(entity);
		return record.companionId.equals(id) && CompanionAdapters.generation(entity) == record.generation;
	}

	/**
	 * Pulls the live state of the current copy into the record: owner, type, name, position and
	 * dimension. It also reapplies the health bonus and syncs the mode before taking the snapshot,
	 * so the snapshot reflects both. The MTC_Bond persistent key is removed on each call.
	 */
	private static void updateFromEntity(CompanionRecord record, LivingEntity entity, boolean saveNow) {
		entity.getPersistentData().remove("MTC_Bond");
		UUID owner = CompanionAdapters.owner(entity);
		if (owner != null) {
			record.owner = owner;
		}
		record.entityUuid = entity.getUUID();
		record.typeId = CompanionAdapters.typeId(entity);
		if (record.customNameOverride && !record.name.isBlank()) {
			// Self-heal only when the entity's name drifted.
			if (!entity.hasCustomName() || !record.name.equals(entity.getCustomName().getString())) {
				entity.setCustomName(Component.literal(record.name));
			}
		} else {
			record.name = CompanionAdapters.name(entity);
		}
		record.dimension = entity.level().dimension().location().toString();
		record.pos = entity.blockPosition();
		noteDimension(record, record.dimension);
		applyAffinityHealth(record, entity);
		syncMode(record, entity);
		record.snapshot = snapshot(entity);
		markDirty();
		if (saveNow) {
			save();
		}
	}

	/**
	 * Saves the entity's full NBT with an explicit "id", which EntityType.loadEntityRecursive
	 * needs to recreate it. Passengers are removed.
	 */
	private static CompoundTag snapshot(LivingEntity entity) {
		CompoundTag tag = new CompoundTag();
		entity.saveWithoutId(tag);
		tag.putString("id", CompanionAdapters.typeId(entity));
		tag.remove("Passengers");
		return tag;
	}

	/**
	 * Keeps at most 32 characters, dropping control characters below 32, DEL and the section sign
	 * used for chat formatting codes, then trims. The limit counts kept characters, so trimming
	 * can make the result shorter than 32.
	 */
	private static String sanitizePetName(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder clean = new StringBuilder();
		for (int i = 0; i < value.length() && clean.length() < 32; i++) {
			char c = value.charAt(i);
			if (c >= 32 && c != 127 && c != '\u00A7') {
				clean.append(c);
			}
		}
		return clean.toString().trim();
	}

	/**
	 * The record only if this player owns it; null otherwise, which callers report as not_owner.
	 */
	private static CompanionRecord ownedRecord(ServerPlayer player, UUID companionId) {
		CompanionRecord record = RECORDS.get(companionId);
		return record != null && player.getUUID().equals(record.owner) ? record : null;
	}

	/**
	 * Resolves a stored dimension string. Returns null without a server, for an unparseable id, or
	 * for a dimension that is not loaded.
	 */
	private static ServerLevel level(String dimension) {
		if (server == null) {
			return null;
		}
		ResourceLocation id = ResourceLocation.tryParse(dimension);
		if (id == null) {
			return null;
		}
		return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
	}

	private static void markDirty() {
		dirty = true;
	}

	/**
	 * Writes the whole store. A clean store is still written when the file does not exist yet. The
	 * data goes to a .tmp sibling first and is moved over the real file, atomically where the
	 * filesystem allows.
	 */
	public static void save() {
		if (file == null || (!dirty && Files.exists(file))) {
			return;
		}
		try {
			Files.createDirectories(file.getParent());
			CompoundTag root = new CompoundTag();
			ListTag records = new ListTag();
			for (CompanionRecord record : RECORDS.values()) {
				CompoundTag tag = new CompoundTag();
				tag.putUUID("companionId", record.companionId);
				tag.putUUID("owner", record.owner);
				if (record.entityUuid != null) {
					tag.putUUID("entityUuid", record.entityUuid);
				}
				tag.putString("type", record.typeId);
				tag.putString("name", record.name);
				tag.putBoolean("customNameOverride", record.customNameOverride);
				tag.putString("dimension", record.dimension);
				tag.putInt("x", record.pos.getX());
				tag.putInt("y", record.pos.getY());
				tag.putInt("z", record.pos.getZ());
				tag.putString("homeDimension", record.homeDimension);
				tag.putInt("homeX", record.homePos.getX());
				tag.putInt("homeY", record.homePos.getY());
				tag.putInt("homeZ", record.homePos.getZ());
				tag.put("snapshot", record.snapshot.copy());
				tag.putLong("recoveryUntil", record.recoveryUntil);
				tag.putBoolean("readyNotified", record.readyNotified);
				tag.putInt("generation", record.generation);
				tag.putLong("recoveryArmedAt", record.recoveryArmedAt);
				tag.putInt("affinity", record.affinityPoints);
				tag.put("levelDates", new LongArrayTag(record.levelReachedAt.clone()));
				tag.putString("mode", record.mode.id());
				tag.putInt("modes", record.modes);
				tag.putLong("tamedAt", record.tamedAt);
				tag.putInt("recoveries", record.recoveries);
				tag.putInt("deaths", record.deaths);
				tag.putLong("distanceCm", record.distanceCm);
				tag.putString("firstDimension", record.firstDimension);
				tag.putString("latestDimension", record.latestDimension);
				tag.put("milestones", milestonesTag(record));
				records.add(tag);
			}
			root.putInt(SaveSchema.VERSION, SaveSchema.CURRENT);
			root.put("records", records);
			ListTag owners = new ListTag();
			for (Map.Entry<UUID, Boolean> pref : AUTO_TELEPORT.entrySet()) {
				CompoundTag tag = new CompoundTag();
				tag.putUUID("pet", pref.getKey());
				tag.putBoolean("autoTeleport", pref.getValue());
				owners.add(tag);
			}
			root.put("owners", owners);
			ListTag disowned = new ListTag();
			for (Map.Entry<UUID, Integer> entry : DISOWNED.entrySet()) {
				CompoundTag tag = new CompoundTag();
				tag.putUUID("id", entry.getKey());
				tag.putInt("generation", entry.getValue());
				disowned.add(tag);
			}
			root.put("disowned", disowned);
			// Before the first overwrite of an old, newer or unreadable file, one copy of it is
			// kept.
			backupBeforeFirstWrite();
			Path temp = file.resolveSibling(file.getFileName() + ".tmp");
			try (OutputStream output = Files.newOutputStream(temp)) {
				NbtIo.writeCompressed(root, output);
			}
			try {
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
			}
			// From now on the file on disk is the current version, so no further backups are
			// taken.
			loadedVersion = SaveSchema.CURRENT;
			dirty = false;
		} catch (Exception e) {
			ModdedTogetherCompanions.LOGGER.error("Failed to save companion manager data", e);
		}
	}

	/**
	 * Before the first write after loading an older, newer or unreadable file,
	 * keep one copy of it.
	 */
	private static void backupBeforeFirstWrite() {
		if (loadedVersion == SaveSchema.CURRENT || file == null || !Files.exists(file)) {
			return;
		}
		String tag = loadedVersion < 0 ? ".unreadable.bak" : ".v" + loadedVersion + ".bak";
		Path backup = file.resolveSibling(file.getFileName() + tag);
		try {
			if (!Files.exists(backup)) {
				Files.copy(file, backup);
				ModdedTogetherCompanions.LOGGER.info("Pet Journal: kept a copy of the old pet data at {}", backup);
			}
		} catch (Exception e) {
			ModdedTogetherCompanions.LOGGER.warn("Pet Journal: could not copy the old pet data to {}", backup, e);
		}
	}

	/**
	 * Exposes an NBT compound through SaveSchema's Fields view, so version detection and record
	 * migration can read and rewrite tags in place.
	 */
	private record NbtFields(CompoundTag tag) implements SaveSchema.Fields {
		@Override
		public boolean has(String key) {
			return tag.contains(key);
		}

		@Override
		public int getInt(String key) {
			return tag.getInt(key);
		}

		@Override
		public String getString(String key) {
			return tag.getString(key);
		}

		@Override
		public void putInt(String key, int value) {
			tag.putInt(key, value);
		}

		@Override
		public void putLong(String key, long value) {
			tag.putLong(key, value);
		}

		@Override
		public void putString(String key, String value) {
			tag.putString(key, value);
		}
	}

	/**
	 * Reads the save file, if present. It detects and logs the data version, migrates each record
	 * in place and then reads it, and finally loads disowned ids and auto-teleport overrides.
	 * Records lacking a companion id or owner are skipped.
	 */
	private static void load() {
		if (file == null || !Files.exists(file)) {
			return;
		}
		try (InputStream input = Files.newInputStream(file)) {
			CompoundTag root = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
			loadedVersion = SaveSchema.version(new NbtFields(root));
			switch (SaveSchema.plan(loadedVersion)) {
				case MIGRATE -> ModdedTogetherCompanions.LOGGER.info("Pet Journal: migrating saved pets from data version {} to {}",
						loadedVersion, SaveSchema.CURRENT);
				case NEWER -> ModdedTogetherCompanions.LOGGER.warn("Pet Journal: saved pets use data version {} (newer than {}); loading what this version understands, a backup is kept before saving",
						loadedVersion, SaveSchema.CURRENT);
				default -> { }
			}
			ListTag records = root.getList("records", Tag.TAG_COMPOUND);
			for (int i = 0; i < records.size(); i++) {
				CompoundTag tag = records.getCompound(i);
				if (!tag.hasUUID("companionId") || !tag.hasUUID("owner")) {
					continue;
				}
				// Migration runs before any field is read, so the reads below only need to handle
				// the current layout.
				SaveSchema.migrateRecord(new NbtFields(tag));
				CompanionRecord record = new CompanionRecord();
				record.companionId = tag.getUUID("companionId");
				record.owner = tag.getUUID("owner");
				record.entityUuid = tag.hasUUID("entityUuid") ? tag.getUUID("entityUuid") : null;
				record.typeId = tag.getString("type");
				record.name = tag.getString("name");
				record.customNameOverride = tag.getBoolean("customNameOverride");
				record.dimension = tag.getString("dimension");
				record.pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
				record.homeDimension = tag.getString("homeDimension");
				record.homePos = new BlockPos(tag.getInt("homeX"), tag.getInt("homeY"), tag.getInt("homeZ"));
				record.snapshot = tag.getCompound("snapshot");
				record.recoveryUntil = tag.getLong("recoveryUntil");
				record.readyNotified = tag.getBoolean("readyNotified");
				// Generation has a floor of 1, matching the Math.max(1, ...) used for entity
				// generations.
				record.generation = Math.max(1, tag.getInt("generation"));
				record.recoveryArmedAt = tag.getLong("recoveryArmedAt");
				record.affinityPoints = Math.max(0, tag.getInt("affinity"));
				long[] dates = tag.getLongArray("levelDates");
				// Copies as many dates as both arrays hold; extra saved dates are dropped and
				// missing ones stay 0.
				System.arraycopy(dates, 0, record.levelReachedAt, 0, Math.min(dates.length, record.levelReachedAt.length));
				record.mode = BehaviourMode.byId(tag.getString("mode"));
				// An absent mask reads as 0, and Follow's bit is added either way.
				record.modes = (tag.contains("modes") ? tag.getInt("modes") : 0) | BehaviourMode.FOLLOW.bit();
				record.tamedAt = tag.getLong("tamedAt");
				record.recoveries = Math.max(0, tag.getInt("recoveries"));
				record.deaths = Math.max(0, tag.getInt("deaths"));
				record.distanceCm = Math.max(0L, tag.getLong("distanceCm"));
				record.firstDimension = tag.getString("firstDimension");
				record.latestDimension = tag.getString("latestDimension");
				ListTag milestones = tag.getList("milestones", Tag.TAG_COMPOUND);
				// Milestones beyond MAX_MILESTONES in the file are not loaded.
				for (int m = 0; m < milestones.size() && m < CompanionRecord.MAX_MILESTONES; m++) {
					CompoundTag mt = milestones.getCompound(m);
					record.milestones.add(new CompanionRecord.Milestone(
							mt.getString("key"), mt.getLong("at"), mt.getString("arg")));
				}
				RECORDS.put(record.companionId, record);
			}
			ListTag disowned = root.getList("disowned", Tag.TAG_COMPOUND);
			for (int i = 0; i < disowned.size(); i++) {
				CompoundTag tag = disowned.getCompound(i);
				if (tag.hasUUID("id")) {
					// A file without generations reads 0, so every copy is only stripped, as before.
					DISOWNED.put(tag.getUUID("id"), tag.getInt("generation"));
				}
			}
			ListTag owners = root.getList("owners", Tag.TAG_COMPOUND);
			for (int i = 0; i < owners.size(); i++) {
				CompoundTag tag = owners.getCompound(i);
				if (tag.hasUUID("pet") && tag.contains("autoTeleport")) {
					AUTO_TELEPORT.put(tag.getUUID("pet"), tag.getBoolean("autoTeleport"));
				}
			}
			// What was just read matches the file, so nothing needs writing yet.
			dirty = false;
		} catch (Exception e) {
			// loadedVersion = -1 makes the next save back up the unreadable file first.
			loadedVersion = -1;
			ModdedTogetherCompanions.LOGGER.error("Failed to load companion manager data", e);
		}
	}
}
