// Stand-in for the host: an explosion's data (centre, radius, source, the blocks it would blow).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    /**
     * Empty unless callers add; the game fills it when exploding.
     */
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    /** Share of the entity exposed to the blast; nothing here blocks rays, so all of it. */
    public static float getSeenPercent(Vec3 center, Entity entity) { return 1.0F; }

    public List<BlockPos> getToBlow() { return toBlow; }

    public void clearToBlow() { toBlow.clear(); }

    public Level level() { return level; }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public boolean fire() { return fire; }

    public BlockInteraction getBlockInteraction() { return blockInteraction; }

    public boolean interactsWithBlocks() { return blockInteraction != BlockInteraction.KEEP; }

    public Entity getDirectSourceEntity() { return source; }

    /**
     * Only a living source counts; the game also traces TNT and projectiles back to the living
     * entity behind them.
     */
    public LivingEntity getIndirectSourceEntity() { return source instanceof LivingEntity living ? living : null; }

    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
    }
}
