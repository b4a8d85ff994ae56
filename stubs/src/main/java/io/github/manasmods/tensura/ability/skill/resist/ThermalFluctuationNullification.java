// Stand-in for the host: the Tensura thermal fluctuation nullification skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class ThermalFluctuationNullification extends ResistSkill {
    public ThermalFluctuationNullification() {
        super(ResistType.NULLIFICATION);
    }
}
