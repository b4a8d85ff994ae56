/*
 * Splits a budget of stat points across the stats in proportion to a model's weights. suggest
 * checks its inputs with valid, then hands out points in rounds. In each round, a stat with room
 * takes the floor of its weighted share, and the points lost to rounding go to the largest
 * remainders. Rounds repeat while points remain and stats have room.
 */
package com.pribefen.tensuraevolution.core;

import java.util.Arrays;
import java.util.Locale;

public final class StatusBuildPlans {
    public enum Model {
        BALANCED(1, 1, 1, 1, 1, 1),
        MELEE(4, 2, 3, 1, 0, 0),
        MAGIC(0, 1, 2, 2, 4, 1),
        BATTLEWILL(1, 1, 2, 1, 0, 5),
        SURVIVAL(0, 1, 5, 4, 0, 0),
        MOBILITY(1, 5, 1, 1, 1, 1);

        private final int[] weights;

        /**
         * Weights follow the stat index order of a plan. weights() returns a copy, but suggest
         * reads this array directly.
         */
        Model(int... weights) {
            this.weights = weights;
        }

        public int[] weights() {
            return weights.clone();
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private StatusBuildPlans() {
    }

    public static long spent(int[] plan) {
        long total = 0L;
        for (int value : plan) {
            total += value;
        }
        return total;
    }

    /**
     * Besides nulls, wrong lengths and negatives, it rejects a plan whose addition would push an
     * allocated value past Long.MAX_VALUE.
     */
    public static boolean valid(long[] allocated, int[] plan, long budget) {
        if (allocated == null || plan == null || allocated.length != StatusRules.COUNT
                || plan.length != StatusRules.COUNT || budget < 0L) {
            return false;
        }
        for (int i = 0; i < plan.length; i++) {
            if (allocated[i] < 0L || plan[i] < 0 || allocated[i] > Long.MAX_VALUE - plan[i]) {
                return false;
            }
        }
        return spent(plan) <= budget;
    }

    public static int[] suggest(Model model, long[] allocated, long budget) {
        int[] plan = new int[StatusRules.COUNT];
        // The plan is still all zeros here, so valid only checks allocated and budget. Bad input
        // yields the empty plan.
        if (model == null || !valid(allocated, plan, budget)) {
            return plan;
        }
        long[] capacity = new long[plan.length];
        long total = 0L;
        for (int i = 0; i < plan.length; i++) {
            if (model.weights[i] > 0) {
                // Room is capped at Integer.MAX_VALUE, so plan entries fit in an int and wave
                // times a weight stays inside a long. Unweighted stats keep 0 room and never get
                // points.
                capacity[i] = Math.min((long) Integer.MAX_VALUE,
                        Long.MAX_VALUE - allocated[i]);
                total += capacity[i];
            }
        }
        long remaining = Math.min(budget, total);
        while (remaining > 0L) {
            int weight = 0;
            for (int i = 0; i < plan.length; i++) {
                if (capacity[i] > plan[i]) {
                    weight += model.weights[i];
                }
            }
            if (weight == 0) {
                break;
            }
            long wave = remaining;
            long[] remainder = new long[plan.length];
            Arrays.fill(remainder, -1L);
            for (int i = 0; i < plan.length; i++) {
                if (capacity[i] <= plan[i] || model.weights[i] <= 0) {
                    continue;
                }
                long available = wave * model.weights[i];
                // Example: MELEE weights 4,2,3,1,0,0 with budget 7 give products 28,14,21,7,
                // divided by 10. The shares are 2,1,2,0, leaving remainders 8,4,1,7 and 2 points.
                // Those points go to indexes 0 and 3, for a plan of 3,1,2,1.
                long ideal = Math.min(capacity[i] - plan[i], available / weight);
                plan[i] += (int) ideal;
                remaining -= ideal;
                if (capacity[i] > plan[i]) {
                    remainder[i] = available % weight;
                }
            }
            // Hand out leftover points one at a time to the largest remainders.
            for (int n = 0; n < plan.length && remaining > 0L; n++) {
                // The strict > sends ties to the lowest index. Each stat gets at most one extra
                // point per round.
                int index = -1;
                for (int i = 0; i < plan.length; i++) {
                    if (remainder[i] >= 0L && (index < 0 || remainder[i] > remainder[index])) {
                        index = i;
                    }
                }
                if (index < 0) {
                    break;
                }
                plan[index]++;
                remaining--;
                remainder[index] = -1L;
            }
        }
        return plan;
    }
}
