// Stand-in for the host: statistic values, kept in a map.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }

    public void setValue(Player player, Stat<?> stat, int value) { values.put(stat, value); }

    /**
     * Sums past Integer.MAX_VALUE wrap here; the host caps them at Integer.MAX_VALUE.
     */
    public void increment(Player player, Stat<?> stat, int amount) { setValue(player, stat, getValue(stat) + amount); }
}
