// Stand-in for the host: the Tensura cold nullification skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class ColdNullification extends ResistSkill {
    public ColdNullification() {
        super(ResistType.NULLIFICATION);
    }
}
