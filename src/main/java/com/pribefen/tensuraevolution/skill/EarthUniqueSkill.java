/*
 * Defines a unique skill with five modes, forwarding presses, holds and releases to EarthSystem on
 * the server. Only the charge mode does anything on release. The armor toggle and the
 * EarthPhaseActive tag drive the toggled modes and are reset on respawn. The description is built
 * from EarthRules formulas scaled by EarthConfig.
 */
package com.pribefen.tensuraevolution.skill;

import com.pribefen.tensuraevolution.core.EarthConfig;
import com.pribefen.tensuraevolution.core.EarthRules;
import com.pribefen.tensuraevolution.core.EarthSystem;
import com.pribefen.tensuraevolution.core.ElementalDamage;
import com.pribefen.tensuraevolution.core.ElementalDescription;
import com.pribefen.tensuraevolution.core.ElementalGifts;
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

public final class EarthUniqueSkill extends Skill {
    /**
     * Each damage source is the parent's source passed through ElementalDamage.prepare.
     */
    @Override public DamageSource createSource(ManasSkillInstance instance,LivingEntity owner,ResourceKey<DamageType> type,int mode){return ElementalDamage.prepare(super.createSource(instance,owner,type,mode));}

    public EarthUniqueSkill() { super(SkillType.UNIQUE); }

    /**
     * The skill is available only when the skill named by EarthSystem.REQUIREMENT is held and
     * counts as owned for ShopAcquisition.
     */
    public boolean checkAcquiringRequirement(Player p,double ep){ return SkillAPI.getSkillsFrom(p).getSkill(EarthSystem.REQUIREMENT).filter(ShopAcquisition::owned).isPresent(); }
    @Override public MutableComponent getName(){ return Component.translatable("skill.tensuraevolution.earth"); }
    public MutableComponent getColoredName(){ return getName().withStyle(getType().getChatFormatting()); }
    @Override public ResourceLocation getSkillIcon(){ return ResourceLocation.parse("tensurarpg:textures/skill/unique/earth.png"); }
    /**
     * The full-charge damage values are rounded to whole numbers after scaling. The radius is
     * rounded to two decimals, so 3.456 becomes Math.round(345.6) = 346, which gives 3.46.
     */
    @Override public MutableComponent getSkillDescription(){ return ElementalDescription.of("earth",EarthRules.boulderDamage(false)*EarthConfig.DAMAGE_SCALE.get(),EarthRules.boulderDamage(true)*EarthConfig.DAMAGE_SCALE.get(),EarthConfig.BOULDER_COST.get(),ElementalDescription.time(1),EarthRules.spearDamage(false)*EarthConfig.DAMAGE_SCALE.get(),EarthRules.spearDamage(true)*EarthConfig.DAMAGE_SCALE.get(),EarthConfig.SPEAR_COST.get(),ElementalDescription.cooldown(EarthRules::cooldown,EarthRules.MAX_TICKS),Math.round(EarthRules.damage(EarthRules.MAX_TICKS,false)*EarthConfig.DAMAGE_SCALE.get()),Math.round(EarthRules.damage(EarthRules.MAX_TICKS,true)*EarthConfig.DAMAGE_SCALE.get()),Math.round(EarthRules.radius(EarthRules.MAX_TICKS)*100D)/100D,EarthRules.energy(EarthRules.MAX_TICKS)*EarthConfig.CHARGE_SCALE.get(),EarthConfig.ARMOR_COST.get(),EarthConfig.ARMOR_BONUS.get(),EarthConfig.TOUGHNESS_BONUS.get(),EarthConfig.PHASE_COST.get(),EarthConfig.PHASE_SPEED_MULTIPLIER.get()).append(Component.literal("\n\n")).append(ElementalDescription.extra("earth")); }

