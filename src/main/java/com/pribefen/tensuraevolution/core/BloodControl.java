/*
 * Runs a toggled blood-control field on the server. While an owner's water skill is on, living
 * targets within the configured radius that have a positive control tier are either pinned in
 * place or, if canControl rejects them, only slowed. Active fields sit in one map keyed by owner
 * UUID, and pinned targets sit in a second map keyed by target UUID, each anchor pointing back to
 * its field and a fixed position. Each level tick, preLevel charges each field, recaptures its
 * targets and grants mastery. pin and the event handlers go through blocked, which rechecks the
 * target and pays before the hold continues.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.network.CastGestureNetwork;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class BloodControl {
    /**
     * Maps an owner UUID to its active field; enable adds entries and stop removes them, so an
     * owner has at most one field.
     */
    private static final Map<UUID, Field> fields = new HashMap<>();
    /**
     * Maps a target UUID to the anchor holding it, so a target is held by at most one field;
     * capture leaves a target with an earlier field while that field still qualifies.
     */
    private static final Map<UUID, Anchor> anchors = new HashMap<>();

    private BloodControl() {
    }

    /**
     * Per-owner state: paid is the game tick last charged, mastery is the tick of the last mastery
     * point, and targets is the in-field count from the latest capture.
     */
    private static final class Field {
        final LivingEntity owner;
        final ManasSkillInstance skill;
        long paid;
        long mastery;
        int targets;

        /**
         * Both ticks start at the current game time, so the activation charge in enable counts as
         * this tick's payment and the first mastery point needs 100 more ticks.
         */
        Field(LivingEntity owner, ManasSkillInstance skill) {
            this.owner = owner;
            this.skill = skill;
            this.paid = owner.level().getGameTime();
            this.mastery = owner.level().getGameTime();
        }
    }

    /**
     * Position is where the target stood when it was captured; pin keeps moving the target back
     * there.
     */
    private record Anchor(LivingEntity target, Field field, Vec3 position) {
    }

    /**
     * A field stays live only while its owner is alive and not removed, the skill is still toggled
     * and is the same instance the owner now holds under WaterSystem.ID, and the loadout still
     * enables the technique.
     */
    private static boolean live(Field field) {
        return field.owner.isAlive()
                && !field.owner.isRemoved()
                && field.skill.isToggled()
                && SkillAPI.getSkillsFrom(field.owner).getSkill(WaterSystem.ID)
                .orElse(null) == field.skill
                && ElementalLoadout.technique(field.owner, field.skill, WaterSystem.ID);
    }

    /**
     * Decides which entities the field affects at all: other living, non-spectator entities in the
     * owner's level within bloodRadius (compared squared), not protected from the owner, and with
     * a positive control tier from the two EP values.
     */
    private static boolean inField(Field field, LivingEntity target) {
        return live(field)
                && target != field.owner
                && target.isAlive()
                && !target.isSpectator()
                && !target.isRemoved()
                && target.level() == field.owner.level()
                && target.distanceToSqr(field.owner)
                        <= WaterConfig.bloodRadius() * WaterConfig.bloodRadius()
                && !SocialCombat.protects(field.owner, target)
                && WaterRules.controlTier(
                        TensuraStorages.getExistenceFrom(field.owner).getEP(),
                        TensuraStorages.getExistenceFrom(target).getEP()) > 0;
    }

    /**
     * Eligible targets are the in-field ones that can also be fully controlled; capture only slows
     * the rest.
     */
    private static boolean eligible(Field field, LivingEntity target) {
        return inField(field, target)
                && WaterRules.canControl(
                TensuraStorages.getExistenceFrom(field.owner).getEP(),
                TensuraStorages.getExistenceFrom(target).getEP());
    }

    private static double cost(Field field, List<LivingEntity> targets) {
        return WaterRules.bloodCost(
                TensuraStorages.getExistenceFrom(field.owner).getEP(),
                targets.stream()
                        .map(target -> TensuraStorages.getExistenceFrom(target).getEP())
                        .toList(),
                WaterConfig.BLOOD_COST.get(),
                WaterConfig.BLOOD_TARGET_COST.get());
    }

    /**
     * Charges at most once per game tick, so a second call in the same tick from preLevel or
     * blocked returns true without paying. The cost is recomputed from a fresh target scan, and a
     * failed payment stops the whole field.
     */
    private static boolean pay(Field field, int included) {
        long now = field.owner.level().getGameTime();
        if (field.paid == now) {
            return true;
        }
        if (!FireSystem.pay(field.owner, cost(field, targets(field)))) {
            stop(field.skill, field.owner);
            WaterSystem.message(field.owner, "lack_mp");
            return false;
        }
        field.paid = now;
        return true;
    }

    /**
     * Returns true while the entity is held this tick; the anchor must refer to this same entity
     * object, not merely its UUID. A target that no longer qualifies, or whose field cannot pay,
     * loses its anchor and is released.
     */
    public static boolean blocked(LivingEntity target) {
        if (target == null || target.level().isClientSide) {
            return false;
        }
        Anchor anchor = anchors.get(target.getUUID());
        if (anchor == null || anchor.target() != target) {
            return false;
        }
        if (!eligible(anchor.field(), target) || !pay(anchor.field(), anchor.field().targets)) {
            anchors.remove(target.getUUID());
            return false;
        }
        return true;
    }

    public static void toggle(ManasSkillInstance skill, LivingEntity owner) {
        if (skill.isToggled()) {
            stop(skill, owner);
        } else {
            enable(skill, owner);
        }
    }

    public static void enable(ManasSkillInstance skill, LivingEntity owner) {
        if (owner.level().isClientSide) {
            return;
        }
        // An owner whose field is already running is left unchanged; toggle chooses on or off from
        // the skill's flag.
        if (fields.containsKey(owner.getUUID())) {
            return;
        }
        if (!WaterSystem.owned(owner, skill)) {
            skill.setToggled(false);
            skill.markDirty();
            return;
        }

        Field field = new Field(owner, skill);
        // The toggle is set before scanning because live, and so inField, requires it; scanning
        // first would find no targets and price the activation as empty.
        skill.setToggled(true);
        List<LivingEntity> targets = targets(field);
        // Activation is priced with the same formula as one tick of upkeep for the current
        // targets.
        double activation = cost(field, targets);
        if (!FireSystem.pay(owner, activation)) {
            skill.setToggled(false);
            skill.markDirty();
            WaterSystem.message(owner, "lack_mp");
            return;
        }

        CastGestureNetwork.send(owner, 1, 5, true);
        // The field is registered only after payment, so a failed activation leaves neither a
        // field nor anchors.
        fields.put(owner.getUUID(), field);
        capture(field, targets);
        skill.markDirty();
        WaterSystem.message(owner, "blood_on");
    }

    public static void stop(ManasSkillInstance skill, LivingEntity owner) {
        // Also reached when no field is registered, as from toggle; it then only clears the
        // toggle. Removing the field's anchors releases every target it held.
        Field field = fields.remove(owner.getUUID());
        if (field != null) {
            anchors.values().removeIf(anchor -> anchor.field() == field);
        }
        skill.setToggled(false);
        skill.markDirty();
        if (!owner.level().isClientSide) {
            WaterSystem.message(owner, "blood_off");
        }
    }

    /**
     * Works only on the server because of the ServerLevel cast; the box inflated by the radius is
     * narrowed to the sphere by inField.
     */
    private static List<LivingEntity> targets(Field field) {
        return ((ServerLevel) field.owner.level()).getEntitiesOfClass(
                LivingEntity.class,
                field.owner.getBoundingBox().inflate(WaterConfig.bloodRadius()),
                target -> inField(field, target));
    }

    /**
     * Sorts in-field targets into pinned and slowed. New targets are dismounted and anchored where
     * they stand, an existing anchor of this field keeps its first position, and this field's
     * anchors for targets not selected this time are dropped.
     */
    private static void capture(Field field, List<LivingEntity> targets) {
        Set<UUID> selected = new HashSet<>();
        for (LivingEntity target : targets) {
            if (!eligible(field, target)) {
                // Slowness lasts 10 ticks and is reapplied every 5 ticks, so it stays on with no
                // gap.
                if (field.owner.level().getGameTime() % 5L == 0L) {
                    target.addEffect(new MobEffectInstance(
                            MobEffects.MOVEMENT_SLOWDOWN, 10, 1, false, true, true), field.owner);
                }
                continue;
            }
            Anchor current = anchors.get(target.getUUID());
            if (current != null && current.field() != field && eligible(current.field(), target)) {
                continue;
            }
            selected.add(target.getUUID());
            if (current == null || current.field() != field) {
                target.stopRiding();
                anchors.put(target.getUUID(), new Anchor(target, field, target.position()));
            }
        }
        anchors.entrySet().removeIf(entry -> entry.getValue().field() == field
                && !selected.contains(entry.getKey()));
        // Counts every in-field target, including slowed ones and ones held by another field;
        // preLevel uses this count for mastery.
        field.targets = targets.size();
    }

    public static void preLevel(LevelTickEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Iterates over a copy because stop removes entries from fields.
        for (Field field : new ArrayList<>(fields.values())) {
            // A field whose owner is in another level is handled during that level's tick.
            if (field.owner.level() != serverLevel) {
                continue;
            }
            if (!live(field) || !field.skill.canInteractSkill(field.owner)) {
                stop(field.skill, field.owner);
                continue;
            }

            List<LivingEntity> active = targets(field);
            // A failed payment has already stopped the field inside pay.
            if (!pay(field, active.size())) {
                continue;
            }
            capture(field, active);

            long now = serverLevel.getGameTime();
            // Auras are drawn every 10 ticks, around the owner and around each in-field target,
            // scaled to the target's width.
            if (now % 10L == 0L) {
                ElementalEffects.aura(serverLevel, field.owner, 1, 0.7);
                for (LivingEntity target : active) {
                    ElementalEffects.aura(serverLevel, target, 1, target.getBbWidth() * 0.65);
                }
            }
            // Grants one point per 100 ticks while any target is in the field; with mastery at
            // 200, points come at ticks 300, 400 and so on.
            if (field.targets > 0 && now - field.mastery >= 100L) {
                field.skill.addMasteryPoint(field.owner);
                field.skill.markDirty();
                field.mastery = now;
            }
        }
    }

    /**
     * Holds a blocked entity still by clearing its velocity and fall distance, dismounting it,
     * ending item use and mob navigation, and moving it back to its anchor.
     */
    public static void pin(LivingEntity entity) {
        if (!blocked(entity)) {
            return;
        }
        Anchor anchor = anchors.get(entity.getUUID());
        if (anchor == null) {
            return;
        }
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
        // hurtMarked makes the server send the zeroed velocity to the client.
        entity.hurtMarked = true;
        entity.stopRiding();
        entity.stopUsingItem();
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        // The entity is moved only when it is more than 1e-4 blocks (1e-8 squared) from its
        // anchor. Players are teleported through their connection so their client is corrected;
        // other entities are set directly.
        if (entity.position().distanceToSqr(anchor.position()) > 1e-8) {
            if (entity instanceof ServerPlayer player) {
                player.connection.teleport(
                        anchor.position().x, anchor.position().y, anchor.position().z,
                        player.getYRot(), player.getXRot());
            } else {
                entity.setPos(anchor.position());
            }
        }
    }

    /**
     * Ends the owner's own field and also releases the owner if another field is holding it.
     */
    public static void clear(LivingEntity owner) {
        Field field = fields.get(owner.getUUID());
        if (field != null) {
            stop(field.skill, owner);
        }
        anchors.remove(owner.getUUID());
    }

    /**
     * The final clears remove any entries the stop calls left behind.
     */
    public static void clear() {
        for (Field field : new ArrayList<>(fields.values())) {
            stop(field.skill, field.owner);
        }
        fields.clear();
        anchors.clear();
    }

    /**
     * Cancels a projectile entering the world when its shooter is held.
     */
    public static void onProjectile(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide()
                && event.getEntity() instanceof Projectile projectile
                && projectile.getOwner() instanceof LivingEntity owner
                && blocked(owner)) {
            event.setCanceled(true);
        }
    }

    /**
     * A held entity cannot attack.
     */
    public static void onAttack(AttackEntityEvent event) {
        if (blocked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * A held entity cannot start using an item.
     */
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (blocked(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
