/*
 * Registers the Speed Regeneration skill and switches the self regeneration effect on and off for
 * regeneration skills. register runs during a registry event, enable applies a 240-tick self
 * regeneration effect at an amplifier from MobSkillRules, and disable removes it. healing
 * delegates to RegenerationRules, passing whether a marker resource was found on the classpath
 * when the class loaded.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.skill.SpeedRegenerationSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers Speed Regeneration and applies the self regeneration effect. */
public final class RegenerationRework {
    public static final ResourceLocation SPEED_ID = ResourceLocation.parse("tensura:speed_regeneration");

    private RegenerationRework() {}

    /** Set when the marker resource is on the classpath. */
    private static final boolean LEGACY_PULSE = RegenerationRework.class.getClassLoader()
            .getResource("META-INF/tensura-regeneration-rework-v2.txt") != null;

    /**
     * Registers only for the skill registry event, and only when the id is absent, so an existing
     * registration is never replaced.
     */
    public static void register(RegisterEvent event) {
        ResourceKey<Registry<ManasSkill>> key = SkillAPI.getSkillRegistryKey();
        if (event.getRegistryKey().equals(key) && !event.getRegistry(key).containsKey(SPEED_ID))
            event.register(key, SPEED_ID, SpeedRegenerationSkill::new);
    }

    /** Adjusts native healing for the regeneration tier. */
    public static float healing(float nativeAmount, int amplifier) {
        // For example, native 4 at amplifier 11 gives (4 + 1) × 2 = 10 without the marker and 4 ×
        // 2 = 8 with it.
        return RegenerationRules.adjustNativeHealing(nativeAmount, amplifier, LEGACY_PULSE);
    }

    public static void enable(ManasSkillInstance instance, LivingEntity entity) {
        String id = instance.getSkillId().toString();
        // Managed mobs wait until their regeneration is ready.
        if (entity instanceof Mob mob && (MobRegeneration.manages(mob, instance) && !MobRegeneration.ready(mob, id)))
            return;
        // The mastered flag picks between the values 1 and 2 passed to MobSkillRules.
        int amplifier = MobSkillRules.regenerationAmplifier(id, instance.isMastered(entity), 1, 2);
        // Ids other than the three regeneration skills known to RegenerationRules throw here, as
        // does a negative amplifier.
        if (RegenerationRules.costMultiplier(id) == 0 || amplifier < 0)
            throw new IllegalArgumentException("Unsupported regeneration skill: " + id);
        // Lasts 240 ticks, is not ambient, and shows neither particles nor an icon.
        MobEffectInstance effect = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION),
                240, amplifier, false, false, false);
        TensuraMobEffect.addEffect(entity, effect, entity, instance.getSkill());
    }

    public static void disable(LivingEntity entity) {
        // Removes the self regeneration effect whichever skill applied it.
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION));
    }
}
