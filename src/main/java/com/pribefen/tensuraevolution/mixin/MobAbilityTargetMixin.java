/*
 * Lets a cast use the mob's chosen foe instead of Tensura's own search. Before
 * ObjectSelectionHelper.getTargetingEntity runs, MobAbilityContext is asked for a target for this
 * caster, entity type and range.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobAbilityContext;

import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Respects a mob's selected foe when one is available for the cast.
 */
@Mixin(ObjectSelectionHelper.class)
public abstract class MobAbilityTargetMixin {

    @Inject(
            method = "getTargetingEntity(Ljava/lang/Class;Lnet/minecraft/world/entity/LivingEntity;DDZZZ)Lnet/minecraft/world/entity/Entity;",
            at = @At("HEAD"), cancellable = true)
    private static void tensuraevolution$chosenTarget(
            Class<?> type, LivingEntity caster, double range, double radius, boolean excludeOwner,
            boolean requireSight, boolean subclasses, CallbackInfoReturnable<Entity> cir) {
        // A null answer lets the normal search run; a non-null one is returned at once, and
        // radius, excludeOwner, requireSight and subclasses go unused in that case.
        Entity target = MobAbilityContext.target(caster, type, range);
        if (target != null) cir.setReturnValue(target);
    }
}
