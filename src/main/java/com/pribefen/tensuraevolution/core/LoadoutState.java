/*
 * Keeps the latest loadout snapshot received on the client, plus the last snapshot that answered a
 * numbered request. A caller takes a number from next, sends it with a request, then polls
 * response with that number and player id. receive stores each incoming snapshot and clear drops
 * both. The nested records describe presets, learned skills, gift state and refund previews, and
 * their shorter constructors fill in defaults.
 */
package com.pribefen.tensuraevolution.core;

import java.util.List;
import java.util.UUID;

/** Client model and transaction identity for loadout updates. */
public final class LoadoutState {
    /**
     * The snapshot fields are volatile, so a read on another thread sees the latest stored
     * reference.
     */
    private static volatile Snapshot client; private static volatile Snapshot response; private static int transaction;
    public record Slot(String skill, int mode) {}
    public record Preset(String name, List<Slot> slots) {}
    public record Learned(String skill, double mastery, int maximum, boolean slottable, boolean temporary, boolean toggleable, boolean toggled, boolean interactable, int refund) {
        public Learned(String skill, double mastery, int maximum, boolean slottable, boolean temporary, boolean toggleable, boolean toggled, boolean interactable) {
            // When no refund is given, -1 is stored.
            this(skill, mastery, maximum, slottable, temporary, toggleable, toggled, interactable, -1);
        }
    }
    public record Returned(String skill, int sp) {}
    public record Refund(long level, String skill, String token, List<Returned> rows, boolean legacy) {
        /**
         * Empty preview: level 11, blank skill and token, no rows, so total() is 0.
         */
        public static Refund none() { return new Refund(11L, "", "", List.of(), false); }
        /**
         * Sums into a long, so many int rows cannot overflow.
         */
        public long total() { return rows.stream().mapToLong(Returned::sp).sum(); }
    }
    public record Gift(int state, long epoch, String skill) {
        /**
         * The state codes match LoadoutCodec.readGift: 0 dormant, 1 available, 2 used.
         */
        public boolean available() { return state == 1; }
        public boolean used() { return state == 2; }
        public static Gift none() { return new Gift(0, 0, ""); }
    }
    public record Snapshot(UUID player, int active, List<Preset> presets, List<Learned> learned, int transaction, String notice, boolean success, long revision, Gift gift, Refund refund) {
        public Snapshot(UUID player, int active, List<Preset> presets, List<Learned> learned, int transaction, String notice, boolean success, long revision, Gift gift) {
            this(player, active, presets, learned, transaction, notice, success, revision, gift, Refund.none());
        }
        public Snapshot(UUID player, int active, List<Preset> presets, List<Learned> learned, int transaction, String notice, boolean success, long revision) {
            this(player, active, presets, learned, transaction, notice, success, revision, Gift.none());
        }
    }

    /**
     * Pre-increment, so the first number handed out is 1.
     */
    public static int next() { return ++transaction; }
    public static Snapshot client(UUID id) { Snapshot current = client; return current != null && current.player().equals(id) ? current : null; }

    public static Snapshot response(UUID id, int tx) {
        Snapshot current = response;
        // Both player and transaction must match, so a late answer to an older request is not
        // taken for the current one.
        return current != null && current.player().equals(id) && current.transaction() == tx ? current : null;
    }

    public static void receive(Snapshot value) {
        // The client view is always replaced, including by snapshots with a negative transaction.
        client = value;
        // Only snapshots with a non-negative transaction id answer a pending request.
        if (value.transaction() >= 0) response = value;
    }

    public static void clear() { client = null; response = null; }

    private LoadoutState() {}
}
