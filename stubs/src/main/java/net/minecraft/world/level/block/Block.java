// Stand-in for the host: a block kind with a few plain properties and its interned states.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public class Block {
    private final Properties properties;
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    public Block(Properties properties) {
        this.properties = properties;
    }

    protected <T extends Comparable<T>> void addProperty(Property<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
    }

    /** The one state instance for these property values, so states compare by identity as well. */
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    public BlockState defaultBlockState() { return stateWith(defaults); }

    public float defaultDestroyTime() { return properties.destroyTime; }

    public float getExplosionResistance() { return properties.explosionResistance; }

    public boolean hasCollision() { return properties.hasCollision; }

    public boolean isAirBlock() { return properties.air; }

    public Fluid fluid() { return properties.fluid; }

    public boolean hasBlockEntity() { return properties.blockEntity; }

    /**
     * Looks the holder up by registry key, so a block not yet registered throws here; the game's
     * block carries its own holder from construction.
     */
    public Holder.Reference<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.getHolder(BuiltInRegistries.BLOCK.getKey(this)).orElseThrow();
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }

    /**
     * The broken block's loot (its table blocks/ID) where it stood: posts the drops event, and unless
     * it is cancelled adds the items to the level. Returns what dropped.
     */
    public static List<ItemEntity> dropResources(BlockState state, ServerLevel level, BlockPos pos, Entity breaker) {
        List<ItemEntity> drops = LootTable.drops(BuiltInRegistries.BLOCK.getKey(state.getBlock()).withPrefix("blocks/"), level, Vec3.atCenterOf(pos));
        if (NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, state, drops, breaker)).isCanceled()) return List.of();
        drops.forEach(level::addFreshEntity);
        return drops;
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean air;
        boolean blockEntity;
        Fluid fluid = Fluids.EMPTY;

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0, explosionResistance);
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties noCollission() {
            hasCollision = false;
            return this;
        }

        public Properties air() {
            air = true;
            hasCollision = false;
            return this;
        }

        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            hasCollision = false;
            return this;
        }

        public Properties blockEntity() {
            blockEntity = true;
            return this;
        }
    }
}
