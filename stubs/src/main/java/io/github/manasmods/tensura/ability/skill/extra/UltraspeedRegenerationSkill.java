// Stand-in for the host: the Tensura ultraspeed regeneration skill.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;

public class UltraspeedRegenerationSkill extends Skill {
    public UltraspeedRegenerationSkill() {
        super(SkillType.EXTRA);
    }
}
