/*
 * Sends the Great Sage unlock listener's announcement call through GreatSageCompat instead of
 * straight to SkillAnnouncer.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.GreatSageCompat;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "dev.dedek.greatsage.server.SkillUnlockListener", remap = false)
public abstract class GreatSageUnlockNoticeMixin {
    /**
     * The redirect targets the two-argument send call inside the listener's registered lambda; the
     * three-argument overload is not touched.
     */
    @Redirect(method = "lambda$register$0", at = @At(value = "INVOKE",
            target = "Ldev/dedek/greatsage/server/SkillAnnouncer;send(Lnet/minecraft/server/level/ServerPlayer;"
                    + "Lio/github/manasmods/manascore/skill/api/ManasSkill;)Z"))
    private static boolean trpg$announceAfterStorageCommit(ServerPlayer player, ManasSkill skill) {
        // GreatSageCompat.deferNativeUnlock decides what happens to the notice, and its boolean is
        // handed back to the lambda in place of send's result.
        return GreatSageCompat.deferNativeUnlock(player, skill);
    }
}
