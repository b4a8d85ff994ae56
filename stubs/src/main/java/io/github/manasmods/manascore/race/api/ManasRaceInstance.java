// Stand-in for the host: the race an entity has, with its tag.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ManasRaceInstance {
    private final ManasRace race;
    private CompoundTag tag;
    private boolean dirty;

    public ManasRaceInstance(ManasRace race) {
        this.race = race;
    }

    public ManasRace getRace() {
        return race;
    }

    public ResourceLocation getRaceId() {
        return race.getRegistryName();
    }

    public Component getDisplayName() {
        return race.getName();
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public List<ManasSkill> getIntrinsicSkills(LivingEntity entity) {
        return race.getIntrinsicSkills(this, entity);
    }

    public List<ManasRace> getNextEvolutions(LivingEntity entity) {
        return race.getNextEvolutions(this, entity);
    }

    public List<ManasRace> getPreviousEvolutions(LivingEntity entity) {
        return race.getPreviousEvolutions(this, entity);
    }

    public double getEvolutionProgress(LivingEntity entity, ManasRace target) {
        return race.getEvolutionProgress(this, entity, target);
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
