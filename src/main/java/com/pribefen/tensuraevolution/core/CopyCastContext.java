/*
 * Tracks which copied skill instance, cast by which entity, is running on the current thread. open
 * pushes a cast, and the Scope it returns restores the outer one when closed, so nested casts
 * unwind in order.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public final class CopyCastContext {
    private record Cast(LivingEntity owner, ManasSkillInstance instance) {}
    private static final ThreadLocal<Cast> CURRENT = new ThreadLocal<>();
    /**
     * Use it in try-with-resources. If close is skipped, the cast leaks to later work on the same
     * thread.
     */
    public static Scope open(LivingEntity owner, ManasSkillInstance instance) { Cast old = CURRENT.get(); CURRENT.set(new Cast(owner, instance)); return new Scope(old); }
    public static LivingEntity owner() { Cast c = CURRENT.get(); return c == null ? null : c.owner; }
    public static ManasSkillInstance instance() { Cast c = CURRENT.get(); return c == null ? null : c.instance; }
    /**
     * Owner is matched by identity, and the instance must still count as an echo for CopySystem.
     */
    public static boolean echo(LivingEntity owner) { Cast c = CURRENT.get(); return c != null && c.owner == owner && CopySystem.echo(c.instance); }
    /**
     * Only an echo cast by this owner pays the stored cost multiplier. For example, base 100 with
     * a multiplier of 1.5 costs 150, and any other cast pays the base.
     */
    public static double cost(LivingEntity owner, double base) { Cast c = CURRENT.get(); return echo(owner) ? base * c.instance.getOrCreateTag().getDouble(CopyRules.COST) : base; }
    public static final class Scope implements AutoCloseable {
        private final Cast previous;
        private Scope(Cast previous) { this.previous = previous; }
        @Override public void close() { if (previous == null) CURRENT.remove(); else CURRENT.set(previous); }
    }
    private CopyCastContext() {}
}
