// Stand-in for the host: the loadout change request, applied to the player's ability storage.
package io.github.manasmods.tensura.network.c2s;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record RequestAbilityModeChangePacket(int slot, int preset, ResourceLocation id, boolean flag) {
    private static final ResourceLocation EMPTY = ResourceLocation.withDefaultNamespace("empty");

    public static RequestAbilityModeChangePacket changePresetPacket(int preset, boolean relative) {
        return new RequestAbilityModeChangePacket(0, preset, null, relative);
    }

    public static RequestAbilityModeChangePacket changeAbilityPacket(int slot, int preset, ResourceLocation id) {
        return new RequestAbilityModeChangePacket(slot, preset, id, false);
    }

    public static RequestAbilityModeChangePacket changeModePacket(int slot, int preset, boolean forward) {
        return new RequestAbilityModeChangePacket(slot, preset, null, forward);
    }

    public static RequestAbilityModeChangePacket toggleAbilityPacket(ResourceLocation id) {
        return new RequestAbilityModeChangePacket(0, 0, id, false);
    }

    public void changePreset(ServerPlayer player) {
        IAbility storage = TensuraStorages.getAbilityFrom(player);
        int size = storage.getPresets().size();
        if (size == 0) return;
        int target = flag ? Math.floorMod(storage.getActivePreset() + preset, size) : preset - 1;
        if (target < 0 || target >= size) return;
        storage.setActivePreset(target);
        storage.markDirty();
    }

    public void changeAbility(ServerPlayer player) {
        AbilitySlot target = slot(player);
        if (target == null) return;
        if (id == null || id.equals(EMPTY)) {
            target.setSkillAndMode(null, 0);
        } else {
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null);
            if (instance == null) return;
            target.setSkillAndMode(instance.getSkill(), 0);
        }
        TensuraStorages.getAbilityFrom(player).markDirty();
    }

    public void changeMode(ServerPlayer player) {
        AbilitySlot target = slot(player);
        if (target == null || target.getSkill() == null) return;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(target.getSkill().getRegistryName()).orElse(null);
        if (instance == null) return;
        int mode = instance.getSkill().nextMode(player, instance, target.getMode(), !flag);
        target.setSkillAndMode(target.getSkill(), mode);
        TensuraStorages.getAbilityFrom(player).markDirty();
    }

    public void toggleAbility(ServerPlayer player) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null);
        if (instance == null || !instance.canBeToggled(player)) return;
        boolean on = !instance.isToggled();
        instance.setToggled(on);
        if (on) instance.onToggleOn(player);
        else instance.onToggleOff(player);
        instance.markDirty();
    }

    private AbilitySlot slot(ServerPlayer player) {
        IAbility storage = TensuraStorages.getAbilityFrom(player);
        if (preset < 0 || preset >= storage.getPresets().size()) return null;
        if (slot < 0 || slot >= storage.getAbilitySlots(preset).size()) return null;
        return storage.getAbilitySlot(preset, slot);
    }
}
