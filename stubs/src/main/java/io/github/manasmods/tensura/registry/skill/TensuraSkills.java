// Stand-in for the host: the Tensura skills the mod names, put into the skill registry when it is made.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.skill.common.CoercionSkill;
import io.github.manasmods.tensura.ability.skill.common.GravityFlightSkill;
import io.github.manasmods.tensura.ability.skill.common.SelfRegenerationSkill;
import io.github.manasmods.tensura.ability.skill.common.StrengthSkill;
import io.github.manasmods.tensura.ability.skill.common.VoiceCannonSkill;
import io.github.manasmods.tensura.ability.skill.extra.BlackLightningSkill;
import io.github.manasmods.tensura.ability.skill.extra.FlameManipulationSkill;
import io.github.manasmods.tensura.ability.skill.extra.InfiniteRegenerationSkill;
import io.github.manasmods.tensura.ability.skill.extra.LightningManipulationSkill;
import io.github.manasmods.tensura.ability.skill.extra.SteelStrengthSkill;
import io.github.manasmods.tensura.ability.skill.extra.UltraspeedRegenerationSkill;
import io.github.manasmods.tensura.ability.skill.extra.WaterManipulationSkill;
import io.github.manasmods.tensura.ability.skill.intrinsic.DrainSkill;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.ability.skill.resist.ColdNullification;
import io.github.manasmods.tensura.ability.skill.resist.ColdResistance;
import io.github.manasmods.tensura.ability.skill.resist.EarthAttackNullification;
import io.github.manasmods.tensura.ability.skill.resist.EarthAttackResistance;
import io.github.manasmods.tensura.ability.skill.resist.ElectricityNullification;
import io.github.manasmods.tensura.ability.skill.resist.ElectricityResistance;
import io.github.manasmods.tensura.ability.skill.resist.FireAttackNullification;
import io.github.manasmods.tensura.ability.skill.resist.FireAttackResistance;
import io.github.manasmods.tensura.ability.skill.resist.HeatNullification;
import io.github.manasmods.tensura.ability.skill.resist.HeatResistance;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.ability.skill.resist.ThermalFluctuationNullification;
import io.github.manasmods.tensura.ability.skill.resist.ThermalFluctuationResistance;
import io.github.manasmods.tensura.ability.skill.resist.WaterAttackNullification;
import io.github.manasmods.tensura.ability.skill.resist.WaterAttackResistance;
import io.github.manasmods.tensura.ability.skill.resist.WindAttackNullification;
import io.github.manasmods.tensura.ability.skill.resist.WindAttackResistance;
import io.github.manasmods.tensura.ability.skill.unique.CreatorSkill;
import io.github.manasmods.tensura.ability.skill.unique.DegenerateSkill;
import io.github.manasmods.tensura.ability.skill.unique.GluttonySkill;
import io.github.manasmods.tensura.ability.skill.unique.GourmetSkill;
import io.github.manasmods.tensura.ability.skill.unique.GreatSageSkill;
import io.github.manasmods.tensura.ability.skill.unique.PredatorSkill;
import io.github.manasmods.tensura.ability.skill.unique.PrideSkill;
import io.github.manasmods.tensura.ability.skill.unique.StarvedSkill;
import io.github.manasmods.tensura.ability.skill.unique.UsurperSkill;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public final class TensuraSkills {
    private TensuraSkills() {
    }

    public static void register(Registry<ManasSkill> registry) {
        add(registry, "coercion", new CoercionSkill());
        add(registry, "gravity_flight", new GravityFlightSkill());
        add(registry, "self_regeneration", new SelfRegenerationSkill());
        add(registry, "strength", new StrengthSkill());
        add(registry, "voice_cannon", new VoiceCannonSkill());
        add(registry, "black_lightning", new BlackLightningSkill());
        add(registry, "flame_manipulation", new FlameManipulationSkill());
        add(registry, "infinite_regeneration", new InfiniteRegenerationSkill());
        add(registry, "lightning_manipulation", new LightningManipulationSkill());
        add(registry, "steel_strength", new SteelStrengthSkill());
        add(registry, "ultraspeed_regeneration", new UltraspeedRegenerationSkill());
        add(registry, "water_manipulation", new WaterManipulationSkill());
        add(registry, "drain", new DrainSkill());
        add(registry, "possession", new PossessionSkill());
        add(registry, "creator", new CreatorSkill());
        add(registry, "degenerate", new DegenerateSkill());
        add(registry, "gluttony", new GluttonySkill());
        add(registry, "gourmet", new GourmetSkill());
        add(registry, "great_sage", new GreatSageSkill());
        add(registry, "predator", new PredatorSkill());
        add(registry, "pride", new PrideSkill());
        add(registry, "starved", new StarvedSkill());
        add(registry, "usurper", new UsurperSkill());
        add(registry, "cold_nullification", new ColdNullification());
        add(registry, "cold_resistance", new ColdResistance());
        add(registry, "earth_attack_nullification", new EarthAttackNullification());
        add(registry, "earth_attack_resistance", new EarthAttackResistance());
        add(registry, "electricity_nullification", new ElectricityNullification());
        add(registry, "electricity_resistance", new ElectricityResistance());
        add(registry, "flame_attack_nullification", new FireAttackNullification());
        add(registry, "flame_attack_resistance", new FireAttackResistance());
        add(registry, "heat_nullification", new HeatNullification());
        add(registry, "heat_resistance", new HeatResistance());
        add(registry, "thermal_fluctuation_nullification", new ThermalFluctuationNullification());
        add(registry, "thermal_fluctuation_resistance", new ThermalFluctuationResistance());
        add(registry, "water_attack_nullification", new WaterAttackNullification());
        add(registry, "water_attack_resistance", new WaterAttackResistance());
        add(registry, "wind_attack_nullification", new WindAttackNullification());
        add(registry, "wind_attack_resistance", new WindAttackResistance());
        for (String id : new String[] {"poison_resistance", "paralysis_resistance", "gravity_attack_resistance",
                "physical_attack_resistance", "pierce_resistance"})
            add(registry, id, new ResistSkill(ResistSkill.ResistType.RESISTANCE));
        for (String id : new String[] {"poison_nullification", "paralysis_nullification", "gravity_attack_nullification",
                "physical_attack_nullification", "pain_nullification", "abnormal_condition_nullification"})
            add(registry, id, new ResistSkill(ResistSkill.ResistType.NULLIFICATION));
    }

    private static void add(Registry<ManasSkill> registry, String path, ManasSkill skill) {
        registry.add(ResourceLocation.fromNamespaceAndPath("tensura", path), skill);
    }
}
