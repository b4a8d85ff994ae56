/*
 * Answers two damage-type tag queries on DamageSource itself, based on ElementalDamage's checks of
 * the source, before the normal tag lookup runs.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ElementalDamage;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Continuous elemental damage bypasses the damage cooldown; unique elemental damage bypasses resistance.
 */
@Mixin(DamageSource.class)
public abstract class ElementalDamageTagMixin {
    @Inject(method = "is(Lnet/minecraft/tags/TagKey;)Z", at = @At("HEAD"), cancellable = true)
    private void elemental$potion(TagKey<DamageType> tag, CallbackInfoReturnable<Boolean> cir) {
        // Only two tag/check pairs are overridden, and only ever to true. Continuous damage counts
        // for the cooldown tag only, and unique damage for the resistance tag only. Every other
        // query uses the normal lookup.
        if (tag.equals(DamageTypeTags.BYPASSES_COOLDOWN)
                && ElementalDamage.continuous((DamageSource)(Object)this)) cir.setReturnValue(true);
        else if (tag.equals(DamageTypeTags.BYPASSES_RESISTANCE)
                && ElementalDamage.isUnique((DamageSource)(Object)this)) cir.setReturnValue(true);
    }
}
