// Stand-in for the host: the Tensura earth attack resistance skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class EarthAttackResistance extends ResistSkill {
    public EarthAttackResistance() {
        super(ResistType.RESISTANCE);
    }
}
