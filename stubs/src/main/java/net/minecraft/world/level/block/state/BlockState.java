// Stand-in for the host: a block with its property values (interned per block).
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public Holder<Block> getBlockHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(block); }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }

    public boolean is(Holder<Block> holder) { return holder.value() == block; }

    public boolean isAir() { return block.isAirBlock(); }

    public boolean hasBlockEntity() { return block.hasBlockEntity(); }

    public FluidState getFluidState() { return block.fluid().defaultFluidState(); }

    public boolean liquid() { return !getFluidState().isEmpty(); }

    public boolean blocksMotion() { return block.hasCollision(); }

    public boolean isSolid() { return block.hasCollision(); }

    public boolean canBeReplaced() { return isAir() || liquid(); }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.defaultDestroyTime(); }

    public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) { return block.getExplosionResistance(); }

    /**
     * Always true, while the game asks the block, so a poppy on stone would fail there.
     */
    public boolean canSurvive(LevelReader level, BlockPos pos) { return true; }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.hasCollision() ? Shapes.block() : Shapes.empty(); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return getCollisionShape(level, pos); }

    /**
     * A full cube for every block that is not air, while the game gives each block its own shape.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return isAir() ? Shapes.empty() : Shapes.block(); }

    /** The explosion takes the block away (no drops here). */
    public void onExplosionHit(ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> drops) {
        if (!isAir() && explosion.getBlockInteraction() != Explosion.BlockInteraction.KEEP)
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property + " on " + block);
        return (T) value;
    }

    /**
     * A value outside the property's possible values is accepted here; the game throws
     * IllegalArgumentException for it.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property + " on " + block);
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return block.stateWith(next);
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
