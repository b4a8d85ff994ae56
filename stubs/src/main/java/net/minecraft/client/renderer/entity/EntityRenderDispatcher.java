// Stand-in for the host: the renderer of each entity type, as registered.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private PlayerRenderer playerRenderer;
    private Camera camera = new Camera();
    private Quaternionf cameraOrientation = new Quaternionf();

    public void register(EntityType<?> type, EntityRenderer<?> renderer) {
        renderers.put(type, renderer);
    }

    public void prepare(Camera camera) {
        this.camera = camera;
        this.cameraOrientation = camera.rotation();
    }

    public Camera camera() {
        return camera;
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    /**
     * Every player gets the same lazily built wide renderer here, whatever its skin model, whereas
     * Minecraft picks the slim or wide renderer from the player's skin.
     */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof Player) {
            if (playerRenderer == null) {
                playerRenderer = new PlayerRenderer(new EntityRendererProvider.Context(this,
                        new net.minecraft.client.renderer.block.BlockRenderDispatcher(), itemInHandRenderer,
                        net.minecraft.client.Minecraft.getInstance().font), false);
            }
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }
}