    @Override public int getModes(ManasSkillInstance i){ return 5; }
    /**
     * The modes wrap in both directions; going forward from 4 gives floorMod(5,5) = 0.
     */
    public int nextMode(LivingEntity e,ManasSkillInstance i,int mode,boolean backwards){ return Math.floorMod(mode+(backwards?-1:1),5); }
    /**
     * Mode 0 and any value outside 1 to 4 map to boulder.
     */
    public String getModeId(ManasSkillInstance i,int mode){ return "earth." + switch(mode){case 1->"spears";case 2->"moon";case 3->"armor";case 4->"phase";default->"boulder";}; }
    /**
     * Only phase mode gets the " [ON]" suffix, and only when the instance exists and its
     * EarthPhaseActive tag is true.
     */
    public Component getModeName(ManasSkillInstance i,int mode){ MutableComponent name=Component.translatable("skill.tensuraevolution."+getModeId(i,mode)); return mode==4&&i!=null&&i.getOrCreateTag().getBoolean("EarthPhaseActive")?name.append(Component.literal(" [ON]")):name; }
    public double getMagiculeCost(LivingEntity e,ManasSkillInstance i,int mode){ return 0; }
    public double getDefaultAcquiringMagiculeCost(){ return 0; }
    /**
     * The maximum hold matches the EarthRules.MAX_TICKS value used for the full-charge figures in
     * the description.
     */
    public int getMaxHeldTime(ManasSkillInstance i,LivingEntity e){ return EarthRules.MAX_TICKS; }
    public boolean canBeToggled(ManasSkillInstance i,LivingEntity e){ return true; }
    public boolean canTick(ManasSkillInstance i,LivingEntity e){ return false; }
    /**
     * An interrupted hold is treated as a release, so a charge in progress is still fired.
     */
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance i,LivingEntity e,int ticks,int mode){ return true; }
    /**
     * Nothing runs on the client. Mode 3 toggles armor and mode 4 toggles phase on press.
     */
    @Override public void onPressed(ManasSkillInstance i,LivingEntity e,int slot,int mode){ if(e.level().isClientSide)return; switch(mode){case 0->EarthSystem.boulder(i,e);case 1->EarthSystem.startSpears(i,e);case 2->EarthSystem.beginCharge(i,e);case 3->EarthSystem.toggleArmor(i,e);case 4->EarthSystem.togglePhase(i,e);default->{}} }
    /**
     * On the server, spears and charge continue while their EarthSystem hold calls return true.
     * Any other mode returns false.
     */
    @Override public boolean onHeld(ManasSkillInstance i,LivingEntity e,int ticks,int mode){ if(e.level().isClientSide)return true; return mode==1?EarthSystem.holdSpears(i,e):mode==2&&EarthSystem.holdCharge(i,e); }
    /**
     * Spears need no release step here; only the charge fires, with the sneak state passed as the
     * flag.
     */
    @Override public void onRelease(ManasSkillInstance i,LivingEntity e,int ticks,int slot,int mode){ if(!e.level().isClientSide&&mode==2)EarthSystem.releaseCharge(e,e.isShiftKeyDown()); }
    /**
     * Armor is enabled only on the server, while toggling off runs on both sides.
     */
    public void onToggleOn(ManasSkillInstance i,LivingEntity e){ if(!e.level().isClientSide)EarthSystem.enableArmor(i,e); }
    public void onToggleOff(ManasSkillInstance i,LivingEntity e){ EarthSystem.stopArmor(i,e); }
    @Override public void onSkillMastered(ManasSkillInstance i,LivingEntity e){ super.onSkillMastered(i,e); ElementalGifts.sync(e); }
    /**
     * Learning only resynchronizes the elemental gifts; no passive is updated for this element.
     */
    @Override public void onLearnSkill(ManasSkillInstance i,LivingEntity e){ super.onLearnSkill(i,e); ElementalGifts.sync(e); }
    /**
     * State is cleared and the gifts are resynced under EarthSystem.ID before the parent forgets
     * the skill.
     */
    @Override public void onForgetSkill(ManasSkillInstance i,LivingEntity e){ EarthSystem.clear(e); ElementalGifts.sync(e,EarthSystem.ID); super.onForgetSkill(i,e); }
    public boolean onDeath(ManasSkillInstance i,LivingEntity e,DamageSource source){ EarthSystem.clear(e); return true; }
    /**
     * Turns the toggle and the phase flag off after respawn and marks the instance dirty so the
     * change is kept.
     */
    public void onRespawn(ManasSkillInstance i,ServerPlayer e,boolean end){ EarthSystem.clear(e); i.setToggled(false); i.getOrCreateTag().putBoolean("EarthPhaseActive",false); i.markDirty(); }
}
