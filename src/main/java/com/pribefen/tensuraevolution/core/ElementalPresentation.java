/*
 * Maps the five elemental unique skill classes to element names, their ordered mode names and
 * per-mode icon textures.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.skill.AirUniqueSkill;
import com.pribefen.tensuraevolution.skill.EarthUniqueSkill;
import com.pribefen.tensuraevolution.skill.FireUniqueSkill;
import com.pribefen.tensuraevolution.skill.LightningUniqueSkill;
import com.pribefen.tensuraevolution.skill.WaterUniqueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class ElementalPresentation {
    private ElementalPresentation() {}

    /**
     * Any other skill gives null, which icon treats as having no mode icons.
     */
    public static String element(ManasSkill skill) {
        return skill instanceof FireUniqueSkill ? "fire"
                : skill instanceof AirUniqueSkill ? "air"
                : skill instanceof WaterUniqueSkill ? "water"
                : skill instanceof EarthUniqueSkill ? "earth"
                : skill instanceof LightningUniqueSkill ? "lightning" : null;
    }

    /**
     * List order is the mode index used by icon; an unknown element gets an empty list.
     */
    public static List<String> modes(String element) {
        return switch (element) {
            case "fire" -> List.of("pistol", "flamethrower", "supernova", "solar_surface", "rekindle");
            case "air" -> List.of("blade", "gust", "hurricane", "aura", "oxygen");
            case "water" -> List.of("pistol", "jet", "blood_control", "ice_spears", "ice_age");
            case "earth" -> List.of("boulder", "spears", "moon", "armor", "phase");
            case "lightning" -> List.of("bolts", "strike", "conduction", "ragnarok", "circuit");
            default -> List.of();
        };
    }

    /**
     * Example: an air skill whose normalized mode is 1 gets
     * tensurarpg:textures/skill/unique/modes/air_gust.png; non-elemental skills get fallback.
     */
    public static ResourceLocation icon(ManasSkill skill, int mode, ResourceLocation fallback) {
        String element = element(skill);
        if (element == null) return fallback;
        int selected = ElementalTechniques.normalize(skill, mode);
        return ResourceLocation.parse("tensurarpg:textures/skill/unique/modes/" + element + "_"
                + modes(element).get(selected) + ".png");
    }
}
