/*
 * Index tables and checks for the pet command menu: indexes 0 to 2 are movement orders, 3 to 6 are
 * behaviors, and LABELS pairs with COMMANDS by position.
 */
package com.pribefen.tensuraevolution.core;

public final class PetOrders {
    public static final String[] COMMANDS = {
        "follow", "stay", "wander", "neutral", "passive", "aggressive", "protect"
    };
    public static final String[] LABELS = {
        "Seguindo", "Sentado / parado", "Vagando",
        "Neutro", "Passivo", "Agressivo", "Protegendo"
    };

    public static boolean valid(int command) { return command >= 0 && command < COMMANDS.length; }
    public static boolean selected(int command, int order, int behavior) {
        // Stay maps to order 2 and wander to order 1; behavior commands subtract 3, so command 5
        // matches behavior 2.
        return valid(command) && (command < 3
            ? order == (command == 1 ? 2 : command == 2 ? 1 : 0)
            : behavior == command - 3);
    }
    public static boolean controlsMovement(int order, boolean hasTarget, boolean riding) {
        // Sitting always holds movement, following does so only while there is no target, and
        // riding overrides both.
        return !riding && (order == 2 || (order == 0 && !hasTarget));
    }
    private PetOrders() {}
}
