/*
 * Draws a skill's icon as a square of the given size on a 1-pixel framed background. When the
 * skill has no icon or its resource isn't found, a centred diamond glyph is drawn instead. Lookup
 * results, failures included, are cached per skill by object identity until clear runs.
 */
package com.pribefen.tensuraevolution.client;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class SkillIcons {
    private static final Map<ManasSkill, Optional<ResourceLocation>> CACHE = new IdentityHashMap<>();

    private SkillIcons() {
    }

    public static void clear() {
        CACHE.clear();
    }

    public static void draw(GuiGraphics g, ManasSkill skill, int x, int y, int size) {
        // The lookup runs once per skill; a null id, an absent resource or a RuntimeException
        // caches an empty result, so the failure isn't retried.
        Optional<ResourceLocation> texture = CACHE.computeIfAbsent(skill, s -> {
            try {
                ResourceLocation id = s.getSkillIcon();
                return id != null && Minecraft.getInstance().getResourceManager().getResource(id).isPresent()
                        ? Optional.of(id) : Optional.empty();
            } catch (RuntimeException ex) {
                return Optional.empty();
            }
        });
        g.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xA8234154);
        // The whole texture is scaled into size by size pixels.
        if (texture.isPresent()) g.blit(texture.get(), x, y, 0.0F, 0.0F, size, size, size, size);
        else LocalizedDraw.drawString(g, Minecraft.getInstance().font, "◇", x + (size - 6) / 2, y + (size - 8) / 2, ModernUI.CYAN, false);
    }
}
