// Stand-in for the host: a ManasCore race definition with its attribute templates.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ManasRace {
    private final Map<Holder<Attribute>, AttributeTemplate> attributeModifiers = new LinkedHashMap<>();

    public ManasRaceInstance createDefaultInstance() {
        return new ManasRaceInstance(this);
    }

    public ResourceLocation getRegistryName() {
        return RaceAPI.getRaceRegistry().getId(this);
    }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "race.unknown" : id.getNamespace() + ".race." + id.getPath());
    }

    public Map<Holder<Attribute>, AttributeTemplate> getAttributeModifiers() {
        return attributeModifiers;
    }

    public ManasRace addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeTemplate(id, amount, operation));
        return this;
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public double getEvolutionProgress(ManasRaceInstance instance, LivingEntity entity, ManasRace target) {
        return 0.0D;
    }

    public record AttributeTemplate(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        public AttributeModifier create() {
            return new AttributeModifier(id, amount, operation);
        }
    }
}
