// Stand-in for the host: the Tensura pride skill.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

public class PrideSkill extends Skill {
    public PrideSkill() {
        super(SkillType.UNIQUE);
    }
}
