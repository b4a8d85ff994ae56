/*
 * Changes how ManasSkillInstance behaves for instances that CopySystem treats as copy sources,
 * echoes or playback modes; any other instance falls through to its original code. Most handlers
 * run at the head of the target method and either cancel it, force a return value, or run the
 * skill's own callback through CopySystem.invoke on the server. Source instances whose id
 * CopyRules.standard accepts use CopySystem's interaction, activation and observation logic, and
 * their own passives, toggles and events are switched off. Echoes get no mastery, passives or held
 * attribute modifiers, and must pass CopySystem.valid before they act. In the activate, press,
 * held and release hooks a jammed mode is checked first, and only on the server.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CopyCastContext;
import com.pribefen.tensuraevolution.core.CopyRules;
import com.pribefen.tensuraevolution.core.CopySystem;
import com.pribefen.tensuraevolution.core.ExternalLearning;
import com.pribefen.tensuraevolution.core.ShopMode;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkillInstance.class, remap = false)
public abstract class CopyInstanceMixin {
    /**
     * Mixin merges this class into ManasSkillInstance at runtime; the cast through Object is
     * needed because the compiler sees the two types as unrelated.
     */
    private ManasSkillInstance self() { return (ManasSkillInstance)(Object)this; }

    /**
     * No condition here: every instance's mode count passes through CopySystem.totalModes, which
     * gets the original count and returns the value actually reported.
     */
    @Inject(method = "getModes", at = @At("RETURN"), cancellable = true)
    private void copy$modes(CallbackInfoReturnable<Integer> ci) { ci.setReturnValue(CopySystem.totalModes(self(), ci.getReturnValue())); }

    @Inject(method = "canInteractSkill", at = @At("HEAD"), cancellable = true)
    private void copy$interact(LivingEntity e, CallbackInfoReturnable<Boolean> ci) {
        // For a standard source, standardInteract alone decides the result. An echo that is not
        // valid for this entity is refused. Every other case runs the original check.
        if (CopySystem.source(self()) && CopyRules.standard(self().getSkillId())) ci.setReturnValue(CopySystem.standardInteract(e, self()));
        else if (CopySystem.echo(self()) && !CopySystem.valid(e, self())) ci.setReturnValue(false);
    }

    @Inject(method = "canActivateSkill", at = @At("HEAD"), cancellable = true)
    private void copy$activate(LivingEntity e, int mode, CallbackInfoReturnable<Boolean> ci) {
        // && binds tighter than ||, so this reads as jammed || (echo && (invalid || on cooldown)).
        // It is evaluated only on the server. On the client it is skipped, so a standard source
        // there still reaches standardActivate.
        if (!e.level().isClientSide && (CopySystem.jammed(e, self().getSkillId(), mode) || CopySystem.echo(self()) && (!CopySystem.valid(e, self()) || CopySystem.cooldown(e, self(), mode)))) ci.setReturnValue(false);
        else if (CopySystem.source(self()) && CopyRules.standard(self().getSkillId())) ci.setReturnValue(CopySystem.standardActivate(e, self(), mode));
    }

    @Inject(method = "onPressed", at = @At("HEAD"), cancellable = true)
    private void copy$press(LivingEntity e, int slot, int mode, CallbackInfo ci) {
        // A jammed mode sends the "blocked_mode" message and stops the press before any source or
        // echo handling.
        if (!e.level().isClientSide && CopySystem.jammed(e, self().getSkillId(), mode)) { CopySystem.message(e, "blocked_mode"); ci.cancel(); return; }
        if (CopySystem.source(self())) {
            // The original onPressed is cancelled for every source. CopySystem.press gets the
            // first chance, and a true result means it consumed the press.
            ci.cancel();
            if (CopySystem.press(self(), e, slot, mode)) return;
            // If press did not consume it, the skill's own onPressed runs directly on the client,
            // and on the server inside invoke. invoke takes a supplier, so these void callbacks
            // return null.
            if (e.level().isClientSide) self().getSkill().onPressed(self(), e, slot, mode);
            else CopySystem.invoke(e, self(), () -> { self().getSkill().onPressed(self(), e, slot, mode); return null; });
        } else if (CopySystem.echo(self())) {
            // An echo's press is cancelled on both sides; only a valid echo on the server runs the
            // skill callback.
            ci.cancel();
            if (!e.level().isClientSide && CopySystem.valid(e, self())) CopySystem.invoke(e, self(), () -> { self().getSkill().onPressed(self(), e, slot, mode); return null; });
        }
    }

    @Inject(method = "onHeld", at = @At("HEAD"), cancellable = true)
    private void copy$held(LivingEntity e, int ticks, int mode, CallbackInfoReturnable<Boolean> ci) {
        // A jammed mode on the server ends the hold by returning false.
        if (!e.level().isClientSide && CopySystem.jammed(e, self().getSkillId(), mode)) { ci.setReturnValue(false); return; }
        // For a playback mode the client always reports true, and the server asks CopySystem.held.
        // The echo branch below short-circuits, so an invalid echo never reaches invoke. On the
        // client, non-standard sources and echoes fall through to the original onHeld.
        if (CopySystem.playback(self(), mode)) ci.setReturnValue(e.level().isClientSide || CopySystem.held(self(), e, ticks, mode));
        else if (CopySystem.source(self()) && CopyRules.standard(self().getSkillId())) ci.setReturnValue(false);
        else if (CopySystem.source(self()) && !e.level().isClientSide) ci.setReturnValue(CopySystem.invoke(e, self(), () -> self().getSkill().onHeld(self(), e, ticks, mode)));
        else if (CopySystem.echo(self()) && !e.level().isClientSide) ci.setReturnValue(CopySystem.valid(e, self()) && CopySystem.invoke(e, self(), () -> self().getSkill().onHeld(self(), e, ticks, mode)));
    }

    @Inject(method = "onRelease", at = @At("HEAD"), cancellable = true)
    private void copy$release(LivingEntity e, int ticks, int slot, int mode, CallbackInfo ci) {
        // Releasing a jammed mode also calls CopySystem.interrupt for this instance, not just
        // cancelling the release.
        if (!e.level().isClientSide && CopySystem.jammed(e, self().getSkillId(), mode)) { ci.cancel(); CopySystem.interrupt(e, self()); return; }
        // Playback release is cancelled on both sides, but CopySystem.release runs only on the
        // server.
        if (CopySystem.playback(self(), mode)) { ci.cancel(); if (!e.level().isClientSide) CopySystem.release(self(), e, ticks, slot, mode); }
        else if (CopySystem.source(self()) && CopyRules.standard(self().getSkillId())) ci.cancel();
        else if ((CopySystem.source(self()) || CopySystem.echo(self())) && !e.level().isClientSide) {
            // On the server, non-standard sources and echoes replace the original release with an
            // invoked one; on the client they run the original.
            ci.cancel();
            CopySystem.invoke(e, self(), () -> { self().getSkill().onRelease(self(), e, ticks, slot, mode); return null; });
        }
    }

    @Inject(method = "setCoolDown", at = @At("RETURN"))
    private void copy$cooldown(int seconds, int mode, CallbackInfo ci) {
        // An instance outside any storage falls back to the owner held by CopyCastContext. If
        // neither gives an owner, no cooldown is recorded.
        LivingEntity owner = self().hasOwningStorage() ? self().getOwningStorage().getOwner() : CopyCastContext.owner();
        if (owner != null) CopySystem.recordCooldown(owner, self(), seconds, mode);
    }

    /**
     * The descriptors pick out each addMasteryPoint overload separately. Together with setMastery
     * below, this keeps an echo's mastery from changing by any of these three routes.
     */
    @Inject(method = "addMasteryPoint(Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("HEAD"), cancellable = true)
    private void copy$mastery(LivingEntity e, CallbackInfo ci) { if (CopySystem.echo(self())) ci.cancel(); }

    @Inject(method = "addMasteryPoint(Lnet/minecraft/world/entity/LivingEntity;D)V", at = @At("HEAD"), cancellable = true)
    private void copy$masteryAmount(LivingEntity e, double amount, CallbackInfo ci) { if (CopySystem.echo(self())) ci.cancel(); }

    @Inject(method = "setMastery", at = @At("HEAD"), cancellable = true)
    private void copy$noMastery(double value, CallbackInfo ci) { if (CopySystem.echo(self())) ci.cancel(); }

    @Inject(method = "setMastery", at = @At("RETURN"))
    private void shop$nativeLearningProvenance(double value, CallbackInfo ci) {
        // Native provenance is remembered only when the instance sits in a storage, its owner is a
        // Player, and ExternalLearning.allows accepts that owner and instance.
        if (self().hasOwningStorage() && ExternalLearning.allows(self().getOwningStorage().getOwner(), self())
                && self().getOwningStorage().getOwner() instanceof Player) ShopMode.rememberNative(self());
    }

    /**
     * All six lifecycle hooks share one handler because each takes just a LivingEntity. The
     * condition reads echo || (source && standard).
     */
    @Inject(method = {"onLearnSkill", "onSkillMastered", "onToggleOn", "onToggleOff", "onTick", "onForgetSkill"}, at = @At("HEAD"), cancellable = true)
    private void copy$noPassives(LivingEntity e, CallbackInfo ci) {
        if (CopySystem.echo(self()) || CopySystem.source(self()) && CopyRules.standard(self().getSkillId())) ci.cancel();
    }

    /**
     * Held attribute modifiers follow the same echo-or-standard-source rule as the lifecycle
     * hooks.
     */
    @Inject(method = "addHeldAttributeModifiers", at = @At("HEAD"), cancellable = true)
    private void copy$noAttributes(LivingEntity e, int mode, CallbackInfo ci) {
        if (CopySystem.echo(self()) || CopySystem.source(self()) && CopyRules.standard(self().getSkillId())) ci.cancel();
    }

    @Inject(method = "getMaxHeldTime", at = @At("HEAD"), cancellable = true)
    private void copy$holdLimit(LivingEntity e, CallbackInfoReturnable<Integer> ci) {
        if (CopySystem.source(self())) {
            ManasSkillInstance sub = CopySystem.selected(e, self());
            // The hold limit is replaced only while a source has a selected sub-instance; with no
            // selection, the original limit stands.
            if (sub != null) ci.setReturnValue(CopySystem.holdLimit(e, self()));
        }
    }

    @Inject(method = "canScroll", at = @At("HEAD"), cancellable = true)
    private void copy$scroll(LivingEntity e, int mode, CallbackInfoReturnable<Boolean> ci) {
        if (CopySystem.playback(self(), mode)) {
            ManasSkillInstance sub = CopySystem.selected(e, self());
            // In playback mode, scrolling is decided by the selected sub-instance, using the mode
            // stored in its tag under "TEA_EchoMode". CompoundTag.getInt gives 0 when the key is
            // missing. With no selection, the result is false.
            ci.setReturnValue(sub != null && sub.canScroll(e, sub.getOrCreateTag().getInt("TEA_EchoMode")));
        }
    }

    @Inject(method = "onBeingDamaged", at = @At("HEAD"), cancellable = true)
    private void copy$observed(LivingEntity e, DamageSource damage, float amount, CallbackInfoReturnable<Boolean> ci) {
        // A standard source reports the hit to CopySystem.observed and returns false in place of
        // the original handling.
        if (CopySystem.source(self()) && CopyRules.standard(self().getSkillId())) { CopySystem.observed(self(), e, damage); ci.setReturnValue(false); }
    }

    /**
     * The handler declares only the callback, which Mixin accepts for targets with differing
     * parameters. Each of these hooks returns false for a standard source.
     */
    @Inject(method = {"onDamageEntity", "onTouchEntity", "onTakenDamage", "onEffectAdded", "onDeath", "onBeingTargeted"}, at = @At("HEAD"), cancellable = true)
    private void copy$noOriginalPassive(CallbackInfoReturnable<Boolean> ci) { if (CopySystem.source(self()) && CopyRules.standard(self().getSkillId())) ci.setReturnValue(false); }

    /**
     * The void events onProjectileHit and onRespawn are cancelled outright for standard sources.
     */
    @Inject(method = {"onProjectileHit", "onRespawn"}, at = @At("HEAD"), cancellable = true)
    private void copy$noOriginalEvent(CallbackInfo ci) { if (CopySystem.source(self()) && CopyRules.standard(self().getSkillId())) ci.cancel(); }

    @Inject(method = {"canBeToggled", "canTick"}, at = @At("HEAD"), cancellable = true)
    private void copy$noToggle(LivingEntity e, CallbackInfoReturnable<Boolean> ci) {
        // Reporting false here, together with the cancelled onToggleOn and onTick, keeps echoes
        // and standard sources from toggling or ticking.
        if (CopySystem.echo(self()) || CopySystem.source(self()) && CopyRules.standard(self().getSkillId())) ci.setReturnValue(false);
    }
}
