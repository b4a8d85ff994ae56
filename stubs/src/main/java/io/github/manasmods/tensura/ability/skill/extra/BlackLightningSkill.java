// Stand-in for the host: the Tensura black lightning skill and its settings.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;

public class BlackLightningSkill extends Skill {
    public static final Config CONFIG = new Config();

    public BlackLightningSkill() {
        super(SkillType.EXTRA);
    }

    public static class Config {
        public double defaultRange = 5.0D;
    }
}
