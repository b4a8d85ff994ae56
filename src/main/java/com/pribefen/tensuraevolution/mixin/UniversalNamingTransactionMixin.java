/*
 * Guards the naming submission. Once the reward step of a naming has run, it links the named
 * entity to the naming player through UniversalNaming.bind.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.NamingRules;
import com.pribefen.tensuraevolution.core.UniversalNaming;

import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RequestNamingMenuPacket.class)
public abstract class UniversalNamingTransactionMixin{
 /**
  * A rejected name stops the whole naming before any reward. A null player skips this validation
  * and leaves the outcome to the original method.
  */
 @Inject(method="name",at=@At("HEAD"),cancellable=true)private static void tensuraevolution$validateName(LivingEntity target,ServerPlayer player,RequestNamingMenuPacket.NamingType type,String name,CallbackInfo c){if(player!=null&&!NamingRules.validName(name))c.cancel();}
 /**
  * This is injected after namingReward returns, so binding happens only on paths that reached the
  * reward. A null target is ignored.
  */
 @Inject(method="name",at=@At(value="INVOKE",target="Lio/github/manasmods/tensura/network/c2s/RequestNamingMenuPacket;namingReward(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/tensura/storage/ep/IExistence;DLio/github/manasmods/tensura/network/c2s/RequestNamingMenuPacket$NamingType;)V",shift=At.Shift.AFTER))private static void tensuraevolution$bind(LivingEntity target,ServerPlayer player,RequestNamingMenuPacket.NamingType type,String name,CallbackInfo c){if(target!=null)UniversalNaming.bind(target,player);}
}
