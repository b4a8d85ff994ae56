// Stand-in for the host: the Tensura thermal fluctuation resistance skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class ThermalFluctuationResistance extends ResistSkill {
    public ThermalFluctuationResistance() {
        super(ResistType.RESISTANCE);
    }
}
