/*
 * Client-side evolution display data: one volatile snapshot per client, returned only for its own
 * player. It also holds two clamping helpers for the values shown.
 */
package com.pribefen.tensuraevolution.core;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

/** Client-side race evolution display data. */
public final class RaceEvolutionState {
    public record Requirement(Component text, double progress) {}
    /**
     * Holds before and after amounts with their modifier operations; the shorter constructor sets
     * current and projected to NaN.
     */
    public record Gain(String name, double before,
                       int beforeOperation, double after,
                       int afterOperation, double current, double projected) {
        public Gain(String name, double before, int beforeOperation,
                    double after, int afterOperation) {
            this(name, before, beforeOperation, after, afterOperation,
                Double.NaN, Double.NaN);
        }
    }
    public record Branch(String id, Component name, double progress, List<Requirement> requirements,
                         List<Gain> gains, double magiculeGain, double auraGain,
                         boolean incomplete) {}
    public record Snapshot(UUID player, Component race, List<Branch> branches,
                           boolean incomplete, String raceId) {
        public Snapshot(UUID player, Component race, List<Branch> branches, boolean incomplete) {
            // Delegates with an empty raceId for callers that have none.
            this(player, race, branches, incomplete, "");
        }
    }
    /**
     * volatile so a snapshot stored by one thread is seen whole by another; client copies it to a
     * local before checking it.
     */
    private static volatile Snapshot client;
    public static Snapshot client(UUID player) {
        Snapshot value = client;
        // Returns null when nothing is stored or when the snapshot belongs to another player.
        return value != null && value.player().equals(player) ? value : null;
    }
    public static void receive(Snapshot value) { client = value; }
    public static void clear() { client = null; }
    public static double minimumGain(double current, double minimum) {
        // Gives the amount still needed to reach minimum: current 30 with minimum 50 gives 20,
        // current 60 gives 0, and any non-finite input gives 0.
        return Double.isFinite(current) && Double.isFinite(minimum)
            ? Math.max(0D, minimum - current) : 0D;
    }
    public static double progress(double value) {
        // Clamps to the range 0 to 1: 1.5 gives 1, -0.2 gives 0 and NaN gives 0.
        return Double.isFinite(value) ? Math.max(0D, Math.min(1D, value)) : 0D;
    }
    private RaceEvolutionState() {}
}
