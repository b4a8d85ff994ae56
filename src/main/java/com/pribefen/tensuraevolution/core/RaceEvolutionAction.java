/*
 * Tracks one pending race evolution request on the client. begin gives it a fresh number and an
 * evolving message, and receive accepts a reply only when both its player and its number match.
 * The readers check the player before exposing the pending flag, the message or the result.
 */
package com.pribefen.tensuraevolution.core;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** Request-scoped client feedback prevents one wait resolving another. */
public final class RaceEvolutionAction {
    /**
     * Incremented by each begin and never reset by clear, so a late reply to an older request
     * cannot match a newer one.
     */
    private static int counter;
    private static UUID owner;
    private static int request = -1;
    private static Component text = Component.empty();
    private static boolean success;
    public static int begin(UUID player) {
        owner = player;
        request = ++counter;
        text = UiText.tr("ui.race.evolving");
        success = false;
        return request;
    }
    public static void receive(UUID player, int value, boolean ok, Component message) {
        if (!player.equals(owner) || value != request) return;
        // Once a reply is accepted the request becomes -1, so a repeat of the same number is
        // dropped.
        request = -1;
        success = ok;
        text = message;
    }
    public static boolean pending(UUID player) {
        return player != null && player.equals(owner) && request >= 0;
    }
    public static Component message(UUID player) {
        return player != null && player.equals(owner) ? text : Component.empty();
    }
    public static boolean success(UUID player) { return player != null && player.equals(owner) && success; }
    public static void clear() { owner = null; request = -1; text = Component.empty(); success = false; }
    private RaceEvolutionAction() {}
}
