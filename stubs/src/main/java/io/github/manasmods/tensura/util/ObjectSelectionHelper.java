// Stand-in for the host: what an entity is looking at, by a ray from its eyes.
package io.github.manasmods.tensura.util;

import java.util.Optional;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ObjectSelectionHelper {
    private ObjectSelectionHelper() {
    }

    public static LivingEntity getTargetingEntity(LivingEntity entity, double range, boolean includeAllies) {
        return getTargetingEntity(entity, range, includeAllies, false);
    }

    public static LivingEntity getTargetingEntity(LivingEntity entity, double range, boolean includeAllies,
            boolean requireSight) {
        return getTargetingEntity(LivingEntity.class, entity, range, 0.0D, includeAllies, requireSight, true);
    }

    public static <T extends Entity> T getTargetingEntity(Class<T> type, LivingEntity entity, double range,
            double radius, boolean includeAllies, boolean requireSight, boolean subclasses) {
        Vec3 eye = entity.getEyePosition();
        Vec3 end = eye.add(entity.getLookAngle().scale(range));
        double limit = eye.distanceToSqr(getPlayerPOVHitResult(entity.level(), entity, ClipContext.Fluid.NONE, range)
                .getLocation());
        AABB area = entity.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0D + radius);
        T best = null;
        for (T candidate : entity.level().getEntitiesOfClass(type, area, e -> e != entity && e.isAlive()
                && !e.isSpectator() && (subclasses || e.getClass() == type))) {
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(radius).clip(eye, end);
            if (hit.isEmpty() || eye.distanceToSqr(hit.get()) >= limit) continue;
            if (requireSight && !entity.hasLineOfSight(candidate)) continue;
            limit = eye.distanceToSqr(hit.get());
            best = candidate;
        }
        return best;
    }

    public static BlockHitResult getPlayerPOVHitResult(Level level, Entity entity, ClipContext.Fluid fluid,
            double range) {
        Vec3 eye = entity.getEyePosition();
        Vec3 end = eye.add(entity.getLookAngle().scale(range));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, fluid, entity));
    }
}
