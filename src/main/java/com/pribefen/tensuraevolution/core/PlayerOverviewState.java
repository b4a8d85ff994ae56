/*
 * Keeps the latest player overview snapshot on the client. receive replaces it whole, clear drops
 * it, and client(player) returns it only to the player it describes.
 */
package com.pribefen.tensuraevolution.core;

import java.util.List;
import java.util.UUID;

public final class PlayerOverviewState {
    public record Modifier(String id, double amount, int operation) {}
    public record Attribute(String id, String name,
                            double base, double current, List<Modifier> modifiers) {}
    /**
     * Current and maximum values come in pairs, alongside progression figures, the attribute list
     * and a revision number.
     */
    public record Snapshot(UUID player, double hp, double maxHp, double shp, double maxShp,
                           double mp, double maxMp, double aura, double maxAura,
                           double ep, double maxEp, double progressionEp, int souls,
                           int alignment, List<Attribute> attributes, long revision,
                           // Trailing component defaults to 0 in the shorter constructor.
                           double intelligenceEp) {
        public Snapshot(UUID player, double hp, double maxHp, double shp, double maxShp,
                        double mp, double maxMp, double aura, double maxAura,
                        double ep, double maxEp, double progressionEp, int souls,
                        int alignment, List<Attribute> attributes, long revision) {
            this(player, hp, maxHp, shp, maxShp, mp, maxMp, aura, maxAura,
                ep, maxEp, progressionEp, souls, alignment, attributes, revision, 0D);
        }
    }
    /**
     * volatile so a snapshot stored on one thread is seen by readers on another, which copy it to
     * a local before checking it.
     */
    private static volatile Snapshot client;
    public static Snapshot client(UUID player) {
        Snapshot current = client;
        // Returns null when nothing has been received or the stored snapshot belongs to a
        // different player.
        return current != null && current.player().equals(player) ? current : null;
    }
    public static void receive(Snapshot value) { client = value; }
    public static void clear() { client = null; }
    private PlayerOverviewState() {}
}
