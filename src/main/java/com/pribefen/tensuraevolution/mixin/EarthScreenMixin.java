/*
 * Removes the full-screen block overlay drawn when the camera is inside a block, for blocks that
 * EarthPhase.ignores accepts for this player at that position.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.EarthPhase;

import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.apache.commons.lang3.tuple.Pair;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ScreenEffectRenderer.class)
public abstract class EarthScreenMixin {
    @Inject(method = "getOverlayBlock", at = @At("RETURN"), cancellable = true, remap = false)
    private static void earth$overlay(Player player, CallbackInfoReturnable<Pair<BlockState, BlockPos>> cir) {
        Pair<BlockState, BlockPos> overlay = cir.getReturnValue();
        // This runs at RETURN so the vanilla lookup picks the block first; the null check covers
        // the case where no block was found, and replacing the result with null leaves the
        // renderer with no overlay to draw.
        if (overlay != null && EarthPhase.ignores(player, overlay.getLeft(), player.level(), overlay.getRight())) cir.setReturnValue(null);
    }
}
