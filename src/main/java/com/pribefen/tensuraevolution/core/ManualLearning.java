/*
 * Tracks skills being learned through a manual. run binds the owner and skill name to the current
 * thread while its action runs, starting inside that action sets a STARTED flag in the instance
 * tag, and allows then accepts the instance either during that call or later when the flag is set.
 * Everything is server-side only and gated by enabled.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class ManualLearning {
    public static final String STARTED = "TEA_ManualLearning";

    private record Source(LivingEntity owner, ResourceLocation skill) {
    }

    private static final ThreadLocal<Source> SOURCE = new ThreadLocal<>();

    public static boolean enabled() {
        return CompatibilityConfig.value(CompatibilityConfig.BATTLEWILL_MANUALS);
    }

    public static boolean run(LivingEntity owner, ManasSkill skill,
            BooleanSupplier action) {
        if (owner == null
                || owner.level() == null
                || owner.level().isClientSide
                || skill == null
                || !enabled()) {
            return false;
        }
        // Restoring the previous binding in finally lets nested runs unwind correctly even when
        // the action throws.
        Source previous = SOURCE.get();
        SOURCE.set(new Source(owner, skill.getRegistryName()));
        try {
            return action.getAsBoolean();
        } finally {
            if (previous == null) {
                SOURCE.remove();
            } else {
                SOURCE.set(previous);
            }
        }
    }

    public static boolean source(LivingEntity owner, ManasSkillInstance skill) {
        Source current = SOURCE.get();
        // The owner is compared by identity and the skill by id, so the same skill on another
        // entity is not matched.
        return current != null && current.owner() == owner && skill != null
                && current.skill().equals(skill.getSkillId());
    }

    public static boolean pending(ManasSkillInstance skill) {
        return skill != null && !skill.isTemporarySkill()
                && skill.getOrCreateTag().getBoolean(STARTED);
    }

    public static boolean allows(LivingEntity owner, ManasSkillInstance skill) {
        if (owner == null || owner.level() == null || owner.level().isClientSide
                || skill == null) {
            return false;
        }
        if (source(owner, skill)) {
            return true;
        }
        // The == check makes the flag count only on the instance the owner's storage currently
        // holds, not on a detached copy with the same id.
        return pending(skill) && SkillAPI.getSkillsFrom(owner).getSkill(
                skill.getSkillId()).orElse(null) == skill;
    }

    public static void starting(LivingEntity owner, ManasSkillInstance skill) {
        if (source(owner, skill) && !skill.isTemporarySkill()) {
            skill.getOrCreateTag().putBoolean(STARTED, true);
        }
    }

    private ManualLearning() {
    }
}
