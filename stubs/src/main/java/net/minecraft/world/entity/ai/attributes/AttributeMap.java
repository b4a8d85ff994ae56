// Stand-in for the host: an entity's attribute instances, made on first use.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        if (attribute == null) return null;
        return instances.computeIfAbsent(attribute, a -> new AttributeInstance(a, instance -> { }));
    }

    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }

    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }

    /** Takes the other map's base values and permanent modifiers, as the host saves a player's attributes and loads them back. */
    public void assignPermanentValues(AttributeMap other) {
        other.instances.forEach((attribute, from) -> getInstance(attribute).assignPermanent(from));
    }
}
