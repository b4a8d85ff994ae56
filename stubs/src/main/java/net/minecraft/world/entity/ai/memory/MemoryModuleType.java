// Stand-in for the host: a key for a brain memory.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;

public final class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<Object> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<Object> PATH = new MemoryModuleType<>("path");

    private final String name;

    private MemoryModuleType(String name) { this.name = name; }

    /**
     * Bare name here; the host prints the namespaced registry id.
     */
    @Override
    public String toString() { return name; }
}
