// Stand-in for the host: the Tensura gravity flight skill.
package io.github.manasmods.tensura.ability.skill.common;

import io.github.manasmods.tensura.ability.skill.Skill;

public class GravityFlightSkill extends Skill {
    public GravityFlightSkill() {
        super(SkillType.COMMON);
    }
}
