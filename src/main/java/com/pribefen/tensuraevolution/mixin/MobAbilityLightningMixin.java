/*
 * Adjusts lightning bolts in two ways. Any bolt refuses a target that SocialCombat.protects
 * accepts for its owner. Bolts counted as managed also refuse targets that
 * UniversalNaming.damageAlly reports as allies of their Mob owner, and they report no grief. A
 * bolt is managed only when its owner is a Mob, its skill passes MobShopAcquisition.purchased, and
 * that skill's id is black lightning or lightning manipulation.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobShopAcquisition;
import com.pribefen.tensuraevolution.core.SocialCombat;
import com.pribefen.tensuraevolution.core.UniversalNaming;

import io.github.manasmods.tensura.entity.magic.lightning.TensuraLightningBolt;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TensuraLightningBolt.class)
public abstract class MobAbilityLightningMixin {
    /**
     * The skill id is compared as a string, so only those two exact ids count; any other lightning
     * skill falls outside.
     */
    private boolean tensuraevolution$managed() {
        TensuraLightningBolt self = (TensuraLightningBolt) (Object) this;
        return self.getOwner() instanceof Mob && MobShopAcquisition.purchased(self.getSkill())
                && (self.getSkill().getSkillId().toString().equals("tensura:black_lightning") || self.getSkill().getSkillId().toString().equals("tensura:lightning_manipulation"));
    }

    @Inject(method = "canHit", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$avoidAlliedLightning(Entity target, CallbackInfoReturnable<Boolean> cir) {
        TensuraLightningBolt self = (TensuraLightningBolt) (Object) this;
        // && binds tighter than ||, and managed has already checked that the owner is a Mob, so
        // the Mob cast only runs on a confirmed Mob.
        if (SocialCombat.protects(self.getOwner(), target) || tensuraevolution$managed() && UniversalNaming.damageAlly((Mob) self.getOwner(), target)) cir.setReturnValue(false);
    }

    @Inject(method = "shouldGrief", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$noLightningGrief(CallbackInfoReturnable<Boolean> cir) {
        // Returning false skips the bolt's own grief decision for managed bolts; other bolts
        // decide as usual.
        if (tensuraevolution$managed()) cir.setReturnValue(false);
    }
}
