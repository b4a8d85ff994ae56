// Stand-in for the host: the Tensura strength skill.
package io.github.manasmods.tensura.ability.skill.common;

import io.github.manasmods.tensura.ability.skill.Skill;

public class StrengthSkill extends Skill {
    public StrengthSkill() {
        super(SkillType.COMMON);
    }
}
