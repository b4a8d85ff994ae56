// Stand-in for the host: the Tensura heat nullification skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class HeatNullification extends ResistSkill {
    public HeatNullification() {
        super(ResistType.NULLIFICATION);
    }
}
