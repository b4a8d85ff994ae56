/*
 * Widens naming through the naming-key request to ordinary mobs while adding its own limits.
 * Target lookup gains a player fallback, and the species-tag and canBeNamed gates count as passed
 * for any Mob. EP dominance and owner access then decide. Non-mob targets keep the original
 * checks, apart from the fallback lookup.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobStatusSystem;
import com.pribefen.tensuraevolution.core.NamingConfig;
import com.pribefen.tensuraevolution.core.NamingRules;
import com.pribefen.tensuraevolution.core.UniversalNaming;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.tensura.entity.template.subclass.INameEvolution;
import io.github.manasmods.tensura.network.c2s.RequestNamingKeyPacket;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RequestNamingKeyPacket.class)
public abstract class UniversalNameEligibilityMixin{
 /**
  * The fallback runs only when the original lookup finds nothing and the actor is a ServerPlayer,
  * and it reuses the same range. A non-player actor with no hit still gets null.
  */
 @WrapOperation(method="lambda$handle$2",at=@At(value="INVOKE",target="Lio/github/manasmods/tensura/util/ObjectSelectionHelper;getTargetingEntity(Lnet/minecraft/world/entity/LivingEntity;DZ)Lnet/minecraft/world/entity/LivingEntity;"))private static LivingEntity tensuraevolution$multipart(LivingEntity actor,double range,boolean flag,Operation<LivingEntity>original){LivingEntity target=original.call(actor,range,flag);return target!=null?target:actor instanceof ServerPlayer player?UniversalNaming.targeted(player,range):null;}
 /**
  * For a Mob target the original tag test is short-circuited and reported as a match. Other
  * targets are tested against the tag as before.
  */
 @WrapOperation(method="isNotNameable",at=@At(value="INVOKE",target="Lnet/minecraft/world/entity/EntityType;is(Lnet/minecraft/tags/TagKey;)Z"))private static boolean tensuraevolution$species(EntityType<?>type,TagKey<EntityType<?>>tag,Operation<Boolean>original,LivingEntity target,Player player){return target instanceof Mob||original.call(type,tag);}
 /**
  * The same short-circuit applies to canBeNamed: a target that is a Mob counts as nameable without
  * asking the original implementation.
  */
 @WrapOperation(method="isNotNameable",at=@At(value="INVOKE",target="Lio/github/manasmods/tensura/entity/template/subclass/INameEvolution;canBeNamed(Lnet/minecraft/world/entity/player/Player;)Z"))private static boolean tensuraevolution$allMobs(INameEvolution target,Player player,Operation<Boolean>original){return target instanceof Mob||original.call(target,player);}
 /**
  * Creative players and non-mob targets fall through to the original check. Otherwise the player's
  * base max EP, not the current max, is compared with the target's max EP under the configured
  * ratio. The target counts as not submitting exactly when the player does not dominate.
  */
 @Inject(method="isNotSubmitting",at=@At("HEAD"),cancellable=true)private static void tensuraevolution$dominance(LivingEntity target,Player player,CallbackInfoReturnable<Boolean>r){if(target instanceof Mob&&!player.isCreative())r.setReturnValue(!NamingRules.dominates(EnergyHelper.getBaseMaxEP(player),EnergyHelper.getMaxEP(target),NamingConfig.EP_RATIO.get()));}
 /**
  * This hook can only veto. Naming is refused when NamingRules.accessible rejects the player,
  * given the mob's recorded owner, liveness, shared level, squared distance and line of sight.
  * When it accepts, the original canName still decides.
  */
 @Inject(method="canName",at=@At("HEAD"),cancellable=true)private static void tensuraevolution$protectOwners(Player player,LivingEntity target,CallbackInfoReturnable<Boolean>r){if(target instanceof Mob mob&&!NamingRules.accessible(player.getUUID(),MobStatusSystem.owner(mob),mob.isAlive(),player.level()==mob.level(),player.distanceToSqr(mob),player.hasLineOfSight(mob)))r.setReturnValue(false);}
}
