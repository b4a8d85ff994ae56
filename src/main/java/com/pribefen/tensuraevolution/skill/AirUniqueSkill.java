/*
 * Defines a unique skill with five modes whose input callbacks are forwarded to AirSystem on the
 * server side only. A press starts an action, holds continue the gust or charge, and a release
 * ends the stream or fires the charge. The toggle and the oxygen flag stored in the instance tag
 * are reset on death or respawn. Learning, mastering and forgetting keep ElementalGifts and
 * AirPassive in step with ownership. The description is built from AirConfig values and AirRules
 * formulas, so it follows the config.
 */
package com.pribefen.tensuraevolution.skill;

import com.pribefen.tensuraevolution.core.AirConfig;
import com.pribefen.tensuraevolution.core.AirPassive;
import com.pribefen.tensuraevolution.core.AirRules;
import com.pribefen.tensuraevolution.core.AirSystem;
import com.pribefen.tensuraevolution.core.AirVortex;
import com.pribefen.tensuraevolution.core.ElementalDamage;
import com.pribefen.tensuraevolution.core.ElementalDescription;
import com.pribefen.tensuraevolution.core.ElementalGifts;
import com.pribefen.tensuraevolution.core.ShopAcquisition;
import com.pribefen.tensuraevolution.network.ElementalStreamNetwork;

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

public final class AirUniqueSkill extends Skill {
    @Override
    public DamageSource createSource(ManasSkillInstance instance,LivingEntity owner,ResourceKey<DamageType> type,int mode){return ElementalDamage.prepare(super.createSource(instance,owner,type,mode));}

    public AirUniqueSkill() { super(SkillType.UNIQUE);}

    /**
     * The skill can be acquired only if the player has the wind attack nullification skill and
     * ShopAcquisition reports it as owned.
     */
    public boolean checkAcquiringRequirement(Player p,double ep){ return SkillAPI.getSkillsFrom(p).getSkill(ResourceLocation.parse("tensura:wind_attack_nullification")).filter(ShopAcquisition::owned).isPresent(); }
    @Override public MutableComponent getName(){ return Component.translatable("skill.tensuraevolution.air"); }
    public MutableComponent getColoredName(){ return getName().withStyle(getType().getChatFormatting()); }
    @Override public ResourceLocation getSkillIcon(){ return ResourceLocation.parse("tensurarpg:textures/skill/unique/air.png"); }
    /**
     * Every damage figure is multiplied by DAMAGE_SCALE, so the text matches the scaled damage.
     * The charge figures use the maximum hold of AirRules.MAX_TICKS, and the pull radius is
     * derived from that full-charge radius.
     */
    @Override public MutableComponent getSkillDescription(){ return ElementalDescription.of("air",48D*AirConfig.DAMAGE_SCALE.get(),72D*AirConfig.DAMAGE_SCALE.get(),AirConfig.BLADE_COST.get(),ElementalDescription.time(1),48.0,AirRules.gustDamage(false)*AirConfig.DAMAGE_SCALE.get(),AirRules.gustDamage(true)*AirConfig.DAMAGE_SCALE.get(),AirConfig.GUST_COST.get(),ElementalDescription.cooldown(AirRules::cooldown,AirRules.MAX_TICKS),AirRules.energy(AirRules.MAX_TICKS)*AirConfig.CHARGE_SCALE.get(),AirConfig.PULL_RADIUS_MULTIPLIER.get(),AirVortex.pullRadius(AirRules.radius(AirRules.MAX_TICKS),AirConfig.PULL_RADIUS_MULTIPLIER.get()),AirConfig.CRATER_DEPTH.get(),AirConfig.AURA_SPEED.get(),AirConfig.AURA_COST.get(),AirConfig.OXYGEN_RADIUS.get(),10D*AirConfig.DAMAGE_SCALE.get(),40D*AirConfig.DAMAGE_SCALE.get(),15D*AirConfig.DAMAGE_SCALE.get(),60D*AirConfig.DAMAGE_SCALE.get(),AirConfig.OXYGEN_COST.get(),AirConfig.OXYGEN_TARGET_COST.get()).append(Component.literal("\n\n")).append(ElementalDescription.extra("air")); }

