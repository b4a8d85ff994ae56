/*
 * Translates tamed pets' movement orders between this code's numbering (0 follow, 1 wander, 2 sit)
 * and the native command number of mobs whose class descends from the class named by BERK_BASE,
 * reading and writing it by reflection. Reflected methods are looked up once per concrete class
 * and cached in BERK. Mobs without a getter get vanilla sitting plus the TEA_PetOrder persistent
 * int instead. managed adds the TEA_NativePetCommands flag on top of supports, and the combat
 * helpers wake a dragon or clear its attack state.
 */
package com.pribefen.tensuraevolution.core;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

import org.slf4j.LoggerFactory;

/** Bridge for Berk's dragon command and rest state, including add-on subclasses. */
public final class NativePetCommands {

    private NativePetCommands() {}
    /**
     * Compared by name against each class in a mob's superclass chain, so subclasses from add-ons
     * match too.
     */
    private static final String BERK_BASE =
        "com.Akeltroll.dragonsofberk.entity.base.dragon.ADragonBase";

    /**
     * Hooks for one concrete class: get and set are either both present or both null, while wake,
     * disturb and reset may each be null on their own.
     */
    private record BerkHooks(Method get, Method set, Method wake, Method disturb, Method reset) {}

    // Classes already warned about, so each failure is logged once.
    private static final Set<Class<?>> combatWarnings =
        Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Returns null instead of throwing when the public method is absent, so that optional hook
     * simply goes unused.
     */
    private static Method optional(Class<?> type, String name, Class<?>... parameters) {
        try { return type.getMethod(name, parameters); }
        catch (ReflectiveOperationException ignored) { return null; }
    }

    /**
     * Cached per mob class; a class outside the hierarchy, or one lacking getCommand or
     * setCommands, caches an all-null record, so the lookup is not retried.
     */
    private static final ClassValue<BerkHooks> BERK = new ClassValue<>() {
        @Override protected BerkHooks computeValue(Class<?> type) {
            for (Class<?> base = type; base != null; base = base.getSuperclass()) {
                if (base.getName().equals(BERK_BASE)) {
                    try {
                        return new BerkHooks(
                            type.getMethod("getCommand"),
                            type.getMethod("setCommands", int.class),
                            optional(type, "setIsDragonSleeping", boolean.class),
                            optional(type, "setSleepDisturbTicks", int.class),
                            optional(type, "clearInFlightAttackState"));
                    } catch (ReflectiveOperationException ignored) {
                        // After this warning the loop keeps climbing, but no higher superclass can
                        // match, so the all-null record below is returned.
                        LoggerFactory.getLogger(NativePetCommands.class)
                            .warn("Berk command API is unavailable for {}", type.getName());
                    }
                }
            }
            return new BerkHooks(null, null, null, null, null);
        }
    };

    public static boolean supports(Mob mob) {
        return mob instanceof TamableAnimal tamed && tamed.isTame() && tamed.getOwnerUUID() != null;
    }

    public static boolean managed(Mob mob) {
        return supports(mob) && mob.getPersistentData().getBoolean("TEA_NativePetCommands");
    }

    public static boolean isBerk(Mob mob) {
        return supports(mob) && BERK.get(mob.getClass()).get != null;
    }
    /**
     * A mob that is riding or being ridden cannot take movement orders, and apply ignores it.
     */
    public static boolean canOrderMovement(Mob mob) {
        return !mob.isPassenger() && !mob.isVehicle();
    }

    /**
     * Native 0 becomes 1 (wander), native 1 becomes 2 (sit), native 2 becomes 0 (follow); any
     * other value gives -1.
     */
    public static int fromBerk(int nativeOrder) {
        return switch (nativeOrder) {
            case 0 -> 1; case 1 -> 2; case 2 -> 0; default -> -1;
        };
    }

    /**
     * Inverse of fromBerk: 0 gives 2, 1 gives 0, 2 gives 1, so toBerk(fromBerk(n)) equals n for n
     * from 0 to 2.
     */
    public static int toBerk(int order) {
        return switch (order) {
            case 0 -> 2; case 1 -> 0; case 2 -> 1; default -> -1;
        };
    }

    public static int order(Mob mob) {
        if (!supports(mob)) return -1;
        BerkHooks hooks = BERK.get(mob.getClass());
        if (hooks.get != null) {
            // A reflective failure reports -1, the same value an unsupported mob or an unknown
            // native command gives.
            try { return fromBerk((int) hooks.get.invoke(mob)); }
            catch (ReflectiveOperationException ignored) { return -1; }
        }
        // Without a native getter, vanilla sitting wins as order 2; otherwise any stored value
        // other than 1, including a missing key read as 0, means follow.
        TamableAnimal tamed = (TamableAnimal) mob;
        if (tamed.isOrderedToSit()) return 2;
        return mob.getPersistentData().getInt("TEA_PetOrder") == 1 ? 1 : 0;
    }

    public static void apply(Mob mob, int order) {
        // Orders outside 0 to 2, unsupported mobs and riding mobs are ignored without error.
        if (!supports(mob) || !canOrderMovement(mob) || order < 0 || order > 2) return;
        BerkHooks hooks = BERK.get(mob.getClass());
        if (hooks.set != null) {
            // Unlike reads, a failing native setter is rethrown unchecked, and the local state
            // below is then left unwritten.
            try { hooks.set.invoke(mob, toBerk(order)); }
            catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Berk pet command failed", error);
            }
        }
        // Written for native mobs too, so the vanilla sit flag and the stored int stay in step
        // with the native command.
        mob.getPersistentData().putInt("TEA_PetOrder", order);
        ((TamableAnimal) mob).setOrderedToSit(order == 2);
        // Leaving sit also clears the sitting pose, so it does not linger once the sit flag is
        // off.
        if (order != 2) ((TamableAnimal) mob).setInSittingPose(false);
    }

    /**
     * Pets without the managed flag may always follow; managed pets follow only under order 0.
     */
    public static boolean mayFollowOwner(TamableAnimal pet) {
        return !managed(pet) || order(pet) == 0;
    }

    /** Wakes a Berk dragon so it can enter combat. */
    public static void prepareBerkCombat(Mob mob) {
        combatState(mob, true);
    }

    /**
     * Runs the optional in-flight attack reset hook; nothing happens when that hook is absent.
     */
    public static void resetBerkCombat(Mob mob) {
        combatState(mob, false);
    }

    private static void combatState(Mob mob, boolean wake) {
        if (!isBerk(mob)) return;
        BerkHooks hooks = BERK.get(mob.getClass());
        try {
            if (wake) {
                if (hooks.wake != null) hooks.wake.invoke(mob, false);
                // Passes false to the sleeping setter first, then 2400 to the disturb-ticks
                // setter, skipping whichever hook is missing.
                if (hooks.disturb != null) hooks.disturb.invoke(mob, 2400);
            } else if (hooks.reset != null) {
                hooks.reset.invoke(mob);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Any failure, including runtime and linkage errors from the reflected code, is logged
            // only the first time for each class.
            if (combatWarnings.add(mob.getClass()))
                LoggerFactory.getLogger(NativePetCommands.class).warn(
                    "Optional Berk combat preparation failed for {}", mob.getClass().getName(), error);
        }
    }
}
