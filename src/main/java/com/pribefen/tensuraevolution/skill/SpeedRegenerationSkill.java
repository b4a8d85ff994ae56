/*
 * Skill built on the ultraspeed regeneration skill, acquired after mastering self-regeneration,
 * killing at least one Charybdis and exceeding a configured EP ratio; toggling hands off to
 * RegenerationRework.
 */
package com.pribefen.tensuraevolution.skill;

import com.pribefen.tensuraevolution.core.RegenerationRework;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.extra.UltraspeedRegenerationSkill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.registry.TensuraStats;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.registry.skill.CommonSkills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SpeedRegenerationSkill extends UltraspeedRegenerationSkill
{
    public boolean checkAcquiringRequirement(Player player, double epRatio)
    {
        if (!SkillUtils.isSkillMastered(player, CommonSkills.SELF_REGENERATION.get())) return false;
        // Stats are read only from ServerPlayer, so on any other player this check returns false
        // before any stat lookup.
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        // Counts Charybdis kills recorded in the player's boss-killed statistic.
        int charybdis = serverPlayer.getStats().getValue(TensuraStats.BOSS_KILLED.get().get(MonsterEntityTypes.CHARYBDIS.get()));
        // Both tests are strict: zero kills fails, and an epRatio exactly equal to the configured
        // threshold also fails.
        return charybdis > 0 && epRatio > ConfigRegistry.getConfig(ExtraSkillConfig.class).UltraspeedRegeneration.epAcquirement;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity)
    {
        RegenerationRework.enable(instance, entity);
    }

    /**
     * Disable receives only the entity, unlike enable, which also gets the skill instance.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity)
    {
        RegenerationRework.disable(entity);
    }
}
