/*
 * Tells GreatSageCompat about each skill announcement that the optional Great Sage announcer
 * reports as sent.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.GreatSageCompat;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.dedek.greatsage.server.SkillAnnouncer", remap = false)
public abstract class GreatSageAnnouncerMixin {
    @Inject(method = "send(Lnet/minecraft/server/level/ServerPlayer;"
            + "Lio/github/manasmods/manascore/skill/api/ManasSkill;Z)Z", at = @At("RETURN"), remap = false)
    private static void trpg$announced(ServerPlayer player, ManasSkill skill, boolean grace,
                                       CallbackInfoReturnable<Boolean> result) {
        // Only a true result from send, meaning the announcement went out, is passed on as a
        // native announcement.
        if (result.getReturnValue()) GreatSageCompat.nativeAnnounced(player, skill);
    }
}
