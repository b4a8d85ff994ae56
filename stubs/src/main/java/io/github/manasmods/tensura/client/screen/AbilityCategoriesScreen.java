// Stand-in for the host: Tensura's ability category menu for one ability type.
package io.github.manasmods.tensura.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AbilityCategoriesScreen extends Screen {
    protected final AbilityType abilityType;
    protected int selectedPreset;

    public AbilityCategoriesScreen(AbilityType abilityType) {
        super(Component.translatable("tensura.ability_categories"));
        this.abilityType = abilityType;
    }

    public AbilityType getAbilityType() {
        return abilityType;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public enum AbilityType {
        SKILL,
        MAGIC,
        BATTLEWILL
    }
}
