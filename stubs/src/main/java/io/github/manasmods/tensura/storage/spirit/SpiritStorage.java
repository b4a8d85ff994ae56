// Stand-in for the host: the spirit contracts kept for one entity.
package io.github.manasmods.tensura.storage.spirit;

import io.github.manasmods.tensura.ability.magic.Element;
import java.util.EnumMap;
import java.util.Map;

public class SpiritStorage implements ISpiritWielder {
    private final Map<Element, Integer> levels = new EnumMap<>(Element.class);
    private boolean dirty;

    @Override
    public int getSpiritLevelId(Element element) {
        return levels.getOrDefault(element, 0);
    }

    @Override
    public void setSpiritLevelId(Element element, int level) {
        levels.put(element, level);
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
