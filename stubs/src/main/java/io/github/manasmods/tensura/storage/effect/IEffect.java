// Stand-in for the host: Tensura's per-entity effect data.
package io.github.manasmods.tensura.storage.effect;

public interface IEffect {
    float getSeveranceAmount();

    void setSeveranceAmount(float amount);

    void markDirty();
}
