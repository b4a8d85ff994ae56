// Stand-in for the host: the Tensura voice cannon skill.
package io.github.manasmods.tensura.ability.skill.common;

import io.github.manasmods.tensura.ability.skill.Skill;

public class VoiceCannonSkill extends Skill {
    public VoiceCannonSkill() {
        super(SkillType.COMMON);
    }
}
