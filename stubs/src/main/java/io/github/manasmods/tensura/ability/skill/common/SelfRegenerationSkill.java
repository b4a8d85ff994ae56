// Stand-in for the host: the Tensura self regeneration skill and its settings.
package io.github.manasmods.tensura.ability.skill.common;

import io.github.manasmods.tensura.ability.skill.Skill;

public class SelfRegenerationSkill extends Skill {
    public static final Config CONFIG = new Config();

    public SelfRegenerationSkill() {
        super(SkillType.COMMON);
    }

    public static class Config {
        public int regenHP = 2;
        public int regenSHP = 2;
        public int regenLevel = 1;
        public int regenLevelMastered = 2;
        public double magiculeCost = 20.0D;
    }
}
