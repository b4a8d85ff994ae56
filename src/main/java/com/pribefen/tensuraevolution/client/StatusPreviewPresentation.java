/*
 * Turns preview values into display strings, in a full form and a compact K/M/B form, and adds
 * each row's unit. It also builds the hover tooltip that pairs a row's values with a hint about
 * its state.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.StatusPreviewView;
import com.pribefen.tensuraevolution.core.UiText;

import java.util.Locale;

import net.minecraft.network.chat.Component;

final class StatusPreviewPresentation {
    static String number(Double value) {
        if (value == null) return "…";
        // Values of 1e12 or more switch to 4 significant digits, so grouped digits do not overflow
        // a row.
        if (Math.abs(value) >= 1.0e12) return String.format(Locale.ROOT, "%.4g", value);
        // Formats with grouping and 4 decimals, then strips trailing zeros and a bare dot: 1234.5
        // becomes "1,234.5000" and then "1,234.5".
        return String.format(Locale.ROOT, "%,.4f", value).replaceFirst("\\.?0+$", "");
    }

    static String compact(Double value) {
        if (value == null) return "…";
        double n = Math.abs(value);
        if (n >= 1.0e12) return String.format(Locale.ROOT, "%.3g", value);
        // The thresholds sit at 999.95 so values that would round up to 1000.0 move to the next
        // suffix: 999,960,000/1e9 gives "1.0", which becomes "1B".
        if (n >= 999.95e6) return shortNumber(value / 1.0e9) + "B";
        if (n >= 999.95e3) return shortNumber(value / 1.0e6) + "M";
        if (n >= 1.0e3) return shortNumber(value / 1.0e3) + "K";
        return number(value);
    }

    private static String shortNumber(double value) {
        return String.format(Locale.ROOT, "%.1f", value).replaceFirst("\\.0$", "");
    }

    static String value(StatusPreviewView.Value row, boolean projected, boolean compact) {
        if (!row.available()) return "—";
        Double n = projected ? row.projected() : row.current();
        String value = compact ? compact(n) : number(n);
        // Unknown values, attributes and reflexes are shown without a unit; otherwise passive_hp
        // gets a suffix and other effects get a "×" prefix.
        if (n == null || row.attribute() || row.key().equals("reflexes")) return value;
        return row.key().equals("passive_hp") ? value + " HP/s" : "×" + value;
    }

    static String values(StatusPreviewView.Value row, boolean compact) {
        return value(row, false, compact) + " → " + value(row, true, compact);
    }

    static String primary(StatusPreviewView.Value row, boolean compact) {
        if (compact) {
            // The compact form drops units and spaces so it fits narrow cells.
            return !row.available() ? "—→—" :
                    compact(row.current()) + "→" + compact(row.projected());
        }
        if (!row.key().equals("passive_hp")) return values(row, compact);
        if (!row.available()) return "— → —";
        return (compact ? compact(row.current()) : number(row.current())) + " → "
                + (compact ? compact(row.projected()) : number(row.projected()));
    }

    static Component tooltip(StatusPreviewView.Value row) {
        return UiText.tr("ui.build.row", UiText.tr("ui.build.metric." + row.key()), values(row, false))
                .append("\n").append(UiText.tr(!row.available() ? "ui.status.unavailable" :
                                row.pending() ? "ui.status.updating_hint" :
                                        row.attribute() ? "ui.build.attribute_hint" : "ui.build.effect_hint"));
    }

    private StatusPreviewPresentation() {
    }
}
