// Stand-in for the host: the effect data kept for one entity (severed max health).
package io.github.manasmods.tensura.storage.effect;

import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.world.entity.LivingEntity;

public class EffectStorage implements IEffect {
    private float severanceAmount;
    private boolean dirty;

    public static float getSeveranceMaxHealth(LivingEntity entity) {
        IEffect effect = TensuraStorages.getEffectFrom(entity);
        float severance = effect == null ? 0.0F : effect.getSeveranceAmount();
        return Math.max(0.0F, entity.getMaxHealth() - severance);
    }

    @Override
    public float getSeveranceAmount() {
        return severanceAmount;
    }

    @Override
    public void setSeveranceAmount(float amount) {
        this.severanceAmount = amount;
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
