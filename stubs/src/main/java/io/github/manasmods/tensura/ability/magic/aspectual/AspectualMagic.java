// Stand-in for the host: an aspectual magic.
package io.github.manasmods.tensura.ability.magic.aspectual;

import io.github.manasmods.tensura.ability.magic.Magic;

public class AspectualMagic extends Magic {
    public AspectualMagic() {
        super(MagicType.ASPECTUAL);
    }
}
