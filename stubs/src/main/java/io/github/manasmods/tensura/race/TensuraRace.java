// Stand-in for the host: a Tensura race with minimum base energies, evolutions, intrinsic skills and requirements.
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.race.human.HumanRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class TensuraRace extends ManasRace {
    public static final ResourceLocation DEFAULT_RACE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "race");
    public static final ResourceLocation DEFAULT_RACE = ResourceLocation.fromNamespaceAndPath("tensura", "human");

    private final double minBaseMagicule;
    private final double minBaseAura;
    private final List<ResourceLocation> evolutions = new ArrayList<>();
    private final List<ResourceLocation> intrinsicSkills = new ArrayList<>();
    private final Map<EvolutionRequirement, Float> requirements = new LinkedHashMap<>();

    public TensuraRace(double minBaseMagicule, double minBaseAura) {
        this.minBaseMagicule = minBaseMagicule;
        this.minBaseAura = minBaseAura;
    }

    public double getMinBaseMagicule() {
        return minBaseMagicule;
    }

    public double getMinBaseAura() {
        return minBaseAura;
    }

    public TensuraRace addEvolution(ResourceLocation race) {
        evolutions.add(race);
        return this;
    }

    public TensuraRace addIntrinsicSkill(ResourceLocation skill) {
        intrinsicSkills.add(skill);
        return this;
    }

    public TensuraRace addRequirement(EvolutionRequirement requirement, float weight) {
        requirements.put(requirement, weight);
        return this;
    }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        return requirements;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        return intrinsicSkills.stream().map(id -> SkillAPI.getSkillRegistry().get(id)).filter(Objects::nonNull).toList();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return evolutions.stream().map(id -> RaceAPI.getRaceRegistry().get(id)).filter(Objects::nonNull).toList();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> previous = new ArrayList<>();
        ResourceLocation id = getRegistryName();
        for (ManasRace race : RaceAPI.getRaceRegistry())
            if (race instanceof TensuraRace tensura && tensura.evolutions.contains(id)) previous.add(race);
        return previous;
    }

    /** Percent (0..100): the weighted progress of the target's requirements. */
    @Override
    public double getEvolutionProgress(ManasRaceInstance instance, LivingEntity entity, ManasRace target) {
        if (!(target instanceof TensuraRace race) || race.requirements.isEmpty()) return 100.0D;
        double total = 0.0D, done = 0.0D;
        for (Map.Entry<EvolutionRequirement, Float> entry : race.requirements.entrySet()) {
            total += entry.getValue();
            done += entry.getValue() * Math.clamp(entry.getKey().getProgress(instance, entity), 0.0D, 1.0D);
        }
        return total <= 0.0D ? 100.0D : done / total * 100.0D;
    }

    public static void registerDefaults(Registry<ManasRace> registry) {
        ResourceLocation enlightened = ResourceLocation.fromNamespaceAndPath("tensura", "enlightened_human");
        ResourceLocation saint = ResourceLocation.fromNamespaceAndPath("tensura", "saint");
        registry.add(DEFAULT_RACE, new HumanRace(2000.0D, 2000.0D).addEvolution(enlightened)
                .addAttributeModifier(Attributes.MAX_HEALTH, DEFAULT_RACE_ID, 0.0D, AttributeModifier.Operation.ADD_VALUE));
        registry.add(enlightened, new HumanRace(5000.0D, 5000.0D).addEvolution(saint)
                .addRequirement(EvolutionRequirement.ep(4000.0D), 1.0F)
                .addAttributeModifier(Attributes.MAX_HEALTH, DEFAULT_RACE_ID, 10.0D, AttributeModifier.Operation.ADD_VALUE)
                .addAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, DEFAULT_RACE_ID, 20.0D, AttributeModifier.Operation.ADD_VALUE));
        registry.add(saint, new HumanRace(50000.0D, 50000.0D)
                .addRequirement(EvolutionRequirement.ep(40000.0D), 1.0F)
                .addAttributeModifier(Attributes.MAX_HEALTH, DEFAULT_RACE_ID, 40.0D, AttributeModifier.Operation.ADD_VALUE)
                .addAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, DEFAULT_RACE_ID, 80.0D, AttributeModifier.Operation.ADD_VALUE));
    }

    /** Gives a new player the default race, with its attribute templates and minimum bases. */
    public static void assignDefault(LivingEntity entity, RaceStorage storage) {
        ManasRace race = RaceAPI.getRaceRegistry().get(DEFAULT_RACE);
        if (race != null) RaceHelper.setRace(entity, storage, race);
    }
}
