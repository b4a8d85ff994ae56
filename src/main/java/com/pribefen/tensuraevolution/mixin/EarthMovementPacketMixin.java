/*
 * On the server, after each movement packet from a player has been handled, clears the listener's
 * floating flag while EarthPhase reports that player as active and near, so time spent inside
 * terrain is not counted as hovering.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.EarthPhase;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class EarthMovementPacketMixin {
    @Shadow public ServerPlayer player;
    @Shadow private boolean clientIsFloating;

    @Inject(method = "handleMovePlayer", at = @At("TAIL"))
    private void earth$underground(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // This runs at TAIL because the vanilla handler sets this flag from the packet itself;
        // clearing it any earlier would be overwritten.
        if (EarthPhase.active(player) && EarthPhase.near(player)) clientIsFloating = false;
    }
}
