/*
 * Drives client-side elemental sounds from the client tick. Looping sounds are kept in a map by
 * string key: one per streaming owner and element, an extra wall loop for flame streams, one per
 * visible tornado funnel, and one for the local charge preview. Each tick, the loop method
 * refreshes or starts the keyed sound, and a Loop fades itself out once it has not been refreshed
 * for more than 3 game ticks. Impact effects play a one-shot sound once while they stay visible. A
 * change of client level stops every loop and clears all state.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ChargePreview;
import com.pribefen.tensuraevolution.core.ElementalStream;
import com.pribefen.tensuraevolution.entity.AirProjectile;
import com.pribefen.tensuraevolution.entity.ElementalEffect;
import com.pribefen.tensuraevolution.network.ElementalStreamNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class ElementalAudio {
    /**
     * Level that the current loops and heard set belong to; tick compares it with the client
     * level, and each Loop stops itself once they differ.
     */
    private static ClientLevel world;
    /**
     * Loop sounds by caller key, such as "s:" plus owner UUID and element; new entries are refused
     * once 48 exist.
     */
    private static final Map<String, Loop> loops = new HashMap<>();
    /**
     * UUIDs of impact effects whose sound has already been handled; pruned each tick to those
     * still in the render list.
     */
    private static final Set<UUID> heard = new HashSet<>();

    /**
     * Maps an element index to the sound name fragment; any value outside 0 to 3 falls to
     * "lightning".
     */
    private static String name(int element) {
        return switch (element) {
            case 0 -> "fire";
            case 1 -> "water";
            case 2 -> "wind";
            case 3 -> "earth";
            default -> "lightning";
        };
    }

    /**
     * Builds a variable-range event named "elemental." plus the name in the tensurarpg namespace,
     * freshly on every call.
     */
    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(
                ResourceLocation.parse("tensurarpg:elemental." + name));
    }

    /**
     * One-shot cue at a point, skipped when there is no level, the game is paused, or the camera
     * is over 48 blocks away; pitch varies between 0.97 and 1.03.
     */
    static void flameCue(String sound, Vec3 origin, float volume) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.isPaused()) return;
        if (client.gameRenderer.getMainCamera().getPosition().distanceToSqr(origin) > 48 * 48) return;
        client.getSoundManager().play(new SimpleSoundInstance(event(sound), SoundSource.PLAYERS, volume,
                0.97F + client.level.random.nextFloat() * 0.06F, RandomSource.create(),
                origin.x, origin.y, origin.z));
    }

    /**
     * Stops every loop and forgets heard impacts and the tracked level; tick calls this whenever
     * the client level changes.
     */
    public static void clear() {
        for (Loop sound : loops.values()) {
            sound.finish();
            Minecraft.getInstance().getSoundManager().stop(sound);
        }
        loops.clear();
        heard.clear();
        world = null;
    }

    /**
     * Closest point to the listener on the segment from origin to origin plus delta, found by
     * projecting and clamping to 0..1; a segment shorter than 0.01 returns origin. With origin
     * (0,0,0), delta (10,0,0) and listener (4,3,0), along is 0.4 and the result is (4,0,0).
     */
    public static Vec3 nearest(Vec3 origin, Vec3 delta, Vec3 listener) {
        double lengthSquared = delta.lengthSqr();
        if (lengthSquared < 1.0E-4) return origin;
        double along = listener.subtract(origin).dot(delta) / lengthSquared;
        return origin.add(delta.scale(Math.max(0, Math.min(1, along))));
    }

    public static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        if (world != client.level) {
            clear();
            world = client.level;
        }
        if (world == null || client.isPaused()) return;
        Vec3 listener = client.gameRenderer.getMainCamera().getPosition();
        long now = world.getGameTime();
        // Drops loops that have stopped, by fading out or on a level change, so the same key can
        // start a fresh sound.
        loops.values().removeIf(AbstractTickableSoundInstance::isStopped);

        for (ElementalStreamNetwork.Stream stream : StreamVisuals.current()) {
            Entity owner = world.getEntity(stream.ownerId());
            // The live sample is used only when the owner entity is loaded, alive and has the
            // stream's UUID; otherwise the start and delta from the network stream stand in.
            ElementalStream.Frame frame = owner instanceof LivingEntity living
                    && living.isAlive() && living.getUUID().equals(stream.owner())
                    ? ElementalStream.sample(living, 1)
                    : new ElementalStream.Frame(stream.start(), stream.delta());
            Vec3 source = nearest(frame.origin(), frame.delta(), listener);
            // 4096 is 64 squared, so streams whose nearest point is over 64 blocks away stay
            // silent.
            if (source.distanceToSqr(listener) > 4096) continue;
            String key = "s:" + stream.owner() + ":" + stream.element();
            if (stream.element() == 0) {
                loop(key, "flame_flow", source, 0.73F, now);
                // The wall loop needs a local FlameCast for the owner, a tip within 32 blocks and
                // a surface normal at the tip; otherwise it is not refreshed and fades out.
                FlameCast local = FlameCast.active(stream.owner());
                if (local != null && frame.tip().distanceToSqr(listener) < 32 * 32
                        && local.surfaceNormal(world, frame) != null) {
                    loop(key + ":wall", "flame_surface", frame.tip(), 0.42F, now);
                }
            } else {
                loop(key, name(stream.element()) + "_loop", source, 0.65F, now);
            }
        }

        Set<UUID> visibleImpacts = new HashSet<>();
        int started = 0;
        for (Entity entity : world.entitiesForRendering()) {
            if (entity instanceof AirProjectile funnel
                    && funnel.kind() == 5) {
                // Place the sound at the funnel height nearest the listener, pulled toward its rim.
                double height = funnel.radius() * 2.1;
                // The sound sits at the listener's height above the funnel base, clamped between 0
                // and the lesser of 112 and 2.1 times the radius; with radius 20 and a listener 60
                // above, it sits at 42.
                Vec3 source = funnel.position().add(0, Math.max(0,
                                Math.min(Math.min(112, height), listener.y - funnel.getY())),
                        0);
                Vec3 horizontal = listener.subtract(source);
                double distance = Math.sqrt(horizontal.x * horizontal.x
                        + horizontal.z * horizontal.z);
                // The source moves horizontally toward the listener by up to 0.6 radius, but never
                // past the listener; a listener straight above is not shifted.
                double offset = funnel.radius() * 0.6;
                if (distance > 0.001) {
                    source = source.add(horizontal.x / distance * Math.min(offset, distance), 0,
                            horizontal.z / distance * Math.min(offset, distance));
                }
                if (source.distanceToSqr(listener) < 128 * 128) {
                    loop("t:" + funnel.getUUID(), "tornado_loop", source, 0.9F, now);
                }
            }
            // Only effect modes 1 and 5 get an impact sound.
            if (!(entity instanceof ElementalEffect burst)
                    || (burst.mode() != 1 && burst.mode() != 5)) continue;
            visibleImpacts.add(burst.getUUID());
            // heard.add is false for an effect already handled, so each impact is tried once while
            // it stays visible; those 80 or more blocks away are skipped without being marked
            // heard.
            if (!heard.add(burst.getUUID()) || burst.position().distanceToSqr(listener) >= 80 * 80) continue;
            // At most eight impacts start per tick; later ones are still marked heard and stay
            // silent. Volume is 0.35 plus 0.02 per size, capped at 0.9, so size 10 gives 0.55.
            if (started++ < 8) client.getSoundManager().play(new SimpleSoundInstance(
                    event(name(burst.element()) + "_impact"), SoundSource.PLAYERS,
                    Math.min(0.9F, 0.35F + burst.size() * 0.02F),
                    0.94F + world.random.nextFloat() * 0.12F, RandomSource.create(),
                    burst.getX(), burst.getY(), burst.getZ()));
        }
        // Forgets effects that left the render list, so the set stays small; an effect that
        // returns to it would be heard again.
        heard.retainAll(visibleImpacts);

        // The charge loop follows the player's eyes, rising from 0.14 to 0.26 as the charge ticks
        // reach the maximum.
        ChargePreview charge = ChargePreviewDisplay.current();
        if (charge != null && client.player != null) {
            loop("charge", name(charge.element()) + "_loop", client.player.getEyePosition(),
                    0.14F + 0.12F * Math.min(1, charge.ticks() / (float) ChargePreview.MAX_TICKS), now);
        }
    }

    /**
     * A key whose sound id changed has its old loop stopped and replaced; the new one starts near
     * silent and fades up as its target is applied.
     */
    private static void loop(String key, String id, Vec3 source, float target, long now) {
        Minecraft client = Minecraft.getInstance();
        Loop sound = loops.get(key);
        if (sound != null && !sound.id.equals(id)) {
            sound.finish();
            client.getSoundManager().stop(sound);
            loops.remove(key);
            sound = null;
        }
        if (sound == null) {
            if (loops.size() >= 48) return;
            sound = new Loop(id, source, target, now);
            loops.put(key, sound);
            client.getSoundManager().play(sound);
        }
        sound.update(source, target, now);
    }

    private ElementalAudio() {
    }

    /**
     * Looping positional sound whose volume eases toward a target each tick; a missed refresh
     * turns the target to zero until the sound stops.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        private final String id;
        private long refreshed;
        private float target;

        Loop(String id, Vec3 source, float target, long now) {
            // Tornado loops play under the weather category, all others under players.
            super(event(id), id.equals("tornado_loop") ? SoundSource.WEATHER : SoundSource.PLAYERS,
                    RandomSource.create());
            this.id = id;
            looping = true;
            delay = 0;
            relative = false;
            // Starts near silent and fades in through the envelope.
            volume = 0.05F;
            update(source, target, now);
        }

        void update(Vec3 source, float loudness, long now) {
            // The first update snaps to the source; later updates move 45 percent of the way
            // toward it, which smooths jumps in a moving source.
            if (refreshed == 0) {
                x = source.x;
                y = source.y;
                z = source.z;
            } else {
                x += (source.x - x) * 0.45;
                y += (source.y - y) * 0.45;
                z += (source.z - z) * 0.45;
            }
            target = loudness;
            refreshed = now;
        }

        void finish() {
            stop();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            Minecraft client = Minecraft.getInstance();
            if (client.level != world || world == null) {
                stop();
                return;
            }
            if (client.isPaused()) return;
            // Refreshed at tick 100 and now 104, the gap of 4 exceeds 3, so the loop heads to
            // silence.
            float wanted = world.getGameTime() - refreshed > 3 ? 0 : target;
            volume = ElementalLoopEnvelope.next(volume, wanted);
            // Stops once it is fading out and the volume has dropped below 0.005.
            if (wanted == 0 && volume < 0.005F) stop();
        }
    }
}
