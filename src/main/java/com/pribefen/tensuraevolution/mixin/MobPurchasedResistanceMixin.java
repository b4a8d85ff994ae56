/*
 * Stops a mob's purchased resistance skill from evolving to nullification by cancelling
 * evolveToNullification at its head. Players and unpurchased resistances evolve as before.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobShopAcquisition;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ResistSkill.class)
public abstract class MobPurchasedResistanceMixin {

    @Inject(method = "evolveToNullification", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$paidUpgrade(
            ManasSkillInstance instance,
            LivingEntity living, CallbackInfo ci) {
        // The test reads the instance and entity passed to this call, so each resistance is judged
        // on its own; a resistance the mob did not purchase can still evolve.
        if (living instanceof Mob && MobShopAcquisition.purchased(instance)) ci.cancel();
    }
}
