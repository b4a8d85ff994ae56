/*
 * Defines the fire unique skill as a thin adapter between the skill framework's key and lifecycle
 * callbacks and the static FireSystem, which holds the per-entity fire state and does the work.
 * Key presses, holds and releases are dispatched by mode index, and each key callback does nothing
 * on the client, so only the server changes state. Modes 1 and 2 are hold-driven: a press starts
 * them, each held tick continues them until the hold returns false, and release ends the flame
 * stream or fires the charge. Forgetting, death and respawn clear fire state, and learning,
 * mastering and forgetting resync elemental gifts.
 */
package com.pribefen.tensuraevolution.skill;

import com.pribefen.tensuraevolution.core.ElementalDamage;
import com.pribefen.tensuraevolution.core.ElementalDescription;
import com.pribefen.tensuraevolution.core.ElementalGifts;
import com.pribefen.tensuraevolution.core.FireConfig;
import com.pribefen.tensuraevolution.core.FireRules;
import com.pribefen.tensuraevolution.core.FireSystem;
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

public final class FireUniqueSkill extends Skill {
    public FireUniqueSkill() { super(SkillType.UNIQUE); }

    /**
     * Every damage source the skill builds passes through ElementalDamage.prepare, so hits from
     * any mode get the same elemental handling the lightning and water skills apply.
     */
    @Override public DamageSource createSource(ManasSkillInstance instance, LivingEntity owner, ResourceKey<DamageType> type, int mode) { return ElementalDamage.prepare(super.createSource(instance, owner, type, mode)); }

    /**
     * Acquisition ignores the magicule amount. The player qualifies only if they already hold the
     * skill with this id and ShopAcquisition.owned accepts that instance; if the skill is absent,
     * the Optional is empty and the result is false.
     */
    public boolean checkAcquiringRequirement(Player player, double magicule) {
        return SkillAPI.getSkillsFrom(player).getSkill(ResourceLocation.parse("tensura:flame_attack_nullification")).filter(ShopAcquisition::owned).isPresent();
    }

