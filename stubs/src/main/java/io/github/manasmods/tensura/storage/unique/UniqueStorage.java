// Stand-in for the host: the truly unique ledger kept for one level.
package io.github.manasmods.tensura.storage.unique;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class UniqueStorage implements ITrulyUnique {
    private final Map<ResourceLocation, UUID> skills = new LinkedHashMap<>();
    private boolean dirty;

    @Override
    public Map<ResourceLocation, UUID> getSkillMap() {
        return skills;
    }

    @Override
    public boolean hasSkill(ResourceLocation skill) {
        return skills.containsKey(skill);
    }

    @Override
    public UUID getOwner(ResourceLocation skill) {
        return skills.get(skill);
    }

    @Override
    public void addSkill(ResourceLocation skill, UUID owner) {
        skills.put(skill, owner);
        dirty = true;
    }

    @Override
    public void removeSkill(ResourceLocation skill) {
        if (skills.remove(skill) != null) dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public CompoundTag save(CompoundTag tag) {
        for (Map.Entry<ResourceLocation, UUID> entry : skills.entrySet()) tag.putUUID(entry.getKey().toString(), entry.getValue());
        return tag;
    }

    public void load(CompoundTag tag) {
        skills.clear();
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null && tag.hasUUID(key)) skills.put(id, tag.getUUID(key));
        }
    }
}
