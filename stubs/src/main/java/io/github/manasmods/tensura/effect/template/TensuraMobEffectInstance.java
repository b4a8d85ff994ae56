// Stand-in for the host: a mob effect instance that remembers the ability that applied it.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class TensuraMobEffectInstance extends MobEffectInstance {
    private AbilitySlot sourceAbility;

    public TensuraMobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient,
            boolean visible, boolean showIcon) {
        super(effect, duration, amplifier, ambient, visible, showIcon);
    }

    public AbilitySlot tensura$getSourceAbility() {
        return sourceAbility;
    }

    public void tensura$setSourceAbility(AbilitySlot slot) {
        this.sourceAbility = slot;
    }
}
