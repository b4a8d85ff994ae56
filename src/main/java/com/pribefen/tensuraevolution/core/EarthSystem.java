/*
 * Runs the server-side state of an earth skill: a single boulder shot, three-spear volleys while
 * held, a charge core that grows and is launched to detonate, and two upkeep toggles for armor and
 * phasing. Skill entry points update static maps keyed by entity UUID. The entity pre-tick handler
 * bills and enforces the toggles, and the level post-tick handler grows charges and spends a
 * shared block budget on crater jobs. Entry points check owned first, which rejects client-side,
 * dead or removed entities. clear drops one entity's state and stopAll drops all of it.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.entity.EarthProjectile;
import com.pribefen.tensuraevolution.network.ChargePreviewNetwork;
import com.pribefen.tensuraevolution.skill.EarthUniqueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class EarthSystem {
    public static final ResourceLocation ID = ResourceLocation.parse("tensurarpg:earth");
    public static final ResourceLocation REQUIREMENT = ResourceLocation.parse("tensura:earth_attack_nullification");
    public static final ResourceLocation PROJECTILE_ID = ResourceLocation.parse("tensurarpg:earth_stone");
    public static final ResourceKey<DamageType> MOON_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.parse("tensurarpg:lunar_impact"));
    public static final String PHASE_ACTIVE = "EarthPhaseActive";
    public static EntityType<EarthProjectile> PROJECTILE;
    /**
     * At most one charge per entity UUID. beginCharge refuses a second one while this map holds an
     * entry.
     */
    private static final Map<UUID, Charge> charges = new HashMap<>();
    /**
     * Armor and phase toggles are kept only in memory. preTick resets the skill's toggled flag and
     * PHASE_ACTIVE tag when they claim a toggle that has no entry here.
     */
    private static final Map<UUID, Toggle> armors = new HashMap<>();
    private static final Map<UUID, Toggle> phases = new HashMap<>();
    /**
     * Every projectile this class spawned and the world accepted, so clear and stopAll can discard
     * them. postLevel prunes removed ones.
     */
    private static final Set<EarthProjectile> projectiles = new HashSet<>();
    /**
     * Pending crater jobs. The order matters because postLevel rotates the list so a different
     * crater gets the first share of the block budget each tick.
     */
    private static final List<Crater> terrain = new ArrayList<>();

    private EarthSystem() { }

    /**
     * Called for every registry event. The skill is registered only once, and the projectile type
     * is built as a 0.4 by 0.4 entity that sends updates every tick.
     */
    public static void register(RegisterEvent event) {
        ResourceKey<Registry<ManasSkill>> skills = SkillAPI.getSkillRegistryKey();
        if (event.getRegistryKey().equals(skills) && !event.getRegistry(skills).containsKey(ID)) event.register(skills, ID, EarthUniqueSkill::new);
        if (event.getRegistryKey().equals(Registries.ENTITY_TYPE)) {
            PROJECTILE = EntityType.Builder.<EarthProjectile>of(EarthProjectile::new, MobCategory.MISC).sized(0.4F, 0.4F).clientTrackingRange(16).updateInterval(1).build(PROJECTILE_ID.toString());
            event.register(Registries.ENTITY_TYPE, PROJECTILE_ID, () -> PROJECTILE);
        }
    }

    /**
     * True only server-side for a living, non-removed entity whose own earth skill is this same
     * instance object, or which CopySystem authorizes, and which the instance allows to use it.
     */
    public static boolean owned(LivingEntity entity, ManasSkillInstance instance) { return entity != null && !entity.level().isClientSide && entity.isAlive() && !entity.isRemoved() && (SkillAPI.getSkillsFrom(entity).getSkill(ID).orElse(null) == instance || CopySystem.authorized(entity, instance)) && instance.canInteractSkill(entity); }
    /**
     * Only players get the message, shown on the action bar. Keys are suffixed onto the skill's
     * translation prefix.
     */
    public static void message(LivingEntity entity, String key, Object... args) { if (entity instanceof ServerPlayer player) player.displayClientMessage(Component.translatable("skill.tensuraevolution.earth." + key, args), true); }
    /**
     * Kind 2 uses the lunar damage type. The magicule cost is BOULDER_COST for kind 0, a third of
     * SPEAR_COST for kind 3, and 0 for every other kind.
     */
    public static DamageSource source(LivingEntity entity, ManasSkillInstance instance, int kind) { DamageSource source = ((EarthUniqueSkill) instance.getSkill()).createSource(instance, entity, kind == 2 ? MOON_DAMAGE : TensuraDamageTypes.EARTH_ELEMENTAL, kind); if (source instanceof TensuraDamageSource data) { data.tensura$setElement(Element.EARTH); data.tensura$setMagiculeCost(kind == 0 ? EarthConfig.BOULDER_COST.get() : kind == 3 ? EarthConfig.SPEAR_COST.get() / 3.0D : 0.0D); } return source; }
    /**
     * The projectile is tracked only if the level accepted it, so a rejected spawn leaves nothing
     * to discard later.
     */
    private static void add(EarthProjectile projectile) { if (projectile.level().addFreshEntity(projectile)) projectiles.add(projectile); }

    /**
     * Uses cooldown slot 0. The cost is paid before firing, so a failed payment spends nothing and
     * sets no cooldown.
     */
    public static void boulder(ManasSkillInstance instance, LivingEntity owner) {
        if (!owned(owner, instance) || instance.onCoolDown(0)) return;
        if (!FireSystem.pay(owner, EarthConfig.BOULDER_COST.get())) { message(owner, "lack_mp"); return; }
        bolt(instance, owner, 0, FireSystem.hand(owner), owner.getLookAngle(), EarthRules.boulderDamage(instance.isMastered(owner))); instance.setCoolDown(4, 0); instance.addMasteryPoint(owner); instance.markDirty(); owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 0.8F, 0.7F);
    }

    /**
     * The spear (kind 3) flies at 3.5 blocks per tick and the other kinds at 2.5. Yaw and pitch
     * are derived from the direction: for example, (0, 1, 1) gives yaw atan2(0, 1) = 0 and pitch
     * -atan2(1, 1) = -45 degrees.
     */
    private static void bolt(ManasSkillInstance instance, LivingEntity owner, int kind, Vec3 origin, Vec3 direction, float damage) {
        EarthProjectile projectile = new EarthProjectile(PROJECTILE, owner.level());
        // Config DAMAGE_SCALE is applied here, so the EarthRules values passed in are unscaled.
        projectile.setup(owner, instance, kind, 0, (float) (damage * EarthConfig.DAMAGE_SCALE.get()));
        projectile.setPos(origin);
        projectile.setDeltaMovement(direction.normalize().scale(kind == 3 ? 3.5D : 2.5D));
        projectile.setYRot((float) (Math.atan2(direction.x, direction.z) * 180.0D / Math.PI));
        projectile.setXRot((float) (-Math.atan2(direction.y, Math.sqrt(direction.x * direction.x + direction.z * direction.z)) * 180.0D / Math.PI));
        add(projectile);
    }

    /**
     * Long.MIN_VALUE marks a hold that has not fired yet, so the first holdSpears call fires at
     * once. An existing pulse time is kept, so restarting cannot bypass the 10-tick spacing.
     */
    public static void startSpears(ManasSkillInstance instance, LivingEntity owner) { if (owned(owner, instance) && !instance.getOrCreateTag().contains("EarthSpearPulse")) instance.getOrCreateTag().putLong("EarthSpearPulse", Long.MIN_VALUE); }
    /**
     * Returns true to keep the hold alive, including while throttled, and false only when
     * ownership or payment fails.
     */
    public static boolean holdSpears(ManasSkillInstance instance, LivingEntity owner) {
        if (!owned(owner, instance)) return false;
        long now = owner.level().getGameTime(), last = instance.getOrCreateTag().getLong("EarthSpearPulse");
        // a volley fires at most once every 10 ticks while held
        if (last != Long.MIN_VALUE && now >= last && now - last < 10L) return true;
        if (!FireSystem.pay(owner, EarthConfig.SPEAR_COST.get())) { message(owner, "lack_mp"); return false; }
        instance.getOrCreateTag().putLong("EarthSpearPulse", now); instance.markDirty();
        // side is horizontal and perpendicular to the look. All three spears aim at one point 48
        // blocks ahead of the eyes, so they start 0.55 blocks apart and converge.
        Vec3 look = owner.getLookAngle(), side = new Vec3(-look.z, 0.0D, look.x).normalize(), hand = FireSystem.hand(owner), aim = owner.getEyePosition().add(look.scale(48.0D));
        for (int i = 0; i < 3; i++) bolt(instance, owner, 3, hand.add(side.scale((i - 1) * 0.55D)), aim.subtract(hand.add(side.scale((i - 1) * 0.55D))), EarthRules.spearDamage(instance.isMastered(owner)));
        // A missing EarthSpearMastery reads as 0, so mastery is granted at most once per 100 game
        // ticks of volleys.
        if (now - instance.getOrCreateTag().getLong("EarthSpearMastery") >= 100L) { instance.addMasteryPoint(owner); instance.getOrCreateTag().putLong("EarthSpearMastery", now); instance.markDirty(); }
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 0.7F, 1.4F); return true;
    }

    /**
     * Uses cooldown slot 2. The core is a kind 1 projectile with zero damage, parked 1 block above
     * the owner's head until released.
     */
    public static void beginCharge(ManasSkillInstance instance, LivingEntity owner) {
        if (!owned(owner, instance) || instance.onCoolDown(2) || charges.containsKey(owner.getUUID())) return;
        EarthProjectile core = new EarthProjectile(PROJECTILE, owner.level()); core.setup(owner, instance, 1, 0, 0.0F); core.setPos(owner.position().add(0.0D, owner.getBbHeight() + 1.0F, 0.0D)); add(core); charges.put(owner.getUUID(), new Charge(owner, instance, core));
    }
    /**
     * Must be called every tick while held. postLevel drops a charge whose held time is more than
     * 4 ticks old.
     */
    public static boolean holdCharge(ManasSkillInstance instance, LivingEntity owner) { Charge charge = charges.get(owner.getUUID()); if (charge == null || charge.skill != instance || !owned(owner, instance)) return false; charge.held = owner.level().getGameTime(); return true; }
    public static boolean isCharging(LivingEntity owner, EarthProjectile core) { Charge charge = charges.get(owner.getUUID()); return charge != null && charge.core == core; }
    /**
     * The preview on channel 3 is stopped even when no charge exists. A charge with no paid ticks,
     * a lost owner or a removed core is discarded without cooldown.
     */
    public static void releaseCharge(LivingEntity owner, boolean cancelled) {
        ChargePreviewNetwork.stop(owner, 3);
        Charge charge = charges.remove(owner.getUUID()); if (charge == null) return;
        if (cancelled || charge.ticks < 1 || !owned(owner, charge.skill) || charge.core.isRemoved()) { charge.core.discard(); message(owner, "cancelled"); return; }
        // The core is launched toward the aim point up to 256 blocks away. Mastery is seconds / 10
        // clamped to 1..5, so 30 seconds gives 3 and 70 seconds gives 5.
        BlockHitResult hit = AirSystem.aimLoaded(owner, 256); charge.core.launch(charge.ticks, hit.getLocation().subtract(charge.core.position())); charge.skill.setCoolDown(EarthRules.cooldown(charge.ticks), 2); charge.skill.addMasteryPoint(owner, Math.min(5.0D, Math.max(1.0D, FireRules.seconds(charge.ticks) / 10.0D))); charge.skill.markDirty(); message(owner, "released", String.format(Locale.ROOT, "%.1f", FireRules.seconds(charge.ticks)));
    }

    public static void toggleArmor(ManasSkillInstance instance, LivingEntity owner) { if (!owned(owner, instance)) return; if (activeArmor(owner)) stopArmor(instance, owner); else enableArmor(instance, owner); }
    /**
     * One tick of upkeep (ARMOR_COST / 20) is paid up front. Toggle.paid starts at the current
     * time, so preTick does not bill the same tick again.
     */
    public static void enableArmor(ManasSkillInstance instance, LivingEntity owner) { if (!owned(owner, instance) || activeArmor(owner)) return; if (!FireSystem.pay(owner, EarthConfig.ARMOR_COST.get() / 20.0D)) { message(owner, "lack_mp"); return; } armors.put(owner.getUUID(), new Toggle(owner, instance)); EarthPassive.updateArmor(owner, true); instance.setToggled(true); instance.markDirty(); }
    public static void stopArmor(ManasSkillInstance instance, LivingEntity owner) { armors.remove(owner.getUUID()); EarthPassive.updateArmor(owner, false); instance.setToggled(false); instance.markDirty(); }
    /**
     * Requires the stored owner to be this exact entity object, so a new entity with the same UUID
     * is not treated as armored.
     */
    public static boolean activeArmor(LivingEntity owner) { Toggle toggle = armors.get(owner.getUUID()); return toggle != null && toggle.owner == owner && owned(owner, toggle.skill); }

    /**
     * Stopping takes priority. Starting is refused while riding or carrying, when the current
     * position does not fit, or when the first tick's upkeep cannot be paid.
     */
    public static void togglePhase(ManasSkillInstance instance, LivingEntity owner) { if (!owned(owner, instance)) return; if (phases.containsKey(owner.getUUID())) { stopPhase(instance, owner); return; } if (owner.isPassenger() || owner.isVehicle()) { message(owner, "dismount"); return; } if (!EarthPhase.fits(owner, owner.position())) { message(owner, "unsafe_start"); return; } if (!FireSystem.pay(owner, EarthConfig.PHASE_COST.get() / 20.0D)) { message(owner, "lack_mp"); return; } EarthPhase.remember(owner); phases.put(owner.getUUID(), new Toggle(owner, instance)); EarthPhase.updateMarker(owner, true); instance.getOrCreateTag().putBoolean(PHASE_ACTIVE, true); instance.markDirty(); message(owner, "phase_on"); }
    /**
     * Ejection runs only server-side for a living owner, so a dead owner loses the phase state
     * without being moved.
     */
    public static void stopPhase(ManasSkillInstance instance, LivingEntity owner) { phases.remove(owner.getUUID()); EarthPhase.updateMarker(owner, false); instance.getOrCreateTag().putBoolean(PHASE_ACTIVE, false); instance.markDirty(); if (!owner.level().isClientSide && owner.isAlive()) EarthPhase.eject(owner); }
    public static boolean activePhase(LivingEntity owner) { Toggle toggle = phases.get(owner.getUUID()); return toggle != null && toggle.owner == owner && owned(owner, toggle.skill); }

    /**
     * Server-side only, for every living entity each tick. Markers and armor are resynced to the
     * map state before any toggle is billed.
     */
    public static void preTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity owner) || owner.level().isClientSide) return;
        long now = owner.level().getGameTime();
        ManasSkillInstance earth = SkillAPI.getSkillsFrom(owner).getSkill(ID).orElse(null);
        EarthPhase.updateMarker(owner, activePhase(owner));
        EarthPassive.updateArmor(owner, activeArmor(owner));
        // The tag is stored on the skill instance but the toggle map is not, so a tag left true
        // without a live phase is reset and the owner is pushed out.
        if (earth != null && earth.getOrCreateTag().getBoolean(PHASE_ACTIVE) && !activePhase(owner)) { earth.getOrCreateTag().putBoolean(PHASE_ACTIVE, false); earth.markDirty(); if (owner.isAlive()) EarthPhase.eject(owner); }
        if (earth != null && earth.isToggled() && !activeArmor(owner)) { earth.setToggled(false); earth.markDirty(); }
        // After phasing ends, the owner keeps being ejected until their position fits, and then
        // the stored safe position is forgotten.
        if (EarthPhase.hasSafe(owner) && !activePhase(owner) && owner.isAlive()) { if (EarthPhase.fits(owner, owner.position())) EarthPhase.forgetSafe(owner); else EarthPhase.eject(owner); }
        // Armor is handled first, then phase. Both use the same ownership, upkeep and mastery
        // steps.
        for (boolean phase : new boolean[]{false, true}) {
            Toggle toggle = (phase ? phases : armors).get(owner.getUUID()); if (toggle == null) continue;
            if (!owned(owner, toggle.skill) || (phase && (owner.isPassenger() || owner.isVehicle()))) { if (phase) stopPhase(toggle.skill, owner); else stopArmor(toggle.skill, owner); continue; }
            // The paid check bills each toggle at most once per game time, at a twentieth of the
            // configured cost. A failed payment stops the toggle and skips the rest of its step.
            if (toggle.paid != now) { if (!FireSystem.pay(owner, (phase ? EarthConfig.PHASE_COST.get() : EarthConfig.ARMOR_COST.get()) / 20.0D)) { message(owner, "lack_mp"); if (phase) stopPhase(toggle.skill, owner); else stopArmor(toggle.skill, owner); continue; } toggle.paid = now; }
            // While phasing, the position is recorded every tick. The armor aura is shown every 5
            // ticks.
            if (phase) EarthPhase.remember(owner); else if (now % 5L == 0L) ElementalEffects.aura((ServerLevel) owner.level(), owner, 3, owner.getBbWidth() * 0.7D);
            if (now - toggle.mastery >= 100L) { toggle.skill.addMasteryPoint(owner); toggle.skill.markDirty(); toggle.mastery = now; }
        }
    }

    /**
     * Runs per server level and touches only charges and craters in that level.
     */
    public static void postLevel(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // Iterates over a copy because clear and releaseCharge remove entries from charges.
        for (Charge charge : new ArrayList<>(charges.values())) {
            if (charge.owner.level() != level) continue;
            if (!owned(charge.owner, charge.skill)) { clear(charge.owner); continue; }
            // A stale hold or a removed core drops the charge silently, with no launch, cooldown
            // or message.
            if (charge.core.isRemoved() || now - charge.held > 4L) { charges.remove(charge.owner.getUUID()); charge.core.discard(); continue; }
            // beginCharge sets paid to its start tick, so growth begins on the following tick.
            if (charge.paid == now) continue;
            // If growth cannot be paid, the charge is released rather than cancelled, so it still
            // launches with the ticks already paid. With zero ticks it is discarded instead.
            if (!FireSystem.pay(charge.owner, EarthRules.nextChargeCost(charge.ticks) * EarthConfig.CHARGE_SCALE.get() * CopySystem.cost(charge.skill))) { message(charge.owner, "lack_mp_release"); releaseCharge(charge.owner, false); continue; }
            charge.paid = now; charge.ticks++; charge.core.setRadius((float) EarthRules.coreRadius(charge.ticks));
            // The core is lifted by its current radius so its underside stays 1 block above the
            // owner's head as it grows.
            charge.core.setPos(charge.owner.position().add(0.0D, charge.owner.getBbHeight() + 1.0F + charge.core.radius(), 0.0D));
            if (now % 5L == 0L) ChargePreviewNetwork.sync(charge.owner, 3, charge.ticks);
            if (now % 20L == 0L) message(charge.owner, "charging", String.format(Locale.ROOT, "%.0f", FireRules.seconds(charge.ticks)), String.format(Locale.ROOT, "%.0f", EarthRules.energy(charge.ticks) * EarthConfig.CHARGE_SCALE.get()));
            // The charge launches on its own once it reaches MAX_TICKS.
            if (charge.ticks >= EarthRules.MAX_TICKS) releaseCharge(charge.owner, false);
        }
        int budget = EarthConfig.BLOCK_BUDGET.get();
        for (Crater crater : new ArrayList<>(terrain)) {
            if (crater.job.level() != level) continue;
            if (now > crater.expires || crater.job.done()) { terrain.remove(crater); continue; }
            // the block budget is shared among the craters of this level
            if (budget > 0) budget -= crater.job.step(Math.max(1, budget / (int) Math.max(1L, terrain.stream().filter(item -> item.job.level() == level).count())));
            if (crater.job.done()) terrain.remove(crater);
        }
        // Moving the head to the tail changes which crater is served first next tick.
        if (terrain.size() > 1) Collections.rotate(terrain, -1);
        projectiles.removeIf(Entity::isRemoved);
    }

    /**
     * The Explosion object only carries the NeoForge events and feeds the crater job. Damage is
     * applied here by hand.
     */
    public static void detonate(LivingEntity owner, ManasSkillInstance instance, Vec3 center, int ticks) {
        if (!(owner.level() instanceof ServerLevel level) || !owned(owner, instance)) return;
        double radius = EarthRules.radius(ticks);
        DamageSource damageSource = source(owner, instance, 2);
        // The magicule cost set by source for kind 2 (0) is replaced with the charge's scaled
        // energy.
        if (damageSource instanceof TensuraDamageSource data) data.tensura$setMagiculeCost(EarthRules.energy(ticks) * EarthConfig.CHARGE_SCALE.get());
        Explosion explosion = new Explosion(level, owner, center.x, center.y, center.z, (float) radius, false, Explosion.BlockInteraction.DESTROY);
        // A cancelled Start event stops everything: no damage, effects or crater.
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion)).isCanceled()) return;
        // The box is a cube around the center. Listeners of the Detonate event may edit this list,
        // so each target is checked again below.
        ArrayList<Entity> targets = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius), entity -> entity != owner && entity.isAlive() && !entity.isSpectator() && !SocialCombat.protects(owner, entity)));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, targets));
        double base = EarthRules.damage(ticks, instance.isMastered(owner)) * EarthConfig.DAMAGE_SCALE.get();
        for (Entity entity : targets) {
            if (!(entity instanceof LivingEntity target) || target == owner || SocialCombat.protects(owner, target)) continue;
            // Trims the cube's corners so only targets within the spherical radius are hit.
            double distance = target.position().distanceTo(center); if (distance > radius) continue;
            // Line of sight keeps between 25% and 100% of the damage: seen 0 gives 0.25 and fully
            // seen gives 1.0, before distance falloff.
            float amount = (float) (base * FireRules.falloff(distance, radius) * (0.25D + 0.75D * Explosion.getSeenPercent(center, target)));
            // Knockback is applied only when the hurt call succeeds, 1.5 away from the center plus
            // 0.5 upward.
            if (target.hurt(damageSource, amount)) { Vec3 direction = target.position().subtract(center).normalize(); AirSystem.push(target, direction.scale(1.5D).add(0.0D, 0.5D, 0.0D)); }
        }
        ElementalEffects.impact(level, center, 3, radius);
        // Particle spreads are capped at 20 and 28 blocks, so large radii do not scatter them
        // without limit.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z, 6, Math.min(radius * 0.3D, 20.0D), 4.0D, Math.min(radius * 0.3D, 20.0D), 0.0D);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()), center.x, center.y, center.z, 180, Math.min(radius * 0.4D, 28.0D), Math.min(radius * 0.3D, 20.0D), Math.min(radius * 0.4D, 28.0D), 0.5D);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 10.0F, 0.6F);
        // At most 16 crater jobs are kept. Mobs need the mobGriefing rule, the crater radius is
        // capped at 64 and the job expires 1800 ticks later.
        if (EarthConfig.TERRAIN.get() && terrain.size() < 16 && (!(owner instanceof Mob) || level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))) terrain.add(new Crater(new SupernovaTerrain.Job(level, owner, center, Math.min(radius, 64.0D), explosion), now(level) + 1800L));
    }
    private static long now(ServerLevel level) { return level.getGameTime(); }

    /**
     * Drops one entity's charge, toggles and projectiles. Toggles go through their stop methods so
     * markers, flags and ejection still happen.
     */
    public static void clear(LivingEntity owner) { Charge charge = charges.remove(owner.getUUID()); if (charge != null) { charge.core.discard(); ChargePreviewNetwork.stop(owner, 3); } Toggle armor = armors.get(owner.getUUID()); if (armor != null) stopArmor(armor.skill, owner); Toggle phase = phases.get(owner.getUUID()); if (phase != null) stopPhase(phase.skill, owner); for (EarthProjectile projectile : new ArrayList<>(projectiles)) if (projectile.getOwner() == owner) projectile.discard(); projectiles.removeIf(Entity::isRemoved); }
    /**
     * The toggle values are copied because the stop methods remove entries from the maps being
     * read.
     */
    public static void stopAll() { for (Toggle phase : new ArrayList<>(phases.values())) stopPhase(phase.skill, phase.owner); for (Toggle armor : new ArrayList<>(armors.values())) stopArmor(armor.skill, armor.owner); for (EarthProjectile projectile : projectiles) projectile.discard(); projectiles.clear(); charges.clear(); phases.clear(); armors.clear(); terrain.clear(); }

    /**
     * held and paid start at creation time. ticks counts paid growth ticks and drives radius,
     * energy, damage and cooldown.
     */
    private static final class Charge { final LivingEntity owner; final ManasSkillInstance skill; final EarthProjectile core; long held; long paid; int ticks; Charge(LivingEntity owner, ManasSkillInstance skill, EarthProjectile core) { this.owner = owner; this.skill = skill; this.core = core; this.paid = this.held = owner.level().getGameTime(); } }
    /**
     * paid and mastery start at creation, so the first mastery point comes 100 ticks after
     * enabling.
     */
    private static final class Toggle { final LivingEntity owner; final ManasSkillInstance skill; long paid; long mastery; Toggle(LivingEntity owner, ManasSkillInstance skill) { this.owner = owner; this.skill = skill; this.mastery = this.paid = owner.level().getGameTime(); } }
    /**
     * expires is an absolute game time. postLevel removes the crater once it passes, even if the
     * job is unfinished.
     */
    private record Crater(SupernovaTerrain.Job job, long expires) { }
}
