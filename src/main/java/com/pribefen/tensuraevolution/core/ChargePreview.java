/*
 * Holds a checked snapshot of a charging elemental attack: element index 0 to 4, charge ticks,
 * radius, duration, and one to three marker centers. `sample` builds it from an owner's position
 * or aim. `write` and `read` move it through a network buffer in the same field order. Both
 * `sample` and `read` end in the compact constructor, so every instance passes the same range
 * checks whatever its source.
 */
package com.pribefen.tensuraevolution.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public record ChargePreview(int element, int ticks, double radius, int duration,
        List<Vec3> centers) {
    public static final int MAX_TICKS = 9_600;

    public ChargePreview {
        // `List.copyOf` gives the record an unmodifiable list that later caller changes can't
        // reach, and it rejects null elements. The copy happens first so the checks below run on
        // the stored list.
        centers = List.copyOf(centers);
        // The element range 0 to 4 matches the `name` and `radius` switches. The radius must be
        // finite, above 0 and at most 960. The duration must lie in 0 to 12,000, and there must be
        // one to three centers.
        if (element < 0 || element > 4 || ticks < 0 || ticks > MAX_TICKS
                || !Double.isFinite(radius) || radius <= 0
                || radius > 960.0 || duration < 0 || duration > 12_000
                || centers.isEmpty() || centers.size() > 3) {
            throw new IllegalArgumentException("Invalid charge preview");
        }
        for (var p : centers) {
            // Each coordinate must be finite and no more than 30,000,000 from zero on its axis.
            if (!Double.isFinite(p.x) || !Double.isFinite(p.y)
                    || !Double.isFinite(p.z) || Math.abs(p.x) > 30_000_000
                    || Math.abs(p.y) > 30_000_000 || Math.abs(p.z) > 30_000_000) {
                throw new IllegalArgumentException("Invalid charge center");
            }
        }
    }

    public static String name(int element) {
        return switch (element) {
            case 0 -> "fire";
            case 1 -> "water";
            case 2 -> "air";
            case 3 -> "earth";
            case 4 -> "lightning";
            default -> throw new IllegalArgumentException("Invalid element");
        };
    }

    /**
     * Fire and water scale the rule radius by their config value over a fixed divisor, so a config
     * value equal to the divisor leaves it unchanged; for example, a fire value of 320 doubles it.
     */
    public static double radius(int element, int ticks) {
        return switch (element) {
            case 0 -> FireRules.radius(ticks) * FireConfig.NOVA_RADIUS.get() / 160.0;
            case 1 -> WaterRules.radius(ticks) * WaterConfig.AGE_RADIUS.get() / 192.0;
            case 2 -> AirRules.radius(ticks);
            case 3 -> EarthRules.radius(ticks);
            case 4 -> LightningRules.radius(ticks, LightningConfig.RADIUS.get());
            default -> throw new IllegalArgumentException("Invalid element");
        };
    }

    public static ChargePreview sample(LivingEntity owner, int element, int ticks) {
        double radius = radius(element, ticks);
        // Only lightning and air get a duration; the others use 0, which the constructor accepts.
        int duration = element == 4 ? LightningRules.duration(ticks)
                : element == 2 ? AirRules.duration(ticks) : 0;
        // Water and lightning centre on the owner. Fire, earth and air centre on an aimed hit
        // location, with reach 384, 256 and 128 respectively.
        Vec3 center = element == 1 || element == 4 ? owner.position()
                : AirSystem.aimLoaded(owner,
                        element == 0 ? 384
                                : element == 3 ? 256 : 128).getLocation();
        var out = new ArrayList<Vec3>();
        // Only air can produce more than one center, and its count must stay within 1 to 3 or the
        // constructor throws.
        int count = element == 2 ? AirRules.count(ticks) : 1;
        var look = owner.getLookAngle();
        // The side vector is the horizontal perpendicular of the look direction. When looking
        // almost straight up or down it doesn't come out as a unit vector, so the check falls back
        // to +X.
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
        if (side.lengthSqr() < 0.1) {
            side = new Vec3(1, 0, 0);
        }
        for (int n = 0; n < count; n++) {
            // The offsets are symmetric about the center: a count of 3 gives factors -1, 0 and 1,
            // and a count of 2 gives -0.5 and 0.5. With radius 4 the spacing is 5 blocks, giving
            // -5, 0 and +5.
            out.add(center.add(side.scale((n - (count - 1) / 2.0) * radius * 1.25)));
        }
        return new ChargePreview(element, ticks, radius, duration, out);
    }

    /**
     * The field order here must match `read` exactly, or every later field is misread.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(element);
        buf.writeVarInt(ticks);
        buf.writeDouble(radius);
        buf.writeVarInt(duration);
        buf.writeVarInt(centers.size());
        for (var p : centers) {
            buf.writeDouble(p.x);
            buf.writeDouble(p.y);
            buf.writeDouble(p.z);
        }
    }

    public static ChargePreview read(FriendlyByteBuf buf) {
        int element = buf.readVarInt();
        int ticks = buf.readVarInt();
        double radius = buf.readDouble();
        int duration = buf.readVarInt();
        int count = buf.readVarInt();
        // The count is checked before the loop so a bad value can't drive the reads. Every other
        // field is checked by the constructor.
        if (count < 1 || count > 3) {
            throw new IllegalArgumentException("Invalid marker count");
        }
        var centers = new ArrayList<Vec3>();
        for (int n = 0; n < count; n++) {
            centers.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }
        return new ChargePreview(element, ticks, radius, duration, centers);
    }
}
