// Stand-in for the host: helpers that post game events and report whether they were cancelled.
package net.neoforged.neoforge.event;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** True when a listener cancelled the strike. */
    public static boolean onEntityStruckByLightning(Entity entity, Entity bolt) {
        return NeoForge.EVENT_BUS.post(new EntityStruckByLightningEvent(entity, bolt)).isCanceled();
    }

    /** True when a listener cancelled the placement, which the caller then undoes. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        var against = snapshot.getLevel().getBlockState(snapshot.getPos().relative(direction.getOpposite()));
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, against, entity)).isCanceled();
    }
}
