/*
 * Decides when vanilla movement keys keep working while a screen is open, and whether their bound
 * keys are physically held. allowed passes five inputs to MenuMovementRules: the config toggle,
 * whether the screen counts as a gameplay screen, whether a text field has focus, window focus,
 * and whether there is a non-spectator player. controls limits that result to the movement
 * mappings, plus jump, sprint and sneak when each is enabled. Focused text boxes are tracked
 * through focus and scan-code keys through scan; tick forgets held scan codes whenever the window
 * is inactive, so a key released elsewhere does not stay held.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.MenuMovementRules;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/** Temporarily frees vanilla keyboard and mouse movement from menus that otherwise capture them. */
public final class MenuMovement {
    /**
     * Weak keys, so text boxes from closed screens are not kept alive here.
     */
    private static final Set<EditBox> textBoxes = Collections.newSetFromMap(new WeakHashMap<>());

    /** A new screen starts without any tracked text boxes. */
    public static void screenOpening() {
        textBoxes.clear();
    }

    public static void clear() {
        textBoxes.clear();
        // Unlike screenOpening, this also forgets held scan codes.
        pressedScanCodes.clear();
    }

    public static void focus(EditBox box, boolean focused) {
        if (focused) textBoxes.add(box);
        else textBoxes.remove(box);
    }

    /**
     * JEI's recipe screen is matched by class name alone. Tensura screens match by package, except
     * those whose simple name contains "config".
     */
    public static boolean gameplay(Screen screen) {
        return screen instanceof ModernScreen
                || screen instanceof AbstractContainerScreen<?>
                || MenuCompatibility.addonPage(screen)
                || screen != null && screen.getClass().getName().equals("mezz.jei.gui.recipes.RecipesGui")
                || screen != null
                && screen.getClass().getName().startsWith("io.github.manasmods.tensura.client.screen.")
                && !screen.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("config");
    }

    /**
     * Walks the listener tree depth-first and stops at the first focused, visible EditBox.
     */
    private static boolean focused(GuiEventListener node) {
        if (node instanceof EditBox b && b.isFocused() && b.isVisible()) return true;
        if (node instanceof ContainerEventHandler c) {
            for (GuiEventListener child : c.children()) {
                if (focused(child)) return true;
            }
        }
        return false;
    }

    /** Focused, visible text fields keep exclusive input. */
    public static boolean typing(Screen screen) {
        // Also checks boxes reported through focus, which covers any box the children() walk does
        // not reach.
        return screen != null && (focused(screen) || textBoxes.stream().anyMatch(b -> b.isFocused() && b.isVisible()));
    }

    public static boolean allowed() {
        Minecraft mc = Minecraft.getInstance();
        return MenuMovementRules.allowed(UiConfig.value(UiConfig.MOVEMENT), gameplay(mc.screen), typing(mc.screen),
                mc.isWindowActive(), mc.player != null && !mc.player.isSpectator());
    }

    public static boolean controls(KeyMapping mapping) {
        Minecraft mc = Minecraft.getInstance();
        if (!allowed()) return false;
        Options o = mc.options;
        return mapping == o.keyUp || mapping == o.keyDown || mapping == o.keyLeft || mapping == o.keyRight
                || mapping == o.keyJump && UiConfig.value(UiConfig.JUMP)
                || mapping == o.keySprint && UiConfig.value(UiConfig.SPRINT)
                || mapping == o.keyShift && UiConfig.value(UiConfig.SNEAK);
    }

    /** Reports whether the key bound to the mapping is physically held down right now. */
    public static boolean physical(KeyMapping mapping) {
        Minecraft mc = Minecraft.getInstance();
        InputConstants.Key key = mapping.getKey();
        // An unbound key, or a required modifier that is not held, counts as not pressed.
        if (mapping.isUnbound() || !mapping.getKeyModifier().isActive(KeyConflictContext.UNIVERSAL)) return false;
        long window = mc.getWindow().getWindow();
        // Mouse buttons and key symbols are polled live from GLFW; anything else falls back to the
        // scan codes recorded by scan.
        if (key.getType() == InputConstants.Type.MOUSE) return GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
        if (key.getType() == InputConstants.Type.KEYSYM) return InputConstants.isKeyDown(window, key.getValue());
        return pressedScanCodes.contains(key.getValue());
    }

    private static final Set<Integer> pressedScanCodes = new HashSet<>();

    /** Tracks raw scan-code presses and releases for bindings that are not key symbols. */
    public static void scan(int code, int action) {
        // GLFW_REPEAT matches neither branch and leaves the set unchanged.
        if (action == GLFW.GLFW_RELEASE) pressedScanCodes.remove(code);
        else if (action == GLFW.GLFW_PRESS) pressedScanCodes.add(code);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Releases that happen while the window is unfocused are never seen, so the whole set is
        // dropped instead.
        if (!mc.isWindowActive()) pressedScanCodes.clear();
    }

    private MenuMovement() {
    }
}
