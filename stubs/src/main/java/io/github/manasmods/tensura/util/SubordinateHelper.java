// Stand-in for the host: orders given to a subordinate mob.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class SubordinateHelper {
    private SubordinateHelper() {
    }

    public static boolean isAlly(LivingEntity first, LivingEntity second) {
        return first == second;
    }

    public static boolean isOrderedToStay(LivingEntity entity) {
        return entity instanceof ISubordinate subordinate && subordinate.isOrderedToSit();
    }

    public static void setStay(Mob mob) {
        order(mob, true, false);
    }

    public static void setFollow(Mob mob) {
        order(mob, false, false);
    }

    public static void setWander(Mob mob) {
        order(mob, false, true);
    }

    public static void setNeutral(Mob mob) {
        behaviour(mob, 0);
    }

    public static void setPassive(Mob mob) {
        behaviour(mob, 1);
    }

    public static void setAggressive(Mob mob) {
        behaviour(mob, 2);
    }

    public static void setProtect(Mob mob) {
        behaviour(mob, 3);
    }

    private static void order(Mob mob, boolean sit, boolean wander) {
        if (!(mob instanceof ISubordinate subordinate)) return;
        subordinate.setOrderedToSit(sit);
        subordinate.setWandering(wander);
    }

    private static void behaviour(Mob mob, int behaviour) {
        if (mob instanceof ISubordinate subordinate) subordinate.setBehaviour(behaviour);
    }
}
