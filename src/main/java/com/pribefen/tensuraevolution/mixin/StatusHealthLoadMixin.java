/*
 * Hooks entity loading just before the saved health is set, so status-driven state is rebuilt
 * first. Server players whose StatusData is initialized go through StatusSystem.restoreAfterLoad.
 * A Mob is refreshed through MobStatusSystem only on the server, with a non-null level and
 * initialized mob status. Entities matching neither case load unchanged.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobStatusSystem;
import com.pribefen.tensuraevolution.core.StatusData;
import com.pribefen.tensuraevolution.core.StatusSystem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Because the ServerPlayer test comes first, a player never reaches the mob branch, and
 * client-side mobs are skipped.
 */
@Mixin(LivingEntity.class)
public abstract class StatusHealthLoadMixin{
 // Restores status attributes before the saved health is applied, so it is not clamped to the base maximum
 @Inject(method="readAdditionalSaveData",at=@At(value="INVOKE",target="Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"))private void tensuraevolution$restoreStatusBeforeHealth(CompoundTag tag,CallbackInfo c){if((Object)this instanceof ServerPlayer p&&StatusData.initialized(p))StatusSystem.restoreAfterLoad(p);else if((Object)this instanceof Mob m&&m.level()!=null&&!m.level().isClientSide&&MobStatusSystem.initialized(m))MobStatusSystem.refresh(m);}
}
