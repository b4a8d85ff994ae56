/*
 * Server-side check that removes magicule poison from a player once their magicules reach 95% of
 * the maximum. It skips players without initialised progression, players with no existence data
 * and maximums of zero or less. Any throwable is swallowed.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;

public final class EnvironmentalSafetySystem {
    private EnvironmentalSafetySystem() {}

    public static void tick(ServerPlayer player) {
        if (!ProgressionData.isInitialized(player)) return;
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if (existence == null) return;
            double max = EnergyHelper.getMaxMagicule(player);
            if (max <= 0) return;
            double current = existence.getMagicule();
            // The small epsilon guards against rounding at the bound: with a maximum of 1000 the
            // effect clears at 949.9999 or more.
            if (current + 0.0001 >= max * 0.95)
                player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        }
        catch (Throwable ignored) {}
    }
}
