package com.pribefen.tensuraevolution.core;

import net.minecraft.world.entity.Entity;

/**
 * Thread-local scope marking the entity whose visuals are currently
 * customised; closing a scope restores the previous owner.
 */
public final class RekindleVisuals {
    private static final ThreadLocal<Entity> OWNER=new ThreadLocal<>();
    private RekindleVisuals(){}
    /**
     * A null subject is never custom.
     */
    public static boolean custom(Entity subject){return subject!=null&&OWNER.get()==subject;}
    /**
     * Use this in try-with-resources so that nested scopes unwind in reverse order, each restoring
     * its own predecessor.
     */
    public static Scope open(Entity subject){Entity previous=OWNER.get();OWNER.set(subject);return new Scope(previous);}
    public record Scope(Entity previous) implements AutoCloseable{@Override public void close(){if(previous==null)OWNER.remove();else OWNER.set(previous);}}
}
