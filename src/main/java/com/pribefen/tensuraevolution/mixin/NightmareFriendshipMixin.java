/*
 * Redirects one ownership check inside the Nightmare event handler's onEPUpdate so that, outside
 * native learning, an initialized player counts as already owning the friendship skill; every
 * other call falls through to the real SkillUtils check.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ProgressionData;
import com.pribefen.tensuraevolution.core.ShopMode;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Outside native learning, initialized players are reported as already owning
 * Friendship, so Nightmare's automatic progression handler does not grant it.
 */
@Pseudo
@Mixin(targets = {
        "com.github.hvnbael.trnightmare.handler.EventBusHandler",
        "com.github.hvnbael.trnightmare.event.EventBusHandler"
}, remap = false)
public abstract class NightmareFriendshipMixin {
    // With require set to 0, no error is raised if onEPUpdate holds no such call; the redirect
    // then does nothing.
    @Redirect(method = "onEPUpdate",
            at = @At(value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/ability/SkillUtils;hasSkillPermanently(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkill;)Z"),
            require = 0, remap = false)
    private static boolean tensuraevolution$skipAutomaticFriendship(
            LivingEntity entity, ManasSkill skill) {
        // All five conditions must hold. The registry name is null-checked before toString, and
        // only the exact id trnightmare:friendship matches.
        if (!ShopMode.nativeLearning()
                && entity instanceof Player player
                && ProgressionData.isInitialized(player)
                && skill.getRegistryName() != null
                && "trnightmare:friendship".equals(skill.getRegistryName().toString()))
            return true;
        // Gives the same result the call would have given without the redirect.
        return SkillUtils.hasSkillPermanently(entity, skill);
    }
}
