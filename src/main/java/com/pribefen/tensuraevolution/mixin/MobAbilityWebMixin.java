/*
 * Stops web bullets under MobSkillAI control from landing on entities that
 * UniversalNaming.damageAlly flags for their owner, and stops every such bullet from griefing
 * blocks. Both hooks run at the head of the original method and cancel it or force its result.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobSkillAI;
import com.pribefen.tensuraevolution.core.UniversalNaming;

import io.github.manasmods.tensura.entity.projectile.WebBulletProjectile;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WebBulletProjectile.class)
public abstract class MobAbilityWebMixin {

    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$avoidAlliedWeb(EntityHitResult hit, CallbackInfo ci) {
        var projectile = (WebBulletProjectile) (Object) this;

        // managedArrow is tested first, so the owner is cast to Mob only for managed bullets; the
        // cast relies on such a bullet's owner being a Mob.
        if (MobSkillAI.managedArrow(projectile)
                && UniversalNaming.damageAlly((Mob) projectile.getOwner(), hit.getEntity())) {
            ci.cancel();
        }
    }

    @Inject(method = "shouldGrief", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$noWebGrief(CallbackInfoReturnable<Boolean> cir) {
        // Unlike the hit hook, the grief veto needs no owner or target, so every managed web
        // bullet is refused.
        if (MobSkillAI.managedArrow((WebBulletProjectile) (Object) this)) cir.setReturnValue(false);
    }
}
