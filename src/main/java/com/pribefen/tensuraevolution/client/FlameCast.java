package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ElementalStream;
import com.pribefen.tensuraevolution.network.ElementalStreamNetwork;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Client-side state of a flame stream per caster; a cast is released when its
 * packets stop for more than 30 ticks and dropped after its tail has faded.
 */
final class FlameCast {
    /**
     * Ticks a released cast stays listed while its tail fades before current removes it.
     */
    static final int TAIL = 9;

    final long started;
    final int seed;
    ElementalStreamNetwork.Stream stream;
    ElementalStream.Frame frame;
    ElementalStream.Frame lastDrawn;
    long lastDrawTick = Long.MIN_VALUE;
    /**
     * Insertion order makes the first key the oldest entry, which is evicted at the 256 cap.
     */
    private static final Map<UUID, FlameCast> casts = new LinkedHashMap<>();
    long lastPacket;
    /**
     * -1 means still active. Any value of 0 or more is the release tick.
     */
    long stopped = -1L;

    FlameCast(ElementalStreamNetwork.Stream stream, long now) {
        this.started = now;
        // floorMod keeps the seed in 0..996 even for negative hash codes, stable per owner.
        this.seed = Math.floorMod(stream.owner().hashCode(), 997);
        update(stream, now);
    }

    private void update(ElementalStreamNetwork.Stream next, long now) {
        stream = next;
        lastPacket = now;
        frame = new ElementalStream.Frame(next.start(), next.delta());
    }

    static void clear() { casts.clear(); }

    static void receive(ElementalStreamNetwork.Stream stream, boolean active, ClientLevel level) {
        long now = level.getGameTime();
        FlameCast cast = casts.get(stream.owner());
        if (!active) {
            if (cast != null) cast.release(now);
            return;
        }
        // A released cast, or one silent for over 30 ticks, is replaced by a fresh one. This
        // restarts the timing and plays the ignite cue again.
        if (cast == null || cast.stopped >= 0L || now - cast.lastPacket > 30L) {
            // Evicts only when adding a new owner. Replacing an existing key does not grow the
            // map.
            if (casts.size() >= 256 && cast == null) casts.remove(casts.keySet().iterator().next());
            cast = new FlameCast(stream, now);
            casts.put(stream.owner(), cast);
            ElementalAudio.flameCue("flame_ignite", stream.start(), 0.72f);
        } else cast.update(stream, now);
    }

    static Collection<FlameCast> current(long now) {
        for (FlameCast cast : casts.values()) {
            // Casts whose packets stopped are released here, even without an inactive packet.
            if (cast.stopped < 0L && now - cast.lastPacket > 30L) cast.release(now);
        }
        casts.values().removeIf(cast -> cast.stopped >= 0L && now - cast.stopped >= TAIL);
        return casts.values();
    }

    void drawAt(ElementalStream.Frame current, long now) {
        lastDrawn = current;
        lastDrawTick = now;
    }

    private void release(long now) {
        // Releasing twice keeps the first stop tick and plays the cue once.
        if (stopped >= 0L) return;
        stopped = now;
        // Keep the most recently drawn frame if it was drawn within the last two ticks.
        if (lastDrawn != null && now - lastDrawTick <= 2L) frame = lastDrawn;
        ElementalAudio.flameCue("flame_release", frame.origin(), 0.53f);
    }

    static FlameCast active(UUID owner) {
        FlameCast cast = casts.get(owner);
        return cast != null && cast.stopped < 0L ? cast : null;
    }

    private long surfaceTick = Long.MIN_VALUE;
    Vec3 surfacePoint;
    Vec3 normal;

    /**
     * Returns the normal of the block face at the stream's tip once the flame front
     * has reached it, or null; probed at most once per game tick.
     */
    Vec3 surfaceNormal(ClientLevel level, ElementalStream.Frame current) {
        long tick = level.getGameTime();
        if (surfaceTick != tick) {
            surfaceTick = tick;
            surfacePoint = current.tip();
            // No probe until the flame front value reaches 1.0, so normal stays null before then.
            normal = FlamePlume.front(tick - started, current.delta().length()) < 1.0 ? null
                    : probe(level, current);
        }
        return normal;
    }

    private static Vec3 probe(ClientLevel level, ElementalStream.Frame frame) {
        double length = frame.delta().length();
        // Zero length has no direction, and lengths beyond 48.01 are not probed.
        if (length < 0.01 || length > 48.01) return null;
        Vec3 direction = frame.delta().scale(1.0 / length);
        // Ray from just before the tip to just past it, so a hit at the tip registers.
        Vec3 from = frame.tip().subtract(direction.scale(Math.min(0.16, length)));
        Vec3 to = frame.tip().add(direction.scale(0.07));
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A hit counts only within about 0.055 of the tip; 0.003 is the squared distance. The
        // result is the face's unit normal.
        return hit.getType() == HitResult.Type.BLOCK
                && hit.getLocation().distanceToSqr(frame.tip()) < 0.003
                ? Vec3.atLowerCornerOf(hit.getDirection().getNormal()) : null;
    }
}
