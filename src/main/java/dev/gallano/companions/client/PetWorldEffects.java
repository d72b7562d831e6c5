/*
 * Plays two client-side motion beats for companions after an action result: a squash-stretch on a
 * recalled pet once it reaches the player, and a shrinking frozen copy of a pet that was sent
 * home. onActionResult arms one of two sets of static fields. The living-render hooks then
 * transform or hide the real pet, the level-render hook draws the copy after entities, and the
 * client tick fires particles and sounds at time thresholds and clears the state. All timing is
 * wall-clock milliseconds from Util.getMillis measured against a start stamp, so the beats do not
 * depend on tick rate. A pose pushed in the pre hook is popped in the post hook, and
 * pushedEntityId pairs the two.
 */
package dev.gallano.companions.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.gallano.companions.ModdedTogetherCompanions;
import dev.gallano.companions.client.journal.Anim;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The motion beats: the whistle's arrival, and the send-home departure. Both beats are skipped
 * when motion is turned off in the journal preferences.
 *
 * <p>The arrival squash-stretches the recalled pet's own render once it comes close to the
 * player. The departure draws a frozen, shrinking copy of the pet at the spot it left from and
 * hides the real pet there while the beat plays.
 */
public final class PetWorldEffects {

    /**
     * How long after a confirmed recall the pet has to come within range; after that, onClientTick
     * drops the arrival beat.
     */
    private static final long ARRIVAL_WAIT_MS = 2000L;
    /**
     * Squared distance, compared with distanceToSqr, so the arrival radius is 7 blocks.
     */
    private static final double ARRIVAL_RADIUS_SQR = 49.0;
    /**
     * Full length of the departure beat. The copy is drawn only until 340 ms before this (360 ms),
     * but the real pet stays hidden and the tick effects run until the full 700 ms.
     */
    private static final long DEPART_TOTAL_MS = 700L;

    // Arrival beat — armed by a confirmed recall.
    private static UUID arrivalCompanion;
    /**
     * -1 means unset. arrivalResultAt stamps the recall result, and arrivalStart stamps the first
     * render of the pet within range.
     */
    private static long arrivalResultAt = -1L;
    private static long arrivalStart = -1L;
    /**
     * One-shot flags, so the landing burst and the hearts each fire once per armed arrival.
     */
    private static boolean arrivalLanded;
    private static boolean arrivalHearts;
    /** Id of the entity whose render transform is currently pushed (restore on the same render). */
    private static int pushedEntityId = Integer.MIN_VALUE;

    // Departure beat — frozen facsimile of the leaving pet.
    private static LivingEntity ghost;
    /**
     * The uuid is compared against every rendered living entity, so a hidden real pet is matched
     * by identity rather than by object.
     */
    private static UUID ghostUuid;
    /**
     * Snapshot taken at send-home; the copy is drawn here even if the entity itself moves.
     */
    private static Vec3 ghostPos;
    private static float ghostYaw;
    /**
     * -1 when no departure is running; the crouched and poofed flags make their effects one-shot.
     */
    private static long ghostStart = -1L;
    private static boolean ghostCrouched;
    private static boolean ghostPoofed;
    /** Guards the ghost re-render against the render-event hooks recursing on themselves. */
    private static boolean renderingGhost;

