// Stand-in for the host: a ray test from one point to another, with what it stops at.
package net.minecraft.world.level;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = context;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    public CollisionContext getCollisionContext() { return collisionContext; }

    /** Whether the ray stops in a block holding this state (blocks are full cubes here). */
    public boolean stopsAt(BlockState state) {
        // COLLIDER and FALLDAMAGE_RESETTING both fall back on blocksMotion; the game uses the
        // collision shape, and FALLDAMAGE_RESETTING only stops at blocks tagged to reset fall
        // damage.
        if (block != Block.NONE && !state.isAir() && (block == Block.OUTLINE || block == Block.VISUAL || state.blocksMotion())) return true;
        return fluid.canPick(state.getFluidState());
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING, NONE
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> state.is(FluidTags.WATER);
            };
        }
    }
}
