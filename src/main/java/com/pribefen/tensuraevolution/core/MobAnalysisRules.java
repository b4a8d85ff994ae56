/*
 * Checks whether mob analysis is switched on and whether a target can be analysed from its squared
 * distance.
 */
package com.pribefen.tensuraevolution.core;

public final class MobAnalysisRules {
    private MobAnalysisRules() {}

    public static boolean active(double conceptAnalysis, double range, int active) {
        // The active flag must be exactly 0 or 1.
        return Double.isFinite(conceptAnalysis) && conceptAnalysis > 0
                && Double.isFinite(range) && range > 0 && (active == 0 || active == 1);
    }

    /** Análise ativa, alvo vivo e visível, e distância dentro do alcance. */
    public static boolean allowed(double conceptAnalysis, double range, int active,
                                  double squaredDistance, boolean alive, boolean sourceVisible) {
        // The range is compared with the square root, so squared distance 100 passes with range
        // 10.
        return active(conceptAnalysis, range, active) && alive && sourceVisible
                && Double.isFinite(squaredDistance) && squaredDistance >= 0
                && Math.sqrt(squaredDistance) <= range;
    }
}
