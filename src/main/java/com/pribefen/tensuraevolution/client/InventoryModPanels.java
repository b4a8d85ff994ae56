/*
 * Reports whether a screen box collides with a side panel exposed by one specific addon screen,
 * matched by its fully qualified class name and read through reflection. A reflection or linkage
 * failure counts as an overlap.
 */
package com.pribefen.tensuraevolution.client;

import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.Rect2i;

/** Detects overlap with side panels owned by other inventory addons. */
public final class InventoryModPanels {
    private InventoryModPanels() {}

    /**
     * The box is given as a top-left x, y plus width and height. The method returns true on the
     * first hit.
     */
    public static boolean overlaps(
            List<? extends GuiEventListener> children, int x, int y, int width, int height) {
        for (GuiEventListener child : children) {
            if (!child.getClass().getName()
                    .equals("dev.shadowsoffire.apothic_attributes.client.AttributesGui")) {
                continue;
            }
            try {
                // getExclusionAreas is looked up and invoked reflectively, and any non-List result
                // is skipped.
                Object result = child.getClass().getMethod("getExclusionAreas").invoke(child);
                if (!(result instanceof List<?> areas)) continue;
                for (Object area : areas) {
                    // Rects 20 pixels wide or narrower are ignored. Edges that only touch do not
                    // count: for a box at x=0 with width 10 and a rect at x=10, 0+10 > 10 fails.
                    if (area instanceof Rect2i r && r.getWidth() > 20
                            && x < r.getX() + r.getWidth() && x + width > r.getX()
                            && y < r.getY() + r.getHeight() && y + height > r.getY()) {
                        return true;
                    }
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Fail closed when the side-panel API changes.
                return true;
            }
        }
        return false;
    }
}
