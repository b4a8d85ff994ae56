/*
 * Formats numbers and draws the profile resource panel: HP, SHP, MP and Aura rows, then an EP
 * section with its own meter and a level label and bar. UiConfig values are read again at every
 * draw. resources steps its rows by a stride chosen from the resource style, and epOffset and
 * resourceHeight hard-code figures for that same layout, so callers can reserve space; changing
 * the stride or section heights in one place alone misaligns the panel. number follows the
 * DECIMALS and COMPACT_NUMBERS settings, shortNumber always abbreviates, and exact rounds up to
 * whole numbers for tooltips. The tooltip builders combine the overview's EP breakdown with
 * LevelProgress data, and baseline with delta compares attribute values against an earlier
 * snapshot.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LevelProgress;
import com.pribefen.tensuraevolution.core.PlayerOverviewState;
import com.pribefen.tensuraevolution.core.StatusState;
import com.pribefen.tensuraevolution.core.UiText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Number and meter rules for profile resources and EP tooltips. */
public final class ProfilePresentation {
    /** Formats an unknown value as a dash instead of a misleading zero. */
    public static String number(double v) {
        // Non-finite values such as NaN or infinity become a dash before any setting is read.
        if (!Double.isFinite(v)) return "—";
        int decimals = UiConfig.value(UiConfig.DECIMALS);
        if (UiConfig.value(UiConfig.COMPACT_NUMBERS)) {
            // The thresholds sit at 999,950 rather than a round million, so a value that would
            // print as "1000.0K" moves up a suffix: 999,960 / 1,000 = 999.96, which "%.1f" would
            // show as "1000.0K", so it prints "1.0M" instead.
            if (Math.abs(v) >= 999_950_000D) return String.format(Locale.ROOT, "%.1fB", v / 1_000_000_000D);
            if (Math.abs(v) >= 999_950D) return String.format(Locale.ROOT, "%.1fM", v / 1_000_000D);
            if (Math.abs(v) >= 1_000D) return String.format(Locale.ROOT, "%.1fK", v / 1_000D);
        }
        // Reached for values under 1,000 in compact mode and for all values otherwise; with
        // DECIMALS 2, 12345.678 prints "12,345.68", and Locale.ROOT fixes the comma grouping.
        return String.format(Locale.ROOT, "%,." + decimals + "f", v);
    }

    public static void resources(GuiGraphics g, Font font, PlayerOverviewState.Snapshot s,
            int left, int top, int width) {
        // Defaults to the non-compact row stride.
        resources(g, font, s, left, top, width, false);
    }

    public static void resources(GuiGraphics g, Font font, PlayerOverviewState.Snapshot s,
            int left, int top, int width, boolean compact) {
        // A missing snapshot shows only the sync message and skips the EP section and level meter.
        if (s == null) { g.drawString(font, UiText.tr("ui.sync"), left, top, ModernUI.MUTED, false); return; }
        String[] labels = {"HP", "SHP", "MP", "Aura"};
        double[] current = {s.hp(), s.shp(), s.mp(), s.aura()};
        double[] max = {s.maxHp(), s.maxShp(), s.maxMp(), s.maxAura()};
        int[] colors = {0x79D6AC, 0xDDA6FF, ModernUI.CYAN, ModernUI.ORANGE};
        UiConfig.Resources style = UiConfig.value(UiConfig.RESOURCE_STYLE);
        // NUMBERS rows are text only, so 14 px suffice; the other styles leave room for a meter
        // drawn 11 px under the text.
        int stride = style == UiConfig.Resources.NUMBERS ? 14 : compact ? 16 : 24;
        for (int i = 0; i < labels.length; i++) {
            int y = top + i * stride;
            if (style != UiConfig.Resources.BARS) {
                String name = UiConfig.value(UiConfig.RESOURCE_LABELS) ? labels[i] + " " : "";
                String value = name + number(current[i]) + " / " + number(max[i]);
                // Fallbacks get narrower step by step: configured format first, then abbreviated
                // numbers, then no spaces around the slash; trim at the draw cuts anything still
                // too wide.
                if (font.width(value) > width) value = name + shortNumber(current[i]) + " / " + shortNumber(max[i]);
                if (font.width(value) > width) value = name + shortNumber(current[i]) + "/" + shortNumber(max[i]);
                g.drawString(font, ModernUI.trim(font, value, width), left, y, ModernUI.TEXT, false);
            } else if (UiConfig.value(UiConfig.RESOURCE_LABELS)) g.drawString(font, labels[i], left, y, ModernUI.TEXT, false);
            if (style != UiConfig.Resources.NUMBERS) ModernUI.meter(g, left, y + 11, width, current[i], max[i], colors[i]);
        }
        /* EP section below the four resources, shrinking its label step by step to fit. */
        int ep = top + 4 * stride;
        // Without an EP bar the NUMBERS section is 9 px shorter.
        int section = style == UiConfig.Resources.NUMBERS ? 39 : 48;
        ModernUI.surface(g, left - 2, ep - 2, width + 4, section, UiConfig.alpha(ModernUI.blend(UiConfig.selection(), 0x000000, 72), UiConfig.value(UiConfig.OPACITY)));
        ModernUI.outline(g, left - 2, ep - 2, width + 4, section, UiConfig.alpha(UiConfig.selection(), 74), false);
        // BARS style omits the numbers, leaving only the label, or an empty string when labels are
        // off.
        String value = (UiConfig.value(UiConfig.RESOURCE_LABELS) ? "◆ " + UiText.text("ui.ep.total_label") + " " : "")
                + (style == UiConfig.Resources.BARS ? "" : number(s.ep()) + " / " + number(s.maxEp()));
        if (font.width(value) > width - 4 && style != UiConfig.Resources.BARS) value = (UiConfig.value(UiConfig.RESOURCE_LABELS) ? "◆ " + UiText.text("ui.ep.total_label") + " " : "") + shortNumber(s.ep()) + "/" + shortNumber(s.maxEp());
        // Last fallback swaps the localized label for a literal "EP".
        if (font.width(value) > width - 4 && style != UiConfig.Resources.BARS) value = (UiConfig.value(UiConfig.RESOURCE_LABELS) ? "◆ EP " : "") + shortNumber(s.ep()) + "/" + shortNumber(s.maxEp());
        g.drawString(font, ModernUI.trim(font, value, width - 4), left + 2, ep + 2, ModernUI.blend(UiConfig.selection(), 0xFFFFFF, 48), false);
        if (style != UiConfig.Resources.NUMBERS) epMeter(g, left + 2, ep + 15, width - 4, s.ep(), s.maxEp());
        StatusState.Snapshot status = StatusState.client(s.player());
        // NUMBERS has no EP bar, so the level meter moves up to ep+15; otherwise it sits under the
        // 8 px bar drawn at ep+15.
        levelMeter(g, font, status, left + 2, ep + (style == UiConfig.Resources.NUMBERS ? 15 : 26), width - 4, false);
    }

