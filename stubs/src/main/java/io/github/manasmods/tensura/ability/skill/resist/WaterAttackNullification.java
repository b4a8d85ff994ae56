// Stand-in for the host: the Tensura water attack nullification skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class WaterAttackNullification extends ResistSkill {
    public WaterAttackNullification() {
        super(ResistType.NULLIFICATION);
    }
}
