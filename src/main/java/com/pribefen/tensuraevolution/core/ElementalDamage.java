/*
 * Classifies damage sources by whether a Tensura damage source carries one of the five elemental
 * unique skills (fire, water, air, earth, lightning). isUnique is the gate for the other two
 * methods. continuous then checks the ability mode against a per-skill list. prepare raises the
 * resistance bypass level on the source itself and returns that same object.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.skill.AirUniqueSkill;
import com.pribefen.tensuraevolution.skill.EarthUniqueSkill;
import com.pribefen.tensuraevolution.skill.FireUniqueSkill;
import com.pribefen.tensuraevolution.skill.LightningUniqueSkill;
import com.pribefen.tensuraevolution.skill.WaterUniqueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.world.damagesource.DamageSource;

/** Shared policy for Tensura's resistance-bypass damage states. */
public final class ElementalDamage {
  private ElementalDamage() {}

  /**
   * Non-Tensura sources and Tensura sources with no ability instance give false; otherwise only
   * the five elemental unique skill classes give true.
   */
  public static boolean isUnique(DamageSource source) {
    if (source instanceof TensuraDamageSource tensura) {
      ManasSkillInstance instance = tensura.tensura$getAbilityInstance();
      if (instance == null) return false;
      ManasSkill skill = instance.getSkill();
      return skill instanceof FireUniqueSkill
          || skill instanceof WaterUniqueSkill
          || skill instanceof AirUniqueSkill
          || skill instanceof EarthUniqueSkill
          || skill instanceof LightningUniqueSkill;
    }
    return false;
  }

  /**
   * Lightning counts in modes 0, 1 or 4. Fire and air count in mode 1, water in modes 1 or 3, and
   * earth in mode 1. Any other pairing, or a non-unique source, gives false.
   */
  public static boolean continuous(DamageSource source) {
    if (!isUnique(source) || !(source instanceof TensuraDamageSource tensura)) return false;
    ManasSkill skill = tensura.tensura$getAbilityInstance().getSkill();
    int mode = tensura.tensura$getAbilityMode();
    return (skill instanceof LightningUniqueSkill && mode == 4)
        || ((skill instanceof FireUniqueSkill
                || skill instanceof WaterUniqueSkill
                || skill instanceof AirUniqueSkill)
            && mode == 1)
        || (skill instanceof LightningUniqueSkill
            && (mode == 0
                || mode == 1))
        || (skill instanceof WaterUniqueSkill && mode == 3)
        || (skill instanceof EarthUniqueSkill && mode == 1);
  }

  /** Raises the resistance bypass level of elemental unique skill damage to at least 2. */
  public static DamageSource prepare(DamageSource source) {
    if (isUnique(source) && source instanceof TensuraDamageSource tensura) {
      // Math.max keeps any higher level already set. A source at 3 stays at 3, while one at 0
      // becomes 2.
      tensura.tensura$setResistanceBypassLevel(Math.max(2F, tensura.tensura$getResistanceBypassLevel()));
    }
    return source;
  }
}
