// Stand-in for the host: the Tensura water attack resistance skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class WaterAttackResistance extends ResistSkill {
    public WaterAttackResistance() {
        super(ResistType.RESISTANCE);
    }
}
