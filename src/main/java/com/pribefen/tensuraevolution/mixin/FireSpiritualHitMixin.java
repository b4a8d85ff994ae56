/*
 * Hooks the spiritual damage helper at both ends. At entry, on the server, a hit that
 * FireSystem.blocksWater accepts is refused outright with false. At exit, a hit that succeeded
 * with a positive amount applies fire effects: through FirePassive.hit when the source carries a
 * fire attacker, otherwise by having a living attacker ignite the target.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.FirePassive;
import com.pribefen.tensuraevolution.core.FireSystem;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TensuraDamageHelper.class)
public abstract class FireSpiritualHitMixin {
    @Inject(method = "directSpiritualHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;FF)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void fire$evaporate(LivingEntity target, Entity attacker, DamageSource source, float amount, float resistance, CallbackInfoReturnable<Boolean> cir) {
        // The client-side check confines this refusal to the server. Cancelling at HEAD also means
        // the RETURN handler below never sees such a hit.
        if (!target.level().isClientSide && FireSystem.blocksWater(target, source)) cir.setReturnValue(false);
    }

    @Inject(method = "directSpiritualHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;FF)Z", at = @At("RETURN"), remap = false)
    private static void fire$spiritual(LivingEntity target, Entity attacker, DamageSource source, float amount, float resistance, CallbackInfoReturnable<Boolean> cir) {
        // Boolean.TRUE.equals also treats a null result as a miss, and hits with zero or negative
        // damage never trigger fire effects.
        if (Boolean.TRUE.equals(cir.getReturnValue()) && amount > 0.0F) {
            // The fallback passes a fixed 80 to ignite and runs only when the attacker is a
            // LivingEntity; in any other case nothing is applied.
            if (source != null && FirePassive.attacker(source) != null) FirePassive.hit(target, source);
            else if (attacker instanceof LivingEntity owner) FirePassive.ignite(owner, target, 80);
        }
    }
}
