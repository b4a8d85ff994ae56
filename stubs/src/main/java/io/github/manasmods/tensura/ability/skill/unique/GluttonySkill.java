// Stand-in for the host: the Tensura gluttony skill.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

public class GluttonySkill extends Skill {
    public GluttonySkill() {
        super(SkillType.UNIQUE);
    }
}
