/*
 * Wraps spiritual damage with a guard before it and a slowing effect after it. Both hooks resolve
 * the responsible entity the same way: first the attacker FirePassive derives from the source,
 * else the direct attacker if it is a LivingEntity, else null.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.BloodControl;
import com.pribefen.tensuraevolution.core.FirePassive;
import com.pribefen.tensuraevolution.core.WaterPassive;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TensuraDamageHelper.class)
public abstract class WaterSpiritualHitMixin{
 /**
  * On the server, the hit is cancelled with a false result when BloodControl blocks the resolved
  * entity (which may be null) or when WaterPassive makes the target immune to this source.
  * Client-side calls always proceed.
  */
 @Inject(method="directSpiritualHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;FF)Z",at=@At("HEAD"),cancellable=true,remap=false)private static void water$guard(LivingEntity target,Entity attacker,DamageSource source,float amount,float resistance,CallbackInfoReturnable<Boolean>r){LivingEntity owner=FirePassive.attacker(source);if(owner==null&&attacker instanceof LivingEntity living)owner=living;if(!target.level().isClientSide&&(BloodControl.blocked(owner)||WaterPassive.immune(target,source)))r.setReturnValue(false);}
 /**
  * This runs on normal returns. Only a hit that reported success with a positive amount slows the
  * target, passing the resolved entity, the target, 80 and 0 to WaterPassive.slow. A zero-damage
  * or refused hit applies nothing.
  */
 @Inject(method="directSpiritualHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;FF)Z",at=@At("RETURN"),remap=false)private static void water$slow(LivingEntity target,Entity attacker,DamageSource source,float amount,float resistance,CallbackInfoReturnable<Boolean>r){if(r.getReturnValue()&&amount>0){LivingEntity owner=FirePassive.attacker(source);if(owner==null&&attacker instanceof LivingEntity living)owner=living;WaterPassive.slow(owner,target,80,0);}}
}
