// Stand-in for the host: how detailed an item tooltip is.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean isAdvanced();

    boolean isCreative();

    boolean hasShiftDown();

    boolean hasControlDown();

    boolean hasAltDown();
}
