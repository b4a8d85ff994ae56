/*
 * Animates spell-casting gestures on the client. `packet` and `cue` record a timed cue for each
 * caster UUID in the current level. `gesture` turns a cue into a `Gesture` whose weight fades in
 * from the start and fades out after expiry. `wrist` and `direction` turn the gesture into hand
 * offsets and arm directions, which `animate` applies to the player model. `palm` gives a
 * world-space hand point, and `launchOffset` uses it to pull a new projectile's drawn position
 * toward that hand. The cue map and its level are shared static state, and both are cleared
 * whenever the client level changes.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ElementalStream;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CastingMotion {
    /**
     * The code relies on the numeric order of these kinds: kinds up to CHARGE are sustained and
     * keep their start on repeat, kinds from SHOT up get the faster attack, and kinds below SHOT
     * give no launch offset.
     */
    public static final int STREAM = 0, CHARGE = 1, SHOT = 2, VOLLEY = 3,
            WARD = 4, FIELD = 5, RELEASE = 6;

    /**
     * Start and expiry are game ticks. Deactivating a cue moves its expiry to the current tick,
     * which starts the 6-tick fade-out.
     */
    private record Cue(int element, int gesture, long start, long expires) {
    }

    /**
     * Age is in ticks since the cue started, including the partial tick. Weight is the 0..1 blend
     * between the resting pose and the gesture pose.
     */
    record Gesture(int element, int kind, double age, double weight) {
    }

    /**
     * Insertion order lets `cue` evict the earliest-inserted caster once 256 entries exist.
     * Re-putting an existing key keeps its position.
     */
    private static final Map<UUID, Cue> cues = new LinkedHashMap<>();
    private static ClientLevel world;

    static void clear() {
        world = null;
        cues.clear();
    }

    /**
     * Switching level drops every cue. An inactive signal only cuts short a live cue with the same
     * element and kind, keeping its start. An active STREAM or CHARGE that repeats a live matching
     * cue keeps its original start, so the fade-in does not restart. Cues last 30 ticks for
     * STREAM, 13 for CHARGE and 6 for other kinds, so sustained casts need repeated packets. For
     * example, a CHARGE cued at tick 100 expires at tick 113.
     */
    static void cue(ClientLevel level, UUID owner, int element, int kind, boolean active) {
        if (world != level) {
            cues.clear();
            world = level;
        }
        long now = level.getGameTime();
        Cue old = cues.get(owner);
        if (!active) {
            if (old != null && old.element == element && old.gesture == kind && old.expires > now) {
                cues.put(owner, new Cue(element, kind, old.start, now));
            }
            return;
        }
        boolean repeat = kind <= CHARGE && old != null && old.element == element
                && old.gesture == kind && old.expires > now;
        // Eviction happens only when a new caster is added. Updating an existing caster never
        // shrinks the map.
        if (cues.size() >= 256 && old == null) {
            cues.remove(cues.keySet().iterator().next());
        }
        cues.put(owner, new Cue(element, kind, repeat ? old.start : now,
                now + (kind == STREAM ? 30 : kind == CHARGE ? 13 : 6)));
    }

    /**
     * Packets are ignored when there is no level or when the packet names another dimension.
     */
    public static void packet(ResourceLocation dim, UUID owner, int element, int kind,
                               boolean on) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.dimension().location().equals(dim)) {
            cue(level, owner, element, kind, on);
        }
    }

    /**
     * Returns null for entities outside the tracked level, dead entities and spectators.
     */
    static Gesture gesture(LivingEntity entity, float partial) {
        if (world != null && world != Minecraft.getInstance().level) clear();
        if (entity.level() != world || !entity.isAlive() || entity.isSpectator()) {
            return null;
        }
        Cue c = cues.get(entity.getUUID());
        if (c == null) return null;
        double time = world.getGameTime() + partial;
        double age = time - c.start;
        // Stays at 1 until expiry, then falls linearly over 6 ticks. For example, 3 ticks past
        // expiry gives 0.5. At 0 the cue is removed and null is returned.
        double remaining = 1.0 - Math.clamp((time - c.expires) / 6.0, 0.0, 1.0);
        if (remaining <= 0) {
            cues.remove(entity.getUUID());
            return null;
        }
        // RELEASE starts at full strength. SHOT and higher kinds ramp up over 1.8 ticks, while
        // STREAM and CHARGE ramp up over 4 ticks, each with a 0.35-tick head start. For example, a
        // CHARGE at age 1.65 gives (1.65+0.35)/4 = 0.5. The final weight is the product of the
        // smoothed attack and the smoothed remaining fade.
        double attack = c.gesture == RELEASE ? 1.0
                : Math.clamp((age + 0.35) / (c.gesture >= SHOT ? 1.8 : 4.0), 0.0, 1.0);
        return new Gesture(c.element, c.gesture, age, smooth(attack) * smooth(remaining));
    }

    /**
     * Smoothstep: maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so blends ease
     * in and out.
     */
    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Decides by kind and element number whether the off hand is posed as well as the main hand.
     */
    static boolean support(Gesture g) {
        return (g.kind == CHARGE && g.element != 2)
                || (g.kind == STREAM && (g.element == 0 || g.element == 4))
                || g.kind == VOLLEY || g.kind == WARD || g.kind == FIELD
                || (g.kind == RELEASE && g.element != 2);
    }

    /**
     * Builds a view-relative hand offset: x points toward the caster's side (flipped by `sign`), y
     * points up, and negative z points forward. `breath` adds a slow sine sway based on age. The
     * support hand starts further out, at x .39 instead of .32.
     */
    static Vec3 wrist(Gesture g, int sign, boolean support) {
        double phase = g.age;
        double breath = Math.sin(phase * 0.17);
        double x = support ? .39 : .32, y = -.27, z = -.63;
        if (g.kind == CHARGE) {
            if (g.element == 2) {
                x = .36; y = -.29 + .009 * breath; z = -.68;
            } else if (g.element == 1) {
                x = .39; y = -.34 + .022 * breath; z = -.53;
            } else {
                x = .47; y = .15 + .026 * breath; z = -.53;
            }
        } else if (g.kind == STREAM) {
            switch (g.element) {
                case 0 -> {
                    y = support ? -.36 : -.25;
                    z = support ? -.44 : -.66;
                }
                case 1 -> {
                    y += .018 * Math.sin(phase * .42);
                    x += .018 * breath;
                }
                case 2 -> {
                    x += .052 * Math.sin(phase * .22);
                    y += .034 * Math.cos(phase * .22);
                }
                case 4 -> {
                    x = .32 + .014 * Math.sin(phase * 2.0);
                    y += .012 * Math.cos(phase * 1.7);
                }
                default -> {
                }
            }
        } else if (g.kind == RELEASE) {
            // The release motion eases from the charge pose to the thrown pose over 5 ticks.
            double t = smooth(Math.clamp(phase / 5.0, 0.0, 1.0));
            x = .36 - .09 * t;
            z = -.52 - .25 * t;
            y = (g.element == 2 ? -.28 : g.element == 1 ? -.36 : .16) * (1 - t)
                    + t * (g.element == 1 ? -.47 : -.24);
        } else if (g.kind == WARD || g.kind == FIELD) {
            // The sweep rises and falls as a half sine over 10 ticks: it peaks at age 5 and is
            // back at 0 from age 10 on.
            double sweep = Math.sin(Math.PI * Math.min(1.0, phase / 10.0));
            if (g.kind == WARD) {
                x = .43 - .31 * sweep;
                y = -.37 + .19 * sweep;
                z = -.42;
            } else {
                x = .24 + .22 * sweep;
                y = -.18 - .18 * sweep;
                z = -.52 - .12 * sweep;
            }
        } else {
            // SHOT and VOLLEY use a Gaussian kick that peaks at age 2.5 and has almost died out by
            // about age 7.
            double kick = Math.exp(-Math.pow((phase - 2.5) / 2.2, 2.0));
            if (g.element == 2) {
                x += .15 * Math.cos(Math.min(1.0, phase / 5.0) * Math.PI);
                y += .11 * kick;
            } else if (g.element == 4) {
                y += .28 * kick;
            } else {
                z -= .14 * kick;
                y += .08 * kick;
                x += g.element == 3 ? .06 : 0;
            }
        }
        return new Vec3(x * sign, y, z);
    }

    /**
     * Gives +1 when the chosen hand is on the right, otherwise -1. `other` selects the off hand,
     * so the sign flips.
     */
    private static int sign(LivingEntity e, boolean other) {
        return (e.getMainArm() == HumanoidArm.RIGHT ? 1 : -1) * (other ? -1 : 1);
    }

    /**
     * Blends from a lowered resting hand at (±.53, -.53, -.35) toward the gesture offset, so a
     * weight of 0 leaves the hand at rest.
     */
    static Vec3 viewWrist(LivingEntity e, Gesture g, boolean other) {
        int sign = sign(e, other);
        return new Vec3(sign * .53, -.53, -.35)
                .lerp(wrist(g, sign, other), g.weight);
    }

    /**
     * Returns the horizontal unit vector to the body's right. For example, yaw 0 gives (-1, 0, 0).
     */
    private static Vec3 bodyRight(float yaw) {
        double a = yaw * Math.PI / 180.0;
        return new Vec3(-Math.cos(a), 0, -Math.sin(a));
    }

    private static Vec3 armDirection(LivingEntity e, Gesture g, float partial, boolean other) {
        return direction(g, sign(e, other), other, e.getViewVector(partial),
                bodyRight(e.getViewYRot(partial)));
    }

    /**
     * Expresses the wrist offset in the forward/right/up basis. Subtracting the .29 side shift and
     * adding .23 height makes the vector run from the shoulder to the hand. A CHARGE whose element
     * is not 2 ignores the wrist and uses a fixed direction: element 1 points mostly down (-.65),
     * while other elements point mostly up (1.0).
     */
    static Vec3 direction(Gesture g, int side, boolean other, Vec3 forward, Vec3 right) {
        Vec3 hand = wrist(g, side, other);
        Vec3 up = right.cross(forward).normalize();
        if (g.kind == CHARGE && g.element != 2) {
            double h = g.element == 1 ? -.65 : 1.0;
            return right.scale(side * .32).add(forward.scale(.24)).add(0, h, 0).normalize();
        }
        return forward.scale(-hand.z)
                .add(right.scale(hand.x - side * .29))
                .add(up.scale(hand.y + .23))
                .normalize();
    }

    static Vec3 palm(LivingEntity e, float partial, Camera camera) {
        return palm(e, partial, camera, false);
    }

    /**
     * When no gesture is active, falls back to an element-2 CHARGE at full weight. In first
     * person, the view-space wrist is rotated by the camera orientation and added to the camera
     * position. Otherwise, the shoulder sits .24 below the eyes and .30 to the side. The palm is
     * then .63 along a direction blended from straight down toward the arm direction. Both
     * distances scale with the entity's scale.
     */
    static Vec3 palm(LivingEntity e, float partial, Camera camera, boolean other) {
        Gesture g = gesture(e, partial);
        if (g == null) g = new Gesture(2, CHARGE, 0, 1);
        if (camera.getEntity() == e && Minecraft.getInstance().options.getCameraType().isFirstPerson()) {
            Vec3 w = viewWrist(e, g, other);
            Vector3f v = new Vector3f((float) w.x, (float) w.y, (float) w.z)
                    .rotate(camera.rotation());
            return camera.getPosition().add(v.x, v.y, v.z);
        }
        float yaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
        double scale = e.getScale();
        int side = sign(e, other);
        Vec3 shoulder = e.getEyePosition(partial).add(0, -.24 * scale, 0)
                .add(bodyRight(yaw).scale(side * .30 * scale));
        return shoulder.add(new Vec3(0, -1, 0).lerp(armDirection(e, g, partial, other), g.weight)
                .normalize().scale(.63 * scale));
    }

    /**
     * Applies only during a projectile's first 3 ticks, and only when its living owner has a
     * gesture of kind SHOT or higher. The offset runs from the default `ElementalStream.hand`
     * point to the drawn palm and shrinks by smoothstep to zero at age 3. For example, at age 1.5
     * the factor is 0.5.
     */
    static Vec3 launchOffset(Projectile shot, float partial) {
        double age = shot.tickCount + partial;
        if (age >= 3.0 || !(shot.getOwner() instanceof LivingEntity owner)) {
            return Vec3.ZERO;
        }
        Gesture g = gesture(owner, partial);
        if (g == null || g.kind < SHOT) return Vec3.ZERO;
        Vec3 original = ElementalStream.hand(owner.getEyePosition(partial),
                owner.getViewVector(partial));
        Vec3 drawn = palm(owner, partial, Minecraft.getInstance().gameRenderer.getMainCamera());
        return drawn.subtract(original).scale(1.0 - smooth(age / 3.0));
    }

    public static void animate(PlayerModel<?> model, LivingEntity e, float age) {
        if (!(e instanceof Player)) return;
        // Recovers the partial tick from the animation age, clamped to 0..1.
        float partial = Math.clamp(age - e.tickCount, 0.0F, 1.0F);
        Gesture g = gesture(e, partial);
        if (g == null) return;
        // The body and leg brace is skipped while riding, swimming or flying with elytra. The arms
        // are still posed in those cases.
        if (!e.isPassenger() && !e.isSwimming() && !e.isFallFlying()) {
            brace(model, g, e.getMainArm() == HumanoidArm.RIGHT ? 1 : -1);
        }
        poseArm(model, e, g, partial, false);
        if (support(g)) poseArm(model, e, g, partial, true);
    }

    /**
     * Adds a weighted lean and twist to the body and swings the legs in opposite directions. The
     * jacket and pants layers copy their base parts afterwards so they stay aligned.
     */
    static void brace(PlayerModel<?> model, Gesture g, int side) {
        float weight = (float) g.weight;
        float lean = g.kind == CHARGE ? -.055F : g.kind == RELEASE ? .13F : .055F;
        float twist = g.kind == CHARGE && g.element == 2 ? .16F : g.kind == SHOT ? .12F : .065F;
        model.body.xRot += weight * lean;
        model.body.yRot += weight * side * twist;
        model.jacket.copyFrom(model.body);
        model.rightLeg.xRot += side * .075F * weight;
        model.leftLeg.xRot -= side * .075F * weight;
        model.rightPants.copyFrom(model.rightLeg);
        model.leftPants.copyFrom(model.leftLeg);
    }

    private static void poseArm(PlayerModel<?> model, LivingEntity e, Gesture g,
                                float partial, boolean other) {
        boolean right = sign(e, other) > 0;
        Vec3 lateral = bodyRight(Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot));
        rotateArm(model, right, armDirection(e, g, partial, other), lateral,
                (float) g.weight);
    }

    /**
     * Pitch comes from the vertical part of the direction: straight down gives 0 and horizontal
     * gives -π/2. Yaw comes from the parts along `lateral` and along `forward`, where `forward` is
     * `lateral` rotated 90° about the vertical axis. Each angle moves toward its target by weight
     * along the shortest wrapped difference (atan2 of sin and cos), so a weight of 1 lands exactly
     * on the target. Roll decays toward 0 by the same weight, and the sleeve then copies the arm.
     */
    static void rotateArm(PlayerModel<?> model, boolean right, Vec3 dir, Vec3 lateral,
                          float w) {
        ModelPart arm = right ? model.rightArm : model.leftArm;
        Vec3 forward = new Vec3(lateral.z, 0, -lateral.x);
        float pitch = (float) -Math.acos(Math.clamp(-dir.y, -1.0, 1.0));
        float yaw = (float) Math.atan2(dir.dot(lateral), dir.dot(forward));
        arm.xRot += w * (float) Math.atan2(Math.sin(pitch - arm.xRot), Math.cos(pitch - arm.xRot));
        arm.yRot += w * (float) Math.atan2(Math.sin(yaw - arm.yRot), Math.cos(yaw - arm.yRot));
        arm.zRot *= 1.0f - w;
        (right ? model.rightSleeve : model.leftSleeve).copyFrom(arm);
    }

    private CastingMotion() {
    }
}
