// Stand-in for the host: the Tensura wind attack nullification skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class WindAttackNullification extends ResistSkill {
    public WindAttackNullification() {
        super(ResistType.NULLIFICATION);
    }
}
