/*
 * Clears the server's floating flags after each movement packet is handled, for the player or the
 * player's mount, when AirSystem reports it as wind-lifted. Running at TAIL means the flags the
 * handler just computed are overwritten before the next packet arrives. The shadowed fields are
 * the packet listener's own state for its connected player.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.AirSystem;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class AirHurricanePacketMixin {
    @Shadow
    public ServerPlayer player;
    @Shadow
    private boolean clientIsFloating;
    @Shadow
    private boolean clientVehicleIsFloating;

    // Entities lifted by wind are not treated as floating by the server's movement checks.
    @Inject(method = "handleMovePlayer", at = @At("TAIL"))
    private void air$liftedPlayer(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // Only the player's own flag is touched here; the mount's flag is handled in the vehicle
        // packet hook below.
        if (AirSystem.windLifted(player)) {
            clientIsFloating = false;
        }
    }

    @Inject(method = "handleMoveVehicle", at = @At("TAIL"))
    private void air$liftedMount(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
        // getVehicle returns null when the player is not riding, and windLifted receives that
        // value as it is.
        if (AirSystem.windLifted(player.getVehicle())) {
            clientVehicleIsFloating = false;
        }
    }
}
