// Stand-in for the host: a button that steps through a list of values on each press.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> toString;
    private final OnValueChange<T> onValueChange;
    private final boolean displayOnlyValue;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, T initial,
            Function<T, Component> toString, OnValueChange<T> onValueChange, boolean displayOnlyValue) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.toString = toString;
        this.onValueChange = onValueChange;
        this.displayOnlyValue = displayOnlyValue;
        this.index = Math.max(0, values.indexOf(initial));
        this.value = initial;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> toString) {
        return new Builder<>(toString);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        this.index = Math.max(0, values.indexOf(value));
        updateMessage();
    }

    private void updateMessage() {
        Component shown = value == null ? Component.empty() : toString.apply(value);
        setMessage(displayOnlyValue ? shown : Component.literal(name.getString() + ": " + shown.getString()));
    }

    @Override
    public void onPress() {
        if (values.isEmpty()) {
            return;
        }
        index = (index + (net.minecraft.client.gui.screens.Screen.hasShiftDown() ? values.size() - 1 : 1))
                % values.size();
        value = values.get(index);
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> toString;
        private List<T> values = List.of();
        private T initial;
        private boolean displayOnlyValue;

        public Builder(Function<T, Component> toString) {
            this.toString = toString;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        public Builder<T> withInitialValue(T value) {
            this.initial = value;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (button, value) -> {
            });
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name,
                OnValueChange<T> onValueChange) {
            // With no values and no initial value this gives a null value and an empty label,
            // whereas the game's builder throws an IllegalStateException.
            T start = initial != null ? initial : values.isEmpty() ? null : values.getFirst();
            return new CycleButton<>(x, y, width, height, name, values, start, toString, onValueChange,
                    displayOnlyValue);
        }
    }
}
