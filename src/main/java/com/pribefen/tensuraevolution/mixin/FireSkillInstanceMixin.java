/*
 * Runs ElementalTechniques.upgrade on every ManasSkillInstance right after it is loaded from NBT.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ElementalTechniques;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ManasSkillInstance.class, remap = false)
public abstract class FireSkillInstanceMixin {
    /**
     * Injecting at TAIL means the upgrade sees the fully deserialized state rather than defaults.
     */
    @Inject(method = "deserialize", at = @At("TAIL"), remap = false)
    private void fire$upgrade(CompoundTag tag, CallbackInfo ci) {
        ManasSkillInstance i = (ManasSkillInstance)(Object)this;
        ElementalTechniques.upgrade(i);
    }
}
