// Stand-in for the host: the Tensura cold resistance skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class ColdResistance extends ResistSkill {
    public ColdResistance() {
        super(ResistType.RESISTANCE);
    }
}
