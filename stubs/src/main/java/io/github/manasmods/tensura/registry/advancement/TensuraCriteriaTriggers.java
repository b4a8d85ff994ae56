// Stand-in for the host: Tensura's advancement triggers.
package io.github.manasmods.tensura.registry.advancement;

import io.github.manasmods.tensura.advancement.AbilityTrigger;
import java.util.function.Supplier;

public final class TensuraCriteriaTriggers {
    private static final AbilityTrigger ABILITY_OBTAINED_TRIGGER = new AbilityTrigger();
    public static final Supplier<AbilityTrigger> ABILITY_OBTAINED = () -> ABILITY_OBTAINED_TRIGGER;

    private TensuraCriteriaTriggers() {
    }
}
