// Stand-in for the host: the Tensura gourmet skill.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

public class GourmetSkill extends Skill {
    public GourmetSkill() {
        super(SkillType.UNIQUE);
    }
}
