// Stand-in of the host (Minecraft 1.21.1): a living entity with health and a max-health attribute.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeInstance maxHealth;
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        maxHealth = new AttributeInstance(Attributes.MAX_HEALTH.value(), type.getMaxHealth());
        health = type.getMaxHealth();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) maxHealth.getValue();
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Only max health exists here; the game returns any attribute held in the entity's
        // attribute map.
        return attribute.value() == maxHealth.getAttribute() ? maxHealth : null;
    }

    public boolean isBaby() {
        return false;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    /**
     * Lowers health and posts LivingDamageEvent.Post; at 0 health posts LivingDeathEvent and, unless
     * that is cancelled, the entity dies and is removed.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || health <= 0.0F || amount <= 0.0F) {
            return false;
        }
        // Unlike the game, the amount comes straight off health, with no armor, resistance or
        // invulnerability ticks.
        health = Math.max(0.0F, health - amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source));
        if (health <= 0.0F && !isRemoved()) {
            LivingDeathEvent death = NeoForge.EVENT_BUS.post(new LivingDeathEvent(this));
            if (death.isCanceled()) {
                if (health <= 0.0F) {
                    health = 1.0F;
                }
            } else {
                // The game does not discard a dying entity at once; this stub does.
                discard();
            }
        }
        return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        ListTag attributes = new ListTag();
        attributes.add(maxHealth.save());
        tag.put("attributes", attributes);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ListTag attributes = tag.getList("attributes", Tag.TAG_COMPOUND);
        if (attributes.size() > 0) {
            maxHealth.load(attributes.getCompound(0));
        }
        if (tag.contains("Health")) {
            health = Math.max(0.0F, Math.min(tag.getFloat("Health"), getMaxHealth()));
        }
    }
}
