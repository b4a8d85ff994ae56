/*
 * Translates a menu frame between the UI config string and on-screen coordinates. frame reads the
 * config value and decodes it only when the string differs from the one last seen, caching the
 * result in the static loaded and shared fields. save writes a three-number JSON array and updates
 * that cache, so the next frame call skips decoding. Position stores fractions of the free space
 * rather than pixels, so one placement fits any screen size.
 */
package com.pribefen.tensuraevolution.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.TreeSet;

/** Shared menu frame stored in the UI config as a relative position and scale. */
final class MenuPlacement {

    private static final String CREATIVE = "net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen";
    private static final String SURVIVAL = "com.pribefen.tensuraevolution.client.EvolutionInventoryScreen";
    private static final String VANILLA = "net.minecraft.client.gui.screens.inventory.InventoryScreen";
    private static String loaded;
    private static Position shared;

    private MenuPlacement() {
    }

    /**
     * x and y are fractions from 0 to 1 of the room left after scaling, and scale is clamped to
     * 0.45–1. Non-finite input throws instead of clamping, and read catches that as malformed
     * data.
     */
    record Position(double x, double y, double scale) {
        Position {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(scale)) {
                throw new IllegalArgumentException("Non-finite menu position");
            }
            x = Math.clamp(x, 0.0D, 1.0D);
            y = Math.clamp(y, 0.0D, 1.0D);
            scale = Math.clamp(scale, 0.45D, 1.0D);
        }

        /**
         * Example: width 400, scale 0.5, x 0.5 gives a left edge of 400 × 0.5 × 0.5 = 100.
         */
        AirMenu.Frame frame(int screenWidth, int screenHeight) {
            return new AirMenu.Frame(
                    screenWidth * (1.0D - scale) * x,
                    screenHeight * (1.0D - scale) * y,
                    scale);
        }

        /**
         * Inverse of frame: left 100 on width 400 at scale 0.5 gives 100 / 200 = 0.5. At scale 1
         * there is no room to move, so the position falls back to the centre, 0.5. Out-of-range
         * results are clamped by the constructor.
         */
        static Position at(double left, double top, double scale, int screenWidth, int screenHeight) {
            double horizontalRange = screenWidth * (1.0D - scale);
            double verticalRange = screenHeight * (1.0D - scale);
            return new Position(
                    horizontalRange > 0.0D ? left / horizontalRange : 0.5D,
                    verticalRange > 0.0D ? top / verticalRange : 0.5D,
                    scale);
        }
    }

    /**
     * Accepts only an array of exactly three numbers. Any other shape, or a non-numeric element,
     * yields null.
     */
    private static Position read(JsonElement value) {
        if (value == null || !value.isJsonArray()) return null;
        try {
            var array = value.getAsJsonArray();
            if (array.size() != 3) return null;
            return new Position(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * Accepts either a bare array or an object keyed by screen class names. Keys are tried in this
     * order: firstScreen if it is one of the three known screens, then creative, survival and
     * vanilla, then the remaining keys alphabetically. LinkedHashSet keeps that order and drops
     * repeats. The first readable entry wins, and any parse failure yields null.
     */
    static Position decode(String data, String firstScreen) {
        try {
            JsonElement value = JsonParser.parseString(data);
            if (!value.isJsonObject()) return read(value);
            JsonObject object = value.getAsJsonObject();
            LinkedHashSet<String> keys = new LinkedHashSet<>();
            if (CREATIVE.equals(firstScreen) || SURVIVAL.equals(firstScreen) || VANILLA.equals(firstScreen))
                keys.add(firstScreen);
            keys.add(CREATIVE);
            keys.add(SURVIVAL);
            keys.add(VANILLA);
            keys.addAll(new TreeSet<>(object.keySet()));
            for (String key : keys) {
                Position position = read(object.get(key));
                if (position != null) return position;
            }
            return null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    static AirMenu.Frame frame(String firstScreen, int screenWidth, int screenHeight) {
        String data = UiConfig.value(UiConfig.MENU_PLACEMENTS);
        // loaded starts null, so the first call always decodes. Afterwards this string comparison
        // is the only cache check.
        if (!data.equals(loaded)) {
            loaded = data;
            shared = decode(data, firstScreen);
            // Rewrite the older per-screen object form as a single array.
            if (shared != null && data.stripLeading().startsWith("{") && UiConfig.SPEC.isLoaded()) save(shared);
        }
        // A missing or unreadable placement falls back to the default layout.
        return shared == null
                ? AirMenu.layout(screenWidth, screenHeight)
                : shared.frame(screenWidth, screenHeight);
    }

    /**
     * A null position stores an empty array, which decode reads as null, so the menu returns to
     * the default layout. Nothing is stored while the config spec is not loaded.
     */
    static void save(Position position) {
        if (!UiConfig.SPEC.isLoaded()) return;
        JsonArray array = new JsonArray();
        if (position != null) {
            array.add(position.x());
            array.add(position.y());
            array.add(position.scale());
        }
        // Caching the exact stored string stops the next frame call from decoding it again.
        loaded = array.toString();
        shared = position;
        UiConfig.MENU_PLACEMENTS.set(loaded);
        UiConfig.SPEC.save();
    }
}
