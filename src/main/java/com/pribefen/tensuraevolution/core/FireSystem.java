/*
 * Runs the fire unique skill on the server: a pistol shot, a held flame stream, a short-range
 * rekindle warp, a chargeable supernova core and a toggled solar surface that blocks and punishes
 * some damage, poison and projectiles. Input methods start or refresh each technique, while the
 * NeoForge event handlers (damage, poison, projectile impact, entity pre-tick, level post-tick)
 * enforce and pay for the state that persists between ticks. Three static collections hold that
 * state, keyed by caster UUID or queued per level, and are shared by all handlers. Charges only
 * grow while holdCharge keeps being called and are advanced once per game tick in postTick. The
 * surface is paid for lazily through active(), which every handler consults.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.entity.FireProjectile;
import com.pribefen.tensuraevolution.network.CastGestureNetwork;
import com.pribefen.tensuraevolution.network.ChargePreviewNetwork;
import com.pribefen.tensuraevolution.skill.FireUniqueSkill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class FireSystem {
    public static final ResourceLocation ID = ResourceLocation.parse("tensurarpg:fire");
    public static final ResourceLocation PROJECTILE_ID = ResourceLocation.parse("tensurarpg:solar_fire");
    public static final ResourceKey<DamageType> NOVA_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.parse("tensurarpg:supernova"));
    /**
     * Null until register() sees the entity-type registry event, so nothing may spawn a core or
     * shot before registration.
     */
    public static EntityType<FireProjectile> PROJECTILE;
    /**
     * One supernova charge in progress, tied to the exact skill instance and core entity it was
     * started with.
     */
    private static final class Charge {
        final LivingEntity owner;
        final ManasSkillInstance skill;
        final FireProjectile core;
        /**
         * Last game tick holdCharge refreshed this charge; postTick drops the charge once this is
         * more than 4 ticks old.
         */
        long lastHeld;
        /**
         * Game tick of the last growth payment, so postTick grows a charge at most once per game
         * tick; it starts at the creation tick, so growth begins the tick after.
         */
        long lastPaid;
        /**
         * Number of paid growth steps; it sets the core radius, release cooldown, mastery, launch
         * argument and the MAX_TICKS auto-release.
         */
        int ticks;
        Charge(LivingEntity o, ManasSkillInstance s, FireProjectile c) {
            this.owner = o;
            this.skill = s;
            this.core = c;
            this.lastHeld = this.lastPaid = o.level().getGameTime();
        }
    }

    /**
     * Live solar-surface state for one caster while the skill stays toggled.
     */
    private static final class Surface {
        final LivingEntity owner;
        final ManasSkillInstance skill;
        /**
         * Game tick already paid for, so active() charges the upkeep once per tick no matter how
         * many handlers call it.
         */
        long paidTick;
        /**
         * Tick of the last surface mastery gain; kept only in memory, so it resets whenever the
         * surface is re-enabled.
         */
        long lastMastery;
        /**
         * Last burn tick per touched entity; retaliation in onDamage and the periodic burn in
         * preTick share it, so each entity is burned at most once every 20 ticks.
         */
        final Map<UUID, Long> contacts = new HashMap<>();

        Surface(LivingEntity o, ManasSkillInstance s) {
            this.owner = o;
            this.skill = s;
            this.paidTick = this.lastMastery = o.level().getGameTime();
        }
    }

    /**
     * At most one charge per caster; beginCharge refuses a second one while an entry exists.
     */
    private static final Map<UUID, Charge> charges = new HashMap<>();
    /**
     * At most one surface per caster; enableSurface is a no-op while an entry exists.
     */
    private static final Map<UUID, Surface> surfaces = new HashMap<>();
    /**
     * Terrain jobs from all levels in one list; postTick filters them by level and steps them
     * under a per-tick block budget.
     */
    private static final List<SupernovaTerrain.Job> blasts = new ArrayList<>();

    private FireSystem() {
    }

    /**
     * Called for every registry event; only the skill and entity-type registries are acted on, and
     * the skill is skipped if the id is already present.
     */
    public static void register(RegisterEvent event) {
        ResourceKey<Registry<ManasSkill>> skills = SkillAPI.getSkillRegistryKey();
        if (event.getRegistryKey().equals(skills) && !event.getRegistry(skills).containsKey(ID)) {
            event.register(skills, ID, FireUniqueSkill::new);
        }
        // The projectile type is built and stored in PROJECTILE here, so the static field and the
        // registered type are the same object.
        if (event.getRegistryKey().equals(Registries.ENTITY_TYPE)) {
            PROJECTILE = EntityType.Builder.<FireProjectile>of(FireProjectile::new, MobCategory.MISC)
                    .sized(.3F, .3F).clientTrackingRange(16).updateInterval(1).build(PROJECTILE_ID.toString());
            event.register(Registries.ENTITY_TYPE, PROJECTILE_ID, () -> PROJECTILE);
        }
    }

    /**
     * Player-facing cost: the base magicule amount is scaled by StatusSystem's multiplier before
     * being paid.
     */
    public static boolean pay(LivingEntity caster, double magicules) {
        return invest(caster, magicules * StatusSystem.costMultiplier(caster));
    }

    /**
     * Raw payment with no status scaling; charge growth uses this directly with its own scaling.
     * Infinite-material casters pass that flag through to RegenerationCost.
     */
    static boolean invest(LivingEntity caster, double magicules) {
        return RegenerationCost.pay(TensuraStorages.getExistenceFrom(caster), magicules, caster.hasInfiniteMaterials());
    }

    /**
     * Action-bar message for players only; other casters get nothing, so callers can message any
     * LivingEntity.
     */
    private static void message(LivingEntity caster, String key, Object... args) {
        if (caster instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("skill.tensuraevolution.fire." + key, args), true);
        }
    }

    /**
     * Gate used by every technique: the caster must be alive and loaded, the instance must be the
     * very fire skill it holds (identity, not equality) or one CopySystem authorizes, and the
     * skill must be usable and selected in the elemental loadout.
     */
    public static boolean owned(LivingEntity caster, ManasSkillInstance skill) {
        return caster != null && skill != null && caster.isAlive() && !caster.isRemoved()
                && (SkillAPI.getSkillsFrom(caster).getSkill(ID).orElse(null) == skill || CopySystem.authorized(caster, skill))
                && skill.canInteractSkill(caster) && ElementalLoadout.technique(caster, skill, ID);
    }

    /**
     * Mode picks the technique: 0 pistol, 1 flame, 2 supernova (the only one using the supernova
     * damage type), 3 solar surface. The skill must be a FireUniqueSkill, since it is cast to one
     * to build the source.
     */
    public static DamageSource source(LivingEntity caster, ManasSkillInstance skill, int mode) {
        DamageSource source = ((FireUniqueSkill) skill.getSkill()).createSource(
                skill, caster, mode == 2 ? NOVA_DAMAGE : TensuraDamageTypes.FIRE_ELEMENTAL, mode);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setElement(Element.FLAME);
            // The recorded cost mirrors what that technique pays per hit: flame uses its 10-tick
            // pulse price, so a flame cost of 40 records 20, and solar uses its per-tick upkeep.
            // The supernova records 0 here and detonate overwrites it.
            double cost = switch (mode) {
                case 0 -> FireConfig.PISTOL_COST.get();
                case 1 -> FireConfig.FLAME_COST.get() * 10.0 / 20.0;
                case 3 -> FireConfig.SOLAR_COST.get() / 20.0;
                default -> 0.0;
            };
            tensura.tensura$setMagiculeCost(cost);
        }
        return source;
    }

    /**
     * Returns a point in front of and to the right of the eyes, used as the visual origin of shots
     * and streams.
     */
    public static Vec3 hand(LivingEntity caster) {
        Vec3 look = caster.getLookAngle();
        // Horizontal perpendicular to the look direction: looking south (0,0,1) gives (-1,0,0),
        // the right-hand side. Looking straight up or down makes it near zero, which
        // Vec3.normalize turns into the zero vector, so there is no sideways offset.
        Vec3 right = new Vec3(-look.z, 0, look.x).normalize();
        // 0.65 blocks forward, 0.30 to the right and 0.35 below the eyes.
        return caster.getEyePosition().add(look.scale(.65)).add(right.scale(.30)).add(0, -.35, 0);
    }

    /**
     * Order matters: ownership and cooldown slot 0 are checked before anything is paid, and the
     * shot is created only after payment succeeds.
     */
    public static void pistol(ManasSkillInstance skill, LivingEntity caster, FireUniqueSkill unique) {
        if (!owned(caster, skill) || skill.onCoolDown(0)) return;
        if (!pay(caster, FireConfig.PISTOL_COST.get())) {
            message(caster, "lack_mp");
            return;
        }
        FireProjectile shot = new FireProjectile(PROJECTILE, caster.level());
        // Damage comes from FireRules' pistol value, which depends on mastery, times the global
        // damage scale.
        shot.setup(caster, skill, 0, 0, (float) (FireRules.pistolDamage(skill.isMastered(caster)) * FireConfig.DAMAGE_SCALE.get()));
        shot.setPos(hand(caster));
        shot.setDeltaMovement(caster.getLookAngle().scale(4.0));
        CastGestureNetwork.send(caster, 0, 2, true);
        caster.level().addFreshEntity(shot);
        // A 1-tick cooldown in slot 0 blocks a second shot in the same tick.
        skill.setCoolDown(1, 0);
        skill.addMasteryPoint(caster);
        skill.markDirty();
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.BLAZE_SHOOT, net.minecraft.sounds.SoundSource.PLAYERS, .7F, 1.7F);
    }

    /**
     * Warps the caster to the face of the block under the crosshair, reusing the Traveler config
     * for range, cost and cooldowns; cooldown slot 4.
     */
    public static void rekindle(ManasSkillInstance skill, LivingEntity caster) {
        if (!owned(caster, skill) || skill.onCoolDown(4)) return;
        // Spatial blockade aborts before any cost is paid.
        if (SkillUtils.shouldCancelTeleportation(caster)) {
            if (caster instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        UniqueSkillConfig.Traveler config = ConfigRegistry.getConfig(UniqueSkillConfig.class).Traveler;
        BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(
                caster.level(), caster, ClipContext.Fluid.NONE, config.motionRange);
        // The destination is the block adjacent to the hit face, not the hit block itself, so the
        // caster lands on or beside the surface they aimed at.
        BlockPos inSight = hit.getBlockPos();
        BlockPos pos = inSight.relative(hit.getDirection());
        if (caster.level().getBlockState(pos).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) {
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1, 1);
            return;
        }
        // Cost grows with straight-line distance to the destination block corner: 10 blocks away
        // costs ten times the configured motion cost.
        double cost = config.magiculeCostMotion * Math.sqrt(caster.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()));
        if (!pay(caster, cost)) {
            message(caster, "lack_mp");
            return;
        }
        Vec3 before = caster.position();
        Level beforeLevel = caster.level();
        // The visual scope is opened before the warp and closed right after it, even if warp
        // throws.
        try (RekindleVisuals.Scope ignored = RekindleVisuals.open(caster)) {
            ISpatialMovement.warp(caster, pos.getCenter().x, pos.getY(), pos.getCenter().z);
        }
        // Success is judged by result rather than assumed: a dimension change or a move of more
        // than 0.001 blocks (squared 1e-6) counts, and only then are gestures and effects shown at
        // both ends.
        if (caster.level() != beforeLevel || caster.position().distanceToSqr(before) > 1.0e-6) {
            CastGestureNetwork.send(caster, 0, 5, true);
            if (beforeLevel instanceof ServerLevel origin) {
                ElementalEffects.rekindle(origin, before, caster.getBbHeight());
            }
            if (caster.level() instanceof ServerLevel destination) {
                ElementalEffects.rekindle(destination, caster.position(), caster.getBbHeight());
            }
        }
        skill.addMasteryPoint(caster);
        // Mastery is added first, so a rekindle that masters the skill already gets the mastered
        // cooldown.
        skill.setCoolDown(skill.isMastered(caster) ? config.motionCooldownMastered : config.motionCooldown, 4);
        skill.markDirty();
        if (caster instanceof ServerPlayer player && caster instanceof StorageHolder holder) {
            holder.manasCore$sync(player);
        }
    }

    /**
     * Resets the pulse timer stored in the skill tag so the first holdFlame pulse can fire;
     * holdFlame relies on the same tag key.
     */
    public static void startFlame(ManasSkillInstance skill, LivingEntity caster) {
        ElementalCadence.initialize(skill, "FireFlamePulse");
    }

    /**
     * Returns true to keep the hold going (including ticks between pulses) and false to end it,
     * when the caster no longer owns the skill or cannot pay.
     */
    public static boolean holdFlame(ManasSkillInstance skill, LivingEntity caster, FireUniqueSkill unique) {
        if (!owned(caster, skill)) return false;
        long now = caster.level().getGameTime();
        // Pulses at most every 10 ticks; between pulses nothing is paid or hit.
        if (!ElementalCadence.ready(skill, "FireFlamePulse", now, 10)) return true;
        if (!pay(caster, FireConfig.FLAME_COST.get() * 10.0 / 20.0)) {
            message(caster, "lack_mp");
            return false;
        }
        skill.getOrCreateTag().putLong("FireFlamePulse", now);
        Vec3 start = hand(caster);
        Vec3 direction = caster.getLookAngle();
        // The stream reaches at most 48 blocks and is cut short at the first solid block.
        Vec3 end = start.add(direction.scale(48));
        BlockHitResult block = caster.level().clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // The tip is placed along the look direction at the block-hit distance, so damage, block
        // interaction and visuals all stop at the wall.
        double distance = start.distanceTo(block.getLocation());
        Vec3 tip = start.add(direction.scale(distance));
        ServerLevel level = (ServerLevel) caster.level();
        float damage = (float) (FireRules.flameDamage(skill.isMastered(caster)) * FireConfig.DAMAGE_SCALE.get());
        // Caps flame-burst particles at 8 per pulse however many targets are hit.
        int forkingBursts = 0;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, tip).inflate(4.5),
                candidate -> candidate != caster && candidate.isAlive() && !candidate.isSpectator()
                        && !SocialCombat.protects(caster, candidate))) {
            Vec3 relative = target.getBoundingBox().getCenter().subtract(start);
            double along = relative.dot(direction);
            // The cone widens with distance: 0.5 blocks at the hand, 0.5 + 20 * 0.07 = 1.9 at 20
            // blocks.
            double cone = 0.5 + Math.max(0, along) * 0.07;
            // A target is skipped if behind the hand, past the tip, or too far from the axis; at
            // 20 blocks a 0.6-wide target is hit while its centre is within sqrt(1.9^2 + 0.6^2) ≈
            // 1.99 blocks of the axis.
            if (along < 0 || along > distance
                    || relative.subtract(direction.scale(along)).lengthSqr()
                    > cone * cone + target.getBbWidth() * target.getBbWidth()) continue;
            // Only targets with a clear line of sight from the hand are hit.
            BlockHitResult targetSight = level.clip(new ClipContext(
                    start, target.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (targetSight.getType() != HitResult.Type.MISS) continue;
            if (target.hurt(source(caster, skill, 1), damage)) {
                if (!target.fireImmune()) {
                    target.igniteForSeconds(4);
                }
                // Particles mark where the ray from the hand enters the target's box, falling back
                // to the box centre when the ray starts inside it.
                if (forkingBursts < 8) {
                    Vec3 entry = target.getBoundingBox().clip(
                            start, target.getBoundingBox().getCenter())
                            .orElse(target.getBoundingBox().getCenter());
                    level.sendParticles(ParticleTypes.SMALL_FLAME, entry.x, entry.y, entry.z,
                            6, .14, .20, .14, .055);
                    forkingBursts++;
                }
            }
        }
        ElementalInteractions.blocks(caster, start, tip, 0);
        ElementalEffects.stream(caster, start, tip, 0);
        // Mastery from the stream is rate-limited to once per 100 ticks via a timestamp kept in
        // the skill tag, so it survives between holds.
        long lastMastery = skill.getOrCreateTag().getLong("FireFlameMastery");
        if (now - lastMastery >= 100) {
            skill.addMasteryPoint(caster);
            skill.getOrCreateTag().putLong("FireFlameMastery", now);
        }
        skill.markDirty();
        return true;
    }

    /**
     * Spawns the growing core one block above the caster's head and records the charge; refused
     * during cooldown slot 2 or while a charge already exists.
     */
    public static void beginCharge(ManasSkillInstance skill, LivingEntity caster) {
        if (!owned(caster, skill) || skill.onCoolDown(2) || charges.containsKey(caster.getUUID())) return;
        FireProjectile core = new FireProjectile(PROJECTILE, caster.level());
        core.setup(caster, skill, 1, 0, 0);
        core.setPos(caster.position().add(0, caster.getBbHeight() + 1, 0));
        caster.level().addFreshEntity(core);
        charges.put(caster.getUUID(), new Charge(caster, skill, core));
    }

    /**
     * Must be called every tick the input is held; it only refreshes lastHeld, while postTick does
     * the paying and growing. Returns false if there is no charge or it belongs to another
     * instance.
     */
    public static boolean holdCharge(ManasSkillInstance skill, LivingEntity caster) {
        Charge charge = charges.get(caster.getUUID());
        if (charge == null || charge.skill != skill) return false;
        charge.lastHeld = caster.level().getGameTime();
        return true;
    }

    /**
     * Identity check lets a core entity ask whether it is still the live core of its owner's
     * charge.
     */
    public static boolean isCharging(LivingEntity caster, FireProjectile core) {
        Charge charge = charges.get(caster.getUUID());
        return charge != null && charge.core == core;
    }

    /**
     * Stops the client preview even when there is no charge, then removes the entry before
     * launching so postTick cannot touch it again.
     */
    public static void releaseCharge(LivingEntity caster, boolean cancelled) {
        ChargePreviewNetwork.stop(caster, 0);
        Charge charge = charges.remove(caster.getUUID());
        if (charge == null) return;
        // A charge that never grew (ticks 0), lost ownership or lost its core is discarded instead
        // of launched, with no cooldown or mastery.
        if (cancelled || charge.ticks < 1 || !owned(caster, charge.skill) || charge.core.isRemoved()) {
            charge.core.discard();
            message(caster, "cancelled");
            return;
        }
        // Launch the core towards the block under the crosshair.
        Vec3 eye = caster.getEyePosition();
        Vec3 end = eye.add(caster.getLookAngle().scale(384));
        BlockHitResult hit = caster.level().clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        CastGestureNetwork.send(caster, 0, 6, true);
        // Aims from the core's own position at the first block under the crosshair within 384
        // blocks, or at the ray end if nothing is hit.
        charge.core.launch(charge.ticks, hit.getLocation().subtract(charge.core.position()));
        charge.skill.setCoolDown(FireRules.cooldown(charge.ticks), 2);
        // Mastery is one point per 10 seconds of charge, clamped to 1..5: 5 s gives 1, 30 s gives
        // 3, 80 s gives 5.
        charge.skill.addMasteryPoint(caster, Math.min(5, Math.max(1, FireRules.seconds(charge.ticks) / 10)));
        charge.skill.markDirty();
        message(caster, "released", String.format(Locale.ROOT, "%.1f", FireRules.seconds(charge.ticks)));
    }

    /**
     * Follows the skill's stored toggle flag, so a flag out of step with the surfaces map decides
     * the direction.
     */
    public static void toggleSurface(ManasSkillInstance skill, LivingEntity caster) {
        if (skill.isToggled()) {
            stopSurface(skill, caster);
            return;
        }
        enableSurface(skill, caster);
    }

    /**
     * Server only; the first tick of upkeep is paid here and the Surface's paidTick is set to this
     * tick, so active() does not charge again in the same tick.
     */
    public static void enableSurface(ManasSkillInstance skill, LivingEntity caster) {
        if (caster.level().isClientSide || surfaces.containsKey(caster.getUUID())) return;
        // On failure the toggle is forced off so the skill does not appear enabled without a
        // Surface entry.
        if (!owned(caster, skill) || !pay(caster, FireConfig.SOLAR_COST.get() / 20)) {
            skill.setToggled(false);
            skill.markDirty();
            message(caster, "lack_mp");
            return;
        }
        skill.setToggled(true);
        skill.markDirty();
        CastGestureNetwork.send(caster, 0, 4, true);
        // Poison is purged once on enable; preTick keeps purging every tick afterwards.
        surfaces.put(caster.getUUID(), new Surface(caster, skill));
        SolarSurfaceRules.purgePoison(caster);
        message(caster, "surface_on");
    }

    /**
     * Safe to call without an active surface: removal and untoggling are unconditional, and only
     * the message is server-side.
     */
    public static void stopSurface(ManasSkillInstance skill, LivingEntity caster) {
        surfaces.remove(caster.getUUID());
        skill.setToggled(false);
        skill.markDirty();
        if (!caster.level().isClientSide) {
            message(caster, "surface_off");
        }
    }

    /**
     * Silent teardown for one caster: discards the charge core and untoggles the surface without
     * messages or cooldowns.
     */
    public static void clear(LivingEntity caster) {
        Charge charge = charges.remove(caster.getUUID());
        if (charge != null) charge.core.discard();
        Surface surface = surfaces.remove(caster.getUUID());
        if (surface != null) {
            surface.skill.setToggled(false);
            surface.skill.markDirty();
        }
    }

    /**
     * Drops all state of every caster at once, including pending terrain jobs and FirePassive's
     * state.
     */
    public static void stopAll() {
        for (Charge charge : charges.values()) charge.core.discard();
        for (Surface surface : surfaces.values()) {
            surface.skill.setToggled(false);
            surface.skill.markDirty();
        }
        charges.clear();
        surfaces.clear();
        blasts.clear();
        FirePassive.clear();
    }

    /**
     * Returns the surface only if it belongs to this same entity object, is still toggled and
     * owned, and its upkeep for the current tick is paid; every handler goes through here, so
     * asking may spend magicules or switch the surface off.
     */
    private static Surface active(LivingEntity target) {
        Surface surface = surfaces.get(target.getUUID());
        if (surface == null || surface.owner != target || !surface.skill.isToggled()
                || !owned(target, surface.skill)) return null;
        // Upkeep is one twentieth of the solar cost per game tick, paid at most once per tick.
        long time = target.level().getGameTime();
        if (surface.paidTick != time) {
            if (!pay(target, FireConfig.SOLAR_COST.get() / 20)) {
                stopSurface(surface.skill, target);
                message(target, "lack_mp");
                return null;
            }
            surface.paidTick = time;
        }
        return surface;
    }

    /**
     * Decides whether the surface cancels a damage source. Unique-skill damage is never blocked;
     * the remaining cases are classified as spiritual, magic or material and handed to FireRules
     * with the bypass and explosion flags.
     */
    public static boolean meltable(DamageSource source) {
        if (ElementalDamage.isUnique(source)) return false;
        // Water and poison damage are always blocked unless they bypass invulnerability.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && (SolarSurfaceRules.water(source) || SolarSurfaceRules.poisonDamage(source))) {
            return true;
        }
        // Spiritual if the damage type is tagged so or the Tensura source marks itself spiritual.
        boolean spiritual = source.is(TensuraTags.DamageTypes.IS_SPIRITUAL)
                || source instanceof TensuraDamageSource tensura && tensura.tensura$isSpiritual();
        // Material projectiles are not counted as magic through their ability instance.
        boolean materialProjectile = source.is(DamageTypes.ARROW) || source.is(DamageTypes.TRIDENT)
                || source.is(TensuraDamageTypes.BULLET) || source.is(TensuraDamageTypes.KUNAI)
                || source.is(TensuraDamageTypes.SPEAR);
        // Magic if tagged magic fire, or if a Tensura source carries an ability instance and is
        // not one of the material projectile types.
        boolean magic = source.is(TensuraTags.DamageTypes.IS_MAGIC_FIRE)
                || !materialProjectile && source instanceof TensuraDamageSource tensura && tensura.tensura$getAbilityInstance() != null;
        // Vanilla fire damage counts as material here, alongside melee, stings, thrown items and
        // projectiles.
        boolean material = source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO) || source.is(DamageTypes.STING)
                || source.is(DamageTypes.ARROW) || source.is(DamageTypes.TRIDENT)
                || source.is(DamageTypes.THROWN) || source.is(DamageTypeTags.IS_FIRE)
                || materialProjectile;
        return FireRules.blocks(source.is(DamageTypeTags.BYPASSES_INVULNERABILITY),
                source.is(DamageTypeTags.IS_EXPLOSION), spiritual, magic, material);
    }

    /**
     * Only water damage that neither comes from a unique skill nor bypasses invulnerability is
     * blocked, and only while the surface is active; active() is checked last so cheaper tests
     * fail first without spending upkeep.
     */
    public static boolean blocksWater(LivingEntity target, DamageSource source) {
        return source != null && !ElementalDamage.isUnique(source)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && SolarSurfaceRules.water(source) && active(target) != null;
    }

    /**
     * Vetoes poison effects on an entity with an active surface; the effect test comes first so
     * unrelated effects cost no upkeep.
     */
    public static void onPoison(MobEffectEvent.Applicable event) {
        if (event.getEntity().level().isClientSide || event.getEffectInstance() == null) return;
        if (SolarSurfaceRules.poisonEffect(event.getEffectInstance().getEffect())
                && active(event.getEntity()) != null) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * Cancels meltable damage for a surface holder, destroys the projectile that carried it and
     * burns a nearby melee attacker; zero or negative damage is ignored.
     */
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        Surface surface = active(target);
        if (surface == null || event.getAmount() <= 0.0f) return;
        DamageSource source = event.getSource();
        // Damage is only cancelled after active() has paid, so a caster who cannot pay takes the
        // hit.
        if (!meltable(source)) return;
        event.setCanceled(true);
        // Remove the incoming projectile as well.
        if (source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile projectile) {
            projectile.discard();
        }
        // Retaliation needs a living direct attacker other than the target, not protected by
        // SocialCombat and within the solar radius; ranged damage whose direct entity is a
        // projectile does not qualify.
        if (source.getDirectEntity() instanceof LivingEntity attacker
                && attacker != target && !SocialCombat.protects(target, attacker)
                && SolarSurfaceRules.near(target.getBoundingBox(), attacker.getBoundingBox(),
                FireConfig.SOLAR_RADIUS.get())) {
            long time = target.level().getGameTime();
            // The default is far below any game time, so an attacker never seen before always
            // passes the 20-tick check without the subtraction overflowing.
            long last = surface.contacts.getOrDefault(attacker.getUUID(), -4611686018427387904L);
            // Each attacker is burned at most once per 20 ticks; entries older than 40 ticks are
            // pruned at the same time.
            if (time - last >= 20) {
                surface.contacts.entrySet().removeIf(entry -> time - entry.getValue() > 40);
                surface.contacts.put(attacker.getUUID(), time);
                // Retaliation is a flat 20 damage times the damage scale, sourced as the solar
                // technique (mode 3).
                attacker.hurt(source(target, surface.skill, 3), (float) (20.0 * FireConfig.DAMAGE_SCALE.get()));
            }
        }
        // Mastery from blocked hits is limited to one point per 100 ticks.
        if (target.level().getGameTime() - surface.lastMastery >= 100) {
            surface.skill.addMasteryPoint(target);
            surface.skill.markDirty();
            surface.lastMastery = target.level().getGameTime();
        }
    }

    /**
     * Cancels and removes water-type Tensura projectiles and plain vanilla arrows, spectral arrows
     * and tridents when they hit an entity with an active surface.
     */
    public static void onProjectile(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.getEntity() instanceof LivingEntity target)
                || active(target) == null) return;
        // Tensura projectiles are blocked only if they have an owner, deal water damage and are
        // not unique-skill damage; the vanilla branch compares exact classes, so subclasses pass
        // through.
        if (event.getProjectile() instanceof TensuraProjectile tensura) {
            if (tensura.getOwner() != null && SolarSurfaceRules.water(tensura.getDamageSource())
                    && !ElementalDamage.isUnique(tensura.getDamageSource())) {
                event.setCanceled(true);
                event.getProjectile().discard();
                ((ServerLevel) target.level()).sendParticles(ParticleTypes.SMALL_FLAME,
                        target.getX(), target.getY() + 1, target.getZ(), 10, .5, .5, .5, .03);
            }
        }
        else if (event.getProjectile().getClass() == Arrow.class
                || event.getProjectile().getClass() == SpectralArrow.class
                || event.getProjectile().getClass() == ThrownTrident.class) {
            event.setCanceled(true);
            event.getProjectile().discard();
            ((ServerLevel) target.level()).sendParticles(ParticleTypes.SMALL_FLAME,
                    target.getX(), target.getY() + 1, target.getZ(), 10, .5, .5, .5, .03);
        }
    }

    /**
     * Runs for every living entity on the server each tick: passive fire first, then the surface's
     * aura, projectile interception, periodic burn and self-cleansing.
     */
    public static void preTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity caster) || !(caster.level() instanceof ServerLevel level)) return;
        // FirePassive ticks for every living entity whether or not it has a surface.
        FirePassive.tick(caster, level);
        long time = level.getGameTime();
        Surface known = surfaces.get(caster.getUUID());
        // A surface entry whose skill was lost or untoggled elsewhere is torn down before active()
        // would try to charge for it.
        if (known != null && (!owned(caster, known.skill) || !known.skill.isToggled())) {
            clear(caster);
            return;
        }
        Surface surface = active(caster);
        if (surface == null) return;
        // Aura visuals every 4 ticks, sized to half the caster's width plus the solar radius.
        if (time % 4 == 0) {
            ElementalEffects.aura(level, caster, 0, caster.getBbWidth() / 2 + FireConfig.SOLAR_RADIUS.get());
        }
        double radius = FireConfig.SOLAR_RADIUS.get();
        // Checked every tick so fast projectiles are caught before they reach the caster.
        for (var neighbour : level.getEntities(caster, caster.getBoundingBox().inflate(radius),
                entity -> entity instanceof net.minecraft.world.entity.projectile.Projectile)) {
            net.minecraft.world.entity.projectile.Projectile projectile =
                    (net.minecraft.world.entity.projectile.Projectile) neighbour;
            Entity shooter = projectile.getOwner();
            // The caster's own projectiles and those from entities SocialCombat protects are left
            // alone; ownerless projectiles are still eligible.
            if (shooter == caster || shooter != null && SocialCombat.protects(caster, shooter)) continue;
            // Exact class matches, the same set onProjectile blocks on impact.
            boolean arrow = projectile.getClass() == Arrow.class
                    || projectile.getClass() == SpectralArrow.class
                    || projectile.getClass() == ThrownTrident.class;
            boolean water = projectile instanceof TensuraProjectile tensura
                    && SolarSurfaceRules.water(tensura.getDamageSource())
                    && !ElementalDamage.isUnique(tensura.getDamageSource());
            // A projectile is burned away only within the solar radius and with a clear line from
            // the caster's eyes to it, so walls shield projectiles behind them.
            if ((arrow || water)
                    && SolarSurfaceRules.near(caster.getBoundingBox(), projectile.getBoundingBox(), radius)
                    && level.clip(new ClipContext(caster.getEyePosition(), projectile.position(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getType() == HitResult.Type.MISS) {
                level.sendParticles(ParticleTypes.SMOKE, projectile.getX(), projectile.getY(),
                        projectile.getZ(), 4, .12, .12, .12, .02);
                projectile.discard();
            }
        }
        // The area burn runs once per second on game ticks divisible by 20, and each target still
        // respects the shared 20-tick contact cooldown.
        if (time % 20 == 0) {
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                    caster.getBoundingBox().inflate(radius),
                    candidate -> candidate != caster && candidate.isAlive() && !candidate.isSpectator()
                            && !SocialCombat.protects(caster, candidate)
                            && SolarSurfaceRules.near(caster.getBoundingBox(), candidate.getBoundingBox(), radius))) {
                if (level.clip(new ClipContext(caster.getEyePosition(), target.getBoundingBox().getCenter(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getType() != HitResult.Type.MISS) continue;
                // Same far-past default as in onDamage, so a new target is burned immediately.
                long last = surface.contacts.getOrDefault(target.getUUID(), -4611686018427387904L);
                if (time - last >= 20) {
                    surface.contacts.put(target.getUUID(), time);
                    target.hurt(source(caster, surface.skill, 3), (float) (20.0 * FireConfig.DAMAGE_SCALE.get()));
                }
            }
        }
        // Pruned every tick so the map only holds contacts from the last 40 ticks.
        surface.contacts.entrySet().removeIf(entry -> time - entry.getValue() > 40);
        surface.owner.clearFire();
        SolarSurfaceRules.purgePoison(surface.owner);
    }

    /**
     * Runs once per server level per tick: advances charges owned in this level, then steps
     * terrain jobs of this level.
     */
    public static void postTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long time = level.getGameTime();
        FirePassive.expire(level);
        // Iterates a copy because clear() and releaseCharge() remove entries from charges during
        // the loop.
        for (Charge charge : new ArrayList<>(charges.values())) {
            if (charge.owner.level() != level) continue;
            if (!owned(charge.owner, charge.skill) || charge.core.isRemoved()) {
                clear(charge.owner);
                continue;
            }
            // If holdCharge has not been called for more than 4 ticks, the charge is dropped
            // silently: no launch, cooldown or message.
            if (time - charge.lastHeld > 4) {
                charges.remove(charge.owner.getUUID());
                charge.core.discard();
                continue;
            }
            // Guards against paying twice in one game tick; also skips the creation tick, whose
            // time lastPaid already holds.
            if (charge.lastPaid == time) continue;
            // Growth cost comes from FireRules for the current step, scaled by the supernova cost
            // scale and CopySystem's cost factor, and paid with invest, so the status multiplier
            // does not apply.
            double cost = FireRules.nextChargeCost(charge.ticks)
                    * FireConfig.NOVA_COST_SCALE.get() * CopySystem.cost(charge.skill);
            if (!invest(charge.owner, cost)) {
                message(charge.owner, "lack_mp_release");
                releaseCharge(charge.owner, false);
                continue;
            }
            charge.lastPaid = time;
            charge.ticks++;
            // The core is moved up as it grows so its bottom stays about one block above the
            // caster's head.
            charge.core.setRadius((float) FireRules.coreRadius(charge.ticks));
            charge.core.setPos(charge.owner.position().add(
                    0, charge.owner.getBbHeight() + 1 + charge.core.radius(), 0));
            if (time % 5 == 0) ChargePreviewNetwork.sync(charge.owner, 0, charge.ticks);
            if (time % 20 == 0) {
                message(charge.owner, "charging",
                        String.format(Locale.ROOT, "%.0f", FireRules.seconds(charge.ticks)),
                        String.format(Locale.ROOT, "%.0f", FireRules.energy(charge.ticks) * FireConfig.NOVA_COST_SCALE.get()));
            }
            // Reaching FireRules.MAX_TICKS releases automatically, as running out of magicules
            // does.
            if (charge.ticks >= FireRules.MAX_TICKS) releaseCharge(charge.owner, false);
        }
        // The block budget is shared by all terrain jobs of this level in this tick; once spent,
        // later jobs are not stepped but are still removed if already done.
        int budget = FireConfig.BLOCK_BUDGET.get();
        for (SupernovaTerrain.Job blast : new ArrayList<>(blasts)) {
            if (blast.level() != level) continue;
            // Each step receives the remaining budget and the amount it reports is subtracted.
            if (budget > 0) budget -= blast.step(budget);
            if (blast.done()) blasts.remove(blast);
        }
    }

    /**
     * Resolves a supernova at a point: posts the explosion events, damages and pushes living
     * targets, shows effects and queues terrain work. Expects a server-side caster.
     */
    public static void detonate(LivingEntity caster, ManasSkillInstance skill, Vec3 center, int ticks) {
        ServerLevel level = (ServerLevel) caster.level();
        // Scales FireRules' radius so 160 maps to the configured maximum, then caps at that
        // maximum: with a maximum of 64, a FireRules radius of 80 gives 32 and 200 gives 64.
        double radius = Math.min(FireConfig.NOVA_RADIUS.get(),
                FireRules.radius(ticks) * FireConfig.NOVA_RADIUS.get() / 160.0);
        DamageSource source = source(caster, skill, 2);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setMagiculeCost(FireRules.energy(ticks) * FireConfig.NOVA_COST_SCALE.get());
        }
        Explosion explosion = new Explosion(level, caster, center.x, center.y, center.z,
                (float) radius, false, Explosion.BlockInteraction.DESTROY);
        // The Explosion object is only used for the events and the terrain job; a cancelled Start
        // aborts the whole detonation, including damage and effects.
        ExplosionEvent.Start start = NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion));
        if (start.isCanceled()) return;
        List<Entity> targets = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                target -> target != caster && target.isAlive() && !target.isSpectator()
                        && !SocialCombat.protects(caster, target)));
        // Listeners may edit the targets list, so the loop below re-checks each entry's type,
        // identity and protection.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, targets));

        double base = FireRules.damage(ticks, skill.isMastered(caster))
                * FireConfig.DAMAGE_SCALE.get();
        // Targets are gathered from a cube, so the distance test below trims them to a sphere.
        for (Entity candidate : targets) {
            if (!(candidate instanceof LivingEntity target)
                    || target == caster || SocialCombat.protects(caster, target)) continue;
            double distance = target.position().distanceTo(center);
            if (distance > radius) continue;
            // Cover reduces damage but never below a quarter: full exposure gives 1.0, half gives
            // 0.625, none gives 0.25.
            float exposure = Explosion.getSeenPercent(center, target);
            float amount = (float) (base * FireRules.falloff(distance, radius)
                    * (0.25 + 0.75 * exposure));
            if (target.hurt(source, amount)) {
                FirePassive.ignite(caster, target, 200);
            }
            // Knockback strength grows with radius up to 5 (radius 60 gives 1 + 2 = 3) and uses
            // the same falloff as damage; a small upward lift is added.
            Vec3 push = target.position().subtract(center).normalize()
                    .scale(Math.min(5.0, 1.0 + radius / 30.0) * FireRules.falloff(distance, radius));
            target.push(push.x, push.y + 0.5, push.z);
            // Marks the velocity change for syncing to clients.
            target.hurtMarked = true;
        }

        ElementalEffects.impact(level, center, 0, radius);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z,
                8, Math.min(radius / 3.0, 16.0), Math.min(radius / 3.0, 16.0),
                Math.min(radius / 3.0, 16.0), 0.0);
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, 150,
                Math.min(radius, 48.0), Math.min(radius * 0.6, 24.0),
                Math.min(radius, 48.0), 0.25);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE,
                net.minecraft.sounds.SoundSource.PLAYERS, 8.0F, 0.5F);

        // Players and other non-mob casters always pass; mobs need the mob-griefing rule. Terrain
        // changes also need the terrain config switch.
        boolean allowedMobGriefing = !(caster instanceof Mob)
                || level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
        if (FireConfig.TERRAIN.get() && allowedMobGriefing) {
            blasts.add(new SupernovaTerrain.Job(level, caster, center, radius, explosion));
        }
    }
}
