/*
 * Maps bare Nightmare skill paths to their prerequisite lists, and requirements looks one up only
 * for ids in the trnightmare namespace. Skills not listed, and ids from other namespaces, get an
 * empty list.
 */
package com.pribefen.tensuraevolution.core;

import static java.util.Map.entry;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Fixed prerequisite graph for Nightmare skills. */
public final class NightmareProgression {
    /**
     * Ids without a colon get the trnightmare namespace, so cadence becomes trnightmare:cadence
     * while tensura:heat_wave is kept as is; every entry built here carries true, the flag the
     * Raguel entry below sets to false to make it optional.
     */
    private static PrerequisiteRules.Requirement m(String id) {
        return new PrerequisiteRules.Requirement(id.contains(":") ? id : "trnightmare:" + id, true);
    }
    /**
     * Map.ofEntries rejects duplicate keys at class load, and the map cannot be changed
     * afterwards.
     */
    private static final Map<String, List<PrerequisiteRules.Requirement>> PATHS = Map.ofEntries(
            entry("gabriel", List.of(m("cadence"))),
            entry("merlin", List.of(m("infinity"))),
            entry("haniel", List.of(m("glorious"))),
            entry("hamiel", List.of(m("haniel"), m("day_night_inversion"))),
            entry("raguel", List.of(m("endorse"))),
            entry("cthugha", List.of(m("raguel"))),
            // Raguel is optional here.
            entry("agni", List.of(new PrerequisiteRules.Requirement("trnightmare:raguel", false),
                    m("tensura:flame_domination"), m("tensura:heat_wave"))),
            entry("galatine", List.of(m("sunshine"))),
            entry("surya", List.of(m("metatron"))),
            entry("cthulhu", List.of(m("gabriel"), m("leviathan"))),
            entry("azazel", List.of(m("tempter"), m("tensura:seeker"))),
            entry("abaddon", List.of(m("breaker"), m("tensura:spatial_domination"), m("tensura:multilayer_barrier"))),
            entry("raphael_knowledge", List.of(m("tensura:great_sage"))),
            entry("raphael_wisdom", List.of(m("tensura:great_sage"), m("tensura:degenerate"))),
            entry("uriel_lord_of_vow", List.of(m("tensura:infinity_prison")))
    );
    public static List<PrerequisiteRules.Requirement> requirements(ResourceLocation id) {
        // For example trnightmare:hamiel gives haniel and day_night_inversion, while
        // tensura:gabriel gives an empty list; id must not be null.
        return id.getNamespace().equals("trnightmare") ? PATHS.getOrDefault(id.getPath(), List.of()) : List.of();
    }
    private NightmareProgression() {}
}
