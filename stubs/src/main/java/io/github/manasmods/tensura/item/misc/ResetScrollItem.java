// Stand-in for the host: the reset scroll item (named only as a mixin target).
package io.github.manasmods.tensura.item.misc;

public class ResetScrollItem {
}