    /** Compact EP track with one fill and fixed reference markers. */
    public static void epMeter(GuiGraphics g, int x, int y, int width, double value, double max) {
        g.fill(x, y, x + width, y + 8, UiConfig.alpha(ModernUI.blend(UiConfig.selection(), 0x000000, 86), 82));
        // Clamped to [0,1], and empty when either value is non-finite or max is 0 or less; 30 of
        // 120 on a 100 px track gives fraction 0.25 and a 25 px fill.
        double fraction = Double.isFinite(value) && Double.isFinite(max) && max > 0 ? Math.max(0, Math.min(1, value / max)) : 0;
        int fill = (int) Math.round(width * fraction);
        g.fillGradient(x, y, x + fill, y + 8, UiConfig.alpha(ModernUI.blend(UiConfig.selection(), 0xFFFFFF, 40), 100),
            UiConfig.alpha(ModernUI.blend(UiConfig.selection(), 0x000000, 20), 100));
        g.fill(x, y, x + fill, y + 1, UiConfig.alpha(ModernUI.blend(UiConfig.selection(), 0xFFFFFF, 68), 100));
        for (int segment = 1; segment < 5; segment++) {
            // Integer division places four markers at fifths of the track, so width 100 puts them
            // at x+20, 40, 60 and 80.
            int mark = x + width * segment / 5;
            g.fill(mark, y, mark + 1, y + 8, UiConfig.alpha(ModernUI.blend(UiConfig.selection(), 0x000000, 80), 50));
        }
    }

    public static int resourceHeight() { return resourceHeight(false); }
    /**
     * Fixed totals per style that must stay in step with the stride and EP section height used in
     * resources.
     */
    public static int resourceHeight(boolean compact) { return UiConfig.value(UiConfig.RESOURCE_STYLE) == UiConfig.Resources.NUMBERS ? 99 : compact ? 114 : 146; }

    public static int epOffset(boolean compact) {
        // Equals 4 × stride, the same offset resources uses to start the EP section.
        return 4 * (UiConfig.value(UiConfig.RESOURCE_STYLE) == UiConfig.Resources.NUMBERS ? 14 : compact ? 16 : 24);
    }

    /** Exact integer display for the EP report, independent of compact player-facing summaries. */
    public static String exact(double value) {
        // Rounds up before printing with no decimals, so 1234.2 shows "1,235".
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%,.0f", Math.ceil(value)) : "—";
    }

