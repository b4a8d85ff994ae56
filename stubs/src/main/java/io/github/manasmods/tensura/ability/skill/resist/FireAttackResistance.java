// Stand-in for the host: the Tensura fire attack resistance skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class FireAttackResistance extends ResistSkill {
    public FireAttackResistance() {
        super(ResistType.RESISTANCE);
    }
}
