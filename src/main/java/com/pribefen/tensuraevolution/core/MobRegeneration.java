/*
 * Drives the regeneration chain for shop-managed permanent mobs so that one tier at most works at
 * a time. strongest picks the highest-ranked audited, automatic and prerequisite-ready skill.
 * update untoggles every other audited tier, removes a Self Regeneration status left by another
 * audited tier, and then turns eligibility, injury, affordability and refresh need into a
 * MobRegenerationRules action that applyAction carries out. status walks the same checks in order
 * to build the owner-facing text, and reserve gives the magicules to hold back for a full pulse.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.common.SelfRegenerationSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.EffectStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.slf4j.LoggerFactory;

/** Owns the full regeneration chain so at most one cast can pay magicules per tick. */
public final class MobRegeneration {
    private MobRegeneration() {}

    /**
     * All of these must hold: both configs enabled, a permanent mob, a TEA_MobShop_v1 compound
     * with claimed set, and an audited skill; a null skill fails through audited.
     */
    public static boolean manages(Mob mob, ManasSkillInstance skill) {
        return MobShopConfig.ENABLED.get() && MobStatusConfig.ENABLED.get()
                && MobSkillShop.permanent(mob) && mob.getPersistentData().contains("TEA_MobShop_v1", Tag.TAG_COMPOUND)
                && mob.getPersistentData().getCompound("TEA_MobShop_v1").getBoolean("claimed") && audited(skill);
    }

    /**
     * A null skill fails here, so callers may pass the result of held directly.
     */
    private static boolean audited(ManasSkillInstance skill) {
        return skill != null && MobSkillRules.regenerationRank(skill.getSkillId().toString()) > 0
                && MobSkillRules.audited(skill.getSkillId().toString(), skill.getSkill().getClass().getName());
    }

    private static ManasSkillInstance held(Mob mob, String id) {
        // Gives null when the mob lacks the skill, which audited then rejects.
        return SkillAPI.getSkillsFrom(mob).getSkill(ResourceLocation.parse(id)).orElse(null);
    }

    private static boolean mastered(Mob mob, String id) {
        ManasSkillInstance instance = held(mob, id);
        // Mastery counts only when MASTERY_REQUIREMENTS is on; otherwise owning an audited
        // instance is enough.
        return audited(instance) && ShopAcquisition.owned(instance) && (!ReleaseConfig.MASTERY_REQUIREMENTS.get()
                || instance.isMastered(mob));
    }

    public static boolean ready(Mob mob, String id) {
        // With prerequisites disabled, any id is ready, even one outside the chain; otherwise
        // every lower tier must be mastered by this mob.
        return !ReleaseConfig.PREREQUISITES.get() || MobRegenerationRules.ready(id, required ->
                mastered(mob, required));
    }

    /**
     * Returns an empty string when prerequisites are off or all are met. Each unmet lower tier
     * adds one line, either to learn it or to show its mastery progress. For Ultra Speed (rank 3),
     * both Self and Speed are checked.
     */
    public static String missing(Mob mob, String id) {
        if (!ReleaseConfig.PREREQUISITES.get()) return "";
        ArrayList<String> lines = new ArrayList<>();
        for (String required : MobRegenerationRules.dependencies(id)) {
            ManasSkillInstance instance = held(mob, required);
            String name = MobRegenerationRules.name(required);
            if (!audited(instance) || !ShopAcquisition.owned(instance)) {
                lines.add(name + (ReleaseConfig.MASTERY_REQUIREMENTS.get() ? " (aprender e dominar)" : " (aprender)"));
            } else if (ReleaseConfig.MASTERY_REQUIREMENTS.get() && !instance.isMastered(mob)) {
                // Mastery of the selected mob itself, not of the player.
                lines.add(name + " (dominar: " + (int) instance.getMastery() + "/"
                        + instance.getSkill().getMaxMastery() + ")");
            }
        }
        return lines.isEmpty() ? "" : "Regeneração bloqueada: falta " + String.join("; ", lines)
                + ". Usa o Mastery do próprio mob.";
    }

    private static boolean automatic(ManasSkillInstance instance) {
        // Owned skills that did not come through the shop always count as automatic; shop
        // purchases follow the owner's automatic setting.
        return ShopAcquisition.owned(instance) && (!MobShopAcquisition.purchased(instance)
                || MobShopAcquisition.automatic(instance));
    }

    private static ManasSkillInstance strongest(Mob mob, List<ManasSkillInstance> skills) {
        ManasSkillInstance selected = null;
        for (ManasSkillInstance skill : skills) {
            // The strict greater-than keeps the first skill on equal rank; null means no tier
            // qualifies.
            if (audited(skill) && automatic(skill) && ready(mob, skill.getSkillId().toString())
                    && (selected == null || MobSkillRules.regenerationRank(skill.getSkillId().toString())
                    > MobSkillRules.regenerationRank(selected.getSkillId().toString()))) selected = skill;
        }
        return selected;
    }

