// Stand-in for the host: the synced entity value kinds.
package net.minecraft.network.syncher;

import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;

public final class EntityDataSerializers {
    /**
     * Bare markers here; the game's serializers also read and write values.
     */
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Vector3f> VECTOR3 = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<BlockState> BLOCK_STATE = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {}
}
