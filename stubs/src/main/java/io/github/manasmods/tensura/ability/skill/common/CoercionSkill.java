// Stand-in for the host: the Tensura coercion skill.
package io.github.manasmods.tensura.ability.skill.common;

import io.github.manasmods.tensura.ability.skill.Skill;

public class CoercionSkill extends Skill {
    public CoercionSkill() {
        super(SkillType.COMMON);
    }
}
