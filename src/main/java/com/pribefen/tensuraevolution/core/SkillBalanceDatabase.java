/*
 * Loads skill cost and restriction tables from two tab-separated classpath resources when the
 * class initializes. Lines are keyed by the lowercased id. find reads the current table,
 * findLegacy the legacy one, and isRestricted reads the restricted flag from the current one.
 */
package com.pribefen.tensuraevolution.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class SkillBalanceDatabase {
    public record Balance(int cost, boolean restricted) {}
    /**
     * A missing resource yields an empty map, so find then returns null.
     */
    private static final Map<String, Balance> ENTRIES = load("skill_balance.tsv");
    private static final Map<String, Balance> LEGACY = load("skill_balance_legacy_0_1_60.tsv");
    private SkillBalanceDatabase() {}
    public static Balance find(final ResourceLocation id) {
        if (id == null) return null;
        // Lowercased to match the lowercased keys written by load.
        return ENTRIES.get(id.toString().toLowerCase(Locale.ROOT));
    }
    public static Balance findLegacy(final ResourceLocation id) {
        return id == null ? null : LEGACY.get(id.toString().toLowerCase(Locale.ROOT));
    }
    public static boolean isRestricted(final ResourceLocation id) {
        final Balance b = find(id);
        return b != null && b.restricted();
    }
    public static int size() { return ENTRIES.size(); }

    private static Map<String, Balance> load(final String filename) {
        final Map<String, Balance> values = new HashMap<>();
        final String resource = "/assets/tensurarpg/balance/" + filename;
        try (final InputStream stream = SkillBalanceDatabase.class.getResourceAsStream(resource)) {
            if (stream == null) return values;
            try (final BufferedReader r = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // Columns are id, cost and restricted; extra columns are ignored. A line with
                    // fewer than three is skipped.
                    final String[] p = line.split("\\t");
                    if (p.length < 3) continue;
                    try {
                        // The cost is clamped to at least 1, so "0" or "-5" give 1, and a
                        // non-integer skips the line. The flag is true only for "true" in any
                        // case, and a duplicate id keeps its last line.
                        final int cost = Math.max(1, Integer.parseInt(p[1]));
                        final boolean restricted = Boolean.parseBoolean(p[2]);
                        values.put(p[0].toLowerCase(Locale.ROOT), new Balance(cost, restricted));
                    } catch (final NumberFormatException ignored) {}
                }
            }
        } catch (final Exception ignored) {
            // Read failures keep the entries loaded so far.
        }
        return values;
    }
}
