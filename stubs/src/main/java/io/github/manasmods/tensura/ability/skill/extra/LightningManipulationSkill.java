// Stand-in for the host: the Tensura lightning manipulation skill and its settings.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;

public class LightningManipulationSkill extends Skill {
    public static final Config CONFIG = new Config();

    public LightningManipulationSkill() {
        super(SkillType.EXTRA);
    }

    public static class Config {
        public double boltRange = 3.0D;
    }
}
