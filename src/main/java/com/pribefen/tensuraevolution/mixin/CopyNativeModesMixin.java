/*
 * Gives eight unique skills the copy-source mode cycling. A handler at the start of each skill's
 * nextMode asks CopySystem whether the instance is a copy source. If it is, the handler returns
 * the next index itself and cancels the skill's own logic. Other instances fall through untouched.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CopySystem;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.CreatorSkill;
import io.github.manasmods.tensura.ability.skill.unique.DegenerateSkill;
import io.github.manasmods.tensura.ability.skill.unique.GluttonySkill;
import io.github.manasmods.tensura.ability.skill.unique.GourmetSkill;
import io.github.manasmods.tensura.ability.skill.unique.GreatSageSkill;
import io.github.manasmods.tensura.ability.skill.unique.PredatorSkill;
import io.github.manasmods.tensura.ability.skill.unique.StarvedSkill;
import io.github.manasmods.tensura.ability.skill.unique.UsurperSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {PredatorSkill.class, GluttonySkill.class, UsurperSkill.class, CreatorSkill.class, GreatSageSkill.class,
        DegenerateSkill.class, StarvedSkill.class, GourmetSkill.class}, remap = false)
public abstract class CopyNativeModesMixin {
    /**
     * For copy source instances, modes cycle with wrap-around over the full
     * mode count instead of the skill's own next-mode logic.
     */
    @Inject(method = "nextMode", at = @At("HEAD"), cancellable = true)
    private void copy$cycle(LivingEntity e, ManasSkillInstance i, int mode, boolean reverse,
                            CallbackInfoReturnable<Integer> ci) {
        // floorMod keeps the result within 0 to getModes() - 1 in both directions. With three
        // modes, reversing from 0 gives floorMod(-1, 3) = 2, and going forward from 2 gives
        // floorMod(3, 3) = 0.
        if (CopySystem.source(i)) ci.setReturnValue(Math.floorMod(mode + (reverse ? -1 : 1), i.getModes()));
    }
}
