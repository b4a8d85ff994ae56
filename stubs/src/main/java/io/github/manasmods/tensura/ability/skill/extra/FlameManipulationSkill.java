// Stand-in for the host: the Tensura flame manipulation skill.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.entity.LivingEntity;

public class FlameManipulationSkill extends Skill {
    public FlameManipulationSkill() {
        super(SkillType.EXTRA);
    }

    public static boolean canUseFire(LivingEntity entity) {
        return false;
    }
}
