/*
 * Grants a shop-bought skill to a mob and reads back the tags that mark such skills. learn checks
 * that the shop is enabled, that the skill is not category-blocked and that the mob lacks it, then
 * calls acquire. acquire checks again, requires the id and class pair to pass
 * MobSkillRules.audited, builds a zero-mastery, untoggled instance tagged purchased, automatic and
 * free of magicule cost, and stores it inside a SHOP acquisition context. The mob's max-magicule
 * and max-aura base values and its current magicule, aura and spiritual health are captured first
 * and written back afterward, whether learning worked or not.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.slf4j.LoggerFactory;

/** Grants shop-purchased skills to mobs and tags them as purchased and automatic. */
public final class MobShopAcquisition {
    private MobShopAcquisition() {
    }

    /**
     * True only when the instance exists, carries a tag, and that tag's purchased flag is set; a
     * missing key reads as false.
     */
    public static boolean purchased(ManasSkillInstance skill) {
        return skill != null && skill.getTag() != null && skill.getTag().getBoolean(MobSkillRules.PURCHASED);
    }

    public static boolean automatic(ManasSkillInstance skill) {
        // Automatic requires purchased first, so an AUTO flag on a skill not bought through the
        // shop is ignored.
        return purchased(skill) && skill.getTag().getBoolean(MobSkillRules.AUTO);
    }

    public static boolean learn(Mob mob, ManasSkill skill) {
        if (!ShopMode.enabled() || ShopCategoryRules.blocked(skill)) return false;
        ResourceLocation id = skill.getRegistryName();
        if (id == null || SkillAPI.getSkillsFrom(mob).getSkill(id).isPresent()) return false;
        try {
            return acquire(mob, skill);
        } catch (RuntimeException | LinkageError error) {
            LoggerFactory.getLogger(MobShopAcquisition.class)
                    .warn("Could not complete mob skill purchase {}", id, error);
            return SkillAPI.getSkillsFrom(mob).getSkill(id)
                    .filter(MobShopAcquisition::purchased).isPresent();
        }
    }

    /** Learns the skill inside a shop acquisition context, then restores the mob's energy and attribute bases. */
    private static boolean acquire(Mob mob, ManasSkill skill) {
        SkillStorage storage = SkillAPI.getSkillsFrom(mob);
        ResourceLocation id = skill.getRegistryName();
        if (id == null || storage.getSkill(id).isPresent()
                || !MobSkillRules.audited(id.toString(), skill.getClass().getName())) return false;

        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.setMastery(0.0D);
        instance.setToggled(false);
        // These tags are what purchased and automatic read back, so a stored instance without them
        // is not treated as bought.
        instance.getOrCreateTag().putBoolean(MobSkillRules.PURCHASED, true);
        instance.getOrCreateTag().putBoolean(MobSkillRules.AUTO, true);
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);

        AttributeInstance mpAttr = mob.getAttribute(TensuraAttributes.MAX_MAGICULE);
        AttributeInstance auraAttr = mob.getAttribute(TensuraAttributes.MAX_AURA);
        // A missing attribute is recorded as 0 but never written back, since the restore below
        // skips null attributes.
        double mpBase = mpAttr == null ? 0D : mpAttr.getBaseValue();
        double auraBase = auraAttr == null ? 0D : auraAttr.getBaseValue();
        IExistence energy = TensuraStorages.getExistenceFrom(mob);
        double mp = energy.getMagicule();
        double aura = energy.getAura();
        double shp = energy.getSpiritualHealth();

        boolean result;
        try (AcquisitionContext.Scope ignored = AcquisitionContext.open(
                mob.getUUID(), id, AcquisitionContext.Kind.SHOP)) {
            try {
                storage.updateSkill(instance, false);
                // If the storage holds some other instance under this id after the update, the
                // purchase fails and onLearnSkill is not run.
                if (storage.getSkill(id).orElse(null) != instance) return false;
                instance.onLearnSkill(mob);
                storage.markDirty();
                return true;
            } catch (RuntimeException | LinkageError error) {
                LoggerFactory.getLogger(MobShopAcquisition.class)
                        .warn("Mob skill purchase failed: {} for {}", id, mob.getUUID(), error);
                // Removes the skill only when the stored entry is the instance created here, so a
                // different entry under the same id is left alone.
                if (storage.getSkill(id).orElse(null) == instance) {
                    try {
                        storage.forgetSkill(id);
                    } catch (RuntimeException | LinkageError rollback) {
                        LoggerFactory.getLogger(MobShopAcquisition.class)
                                .warn("Could not roll back mob skill {}", id, rollback);
                    }
                }
                // True only when rollback failed and the new instance is still stored, so the
                // caller sees the skill as acquired.
                result = storage.getSkill(id).orElse(null) == instance;
            } finally {
                // Runs after success, a false return or an exception, so any change that learning
                // makes to these bases or pools is undone. Bases are set only when they differ
                // from the saved values.
                if (mpAttr != null && mpAttr.getBaseValue() != mpBase) mpAttr.setBaseValue(mpBase);
                if (auraAttr != null && auraAttr.getBaseValue() != auraBase) auraAttr.setBaseValue(auraBase);
                energy.setMagicule(mp);
                energy.setAura(aura);
                energy.setSpiritualHealth(shp);
                energy.markDirty();
            }
        }
        return result;
    }
}
