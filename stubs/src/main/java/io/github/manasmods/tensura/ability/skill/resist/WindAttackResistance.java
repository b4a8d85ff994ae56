// Stand-in for the host: the Tensura wind attack resistance skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class WindAttackResistance extends ResistSkill {
    public WindAttackResistance() {
        super(ResistType.RESISTANCE);
    }
}
