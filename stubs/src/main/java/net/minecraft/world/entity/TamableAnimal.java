// Stand-in for the host: an animal a player can tame; it keeps its owner and sit order.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TamableAnimal extends PathfinderMob implements OwnableEntity {
    private boolean tame;
    private UUID ownerUUID;
    private boolean orderedToSit;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() { return tame; }

    public void tame(Player player) {
        tame = true;
        ownerUUID = player.getUUID();
    }

    @Override
    public UUID getOwnerUUID() { return ownerUUID; }

    public boolean isOrderedToSit() { return orderedToSit; }

    public void setOrderedToSit(boolean orderedToSit) { this.orderedToSit = orderedToSit; }

    /**
     * This is empty here, while Minecraft stores the sitting pose as a synced entity flag.
     */
    public void setInSittingPose(boolean inSittingPose) { }
}
