/*
 * Formats a mob skill's mastery as a display label, with fallback text for unlearned skills and
 * for negative or non-finite values.
 */
package com.pribefen.tensuraevolution.core;

import java.util.Locale;

public final class MobSkillMastery {
    private MobSkillMastery() {}

    public static String label(MobShopState.Item item) {
        if (item == null || !item.exists()) return "Não aprendida";
        if (!Double.isFinite(item.mastery()) || item.mastery() < 0D) {
            return "Mastery: ainda não aprendida";
        }
        double value = item.mastery();
        // Whole values print with no decimals; others round to two places and drop trailing zeros,
        // so 2.50 shows as 2.5 and 2.999 rounds to 3.00, then 3.
        String number = value == Math.rint(value)
                ? String.format(Locale.ROOT, "%.0f", value)
                : String.format(Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
        return "Mastery: " + number + "/" + item.maxMastery()
                + (item.mastered() ? " | DOMINADA" : "");
    }
}
