// Stand-in for the host: the world as the client sees it; entities added here are listed for rendering.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public void addEntity(Entity entity) {
        // An entity with the same id stays; Minecraft's client level removes it before adding the
        // new one.
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    public void removeEntity(int id) {
        entities.removeIf(entity -> entity.getId() == id);
    }

    public int getEntityCount() {
        return entities.size();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }
}
