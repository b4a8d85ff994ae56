/*
 * Stops the client from nudging the local player out of blocks they overlap whenever EarthPhase
 * reports that player as both active and near, so the player can stay inside terrain.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.EarthPhase;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class EarthLocalPlayerMixin {
    @Inject(method = "moveTowardsClosestSpace", at = @At("HEAD"), cancellable = true)
    private void earth$stayUnderground(double x, double z, CallbackInfo ci) {
        LocalPlayer p = (LocalPlayer) (Object) this;
        if (EarthPhase.active(p) && EarthPhase.near(p)) ci.cancel();
    }
}
