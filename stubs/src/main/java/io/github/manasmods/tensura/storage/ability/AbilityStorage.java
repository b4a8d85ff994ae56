// Stand-in for the host: the loadout kept for one entity.
package io.github.manasmods.tensura.storage.ability;

import java.util.ArrayList;
import java.util.List;

public class AbilityStorage implements IAbility {
    public static final int PRESETS = 3;
    public static final int SLOTS = 9;

    private final List<List<AbilitySlot>> presets = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private int activePreset;
    private double waterPoint;
    private boolean dirty;

    public AbilityStorage() {
        for (int p = 0; p < PRESETS; p++) {
            List<AbilitySlot> slots = new ArrayList<>();
            for (int s = 0; s < SLOTS; s++) slots.add(AbilitySlot.getEmpty());
            presets.add(slots);
            names.add("Preset " + (p + 1));
        }
    }

    @Override
    public List<List<AbilitySlot>> getPresets() {
        return presets;
    }

    @Override
    public String getPresetName(int preset) {
        return preset >= 0 && preset < names.size() ? names.get(preset) : null;
    }

    @Override
    public void setPresetName(int preset, String name) {
        if (preset >= 0 && preset < names.size()) names.set(preset, name);
    }

    @Override
    public int getActivePreset() {
        return activePreset;
    }

    @Override
    public void setActivePreset(int preset) {
        if (preset >= 0 && preset < presets.size()) activePreset = preset;
    }

    @Override
    public List<AbilitySlot> getAbilitySlots() {
        return getAbilitySlots(activePreset);
    }

    @Override
    public List<AbilitySlot> getAbilitySlots(int preset) {
        return preset >= 0 && preset < presets.size() ? presets.get(preset) : List.of();
    }

    @Override
    public AbilitySlot getAbilitySlot(int preset, int slot) {
        List<AbilitySlot> slots = getAbilitySlots(preset);
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : AbilitySlot.getEmpty();
    }

    @Override
    public double getWaterPoint() {
        return waterPoint;
    }

    @Override
    public void setWaterPoint(double points) {
        this.waterPoint = points;
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
