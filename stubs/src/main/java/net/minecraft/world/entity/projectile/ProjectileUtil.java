// Stand-in for the host: picks the nearest entity whose box a line crosses.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 point = null;
        for (Entity candidate : shooter.level().getEntities(shooter, box, filter)) {
            // The box is not grown by the pick radius, and the game also treats entities sharing
            // the shooter's vehicle apart.
            AABB bounds = candidate.getBoundingBox();
            Optional<Vec3> clip = bounds.clip(start, end);
            if (bounds.contains(start)) {
                if (best >= 0.0) {
                    hit = candidate;
                    point = clip.orElse(start);
                    best = 0.0;
                }
            } else if (clip.isPresent() && start.distanceToSqr(clip.get()) < best) {
                hit = candidate;
                point = clip.get();
                best = start.distanceToSqr(point);
            }
        }
        return hit == null ? null : new EntityHitResult(hit, point);
    }
}
