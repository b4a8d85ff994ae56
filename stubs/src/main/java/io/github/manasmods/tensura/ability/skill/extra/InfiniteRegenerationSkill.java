// Stand-in for the host: the Tensura infinite regeneration skill.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;

public class InfiniteRegenerationSkill extends Skill {
    public InfiniteRegenerationSkill() {
        super(SkillType.EXTRA);
    }
}
