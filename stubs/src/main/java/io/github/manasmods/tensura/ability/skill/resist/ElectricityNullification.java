// Stand-in for the host: the Tensura electricity nullification skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class ElectricityNullification extends ResistSkill {
    public ElectricityNullification() {
        super(ResistType.NULLIFICATION);
    }
}
