/*
 * Turns a client-side race evolution snapshot into display text. details builds the full line list
 * for the evolution screen, and preview draws a compact summary straight to GuiGraphics within a
 * given height. Both pick the branch with Math.floorMod of the selected index, so any integer,
 * including a negative one, maps to a valid branch. Gain lines are built by gain and racialGain,
 * which format values through amount and shortName.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.RaceEvolutionState;
import com.pribefen.tensuraevolution.core.UiText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class RaceEvolutionPresentation {
    /**
     * Operation 0 shows the raw value. Any other operation is scaled by 100 and shown as a
     * percentage followed by the localized label for that operation; for example, 0.25 with
     * operation 1 becomes the number 25, then "% ", then the text of ui.modifier.operation.1.
     */
    public static String amount(double value, int operation) {
        return ProfilePresentation.number(operation == 0 ? value : value * 100)
                + (operation == 0 ? "" : "% " + UiText.text("ui.modifier.operation." + operation));
    }

    public static String shortName(String name) {
        // max_spiritual_health is tested before max_health because it contains max_health as a
        // substring. A name that matches none of the four keys falls back to its translation.
        return name.contains("max_spiritual_health")
                ? "SHP"
                : name.contains("max_health")
                ? "HP"
                : name.contains("max_magicule")
                ? "MP"
                : name.contains("max_aura")
                ? "Aura"
                : Component.translatable(name).getString();
    }

    public static Component racialGain(RaceEvolutionState.Gain g) {
        return Component.literal(Component.translatable(g.name()).getString()
                + ": "
                + amount(g.before(), g.beforeOperation())
                + " → "
                + amount(g.after(), g.afterOperation()));
    }

    /**
     * When both current and projected are finite, the absolute values are shown with a signed
     * difference; for example, 20 → 26 gives " (+6)". Otherwise the before/after modifier form
     * below is used.
     */
    public static Component gain(RaceEvolutionState.Gain g) {
        if (Double.isFinite(g.current()) && Double.isFinite(g.projected())) {
            return Component.literal(shortName(g.name())
                    + " "
                    + ProfilePresentation.number(g.current())
                    + " → "
                    + ProfilePresentation.number(g.projected())
                    + " ("
                    + (g.projected() >= g.current() ? "+" : "")
                    + ProfilePresentation.number(g.projected() - g.current())
                    + ")");
        }
        // The difference is only added when both sides use the same operation, because subtracting
        // a flat amount from a percentage has no meaning. For example, before 2 and after 5 with
        // operation 0 gives " (+3)".
        String change = g.beforeOperation() == g.afterOperation()
                ? " (" + (g.after() - g.before() >= 0 ? "+" : "")
                + amount(g.after() - g.before(), g.afterOperation()) + ")"
                : "";
        return Component.literal(Component.translatable(g.name()).getString()
                + ": "
                + amount(g.before(), g.beforeOperation())
                + " → "
                + amount(g.after(), g.afterOperation())
                + change);
    }

    public static List<Component> details(RaceEvolutionState.Snapshot s, int selected) {
        var lines = new ArrayList<Component>();
        // A null snapshot means no data has arrived yet, so only the sync notice is returned.
        if (s == null) {
            lines.add(UiText.tr("ui.sync"));
            return lines;
        }
        lines.add(UiText.tr("ui.race.current", s.race()));
        if (s.branches().isEmpty()) {
            lines.add(UiText.tr("ui.race.no_next"));
            if (s.incomplete()) lines.add(UiText.tr("ui.race.partial"));
            return lines;
        }
        // floorMod keeps the index in range; for example, selected -1 with 3 branches picks index
        // 2.
        var b = s.branches().get(Math.floorMod(selected, s.branches().size()));
        // Progress is a fraction, and the int cast truncates it, so 0.456 shows as 45.
        lines.add(UiText.tr("ui.race.target", b.name(), (int)(b.progress() * 100)));
        lines.add(UiText.tr("ui.race.requirements"));
        if (b.requirements().isEmpty()) {
            lines.add(UiText.tr("ui.race.native_detail"));
        }
        for (RaceEvolutionState.Requirement r : b.requirements()) {
            lines.add(
                    Component.literal((r.progress() >= 1 ? "✓ " : "○ ")
                            + r.text().getString()
                            + " — "
                            + (int)(r.progress() * 100)
                            + "%"));
        }
        lines.add(UiText.tr("ui.race.gains"));
        for (RaceEvolutionState.Gain g : b.gains()) {
            lines.add(gain(g));
            // Each gain contributes two lines: the short absolute form first, then the full
            // modifier form.
            lines.add(racialGain(g));
        }
        if (b.gains().isEmpty()) {
            lines.add(UiText.tr("ui.race.no_attribute_changes"));
        }
        lines.add(UiText.tr("ui.race.energy_gain",
                ProfilePresentation.number(b.magiculeGain()),
                ProfilePresentation.number(b.auraGain())));
        lines.add(UiText.tr("ui.race.gains_hint"));
        // The partial-data notice appears if either the whole snapshot or this branch is
        // incomplete.
        if (s.incomplete() || b.incomplete()) {
            lines.add(UiText.tr("ui.race.partial"));
        }
        return lines;
    }

    public static void preview(
            GuiGraphics g,
            Font font,
            RaceEvolutionState.Snapshot state,
            int selected,
            int x,
            int y,
            int width,
            int height) {
        // Nothing is drawn without room for at least one 9-pixel text row and 12 pixels of width.
        if (height < 9 || width < 12) return;
        int end = y + height;
        // The title row is drawn only when there is room for it and at least one more row.
        if (height >= 24) {
            g.drawString(font, ModernUI.trim(font, UiText.text("ui.race.next_title"), width), x, y, ModernUI.MUTED, false);
            y += 13;
        }

        if (state == null || state.branches().isEmpty()) {
            String label = state == null
                    ? UiText.text("ui.sync")
                    : UiText.text(state.incomplete() ? "ui.race.partial" : "ui.race.no_next");
            g.drawString(font, ModernUI.trim(font, label, width), x, y, ModernUI.TEXT, false);
            return;
        }

        var b = state.branches().get(Math.floorMod(selected, state.branches().size()));
        String name = b.name().getString();
        String route = state.race().getString() + " → " + name;
        // If "race → branch" is too wide, only the branch name is drawn.
        g.drawString(font, ModernUI.trim(font, font.width(route) <= width ? route : name, width), x, y, ModernUI.CYAN, false);
        y += 12;
        // Each later row checks its bottom against end, so nothing is drawn below the given area.
        if (y + 9 > end) return;
        g.drawString(font,
                ModernUI.trim(font, UiText.text("ui.race.progress", (int)(100 * b.progress()))
                        + (b.incomplete() || state.incomplete() ? " *" : ""), width), x, y, ModernUI.ORANGE, false);
        y += 11;
        if (y + 3 > end) return;
        ModernUI.meter(g, x, y, width, b.progress(), 1, ModernUI.CYAN);
        y += 9;
        // Only unmet requirements are listed; met ones are skipped.
        for (var r : b.requirements()) {
            if (r.progress() >= 1) continue;
            if (y + 9 > end) return;
            g.drawString(font, ModernUI.trim(font, "○ " + r.text().getString(), width), x, y, ModernUI.TEXT, false);
            y += 11;
        }
        for (var gain : b.gains()) {
            if (y + 9 > end) return;
            g.drawString(font, ModernUI.trim(font, gain(gain).getString(), width), x, y, 0x79d6ac, false);
            y += 11;
        }
    }

    private RaceEvolutionPresentation() {}
}
