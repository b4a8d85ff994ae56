package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;

/** Shared cadence for the cappable elemental gauges. */
public final class ElementalCadence {
  /** Mark a new gauge as ready without erasing an existing cadence. */
  public static void initialize(ManasSkillInstance skill, String key) {
    CompoundTag data = skill.getOrCreateTag();
    // Long.MIN_VALUE marks a gauge that has never fired, so ready() lets it through before the
    // subtraction could overflow.
    if (!data.contains(key)) data.putLong(key, Long.MIN_VALUE);
  }

  /** Whether the per-skill game time has cleared the configured cooldown. */
  public static boolean ready(ManasSkillInstance skill, String key, long now, int cooldown) {
    CompoundTag data = skill.getOrCreateTag();
    if (!data.contains(key)) return true;
    long last = data.getLong(key);
    // A clock that moved backwards counts as ready. Example: last 100, cooldown 40: now 130 waits,
    // now 140 passes.
    return last == Long.MIN_VALUE || now < last || (now - last) >= cooldown;
  }

  private ElementalCadence() {}
}