    /**
     * The whistle played for a successful recall.
     */
    private static final SoundEvent WHISTLE = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("modded_together_companions", "whistle"));

    private PetWorldEffects() {
    }

    /**
     * All five handlers share the static state below, so they only work together.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(PetWorldEffects::onRenderLivingPre);
        NeoForge.EVENT_BUS.addListener(PetWorldEffects::onRenderLivingPost);
        NeoForge.EVENT_BUS.addListener(PetWorldEffects::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(PetWorldEffects::onClientTick);
        NeoForge.EVENT_BUS.addListener(PetWorldEffects::onLoggingOut);
    }

    // --- arming ----------------------------------------------------------------------------

    static void onActionResult(UUID companionId, String key, boolean success) {
        // Any successful recall whistles, even with motion off; a failed result plays nothing.
        if (success && CompanionClientState.KEY_RECALLED.equals(key)) {
            // The whistle plays even when the motion beats are off.
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(WHISTLE, 1.0F, 0.6F));
        }
        // Past this point only successful results with motion enabled arm a beat.
        if (!success || !JournalPreferences.motionEnabled()) {
            return;
        }
        // A new recall replaces any pending arrival and resets both one-shot flags, so its effects
        // fire again.
        if (CompanionClientState.KEY_RECALLED.equals(key)) {
            arrivalCompanion = companionId;
            arrivalResultAt = Util.getMillis();
            arrivalStart = -1L;
            arrivalLanded = false;
            arrivalHearts = false;
        } else if (CompanionClientState.KEY_SENT_HOME.equals(key)) {
            startDeparture(companionId);
        }
    }

    /**
     * Looks for the pet among the level's rendered entities. If the entry, the uuid or the entity
     * is missing, nothing is armed and any running departure is left as it was.
     */
    private static void startDeparture(UUID companionId) {
        Minecraft mc = Minecraft.getInstance();
        CompanionClientState.Entry entry = CompanionClientState.find(companionId);
        if (mc.level == null || mc.player == null || entry == null || entry.entityUuid() == null) {
            return;
        }
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living && entity.getUUID().equals(entry.entityUuid())) {
                // 64 * 64 = 4096, so the limit is 64 blocks.
                if (living.distanceToSqr(mc.player) > 64 * 64) {
                    return;  // too far away: no beat
                }
                ghost = living;
                ghostUuid = living.getUUID();
                ghostPos = living.position();
                ghostYaw = living.getYRot();
                ghostStart = Util.getMillis();
                ghostCrouched = false;
                ghostPoofed = false;
                return;
            }
        }
    }

    /**
     * The one-shot flags are not reset here; the next recall resets them.
     */
    private static void clearArrival() {
        arrivalCompanion = null;
        arrivalResultAt = -1L;
        arrivalStart = -1L;
    }

    /**
     * ghostCrouched, ghostPoofed and ghostYaw stay as they are until startDeparture sets them
     * again.
     */
    private static void clearGhost() {
        ghost = null;
        ghostUuid = null;
        ghostPos = null;
        ghostStart = -1L;
    }

    // --- render hooks ----------------------------------------------------------------------

    private static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        // Cheap exit for every entity render while no beat is armed.
        if (arrivalCompanion == null && ghost == null) {
            return;
        }
        // The copy is the same entity object and sits at ghostPos. Without this check, it would be
        // cancelled as the hidden pet and could take the arrival transform.
        if (renderingGhost) {
            return;  // our own facsimile re-render
        }
        LivingEntity entity = event.getEntity();
        long now = Util.getMillis();

        // Hide the real pet near the ghost's spot while the departure beat plays.
        if (ghost != null && entity.getUUID().equals(ghostUuid)
                && now - ghostStart < DEPART_TOTAL_MS
                && entity.position().distanceToSqr(ghostPos) < 0.75 * 0.75) {
            // Cancelled only while inside 700 ms and within 0.75 blocks (0.5625 squared) of the
            // snapshot, so a pet that has already moved away renders normally.
            event.setCanceled(true);
            return;
        }

        if (arrivalCompanion == null) {
            return;
        }
        // The pet is matched through the journal entry's entity uuid, looked up again on each
        // render.
        CompanionClientState.Entry entry = CompanionClientState.find(arrivalCompanion);
        if (entry == null || entry.entityUuid() == null || !entity.getUUID().equals(entry.entityUuid())) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The first render of the pet within 7 blocks starts the timeline. Until then nothing is
        // scaled, and onClientTick drops the beat after 2000 ms.
        if (arrivalStart < 0L) {
            // Arm the timeline only once the pet has actually come into frame close to the player.
            if (mc.player == null || entity.distanceToSqr(mc.player) > ARRIVAL_RADIUS_SQR) {
                return;
            }
            arrivalStart = now;
        }
        float t = now - arrivalStart;
        // Past the duration nothing is pushed and pushedEntityId stays unset, so the post hook
        // does nothing.
        if (t >= Anim.ARRIVAL_SXZ.duration()) {
            return;  // ends implicitly; onClientTick clears the state
        }
        float sxz = Anim.ARRIVAL_SXZ.at(t);
        float sy = Anim.ARRIVAL_SY.at(t);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Lift the pet and squash-stretch it around its feet; popped again in onRenderLivingPost.
        pose.translate(0.0F, Anim.arrivalLift(t), 0.0F);
        pose.scale(sxz, sy, sxz);
        // Recording the id makes the post hook pop only for this entity, leaving other entities'
        // post events alone.
        pushedEntityId = entity.getId();
    }

    private static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        // The copy's own post event must not pop a pose it never pushed.
        if (pushedEntityId == Integer.MIN_VALUE || renderingGhost) {
            return;
        }
        if (event.getEntity().getId() == pushedEntityId) {
            event.getPoseStack().popPose();
            pushedEntityId = Integer.MIN_VALUE;
        }
    }

    /**
     * Draws the copy at the AFTER_ENTITIES stage, relative to the camera, through the vanilla
     * entity render dispatcher.
     */
    private static void onRenderLevel(RenderLevelStageEvent event) {
        if (ghost == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        long now = Util.getMillis();
        float t = now - ghostStart;
        // The copy disappears at 360 ms, and clearing waits for the tick at 700 ms.
        if (t >= DEPART_TOTAL_MS - 340) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // The copy is dropped once the client level is gone or the entity belongs to another
        // level.
        if (level == null || ghost.level() != level) {
            clearGhost();
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        PoseStack pose = event.getPoseStack();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The shiver is added only to the horizontal scale.
        float sxz = Anim.DEPART_SXZ.at(t) + Anim.departShiver(t);
        float sy = Anim.DEPART_SY.at(t);
        // Light is sampled at the block holding the snapshot position, not wherever the entity is
        // now.
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(ghostPos));

        pose.pushPose();
        // Set before dispatching so the living-render hooks skip the copy; the finally block
        // resets it.
        renderingGhost = true;
        try {
            // Draw the frozen pet at its departure spot, shrinking as the beat runs.
            pose.translate(ghostPos.x - cam.x, ghostPos.y - cam.y + Anim.DEPART_LIFT.at(t),
                    ghostPos.z - cam.z);
            // Each axis is kept at 0.01 or more, so a curve value at or below zero never reaches
            // the scale.
            pose.scale(Math.max(0.01F, sxz), Math.max(0.01F, sy), Math.max(0.01F, sxz));
            // Shadows are off for the copy and restored in the finally block.
            dispatcher.setRenderShadow(false);
            // The entity is drawn at the origin because the pose is already translated, with
            // partial tick 1.0.
            dispatcher.render(ghost, 0.0, 0.0, 0.0, ghostYaw, 1.0F, pose, buffers, light);
            // Flushes now, while the pushed pose and the renderingGhost flag still apply.
            buffers.endBatch();
        } catch (Exception e) {
            // A failing draw ends the beat instead of failing again on every frame.
            ModdedTogetherCompanions.LOGGER.debug("Send-home beat could not draw the pet", e);
            clearGhost();
        } finally {
            dispatcher.setRenderShadow(true);
            renderingGhost = false;
            pose.popPose();
        }
    }

    // --- client ticking --------------------------------------------------------------------

    private static void onClientTick(ClientTickEvent.Post event) {
        if (arrivalCompanion == null && ghost == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        long now = Util.getMillis();
        // With no level, both beats are dropped.
        if (level == null) {
            clearArrival();
            clearGhost();
            return;
        }

        if (arrivalCompanion != null) {
            if (arrivalStart < 0L) {
                // The pet never came within range in time.
                if (now - arrivalResultAt > ARRIVAL_WAIT_MS) {
                    clearArrival();  // the pet never came close: no beat
                }
            } else {
                float t = now - arrivalStart;
                // Looked up each tick. If the pet is not loaded, its effects are skipped but the
                // timeline still ends on time.
                LivingEntity pet = findArrivingPet(level);
                if (pet != null && !arrivalLanded && t >= Anim.ARRIVAL_LAND_MS) {
                    arrivalLanded = true;
                    landingBurst(level, pet);
                }
                // At 300 ms two hearts appear 0.25 above the bounding box, 0.25 to either side,
                // the second 0.15 higher.
                if (pet != null && !arrivalHearts && t >= 300.0F) {
                    arrivalHearts = true;
                    double top = pet.getY() + pet.getBbHeight() + 0.25;
                    level.addParticle(ParticleTypes.HEART, pet.getX() - 0.25, top,
                            pet.getZ(), 0.0, 0.05, 0.0);
                    level.addParticle(ParticleTypes.HEART, pet.getX() + 0.25, top + 0.15,
                            pet.getZ(), 0.0, 0.05, 0.0);
                }
                // Clearing waits 200 ms past the squash-stretch duration.
                if (t > Anim.ARRIVAL_SXZ.duration() + 200.0F) {
                    clearArrival();
                }
            }
        }

        if (ghost != null) {
            float t = now - ghostStart;
            // At 110 ms four puffs spread at 90° steps, turned 0.4 rad, with speed 0.04.
            if (!ghostCrouched && t >= 110.0F) {
                ghostCrouched = true;
                // Crouch puff at the paws.
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2.0 + 0.4;
                    level.addParticle(ParticleTypes.POOF, ghostPos.x, ghostPos.y + 0.05, ghostPos.z,
                            Math.cos(a) * 0.04, 0.01, Math.sin(a) * 0.04);
                }
            }
            if (!ghostPoofed && t >= Anim.DEPART_POOF_MS) {
                ghostPoofed = true;
                // Mid-height of the pet, raised by the lift the departure curve has at poof time.
                double y = ghostPos.y + Anim.DEPART_LIFT.at(Anim.DEPART_POOF_MS) + ghost.getBbHeight() * 0.5;
                // Ten puffs at 36° steps, faster than the crouch puff.
                for (int i = 0; i < 10; i++) {
                    double a = i * Math.PI / 5.0;
                    level.addParticle(ParticleTypes.POOF, ghostPos.x, y, ghostPos.z,
                            Math.cos(a) * 0.09, 0.02, Math.sin(a) * 0.09);
                }
                level.addParticle(ParticleTypes.HAPPY_VILLAGER, ghostPos.x, y + 0.3, ghostPos.z,
                        0.0, 0.0, 0.0);
                // Small high-pitched pop as the pet vanishes.
                level.playLocalSound(ghostPos.x, y, ghostPos.z, SoundEvents.CHICKEN_EGG,
                        SoundSource.NEUTRAL, 0.7F, 1.7F, false);
            }
            // At 700 ms the hiding and all departure effects end together.
            if (t >= DEPART_TOTAL_MS) {
                clearGhost();
            }
        }
    }

    /**
     * Returns the first rendered living entity with the entry's uuid, or null when the entry or
     * entity is missing.
     */
    private static LivingEntity findArrivingPet(ClientLevel level) {
        CompanionClientState.Entry entry = CompanionClientState.find(arrivalCompanion);
        if (entry == null || entry.entityUuid() == null) {
            return null;
        }
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living && entity.getUUID().equals(entry.entityUuid())) {
                return living;
            }
        }
        return null;
    }

    private static void landingBurst(ClientLevel level, LivingEntity pet) {
        // The radius is at least 0.3. For a pet 1.0 wide, r = 0.6 and the puffs start r * 0.5 =
        // 0.3 blocks from the centre.
        double r = Math.max(0.3, pet.getBbWidth() * 0.6);
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0;
            level.addParticle(ParticleTypes.POOF, pet.getX() + Math.cos(a) * r * 0.5,
                    pet.getY() + 0.05, pet.getZ() + Math.sin(a) * r * 0.5,
                    Math.cos(a) * 0.08, 0.005, Math.sin(a) * 0.08);
        }
        level.playLocalSound(pet.getX(), pet.getY(), pet.getZ(), SoundEvents.SLIME_SQUISH_SMALL,
                SoundSource.NEUTRAL, 0.55F, 1.5F, false);
        level.playLocalSound(pet.getX(), pet.getY(), pet.getZ(), SoundEvents.WOOL_FALL,
                SoundSource.NEUTRAL, 0.8F, 1.0F, false);
    }

    /**
     * Resetting pushedEntityId keeps a stale id from popping a pose for an entity in a later
     * session.
     */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearArrival();
        clearGhost();
        pushedEntityId = Integer.MIN_VALUE;
        CompanionClientState.resetSession();
    }
}
