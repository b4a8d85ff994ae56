/*
 * Client-side accessor mixin: callers cast an AbstractWidget to this interface to reach the
 * setter.
 */
package com.pribefen.tensuraevolution.mixin;

import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets code set AbstractWidget.isHovered directly.
 */
@Mixin(AbstractWidget.class)
public interface WidgetHoverAccessor {
    /**
     * Mixin generates the body, which writes the field named isHovered.
     */
    @Accessor("isHovered")
    void trpg$setHovered(boolean hovered);
}
