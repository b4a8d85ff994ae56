/*
 * Targets another mod's flying-follow goal by class name, and @Pseudo lets the mixin apply only
 * when that class is present. While BerkPetCombat reports the dragon as fighting, the goal's
 * following check reads false.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.BerkPetCombat;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "com.Akeltroll.dragonsofberk.entity.AI.flight.player.DragonFollowPlayerFlying", remap = false)
public abstract class BerkCombatFollowMixin {
    @WrapOperation(method = {"canUse", "canContinueToUse"}, at = @At(value = "INVOKE", target = "Lcom/Akeltroll/dragonsofberk/entity/base/dragon/ADragonBaseFlyingRideable;isDragonFollowing()Z"))
    private boolean tensuraevolution$combatBeforeFollow(@Coerce Mob dragon, Operation<Boolean> original) {
        // The && short-circuits, so the original isDragonFollowing is not called while fighting,
        // and both canUse and canContinueToUse see false. @Coerce lets the dragon arrive as a
        // plain Mob.
        return !BerkPetCombat.fighting(dragon) && original.call(dragon);
    }
}
