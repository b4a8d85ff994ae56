// Stand-in for the host: a screen with a size, children and renderables; input reaches the mod's own code.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, children, this::addEventWidget,
                this::removeWidget)).isCanceled()) {
            init();
            NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::addEventWidget,
                    this::removeWidget));
        }
    }

    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            renderables.add(renderable);
        }
        if (listener instanceof NarratableEntry entry) {
            narratables.add(entry);
        }
        children.add(listener);
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        if (listener instanceof NarratableEntry entry) {
            narratables.add(entry);
        }
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            renderables.remove(renderable);
        }
        if (listener instanceof NarratableEntry entry) {
            narratables.remove(entry);
        }
        children.remove(listener);
        if (getFocused() == listener) {
            setFocused(null);
        }
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft != null && minecraft.level != null) {
            renderBlurredBackground(partialTick);
        }
        renderMenuBackground(graphics);
    }

    /**
     * Empty here, so nothing is drawn; Minecraft's version blurs the world behind the screen.
     */
    protected void renderBlurredBackground(float partialTick) {
    }

    /**
     * Empty here; Minecraft's version draws the menu background texture.
     */
    protected void renderMenuBackground(GuiGraphics graphics) {
    }

    /**
     * Empty here; Minecraft's version fills the screen with a dark translucent gradient.
     */
    public void renderTransparentBackground(GuiGraphics graphics) {
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab and the arrow keys move no focus here; Minecraft's screen uses them to move between
        // widgets.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Passes window handle 0 rather than the game window's handle, which Minecraft's version uses.
     */
    public static boolean hasShiftDown() {
        return InputConstants.isKeyDown(0L, InputConstants.KEY_LSHIFT)
                || InputConstants.isKeyDown(0L, InputConstants.KEY_RSHIFT);
    }

    /**
     * Always checks the Ctrl keys; Minecraft's version checks the Command keys on macOS instead.
     */
    public static boolean hasControlDown() {
        return InputConstants.isKeyDown(0L, InputConstants.KEY_LCONTROL)
                || InputConstants.isKeyDown(0L, InputConstants.KEY_RCONTROL);
    }

    public static boolean hasAltDown() {
        return InputConstants.isKeyDown(0L, InputConstants.KEY_LALT)
                || InputConstants.isKeyDown(0L, InputConstants.KEY_RALT);
    }
}
