// Stand-in for the host: the sound system; keeps the sounds playing and a short list of those started.
package net.minecraft.client.sounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private static final int KEPT = 100;
    private final Set<SoundInstance> playing = new LinkedHashSet<>();
    private final Deque<String> started = new ArrayDeque<>();

    /**
     * Plays no audio, unlike the game's sound manager: it records the sound's location, keeping
     * the newest 100, and tracks tickable or looping sounds.
     */
    public void play(SoundInstance sound) {
        if (started.size() >= KEPT) {
            started.removeFirst();
        }
        started.addLast(String.valueOf(sound.getLocation()));
        if (sound instanceof TickableSoundInstance || sound.isLooping()) {
            playing.add(sound);
        }
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stop() {
        playing.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void tick(boolean paused) {
        if (paused) {
            return;
        }
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    playing.remove(sound);
                }
            }
        }
    }

    public List<String> started() {
        return new ArrayList<>(started);
    }
}
