/*
 * Defines the water unique skill, which dispatches the framework's key callbacks by mode to
 * WaterSystem. Blood control is the exception: it goes to BloodControl, both through a mode-2
 * press and through the toggle callbacks. All key handling happens on the server. Modes 1, 3 and 4
 * are hold-driven: the jet and ice spears start as streams and continue on each held tick, while
 * mode 4 charges and is released on key-up. Learning grants water gifts; forgetting removes them,
 * calls WaterPassive.updateSwim with false and clears water state.
 */
package com.pribefen.tensuraevolution.skill;

import com.pribefen.tensuraevolution.core.BloodControl;
import com.pribefen.tensuraevolution.core.ElementalDamage;
import com.pribefen.tensuraevolution.core.ElementalDescription;
import com.pribefen.tensuraevolution.core.ElementalGifts;
import com.pribefen.tensuraevolution.core.FireRules;
import com.pribefen.tensuraevolution.core.WaterConfig;
import com.pribefen.tensuraevolution.core.WaterGifts;
import com.pribefen.tensuraevolution.core.WaterPassive;
import com.pribefen.tensuraevolution.core.WaterRules;
import com.pribefen.tensuraevolution.core.WaterSystem;
import com.pribefen.tensuraevolution.network.ElementalStreamNetwork;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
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

public final class WaterUniqueSkill extends Skill {
    public WaterUniqueSkill() { super(SkillType.UNIQUE); }

    /**
     * Damage sources go through ElementalDamage.prepare, as in the other element skills.
     */
    @Override public DamageSource createSource(ManasSkillInstance i, LivingEntity e, ResourceKey<DamageType> type, int mode) { return ElementalDamage.prepare(super.createSource(i, e, type, mode)); }