    /** Short numbers fit resource rows when the full form is too wide. */
    static String shortNumber(double value) {
        if (!Double.isFinite(value)) return "—";
        if (Math.abs(value) >= 999_950_000D) return String.format(Locale.ROOT, "%.1fB", value / 1_000_000_000D);
        if (Math.abs(value) >= 999_950D) return String.format(Locale.ROOT, "%.1fM", value / 1_000_000D);
        if (Math.abs(value) >= 1_000D) return String.format(Locale.ROOT, "%.1fK", value / 1_000D);
        // Ignores DECIMALS and COMPACT_NUMBERS. %.0f rounds, so 999.6 shows "1000"; 999_960 takes
        // the next suffix, "1.0M", as it would round to "1000.0K".
        return String.format(Locale.ROOT, "%.0f", value);
    }

    /** Level range label with the completed percentage and a thin progress bar. */
    public static void levelMeter(GuiGraphics g, Font font, StatusState.Snapshot status,
            int left, int top, int width, boolean compact) {
        if (status == null) { g.drawString(font, ModernUI.trim(font, UiText.text("ui.sync"), width), left, top, ModernUI.MUTED, false); return; }
        LevelProgress progress = LevelProgress.of(status);
        // The percentage is floored, so 0.999 shows 99 and 100 appears only at a full fraction.
        String label = UiText.text("ui.level.range", progress.level(), progress.level() + 1L,
                (int) Math.floor(progress.fraction() * 100));
        g.drawString(font, ModernUI.trim(font, label, width), left, top, ModernUI.blend(UiConfig.selection(), 0xFFFFFF, 48), false);
        // A 4 px bar starting 11 px below the label.
        progressBar(g, left, top + 11, width, 4, progress.fraction());
    }

    public static void progressBar(GuiGraphics g, int left, int top, int width, int height, double fraction) {
        g.fill(left, top, left + width, top + height, UiConfig.alpha(ModernUI.blend(UiConfig.selection(), 0x000000, 86), 82));
        // Fill width is width × fraction, rounded; width 80 at fraction 0.5 fills 40 px.
        g.fillGradient(left, top, left + (int) Math.round(width * fraction), top + height,
            UiConfig.alpha(ModernUI.blend(UiConfig.selection(), 0xFFFFFF, 40), 100), UiConfig.alpha(ModernUI.blend(UiConfig.selection(), 0x000000, 20), 100));
    }

    /** Current level, next level, EP, threshold and remaining EP. */
    public static Component levelTooltip(StatusState.Snapshot status) {
        LevelProgress progress = LevelProgress.of(status);
        return UiText.tr("ui.level.tooltip", progress.level(), progress.level() + 1L, exact(progress.ep()),
            exact(progress.target()), exact(progress.remaining()));
    }

    /** EP breakdown followed by level progress, or the EP rule when status is unknown. */
    public static Component epTooltip(PlayerOverviewState.Snapshot overview, StatusState.Snapshot status) {
        MutableComponent text = Component.empty();
        // The breakdown and its newline appear only when overview data exists.
        if (overview != null) text.append(UiText.tr("ui.ep.breakdown", exact(overview.maxEp()),
            exact(overview.progressionEp()), exact(overview.intelligenceEp()))).append("\n");
        // Level progress replaces the generic EP rule once status is known.
        if (status != null) text.append(levelTooltip(status)); else text.append(UiText.tr("ui.ep.rule"));
        return text;
    }

    public static double delta(PlayerOverviewState.Attribute row, Map<String, Double> baseline) {
        // Ids missing from the baseline give 0 rather than the whole current value.
        return baseline.containsKey(row.id()) ? row.current() - baseline.get(row.id()) : 0d;
    }

    public static Map<String, Double> baseline(PlayerOverviewState.Snapshot snapshot) {
        HashMap<String, Double> values = new HashMap<>();
        // A later row with a duplicate id overwrites an earlier one; a null snapshot yields an
        // empty map, so every delta is then 0.
        if (snapshot != null) for (PlayerOverviewState.Attribute row : snapshot.attributes()) values.put(row.id(), row.current());
        return Map.copyOf(values);
    }

    public static List<Component> details(PlayerOverviewState.Attribute row) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(row.name()));
        lines.add(UiText.tr("ui.attributes.base_current", number(row.base()), number(row.current())));
        if (UiConfig.value(UiConfig.MODIFIERS)) for (PlayerOverviewState.Modifier m : row.modifiers()) {
            // Operation 0 is shown as a flat amount and any other operation as a percentage; with
            // DECIMALS 2, 0.15 shows "15.00%".
            String amount = m.operation() == 0 ? number(m.amount()) : number(m.amount() * 100) + "%";
            // The operation number selects its translation key.
            String op = UiText.text("ui.modifier.operation." + m.operation());
            lines.add(Component.literal(m.id() + " | " + amount + " " + op));
        }
        return lines;
    }

    private ProfilePresentation() {}
}
