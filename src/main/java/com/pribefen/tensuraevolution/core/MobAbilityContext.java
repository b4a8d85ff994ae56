package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Contexto por thread da habilidade de mob em execução; restaura o anterior ao fechar. */
public final class MobAbilityContext implements AutoCloseable {
    /**
     * Contexts form a per-thread stack. Each one must be closed on its own thread, innermost
     * first.
     */
    private static final ThreadLocal<MobAbilityContext> CURRENT = new ThreadLocal<>();
    private final MobAbilityContext previous;
    public final Mob caster;
    public final ManasSkillInstance skill;
    private final LivingEntity selected;
    private final boolean evolution;

    private MobAbilityContext(Mob caster, ManasSkillInstance skill, LivingEntity selected, boolean evolution) {
        this.caster = caster;
        this.skill = skill;
        this.selected = selected;
        this.evolution = evolution;
        // The outer context is captured before replacing it, so close() unwinds to it.
        previous = CURRENT.get();
        CURRENT.set(this);
    }

    /** Contexto de conjuração com o alvo escolhido. */
    public static MobAbilityContext cast(Mob caster, ManasSkillInstance skill, LivingEntity target) {
        return new MobAbilityContext(caster, skill, target, false);
    }

    /** Contexto de evolução de Mastery, sem alvo. */
    public static MobAbilityContext mastery(Mob caster, ManasSkillInstance skill) {
        return new MobAbilityContext(caster, skill, null, true);
    }

    public static MobAbilityContext current() {
        return CURRENT.get();
    }

    /** Devolve o alvo capturado se for vivo, do tipo esperado e estiver dentro do alcance. */
    public static Entity target(LivingEntity caster, Class<?> expected, double range) {
        MobAbilityContext context = CURRENT.get();
        // Only cast contexts (not evolution) of this same caster with a purchased skill. The range
        // is compared squared, so range 8 accepts a squared distance up to 64. A negative or
        // non-finite range returns null.
        return context != null && !context.evolution && context.caster == caster
                && MobShopAcquisition.purchased(context.skill)
                && context.selected != null && context.selected.isAlive() && expected.isInstance(context.selected)
                && Double.isFinite(range) && range >= 0
                && caster.distanceToSqr(context.selected) <= range * range ? context.selected : null;
    }

    public static boolean blocksLearning(LivingEntity entity) {
        MobAbilityContext context = CURRENT.get();
        // Only while this entity runs a mastery context for a purchased skill.
        return context != null && context.evolution && context.caster == entity
                && MobShopAcquisition.purchased(context.skill);
    }

    /** Indica se a outra entidade é aliada do conjurador durante a conjuração. */
    public static boolean protects(LivingEntity caster, Entity target) {
        MobAbilityContext context = CURRENT.get();
        // Only during a cast by this caster with a purchased skill.
        return context != null && !context.evolution && context.caster == caster
                && MobShopAcquisition.purchased(context.skill)
                && UniversalNaming.damageAlly(context.caster, target);
    }

    @Override
    public void close() {
        // remove() instead of set(null) leaves no value on the thread once the outermost context
        // closes.
        if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
    }
}
