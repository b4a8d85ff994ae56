/*
 * Decides whether a skill gain comes from an outside source rather than a shop purchase, and tags
 * skill instances to match. greatSageCall reads the current call stack, so allows and starting can
 * answer differently depending on who called them. starting sets the sage tag that allows later
 * accepts. acquired then marks a player's stored, shop-owned instance as natively acquired, at
 * most once, when it was neither purchased nor already tagged.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ExternalLearning {
    private static final StackWalker WALKER = StackWalker.getInstance();

    private ExternalLearning() {
    }

    /**
     * True only when the sage-acquisition setting is on and some frame on the current thread's
     * stack belongs to a class under dev.dedek.greatsage; each call walks the stack.
     */
    public static boolean greatSageCall() {
        return CompatibilityConfig.value(CompatibilityConfig.SAGE_ACQUISITION)
                && WALKER.walk(s -> s.anyMatch(f -> f.getClassName().startsWith("dev.dedek.greatsage.")));
    }

    /**
     * The last branch accepts an instance tagged by starting only if it is the very object held in
     * the owner's skill storage, so an equal copy carrying the same tag fails.
     */
    public static boolean allows(LivingEntity owner, ManasSkillInstance instance) {
        return allows(owner) || ManualLearning.allows(owner, instance)
                || GreatSageActionLearning.allows(owner, instance)
                || owner != null && owner.level() != null
                && !owner.level().isClientSide && instance != null
                && instance.getOrCreateTag().getBoolean("TEA_SageLearning")
                && SkillAPI.getSkillsFrom(owner).getSkill(instance.getSkillId())
                .orElse(null) == instance;
    }

    public static boolean allows(LivingEntity owner) {
        return ShopMode.nativeLearning() || owner != null && owner.level() != null
                && !owner.level().isClientSide
                && (greatSageCall() || PredationPolicy.nativeCall());
    }

    public static void starting(LivingEntity owner, ManasSkillInstance instance) {
        if (owner != null && owner.level() != null && !owner.level().isClientSide
                && instance != null && greatSageCall()) {
            instance.getOrCreateTag().putBoolean(
                    "TEA_SageLearning", true);
        }
        GreatSageActionLearning.starting(owner, instance);
    }

    public static void acquired(LivingEntity owner, ManasSkillInstance instance) {
        // Every condition must hold: a server-side player, a shop-owned instance that is the
        // stored one, neither tag set yet, and an allowing source.
        if (owner instanceof Player && !owner.level().isClientSide && instance != null
                && ShopAcquisition.owned(instance)
                && SkillAPI.getSkillsFrom(owner).getSkill(instance.getSkillId())
                .orElse(null) == instance
                && !instance.getOrCreateTag().getBoolean("TEA_Purchased")
                && !instance.getOrCreateTag().getBoolean("TEA_NativeAcquired")
                && allows(owner, instance)) {
            instance.getOrCreateTag().putBoolean("TEA_NativeAcquired", true);
            // Flags the instance as changed after its tag was edited.
            instance.markDirty();
        }
    }
}
