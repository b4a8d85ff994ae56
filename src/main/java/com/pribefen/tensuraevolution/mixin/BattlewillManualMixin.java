/*
 * Hooks the battlewill manual item. On the server, a player releasing it while ManualLearning is
 * disabled gets a message and the item's release handling is skipped. canLearnSkill is wrapped so
 * that ManualLearning.run decides the result.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ManualLearning;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.item.misc.BattlewillManualItem;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BattlewillManualItem.class, remap = false)
public abstract class BattlewillManualMixin {
    @Inject(method = "releaseUsing", at = @At("HEAD"), cancellable = true, remap = false)
    private void trpg$disabled(ItemStack stack, Level level, LivingEntity living, int left, CallbackInfo ci) {
        if (!level.isClientSide && living instanceof Player player && !ManualLearning.enabled()) {
            // Manual learning is disabled: tell the player and skip the item's release handling.
            player.displayClientMessage(Component.translatable("tensuraevolution.compat.manual.disabled"), true);
            ci.cancel();
        }
    }

    @WrapMethod(method = "canLearnSkill")
    private boolean trpg$learn(LivingEntity living, ManasSkill skill, Operation<Boolean> original) {
        // The original check is handed over as a supplier, and whatever ManualLearning.run returns
        // becomes the answer.
        return ManualLearning.run(living, skill, () -> original.call(living, skill));
    }
}
