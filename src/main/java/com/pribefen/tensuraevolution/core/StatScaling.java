/*
 * Most of these curves saturate: each grows toward a ceiling and reaches half of it when the input
 * equals the curve's constant.
 */
package com.pribefen.tensuraevolution.core;

public final class StatScaling {
    private StatScaling() {
    }

    public static double attackSpeed(double dexterity, double rate) {
        // For example, dexterity 100 at rate 0.01 gives 0.01*100*100/200 = 0.5, half of the 1.0
        // ceiling.
        return rate * 100D * dexterity / (100D + dexterity);
    }

    public static double travel(double dexterity, double rate) {
        return rate * 70D * dexterity / (70D + dexterity);
    }

    public static double criticalChance(double advantage) {
        return advantage > 0D ? 0.45D * advantage / (100D + advantage) : 0D;
    }

    public static double dodgeChance(double advantage) {
        return advantage > 0D ? 0.24D * advantage / (100D + advantage) : 0D;
    }

    public static double costMultiplier(double wisdom) {
        return 1D - 0.25D * wisdom / (200D / 3D + wisdom);
    }

    /**
     * Integer division truncates, so 12 constitution gives 2 here but 2.4 from armorBonus.
     */
    public static long armor(long constitution) {
        return constitution / 5L;
    }

    public static double armorBonus(long constitution) {
        return constitution / 5D;
    }
}
