/*
 * Keeps the client's table of active elemental streams for the current level, fed by network
 * updates and read back through current(). Each update is also passed on to casting motion and to
 * flame or wake tracking.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.network.ElementalStreamNetwork;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

public final class StreamVisuals {
    private static ClientLevel world;
    private record Key(UUID owner, int element) {}
    private record Entry(ElementalStreamNetwork.Stream stream, long until) {}
    private static final LinkedHashMap<Key, Entry> streams = new LinkedHashMap<>();

    public static void clear() { world = null; streams.clear(); FlameCast.clear(); StreamWake.clear(); }

    public static void receive(ResourceLocation dimension, ElementalStreamNetwork.Stream stream, boolean active) {
        Minecraft mc = Minecraft.getInstance();
        // Updates for another dimension, or arriving with no level loaded, are dropped.
        if (mc.level == null || !mc.level.dimension().location().equals(dimension)) return;
        // A different level object resets all tracking before it is adopted.
        if (world != mc.level) { clear(); world = mc.level; }
        ElementalWorldEffects.wake(mc.level);
        Key key = new Key(stream.owner(), stream.element());
        CastingMotion.cue(world, stream.owner(), stream.element(), 0, active);
        // Element 0 goes to FlameCast, every other element to StreamWake.
        if (stream.element() == 0) FlameCast.receive(stream, active, world);
        else StreamWake.receive(stream, active, world.getGameTime());
        if (!active) { streams.remove(key); return; }
        while (streams.size() >= 256 && !streams.containsKey(key)) streams.remove(streams.keySet().iterator().next());
        // An entry expires 30 game ticks after its latest update.
        streams.put(key, new Entry(stream, world.getGameTime() + 30));
    }

    public static List<ElementalStreamNetwork.Stream> current() {
        Minecraft mc = Minecraft.getInstance();
        // Reading after a level change or with no level also clears everything.
        if (world != mc.level || world == null) { clear(); return List.of(); }
        streams.values().removeIf(entry -> world.getGameTime() > entry.until);
        return streams.values().stream().map(Entry::stream).toList();
    }

    private StreamVisuals() {}
}
