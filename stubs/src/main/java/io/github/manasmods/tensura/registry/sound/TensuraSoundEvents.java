// Stand-in for the host: Tensura's sound events.
package io.github.manasmods.tensura.registry.sound;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class TensuraSoundEvents {
    public static final Supplier<SoundEvent> GENERIC_CAST_FAIL = register("generic_cast_fail");

    private TensuraSoundEvents() {
    }

    private static Supplier<SoundEvent> register(String path) {
        SoundEvent event = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", path));
        return () -> event;
    }
}
