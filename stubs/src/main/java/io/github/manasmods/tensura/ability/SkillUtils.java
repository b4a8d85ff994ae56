// Stand-in for the host: skill checks that Tensura offers other code.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SkillUtils {
    private SkillUtils() {
    }

    public static boolean hasSkillPermanently(LivingEntity entity, ManasSkill skill) {
        if (entity == null || skill == null) return false;
        return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .filter(instance -> !instance.isTemporarySkill() && instance.getMastery() >= 0.0D).isPresent();
    }

    public static boolean isSkillMastered(LivingEntity entity, ManasSkill skill) {
        if (entity == null || skill == null) return false;
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).filter(instance -> instance.isMastered(entity)).isPresent();
    }

    public static boolean canFlyLegit(Player player) {
        return player.isCreative() || player.isSpectator();
    }

    public static boolean shouldCancelHealing(LivingEntity entity) {
        return false;
    }

    public static boolean shouldCancelCriticalChance(LivingEntity entity) {
        return false;
    }

    public static boolean shouldCancelTeleportation(LivingEntity entity) {
        return false;
    }
}
