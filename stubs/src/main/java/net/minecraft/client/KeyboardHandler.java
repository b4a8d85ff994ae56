// Stand-in for the host: the keyboard; keys go to the open screen, or to the key bindings when none is open.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text == null ? "" : text;
    }

    /**
     * The window argument is ignored; Minecraft drops events from any other window.
     */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        InputConstants.setKeyDown(key, action != 0);
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            if (action != 0) {
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode, modifiers))
                        .isCanceled() && !screen.keyPressed(key, scanCode, modifiers)) {
                    NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Post(screen, key, scanCode, modifiers));
                }
            } else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen, key, scanCode, modifiers))
                    .isCanceled() && !screen.keyReleased(key, scanCode, modifiers)) {
                NeoForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Post(screen, key, scanCode, modifiers));
            }
        } else {
            KeyMapping.set(InputConstants.getKey(key, scanCode), action != 0);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            // Code points above U+FFFF are cut by the cast; Minecraft sends them as two surrogate
            // chars.
            screen.charTyped((char) codePoint, modifiers);
        }
    }
}
