// Stand-in for the host: Tensura's mob effects, registered in the mob effect registry.
package io.github.manasmods.tensura.registry.effect;

import io.github.manasmods.tensura.effect.FatalPoisonEffect;
import io.github.manasmods.tensura.effect.MagiculePoisonEffect;
import io.github.manasmods.tensura.effect.ability.SelfRegenerationEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class TensuraMobEffects {
    public static final Holder<MobEffect> FATAL_POISON =
            register("fatal_poison", new FatalPoisonEffect(MobEffectCategory.HARMFUL, 0x3F6B2A));
    public static final Holder<MobEffect> MAGICULE_POISON =
            register("magicule_poison", new MagiculePoisonEffect(MobEffectCategory.HARMFUL, 0x6B2A6B));
    public static final Holder<MobEffect> MAGIC_AURA =
            register("magic_aura", new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x4A7FD0));
    public static final Holder<MobEffect> PARALYSIS =
            register("paralysis", new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xE8E05A));
    public static final Holder<MobEffect> SELF_REGENERATION =
            register("self_regeneration", new SelfRegenerationEffect(MobEffectCategory.BENEFICIAL, 0xD04A4A));
    public static final Holder<MobEffect> SEVERANCE_BLADE =
            register("severance_blade", new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x9A9A9A));
    public static final Holder<MobEffect> STRENGTHEN =
            register("strengthen", new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xD0704A));
    public static final Holder<MobEffect> WEBBED =
            register("webbed", new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xDDDDDD));

    private TensuraMobEffects() {
    }

    public static Holder<MobEffect> getReference(Holder<MobEffect> effect) {
        return effect;
    }

    private static Holder<MobEffect> register(String path, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT,
                ResourceLocation.fromNamespaceAndPath("tensura", path), effect);
    }
}
