/*
 * Static arithmetic for status points covering bonus multipliers, overflow-safe rewards and sums,
 * health and healing scaling, and allocation checks. It also counts how many rewards an EP total
 * has earned under geometrically growing thresholds, with rewardCount using threshold to correct
 * its estimate.
 */
package com.pribefen.tensuraevolution.core;

public final class StatusRules {
    public enum Stat {
        STRENGTH("Força", "Dano de armas corpo a corpo"),
        DEXTERITY("Destreza", "Reflexos, velocidade de ataque e movimento"),
        CONSTITUTION("Constituição", "Armadura, HP e saúde espiritual"),
        VITALITY("Vitalidade", "Regeneração passiva de HP, cura e recuperação de MP, aura e SHP"),
        INTELLIGENCE("Inteligência", "Dano mágico e reserva de magicules"),
        WISDOM("Sabedoria", "Eficiência de MP/aura, projéteis, Battlewill e maestria");

        public final String label;
        public final String purpose;

        Stat(String label, String purpose) {
            this.label = label;
            this.purpose = purpose;
        }
    }

    public static final int COUNT = Stat.values().length;

    private StatusRules() {
    }

    /**
     * Negative points clamp to zero, giving 1; 10 points at rate 0.02 give 1.2.
     */
    public static double multiplier(long points, double rate) {
        return 1D + Math.max(0L, points) * rate;
    }

    public static long rewardPoints(long levels, int perLevel) {
        if (levels <= 0 || perLevel <= 0) {
            return 0L;
        }
        // Returns Long.MAX_VALUE instead of wrapping when levels times perLevel would overflow.
        return levels > Long.MAX_VALUE / perLevel ? Long.MAX_VALUE : levels * perLevel;
    }

    public static double levelHealthMultiplier(long level, double perLevel) {
        return multiplier(level, perLevel);
    }

    public static double healthWithStatus(
            double nativeHealth,
            long level,
            double perLevel,
            long constitution,
            double rate
    ) {
        // The two bonuses multiply: health 20 with level 5 at 0.1 (1.5) and constitution 10 at
        // 0.05 (1.5) gives 45.
        return nativeHealth * levelHealthMultiplier(level, perLevel) * multiplier(constitution, rate);
    }

    public static float cloneHealth(float spawnedHealth, float spawnedMax, float restoredMax, float originalHealth, boolean death) {
        // On death the spawned health fraction carries over to restoredMax, so 10 of 20 becomes 20
        // of 40. Math.max keeps a zero spawnedMax from dividing by zero.
        float health = death
                ? spawnedHealth / Math.max(1f, spawnedMax) * restoredMax
                : originalHealth;
        return Math.max(0f, Math.min(restoredMax, health));
    }

    public static double passiveHealInput(long points, double hpPerSecond, double healingRate) {
        // Divides by the healing multiplier, so the boost cancels if receivedHealing later gets
        // the same points and rate. For example, 10 points at 0.5 HP per second and rate 0.1 give
        // 2.5, which is boosted back to 5.
        return Math.max(0L, points) * hpPerSecond / multiplier(points, healingRate);
    }

    public static float receivedHealing(float amount, long points, double rate, float health, float maxHealth, float severance) {
        double boosted = amount * multiplier(points, rate);
        // With severance, healing stops at maxHealth minus severance. An amount of 4 boosted to 6,
        // with max 20, severance 5 and health 12, yields 3, and the result is never below 0.
        return (float) (severance > 0
                ? Math.max(0D, Math.min(boosted, maxHealth - severance - health))
                : boosted);
    }

    public static long allocationCost(long[] current, int[] delta, long available) {
        if (current.length != COUNT || delta.length != COUNT || available < 0) {
            return -1L;
        }
        long cost = 0L;
        for (int i = 0; i < COUNT; i++) {
            // Rejects negative entries and any stat that would pass Long.MAX_VALUE after adding
            // its delta.
            if (current[i] < 0 || delta[i] < 0 || current[i] > Long.MAX_VALUE - delta[i]) {
                return -1L;
            }
            cost += delta[i];
        }
        // An empty allocation is rejected like an unaffordable one, and -1 signals every failure.
        return cost > available || cost == 0L ? -1L : cost;
    }

    public static long saturatingAdd(long value, long extra) {
        if (extra > 0 && value > Long.MAX_VALUE - extra) {
            return Long.MAX_VALUE;
        }
        // Negative results clamp to 0, so 5 plus -8 gives 0.
        return Math.max(0, value + extra);
    }

    public static long rewardCount(double ep, double first, double growth) {
        if (!Double.isFinite(ep) || ep < first || first <= 0 || growth <= 1) {
            return 0L;
        }
        // This is a closed-form estimate, and the loops below correct rounding. With first 100 and
        // growth 2, thresholds are 100, 300, 700, so ep 300 gives 2. The closed-form threshold can
        // land a hair above the exact sum (2500.0000000000023 for 2500), so a threshold within a
        // billionth of ep counts as reached.
        double reach = ep * (1D + 1e-9);
        long count = (long) Math.floor(Math.log1p(ep / first * (growth - 1D)) / Math.log(growth));
        while (count > 0 && threshold(count, first, growth) > reach) {
            count--;
        }
        while (threshold(count + 1L, first, growth) <= reach) {
            count++;
        }
        return count;
    }

    public static double threshold(long level, double first, double growth) {
        if (level <= 0) {
            return 0D;
        }
        // Computes the geometric sum first·(growth^level − 1)/(growth − 1), with expm1 keeping
        // precision for small exponents. For example, first 50, growth 3 and level 2 give 200.
        return first * Math.expm1(level * Math.log(growth)) / (growth - 1D);
    }
}
