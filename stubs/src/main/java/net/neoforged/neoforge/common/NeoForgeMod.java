// Stand-in for the host: the attributes the loader adds, registered as holders.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public class NeoForgeMod {
    public static final Holder<Attribute> SWIM_SPEED = register("swim_speed", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> CREATIVE_FLIGHT = register("creative_flight", 0.0, 0.0, 1.0);

    private NeoForgeMod() {
    }

    /**
     * Registers at class load, unlike NeoForge, which registers these through a deferred register.
     */
    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        Attribute attribute = new RangedAttribute("neoforge." + name, defaultValue, min, max);
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
                ResourceLocation.fromNamespaceAndPath("neoforge", name), attribute);
    }
}
