// Stand-in for the host: the player model's parts, with the outer layers.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve = new ModelPart();
    public final ModelPart rightSleeve = new ModelPart();
    public final ModelPart leftPants = new ModelPart();
    public final ModelPart rightPants = new ModelPart();
    public final ModelPart jacket = new ModelPart();
    private final boolean slim;

    /**
     * Takes no root part, unlike Minecraft's constructor, so every layer part is empty.
     */
    public PlayerModel(boolean slim) {
        this.slim = slim;
    }

    public boolean slim() {
        return slim;
    }
}
