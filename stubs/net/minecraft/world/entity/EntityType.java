// Stand-in of the host (Minecraft 1.21.1): entity kinds with their size, max health and factory.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Each kind is built from a general class here (wolves and cats as TamableAnimal, horses as
     * AbstractHorse, pigs and zombies as bare Mob subclasses), not from the game's own Wolf, Cat,
     * Horse, Pig and Zombie classes.
     */
    public static final EntityType<TamableAnimal> WOLF = register("wolf", TamableAnimal::new, 0.6F, 0.85F, 40.0F);
    public static final EntityType<TamableAnimal> CAT = register("cat", TamableAnimal::new, 0.6F, 0.7F, 10.0F);
    public static final EntityType<AbstractHorse> HORSE = register("horse", AbstractHorse::new, 1.3964844F, 1.6F, 25.0F);
    public static final EntityType<Mob> PIG = register("pig", (type, level) -> new Mob(type, level) { }, 0.9F, 0.9F, 10.0F);
    public static final EntityType<Mob> ZOMBIE = register("zombie", (type, level) -> new Mob(type, level) { }, 0.6F, 1.95F, 20.0F);
    /** Players are not built from a type: they need a profile. */
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F, 20.0F);

    private final BiFunction<EntityType<T>, Level, T> factory;
    private final ResourceLocation id;
    private final float width;
    private final float height;
    private final float maxHealth;

    public EntityType(ResourceLocation id, BiFunction<EntityType<T>, Level, T> factory, float width, float height,
            float maxHealth) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
    }

    private static <T extends Entity> EntityType<T> register(String path, BiFunction<EntityType<T>, Level, T> factory,
            float width, float height, float maxHealth) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", path);
        return BuiltInRegistries.ENTITY_TYPE.register(id, new EntityType<>(id, factory, width, height, maxHealth));
    }

    /** A new entity of this type in the level, or null when this type can't be built alone. */
    public T create(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    /** Builds an entity from a tag holding its "id" and saved fields. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(tag.getString("id")));
        Entity entity = type.map(t -> (Entity) t.create(level)).orElse(null);
        if (entity != null) {
            entity.load(tag);
        }
        return Optional.ofNullable(entity);
    }

    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
        // Passengers saved in the tag are not loaded here. The game builds them as well and mounts
        // them on the loaded entity.
        return create(tag, level).map(onLoaded).orElse(null);
    }

    public Component getDescription() {
        return Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getMaxHealth() {
        return maxHealth;
    }
}
