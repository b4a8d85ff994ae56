// Stand-in for the host: a config specification, its values (default until set) and their TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final Config spec;
    private final Config values;
    private final List<ConfigValue<?>> all;
    private Path file;
    private boolean loaded;

    private ModConfigSpec(Config spec, Config values, List<ConfigValue<?>> all) {
        this.spec = spec;
        this.values = values;
        this.all = all;
    }

    private static Config newConfig() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    public UnmodifiableConfig getSpec() {
        return spec;
    }

    public UnmodifiableConfig getValues() {
        return values;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Reads the TOML file once, and only if it exists; a stored value that fails its validator is
     * skipped, so the field keeps its current value, and nothing is written back, whereas
     * NeoForge's loader corrects such values and saves the file.
     */
    public void load(Path path) {
        file = path;
        if (path != null && Files.isRegularFile(path)) {
            try (CommentedFileConfig data = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().build()) {
                data.load();
                for (ConfigValue<?> value : all) {
                    if (data.contains(value.path)) value.setRaw(data.get(value.path));
                }
            }
        }
        loaded = true;
    }

    public void save() {
        if (file == null) return;
        CommentedConfig data = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : all) {
            Object raw = value.getRaw();
            data.set(value.path, raw instanceof Enum<?> e ? e.name() : raw);
            if (value.spec.getComment() != null) data.setComment(value.path, value.spec.getComment());
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        TomlFormat.instance().createWriter().write(data, file, WritingMode.REPLACE);
    }

    public static class Builder {
        private final Config spec = newConfig();
        private final Config values = newConfig();
        private final List<ConfigValue<?>> all = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String comment;
        private String translation;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder push(List<String> names) {
            path.addAll(names);
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) path.removeLast();
            return this;
        }

        private <V extends ConfigValue<?>> V add(ValueSpec valueSpec, V value) {
            spec.set(value.getPath(), valueSpec);
            values.set(value.getPath(), value);
            all.add(value);
            comment = null;
            translation = null;
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return List.copyOf(full);
        }

        private ValueSpec spec(Object defaultValue, Range<?> range, Predicate<Object> validator) {
            return new ValueSpec(defaultValue, comment, translation, range, validator);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return define(name, defaultValue, value -> value != null && defaultValue.getClass().isInstance(value));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            ValueSpec valueSpec = spec(defaultValue, null, validator);
            return add(valueSpec, new ConfigValue<>(pathOf(name), valueSpec, defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            ValueSpec valueSpec = spec(defaultValue, null, value -> value instanceof Boolean);
            return add(valueSpec, new BooleanValue(pathOf(name), valueSpec, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            ValueSpec valueSpec = spec(defaultValue, range, range::test);
            return add(valueSpec, new IntValue(pathOf(name), valueSpec, defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            ValueSpec valueSpec = spec(defaultValue, range, range::test);
            return add(valueSpec, new DoubleValue(pathOf(name), valueSpec, defaultValue));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            ValueSpec valueSpec = spec(defaultValue, null, value -> EnumValue.parse(type, value) != null);
            return add(valueSpec, new EnumValue<>(pathOf(name), valueSpec, defaultValue, type));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return defineList(name, defaultValue, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return defineList(name, defaultValue, elementValidator, true);
        }

        private <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator, boolean allowEmpty) {
            Predicate<Object> validator = value -> value instanceof List<?> list && (allowEmpty || !list.isEmpty())
                    && list.stream().allMatch(elementValidator);
            ValueSpec valueSpec = new ListValueSpec(defaultValue, comment, translation, validator);
            List<? extends T> copy = List.copyOf(defaultValue);
            return add(valueSpec, new ConfigValue<>(pathOf(name), valueSpec, copy));
        }

        public ModConfigSpec build() {
            ModConfigSpec built = new ModConfigSpec(spec, values, List.copyOf(all));
            for (ConfigValue<?> value : all) value.owner = built;
            return built;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final ValueSpec spec;
        private final T defaultValue;
        private ModConfigSpec owner;
        private T value;

        ConfigValue(List<String> path, ValueSpec spec, T defaultValue) {
            this.path = path;
            this.spec = spec;
            this.defaultValue = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public ValueSpec getSpec() {
            return spec;
        }

        @Override
        public T get() {
            return value == null ? defaultValue : value;
        }

        public T getRaw() {
            return get();
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T newValue) {
            value = newValue;
        }

        @SuppressWarnings("unchecked")
        void setRaw(Object raw) {
            Object converted = convert(raw);
            if (spec.test(converted)) value = (T) converted;
        }

        Object convert(Object raw) {
            return raw;
        }

        public void save() {
            if (owner != null) owner.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, ValueSpec spec, Boolean defaultValue) {
            super(path, spec, defaultValue);
        }

    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, ValueSpec spec, Integer defaultValue) {
            super(path, spec, defaultValue);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number number && number.doubleValue() == number.intValue() ? number.intValue() : raw;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, ValueSpec spec, Double defaultValue) {
            super(path, spec, defaultValue);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number number ? number.doubleValue() : raw;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, ValueSpec spec, T defaultValue, Class<T> type) {
            super(path, spec, defaultValue);
            this.type = type;
        }

        static <E extends Enum<E>> E parse(Class<E> type, Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (raw instanceof String name) {
                for (E constant : type.getEnumConstants()) if (constant.name().equalsIgnoreCase(name)) return constant;
            }
            return null;
        }

        @Override
        Object convert(Object raw) {
            T parsed = parse(type, raw);
            return parsed == null ? raw : parsed;
        }
    }

    public static class Range<V extends Comparable<? super V>> implements Predicate<Object> {
        private final Class<? extends V> clazz;
        private final V min;
        private final V max;

        Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        @Override
        public boolean test(Object value) {
            if (!clazz.isInstance(value)) return false;
            V v = clazz.cast(value);
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        public Object correct(Object value, Object defaultValue) {
            if (!clazz.isInstance(value)) return defaultValue;
            V v = clazz.cast(value);
            return v.compareTo(min) < 0 ? min : v.compareTo(max) > 0 ? max : v;
        }
    }

    public static class ValueSpec {
        private final Object defaultValue;
        private final String comment;
        private final String translationKey;
        private final Range<?> range;
        private final Predicate<Object> validator;

        ValueSpec(Object defaultValue, String comment, String translationKey, Range<?> range,
                Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.translationKey = translationKey;
            this.range = range;
            this.validator = validator;
        }

        public String getComment() {
            return comment;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public Range<?> getRange() {
            return range;
        }

        public Object getDefault() {
            return defaultValue;
        }

        public boolean test(Object value) {
            return validator.test(value);
        }

        public Object correct(Object value) {
            if (value != null && test(value)) return value;
            return range == null ? defaultValue : range.correct(value, defaultValue);
        }
    }

    public static class ListValueSpec extends ValueSpec {
        ListValueSpec(Object defaultValue, String comment, String translationKey, Predicate<Object> validator) {
            super(defaultValue, comment, translationKey, null, validator);
        }
    }
}
