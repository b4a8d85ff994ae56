// Stand-in for the host: a listener list for the ManasCore and Tensura callback events.
package io.github.manasmods.manascore.event;

import dev.architectury.event.EventResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class ManasEvent<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public void unregister(T listener) {
        listeners.remove(listener);
    }

    public List<T> listeners() {
        return listeners;
    }

    /** Calls the listeners in order until one interrupts; returns false when that one says false. */
    public boolean fire(Function<T, EventResult> call) {
        for (T listener : listeners) {
            EventResult result = call.apply(listener);
            if (result != null && result.interruptsFurtherEvaluation()) return !result.isFalse();
        }
        return true;
    }
}
