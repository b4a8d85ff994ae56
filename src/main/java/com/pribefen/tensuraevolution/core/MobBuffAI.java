/*
 * Keeps one automatic attack buff per mob working through the shared Strengthen status. update
 * picks the highest-ranked purchased automatic buff, stops other purchased buffs that are still
 * toggled, and clears the chosen one's toggle once Strengthen no longer comes from it. It acts
 * only in combat, meaning a live, non-allied target within 32 blocks and in line of sight. Out of
 * combat a toggled buff is stopped; in combat MobBuffRules chooses between pressing, toggling or
 * nothing. ownsEffect matches the effect's source skill to the skill id and guards both stop and
 * ticks.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Automatic attack-buff routine driven by the Strengthen effect. */
public final class MobBuffAI {
    private MobBuffAI() {}

    private static MobEffectInstance effect(Mob mob) {
        return mob.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN));
    }

    /**
     * Any null link among the effect, its source ability or that ability's skill makes this false,
     * so an unattributed Strengthen never counts as owned.
     */
    public static boolean ownsEffect(Mob mob, ManasSkillInstance skill) {
        if (!(effect(mob) instanceof TensuraMobEffectInstance active)
                || active.tensura$getSourceAbility() == null
                || active.tensura$getSourceAbility().getSkill() == null) return false;
        return skill.getSkillId().equals(active.tensura$getSourceAbility().getSkill().getRegistryName());
    }

    public static void stop(Mob mob, ManasSkillInstance skill) {
        skill.setToggled(false);
        // Only the exact source may remove the shared status; other strengthening keeps priority.
        if (ownsEffect(mob, skill)) mob.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN));
    }

    /**
     * True only for an automatic skill that owns Strengthen and is either toggled or cooling down
     * in mode 0.
     */
    public static boolean ticks(Mob mob, ManasSkillInstance skill) {
        return MobShopAcquisition.automatic(skill) && ownsEffect(mob, skill)
                && (skill.isToggled() || skill.onCoolDown(0));
    }

    public static void update(Mob mob, List<ManasSkillInstance> skills) {
        ManasSkillInstance best = null;
        for (ManasSkillInstance skill : skills) {
            int rank = MobSkillRules.attackBuffRank(skill.getSkillId().toString());
            if (rank == 0 || !MobShopAcquisition.purchased(skill)) continue;
            // The strict greater-than keeps the earlier skill on a tie: with two rank 2 buffs, the
            // first in list order stays selected.
            if (MobShopAcquisition.automatic(skill) && (best == null
                    || rank > MobSkillRules.attackBuffRank(best.getSkillId().toString()))) best = skill;
        }
        // Only the selected buff may stay toggled.
        for (ManasSkillInstance skill : skills) {
            if (MobShopAcquisition.purchased(skill) && MobSkillRules.attackBuffRank(skill.getSkillId().toString()) > 0
                    && skill != best && skill.isToggled()) stop(mob, skill);
        }
        if (best == null) return;
        // Dropping a stale toggle lets the rule check below treat the buff as inactive and start
        // it again.
        if (best.isToggled() && !ownsEffect(mob, best)) best.setToggled(false);
        LivingEntity target = mob.getTarget();
        // The check uses squared distance, 32 * 32 = 1024, so a target 33 blocks away (1089) ends
        // combat.
        boolean combat = target != null && target.isAlive() && !target.isRemoved()
                && !UniversalNaming.ally(mob, target) && mob.distanceToSqr(target) <= 32.0 * 32.0
                && mob.getSensing().hasLineOfSight(target);
        if (!combat && best.isToggled()) {
            stop(mob, best);
            return;
        }
        // automatic is passed as true because best was picked only if automatic; effectPresent
        // counts Strengthen from any source, so another source blocks activation.
        MobBuffRules.Action action = MobBuffRules.action(true, combat, best.canInteractSkill(mob),
                best.canActivateSkill(mob, 0), best.onCoolDown(0), best.isToggled(), effect(mob) != null,
                best.canBeToggled(mob));
        switch (action) {
            case PRESS -> best.onPressed(mob, 0, 0);
            case TOGGLE -> {
                best.setToggled(true);
                best.onToggleOn(mob);
            }
            case NONE -> { return; }
        }
        // Reached only after PRESS or TOGGLE, since NONE returns first.
        best.markDirty();
    }

}
