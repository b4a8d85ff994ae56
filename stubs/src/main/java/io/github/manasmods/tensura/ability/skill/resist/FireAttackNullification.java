// Stand-in for the host: the Tensura fire attack nullification skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class FireAttackNullification extends ResistSkill {
    public FireAttackNullification() {
        super(ResistType.NULLIFICATION);
    }
}
