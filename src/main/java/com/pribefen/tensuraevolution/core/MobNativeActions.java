/*
 * Thin pass-throughs that run a mob's learned skill through the skill instance's own press, hold
 * and release handlers, with the caller choosing the mode.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/** Delegates a learned skill to Tensura's native instance. */
public final class MobNativeActions {
    private MobNativeActions() {}

    public static void press(ManasSkillInstance skill, LivingEntity mob, int mode) {
        skill.onPressed(mob, 0, mode);
    }

    public static boolean hold(ManasSkillInstance skill, LivingEntity mob, int ticks, int mode) {
        return skill.onHeld(mob, ticks, mode);
    }

    public static void release(ManasSkillInstance skill, LivingEntity mob, int ticks, int mode) {
        skill.onRelease(mob, ticks, 0, mode);
    }
}
