// Stand-in for the host: lightning strikes an entity; cancelling spares it.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityStruckByLightningEvent extends EntityEvent implements ICancellableEvent {
    private final Entity lightning;

    public EntityStruckByLightningEvent(Entity entity, Entity lightning) {
        super(entity);
        this.lightning = lightning;
    }

    public Entity getLightning() {
        return lightning;
    }
}
