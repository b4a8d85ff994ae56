// Stand-in for the host: the Tensura great sage skill.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

public class GreatSageSkill extends Skill {
    public GreatSageSkill() {
        super(SkillType.UNIQUE);
    }
}
