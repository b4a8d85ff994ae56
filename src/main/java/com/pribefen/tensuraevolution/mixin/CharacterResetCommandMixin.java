/*
 * Brackets the setRace call inside the reset command's resetRace with CharacterReset.begin and
 * afterNative, so this mod's reset steps run around Tensura's own race change.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CharacterReset;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.command.edit.ResetCommand;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ResetCommand.class, remap = false)
public abstract class CharacterResetCommandMixin {
    @WrapOperation(method = "resetRace(Lnet/minecraft/commands/CommandSourceStack;Ljava/util/Collection;Lio/github/manasmods/manascore/race/api/ManasRace;)V", at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/menu/ReincarnationMenu;setRace(Lnet/minecraft/world/entity/player/Player;Lio/github/manasmods/manascore/race/api/ManasRace;ZZ)V"), remap = false)
    private static void tensuraevolution$reset(Player player, ManasRace race, boolean reset, boolean unique, Operation<Void> original) {
        // begin runs before the original setRace and afterNative after it. Both are skipped for
        // players that are not ServerPlayer, but setRace itself still runs for them.
        if (player instanceof ServerPlayer serverPlayer) CharacterReset.begin(serverPlayer);
        // The arguments pass through unchanged. If setRace throws, afterNative is not reached.
        original.call(player, race, reset, unique);
        if (player instanceof ServerPlayer serverPlayer) CharacterReset.afterNative(serverPlayer);
    }
}
