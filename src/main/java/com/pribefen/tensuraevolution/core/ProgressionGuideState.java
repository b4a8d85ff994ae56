/*
 * Holds, on the client, the most recent tracked-goal snapshot in a single volatile field set by
 * receive and cleared by clear, and hands it out only to the player it belongs to. fromQuote turns
 * a shop quote into a Goal with a derived status, cost and reason text.
 */
package com.pribefen.tensuraevolution.core;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Client-held copy of the tracked-goal snapshot. */
public final class ProgressionGuideState {
    public enum Status { LEARNED, READY, STARTER, PENDING, BLOCKED, NATIVE, UNAVAILABLE }

    public record Goal(ResourceLocation skill, Status status, int points, int cost,
                       String requirement) {}

    public record Snapshot(UUID player, Goal goal, List<ProgressionJournal.Entry> history) {}

    /**
     * Volatile so that a snapshot stored by receive on one thread is seen by readers on another.
     */
    private static volatile Snapshot client;

    private ProgressionGuideState() {}

    public static Snapshot client(UUID player) {
        Snapshot state = client;
        // Returns null when nothing has been received or when the snapshot belongs to a different
        // player.
        return state != null && state.player().equals(player) ? state : null;
    }

    public static void receive(Snapshot state) {
        client = state;
    }

    public static void clear() {
        client = null;
    }

    public static Goal fromQuote(ResourceLocation id, ShopState.Item quote, int points,
                                 boolean starterChosen) {
        // The checks run in order: learned, then starter-eligible while no starter is chosen, then
        // any block, then READY or PENDING depending on whether the current points cover the
        // purchase.
        Status status = quote.learned() ? Status.LEARNED
                : !starterChosen && quote.starterEligible() ? Status.STARTER
                : quote.restricted() || quote.categoryBlocked() || !quote.raceCompatible()
                ? Status.BLOCKED
                : quote.purchasable(points) ? Status.READY : Status.PENDING;
        String reason = quote.missing();
        // A blocked goal with no missing-requirement text falls back to the full requirement text.
        if (status == Status.BLOCKED && reason.isEmpty()) {
            reason = quote.requirements();
        }
        // Starter picks cost nothing, so their cost is shown as 0.
        return new Goal(id, status, points, status == Status.STARTER ? 0 : quote.cost(), reason);
    }
}
