// Stand-in for the host: the Tensura usurper skill, with its three modes (the mod's usurp handles 0 to 2).
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

public class UsurperSkill extends Skill {
    public UsurperSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }
}
