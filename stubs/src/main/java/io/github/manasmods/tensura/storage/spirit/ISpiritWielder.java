// Stand-in for the host: the spirit contracts of an entity, one level id per element.
package io.github.manasmods.tensura.storage.spirit;

import io.github.manasmods.tensura.ability.magic.Element;

public interface ISpiritWielder {
    int getSpiritLevelId(Element element);

    void setSpiritLevelId(Element element, int level);

    void markDirty();
}
