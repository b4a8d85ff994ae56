/*
 * Pure numeric rules for earth abilities with no world access; most values reuse FireRules scaled
 * by fixed factors, and the two boolean tests decide which blocks can be phased through or mined
 * bare-handed.
 */
package com.pribefen.tensuraevolution.core;

public final class EarthRules {
    public static final int MAX_TICKS = 9600;
    public static final int BOULDER = 0, SPEARS = 1, MOON = 2, ARMOR = 3, PHASE = 4;
    public static final int BOULDER_COOLDOWN = 1;

    private EarthRules() {
    }

    public static double energy(int ticks) {
        return FireRules.energy(ticks);
    }

    public static double nextChargeCost(int ticks) {
        return FireRules.nextChargeCost(ticks);
    }

    public static double radius(int ticks) {
        // Five sixths of the fire radius, so a fire radius of 6 gives 5.
        return FireRules.radius(ticks) * 5.0D / 6.0D;
    }

    public static double coreRadius(int ticks) {
        return FireRules.coreRadius(ticks) * 1.2D;
    }

    public static double damage(int ticks, boolean mastered) {
        return FireRules.damage(ticks, mastered) * 1.1D;
    }

    public static int cooldown(int ticks) {
        return FireRules.cooldown(ticks);
    }

    public static float boulderDamage(boolean mastered) {
        // Mastery multiplies base damage by 1.5 here and in spearDamage: 56 becomes 84, and 20
        // becomes 30.
        return mastered ? 84.0F : 56.0F;
    }

    public static float spearDamage(boolean mastered) {
        return mastered ? 30.0F : 20.0F;
    }

    public static boolean phaseMaterial(boolean pickaxe, boolean shovel, double hardness,
                                        boolean blockEntity, boolean fluid, boolean denied) {
        // Negative hardness, used for unbreakable blocks, is refused, as are blocks with block
        // entities or fluids and any denied block.
        return (pickaxe || shovel) && Double.isFinite(hardness)
                && hardness >= 0.0D && !blockEntity && !fluid && !denied;
    }

    public static boolean canMine(boolean pickaxe, double hardness, boolean bareHand) {
        // The pickaxe argument alone decides the tool check.
        return bareHand && pickaxe && Double.isFinite(hardness) && hardness >= 0.0D;
    }
}
