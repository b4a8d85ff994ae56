// Stand-in for the host: one loadout slot holding a skill and the mode it is used in.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class AbilitySlot {
    private ManasSkill skill;
    private int mode;

    public AbilitySlot() {
        this(null, 0);
    }

    public AbilitySlot(ManasSkill skill, int mode) {
        this.skill = skill;
        this.mode = mode;
    }

    public static AbilitySlot getEmpty() {
        return new AbilitySlot(null, 0);
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public int getMode() {
        return mode;
    }

    public void setSkillAndMode(ManasSkill skill, int mode) {
        this.skill = skill;
        this.mode = skill == null ? 0 : mode;
    }

    public boolean isEmpty() {
        return skill == null;
    }

    public CompoundTag serialize() {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = skill == null ? null : skill.getRegistryName();
        tag.putString("ability", id == null ? "" : id.toString());
        tag.putInt("mode", mode);
        return tag;
    }

    public void deserialize(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("ability"));
        ManasSkill found = id == null || tag.getString("ability").isEmpty() ? null : SkillAPI.getSkillRegistry().get(id);
        setSkillAndMode(found, tag.getInt("mode"));
    }

    public static AbilitySlot fromNBT(CompoundTag tag) {
        AbilitySlot slot = getEmpty();
        slot.deserialize(tag);
        return slot;
    }
}
