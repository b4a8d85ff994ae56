// Stand-in for the host: a reload listener that prepares data and then applies it.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) { apply(prepare(manager, ProfilerFiller.EMPTY), manager, ProfilerFiller.EMPTY); }
}
