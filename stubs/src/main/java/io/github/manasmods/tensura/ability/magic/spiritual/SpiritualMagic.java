// Stand-in for the host: a spiritual magic and the spirit levels it names.
package io.github.manasmods.tensura.ability.magic.spiritual;

import io.github.manasmods.tensura.ability.magic.Magic;

public class SpiritualMagic extends Magic {
    public SpiritualMagic() {
        super(MagicType.SPIRITUAL);
    }

    public enum SpiritLevel {
        NONE(0), LESSER(1), MEDIUM(2), GREATER(3), LORD(4);

        private final int id;

        SpiritLevel(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
