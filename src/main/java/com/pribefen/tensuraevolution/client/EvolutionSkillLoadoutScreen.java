/*
 * Keeps Tensura's ability selection screen as it is and adds a button that opens
 * TensuraSkillShopScreen with the same ability type and filters. A themed panel is drawn behind
 * it. When the screen was opened from another screen, closing it returns there.
 */
package com.pribefen.tensuraevolution.client;

import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.client.screen.AbilityCategoriesScreen;
import io.github.manasmods.tensura.client.screen.AbilitySelectionScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** Preserves Tensura's native ability selection screen while adding direct catalog access. */
public final class EvolutionSkillLoadoutScreen extends AbilitySelectionScreen {
    private final Screen parent;
    /**
     * With no parent, onClose falls back to the base screen's own close behaviour.
     */
    public EvolutionSkillLoadoutScreen(AbilityCategoriesScreen.AbilityType type,Skill.SkillType skill,Magic.MagicType magic){this(null,type,skill,magic);}
    public EvolutionSkillLoadoutScreen(Screen parent,AbilityCategoriesScreen.AbilityType type,Skill.SkillType skill,Magic.MagicType magic){super(type,skill,magic);this.parent=parent;}
    @Override public void onClose(){if(parent!=null)minecraft.setScreen(parent);else super.onClose();}
    /**
     * The button sits above the top-right corner of the image, clamped to 4 pixels from the screen
     * edges. The shop receives this screen as its parent, so closing the shop comes back here.
     */
    @Override protected void init(){super.init();addRenderableWidget(new ModernButton(Math.max(4,guiLeft+imageWidth-110),Math.max(4,guiTop-24),110,20,"Catálogo / Loja",b->minecraft.setScreen(new TensuraSkillShopScreen(this,abilityType,skillFilter,magicFilter))));}
    /**
     * The panel extends 5 pixels past each side of the image and is painted first, so the base
     * background draws over it.
     */
    @Override public void renderBackground(GuiGraphics g,int mx,int my,float t){ModernUI.panel(g,Math.max(0,guiLeft-5),Math.max(0,guiTop-5),imageWidth+10,imageHeight+10);super.renderBackground(g,mx,my,t);}
}
