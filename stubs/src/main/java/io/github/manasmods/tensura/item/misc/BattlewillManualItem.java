// Stand-in for the host: the battlewill manual item (named only as a mixin target).
package io.github.manasmods.tensura.item.misc;

public class BattlewillManualItem {
}
