/*
 * Stops arrows that MobSkillAI manages from hitting entities that UniversalNaming.damageAlly
 * reports as allies of the mob that fired them; other arrows keep vanilla hit rules.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobSkillAI;
import com.pribefen.tensuraevolution.core.UniversalNaming;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractArrow.class)
public abstract class MobAbilityArrowMixin {
    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$avoidAlliedArrow(Entity target, CallbackInfoReturnable<Boolean> cir) {
        AbstractArrow self = (AbstractArrow) (Object) this;
        // The Mob cast runs only after managedArrow returns true, because && short-circuits, so
        // that check has to guarantee a Mob owner.
        if (MobSkillAI.managedArrow(self) && UniversalNaming.damageAlly((Mob) self.getOwner(), target)) cir.setReturnValue(false);
    }
}
