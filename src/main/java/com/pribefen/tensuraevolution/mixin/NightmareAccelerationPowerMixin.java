/*
 * Rebalances the Acceleration skill by editing values inside its methods rather than its config.
 * The toggle-on constant is replaced, flame and spirit damage reads are scaled by
 * ChannelConfig.DAMAGE_SCALE, and range, radius and regeneration multipliers are capped. The
 * bloody-lava conversion call can also be switched off. Each hook targets a config field read by
 * its exact name and type, and require = 1 makes a renamed field or method stop loading instead of
 * quietly applying nothing.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ChannelConfig;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Pseudo
@Mixin(targets = {
        "com.github.hvnbael.trnightmare.main.uniques.AccelerationSkill",
        "com.github.hvnbael.trnightmare.ability.skill.unique.AccelerationSkill"}, remap = false)
public abstract class NightmareAccelerationPowerMixin {
    // Every 4.0 double literal in onToggleOn is replaced by 0.5 when the skill is mastered for
    // this entity and by 0.25 otherwise. The incoming value is ignored.
    @ModifyConstant(method = "onToggleOn", constant = @Constant(doubleValue = 4D), require = 1, remap = false)
    private double tensuraevolution$passive(double original,
                                            @Local(argsOnly = true) ManasSkillInstance instance,
                                            @Local(argsOnly = true) LivingEntity entity) {
        return instance.isMastered(entity) ? 0.5D : 0.25D;
    }

    @ModifyExpressionValue(method = "holdBurningBreath", at = @At(value = "FIELD",
            target = "Lcom/github/hvnbael/trnightmare/config/ability/skill/NightmareUniqueSkillConfig$Acceleration;burningBreathFlameDamage:F"),
            require = 1, remap = false)
    private float tensuraevolution$burningBreathFlameDamage(float original) {
        // The config value is multiplied by DAMAGE_SCALE each time the field is read, so config
        // edits still take effect. For example, 20 with a scale of 0.5 yields 10.
        return (float) (original * ChannelConfig.DAMAGE_SCALE.get());
    }

    @ModifyExpressionValue(method = "holdBurningBreath", at = @At(value = "FIELD",
            target = "Lcom/github/hvnbael/trnightmare/config/ability/skill/NightmareUniqueSkillConfig$Acceleration;burningBreathFlameDamageMastered:F"),
            require = 1, remap = false)
    private float tensuraevolution$burningBreathFlameDamageMastered(float original) {
        // Mastered flame damage uses the same scale, so the mastered and unmastered values keep
        // their ratio.
        return (float) (original * ChannelConfig.DAMAGE_SCALE.get());
    }

    @ModifyExpressionValue(method = "holdBurningBreath", at = @At(value = "FIELD",
            target = "Lcom/github/hvnbael/trnightmare/config/ability/skill/NightmareUniqueSkillConfig$Acceleration;burningBreathSpiritDamage:F"),
            require = 1, remap = false)
    private float tensuraevolution$burningBreathSpiritDamage(float original) {
        // Spirit damage is scaled exactly like flame damage, in both its unmastered and mastered
        // forms.
        return (float) (original * ChannelConfig.DAMAGE_SCALE.get());
    }

    @ModifyExpressionValue(method = "holdBurningBreath", at = @At(value = "FIELD",
            target = "Lcom/github/hvnbael/trnightmare/config/ability/skill/NightmareUniqueSkillConfig$Acceleration;burningBreathSpiritDamageMastered:F"),
            require = 1, remap = false)
    private float tensuraevolution$burningBreathSpiritDamageMastered(float original) {
        return (float) (original * ChannelConfig.DAMAGE_SCALE.get());
    }

    @ModifyExpressionValue(method = "holdBurningBreath", at = @At(value = "FIELD",
            target = "Lcom/github/hvnbael/trnightmare/config/ability/skill/NightmareUniqueSkillConfig$Acceleration;burningBreathRange:F"),
            require = 1, remap = false)
    private float tensuraevolution$burningBreathRange(float original) {
        // Caps the range at 32: a configured 48 becomes 32, while 20 is left as is.
        return Math.min(original, 32F);
    }

    @ModifyExpressionValue(method = "holdBloodyLava", at = @At(value = "FIELD",
            target = "Lcom/github/hvnbael/trnightmare/config/ability/skill/NightmareUniqueSkillConfig$Acceleration;bloodyLavaFlameDamage:F"),
            require = 1, remap = false)
    private float tensuraevolution$bloodyLavaFlameDamage(float original) {
        // Bloody-lava flame damage shares DAMAGE_SCALE with the burning breath, so one setting
        // tunes both attacks.
        return (float) (original * ChannelConfig.DAMAGE_SCALE.get());
    }

    @ModifyExpressionValue(method = "holdBloodyLava", at = @At(value = "FIELD",
            target = "Lcom/github/hvnbael/trnightmare/config/ability/skill/NightmareUniqueSkillConfig$Acceleration;bloodyLavaRadius:D"),
            require = 1, remap = false)
    private double tensuraevolution$bloodyLavaRadius(double original) {
        // Caps the configured radius at 5: 8.0 becomes 5.0, and smaller values pass through
        // unchanged.
        return Math.min(original, 5D);
    }

    @ModifyExpressionValue(method = "applySuperheatRegen", at = @At(value = "FIELD",
            target = "Lcom/github/hvnbael/trnightmare/config/ability/skill/NightmareUniqueSkillConfig$Acceleration;superheatMpRegenMultiplier:D"),
            require = 1, remap = false)
    private double tensuraevolution$superheatMpRegenMultiplier(double original) {
        // The unmastered regeneration multiplier is capped at 1.5, so a configured 3.0 becomes
        // 1.5.
        return Math.min(original, 1.5D);
    }

    @ModifyExpressionValue(method = "applySuperheatRegen", at = @At(value = "FIELD",
            target = "Lcom/github/hvnbael/trnightmare/config/ability/skill/NightmareUniqueSkillConfig$Acceleration;superheatMpRegenMultiplierMastered:D"),
            require = 1, remap = false)
    private double tensuraevolution$superheatMpRegenMultiplierMastered(double original) {
        // The mastered cap is higher, so that same 3.0 gives 2.0 when mastered.
        return Math.min(original, 2D);
    }

    // Two targets are listed because tickConversion's class exists under two package names.
    // require = 1 is met when either of them is found.
    @WrapOperation(method = "holdBloodyLava", at = {
            @At(value = "INVOKE", target = "Lcom/github/hvnbael/trnightmare/handler/AccelerationBloodyLavaHandler;tickConversion(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;ILnet/minecraft/util/RandomSource;)V"),
            @At(value = "INVOKE", target = "Lcom/github/hvnbael/trnightmare/event/AccelerationBloodyLavaHandler;tickConversion(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;ILnet/minecraft/util/RandomSource;)V")},
            require = 1, remap = false)
    private void tensuraevolution$terrain(ServerLevel level, Vec3 center, int radius, RandomSource random,
                                          Operation<Void> original) {
        // When LAVA_TERRAIN is off, the conversion call is skipped entirely, while the rest of
        // holdBloodyLava still runs.
        if (ChannelConfig.LAVA_TERRAIN.get()) original.call(level, center, radius, random);
    }
}
