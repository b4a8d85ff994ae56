/*
 * Reports and changes the shop setting kept in ReleaseConfig, using each value's default while the
 * config spec is not loaded. The two stored flags, shop enabled and shop only, combine into one of
 * three modes, and the shop-only flag counts only while the shop is enabled. Saving writes both
 * flags together and restores the old in-memory values if writing the file fails. The
 * rememberNative methods tag a player's shop-owned skills that carry no purchase flag with the
 * native marker.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/** Runtime shop setting backed by the release config. */
public final class ShopMode {
    public static final String NATIVE_ACQUIRED = "TEA_NativeAcquired";
    public static final String DISABLED_MESSAGE = "Loja desativada. A aprendizagem usa os requisitos e custos originais do Tensura. HUD e atributos continuam ativos.";

    /**
     * Each constant pairs a shop flag with an exclusive flag; of ignores exclusive when the shop
     * is off, so of(false, true) gives NATIVE and of(true, false) gives HYBRID.
     */
    public enum Mode {
        EXCLUSIVE("exclusive", true, true),
        HYBRID("hybrid", true, false),
        NATIVE("native", false, false);
        private final String id; private final boolean shop; private final boolean exclusive;
        Mode(String id, boolean shop, boolean exclusive) { this.id = id; this.shop = shop; this.exclusive = exclusive; }
        public String id() { return id; }
        public boolean shopEnabled() { return shop; }
        public boolean shopOnly() { return exclusive; }
        public static Mode of(boolean shop, boolean exclusive) {
            return !shop ? NATIVE : exclusive ? EXCLUSIVE : HYBRID;
        }
    }

    private ShopMode() {}

    /** When false, the mode is native. */
    public static boolean enabled() {
        // Before the spec loads, such as early in startup, get() is not used and the declared
        // default is returned instead.
        return ReleaseConfig.SPEC.isLoaded() ? ReleaseConfig.SHOP_ENABLED.get() : ReleaseConfig.SHOP_ENABLED.getDefault();
    }

    /** The shop-only flag only counts when the shop is enabled. */
    public static boolean shopOnly() {
        return enabled() && (ReleaseConfig.SPEC.isLoaded() ? ReleaseConfig.SHOP_ONLY.get() : ReleaseConfig.SHOP_ONLY.getDefault());
    }

    /** Native learning runs only when the Shop is off or hybrid. */
    public static boolean nativeLearning() { return !shopOnly(); }

    public static Mode mode() { return Mode.of(enabled(), shopOnly()); }

    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        initializeWorld(event.getServer().getWorldData().overworldData().isInitialized());
    }

    /** Currently changes nothing and always reports false. */
    public static boolean initializeWorld(boolean alreadyInitialized) {
        return false;
    }

    /** Writes the requested mode and rolls back the config values if saving fails. */
    public static boolean save(boolean enabled) { return save(enabled ? Mode.EXCLUSIVE : Mode.NATIVE); }
    public static boolean save(Mode mode) {
        Objects.requireNonNull(mode);
        // beforeOnly reads the stored SHOP_ONLY value rather than shopOnly(), so a rollback
        // restores the flag even when a disabled shop hides it.
        boolean before = enabled(), beforeOnly = ReleaseConfig.SPEC.isLoaded() ? ReleaseConfig.SHOP_ONLY.get() : ReleaseConfig.SHOP_ONLY.getDefault();
        // When both stored flags already match, nothing is written and false is returned;
        // save(false) maps to NATIVE, so it also clears a stored shop-only flag.
        if (before == mode.shopEnabled() && beforeOnly == mode.shopOnly()) return false;
        ReleaseConfig.SHOP_ENABLED.set(mode.shopEnabled()); ReleaseConfig.SHOP_ONLY.set(mode.shopOnly());
        // The old values are put back before the failure is rethrown, so later reads do not report
        // a mode that never reached the file.
        try { ReleaseConfig.SPEC.save(); } catch (RuntimeException failure) { ReleaseConfig.SHOP_ENABLED.set(before); ReleaseConfig.SHOP_ONLY.set(beforeOnly); throw failure; }
        return true;
    }

    public static void rememberNative(ManasSkillInstance instance) {
        // A skill is tagged only if the shop code counts it as owned and its tag lacks
        // TEA_Purchased.
        if (instance != null && ShopAcquisition.owned(instance) && !instance.getOrCreateTag().getBoolean("TEA_Purchased")) {
            instance.getOrCreateTag().putBoolean(NATIVE_ACQUIRED, true);
        }
    }
    public static void rememberNative(ServerPlayer player) {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) rememberNative(instance);
        // The skill storage is marked dirty once after the loop, even when no skill was tagged.
        SkillAPI.getSkillsFrom(player).markDirty();
    }
}
