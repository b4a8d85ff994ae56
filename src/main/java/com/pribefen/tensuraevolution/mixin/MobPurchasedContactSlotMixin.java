/*
 * Answers Tensura's isInSlot check on the server for mobs that bought a contact skill or
 * tensura:anti_skill, so these count as slotted without a bound control slot. anti_skill is
 * decided here from its audit, automatic, toggled and interaction state; other contact skills
 * defer to MobBuffRules.virtualContactSlot.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobAbilityRules;
import com.pribefen.tensuraevolution.core.MobBuffRules;
import com.pribefen.tensuraevolution.core.MobShopAcquisition;
import com.pribefen.tensuraevolution.core.MobSkillRules;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes purchased contact skills usable by mobs without a bound control slot.
 */
@Mixin(TensuraSkill.class)
public abstract class MobPurchasedContactSlotMixin {

    @Inject(method = "isInSlot(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;)Z",
            at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$contactSlot(
            LivingEntity living, ManasSkillInstance instance,
            CallbackInfoReturnable<Boolean> cir) {
        // Each guard returns without setting a result, so the original isInSlot runs for clients,
        // non-mobs, unpurchased skills and skills that are neither contact skills nor anti_skill.
        if (!(living instanceof Mob) || living.level().isClientSide
                || MobShopAcquisition.purchased(instance) == false
                || !(MobSkillRules.contact(instance.getSkillId().toString())
                        || instance.getSkillId().toString().equals("tensura:anti_skill"))) return;

        if (instance.getSkillId().toString().equals("tensura:anti_skill")) {
            // If anti_skill's id and class name fail MobAbilityRules.audited, the original check
            // runs. Otherwise the skill counts as slotted only while its purchase is automatic, it
            // is toggled on and the mob can interact with it.
            if (!MobAbilityRules.audited(instance.getSkillId().toString(), instance.getSkill().getClass().getName())) return;
            cir.setReturnValue(MobShopAcquisition.automatic(instance)
                    && instance.isToggled()
                    && instance.canInteractSkill(living));
            return;
        }

        // The first two flags are passed as true, because every call that reaches this line is a
        // server-side mob with a purchased skill.
        cir.setReturnValue(MobBuffRules.virtualContactSlot(true, true,
                MobShopAcquisition.automatic(instance), instance.canInteractSkill(living),
                instance.getSkillId().toString(), instance.getSkill().getClass().getName()));
    }
}
