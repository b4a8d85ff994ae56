// Stand-in for the host: the Tensura heat resistance skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class HeatResistance extends ResistSkill {
    public HeatResistance() {
        super(ResistType.RESISTANCE);
    }
}
