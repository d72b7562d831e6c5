// Stand-in of the host (Minecraft 1.21.1 with NeoForge 21.1): the launcher. Starts the host with the mod,
// runs the game loop at 20 ticks a second and reads one console command a line on standard input.
package host;

import dev.gallano.companions.network.PetCommand;
import dev.gallano.companions.network.PetCommandPayload;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class Launcher {
    private static final long TICK_MS = 50L;

    private static boolean running = true;
    private static long resumeAt;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Host.start();
        Minecraft.getInstance().openWindow();
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    commands.add(line);
                }
            } catch (Exception e) {
                Host.log("[console] input closed: " + e);
            }
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.currentTimeMillis();
        while (running) {
            Minecraft.getInstance().pollEvents();
            while (running && System.currentTimeMillis() >= resumeAt && !commands.isEmpty()) {
                String line = commands.poll().trim();
                if (!line.isEmpty()) {
                    try {
                        run(line);
                    } catch (Exception e) {
                        Host.log("[console] " + line + " failed: " + e);
                    }
                }
            }
            if (!running) {
                break;
            }
            Host.tick();
            next += TICK_MS;
            long sleep = next - System.currentTimeMillis();
            if (sleep > 0) {
                Thread.sleep(sleep);
            } else {
                // When a tick runs late, the schedule restarts from now and the missed ticks are
                // dropped. The game's server instead runs ticks back to back to catch up, unless
                // it falls more than two seconds behind.
                next = System.currentTimeMillis();
            }
        }
        System.exit(0);
    }

    /** Runs one console command. */
    public static void run(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "summon" -> summon(words);
            case "tp" -> teleport(find(words[1]), words, 2);
            case "damage" -> {
                Entity attacker = words.length > 4 && words[3].equals("by") ? find(words[4]) : null;
                ((LivingEntity) find(words[1])).hurt(new DamageSource(attacker), Float.parseFloat(words[2]));
            }
            case "kill" -> ((LivingEntity) find(words[1])).hurt(new DamageSource(null), Float.MAX_VALUE);
            case "tag" -> find(words[1]).addTag(words[2]);
            case "join" -> Host.join(words[1], !(words.length > 2 && words[2].equals("vanilla")));
            case "spawnpoint" -> {
                ServerPlayer player = (ServerPlayer) find(words[1]);
                player.setRespawnPosition(player.level().dimension(), new BlockPos(Integer.parseInt(words[2]),
                        Integer.parseInt(words[3]), Integer.parseInt(words[4])));
            }
            case "bind" -> Host.bind(words[1], words[2]);
            case "as" -> command((ServerPlayer) find(words[1]), words);
            case "list" -> list();
            case "screen" -> Minecraft.getInstance().lastFrame().forEach(text -> Host.log("[screen] " + text));
            case "wait" -> resumeAt = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
            case "stop" -> {
                Host.stop();
                running = false;
            }
            default -> Host.log("[console] unknown command: " + words[0]);
        }
    }

    /** summon TYPE [NAME] [OWNER] [x y z] [DIMENSION]; an owner makes it tamed. */
    private static void summon(String[] words) {
        ServerPlayer local = Host.localPlayer();
        List<String> names = new ArrayList<>();
        int i = 2;
        while (i < words.length && !isNumber(words[i])) {
            names.add(words[i++]);
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(
                words[1].contains(":") ? words[1] : "minecraft:" + words[1])).orElseThrow();
        ServerLevel level = i + 3 < words.length ? level(words[i + 3]) : local.serverLevel();
        Entity entity = type.create(level);
        if (i + 2 < words.length) {
            entity.setPos(Double.parseDouble(words[i]), Double.parseDouble(words[i + 1]), Double.parseDouble(words[i + 2]));
        } else {
            entity.setPos(local.getX() + 3, local.getY(), local.getZ());
        }
        if (!names.isEmpty()) {
            entity.setCustomName(Component.literal(names.get(0)));
        }
        if (names.size() > 1) {
            UUID owner = ownerId(names.get(1));
            if (entity instanceof TamableAnimal tamable) {
                tamable.setTame(true, true);
                tamable.setOwnerUUID(owner);
            } else if (entity instanceof AbstractHorse horse) {
                horse.setTamed(true);
                horse.setOwnerUUID(owner);
            }
        }
        level.addFreshEntity(entity);
        Host.log("[console] summoned " + describe(entity));
    }

    /** tp WHO x y z [DIMENSION]: another dimension moves the entity to that level. */
    private static void teleport(Entity entity, String[] words, int at) {
        double x = Double.parseDouble(words[at]);
        double y = Double.parseDouble(words[at + 1]);
        double z = Double.parseDouble(words[at + 2]);
        ServerLevel target = words.length > at + 3 ? level(words[at + 3]) : (ServerLevel) entity.level();
        if (target != entity.level()) {
            entity.level().removeEntity(entity);
            entity.teleportTo(x, y, z);
            target.addFreshEntity(entity);
        } else {
            entity.teleportTo(x, y, z);
        }
        Host.log("[console] moved " + describe(entity));
    }

    /** as PLAYER command COMMAND PET VALUE [TARGET]: a PetCommandPayload sent by a console player. */
    private static void command(ServerPlayer player, String[] words) {
        UUID target = words.length > 6 ? find(words[6]).getUUID() : new UUID(0L, 0L);
        NetworkRegistry.deliver(new PetCommandPayload(PetCommand.valueOf(words[3]).ordinal(), petId(words[4]),
                Integer.parseInt(words[5]), target), player, true);
    }

    /** A pet's companion id: the mod keeps it in the entity's persistent data under MTC_CompanionId. */
    private static UUID petId(String who) {
        Entity entity = find(who);
        return entity.getPersistentData().hasUUID("MTC_CompanionId")
                ? entity.getPersistentData().getUUID("MTC_CompanionId") : entity.getUUID();
    }

    private static void list() {
        for (ServerLevel level : Host.server().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                Host.log("[list] " + describe(entity));
            }
        }
    }

    private static String describe(Entity entity) {
        StringBuilder text = new StringBuilder(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString())
                .append(' ').append(entity.getName().getString())
                .append(' ').append(entity.getUUID().toString(), 0, 8)
                .append(String.format(" at %.1f %.1f %.1f in %s", entity.getX(), entity.getY(), entity.getZ(),
                        entity.level().dimension().location()));
        if (entity instanceof LivingEntity living) {
            text.append(String.format(" health %.1f/%.1f", living.getHealth(), living.getMaxHealth()));
        }
        if (entity instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) {
            Player owner = Host.server().getPlayerList().getPlayer(ownable.getOwnerUUID());
            text.append(" owner ").append(owner != null ? owner.getGameProfile().getName() : ownable.getOwnerUUID());
        }
        if (entity instanceof TamableAnimal tamable) {
            text.append(tamable.isTame() ? " tame" : " wild").append(tamable.isOrderedToSit() ? " sitting" : "");
        }
        return text.toString();
    }

    /** A target by custom name, player name or UUID prefix, in any level. */
    public static Entity find(String who) {
        for (ServerLevel level : Host.server().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.getUUID().toString().startsWith(who.toLowerCase(Locale.ROOT))
                        || entity.hasCustomName() && entity.getCustomName().getString().equals(who)
                        || entity instanceof Player player && player.getGameProfile().getName().equalsIgnoreCase(who)) {
                    return entity;
                }
            }
        }
        throw new IllegalArgumentException("no entity named " + who);
    }

    private static UUID ownerId(String name) {
        ServerPlayer player = Host.server().getPlayerList().getPlayerByName(name);
        return player != null ? player.getUUID()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static ServerLevel level(String name) {
        ResourceLocation id = ResourceLocation.tryParse(name.contains(":") ? name : "minecraft:" + name);
        ServerLevel level = Host.server().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) {
            throw new IllegalArgumentException("no dimension " + name);
        }
        return level;
    }

    private static boolean isNumber(String word) {
        return word.matches("-?\\d+(\\.\\d+)?");
    }
}
