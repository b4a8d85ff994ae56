/*
 * Suspends a brain-driven mob's own behaviours while UniversalNaming.controlsMovement reports its
 * movement as controlled. Each brain tick compares that state with the one from the last tick. On
 * the switch into control it stops running behaviours and clears the walk target and path; while
 * control lasts, starting and ticking behaviours are skipped.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.UniversalNaming;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Brain.class)
public abstract class NamedMobBrainMixin {
    /**
     * Per-brain record of whether control held at the previous tick; it starts false, so a mob
     * already controlled on its first tick is still reset once.
     */
    @Unique
    private boolean tensuraevolution$controlled;

    @Inject(method = "tick", at = @At("HEAD"))
    private void tensuraevolution$transition(ServerLevel level, LivingEntity body, CallbackInfo ci) {
        boolean current = body instanceof Mob mob && UniversalNaming.controlsMovement(mob);
        // Only the false-to-true edge resets the brain, so a mob that stays under control is not
        // stopped and cleared again on every tick.
        if (current && !tensuraevolution$controlled) {
            Brain<LivingEntity> brain = (Brain<LivingEntity>) (Object) this;
            brain.stopAll(level, body);
            brain.eraseMemory(MemoryModuleType.WALK_TARGET);
            brain.eraseMemory(MemoryModuleType.PATH);
        }
        tensuraevolution$controlled = current;
    }

    /**
     * Cancelling both methods freezes behaviour selection and execution, while the tick hook above
     * still tracks the control state.
     */
    @Inject(method = {"startEachNonRunningBehavior", "tickEachRunningBehavior"}, at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$order(ServerLevel level, LivingEntity body, CallbackInfo ci) {
        if (body instanceof Mob mob && UniversalNaming.controlsMovement(mob)) ci.cancel();
    }
}
