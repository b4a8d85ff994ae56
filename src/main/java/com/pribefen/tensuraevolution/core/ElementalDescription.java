/*
 * Builds translatable text for elemental skill descriptions, turning numeric arguments into plain
 * decimal strings so that 2.0 shows as "2" and 1.0E-4 as "0.0001". of and detail format their
 * arguments before translation. extra appends lightning-specific figures and profile lines that
 * depend on the elemental physique setting. time, cooldown and rekindle turn seconds and config
 * values into readable durations.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;

import java.math.BigDecimal;
import java.util.function.IntUnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Translation helpers that keep skill copy readable and synchronized with live config. */
public final class ElementalDescription {
  private ElementalDescription() {}

  /**
   * Only Double and Float arguments are reformatted; integers, components and other objects pass
   * through unchanged. The args array is cloned, so the caller's array keeps its original values.
   */
  public static MutableComponent of(String element, Object... args) {
    Object[] formatted = args.clone();
    for (int i = 0; i < formatted.length; i++) {
      if (formatted[i] instanceof Double || formatted[i] instanceof Float) {
        formatted[i] = BigDecimal.valueOf(((Number) formatted[i]).doubleValue())
            .stripTrailingZeros()
            .toPlainString();
      }
    }
    return Component.translatable("skill.tensuraevolution." + element + ".description", formatted);
  }

  /**
   * Unlike of, every Number is reformatted through doubleValue, so an Integer 120 and a Double
   * 120.0 both become "120".
   */
  public static MutableComponent detail(String key, Object... args) {
    Object[] values = args.clone();
    for (int i = 0; i < values.length; i++) {
      Object value = values[i];
      if (value instanceof Number number) {
        values[i] = BigDecimal.valueOf(number.doubleValue()).stripTrailingZeros().toPlainString();
      }
    }
    return Component.translatable(key, values);
  }

  public static MutableComponent extra(String element) {
    MutableComponent text = Component.empty();
    if (element.equals("lightning")) {
      // The damage figures are 120 and 180 times the lightning damage scale; a scale of 1.5 gives
      // 180 and 270.
      text = detail(
          "skill.tensuraevolution.lightning.extension",
          SkillsConfig.CIRCUIT_COST.get(),
          120 * LightningConfig.DAMAGE_SCALE.get(),
          180 * LightningConfig.DAMAGE_SCALE.get());
    }
    // The profile text is appended for every element after a blank line, whether or not the
    // lightning extension was built.
    return text.append(Component.literal("\n\n"))
        .append(Component.translatable("skill.tensuraevolution.profile." + element))
        .append(Component.literal("\n"))
        .append(Component.translatable(
            SkillsConfig.value(SkillsConfig.ELEMENTAL_PHYSIQUE)
                ? "skill.tensuraevolution.profile.rules"
                : "skill.tensuraevolution.profile.disabled"));
  }

  /**
   * Under a minute prints seconds, whole minutes print minutes only, and anything else prints
   * both. For example, 45 gives 45 seconds, 120 gives 2 minutes, and 150 gives 2 minutes 30
   * seconds.
   */
  public static MutableComponent time(int seconds) {
    if (seconds < 60) return Component.translatable("skill.tensuraevolution.description.seconds", seconds);
    if (seconds % 60 == 0) {
      return Component.translatable("skill.tensuraevolution.description.minutes", seconds / 60);
    }
    return Component.translatable(
        "skill.tensuraevolution.description.minutes_seconds", seconds / 60, seconds % 60);
  }

  /**
   * Uses 1 tick as the minimum charge.
   */
  public static MutableComponent cooldown(IntUnaryOperator rule, int maxChargeTicks) {
    return cooldown(rule, 1, maxChargeTicks);
  }

  /**
   * The rule's result at each charge is passed to time as a number of seconds, giving the low and
   * high ends of the range.
   */
  public static MutableComponent cooldown(IntUnaryOperator rule, int minChargeTicks, int maxChargeTicks) {
    return Component.translatable(
        "skill.tensuraevolution.description.cooldown_range",
        time(rule.applyAsInt(minChargeTicks)),
        time(rule.applyAsInt(maxChargeTicks)));
  }

  public static MutableComponent rekindle() {
    UniqueSkillConfig config = ConfigRegistry.getConfig(UniqueSkillConfig.class);
    // Falls back to a pending message while the unique skill config is unavailable.
    if (config == null) return Component.translatable("skill.tensuraevolution.description.rekindle_pending");
    UniqueSkillConfig.Traveler traveler = config.Traveler;
    return Component.translatable(
        "skill.tensuraevolution.description.rekindle_config",
        time(traveler.motionCooldown),
        time(traveler.motionCooldownMastered),
        BigDecimal.valueOf(traveler.motionRange).stripTrailingZeros().toPlainString(),
        BigDecimal.valueOf(traveler.magiculeCostMotion).stripTrailingZeros().toPlainString());
  }
}