    @Override public int getModes(ManasSkillInstance i){ return 5; }
    /**
     * floorMod keeps the index in 0 to 4 in both directions; going backwards from 0 gives
     * floorMod(-1,5) = 4.
     */
    public int nextMode(LivingEntity e,ManasSkillInstance i,int mode,boolean backwards){ return Math.floorMod(mode+(backwards?-1:1),5); }
    /**
     * Mode 0 and any unknown mode map to blade.
     */
    public String getModeId(ManasSkillInstance i,int mode){ return "air." + switch(mode){case 1->"gust";case 2->"hurricane";case 3->"aura";case 4->"oxygen";default->"blade";}; }
    /**
     * Only the oxygen mode reads the AirOxygenActive tag. A null instance just returns the plain
     * name.
     */
    public Component getModeName(ManasSkillInstance i,int mode){ MutableComponent name=Component.translatable("skill.tensuraevolution."+getModeId(i,mode)); return mode==4&&i!=null&&i.getOrCreateTag().getBoolean("AirOxygenActive")?name.append(Component.literal(" [ON]")):name; }
    public double getMagiculeCost(LivingEntity e,ManasSkillInstance i,int mode){ return 0; }
    public double getDefaultAcquiringMagiculeCost(){ return 0; }
    /**
     * Holding is capped at AirRules.MAX_TICKS, which is the same value the description uses for
     * the full charge.
     */
    public int getMaxHeldTime(ManasSkillInstance i,LivingEntity e){ return AirRules.MAX_TICKS; }
    public boolean canBeToggled(ManasSkillInstance i,LivingEntity e){ return true; }
    public boolean canTick(ManasSkillInstance i,LivingEntity e){ return false; }
    /**
     * Returning true makes an interrupted hold still reach onRelease, so the gust stream stops and
     * the charge is released.
     */
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance i,LivingEntity e,int ticks,int mode){ return true; }
    @Override
    public void onPressed(ManasSkillInstance i,LivingEntity e,int slot,int mode){ if(e.level().isClientSide)return; switch(mode){case 0->AirSystem.blade(i,e);case 1->AirSystem.startGust(i,e);case 2->AirSystem.beginCharge(i,e);case 3->AirSystem.toggleAura(i,e);case 4->AirSystem.toggleOxygen(i,e);default->{}} }
    @Override
    public boolean onHeld(ManasSkillInstance i,LivingEntity e,int ticks,int mode){ if(e.level().isClientSide)return true; return mode==1?AirSystem.holdGust(i,e):mode==2&&AirSystem.holdCharge(i,e); }
    @Override
    public void onRelease(ManasSkillInstance i,LivingEntity e,int ticks,int slot,int mode){ if(!e.level().isClientSide&&mode==1)ElementalStreamNetwork.stop(e,2); if(!e.level().isClientSide&&mode==2)AirSystem.releaseCharge(e,e.isShiftKeyDown()); }
    public void onToggleOn(ManasSkillInstance i,LivingEntity e){ if(!e.level().isClientSide)AirSystem.enableAura(i,e); }
    /**
     * Unlike toggling on, this also runs on the client side.
     */
    public void onToggleOff(ManasSkillInstance i,LivingEntity e){ AirSystem.stopAura(i,e); }
    @Override public void onSkillMastered(ManasSkillInstance i,LivingEntity e){ super.onSkillMastered(i,e); ElementalGifts.sync(e); }
    /**
     * The passive update runs only on the server, using the holder state that AirPassive reports.
     */
    @Override public void onLearnSkill(ManasSkillInstance i,LivingEntity e){ super.onLearnSkill(i,e); ElementalGifts.sync(e); if(!e.level().isClientSide)AirPassive.update(e,AirPassive.holder(e),false); }
    /**
     * Skill state is cleared and the gifts are resynced before the parent forgets the skill.
     */
    @Override public void onForgetSkill(ManasSkillInstance i,LivingEntity e){ AirSystem.clear(e); AirPassive.update(e,false,false); ElementalGifts.sync(e,AirSystem.ID); super.onForgetSkill(i,e); }
    public boolean onDeath(ManasSkillInstance i,LivingEntity e,DamageSource source){ AirSystem.clear(e); if(!e.level().isClientSide)AirPassive.update(e,false,false); return true; }
    /**
     * Clears the toggle and the oxygen flag so that both modes start off after respawn. markDirty
     * flags the changed tag.
     */
    public void onRespawn(ManasSkillInstance i,ServerPlayer e,boolean end){ AirSystem.clear(e); i.setToggled(false); i.getOrCreateTag().putBoolean("AirOxygenActive",false); i.markDirty(); }
}
