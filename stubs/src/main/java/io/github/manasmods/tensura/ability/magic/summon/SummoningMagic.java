// Stand-in for the host: a summoning magic.
package io.github.manasmods.tensura.ability.magic.summon;

import io.github.manasmods.tensura.ability.magic.Magic;

public class SummoningMagic extends Magic {
    public SummoningMagic() {
        super(MagicType.SUMMONING);
    }
}
