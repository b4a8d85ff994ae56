/*
 * Defines the lightning unique skill, which routes the framework's key and lifecycle callbacks by
 * mode index to LightningSystem, except mode 4, which goes to the shared ElementalTechniques.
 * Every key callback returns early on the client, so per-entity state changes only on the server.
 * Modes 0 and 1 share one channel: a press starts it, holds keep it alive and release stops it.
 * Mode 3 is a charge that fires on key-up. Mode 2 calls LightningSystem.toggle on press, while the
 * framework's toggle callbacks call enable and disable separately. Forgetting, dying and
 * respawning clear lightning state.
 */
package com.pribefen.tensuraevolution.skill;

import com.pribefen.tensuraevolution.core.ElementalDamage;
import com.pribefen.tensuraevolution.core.ElementalDescription;
import com.pribefen.tensuraevolution.core.ElementalGifts;
import com.pribefen.tensuraevolution.core.ElementalTechniques;
import com.pribefen.tensuraevolution.core.FireRules;
import com.pribefen.tensuraevolution.core.LightningConfig;
import com.pribefen.tensuraevolution.core.LightningRules;
import com.pribefen.tensuraevolution.core.LightningSystem;
import com.pribefen.tensuraevolution.core.ShopAcquisition;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class LightningUniqueSkill extends Skill {
    public LightningUniqueSkill() { super(SkillType.UNIQUE); }
    /**
     * Damage sources pass through ElementalDamage.prepare, as in the fire and water skills.
     */
    @Override public DamageSource createSource(ManasSkillInstance instance, LivingEntity owner, ResourceKey<DamageType> type, int mode) { return ElementalDamage.prepare(super.createSource(instance, owner, type, mode)); }
    /**
     * The player qualifies only by already holding the skill named by LightningSystem.REQUIREMENT,
     * with ShopAcquisition.owned accepting it; the magicule amount plays no part.
     */
    public boolean checkAcquiringRequirement(Player player, double magicule) { var holder = SkillAPI.getSkillsFrom(player); return holder.getSkill(LightningSystem.REQUIREMENT).filter(ShopAcquisition::owned).isPresent(); }
    @Override public MutableComponent getName() { return Component.translatable("skill.tensuraevolution.lightning"); }
    public MutableComponent getColoredName() { return getName().withStyle(getType().getChatFormatting()); }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.parse("tensurarpg:textures/skill/unique/lightning.png"); }
    /**
     * Builds the description from live config, so the damage shown already includes DAMAGE_SCALE.
     * The pulse damage is read with a first argument of 0. The duration of a full MAX_TICKS charge
     * is divided by 20, the ticks in a second. The charge cost reuses FireRules.energy over
     * LightningRules.MAX_TICKS, scaled by CHARGE_SCALE. The cooldown range starts at
     * MIN_CHARGE_TICKS rather than zero.
     */
    @Override public MutableComponent getSkillDescription() { return ElementalDescription.of("lightning", LightningRules.boltDamage(false) * LightningConfig.DAMAGE_SCALE.get(), LightningRules.boltDamage(true) * LightningConfig.DAMAGE_SCALE.get(), LightningConfig.BOLT_COST.get(), LightningRules.strikeDamage(false) * LightningConfig.DAMAGE_SCALE.get(), LightningRules.strikeDamage(true) * LightningConfig.DAMAGE_SCALE.get(), LightningConfig.STRIKE_COST.get(), LightningConfig.PASSIVE_SPEED.get(), LightningConfig.CONDUCTION_SPEED.get(), LightningConfig.CONDUCTION_COST.get(), LightningRules.pulseDamage(0, false) * LightningConfig.DAMAGE_SCALE.get(), LightningRules.pulseDamage(0, true) * LightningConfig.DAMAGE_SCALE.get(), LightningConfig.RADIUS.get(), LightningRules.duration(LightningRules.MAX_TICKS) / 20, FireRules.energy(LightningRules.MAX_TICKS) * LightningConfig.CHARGE_SCALE.get(), ElementalDescription.cooldown(LightningRules::cooldown, LightningRules.MIN_CHARGE_TICKS, LightningRules.MAX_TICKS)).append(Component.literal("\n\n")).append(ElementalDescription.extra("lightning")); }
    @Override public int getModes(ManasSkillInstance instance) { return 5; }
    /**
     * Wraps across the five modes in both directions; reversing from 0 gives floorMod(-1, 5) = 4.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) { return Math.floorMod(mode + (reverse ? -1 : 1), 5); }
    /**
     * Mode values outside 1 to 4 fall back to the bolts id.
     */
    public String getModeId(ManasSkillInstance instance, int mode) { return "lightning." + switch (mode) { case 1 -> "strike"; case 2 -> "conduction"; case 3 -> "ragnarok"; case 4 -> "circuit"; default -> "bolts"; }; }
    public Component getModeName(ManasSkillInstance instance, int mode) { return Component.translatable("skill.tensuraevolution." + getModeId(instance, mode)); }
    /**
     * The framework charges no magicule or aura for any mode; the costs shown in the description
     * come from LightningConfig.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0; }
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0; }
    public double getDefaultAcquiringMagiculeCost() { return 0; }
    /**
     * Holds end at LightningRules.MAX_TICKS, the same ceiling the description uses for its charge
     * figures.
     */
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return LightningRules.MAX_TICKS; }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return false; }
    /**
     * An interrupted hold still runs onRelease, so a channel is stopped and a charge is released
     * rather than left open.
     */
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyTicks, int mode) { return true; }
    /**
     * Bolts and strike share startChannel and are told apart by the mode passed in. Only the
     * server handles presses, and modes outside 0 to 4 do nothing.
     */
    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyCode, int mode) { if (entity.level().isClientSide) return; switch (mode) { case 0, 1 -> LightningSystem.startChannel(instance, entity, mode); case 2 -> LightningSystem.toggle(instance, entity); case 3 -> LightningSystem.beginCharge(instance, entity); case 4 -> ElementalTechniques.circuit(instance, entity); } }
    /**
     * On the client the hold continues. On the server, modes 0 and 1 ask LightningSystem.hold,
     * mode 3 asks holdCharge, and modes 2 and 4 return false, ending the hold at once.
     */
    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int keyTicks, int mode) { if (entity.level().isClientSide) return true; return (mode == 0 || mode == 1) ? LightningSystem.hold(instance, entity, mode) : mode == 3 && LightningSystem.holdCharge(instance, entity); }
    /**
     * For mode 3, release fires the charge with the current sneak state; for modes 0 and 1 it
     * stops the shared channel. Modes 2 and 4 do nothing on release.
     */
    @Override public void onRelease(ManasSkillInstance instance, LivingEntity entity, int keyTicks, int keyCode, int mode) { if (entity.level().isClientSide) return; if (mode == 3) LightningSystem.releaseCharge(entity, entity.isShiftKeyDown()); else if (mode == 0 || mode == 1) LightningSystem.stopChannel(entity); }
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) { if (!entity.level().isClientSide) LightningSystem.enable(instance, entity); }
    /**
     * Unlike the fire and water skills, toggling off here also runs only on the server.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) { if (!entity.level().isClientSide) LightningSystem.disable(instance, entity); }
    @Override public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) { super.onSkillMastered(instance, entity); ElementalGifts.sync(entity); }
    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) { super.onLearnSkill(instance, entity); ElementalGifts.sync(entity); }
    /**
     * State is cleared and gifts are resynced with LightningSystem.ID before the parent's forget
     * logic runs.
     */
    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) { LightningSystem.clear(entity); ElementalGifts.sync(entity, LightningSystem.ID); super.onForgetSkill(instance, entity); }
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) { LightningSystem.clear(entity); return true; }
    /**
     * Respawn clears lightning state, forces the toggle off and marks the instance dirty.
     */
    public void onRespawn(ManasSkillInstance instance, ServerPlayer entity, boolean immediate) { LightningSystem.clear(entity); instance.setToggled(false); instance.markDirty(); }
}
