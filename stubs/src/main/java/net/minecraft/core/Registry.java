// Stand-in for the host: a registry kept as maps (id -> entry, entry -> id, index), filled by registration.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();
    private final Map<TagKey<T>, Set<ResourceLocation>> tags = new HashMap<>();
    private Function<ResourceKey<T>, T> fallback;

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.location(), value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.add(id, value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.add(key.location(), value);
    }

    public Holder.Reference<T> add(ResourceLocation id, T value) {
        // Re-registering an id rebinds its existing holder and drops the old value's reverse
        // entry, where the game rejects a duplicate id with an exception; registries here are also
        // never frozen.
        Holder.Reference<T> existing = byId.get(id);
        if (existing != null) {
            if (existing.value() != null) byValue.remove(existing.value());
            existing.bindValue(value);
            byValue.put(value, existing);
            return existing;
        }
        Holder.Reference<T> holder = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        byIndex.add(holder);
        return holder;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Entries asked for but not registered are made by this function (data-driven registries). */
    public void setFallback(Function<ResourceKey<T>, T> fallback) { this.fallback = fallback; }

    public void addAlias(ResourceLocation from, ResourceLocation to) {
        if (!from.equals(to)) aliases.put(from, to);
    }

    private Holder.Reference<T> find(ResourceLocation id) {
        if (id == null) return null;
        Holder.Reference<T> holder = byId.get(id);
        if (holder == null && aliases.containsKey(id)) holder = byId.get(aliases.get(id));
        // Ids neither registered nor aliased are made by the fallback and registered, so later
        // lookups find them, yet containsKey and keySet miss ids never asked for; the game's
        // lookups give null or empty for unknown ids.
        if (holder == null && fallback != null) {
            T made = fallback.apply(ResourceKey.create(key, id));
            if (made != null) holder = add(id, made);
        }
        return holder;
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = find(id);
        return holder == null ? null : holder.value();
    }

    public T get(ResourceKey<T> key) { return key == null ? null : get(key.location()); }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }

    public Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(get(key)); }

    public T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) throw new IllegalStateException("Missing key in " + this.key + ": " + key);
        return value;
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Optional.empty() : Optional.of(holder.key());
    }

    public int getId(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? -1 : byIndex.indexOf(holder);
    }

    public T byId(int id) { return id >= 0 && id < byIndex.size() ? byIndex.get(id).value() : null; }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id) || aliases.containsKey(id); }

    public boolean containsKey(ResourceKey<T> key) { return containsKey(key.location()); }

    public boolean containsValue(T value) { return byValue.containsKey(value); }

    public Set<ResourceLocation> keySet() { return java.util.Collections.unmodifiableSet(byId.keySet()); }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> map = new LinkedHashMap<>();
        for (Holder.Reference<T> holder : byIndex) map.put(holder.key(), holder.value());
        return map.entrySet();
    }

    public Set<ResourceKey<T>> registryKeySet() {
        return byIndex.stream().map(Holder.Reference::key).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    public int size() { return byIndex.size(); }

    public Stream<T> stream() { return byIndex.stream().map(Holder.Reference::value); }

    @Override
    public Iterator<T> iterator() { return stream().iterator(); }

    public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byIndex).stream(); }

    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() { return key; }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> id) { return getHolder(id); }

            @Override
            public Stream<Holder.Reference<T>> listElements() { return holders(); }
        };
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(find(id)); }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { return getHolder(key.location()); }

    public Optional<Holder.Reference<T>> getHolder(int id) {
        return id >= 0 && id < byIndex.size() ? Optional.of(byIndex.get(id)) : Optional.empty();
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key + ": " + key));
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    /** Tag members come from data/<ns>/tags/<registry path>/<tag path>.json on the classpath, read once. */
    public boolean isInTag(TagKey<T> tag, ResourceLocation id) {
        return tags.computeIfAbsent(tag, t -> loadTag(t.location(), new HashSet<>())).contains(id);
    }

    /** Binds an id to a tag in code (for the host's own tags, which ship no tag file here). */
    public void addToTag(TagKey<T> tag, ResourceLocation id) {
        tags.computeIfAbsent(tag, t -> loadTag(t.location(), new HashSet<>())).add(id);
    }

    private Set<ResourceLocation> loadTag(ResourceLocation tag, Set<ResourceLocation> seen) {
        Set<ResourceLocation> members = new HashSet<>();
        // The seen set stops reference cycles; a referenced tag without a file adds nothing, and
        // object entries count whatever their required flag, whereas the game fails loading when a
        // required entry is missing.
        if (!seen.add(tag)) return members;
        JsonObject json = readJson(tag.withPrefix("tags/" + key.location().getPath() + "/"));
        if (json == null || !json.has("values")) return members;
        for (JsonElement element : json.getAsJsonArray("values")) {
            String value = element.isJsonObject() ? element.getAsJsonObject().get("id").getAsString() : element.getAsString();
            if (value.startsWith("#")) members.addAll(loadTag(ResourceLocation.parse(value.substring(1)), seen));
            else members.add(ResourceLocation.parse(value));
        }
        return members;
    }

    /** Reads data/<ns>/<path>.json from the classpath, or null when absent. */
    public static JsonObject readJson(ResourceLocation file) {
        String path = "data/" + file.getNamespace() + "/" + file.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Registry.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) return null;
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
