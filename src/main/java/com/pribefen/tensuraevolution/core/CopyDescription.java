/*
 * Builds a skill description for a copied skill. The fixed text is filled with a phrase chosen by
 * the source skill that produced the copy.
 */
package com.pribefen.tensuraevolution.core;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public final class CopyDescription {
    private CopyDescription() {}
    public static MutableComponent of(ResourceLocation source) {
        // Any id not listed, such as tensura:great_sage, falls back to the analysis wording.
        String kind = switch (source.toString()) {
            case "tensura:predator", "tensura:gluttony" -> "predation";
            case "tensura:usurper" -> "usurper";
            case "tensura:pride" -> "pride";
            case "tensura:creator" -> "creator";
            default -> "analysis";
        };
        return Component.translatable("skill.tensuraevolution.copy.description", Component.translatable("skill.tensuraevolution.copy.description." + kind));
    }
}
