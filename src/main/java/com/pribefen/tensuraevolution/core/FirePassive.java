/*
 * Runs a custom burn that fire-skill holders apply to what they hit. ignite records a Burn per
 * target UUID in one static map shared by all levels, with an end tick and a next pulse tick.
 * tick, called per target, shows flames and keeps vanilla fire ticks up. Every 20 ticks it also
 * deals 1 damage through the owner's fire skill under the solar_burn type. beforeDamage cancels
 * vanilla on-fire damage during a burn, expire prunes finished entries, and clear empties the map.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.skill.FireUniqueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.TensuraProjectile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class FirePassive {
    public static final ResourceKey<DamageType> BURN = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.parse("tensurarpg:solar_burn"));
    /**
     * Keyed by target UUID; each entry also holds the target object, and lookups compare it by
     * identity to ignore any other entity object carrying the same UUID.
     */
    private static final Map<UUID, Burn> burns = new HashMap<>();

    private FirePassive() {
    }

    /**
     * Example: getEntity is null and the direct entity is a projectile owned by a projectile owned
     * by a mob; depth 0 and 1 follow owners and depth 2 returns the mob. At most four entities are
     * checked, so longer chains give null.
     */
    public static LivingEntity attacker(DamageSource source) {
        if (source == null) {
            return null;
        }

        Entity e = source.getEntity();
        if (e == null) {
            e = source.getDirectEntity();
        }

        for (int depth = 0; e != null && depth < 4; depth++) {
            if (e instanceof LivingEntity living) {
                return living;
            }

            e = e instanceof Projectile p ? p.getOwner()
                    : e instanceof TensuraProjectile projectile ? projectile.getOwner() : null;
        }

        return null;
    }

    /**
     * Null for a null or removed entity, on the client, and when the loadout has no fire skill.
     */
    public static ManasSkillInstance skill(LivingEntity e) {
        return e == null || e.level().isClientSide
                || e.isRemoved() ? null
                : ElementalLoadout.skill(e, FireSystem.ID);
    }

    /**
     * True only for fire damage that is either a unique elemental source or traced to an attacker
     * holding the fire skill.
     */
    public static boolean penetrates(DamageSource source) {
        return source != null && (ElementalDamage.isUnique(source)
                || skill(attacker(source)) != null)
                && TensuraDamageHelper.isFireDamage(source);
    }

    // Ignites only when the hit dealt damage or was absorbed.
    public static void afterDamage(LivingDamageEvent.Post event) {
        if (event.getNewDamage() > 0f || event.getReduction(DamageContainer.Reduction.ABSORPTION) > 0f) {
            hit(event.getEntity(), event.getSource());
        }
    }

    public static void hit(LivingEntity target, DamageSource source) {
        // BURN damage is skipped so the pulses dealt by tick cannot re-ignite and extend their own
        // burn.
        if (source == null || source.is(BURN)) {
            return;
        }

        // Each qualifying hit asks for 80 ticks, four seconds, of burn.
        ignite(attacker(source), target, 80);
    }

    public static void ignite(LivingEntity owner, LivingEntity target,
                               int ticks) {
        if (owner == null || owner == target || !target.isAlive()
                || target.isSpectator()
                || !(target.level() instanceof ServerLevel level)
                || skill(owner) == null
                || SocialCombat.protects(owner, target)) {
            return;
        }

        long now = level.getGameTime();
        Burn old = burns.get(target.getUUID());
        // A new hit never shortens a burn: burning until 150 and hit at 100 for 80 ticks gives
        // 180. Keeping the old nextPulse stops repeated hits from shifting the pulse rhythm, and a
        // fresh burn first pulses 20 ticks after ignition.
        long until = Math.max(now + ticks, old == null ? now : old.until());
        long next = old == null ? now + 20L : old.nextPulse();
        // The owner is stored as a UUID and resolved each tick, so the burn ends once the owner
        // can no longer be found in the level.
        burns.put(target.getUUID(), new Burn(target, owner.getUUID(), until, next));
        target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), ticks));
    }

    public static void beforeDamage(LivingIncomingDamageEvent event) {
        // Vanilla on-fire damage is cancelled only while a burn is active, leaving the 1-damage
        // pulses as the burn's damage.
        if (event.getSource().is(DamageTypes.ON_FIRE) && burning(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    private static boolean burning(LivingEntity target) {
        Burn b = burns.get(target.getUUID());
        return b != null && b.target() == target && target.level()
                .getGameTime() <= b.until();
    }

    public static void tick(LivingEntity target, ServerLevel level) {
        Burn b = burns.get(target.getUUID());
        if (b == null || b.target() != target) {
            return;
        }

        long now = level.getGameTime();
        LivingEntity owner = level.getEntity(b.owner())
                instanceof LivingEntity living ? living : null;
        ManasSkillInstance instance = skill(owner);
        // Expiry, death, removal, a missing owner or skill, water, rain, powder snow or social
        // protection all end the burn and also clear vanilla fire.
        if (now > b.until() || !target.isAlive() || target.isRemoved()
                || instance == null || target.isInWaterOrRain()
                || target.isInPowderSnow
                || SocialCombat.protects(owner, target)) {
            burns.remove(target.getUUID());
            target.clearFire();
            return;
        }

        // Particles are sent on every fifth game tick only.
        if (now % 5L == 0L) {
            level.sendParticles(ParticleTypes.FLAME, target.getX(),
                    target.getY() + target.getBbHeight() / 2f, target.getZ(),
                    5, target.getBbWidth() / 2f, target.getBbHeight() / 3f,
                    target.getBbWidth() / 2f, 0.01);
        }

        // Raises vanilla fire ticks to at least the burn's remaining time so the entity looks on
        // fire until the burn ends.
        target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(),
                (int) (b.until() - now)));
        if (now < b.nextPulse()) {
            return;
        }

        // The next pulse is scheduled from now rather than from the old pulse time, so a late tick
        // delays the rhythm instead of causing catch-up pulses.
        burns.put(target.getUUID(), new Burn(target, b.owner(),
                b.until(), now + 20L));
        // Casts the skill to FireUniqueSkill; the element is set to FLAME and the magicule cost to
        // zero, so the pulse counts as flame damage with no cost.
        DamageSource damage = ((FireUniqueSkill) instance.getSkill())
                .createSource(instance, owner, BURN, 0);
        if (damage instanceof TensuraDamageSource data) {
            data.tensura$setElement(Element.FLAME);
            data.tensura$setMagiculeCost(0D);
        }
        target.hurt(damage, 1f);
    }

    /**
     * Drops entries whose target was removed, in any level, and entries in this level whose burn
     * ended at least one tick ago; other levels' entries wait for their own call.
     */
    public static void expire(ServerLevel level) {
        long now = level.getGameTime();
        burns.values().removeIf(b -> b.target().isRemoved()
                || b.target().level() == level
                && now >= b.until() + 1L);
    }

    public static void clear() {
        burns.clear();
    }

    private record Burn(LivingEntity target, UUID owner, long until,
                        long nextPulse) {
    }
}
