// Stand-in for the host: an entity's ability loadout (presets of slots) and water points.
package io.github.manasmods.tensura.storage.ability;

import java.util.List;

public interface IAbility {
    List<List<AbilitySlot>> getPresets();

    String getPresetName(int preset);

    void setPresetName(int preset, String name);

    int getActivePreset();

    void setActivePreset(int preset);

    List<AbilitySlot> getAbilitySlots();

    List<AbilitySlot> getAbilitySlots(int preset);

    AbilitySlot getAbilitySlot(int preset, int slot);

    double getWaterPoint();

    void setWaterPoint(double points);

    void markDirty();
}
