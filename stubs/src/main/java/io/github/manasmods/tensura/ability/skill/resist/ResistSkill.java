// Stand-in for the host: a resistance or nullification skill.
package io.github.manasmods.tensura.ability.skill.resist;

import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.level.Level;

public class ResistSkill extends Skill {
    private final ResistType resistType;

    public ResistSkill(ResistType resistType) {
        super(SkillType.RESISTANCE);
        this.resistType = resistType;
    }

    public ResistType getResistType() {
        return resistType;
    }

    public static boolean isNullificationDisabled(Level level) {
        return false;
    }

    public enum ResistType {
        RESISTANCE, NULLIFICATION
    }
}
