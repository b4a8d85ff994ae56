// Stand-in for the host: the Tensura electricity resistance skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class ElectricityResistance extends ResistSkill {
    public ElectricityResistance() {
        super(ResistType.RESISTANCE);
    }
}
