/*
 * Holds the fixed numbers and formulas for channelled skills: a profile per skill and mode, the
 * magicule cost, affordability and expiry. Durations are in ticks and cooldowns in seconds. An
 * unknown skill or mode gives null, which ChannelBalance treats as not metered.
 */
package com.pribefen.tensuraevolution.core;

public final class ChannelRules {
    public record Profile(double initialFloor, double initialFraction, double pulseFloor, double pulseFraction, int durationTicks, int cooldownSeconds) {}
    private ChannelRules() {}
    public static Profile profile(String skill, int mode, boolean mastered) {
        if ("trnightmare:acceleration".equals(skill)) return switch (mode) {
            case 0 -> new Profile(40,0.010,20,0.008,mastered?80:60,8);
            case 1 -> new Profile(60,0.015,30,0.012,mastered?100:80,12);
            case 2 -> new Profile(40,0.020,0,0,mastered?160:120,30);
            default -> null;
        };
        if ("trnightmare:cessation".equals(skill)) return switch (mode) {
            case 0 -> new Profile(60,0.020,30,0.015,mastered?60:40,20);
            case 1 -> new Profile(40,0.010,20,0.005,60,10);
            default -> null;
        };
        return null;
    }
    /**
     * Uses the larger of the floor and the fraction of max magicules, then 75% if mastered, times
     * scale. With 2,000 max magicules, floor 40 and fraction 0.010, the cost is 40. Non-finite or
     * negative inputs give infinity, which affordable rejects.
     */
    public static double cost(double maxMp, double floor, double fraction, boolean mastered, double scale) {
        if (!Double.isFinite(maxMp) || maxMp < 0 || !Double.isFinite(scale) || scale < 0) return Double.POSITIVE_INFINITY;
        return Math.max(floor, maxMp * fraction) * (mastered ? 0.75D : 1.0D) * scale;
    }
    public static boolean affordable(double current, double cost) { return Double.isFinite(current) && Double.isFinite(cost) && current >= cost && cost >= 0; }
    /**
     * A clock earlier than the start time also counts as expired.
     */
    public static boolean expired(long now, long started, int duration) { return now < started || now - started >= duration; }
}
