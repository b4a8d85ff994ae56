// Stand-in for the host: the Tensura water manipulation skill.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.entity.LivingEntity;

public class WaterManipulationSkill extends Skill {
    public WaterManipulationSkill() {
        super(SkillType.EXTRA);
    }

    public static boolean hasWater(LivingEntity entity) {
        return entity.isInWater();
    }
}
