// Stand-in for the host: Tensura's ability list for one type and filter.
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AbilitySelectionScreen extends Screen {
    protected final AbilityCategoriesScreen.AbilityType abilityType;
    protected final Skill.SkillType skillFilter;
    protected final Magic.MagicType magicFilter;
    protected int imageWidth = 256;
    protected int imageHeight = 200;
    protected int guiLeft;
    protected int guiTop;

    public AbilitySelectionScreen(AbilityCategoriesScreen.AbilityType abilityType, Skill.SkillType skillFilter,
            Magic.MagicType magicFilter) {
        super(Component.translatable("tensura.ability_selection"));
        this.abilityType = abilityType;
        this.skillFilter = skillFilter;
        this.magicFilter = magicFilter;
    }

    @Override
    protected void init() {
        guiLeft = (width - imageWidth) / 2;
        guiTop = (height - imageHeight) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
