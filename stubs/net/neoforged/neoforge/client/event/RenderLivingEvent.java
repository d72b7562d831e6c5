// Stand-in of the host (NeoForge 21.1): posted around the drawing of each living entity, only what the mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** T is the entity type, M the model type (the stand-in has no models, so M is never used). */
public abstract class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    private final LivingEntity entity;
    private final PoseStack poseStack;

    protected RenderLivingEvent(LivingEntity entity, PoseStack poseStack) {
        this.entity = entity;
        this.poseStack = poseStack;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    /** The pose the entity is drawn with; what Pre pushes, Post can pop. */
    public PoseStack getPoseStack() {
        return poseStack;
    }

    /** Before the entity is drawn; cancelling skips the drawing (and the Post event). */
    public static class Pre<T extends LivingEntity, M> extends RenderLivingEvent<T, M> implements ICancellableEvent {
        public Pre(LivingEntity entity, PoseStack poseStack) {
            super(entity, poseStack);
        }
    }

    /** After the entity is drawn, with the same pose stack. */
    public static class Post<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        public Post(LivingEntity entity, PoseStack poseStack) {
            super(entity, poseStack);
        }
    }
}
