/*
 * Wraps the reset scroll's three reset paths (everything, race and skills) with
 * CharacterReset.begin at entry and CharacterReset.afterNative at return. This is the same
 * begin-then-afterNative order used around the reset command's setRace call.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CharacterReset;

import io.github.manasmods.tensura.item.misc.ResetScrollItem;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ResetScrollItem.class, remap = false)
public abstract class CharacterResetMixin {
    /**
     * One handler serves both resetEverything and resetRace, because both take only the player.
     */
    @Inject(method = {"resetEverything(Lnet/minecraft/server/level/ServerPlayer;)V", "resetRace(Lnet/minecraft/server/level/ServerPlayer;)V"}, at = @At("HEAD"), remap = false)
    private static void tensuraevolution$start(ServerPlayer player, CallbackInfo ci) {
        CharacterReset.begin(player);
    }

    /**
     * RETURN fires at each return point of the targeted methods, so afterNative runs whichever
     * path returns. It is not reached when the method throws.
     */
    @Inject(method = {"resetEverything(Lnet/minecraft/server/level/ServerPlayer;)V", "resetRace(Lnet/minecraft/server/level/ServerPlayer;)V"}, at = @At("RETURN"), remap = false)
    private static void tensuraevolution$finish(ServerPlayer player, CallbackInfo ci) {
        CharacterReset.afterNative(player);
    }

    /**
     * resetSkill takes an extra boolean, so it needs its own pair of handlers; the unique flag is
     * not used here.
     */
    @Inject(method = "resetSkill(Lnet/minecraft/server/level/ServerPlayer;Z)V", at = @At("HEAD"), remap = false)
    private static void tensuraevolution$startSkills(ServerPlayer player, boolean unique, CallbackInfo ci) {
        CharacterReset.begin(player);
    }

    @Inject(method = "resetSkill(Lnet/minecraft/server/level/ServerPlayer;Z)V", at = @At("RETURN"), remap = false)
    private static void tensuraevolution$finishSkills(ServerPlayer player, boolean unique, CallbackInfo ci) {
        CharacterReset.afterNative(player);
    }
}
