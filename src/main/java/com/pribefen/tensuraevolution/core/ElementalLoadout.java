/*
 * Looks up elemental skills for a living entity through the ability-slot storage and the skill
 * API, giving false or null instead of failing when data is missing.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class ElementalLoadout {
    /**
     * True when any non-null slot holds a skill whose registry name equals id; a null list or id
     * gives false.
     */
    public static boolean equipped(List<AbilitySlot> slots, ResourceLocation id) {
        if (slots == null || id == null) return false;
        for (AbilitySlot slot : slots)
            if (slot != null && slot.getSkill() != null && id.equals(slot.getSkill().getRegistryName()))
                return true;
        return false;
    }

    public static boolean equipped(LivingEntity entity, ResourceLocation id) {
        if (entity == null) return false;
        IAbility abilities = TensuraStorages.getAbilityFrom(entity);
        return abilities != null && equipped(abilities.getAbilitySlots(), id);
    }

    /**
     * True when CopySystem authorizes this instance, or when it is the very same object the entity
     * holds under id; the comparison is by reference.
     */
    public static boolean technique(LivingEntity entity, ManasSkillInstance skill, ResourceLocation id) {
        return CopySystem.authorized(entity, skill)
                || SkillAPI.getSkillsFrom(entity).getSkill(id).orElse(null) == skill;
    }

    /**
     * Gives null unless the entity is present and alive, holds a skill under id with mastery of at
     * least 0, and that skill allows interaction.
     */
    public static ManasSkillInstance skill(LivingEntity entity, ResourceLocation id) {
        if (entity == null || entity.isRemoved() || !entity.isAlive()) return null;
        ManasSkillInstance skill = SkillAPI.getSkillsFrom(entity).getSkill(id).orElse(null);
        return skill == null || skill.getMastery() < 0D || !skill.canInteractSkill(entity) ? null : skill;
    }

    private ElementalLoadout() {}
}
