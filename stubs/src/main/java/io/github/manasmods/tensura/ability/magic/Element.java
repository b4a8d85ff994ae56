// Stand-in for the host: the elements of Tensura magic and damage.
package io.github.manasmods.tensura.ability.magic;

import java.util.List;

public enum Element {
    EARTH, FLAME, SPACE, WATER, WIND, LIGHT, DARKNESS;

    public static List<Element> getCommonElemental() {
        return List.of(EARTH, FLAME, SPACE, WATER, WIND);
    }
}
