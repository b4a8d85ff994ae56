// Stand-in for the host: the Tensura creator skill.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

public class CreatorSkill extends Skill {
    public CreatorSkill() {
        super(SkillType.UNIQUE);
    }
}
