// Stand-in for the host: one requirement of a race evolution, with its text and progress (0..1).
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public interface EvolutionRequirement {
    Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity);

    double getProgress(ManasRaceInstance instance, LivingEntity entity);

    /** Needs the entity's maximum magicule plus maximum aura to reach the given EP. */
    static EvolutionRequirement ep(double required) {
        return new EvolutionRequirement() {
            @Override
            public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
                return Component.translatable("tensura.evolution_menu.ep_requirement", String.valueOf((long) required));
            }

            @Override
            public double getProgress(ManasRaceInstance instance, LivingEntity entity) {
                double ep = entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE) + entity.getAttributeValue(TensuraAttributes.MAX_AURA);
                return required <= 0 ? 1.0D : Math.min(1.0D, ep / required);
            }
        };
    }
}
