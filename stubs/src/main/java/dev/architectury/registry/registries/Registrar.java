// Stand-in for the host: a view by id of a game registry.
package dev.architectury.registry.registries;

import java.util.Iterator;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class Registrar<T> implements Iterable<T> {
    private final Registry<T> registry;

    public Registrar(Registry<T> registry) { this.registry = registry; }

    public ResourceLocation getId(T value) { return registry.getKey(value); }

    public T get(ResourceLocation id) { return registry.get(id); }

    @Override
    public Iterator<T> iterator() { return registry.iterator(); }
}