    /**
     * Eligibility is decided entirely by WaterGifts.hasRequirement; the magicule amount is
     * ignored.
     */
    public boolean checkAcquiringRequirement(Player player, double magicule) { return WaterGifts.hasRequirement(player); }
    @Override public MutableComponent getName() { return Component.translatable("skill.tensuraevolution.water"); }
    public MutableComponent getColoredName() { return getName().withStyle(getType().getChatFormatting()); }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.parse("tensurarpg:textures/skill/unique/water.png"); }
    /**
     * Builds the description from live config. The pistol figures reuse FireRules.pistolDamage
     * scaled by the water DAMAGE_SCALE, and the fixed values 18 and 27 are scaled the same way.
     * The charge damage is taken at a full MAX_TICKS charge and rounded, and its cost is that
     * charge's energy times AGE_COST_SCALE.
     */
    @Override public MutableComponent getSkillDescription() {
        return ElementalDescription.of("water", FireRules.pistolDamage(false) * WaterConfig.DAMAGE_SCALE.get(), FireRules.pistolDamage(true) * WaterConfig.DAMAGE_SCALE.get(), WaterConfig.PISTOL_COST.get(), ElementalDescription.time(1), 48.0,
                WaterRules.jetDamage(false) * WaterConfig.DAMAGE_SCALE.get(), WaterRules.jetDamage(true) * WaterConfig.DAMAGE_SCALE.get(), WaterConfig.JET_COST.get(),
                WaterConfig.bloodRadius(), WaterConfig.BLOOD_COST.get(), WaterConfig.BLOOD_TARGET_COST.get(), 18.0D * WaterConfig.DAMAGE_SCALE.get(), 27.0D * WaterConfig.DAMAGE_SCALE.get(), WaterConfig.SPEAR_COST.get(),
                ElementalDescription.cooldown(WaterRules::cooldown, WaterRules.MAX_TICKS), Math.round(WaterRules.damage(WaterRules.MAX_TICKS, false) * WaterConfig.DAMAGE_SCALE.get()), Math.round(WaterRules.damage(WaterRules.MAX_TICKS, true) * WaterConfig.DAMAGE_SCALE.get()),
                WaterConfig.AGE_RADIUS.get(), WaterRules.energy(WaterRules.MAX_TICKS) * WaterConfig.AGE_COST_SCALE.get()).append(Component.literal("\n\n")).append(ElementalDescription.extra("water"));
    }
    /**
     * The five modes wrap in both directions; going forward from 4 gives floorMod(5, 5) = 0.
     */
    @Override public int getModes(ManasSkillInstance i) { return 5; } public int nextMode(LivingEntity e, ManasSkillInstance i, int mode, boolean reverse) { return Math.floorMod(mode + (reverse ? -1 : 1), 5); }
    /**
     * Mode values outside 1 to 4 map to the pistol id.
     */
    public String getModeId(ManasSkillInstance i, int mode) { return "water." + switch (mode) { case 1 -> "jet"; case 2 -> "blood_control"; case 3 -> "ice_spears"; case 4 -> "ice_age"; default -> "pistol"; }; }
    public Component getModeName(ManasSkillInstance i, int mode) { return Component.translatable("skill.tensuraevolution." + getModeId(i, mode)); }
    /**
     * Only the magicule cost is overridden here, at zero, so the aura cost is whatever Skill
     * returns.
     */
    public double getMagiculeCost(LivingEntity e, ManasSkillInstance i, int mode) { return 0.0D; } public double getDefaultAcquiringMagiculeCost() { return 0.0D; }
    /**
     * Holds end at WaterRules.MAX_TICKS, the ceiling the description uses for a full charge.
     */
    public int getMaxHeldTime(ManasSkillInstance i, LivingEntity e) { return WaterRules.MAX_TICKS; } public boolean canBeToggled(ManasSkillInstance i, LivingEntity e) { return true; }
    /**
     * An interrupted hold still triggers onRelease, so the jet stream is stopped and the charge is
     * released.
     */
    public boolean canTick(ManasSkillInstance i, LivingEntity e) { return false; } public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance i, LivingEntity e, int ticks, int mode) { return true; }
    @Override public void onSkillMastered(ManasSkillInstance i, LivingEntity e) { super.onSkillMastered(i, e); ElementalGifts.sync(e); }
    /**
     * Gifts are synced first, then WaterGifts.grant adds the water-specific gifts; onForgetSkill
     * undoes this with WaterGifts.remove.
     */
    @Override public void onLearnSkill(ManasSkillInstance i, LivingEntity e) { super.onLearnSkill(i, e); ElementalGifts.sync(e); WaterGifts.grant(i, e); }
    /**
     * Jet and ice spears share startStream and are told apart by the mode value.
     */
    @Override public void onPressed(ManasSkillInstance i, LivingEntity e, int keyCode, int mode) { if (e.level().isClientSide) return; switch (mode) { case 0 -> WaterSystem.pistol(i, e); case 1, 3 -> WaterSystem.startStream(i, e, mode); case 2 -> BloodControl.toggle(i, e); case 4 -> WaterSystem.beginCharge(i, e); } }
    /**
     * On the client the hold continues. On the server, each hold-driven mode reports whether to
     * keep going, and modes 0 and 2 end the hold by returning false.
     */
    @Override public boolean onHeld(ManasSkillInstance i, LivingEntity e, int ticks, int mode) { if (e.level().isClientSide) return true; return switch (mode) { case 1 -> WaterSystem.holdJet(i, e); case 3 -> WaterSystem.holdSpears(i, e); case 4 -> WaterSystem.holdCharge(i, e); default -> false; }; }
    /**
     * For the jet, release stops stream channel 1; for mode 4, it fires the charge with the sneak
     * state at release. Mode 3 has no release step.
     */
    @Override public void onRelease(ManasSkillInstance i, LivingEntity e, int ticks, int keyCode, int mode) { if (!e.level().isClientSide && mode == 1) ElementalStreamNetwork.stop(e, 1); if (!e.level().isClientSide && mode == 4) WaterSystem.releaseCharge(e, e.isShiftKeyDown()); }
    public void onToggleOn(ManasSkillInstance i, LivingEntity e) { if (!e.level().isClientSide) BloodControl.enable(i, e); }
    /**
     * Toggling off calls BloodControl.stop on both sides, while toggling on enables only on the
     * server.
     */
    public void onToggleOff(ManasSkillInstance i, LivingEntity e) { BloodControl.stop(i, e); }
    /**
     * Water state is cleared and, on the server, swimming is updated to false; then the gifts are
     * removed and resynced with WaterSystem.ID, and the parent's forget logic runs last.
     */
    @Override public void onForgetSkill(ManasSkillInstance i, LivingEntity e) { WaterSystem.clear(e); if (!e.level().isClientSide) WaterPassive.updateSwim(e, false); WaterGifts.remove(i, e); ElementalGifts.sync(e, WaterSystem.ID); super.onForgetSkill(i, e); }
    public boolean onDeath(ManasSkillInstance i, LivingEntity e, DamageSource source) { WaterSystem.clear(e); return true; }
    /**
     * Respawn clears water state, turns the toggle off and marks the instance dirty.
     */
    public void onRespawn(ManasSkillInstance i, ServerPlayer e, boolean immediate) { WaterSystem.clear(e); i.setToggled(false); i.markDirty(); }
}
