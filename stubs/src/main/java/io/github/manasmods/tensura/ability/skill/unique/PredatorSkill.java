// Stand-in for the host: the Tensura predator skill.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

public class PredatorSkill extends Skill {
    public PredatorSkill() {
        super(SkillType.UNIQUE);
    }
}
