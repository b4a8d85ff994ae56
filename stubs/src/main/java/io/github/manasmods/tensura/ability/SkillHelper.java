// Stand-in for the host: Tensura's way of teaching an entity a skill.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public final class SkillHelper {
    private SkillHelper() {
    }

    public static boolean learnSkill(LivingEntity entity, ManasSkill skill) {
        return learnSkill(entity, skill, -1);
    }

    public static boolean learnSkill(LivingEntity entity, ManasSkill skill, int duration) {
        return learnSkill(entity, skill.createDefaultInstance(), duration, null);
    }

    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int duration, MutableComponent message) {
        if (duration >= 0) instance.setRemoveTime(duration);
        return SkillAPI.getSkillsFrom(entity).learnSkill(instance, message);
    }
}
