/*
 * Maps skill ids to a price floor, prerequisites and a short note. kind reduces ids from a
 * namespace containing nightmare or starting with trnight to a small tag, and costFloor,
 * requirements and note switch on that tag. A few tensura ids are matched exactly before the tag
 * is used. An empty tag gives a zero floor, no requirements and an empty note.
 */
package com.pribefen.tensuraevolution.core;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public final class ExceptionalSkillRules {
    private ExceptionalSkillRules() {}

    /** Classifica as skills excepcionais do addon nightmare; variantes mais específicas são testadas primeiro. */
    public static String kind(ResourceLocation id) {
        String namespace = id.getNamespace().toLowerCase(Locale.ROOT);
        if (!namespace.contains("nightmare") && !namespace.startsWith("trnight")) return "";
        // Underscores and slashes are removed before matching, so a path like
        // god_speed_regeneration still matches godspeedregeneration.
        String path = id.getPath().replace("_", "").replace("/", "");
        if (path.contains("godspeedregeneration")) return "godspeed";
        // phoenixnext must be tested before phoenix, because any path containing phoenixnext also
        // contains phoenix.
        if (path.contains("phoenixnext")) return "phoenix_next";
        if (path.contains("phoenix")) return "phoenix";
        // This is an exact match, unlike the others, so deathgod inside a longer path yields the
        // empty tag.
        if (path.equals("deathgod")) return "death_god";
        return "";
    }

    public static int costFloor(ResourceLocation id) {
        if (id.toString().equals("tensura:drain")) return 65;
        if (id.toString().equals("tensura:survivor")) return 100;
        return switch (kind(id)) {
            case "godspeed" -> 240;
            case "phoenix" -> 220;
            case "phoenix_next" -> 400;
            case "death_god" -> 180;
            default -> 0;
        };
    }

    public static List<PrerequisiteRules.Requirement> requirements(ResourceLocation id) {
        return switch (kind(id)) {
            case "phoenix", "phoenix_next" -> List.of(
                    new PrerequisiteRules.Requirement("tensura:infinite_regeneration", true),
                    new PrerequisiteRules.Requirement("tensura:survivor", true));
            case "godspeed" -> List.of(new PrerequisiteRules.Requirement(
                    "tensura:infinite_regeneration", true));
            // Survivor itself requires ultraspeed regeneration, so the phoenix tags reach it
            // through their survivor requirement.
            default -> id.toString().equals("tensura:survivor")
                    ? List.of(new PrerequisiteRules.Requirement("tensura:ultraspeed_regeneration", true))
                    : List.of();
        };
    }

    public static String note(ResourceLocation id) {
        if (id.toString().equals("tensura:drain"))
            return "Cópia temporária; mantém a restrição racial nativa.";
        return switch (kind(id)) {
            case "phoenix_next" -> "Ressurreição repetida: 400 SP. Dano espiritual ainda pode matar pelas regras nativas.";
            case "phoenix" -> "Ressurreição de endgame; Infinite e Survivor dominadas.";
            case "godspeed" -> "Continuação opcional da árvore: Infinite Regeneration dominada.";
            case "death_god" -> "Autoridade de morte: preço de endgame independentemente da categoria.";
            default -> "";
        };
    }
}
