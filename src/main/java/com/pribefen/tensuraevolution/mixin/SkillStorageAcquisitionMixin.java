/*
 * Hooks ManasCore's SkillStorage to control how its owner gains and loses skills. Loading first
 * strips retired entries from the saved tag. learnSkill and updateSkill both notify ManualLearning
 * and ExternalLearning, then, for a player whose skill ExternalLearning does not allow, require
 * permission from AcquisitionContext before the native code runs. Successful learning and each
 * finished update are reported to ExternalLearning.acquired. forgetSkill is cancelled while a
 * copy-cast instance marked as source or echo is active, and a forgotten id is released from
 * TrulyUniqueShop for server players.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.AcquisitionContext;
import com.pribefen.tensuraevolution.core.AcquisitionRules;
import com.pribefen.tensuraevolution.core.CopyCastContext;
import com.pribefen.tensuraevolution.core.CopySystem;
import com.pribefen.tensuraevolution.core.ExternalLearning;
import com.pribefen.tensuraevolution.core.LegacyContentMigration;
import com.pribefen.tensuraevolution.core.ManualLearning;
import com.pribefen.tensuraevolution.core.ShopAcquisition;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.TrulyUniqueShop;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillStorage.class, remap = false)
public abstract class SkillStorageAcquisitionMixin {
    @Inject(method = "load", at = @At("HEAD"), remap = false)
    private void tensuraevolution$removeRetiredSkills(CompoundTag nbt, CallbackInfo callback) {
        // Runs at HEAD so the migration edits the NBT before the native load reads any skill from
        // it.
        LegacyContentMigration.skills(nbt);
    }

    /**
     * Shadow binds this to the storage's own getOwner, so each handler can ask who owns this
     * storage.
     */
    @Shadow
    public abstract LivingEntity getOwner();

    @Inject(method = "forgetSkill(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/network/chat/MutableComponent;)V",
            at = @At("TAIL"), remap = false)
    private void trpg$releaseForgotten(ResourceLocation id, MutableComponent message, CallbackInfo callback) {
        // Only server-side players are released; other owners skip this step.
        if (getOwner() instanceof ServerPlayer player)
            TrulyUniqueShop.release(player, id);
    }

    @Inject(method = "forgetSkill(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/network/chat/MutableComponent;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void copy$keepInvestment(ResourceLocation id, MutableComponent message, CallbackInfo callback) {
        // A null context leaves forgetting untouched.
        ManasSkillInstance context = CopyCastContext.instance();
        // Cancelling at HEAD keeps the skill in storage while the active copy-cast instance is a
        // source or an echo.
        if (context != null && (CopySystem.source(context) || CopySystem.echo(context)))
            callback.cancel();
    }

    @Inject(method = "learnSkill(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/network/chat/MutableComponent;)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void tensuraevolution$beforeAcquisition(ManasSkillInstance skill, MutableComponent message,
                                                    CallbackInfoReturnable<Boolean> result) {
        // Both learning trackers hear of the attempt before any gate, so they are told even when
        // learning is refused afterwards.
        ManualLearning.starting(getOwner(), skill);
        ExternalLearning.starting(getOwner(), skill);
        // A skill that ExternalLearning allows for a player is recorded with
        // ShopMode.rememberNative.
        if (getOwner() instanceof Player && ExternalLearning.allows(getOwner(), skill))
            ShopMode.rememberNative(skill);
        // Non-players, null skills and skills that ExternalLearning allows go straight on to the
        // native learnSkill.
        if (!(getOwner() instanceof Player player) || skill == null || ExternalLearning.allows(getOwner(), skill))
            return;
        // Example: a permanent skill with no matching AcquisitionContext permission for this UUID
        // returns false at once; with one, it is tagged NoMagiculeCost and then learned natively.
        // Temporary skills are never given the tag.
        if (!AcquisitionContext.allows(player.getUUID(), skill.getSkillId(), skill.isTemporarySkill()))
            result.setReturnValue(false);
        else if (!skill.isTemporarySkill())
            skill.getOrCreateTag().putBoolean("NoMagiculeCost", true);
    }

    @Inject(method = "updateSkill", at = @At("HEAD"), cancellable = true, remap = false)
    private void tensuraevolution$beforeInsertion(ManasSkillInstance skill, boolean ignoreRestrictions, CallbackInfo callback) {
        ManualLearning.starting(getOwner(), skill);
        ExternalLearning.starting(getOwner(), skill);
        if (getOwner() instanceof Player && ExternalLearning.allows(getOwner(), skill))
            ShopMode.rememberNative(skill);
        if (!(getOwner() instanceof Player player) || skill == null || ExternalLearning.allows(getOwner(), skill))
            return;
        // The cast through Object lets the mixin call SkillStorage methods on itself.
        SkillStorage storage = (SkillStorage) (Object) this;
        boolean authorized = AcquisitionContext.allows(player.getUUID(), skill.getSkillId(), skill.isTemporarySkill());
        // True when this storage already holds a skill with the same id that ShopAcquisition.owned
        // accepts.
        boolean restoreMinimum = storage.getSkill(skill.getSkillId())
                .filter(ShopAcquisition::owned)
                .isPresent();
        // AcquisitionRules.updateAllowed decides from the permission, the owned-copy flag, the
        // incoming mastery and the temporary flag, and the first argument is always true here. A
        // refusal cancels the native update.
        if (!AcquisitionRules.updateAllowed(true, authorized, restoreMinimum,
                skill.getMastery(), skill.isTemporarySkill()))
            callback.cancel();
    }

    @Inject(method = "learnSkill(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/network/chat/MutableComponent;)Z",
            at = @At("RETURN"), remap = false)
    private void trpg$learned(ManasSkillInstance skill, MutableComponent message,
                              CallbackInfoReturnable<Boolean> result) {
        // Only a learnSkill that returned true counts as acquired.
        if (result.getReturnValueZ())
            ExternalLearning.acquired(getOwner(), skill);
    }

    @Inject(method = "updateSkill", at = @At("RETURN"), remap = false)
    private void trpg$inserted(ManasSkillInstance skill, boolean ignoreRestrictions, CallbackInfo callback) {
        // updateSkill returns nothing, so each update that reaches its return is reported, whether
        // or not it changed the storage.
        ExternalLearning.acquired(getOwner(), skill);
    }
}
