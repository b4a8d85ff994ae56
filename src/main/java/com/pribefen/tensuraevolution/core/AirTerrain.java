/*
 * Plans terrain carving for an air ability. columns orders the horizontal offsets inside a disc,
 * and depth gives how many blocks to cut at a distance from the center. scan walks one column
 * downward and collects non-air blocks within a work budget. The offsets from columns sit at y 0
 * relative to a center the caller supplies. Scan always returns an unmodifiable list of cuts.
 */
package com.pribefen.tensuraevolution.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class AirTerrain {
    private AirTerrain() {}
    public record Cut(BlockPos pos, BlockState state) {}
    /**
     * work counts every position examined, air included. complete is false only when the budget or
     * the cut limit stopped the walk before the floor.
     */
    public record Scan(List<Cut> cuts, int work, boolean complete) {}

    /**
     * peak rises from 1 toward maximum over 480 s, with exponent 1.2, and is capped at maximum.
     * edge lies 6% of the way from 1 to peak. Depth falls from peak at the center to edge at 70%
     * of the radius and stays there outward. For example, with maximum 11 at 480 s, depth is 11 at
     * the center and round(1.6)=2 near the rim.
     */
    public static int depth(double distance, double radius, int ticks, int maximum) {
        if (distance > radius) return 0;
        double peak = Math.min(maximum, 1 + (maximum - 1) * Math.pow(AirRules.seconds(ticks) / 480.0, 1.2));
        double edge = 1 + (peak - 1) * 0.06;
        double core = Math.max(1, radius * 0.7);
        return Math.max(1, (int) Math.round(edge + (peak - edge)
                * Math.pow(Math.max(0, 1 - distance / core), 0.65)));
    }

    /**
     * Splits the disc into an inner part within 42% of the radius and an outer ring, each sorted
     * by distance. It then interleaves three inner offsets per outer one, so the center is cut
     * first while the rim still progresses. A radius of 0 yields only the origin.
     */
    public static List<BlockPos> columns(double radius) {
        ArrayList<BlockPos> inner = new ArrayList<>();
        ArrayList<BlockPos> outer = new ArrayList<>();
        int limit = (int) Math.ceil(radius);
        for (int x = -limit; x <= limit; x++)
            for (int z = -limit; z <= limit; z++)
                if (x * x + z * z <= radius * radius) {
                    BlockPos p = new BlockPos(x, 0, z);
                    (x * x + z * z <= radius * radius * 0.42 * 0.42 ? inner : outer).add(p);
                }
        Comparator<BlockPos> order = Comparator.comparingDouble(p -> p.getX() * p.getX() + p.getZ() * p.getZ());
        inner.sort(order);
        outer.sort(order);
        ArrayList<BlockPos> result = new ArrayList<>(inner.size() + outer.size());
        int i = 0, o = 0;
        while (i < inner.size() || o < outer.size()) {
            for (int n = 0; n < 3 && i < inner.size(); n++) result.add(inner.get(i++));
            if (o < outer.size()) result.add(outer.get(o++));
        }
        return List.copyOf(result);
    }

    public static Scan scan(BlockGetter level, int x, int z, int top, int floor, int budget,
                            int maximum, Predicate<BlockPos> allowed) {
        ArrayList<Cut> cuts = new ArrayList<>();
        int work = 0, y = top;
        // The floor itself is never scanned. The walk also stops at the budget or once maximum
        // cuts are collected.
        while (y > floor && work < budget && cuts.size() < maximum) {
            BlockPos pos = new BlockPos(x, y--, z);
            work++;
            // A disallowed position ends the column as complete and still counts as work.
            if (!allowed.test(pos)) return new Scan(List.copyOf(cuts), work, true);
            BlockState state = level.getBlockState(pos);
            float hardness = state.getDestroySpeed(level, pos);
            // Blocks with a block entity, fluids, non-finite or negative hardness, and hardness
            // above 6 all end the column without being cut.
            if (state.hasBlockEntity() || !state.getFluidState().isEmpty()
                    || !Float.isFinite(hardness) || hardness < 0 || hardness > 6)
                return new Scan(List.copyOf(cuts), work, true);
            if (!state.isAir()) cuts.add(new Cut(pos, state));
        }
        return new Scan(List.copyOf(cuts), work, y <= floor);
    }
}
