// Stand-in for the host: the recipe book panel beside an inventory; only its open flag and offset.
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent {
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void toggleVisibility() {
        visible = !visible;
    }

    public int updateScreenPosition(int width, int imageWidth) {
        return visible && width >= 379 ? 177 + (width - imageWidth - 200) / 2 : (width - imageWidth) / 2;
    }
}
