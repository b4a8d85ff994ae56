// Stand-in for the host: ManasCore's movement attributes, registered as holders.
package io.github.manasmods.manascore.attribute.api;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class ManasCoreAttributes {
    public static final Holder<Attribute> SWIM_SPEED_MULTIPLIER = register("swim_speed_multiplier");
    public static final Holder<Attribute> GLIDE_SPEED_MULTIPLIER = register("glide_speed_multiplier");
    public static final Holder<Attribute> LAVA_SPEED_MULTIPLIER = register("lava_speed_multiplier");

    private ManasCoreAttributes() {
    }

    private static Holder<Attribute> register(String name) {
        Attribute attribute = new RangedAttribute("attribute.name.manascore." + name, 1.0D, 0.0D, 1024.0D);
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("manascore", name), attribute);
    }
}
