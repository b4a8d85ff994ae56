/*
 * Decides when native predation behavior is kept, from a skills config flag and a Great Sage
 * compatibility mode that also needs the greatsage mod to be loaded; nativeCall applies the same
 * two switches to the current call stack.
 */
package com.pribefen.tensuraevolution.core;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/** Preserves native devour/predators while native predation or the Great Sage compatibility mode is active. */
public final class PredationPolicy {
    public static boolean sageNative() { return CompatibilityConfig.value(CompatibilityConfig.SAGE_NATIVE_COPY) && sageInstalled(); }
    /**
     * A null ModList counts as not installed.
     */
    public static boolean sageInstalled() { ModList mods = ModList.get(); return mods != null && mods.isLoaded("greatsage"); }

    /**
     * With native predation on, every id qualifies; otherwise only the two Great Sage ids do, and
     * only in sage mode.
     */
    public static boolean nativeSkill(ResourceLocation id) { return SkillsConfig.value(SkillsConfig.NATIVE_PREDATION) || sageNative() && (id.toString().equals("tensura:great_sage") || id.toString().equals("greatsage:raphael")); }

    private static final StackWalker WALKER = StackWalker.getInstance();
    /** Checks whether the current call stack comes from a native predation source. */
    public static boolean nativeCall() {
        // Returns before walking the stack when neither switch is on.
        if (!SkillsConfig.value(SkillsConfig.NATIVE_PREDATION) && !sageNative()) return false;
        // Frame class names are compared exactly by fully qualified name; GreatSageSkill counts
        // under sage mode even when native predation is off.
        return WALKER.walk(frames -> frames.anyMatch(frame -> { String className = frame.getClassName(); if (sageNative() && className.equals("io.github.manasmods.tensura.ability.skill.unique.GreatSageSkill")) return true; if (!SkillsConfig.value(SkillsConfig.NATIVE_PREDATION)) return false; return Set.of("PredatorSkill","GluttonySkill","PrideSkill","UsurperSkill","CreatorSkill","DegenerateSkill","StarvedSkill","GourmetSkill","GreatSageSkill").stream().anyMatch(name -> className.equals("io.github.manasmods.tensura.ability.skill.unique."+name)) || className.equals("io.github.manasmods.tensura.ability.skill.intrinsic.DrainSkill") || className.equals("io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile"); }));
    }
    private PredationPolicy() {}
}
