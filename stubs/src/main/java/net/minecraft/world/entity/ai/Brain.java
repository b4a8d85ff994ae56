// Stand-in for the host: a brain holding memories; no behaviours run.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        boolean present = memories.get(type) != null;
        return switch (status) {
            case REGISTERED -> memories.containsKey(type);
            case VALUE_PRESENT -> present;
            case VALUE_ABSENT -> !present;
        };
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) { memories.put(type, value); }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        if (memories.containsKey(type)) memories.put(type, null);
    }

    /**
     * This is empty in this stub. Minecraft's Brain stops every running behaviour, but none run
     * here.
     */
    public void stopAll(ServerLevel level, E entity) { }
}