    /** Unmanaged mobs always pulse; managed ones only when automatic and ready. */
    public static boolean allowPulse(Mob mob, String id) {
        ManasSkillInstance instance = held(mob, id);
        // A mob without the skill gives a null instance, which fails manages, so the pulse is
        // allowed.
        if (!manages(mob, instance)) return true;
        return automatic(instance) && ready(mob, id);
    }

    public static String status(Mob mob, ManasSkillInstance skill) {
        // The checks run in priority order and the first failing one decides the message, matching
        // the gates that update applies.
        String id = skill.getSkillId().toString();
        String dependency = missing(mob, id);
        if (!dependency.isEmpty()) return dependency;
        if (!ShopAcquisition.owned(skill)) return "Skill disponível, mas ainda não aprendida pelo mob.";
        if (!automatic(skill)) return "Regeneração automática desativada pelo dono.";
        if (!skill.canInteractSkill(mob) || !skill.canBeToggled(mob)) {
            return "Regeneração indisponível nas condições atuais do mob.";
        }
        if (SkillUtils.shouldCancelHealing(mob)) return "Cura impedida por um efeito ou condição do Tensura.";
        AttributeInstance maxMagicule = mob.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maxMagicule == null || maxMagicule.getValue() <= 0.0) {
            return "Regeneração bloqueada: o mob precisa de capacidade de magículas.";
        }
        // The learned skills are copied before selection, so the scan works on a snapshot.
        ManasSkillInstance strongest = strongest(mob, List.copyOf(SkillAPI.getSkillsFrom(mob).getLearnedSkills()));
        // Only the strongest ready tier runs; any other tier waits, since regenerations do not
        // stack.
        if (strongest != null && strongest != skill) {
            return "Em espera: " + MobRegenerationRules.name(strongest.getSkillId().toString())
                    + " tem prioridade; as regenerações não acumulam.";
        }
        // At or above severance max health nothing is healed, so no magicule check is needed.
        if (RegenerationCost.healthForRecoveryCheck(mob, skill) >= EffectStorage.getSeveranceMaxHealth(mob)) {
            return skill.isToggled()
                    ? "Mantida ligada: pronta para curar ao receber dano, sem custo enquanto a vida estiver cheia."
                    : "Pronta: ativa automaticamente quando houver HP para recuperar.";
        }
        double magicules = TensuraStorages.getExistenceFrom(mob).getMagicule();
        if (magicules < preview(mob, skill)) {
            return "Aguardando magículas para pagar o próximo pulso de cura.";
        }
        return "Pronta: cura automática com custo de magículas por pulso.";
    }

    private static double preview(Mob mob, ManasSkillInstance skill) {
        // The amplifier depends on the skill's rank, on whether this mob mastered it, and on the
        // configured regeneration levels.
        int amplifier = MobSkillRules.regenerationAmplifier(skill.getSkillId().toString(),
                skill.isMastered(mob), SelfRegenerationSkill.CONFIG.regenLevel,
                SelfRegenerationSkill.CONFIG.regenLevelMastered);
        int multiplier = Math.max(1, RegenerationRules.costMultiplier(skill.getSkillId().toString()));
        double hpPulse = RegenerationRules.hpPulse(amplifier, SelfRegenerationSkill.CONFIG.regenHP);
        // Spiritual healing is zero at amplifier 0; otherwise the config value, floored at 0, is
        // scaled by amplifier + 1, so regenSHP 2 at amplifier 1 gives 4.
        double shp = amplifier > 0 ? Math.max(0, SelfRegenerationSkill.CONFIG.regenSHP)
                * (amplifier + 1.0) : 0.0;
        // Missing spiritual health is clamped at zero, while missing health is severance max
        // health minus current health.
        return RegenerationRules.pulseCost(multiplier, SelfRegenerationSkill.CONFIG.magiculeCost,
                hpPulse, EffectStorage.getSeveranceMaxHealth(mob) - mob.getHealth(), shp,
                Math.max(0.0, mob.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)
                        - TensuraStorages.getExistenceFrom(mob).getSpiritualHealth()));
    }

    /** Magicules held back for the next full regeneration pulse, or zero when unavailable or unaffordable. */
    public static double reserve(Mob mob) {
        // No reserve is held when the shop or status system is off, the mob is not permanent, or
        // healing is currently cancelled.
        if (!MobShopConfig.ENABLED.get() || !MobStatusConfig.ENABLED.get() || !MobSkillShop.permanent(mob)
                || SkillUtils.shouldCancelHealing(mob)) return 0.0;
        ManasSkillInstance skill = strongest(mob, List.copyOf(SkillAPI.getSkillsFrom(mob).getLearnedSkills()));
        if (skill == null || !skill.canInteractSkill(mob) || !skill.canBeToggled(mob)) return 0.0;
        int multiplier = Math.max(1, RegenerationRules.costMultiplier(skill.getSkillId().toString()));
        // Unlike preview, this uses the full pulse cost, which does not depend on current damage.
        // If the mob cannot afford it, the reserve is zero rather than a partial amount.
        double cost = RegenerationRules.fullPulseCost(multiplier, SelfRegenerationSkill.CONFIG.magiculeCost);
        return ChannelRules.affordable(TensuraStorages.getExistenceFrom(mob).getMagicule(), cost) ? cost : 0.0;
    }

    /** Applies the rule action through Tensura's native skill instance. */
    static void applyAction(Mob mob, ManasSkillInstance skill, MobRegenerationRules.Action action) {
        if (action == MobRegenerationRules.Action.KEEP) return; // nothing to change
        // ARM and TICK leave the skill toggled and PAUSE untoggles it; markDirty runs only when
        // the toggle actually changes.
        boolean armed = action != MobRegenerationRules.Action.PAUSE;
        if (skill.isToggled() != armed) {
            skill.setToggled(armed);
            skill.markDirty();
        }
        if (action == MobRegenerationRules.Action.TICK) {
            skill.onTick(mob);
            skill.markDirty();
        } else if (action == MobRegenerationRules.Action.ARM) {
            if (skill.getSkillId().toString().equals("tensura:self_regeneration")) {
                // Self Regeneration is armed through a tick instead of onToggleOn.
                skill.onTick(mob);
            } else {
                skill.onToggleOn(mob);
            }
            skill.markDirty();
        }
    }

    private static String source(MobEffectInstance effect) {
        // Any missing link in the chain gives an empty string, which callers treat as no
        // identifiable source.
        return effect instanceof TensuraMobEffectInstance instance && instance.tensura$getSourceAbility() != null
                && instance.tensura$getSourceAbility().getSkill() != null
                && instance.tensura$getSourceAbility().getSkill().getRegistryName() != null
                ? instance.tensura$getSourceAbility().getSkill().getRegistryName().toString() : "";
    }

    public static void update(Mob mob, List<ManasSkillInstance> skills) {
        // When the system does not apply, toggles and statuses are left as they are.
        if (!MobShopConfig.ENABLED.get() || !MobStatusConfig.ENABLED.get() || !MobSkillShop.permanent(mob)) return;
        ManasSkillInstance selected = strongest(mob, skills);
        // Untoggling every audited non-selected tier keeps a single regeneration active.
        for (ManasSkillInstance skill : skills) {
            if (audited(skill) && skill != selected && skill.isToggled()) {
                skill.setToggled(false);
                skill.markDirty();
            }
        }
        Holder<MobEffect> holder = TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION);
        MobEffectInstance active = mob.getEffect(holder);
        String activeSource = source(active);
        // Only a status from an audited tier the mob still holds is removed. A status from an
        // unheld or unaudited source stays, and as a foreign status it makes the action PAUSE.
        if (!activeSource.isEmpty() && audited(held(mob, activeSource))
                && (selected == null || !activeSource.equals(selected.getSkillId().toString()))) {
            // Drop a status left by another audited regeneration tier.
            mob.removeEffect(holder);
            active = null;
            activeSource = "";
        }
        if (selected == null) return;
        // A mob without magicule capacity is never eligible, whatever else holds.
        boolean eligible = mob.isAlive() && !mob.isRemoved()
                && mob.getAttribute(TensuraAttributes.MAX_MAGICULE) != null
                && mob.getAttributeValue(TensuraAttributes.MAX_MAGICULE) > 0.0
                && selected.canInteractSkill(mob) && selected.canBeToggled(mob);
        // Check recoverability before affordability so a full-health pet does not become artificially busy.
        boolean injured = RegenerationCost.healthForRecoveryCheck(mob, selected)
                < EffectStorage.getSeveranceMaxHealth(mob);
        // This amplifier is compared with the active status below, so a tier that became mastered
        // forces a refresh.
        int amplifier = MobSkillRules.regenerationAmplifier(selected.getSkillId().toString(),
                selected.isMastered(mob), SelfRegenerationSkill.CONFIG.regenLevel,
                SelfRegenerationSkill.CONFIG.regenLevelMastered);
        boolean foreignStatus = active != null && !activeSource.equals(selected.getSkillId().toString());
        // Affordability only matters when injured, so true is passed otherwise. Refresh is
        // requested when there is no status, when 40 ticks or fewer remain, or when the amplifier
        // differs.
        MobRegenerationRules.Action action = MobRegenerationRules.action(eligible,
                SkillUtils.shouldCancelHealing(mob), injured,
                !injured || ChannelRules.affordable(TensuraStorages.getExistenceFrom(mob).getMagicule(),
                        preview(mob, selected)), foreignStatus, selected.isToggled(),
                active == null || active.getDuration() <= 40 || active.getAmplifier() != amplifier);
        try {
            applyAction(mob, selected, action);
        } catch (RuntimeException | LinkageError error) {
            // Falling back to PAUSE untoggles the skill; setting action as well lets the status
            // removal below run.
            applyAction(mob, selected, MobRegenerationRules.Action.PAUSE);
            action = MobRegenerationRules.Action.PAUSE;
            LoggerFactory.getLogger(MobRegeneration.class).warn("Could not run pet regeneration {}",
                    selected.getSkillId(), error);
        }
        // A paused skill must not keep its own status alive.
        if (action == MobRegenerationRules.Action.PAUSE
                && selected.getSkillId().toString().equals(source(mob.getEffect(holder)))) mob.removeEffect(holder);
    }
}
