/*
 * Stateless checks used when validating loadout requests: preset and slot index ranges, whether a
 * mastery value counts as learned, and whether a value the client reviewed still matches the
 * current one.
 */
package com.pribefen.tensuraevolution.core;

import java.util.Objects;

/** Pure helpers for loadout bounds and stale-preview comparison. */
public final class LoadoutRules {
    private LoadoutRules() {}

    public static boolean bounds(int preset, int presets, int slot, int slots) {
        // Caps totals at 32 presets and 16 slots. Preset 3 of 4 with slot 15 of 16 passes, but any
        // request with 17 slots fails.
        return preset >= 0 && preset < presets && presets <= 32 && slot >= 0 && slot < slots && slots <= 16;
    }

    public static boolean learned(double mastery) {
        return Double.isFinite(mastery) && mastery >= 0d;
    }

    public static boolean unchanged(String actual, String reviewed) {
        return Objects.equals(actual, reviewed);
    }

    public static boolean toggleAllowed(double mastery, boolean toggleable, boolean interactable, boolean actual, String reviewed) {
        // The reviewed toggle state is compared as the text "true" or "false", so a preview made
        // before another toggle no longer matches.
        return learned(mastery) && toggleable && interactable && Boolean.toString(actual).equals(reviewed);
    }
}
