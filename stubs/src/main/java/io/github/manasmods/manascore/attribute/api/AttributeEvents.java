// Stand-in for the host: ManasCore's attribute events.
package io.github.manasmods.manascore.attribute.api;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.event.ManasEvent;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class AttributeEvents {
    public static final ManasEvent<CriticalAttackChanceEvent> CRITICAL_ATTACK_CHANCE_EVENT = new ManasEvent<>();

    private AttributeEvents() {
    }

    @FunctionalInterface
    public interface CriticalAttackChanceEvent {
        EventResult applyCrit(LivingEntity attacker, Entity target, float originalDamage, Changeable<Float> multiplier,
                Changeable<Double> chance);
    }
}
