// Stand-in for the host: the Tensura steel strength skill.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;

public class SteelStrengthSkill extends Skill {
    public SteelStrengthSkill() {
        super(SkillType.EXTRA);
    }
}
