// Stand-in for the host: the Tensura drain skill.
package io.github.manasmods.tensura.ability.skill.intrinsic;

import io.github.manasmods.tensura.ability.skill.Skill;

public class DrainSkill extends Skill {
    public DrainSkill() {
        super(SkillType.INTRINSIC);
    }
}
