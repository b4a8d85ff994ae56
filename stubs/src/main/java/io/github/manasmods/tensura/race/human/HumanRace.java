// Stand-in for the host: a race of the human lineage.
package io.github.manasmods.tensura.race.human;

import io.github.manasmods.tensura.race.TensuraRace;

public class HumanRace extends TensuraRace {
    public HumanRace(double minBaseMagicule, double minBaseAura) {
        super(minBaseMagicule, minBaseAura);
    }
}
