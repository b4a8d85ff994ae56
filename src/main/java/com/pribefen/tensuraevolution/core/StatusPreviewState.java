/*
 * Holds the latest status preview snapshot and the latest valid one in static volatile fields, so
 * readers on other threads always see a whole snapshot. receive decides whether an incoming
 * snapshot replaces the held one, and clear drops both.
 */
package com.pribefen.tensuraevolution.core;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class StatusPreviewState {
    public record Snapshot(
            UUID player,
            long revision,
            int request,
            int[] plan,
            boolean valid,
            List<StatusPreview.Row> rows
    ) {
        public Snapshot {
            // Cloning here and in plan() keeps caller arrays from changing the stored plan, and
            // List.copyOf makes rows unmodifiable.
            plan = plan.clone();
            rows = List.copyOf(rows);
        }

        public int[] plan() {
            return plan.clone();
        }

        public boolean matches(UUID player, long revision, int[] plan) {
            return valid
                    && this.player.equals(player)
                    && this.revision == revision
                    && Arrays.equals(this.plan, plan);
        }
    }

    private static volatile Snapshot client;
    private static volatile Snapshot lastValid;

    public static Snapshot client() {
        return client;
    }

    public static Snapshot lastValid() {
        return lastValid;
    }

    public static void receive(Snapshot value) {
        // Snapshots for the same player are ordered by request number. If request 5 is held, a
        // snapshot with request 4 is dropped, while 5 or 6 replaces it; another player's snapshot
        // always replaces it.
        if (client == null || !client.player().equals(value.player()) || value.request() >= client.request()) {
            client = value;
            // An invalid snapshot still becomes client but leaves lastValid on the previous valid
            // one.
            if (value.valid()) {
                lastValid = value;
            }
        }
    }

    public static void clear() {
        client = null;
        lastValid = null;
    }

    private StatusPreviewState() {
    }
}
