// Stand-in for the host: the race one entity has (players start with Tensura's default race).
package io.github.manasmods.manascore.race.impl;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;

public class RaceStorage {
    private final LivingEntity owner;
    private ManasRaceInstance race;
    private boolean dirty;

    public RaceStorage(LivingEntity owner) {
        this.owner = owner;
    }

    public LivingEntity getOwner() {
        return owner;
    }

    public Optional<ManasRaceInstance> getRace() {
        return Optional.ofNullable(race);
    }

    public void setRace(ManasRaceInstance race) {
        this.race = race;
        markDirty();
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
