// Stand-in for the host: Tensura's damage handling steps.
package io.github.manasmods.tensura.handler;

import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class DamagingHandler {
    private DamagingHandler() {
    }

    public static void applyResistanceAttributes(LivingEntity target, DamageSource source, Changeable<Float> damage) {
    }
}
