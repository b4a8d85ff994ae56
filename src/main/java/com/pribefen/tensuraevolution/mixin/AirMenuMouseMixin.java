/*
 * Mouse handler hooks for AirMenu. Cursor position reads in press, scroll, movement handling and
 * the xpos getter go through AirMenu.mouse, and the second delta reads in movement handling go
 * through AirMenu.drag. While a screen is open, no button is held, the cursor is free and
 * AirMenu.pointerLook holds, the player turns from cursor motion and from resting on a window
 * edge, smoothed by two MenuCameraMotion instances. sampleTime runs at the head of movement
 * handling, before menuLook reads the elapsed time. Presses and scrolls may be consumed by the
 * editor or dropped outside the menu.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.client.AirMenu;
import com.pribefen.tensuraevolution.client.MenuCameraMotion;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.Blaze3D;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.screens.Screen;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class AirMenuMouseMixin {
    @ModifyExpressionValue(method = {"onPress", "onScroll", "handleAccumulatedMovement", "xpos"}, at = @At(value = "FIELD", target = "Lnet/minecraft/client/MouseHandler;xpos:D", opcode = Opcodes.GETFIELD))
    private double trpg$logicalX(double x) { return AirMenu.mouse(x, true); }

    @ModifyExpressionValue(method = {"onPress", "onScroll", "handleAccumulatedMovement", "ypos"}, at = @At(value = "FIELD", target = "Lnet/minecraft/client/MouseHandler;ypos:D", opcode = Opcodes.GETFIELD))
    private double trpg$logicalY(double y) { return AirMenu.mouse(y, false); }

    /**
     * Ordinal 1 targets the second read of the field inside handleAccumulatedMovement.
     */
    @ModifyExpressionValue(method = "handleAccumulatedMovement", at = @At(value = "FIELD", target = "Lnet/minecraft/client/MouseHandler;accumulatedDX:D", opcode = Opcodes.GETFIELD, ordinal = 1))
    private double trpg$dragX(double x) { return AirMenu.drag(x); }

    @ModifyExpressionValue(method = "handleAccumulatedMovement", at = @At(value = "FIELD", target = "Lnet/minecraft/client/MouseHandler;accumulatedDY:D", opcode = Opcodes.GETFIELD, ordinal = 1))
    private double trpg$dragY(double y) { return AirMenu.drag(y); }

    /**
     * Each axis keeps its own smoothing state, and resetLook clears both.
     */
    @Unique private final MenuCameraMotion trpg$horizontal = new MenuCameraMotion();
    @Unique private final MenuCameraMotion trpg$vertical = new MenuCameraMotion();
    @Unique private int trpg$edgeX, trpg$edgeY;
    /**
     * The edge fields hold -1, 0 or 1 per axis; edgeStart is the nanoTime at which that edge state
     * last changed.
     */
    @Unique private long trpg$edgeStart;
    @Unique private Screen trpg$screen;
    /**
     * elapsed is in seconds, the unit of Blaze3D.getTime.
     */
    @Unique private double trpg$elapsed;

    @Shadow private double xpos;
    @Shadow private double ypos;
    @Shadow private double accumulatedDX;
    @Shadow private double accumulatedDY;
    @Shadow private double lastHandleMovementTime;
    @Shadow private int activeButton;
    @Shadow private void turnPlayer(double elapsedTime) { throw new AssertionError(); }

    @Inject(method = "handleAccumulatedMovement", at = @At("HEAD"))
    private void trpg$sampleTime(CallbackInfo ci) {
        // This is read at the head, before the handler refreshes lastHandleMovementTime, and is
        // clamped so it never goes negative.
        trpg$elapsed = Math.max(0.0, Blaze3D.getTime() - lastHandleMovementTime);
    }

    @Unique private void trpg$resetLook() {
        trpg$edgeX = trpg$edgeY = 0;
        trpg$horizontal.reset();
        trpg$vertical.reset();
    }

    @Inject(method = "handleAccumulatedMovement", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/MouseHandler;isMouseGrabbed()Z"))
    private void trpg$menuLook(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // A changed screen clears the look state and skips turning for this frame.
        if (mc.screen != trpg$screen) { trpg$screen = mc.screen; trpg$resetLook(); return; }
        // A gap longer than 0.2 seconds resets instead of turning, which keeps one large step from
        // firing.
        if (activeButton != -1 || mc.mouseHandler.isMouseGrabbed() || !AirMenu.pointerLook() || trpg$elapsed > .2) {
            trpg$resetLook();
            return;
        }
        var window = mc.getWindow();
        // Within 1 pixel of the left or top edge counts as -1, and within 2 pixels of the right or
        // bottom edge counts as +1.
        int edgeX = xpos <= 1 ? -1 : xpos >= window.getScreenWidth() - 2 ? 1 : 0;
        int edgeY = ypos <= 1 ? -1 : ypos >= window.getScreenHeight() - 2 ? 1 : 0;
        if (edgeX != trpg$edgeX || edgeY != trpg$edgeY) {
            // The edge push only starts when this frame's motion heads into that edge. For
            // example, at the right edge a delta of 3 gives +1 and a delta of -3 gives 0; either
            // way the timer restarts.
            trpg$edgeX = accumulatedDX * edgeX > 0 ? edgeX : 0;
            trpg$edgeY = accumulatedDY * edgeY > 0 ? edgeY : 0;
            trpg$edgeStart = System.nanoTime();
        }

        // While the cursor rests on a window edge, keep turning: after 0.26s the
        // edge push eases in (smoothstep) over a further 0.35s.
        double proximity = Math.clamp((System.nanoTime() - trpg$edgeStart - 260_000_000L) / 350_000_000.0, 0.0, 1.0);
        proximity = proximity * proximity * (3.0 - 2.0 * proximity);
        // At full proximity, a frame of 0.016 seconds adds about 4.24 to the edge axis.
        double lookAcceleration = proximity * trpg$elapsed * 265.0;
        double horizontal = accumulatedDX;
        double vertical = accumulatedDY;

        // Cursor motion is scaled down on windows taller than 1080 pixels.
        double sensitivity = .26 * Math.min(1, 1080.0 / Math.max(1, window.getScreenHeight()));
        double turnX = trpg$horizontal.step(horizontal * sensitivity + trpg$edgeX * lookAcceleration, trpg$elapsed);
        double turnY = trpg$vertical.step(vertical * sensitivity + trpg$edgeY * lookAcceleration, trpg$elapsed);
        // With nothing to turn, vanilla handling continues untouched.
        if (turnX == 0 && turnY == 0) return;
        // turnPlayer reads the accumulated deltas, so they are swapped for the smoothed turn. The
        // finally block restores them so the rest of the vanilla method sees the real motion.
        try {
            accumulatedDX = turnX;
            accumulatedDY = turnY;
            turnPlayer(trpg$elapsed);
        } finally {
            accumulatedDX = horizontal;
            accumulatedDY = vertical;
        }
    }

    @Inject(method = "onMove", at = @At("HEAD"))
    private void trpg$moveEditor(long window, double x, double y, CallbackInfo ci) { AirMenu.editorMove(x, y); }

    @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
    private void trpg$click(long window, int button, int action, int mods, CallbackInfo ci) {
        // The editor gets first claim on any button event. Otherwise only presses (action 1)
        // outside the menu are dropped; releases still pass.
        if (AirMenu.editorButton(button, action, xpos, ypos)) ci.cancel();
        else if (action == 1 && AirMenu.outside(xpos, ypos)) ci.cancel();
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void trpg$scroll(long window, double deltaX, double deltaY, CallbackInfo ci) {
        // Scrolls outside the menu are always dropped, whatever their direction.
        if (AirMenu.editorScroll(deltaY, xpos, ypos)) ci.cancel();
        else if (AirMenu.outside(xpos, ypos)) ci.cancel();
    }
}
