// Stand-in for the host: the Tensura degenerate skill.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

public class DegenerateSkill extends Skill {
    public DegenerateSkill() {
        super(SkillType.UNIQUE);
    }
}
