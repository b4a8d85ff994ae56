// Stand-in for the host: a harmful Tensura effect.
package io.github.manasmods.tensura.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class FatalPoisonEffect extends TensuraMobEffect {
    public FatalPoisonEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
