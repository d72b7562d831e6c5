// Stand-in of the host (Minecraft 1.21.1): draws entities; here a draw posts the living render events and leaves a line in the frame log.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

public class EntityRenderDispatcher {
    private boolean shouldRenderShadow = true;

    public void setRenderShadow(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    /**
     * Draws the entity at (x, y, z) in the pose's space. A living entity goes through
     * RenderLivingEvent.Pre (cancel skips it, and then no Post) and RenderLivingEvent.Post, as the
     * living renderer posts them; the line records where its feet land after the pose and its scale.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw,
            float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        try {
            poseStack.translate(x, y, z);
            if (entity instanceof LivingEntity living) {
                RenderLivingEvent.Pre<LivingEntity, ?> pre = NeoForge.EVENT_BUS.post(
                        new RenderLivingEvent.Pre<>(living, poseStack));
                if (pre.isCanceled()) {
                    return;
                }
                buffer.draw(describe(entity, poseStack, buffer));
                NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(living, poseStack));
            } else {
                buffer.draw(describe(entity, poseStack, buffer));
            }
        } finally {
            poseStack.popPose();
        }
    }

    private String describe(Entity entity, PoseStack poseStack, MultiBufferSource buffer) {
        Vector3f feet = poseStack.last().pose().transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
        Vector3f scale = poseStack.last().pose().getScale(new Vector3f());
        String head = "entity " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " \""
                + entity.getName().getString() + "\"";
        boolean gui = buffer instanceof MultiBufferSource.BufferSource source && source.gui();
        if (gui) {
            return head + " at " + num(feet.x) + "," + num(feet.y) + " scale " + num(scale.x) + "x" + num(scale.y);
        }
        return head + " in world at " + num(feet.x) + " " + num(feet.y) + " " + num(feet.z)
                + " scale " + num(scale.x) + "x" + num(scale.y) + (shouldRenderShadow ? "" : " no shadow");
    }

    /** Numbers as the frame log shows them: whole when whole, else two decimals. */
    private static String num(float value) {
        float rounded = Math.round(value * 100.0F) / 100.0F;
        if (rounded == Math.rint(rounded)) {
            return Integer.toString((int) rounded);
        }
        return String.format(Locale.ROOT, "%.2f", rounded).replaceAll("0$", "");
    }
}
