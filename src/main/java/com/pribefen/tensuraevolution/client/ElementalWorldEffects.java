/*
 * Keeps one client-only anchor entity at the camera eye while elemental effects are active, and
 * draws every live stream, flame cast and storm effect when that anchor is rendered. wake arms it
 * for 42 game ticks, tick spawns or moves the anchor and clears everything once the level changes,
 * the player is gone or the window expires, and render walks the current StreamWake and FlameCast
 * lists. sample rebuilds a stream's start and direction from the owner's live pose so beams follow
 * the caster between network updates.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ElementalEffects;
import com.pribefen.tensuraevolution.core.ElementalStream;
import com.pribefen.tensuraevolution.entity.ElementalEffect;
import com.pribefen.tensuraevolution.network.ElementalStreamNetwork;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ElementalWorldEffects {
    /**
     * world stays null while inactive; until is the last game tick before tick tears the anchor
     * down.
     */
    private static ClientLevel world;
    private static long until;
    private static ElementalEffect anchor;

    static void wake(ClientLevel level) {
        if (world != level) {
            clear();
            world = level;
        }
        // Repeated wakes keep pushing the expiry 42 ticks ahead; a different level first drops the
        // old anchor.
        until = level.getGameTime() + 42L;
    }

    static void clear() {
        if (anchor != null && !anchor.isRemoved()) {
            anchor.discard();
        }
        anchor = null;
        world = null;
    }

    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (world == null) {
            return;
        }
        // Switching levels, losing the player or passing until all clear the state, so the anchor
        // never outlives its level.
        if (mc.level != world || mc.player == null || world.getGameTime() > until) {
            clear();
            return;
        }
        Entity observer = mc.getCameraEntity();
        if (observer == null) {
            return;
        }
        if (anchor == null || anchor.isRemoved()) {
            anchor = new ElementalEffect(ElementalEffects.TYPE, world);
            anchor.conduction(mc.player);
            // client-only entity id, kept far below ids handed out by the server
            int id = Integer.MIN_VALUE + 33;
            // Walks up from the start id past any taken id, so the anchor never replaces an
            // existing entity.
            while (world.getEntity(id) != null) {
                id++;
            }
            anchor.setId(id);
            // With culling off, the anchor is drawn even though it has no real bounds near the
            // effects it draws.
            anchor.noCulling = true;
            anchor.setPos(observer.getEyePosition());
            // Syncing the old position keeps the first frame from interpolating in from the
            // origin.
            anchor.setOldPosAndRot();
            world.addEntity(anchor);
            // If the level did not keep the entity under this id, the anchor is dropped and the
            // next tick tries again.
            if (world.getEntity(id) != anchor) {
                anchor = null;
                return;
            }
        }
        anchor.setPos(observer.getEyePosition());
    }

    static boolean isAnchor(ElementalEffect entity) {
        return entity == anchor;
    }

    /**
     * A null frustum counts as everything visible.
     */
    static boolean visible(Frustum frustum, AABB bounds) {
        return frustum == null || frustum.isVisible(bounds);
    }

    static void render(ElementalEffect entity, float partial, PoseStack pose,
                       MultiBufferSource buffers, Frustum frustum) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        CastingHands.worldProjection();
        Vec3 eye = camera.getPosition();
        Vec3 base = ElementalEffectRenderer.renderedPosition(entity, partial);
        long tick = world.getGameTime();
        Quaternionf rotation = camera.rotation();
        pose.pushPose();
        try {
            // Moves the pose from the anchor's rendered position to the camera eye, so each effect
            // below only needs its own offset from the eye.
            pose.translate(eye.x - base.x, eye.y - base.y, eye.z - base.z);
            for (StreamWake wake : StreamWake.current(tick)) {
                ElementalStreamNetwork.Stream stream = wake.stream;
                // Only wakes that are still running are resampled; ended wakes keep their last
                // frame.
                if (wake.end < 0L) {
                    wake.frame = sample(stream, mc, camera, partial);
                    if (stream.element() == 4 && mc.level.getEntity(stream.ownerId()) instanceof LivingEntity actor
                            && actor.getUUID().equals(stream.owner())) {
                        wake.secondPalm = CastingMotion.palm(actor, partial, camera, true)
                            .subtract(wake.frame.origin());
                    }
                }
                ElementalStream.Frame frame = wake.frame;
                // Effects farther than 304 blocks, or whose origin-to-tip box grown by 4 is
                // off-screen, are skipped.
                if (frame.origin().distanceToSqr(eye) > 304.0 * 304.0
                        || !visible(frustum, new AABB(frame.origin(), frame.tip()).inflate(4.0))) {
                    continue;
                }
                pose.pushPose();
                try {
                    Vec3 offset = frame.origin().subtract(eye);
                    pose.translate(offset.x, offset.y, offset.z);
                    double time = tick + partial;
                    double fade = wake.decay(time);
                    double head = wake.head(time);
                    // For element 4, age freezes at the end tick, so the discharge stops animating
                    // while it fades.
                    double age = (stream.element() == 4 && wake.end >= 0L
                        ? wake.end : time) - wake.start;
                    ElementalScene scene = ElementalSetPieces.scene(pose, buffers, rotation,
                        age, stream.owner().hashCode());
                    if (stream.element() == 4) {
                        // Element 4 draws a solid discharge, then a glow pass whose strength falls
                        // with the square of the fade.
                        scene.discharge(frame.delta().scale(head), wake.secondPalm,
                            1.0 - fade, false);
                        ElementalSetPieces.emission(pose, buffers, rotation, age,
                                stream.owner().hashCode())
                            .discharge(frame.delta().scale(head), wake.secondPalm,
                                (1.0 - fade) * (1.0 - fade), true);
                    } else {
                        scene.stream(stream.element(), frame.delta(), fade * head,
                            head, 1.0 - fade);
                        // Water (element 1) splashes at the tip only once the head has arrived and
                        // the beam is shorter than 47.8; splash size grows with length, capped at
                        // 1.4.
                        if (stream.element() == 1 && head >= 0.99 && frame.delta().length() < 47.8) {
                            scene.splash(frame.delta(), frame.delta().normalize(),
                                Math.min(1.4, 0.18 + frame.delta().length() * 0.062) * (1.0 - fade));
                        }
                        if (wake.end >= 0L && stream.element() == 1) {
                            scene.drainingDrops(frame.delta(), fade, head);
                        }
                    }
                } finally {
                    pose.popPose();
                }
            }
            for (FlameCast cast : FlameCast.current(tick)) {
                // A stopped cast reuses its stored frame; a live one is resampled and saved by
                // drawAt for when it stops.
                ElementalStream.Frame frame = cast.stopped >= 0L ? cast.frame
                    : sample(cast.stream, mc, camera, partial);
                if (cast.stopped < 0L) {
                    cast.drawAt(frame, tick);
                }
                if (frame.origin().distanceToSqr(eye) > 304.0 * 304.0
                        || !visible(frustum, new AABB(frame.origin(), frame.tip()).inflate(4.0))) {
                    continue;
                }
                pose.pushPose();
                try {
                    Vec3 offset = frame.origin().subtract(eye);
                    pose.translate(offset.x, offset.y, offset.z);
                    double age = tick + partial - cast.started;
                    // tail is 0 while casting and follows FlamePlume.cutoff from the stop tick
                    // onward.
                    double tail = cast.stopped < 0L ? 0.0
                        : FlamePlume.cutoff(tick + partial - cast.stopped);
                    ElementalScene scene = ElementalSetPieces.scene(pose, buffers,
                        rotation, age, cast.seed);
                    scene.stream(0, frame.delta(), tail,
                        FlamePlume.front(age, frame.delta().length()), 1.0 - tail);
                    FlamePlume.render(cast, frame.delta(), tick + partial,
                        scene.right, scene.up, pose, buffers);
                } finally {
                    pose.popPose();
                }
            }
            // These draw inside the outer eye-relative pose, as the streams do.
            ChargeStormEffects.render(pose, buffers, camera, frustum, partial);
            RagnarokStrikeVisuals.render(pose, buffers, camera, frustum, partial);
        } finally {
            pose.popPose();
        }
    }

    private static ElementalStream.Frame sample(ElementalStreamNetwork.Stream stream,
                                                Minecraft mc, Camera camera,
                                                float partial) {
        // Falls back to the network start and delta when the owner is not loaded or its UUID does
        // not match.
        ElementalStream.Frame frame = new ElementalStream.Frame(
            stream.start(), stream.delta());
        Entity owner = mc.level.getEntity(stream.ownerId());
        if (owner instanceof LivingEntity living
            && living.getUUID().equals(stream.owner())) {
            if (living == mc.player) {
                // In first person the local beam is traced from the camera along the look vector,
                // so it hits what the crosshair shows.
                if (mc.options.getCameraType().isFirstPerson()
                    && camera.getEntity() == living) {
                    Vector3f look = camera.getLookVector();
                    frame = ElementalStream.trace(living.level(), living,
                        camera.getPosition(), new Vec3(look.x, look.y, look.z));
                } else {
                    frame = ElementalStream.sample(living, partial);
                }
            } else {
                Vec3 hand = ElementalStream.hand(living.getEyePosition(partial),
                    living.getViewVector(partial));
                // Other casters keep the networked tip and move only the origin to their hand.
                frame = new ElementalStream.Frame(hand, frame.tip().subtract(hand));
            }
            Vec3 palm = CastingMotion.palm(living, partial, camera);
            // The origin is moved to the animated palm with the tip unchanged, so the beam still
            // ends at the same point.
            frame = new ElementalStream.Frame(palm, frame.tip().subtract(palm));
        }
        return frame;
    }

    private ElementalWorldEffects() {
    }
}
