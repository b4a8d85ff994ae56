/*
 * Recognises skill learning from in-game actions while the sage integration is enabled, by
 * scanning the call stack for known frames of the Tensura code. starting tags a not yet learned
 * instance, one with mastery below zero, as pending when allowed. allows then accepts the stored
 * instance carrying that tag, or any call made from a matching frame. After a successful learn,
 * completed records the stored shop-owned instance as native through ShopMode when
 * ExternalLearning agrees.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class GreatSageActionLearning {
    public static final String PENDING = "TEA_SageActionLearning";
    private static final StackWalker WALKER = StackWalker.getInstance();
    private static final String NATIVE = "io.github.manasmods.tensura.";

    private GreatSageActionLearning() {
    }

    public static boolean enabled() {
        return CompatibilityConfig.value(CompatibilityConfig.SAGE_ACQUISITION)
                && PredationPolicy.sageInstalled();
    }

    private static boolean server(LivingEntity e) {
        return e instanceof Player && e.level() != null && !e.level().isClientSide;
    }

    /**
     * Matches exact class and method names. Under ability, onSkillMastered matches anywhere, and
     * in the extra-skill package any learn...Manipulation method matches, for example
     * learnWaterManipulation.
     */
    public static boolean actionFrame(String owner, String method) {
        if (owner.equals(NATIVE + "handler.BehaviourHandler") && method.startsWith("lambda$init$")) {
            return true;
        }
        if (owner.equals(NATIVE + "block.entity.PrayingPathBlockEntity")
                && (method.equals("grantSpiritMagic") || method.equals("grantManipulation"))) {
            return true;
        }
        if (owner.equals(NATIVE + "ability.skill.resist.ResistSkill") && method.equals("evolveToNullification")) {
            return true;
        }
        if (!owner.startsWith(NATIVE + "ability.")) {
            return false;
        }

        return method.equals("onSkillMastered")
                || owner.startsWith(NATIVE + "ability.skill.extra.")
                && method.startsWith("learn") && method.endsWith("Manipulation");
    }

    private static boolean nativeAvailabilityFrame(String owner, String method) {
        return owner.equals(NATIVE + "race.TensuraRace") && method.equals("gainIntrinsicLearnable")
                || owner.equals(NATIVE + "menu.ReincarnationMenu") && method.equals("grantLearningResistance")
                || owner.equals(NATIVE + "handler.AttributeHandler") && method.equals("initEntityExistence");
    }

    public static boolean allows(LivingEntity owner, ManasSkillInstance instance) {
        // Client-side or non-player owners, null or temporary instances and a disabled integration
        // are refused before any stack walk.
        if (!server(owner) || instance == null || instance.isTemporarySkill() || !enabled()) {
            return false;
        }

        ManasSkillInstance stored = SkillAPI.getSkillsFrom(owner).getSkill(instance.getSkillId()).orElse(null);
        if (stored == instance && instance.getOrCreateTag().getBoolean(PENDING)) {
            return true;
        }

        // Availability frames count only for an instance not yet learned, with mastery below zero,
        // and training frames only for the instance held in storage.
        return WALKER.walk(frames -> frames.anyMatch(f ->
                actionFrame(f.getClassName(), f.getMethodName())
                        || instance.getMastery() < 0.0 && nativeAvailabilityFrame(f.getClassName(), f.getMethodName())
                        || stored == instance && nativeTrainingFrame(f.getClassName(), f.getMethodName())));
    }

    private static boolean nativeTrainingFrame(String owner, String method) {
        return (owner.equals(NATIVE + "ability.TensuraSkill")
                || owner.equals(NATIVE + "ability.skill.resist.ResistSkill"))
                && (method.equals("addLearnPoint") || method.equals("learnMode"));
    }

    public static void starting(LivingEntity owner, ManasSkillInstance instance) {
        if (instance != null && instance.getMastery() < 0.0 && allows(owner, instance)) {
            instance.getOrCreateTag().putBoolean(PENDING, true);
        }
    }

    public static void completed(LivingEntity owner, ManasSkillInstance proposed, boolean success) {
        if (!success || !server(owner) || proposed == null) {
            return;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(owner);
        // Works on the instance held in storage rather than the proposed one, so the native mark
        // and dirty flags land there; skills that are not shop-owned are ignored.
        ManasSkillInstance canonical = storage.getSkill(proposed.getSkillId()).orElse(null);
        if (canonical == null || !ShopAcquisition.owned(canonical)) {
            return;
        }
        if (ExternalLearning.allows(owner, canonical)) {
            ShopMode.rememberNative(canonical);
            canonical.markDirty();
            // Both the instance and its storage are flagged as changed.
            storage.markDirty();
        }
    }
}
