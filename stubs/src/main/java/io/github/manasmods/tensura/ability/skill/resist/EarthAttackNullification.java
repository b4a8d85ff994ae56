// Stand-in for the host: the Tensura earth attack nullification skill.
package io.github.manasmods.tensura.ability.skill.resist;

public class EarthAttackNullification extends ResistSkill {
    public EarthAttackNullification() {
        super(ResistType.NULLIFICATION);
    }
}
