/*
 * Blocks hits between entities whose controlling players are protected from each other, covering
 * melee attacks, incoming damage, projectile impacts and spiritual damage. Every check first
 * reduces both entities to a principal UUID, following mobs to their owner and projectiles to
 * their shooter. It then asks either the external guild integration or the saved social model. The
 * checks run only on the server and report no relation on the client or without a server. register
 * hooks the spiritual damage event, and the three on-methods take their events directly.
 */
package com.pribefen.tensuraevolution.core;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.barrier.HealingRainEntity;
import io.github.manasmods.tensura.entity.projectile.ThrownHealingPotion;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public final class SocialCombat {
    private SocialCombat() {}

    /**
     * Follows at most four owner links. For example, an arrow shot by a tamed mob resolves through
     * the mob to MobStatusSystem.owner, and a player ends the walk at its own UUID. Returns null
     * when the chain runs out or hits the depth cap.
     */
    public static UUID principal(Entity entity) {
        Entity cursor = entity;
        for (int depth = 0; cursor != null && depth < 4; depth++) {
            if (cursor instanceof Player) return cursor.getUUID();
            if (cursor instanceof Mob mob) return MobStatusSystem.owner(mob);
            Entity owner = cursor instanceof Projectile p ? p.getOwner() :
                    cursor instanceof TensuraProjectile p ? p.getOwner() : null;
            // A projectile that owns itself would otherwise loop until the depth cap.
            if (owner == cursor) break;
            cursor = owner;
        }
        return null;
    }

    /**
     * The same principal on both sides counts as allied here, unlike in protects. With external
     * guilds active, the saved friendship and the external alliance are both consulted. Otherwise
     * the saved model alone decides, which includes a shared internal guild.
     */
    public static boolean allied(Entity source, Entity target) {
        if (source == null || target == null || source.level().isClientSide || source.level().getServer() == null) return false;
        UUID origin = principal(source), victim = principal(target);
        if (origin == null || victim == null) return false;
        return ExternalGuilds.active()
                ? origin.equals(victim)
                        || SocialSavedData.get(source.level().getServer()).model.friendship(origin, victim)
                        || ExternalGuilds.allied(source.level().getServer(), origin, victim)
                : SocialSavedData.get(source.level().getServer()).model.allied(origin, victim);
    }

    /**
     * Server state is read from the target's level. Entities with the same principal return false,
     * so harm to your own mobs is never blocked. When the origin's external guild contains the
     * victim, that guild's friendly-fire flag alone decides; otherwise friendship rules apply.
     */
    public static boolean protects(Entity source, Entity target) {
        if (source == null || target == null || target.level().isClientSide || target.level().getServer() == null) return false;
        UUID origin = principal(source), victim = principal(target);
        if (origin == null || victim == null || origin.equals(victim)) return false;
        MinecraftServer server = target.level().getServer();
        if (!ExternalGuilds.active()) return SocialSavedData.get(server).model.protectedPair(origin, victim);
        var guild = ExternalGuilds.group(server, origin);
        if (guild != null && guild.members().containsKey(victim)) return !guild.friendlyFire();
        return friendsProtect(server, origin, victim);
    }

    /** True when both entities share the same owner or the target is protected from the source. */
    public static boolean combatAlly(Entity source, Entity target) {
        // Unlike protects, the same-owner branch does not require a server-side level.
        UUID origin = principal(source);
        return origin != null && (origin.equals(principal(target)) || protects(source, target));
    }

    /**
     * Friends stay protected unless both have opted into friend fire. If only a enabled it, b is
     * still shielded.
     */
    private static boolean friendsProtect(MinecraftServer server, UUID a, UUID b) {
        var model = SocialSavedData.get(server).model;
        return model.friendship(a, b) && (!model.friendFire(a) || !model.friendFire(b));
    }

    public static boolean beneficialProjectile(Entity entity) {
        if (entity instanceof HealingRainEntity || entity instanceof ThrownHealingPotion) return true;
        if (!(entity instanceof ThrownPotion potion)) return false;
        PotionContents contents = potion.getItem().getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        // A thrown potion with no effects skips the loop and counts as beneficial. A single
        // harmful effect is enough to disqualify it.
        for (var effect : contents.getAllEffects()) if (!effect.getEffect().value().isBeneficial()) return false;
        return true;
    }

    /**
     * Beneficial projectiles are exempt so that allies can still be healed or buffed. Only impacts
     * on an entity are checked, so block hits always pass.
     */
    public static void onProjectile(ProjectileImpactEvent event) {
        if (!beneficialProjectile(event.getProjectile())
                && event.getRayTraceResult() instanceof EntityHitResult hit
                && protects(event.getProjectile(), hit.getEntity())) event.setCanceled(true);
    }

    public static void onAttack(AttackEntityEvent e) {
        if (protects(e.getEntity(), e.getTarget())) e.setCanceled(true);
    }

    public static void onDamage(LivingIncomingDamageEvent e) {
        // The causing entity is preferred over the direct one, so a projectile is judged by its
        // shooter. Zero or negative amounts are never cancelled.
        Entity attacker = e.getSource().getEntity(); if (attacker == null) attacker = e.getSource().getDirectEntity();
        if (e.getAmount() > 0F && protects(attacker, e.getEntity())) e.setCanceled(true);
    }

    public static void register() {
        // The source's entity is preferred, and the attacker argument is the fallback when the
        // source or its entity is absent. Spiritual damage is zeroed and the event is also
        // interrupted with a false result, so a protected target takes none.
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((target, attacker, maxHealth, damage, spiritual, source) -> {
            Entity origin = source.get() == null ? null : source.get().getEntity();
            if (origin == null) origin = attacker;
            if (spiritual.get() > 0F && protects(origin, target)) {
                spiritual.set(0F);
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }
}
