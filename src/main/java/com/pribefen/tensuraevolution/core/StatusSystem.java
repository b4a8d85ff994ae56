/*
 * Applies stat points held by players and initialized mobs to combat, healing and player
 * attributes, and turns progression EP into paid levels. update computes earned levels from EP and
 * awards attribute points and skill points only for levels beyond the stored paid count; it then
 * calls refresh, which rewrites transient attribute modifiers from levels and allocations.
 * allocate and reset call update first so they act on current points, and update, allocate and
 * reset do nothing while CharacterReset reports a pending reset. The event handlers look up stats
 * through statOf to scale spiritual damage, incoming damage and healing. The summary methods
 * format display text from the same config rates.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.core.StatusRules.Stat;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class StatusSystem {
    private StatusSystem() {}

    /**
     * The listener edits spiritual damage in place by multiplying it by 1 + INT × INT_DAMAGE, for
     * example INT 10 at 0.02 turns 50 into 60. It only acts for a server-side player or
     * initialized mob with positive damage whose source is null or does not bypass
     * invulnerability. It always passes, so other listeners still run.
     */
    public static void registerSpiritualDamage() {
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((target, attacker, maxHealth, damage, spiritualDamage, source) -> {
            if (attacker instanceof LivingEntity livingAttacker && !livingAttacker.level().isClientSide
                && (livingAttacker instanceof ServerPlayer || livingAttacker instanceof Mob mob && MobStatusSystem.initialized(mob))
                && spiritualDamage.get() > 0.0F && (source.get() == null || !source.get().is(DamageTypeTags.BYPASSES_INVULNERABILITY))) {
                // The double product can exceed float range, so it is capped at Float.MAX_VALUE
                // before the cast to keep the result finite.
                spiritualDamage.set((float)Math.min(Float.MAX_VALUE,
                    spiritualDamage.get() * (1.0D + statOf(livingAttacker, Stat.INTELLIGENCE) * StatusConfig.INT_DAMAGE.get())));
            }
            return EventResult.pass();
        });
    }

    public static void update(ServerPlayer player) {
        if (CharacterReset.pending(player)) return;
        // This is read before initialization so that a freshly initialized player still receives
        // points for their current levels but skips the GreatSageCompat level-up call.
        boolean existing = StatusData.initialized(player);
        if (!existing) {
            StatusData.initialize(player, StatusConfig.STARTING_POINTS.get());
        }
        long upgradeBonus = StatusData.upgradeRewards(player);
        if (upgradeBonus > 0) {
            player.sendSystemMessage(LocalizedText.component("[Status] +" + upgradeBonus
                + " pontos: complemento da atualização. Seus atributos foram mantidos."));
        }
        // Milestones are updated before max EP is read for the level reward.
        SkillPointSystem.updateMilestones(player);
        double rewardEP = StatusData.progressionEP(player, SkillPointSystem.getMaxEP(player));
        // Non-finite or negative EP awards nothing, but refresh below still runs.
        if (Double.isFinite(rewardEP) && rewardEP >= 0.0D) {
            long earnedLevels = StatusRules.rewardCount(
                rewardEP,
                StatusConfig.FIRST_LEVEL_EP.get(),
                StatusConfig.LEVEL_COST_GROWTH.get());
            long paidLevels = StatusData.paid(player);
            // Only levels beyond the stored paid count are rewarded, so repeated calls never pay
            // twice; if earned drops below paid, nothing is taken back. Example: earned 5, paid 3
            // gives levelCount 2.
            if (earnedLevels > paidLevels) {
                long levelCount = earnedLevels - paidLevels;
                long points = StatusRules.rewardPoints(levelCount, StatusConfig.POINTS_PER_LEVEL.get());
                StatusData.addPoints(player, points);
                // Paid is advanced in the same pass that adds the points, which keeps the next
                // call from paying these levels again.
                StatusData.paid(player, earnedLevels);
                if (existing) {
                    GreatSageCompat.levelUp(player, paidLevels, earnedLevels);
                }
                // The long reward is capped at Integer.MAX_VALUE because the skill point store
                // takes an int.
                int skillReward = (int)Math.min(Integer.MAX_VALUE,
                    StatusRules.rewardPoints(levelCount, ReleaseConfig.SP_PER_LEVEL.get()));
                if (skillReward > 0) {
                    int before = ProgressionData.getSkillPoints(player);
                    ProgressionData.addSkillPoints(player, skillReward);
                    // The gain is measured from the balance rather than assumed, so the journal
                    // records only what was actually added.
                    int actualAwarded = ProgressionData.getSkillPoints(player) - before;
                    if (actualAwarded > 0) {
                        ProgressionJournal.record(player, ProgressionJournal.Kind.LEVEL_SP, null, actualAwarded, earnedLevels);
                    }
                    player.sendSystemMessage(Component.translatable("tensuraevolution.status.level_sp",
                        skillReward, ProgressionData.getSkillPoints(player)));
                }
                player.sendSystemMessage(LocalizedText.component("[Status] +" + points
                    + " pontos de atributo por nível de EP máximo. Disponíveis: " + StatusData.points(player)));
            }
        }
        // Runs on every call so modifiers match paid levels and allocations even when no new level
        // was earned.
        refresh(player);
    }

    /**
     * delta holds per-stat changes indexed by Stat ordinal. update runs first so freshly earned
     * points are spendable. allocationCost returns a negative value when the change is rejected,
     * and nothing is changed in that case; otherwise the cost is deducted and the adjusted array
     * is stored back.
     */
    public static boolean allocate(ServerPlayer player, int[] delta) {
        if (CharacterReset.pending(player)) return false;
        update(player);
        long[] allocations = StatusData.allocations(player);
        long cost = StatusRules.allocationCost(allocations, delta, StatusData.points(player));
        if (cost < 0) return false;
        for (int i = 0; i < allocations.length; i++) allocations[i] += delta[i];
        StatusData.setPoints(player, StatusData.points(player) - cost);
        StatusData.allocations(player, allocations);
        refresh(player);
        return true;
    }

    /**
     * The revision must match the stored one, so a request built from stale data is refused.
     * operatorBypass skips the liveness, spectator and revision checks and does not consume a
     * reset.
     */
    public static boolean reset(ServerPlayer player, long revision, boolean operatorBypass) {
        if (CharacterReset.pending(player)) return false;
        update(player);
        if (!operatorBypass && (!player.isAlive() || player.isSpectator() || StatusData.revision(player) != revision)) return false;
        long refund = StatusResetRules.refund(StatusData.allocations(player));
        // Returning before consumeReset means a player with nothing allocated never spends a
        // reset.
        if (refund == 0) return false;
        if (!operatorBypass && !StatusData.consumeReset(player)) return false;
        // All allocations are replaced with zeros and their refund returned as free points.
        StatusData.allocations(player, new long[StatusRules.COUNT]);
        StatusData.addPoints(player, refund);
        refresh(player);
        // refresh may have lowered max health, so current health is clamped to the new maximum.
        player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Magicule, aura and spiritual health are clamped to their possibly reduced maxima the
        // same way, and the storage is marked dirty so the change is kept.
        if (existence != null) {
            existence.setMagicule(Math.min(existence.getMagicule(), player.getAttributeValue(TensuraAttributes.MAX_MAGICULE)));
            existence.setAura(Math.min(existence.getAura(), player.getAttributeValue(TensuraAttributes.MAX_AURA)));
            existence.setSpiritualHealth((float)Math.min(existence.getSpiritualHealth(), player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
            existence.markDirty();
        }
        return true;
    }

    public static double costMultiplier(LivingEntity entity) {
        return StatScaling.costMultiplier(statOf(entity, Stat.WISDOM));
    }

    /**
     * Players read stored stats and mobs read MobStatusSystem; any other entity gets 0, which
     * leaves every multiplier at 1.
     */
    static double statOf(LivingEntity entity, Stat stat) {
        return entity instanceof ServerPlayer player ? (double)StatusData.stat(player, stat)
            : entity instanceof Mob mob ? MobStatusSystem.stat(mob, stat) : 0.0D;
    }

    /**
     * ADD_MULTIPLIED_TOTAL scales the final attribute value, so an amount of 0.1 multiplies it by
     * 1.1.
     */
    private static void bonus(ServerPlayer player, Holder<Attribute> attr, String id, double amount) {
        modifier(player, attr, id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Modifiers are keyed under the tensurarpg namespace as status/id. An identical existing
     * modifier is left alone; otherwise the old one is removed and a new one added unless the
     * amount is 0, which just clears it. Transient modifiers are not saved with the player, which
     * is why restoreAfterLoad reapplies them.
     */
    private static void modifier(ServerPlayer player, Holder<Attribute> attr, String id, double amount,
                                 AttributeModifier.Operation op) {
        var instance = player.getAttribute(attr);
        if (instance == null) return;
        var modifierId = ResourceLocation.fromNamespaceAndPath("tensurarpg", "status/" + id);
        var existing = instance.getModifier(modifierId);
        if (existing != null && existing.amount() == amount && existing.operation() == op) return;
        if (existing != null) instance.removeModifier(modifierId);
        if (amount != 0.0D) instance.addTransientModifier(new AttributeModifier(modifierId, amount, op));
    }

    public static void refresh(ServerPlayer player) {
        refresh(player, StatusData.paid(player));
    }

    /**
     * After loading, levels are recomputed from EP and the larger of that and the stored paid
     * count is used, so health bonuses match EP before update pays anything. Stored points and
     * paid are not changed here. With a reset pending only the stored paid count is used.
     */
    public static void restoreAfterLoad(ServerPlayer player) {
        if (CharacterReset.pending(player)) {
            refresh(player);
            return;
        }
        double rewardEP = StatusData.progressionEP(player, SkillPointSystem.getMaxEP(player));
        long paid = StatusRules.rewardCount(rewardEP,
            StatusConfig.FIRST_LEVEL_EP.get(),
            StatusConfig.LEVEL_COST_GROWTH.get());
        refresh(player, Math.max(StatusData.paid(player), paid));
    }

    /**
     * levelHealthMultiplier returns a total factor, and 1 is subtracted to get the modifier
     * amount, so a factor of 1.25 becomes 0.25. Each StatusBonuses definition then reads the
     * allocation at its stat's ordinal.
     */
    private static void refresh(ServerPlayer player, long levels) {
        bonus(player, Attributes.MAX_HEALTH, "level_health",
            StatusRules.levelHealthMultiplier(levels, StatusConfig.HP_PER_LEVEL.get()) - 1.0D);
        bonus(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, "level_soul",
            StatusRules.levelHealthMultiplier(levels, StatusConfig.SHP_PER_LEVEL.get()) - 1.0D);
        var allocations = StatusData.allocations(player);
        for (var bonus : StatusBonuses.definitions()) {
            modifier(
                player,
                bonus.attribute(),
                bonus.id(),
                bonus.amount(allocations[bonus.stat().ordinal()]),
                bonus.operation());
        }
    }

    /**
     * Only server-side players or initialized mobs with a positive heal are adjusted. Severance
     * comes from the effect storage and is 0 when there is none; receivedHealing combines it with
     * vitality and current and max health to produce the new amount.
     */
    public static void onHeal(LivingHealEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide
            || !(target instanceof ServerPlayer || target instanceof Mob mob && MobStatusSystem.initialized(mob))
            || event.getAmount() <= 0.0F) return;
        IEffect effects = TensuraStorages.getEffectFrom(target);
        float severance = effects == null ? 0.0F : effects.getSeveranceAmount();
        // The cast to long drops any fractional part of a mob's stat.
        event.setAmount((float)StatusRules.receivedHealing(event.getAmount(),
            (long)statOf(target, Stat.VITALITY), StatusConfig.VIT_HEAL.get(),
            target.getHealth(), target.getMaxHealth(), severance));
    }

    public static void regenerate(ServerPlayer player) {
        // Dead, spectating or fully healed players get no passive regeneration.
        if (!player.isAlive() || player.isSpectator() || player.getHealth() >= player.getMaxHealth()) return;
        double regeneration = StatusRules.passiveHealInput(StatusData.stat(player, Stat.VITALITY),
            StatusConfig.VIT_PASSIVE.get(), StatusConfig.VIT_HEAL.get());
        if (regeneration > 0.0D) player.heal((float)regeneration);
    }

    /**
     * Only hits from server-side players or initialized mobs with positive damage that do not
     * bypass invulnerability are scaled.
     */
    public static void onDamage(LivingIncomingDamageEvent event) {
        var source = event.getSource();
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker.level().isClientSide
            || !(attacker instanceof ServerPlayer || attacker instanceof Mob mob && MobStatusSystem.initialized(mob))
            || event.getAmount() <= 0.0F || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // Elemental damage always counts as magic and is excluded from the physical and battlewill
        // checks.
        boolean elemental =
            ElementalDamage.isUnique(source)
                || source.is(LightningSystem.DAMAGE)
                || source.is(WaterSystem.AGE_DAMAGE);
        boolean physical = !elemental && TensuraDamageHelper.isPhysicalAttack(source);
        boolean battlewill = !elemental && TensuraDamageHelper.isBattlewill(source, attacker);
        // && binds tighter than ||, so this reads elemental OR (not battlewill AND any of the
        // magic tests).
        boolean magic = elemental || !battlewill
            && (TensuraDamageHelper.isTensuraMagic(source) || TensuraDamageHelper.isSpiritual(source)
            || !physical && TensuraDamageHelper.isNaturalEffects(source)
            || attacker instanceof Mob && (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)));
        double bonus = 0.0D;
        // Branches are checked in order: mob explosions use STR, then magic uses INT, then
        // battlewill or physical ranged hits use WIS. Plain physical melee gets no bonus here.
        // Example: INT 20 at 0.01 gives bonus 0.2, turning 10 into 12.
        if (attacker instanceof Mob && source.is(DamageTypeTags.IS_EXPLOSION)) {
            bonus = statOf(attacker, Stat.STRENGTH) * StatusConfig.STRENGTH.get();
        } else if (magic) {
            bonus = statOf(attacker, Stat.INTELLIGENCE) * StatusConfig.INT_DAMAGE.get();
        } else if (battlewill || physical && (source.is(DamageTypeTags.IS_PROJECTILE) || source.getDirectEntity() instanceof Projectile)) {
            bonus = statOf(attacker, Stat.WISDOM) * StatusConfig.WIS_DAMAGE.get();
        }
        // No bonus leaves the event amount untouched.
        if (bonus == 0.0D) return;
        event.setAmount((float)Math.min(Float.MAX_VALUE, event.getAmount() * (1.0D + bonus)));
    }

    /**
     * Negative points count as 0 in every multiplier, while the reflex and armor entries use the
     * raw value. An ordinal outside Stat.values() throws ArrayIndexOutOfBoundsException.
     */
    public static String summary(int ordinal, long points) {
        double positive = Math.max(0L, points);
        return switch (Stat.values()[ordinal]) {
            case STRENGTH -> "Armas ×" + fmt(1.0D + positive * StatusConfig.STRENGTH.get());
            case DEXTERITY -> "Reflexos +" + points + " | Ataque ×" + fmt(1.0D + StatScaling.attackSpeed(positive, StatusConfig.DEX_ATTACK.get()))
                + " | Terra ×" + fmt(1.0D + StatScaling.travel(positive, StatusConfig.DEX_MOVE.get()))
                + " | Nado ×" + fmt(1.0D + StatScaling.travel(positive, StatusConfig.DEX_SWIM.get()))
                + " | Voo ×" + fmt(1.0D + DexterityMovement.flightBonus(positive, StatusConfig.DEX_MOVE.get()));
            case CONSTITUTION -> "Armadura +" + fmt(StatScaling.armorBonus(points)) + " | HP ×" + fmt(1.0D + positive * StatusConfig.CON_HEALTH.get())
                + " | SHP ×" + fmt(1.0D + positive * StatusConfig.CON_SOUL.get());
            case VITALITY -> "HP +" + fmt(positive * StatusConfig.VIT_PASSIVE.get()) + "/s | Cura ×" + fmt(1.0D + positive * StatusConfig.VIT_HEAL.get())
                + " | MP/aura/SHP ×" + fmt(1.0D + positive * StatusConfig.VIT_RECOVERY.get());
            case INTELLIGENCE -> "Magia ×" + fmt(1.0D + positive * StatusConfig.INT_DAMAGE.get()) + " | MP máximo ×" + fmt(1.0D + positive * StatusConfig.INT_MAGICULE.get());
            case WISDOM -> "Custo ×" + fmt(StatScaling.costMultiplier(positive)) + " | Distância/BW ×" + fmt(1.0D + positive * StatusConfig.WIS_DAMAGE.get())
                + " | Aura ×" + fmt(1.0D + positive * StatusConfig.WIS_AURA.get()) + " | Mastery ×" + fmt(1.0D + positive * StatusConfig.WIS_MASTERY.get());
        };
    }

    /**
     * Shows the same level health factors that refresh applies, before 1 is subtracted.
     */
    public static String levelSummary(long levels) {
        return "Vida por nível: HP ×" + fmt(StatusRules.levelHealthMultiplier(levels, StatusConfig.HP_PER_LEVEL.get()))
            + " | SHP ×" + fmt(StatusRules.levelHealthMultiplier(levels, StatusConfig.SHP_PER_LEVEL.get()));
    }

    /**
     * Per-point rates come from config, except the constitution armor text, which is a fixed
     * string.
     */
    public static String perPointSummary(int ordinal) {
        return switch (Stat.values()[ordinal]) {
            case STRENGTH -> "Armas " + percent(StatusConfig.STRENGTH.get());
            case DEXTERITY -> "Reflexos +1 | Velocidade com retorno decrescente";
            case CONSTITUTION -> "+0,2 de armadura por ponto | HP " + percent(StatusConfig.CON_HEALTH.get()) + " | SHP " + percent(StatusConfig.CON_SOUL.get());
            case VITALITY -> "HP +" + fmt(StatusConfig.VIT_PASSIVE.get()) + "/s | Cura " + percent(StatusConfig.VIT_HEAL.get())
                + " | Recuperação MP/aura/SHP " + percent(StatusConfig.VIT_RECOVERY.get());
            case INTELLIGENCE -> "Magia " + percent(StatusConfig.INT_DAMAGE.get()) + " | MP máximo " + percent(StatusConfig.INT_MAGICULE.get());
            case WISDOM -> "Distância/BW " + percent(StatusConfig.WIS_DAMAGE.get()) + " | Aura " + percent(StatusConfig.WIS_AURA.get())
                + " | Mastery " + percent(StatusConfig.WIS_MASTERY.get());
        };
    }

    /**
     * A rate of 0.02 is shown as +2.00%.
     */
    private static String percent(double rate) {
        return "+" + fmt(rate * 100.0D) + "%";
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale, so 1.5 becomes
     * 1.50.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
