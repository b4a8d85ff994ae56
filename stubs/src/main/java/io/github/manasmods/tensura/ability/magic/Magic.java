// Stand-in for the host: a Tensura magic of one type.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Magic extends TensuraSkill {
    private final MagicType type;

    public Magic(MagicType type) {
        this.type = type;
    }

    public MagicType getType() {
        return type;
    }

    public enum MagicType {
        ASPECTUAL, SPIRITUAL, SUMMONING, MISC
    }
}
