/*
 * Opens Tensura's ability selection screen for the given ability, skill and magic types. Closing
 * it shows the parent screen passed in at construction rather than leaving the menu flow.
 */
package com.pribefen.tensuraevolution.client;

import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.client.screen.AbilityCategoriesScreen;
import io.github.manasmods.tensura.client.screen.AbilitySelectionScreen;

import net.minecraft.client.gui.screens.Screen;

/** Tensura's stock learning screen that returns to the parent screen on close. */
public final class NativeSkillLearningScreen extends AbilitySelectionScreen{
    private final Screen parent;
    public NativeSkillLearningScreen(Screen parent, AbilityCategoriesScreen.AbilityType type, Skill.SkillType skill, Magic.MagicType magic){super(type,skill,magic);this.parent=parent;}
    /**
     * Overrides the inherited close so the caller's screen is restored.
     */
    @Override public void onClose(){minecraft.setScreen(parent);}
}
