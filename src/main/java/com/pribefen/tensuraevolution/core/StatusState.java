/*
 * Keeps the newest status snapshot the client has received, plus the newest one that answers an
 * explicit request, and hands out request numbers. receive stores any snapshot with a non-negative
 * transaction as the response. It also replaces the client snapshot unless the current one belongs
 * to the same player with a higher revision. Both lookups return null when the player or sequence
 * does not match, and clear drops both snapshots.
 */
package com.pribefen.tensuraevolution.core;

import java.util.UUID;

/** Client-side copy of the last status snapshots received from the server. */
public final class StatusState {
    public record Snapshot(UUID player, long points, long milestones, double ep, double nextEp,
                           int perLevel, double firstLevelEp, double costGrowth,
                           long[] allocated, long revision, int transaction,
                           String notice, int resetsRemaining, int resetLimit,
                           int resetMaxLevel) {
        /**
         * Fills resetMaxLevel with 10.
         */
        public Snapshot(UUID player, long points, long milestones, double ep, double nextEp,
                        int perLevel, double firstLevelEp, double costGrowth, long[] allocated,
                        long revision, int transaction, String notice,
                        int resetsRemaining, int resetLimit) {
            this(player, points, milestones, ep, nextEp, perLevel, firstLevelEp, costGrowth,
                    allocated, revision, transaction, notice, resetsRemaining, resetLimit, 10);
        }

        /**
         * Fills resetsRemaining and resetLimit with 3, then resetMaxLevel with 10 through the
         * constructor above.
         */
        public Snapshot(UUID player, long points, long milestones, double ep, double nextEp,
                        int perLevel, double firstLevelEp, double costGrowth, long[] allocated,
                        long revision, int transaction, String notice) {
            this(player, points, milestones, ep, nextEp, perLevel, firstLevelEp, costGrowth, allocated,
                    revision, transaction, notice, 3, 3);
        }
    }

    private static volatile Snapshot client;
    private static volatile Snapshot response;
    /**
     * Counter behind nextTransaction; the first call returns 1.
     */
    private static int transaction;

    private StatusState() {
    }

    public static Snapshot client(UUID player) {
        Snapshot current = client;
        return current != null && current.player().equals(player) ? current : null;
    }

    /**
     * A reply only counts for the request it answers: asking with sequence 4 while the stored
     * response carries 3 yields null.
     */
    public static Snapshot response(UUID player, int sequence) {
        Snapshot current = response;
        return current != null
                && current.player().equals(player)
                && current.transaction() == sequence ? current : null;
    }

    public static void receive(Snapshot snapshot) {
        // Unsolicited server syncs (transaction < 0) must not hide the result of the
        // player's most recent explicit request.
        if (snapshot.transaction() >= 0) {
            response = snapshot;
        }

        // Example: stored revision 5, incoming revision 4 for the same player is ignored, while an
        // equal revision or a different player replaces it.
        if (client != null
                && client.player().equals(snapshot.player())
                && snapshot.revision() < client.revision()) {
            return;
        }

        client = snapshot;
    }

    public static void clear() {
        client = null;
        response = null;
    }

    public static int nextTransaction() {
        return ++transaction;
    }
}
