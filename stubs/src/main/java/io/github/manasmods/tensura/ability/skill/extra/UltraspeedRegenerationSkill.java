// Stand-in for the host: the Tensura ultraspeed regeneration skill.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.entity.LivingEntity;

public class UltraspeedRegenerationSkill extends Skill {
    public UltraspeedRegenerationSkill() {
        super(SkillType.EXTRA);
    }

    /** A toggle skill: its toggle key switches the regeneration on and off. */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }
}
