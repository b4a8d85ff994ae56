/*
 * Looks up two public static methods of an optional skill-ban class once, at class load, and calls
 * them through method handles: blocked asks about one skill id and snapshot copies the keys of the
 * full ban map. When the class is absent both answer as if nothing were banned; when it is present
 * but the methods do not match, class initialization fails.
 */
package com.pribefen.tensuraevolution.core;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Preserves TensuraMoreUtils' optional skill-ban contract only when it is present. */
public final class MoreUtilsShopPolicy {
    private record Api(MethodHandle banned, MethodHandle all) {}
    private static final Api API = findApi();

    private MoreUtilsShopPolicy() {}

    private static Api findApi() {
        try {
            Class<?> type = Class.forName("com.github.wal_bos.moreutils.data.MoreUtilsData", false,
                    MoreUtilsShopPolicy.class.getClassLoader());
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            return new Api(lookup.findStatic(type, "isSkillBanned", MethodType.methodType(boolean.class, ResourceLocation.class)),
                    lookup.findStatic(type, "skillBans", MethodType.methodType(Map.class)));
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException mismatch) {
            throw new IllegalStateException("Incompatible TensuraMoreUtils shop policy API", mismatch);
        }
    }

    static boolean blocked(ResourceLocation id) {
        if (API == null || id == null) return false;
        // invokeExact needs the call site to match boolean(ResourceLocation) exactly, which the
        // cast and the argument type give.
        try { return (boolean) API.banned().invokeExact(id); }
        catch (Throwable failure) { throw new IllegalStateException("Could not read TensuraMoreUtils skill ban", failure); }
    }

    public static Set<?> snapshot() {
        if (API == null) return Set.of();
        try {
            Map<?, ?> bans = (Map<?, ?>) API.all().invokeExact();
            // Set.copyOf returns an immutable copy and throws on null keys.
            return Set.copyOf(bans.keySet());
        } catch (Throwable failure) {
            throw new IllegalStateException("Could not read TensuraMoreUtils skill bans", failure);
        }
    }
}
