// Stand-in for the host: a Tensura ability (skill, magic or battlewill) with modes, costs and slots.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class TensuraSkill extends ManasSkill {
    public static final SoundSource ABILITY_SOUND = SoundSource.PLAYERS;

    public DamageSource createSource(ManasSkillInstance instance, LivingEntity owner, ResourceKey<DamageType> type, int mode) {
        return TensuraDamageHelper.createSource(instance, owner, type, mode);
    }

    public MutableComponent getColoredName() {
        return getName();
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return "mode_" + mode;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        ResourceLocation id = getRegistryName();
        String prefix = id == null ? "skill" : id.getNamespace() + ".skill." + id.getPath();
        return Component.translatable(prefix + ".mode." + getModeId(instance, mode));
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    public boolean checkAcquiringRequirement(Player player, double value) {
        return true;
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public boolean isInSlot(LivingEntity entity, ManasSkillInstance instance) {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        if (ability == null || instance == null) return false;
        for (AbilitySlot slot : ability.getAbilitySlots())
            if (slot.getSkill() == instance.getSkill()) return true;
        return false;
    }

    public boolean addLearnPoint(ManasSkillInstance instance, LivingEntity entity, int mode, double points) {
        return learnMode(instance, entity, mode, points, false);
    }

    public boolean learnMode(ManasSkillInstance instance, LivingEntity entity, int mode, double points, boolean message) {
        if (instance.getMastery() >= 0.0D) return false;
        instance.setMastery(Math.min(0.0D, instance.getMastery() + points));
        instance.markDirty();
        return instance.getMastery() >= 0.0D;
    }
}
