/*
 * Keeps one acquisition permit per thread, naming an owner, a skill and a kind, so that checks
 * further down the same call stack can see what acquisition is under way. open installs a permit
 * and returns a Scope whose close puts back the permit that was active before, so nested opens
 * unwind in reverse order. allows and isShop read only the calling thread's permit, and other
 * threads see none. A Scope left unclosed keeps its permit on the thread.
 */
package com.pribefen.tensuraevolution.core;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Tiny thread-local capability bridge; intentionally exposes no mutable state. */
public final class AcquisitionContext {
    public enum Kind { SHOP, TEMPORARY_COPY }
    private record Permit(UUID owner, ResourceLocation skill, Kind kind) {}
    private static final ThreadLocal<Permit> CURRENT = new ThreadLocal<>();

    private AcquisitionContext() {}

    public static Scope open(UUID owner, ResourceLocation skill, Kind kind) {
        if (owner == null || skill == null || kind == null)
            throw new IllegalArgumentException("Incomplete acquisition permit");
        // The outer permit is captured before it is overwritten so that the returned Scope can
        // restore it.
        Permit previous = CURRENT.get();
        CURRENT.set(new Permit(owner, skill, kind));
        return new Scope(previous);
    }

    /**
     * A SHOP permit matches only temporary=false and a TEMPORARY_COPY permit matches only
     * temporary=true, for the same owner and skill.
     */
    public static boolean allows(UUID owner, ResourceLocation skill, boolean temporary) {
        Permit permit = CURRENT.get();
        return permit != null && permit.owner().equals(owner) && permit.skill().equals(skill)
                && (permit.kind() == Kind.TEMPORARY_COPY) == temporary;
    }

    public static boolean isShop(UUID owner) {
        Permit permit = CURRENT.get();
        return permit != null && permit.owner().equals(owner) && permit.kind() == Kind.SHOP;
    }

    /** Restores the previous permit when closed; closing twice has no further effect. */
    public static final class Scope implements AutoCloseable {
        private final Permit previous;
        private boolean closed;
        private Scope(Permit previous) { this.previous = previous; }
        @Override public void close() {
            if (closed) return; closed = true;
            // When this was the outermost scope, the thread-local entry is removed rather than set
            // to null.
            if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
        }
    }
}