    @Override public MutableComponent getName() { return Component.translatable("skill.tensuraevolution.fire"); }
    public MutableComponent getColoredName() { return getName().withStyle(getType().getChatFormatting()); }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.parse("tensurarpg:textures/skill/unique/fire.png"); }
    /**
     * Fills the shared elemental description template from live config, so damage figures already
     * include DAMAGE_SCALE and change with the config. The supernova damage is taken at a full
     * MAX_TICKS charge and rounded, and its cost is that charge's energy times NOVA_COST_SCALE.
     * The loot line and the extra text each follow a blank-line separator.
     */
    @Override public MutableComponent getSkillDescription() {
        return ElementalDescription.of("fire", FireRules.pistolDamage(false) * FireConfig.DAMAGE_SCALE.get(), FireRules.pistolDamage(true) * FireConfig.DAMAGE_SCALE.get(), FireConfig.PISTOL_COST.get(), ElementalDescription.time(1), 48.0,
                FireRules.flameDamage(false) * FireConfig.DAMAGE_SCALE.get(), FireRules.flameDamage(true) * FireConfig.DAMAGE_SCALE.get(), FireConfig.FLAME_COST.get(),
                ElementalDescription.cooldown(FireRules::cooldown, FireRules.MAX_TICKS), Math.round(FireRules.damage(FireRules.MAX_TICKS, false) * FireConfig.DAMAGE_SCALE.get()), Math.round(FireRules.damage(FireRules.MAX_TICKS, true) * FireConfig.DAMAGE_SCALE.get()),
                FireConfig.NOVA_RADIUS.get(), FireRules.energy(FireRules.MAX_TICKS) * FireConfig.NOVA_COST_SCALE.get(), FireConfig.SOLAR_RADIUS.get(), FireConfig.SOLAR_COST.get(),
                20.0 * FireConfig.DAMAGE_SCALE.get(), ElementalDescription.rekindle())
                .append(Component.literal("\n\n")).append(Component.translatable("skill.tensuraevolution.fire.loot"))
                .append(Component.literal("\n\n")).append(ElementalDescription.extra("fire"));
    }

    @Override public int getModes(ManasSkillInstance instance) { return 5; }
    /**
     * Cycles through the five modes with wraparound. floorMod keeps the result non-negative, so
     * going back from mode 0 gives floorMod(-1, 5) = 4, and going forward from 4 gives 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) { return Math.floorMod(mode + (reverse ? -1 : 1), 5); }
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode outside 1 to 4, including negative values, falls to the default and is named
        // pistol.
        return "fire." + switch (mode) { case 1 -> "flamethrower"; case 2 -> "supernova"; case 3 -> "solar_surface"; case 4 -> "rekindle"; default -> "pistol"; };
    }
    public Component getModeName(ManasSkillInstance instance, int mode) { return Component.translatable("skill.tensuraevolution." + getModeId(instance, mode)); }
    /**
     * The framework itself charges nothing for any mode; the per-mode costs shown in the
     * description come from FireConfig.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }
    public double getDefaultAcquiringMagiculeCost() { return 0.0D; }
    /**
     * Caps a hold at FireRules.MAX_TICKS, the same tick count the description uses for a full
     * supernova charge.
     */
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return FireRules.MAX_TICKS; }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return false; }
    /**
     * Returning true makes an interrupted hold still run onRelease, so an interrupted flame stream
     * is stopped and a supernova charge is released.
     */
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyTicks, int mode) { return true; }

    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyCode, int mode) {
        // Presses are handled only on the server; modes outside 0 to 4 match no case and do
        // nothing.
        if (entity.level().isClientSide) return;
        switch (mode) { case 0 -> FireSystem.pistol(instance, entity, this); case 1 -> FireSystem.startFlame(instance, entity); case 2 -> FireSystem.beginCharge(instance, entity); case 3 -> FireSystem.toggleSurface(instance, entity); case 4 -> FireSystem.rekindle(instance, entity); }
    }
    /**
     * On the client the hold always continues. On the server only the flamethrower and the
     * supernova charge report whether to keep holding; every other mode returns false, which ends
     * the hold.
     */
    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int keyTicks, int mode) { if (entity.level().isClientSide) return true; return switch (mode) { case 1 -> FireSystem.holdFlame(instance, entity, this); case 2 -> FireSystem.holdCharge(instance, entity); default -> false; }; }
    @Override public void onRelease(ManasSkillInstance instance, LivingEntity entity, int keyTicks, int keyCode, int mode) {
        // Stops stream channel 0 for the flamethrower; the water jet uses channel 1, so the two
        // streams are tracked separately.
        if (!entity.level().isClientSide && mode == 1) ElementalStreamNetwork.stop(entity, 0);
        if (entity.level().isClientSide) return;
        // The sneak state at the moment of release is passed to releaseCharge.
        if (mode == 2) FireSystem.releaseCharge(entity, entity.isShiftKeyDown());
    }

    /**
     * Turning the toggle on enables solar surface only on the server, while turning it off calls
     * stopSurface on both sides.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) { if (!entity.level().isClientSide) FireSystem.enableSurface(instance, entity); }
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) { FireSystem.stopSurface(instance, entity); }
    @Override public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) { super.onSkillMastered(instance, entity); ElementalGifts.sync(entity); }
    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) { super.onLearnSkill(instance, entity); ElementalGifts.sync(entity); }
    /**
     * Fire state is cleared and the gift sync receives FireSystem.ID before the parent's forget
     * logic runs.
     */
    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) { FireSystem.clear(entity); ElementalGifts.sync(entity, FireSystem.ID); super.onForgetSkill(instance, entity); }
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) { FireSystem.clear(entity); return true; }
    /**
     * Besides clearing state, respawn forces the toggle off and marks the instance dirty so the
     * untoggled state is picked up.
     */
    public void onRespawn(ManasSkillInstance instance, ServerPlayer entity, boolean immediate) { FireSystem.clear(entity); instance.setToggled(false); instance.markDirty(); }
}
