/*
 * Keeps a per-mob level and stat record in the mob's persistent data and turns it into transient
 * attribute modifiers. A mob is set up when it joins a server level: its spawn level is rolled, a
 * wild mob's starting point budget is spread once, refresh writes the modifiers, and claim runs
 * the taming and skill-shop claims. Later, onDamage stamps combat times that onTick reads before
 * passive healing, onDeath turns a wild kill into experience for the killing mob or the player's
 * nearby pets, and allocate lets a player spend points on a mob. Clone mobs are stripped of both
 * the record and the modifiers.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.monster.IfritCloneEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.SpellcasterIllager;
import net.minecraft.world.entity.monster.Witch;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class MobStatusSystem {
    private MobStatusSystem() {}
    /**
     * Creates the empty status compound on first use, so merely calling this writes into
     * persistent data; checks that must not create it, such as initialized, test contains first.
     */
    public static CompoundTag data(Mob mob) { CompoundTag root = mob.getPersistentData(); if (!root.contains("TEA_MobStatus_v1", Tag.TAG_COMPOUND)) root.put("TEA_MobStatus_v1", new CompoundTag()); return root.getCompound("TEA_MobStatus_v1"); }
    /**
     * The type-tag test only runs after the null check, since && binds tighter than the
     * surrounding ||.
     */
    public static boolean excluded(Mob mob) { return mob instanceof CloneEntity || mob instanceof IfritCloneEntity || mob.getType() != null && mob.getType().is(TensuraEntityTags.CLONES); }
    private static void clearCloneProgression(Mob mob) { removeModifiers(mob); mob.getPersistentData().remove("TEA_MobStatus_v1"); }
    /**
     * Excluded mobs always read as uninitialized, which also keeps onDamage and onTick from
     * touching clones.
     */
    public static boolean initialized(Mob mob) { return !excluded(mob) && mob.getPersistentData().contains("TEA_MobStatus_v1", Tag.TAG_COMPOUND) && data(mob).getBoolean("initialized"); }

    /**
     * A native owner wins; only when it is null is the permanent owner from UniversalNaming used,
     * and a null result is what the rest of the class treats as wild.
     */
    public static UUID owner(Mob mob) { UUID nativeOwner = mob instanceof OwnableEntity own ? own.getOwnerUUID() : null; return nativeOwner != null ? nativeOwner : UniversalNaming.permanentOwner(mob); }

    /**
     * Reads the base value, ignoring modifiers, and gives 0.0 when the mob lacks the attribute, so
     * a missing attribute counts as not supported.
     */
    private static double base(Mob mob, Holder<Attribute> attr) { AttributeInstance instance = mob.getAttribute(attr); return instance == null ? 0.0 : instance.getBaseValue(); }
    public static int supported(Mob mob) {
        if (excluded(mob)) return 0;
        // Bits 4 and 8 are set for every non-excluded mob; the others are added below only for the
        // matching capability, and excluded mobs get 0. For example, a creeper with positive base
        // movement speed and no learned skills gets 12|1|2 = 15.
        int mask = 12;
        if (base(mob, Attributes.ATTACK_DAMAGE) > 0 || mob instanceof AbstractHorse || mob instanceof Creeper || mob instanceof Ghast || mob instanceof WitherBoss) mask |= 1;
        if (base(mob, Attributes.MOVEMENT_SPEED) > 0 || base(mob, Attributes.FLYING_SPEED) > 0) mask |= 2;
        boolean skills = !SkillAPI.getSkillsFrom(mob).getLearnedSkills().isEmpty();
        boolean caster = mob instanceof SpellcasterIllager || mob instanceof Witch || mob instanceof Guardian || mob instanceof Blaze || mob instanceof Ghast || mob instanceof WitherBoss || mob instanceof EnderDragon;
        // Read as caster || (skills && magicule > 0): a listed caster type always gets bit 0x10,
        // other mobs need both learned skills and a positive base max magicule.
        if (caster || skills && base(mob, TensuraAttributes.MAX_MAGICULE) > 0) mask |= 0x10;
        // A witch is a RangedAttackMob but is kept out of the first clause; it can still get 0x20
        // through the skills-and-aura clause.
        if (mob instanceof RangedAttackMob && !(mob instanceof Witch) || skills && base(mob, TensuraAttributes.MAX_AURA) > 0) mask |= 0x20;
        return mask;
    }

    /**
     * Stats are stored under their enum ordinal, so reordering StatusRules.Stat would remap saved
     * values; a missing key reads as 0 and a negative value clamps to 0.
     */
    public static double stat(Mob mob, StatusRules.Stat stat) { return !excluded(mob) && MobStatusConfig.ENABLED.get() && initialized(mob) ? Math.max(0L, data(mob).getLong("stat_" + stat.ordinal())) : 0.0; }

    public static void onJoin(EntityJoinLevelEvent event) { if (!event.getLevel().isClientSide() && event.getEntity() instanceof Mob mob) initialize(mob); }
    /**
     * Runs on every join, not just the first; the initialized and wildBudgetApplied flags keep the
     * level roll and the wild budget to one time each, while refresh and claim run again each
     * time.
     */
    public static void initialize(Mob mob) {
        if (excluded(mob)) { clearCloneProgression(mob); return; }
        if (!MobStatusConfig.ENABLED.get()) { removeModifiers(mob); return; }
        CompoundTag tag = data(mob);
        boolean firstSpawn = !tag.getBoolean("initialized");
        // Health and max are captured before refresh changes max health, so the first-spawn health
        // can be recomputed against the new maximum below.
        float health = mob.getHealth(), max = mob.getMaxHealth();
        if (firstSpawn) {
            // Bounds are ordered so a config with min 10 and max 5 still rolls within 5 to 10;
            // owned mobs skip the roll and start at level 1.
            int min = Math.min(MobStatusConfig.MIN_LEVEL.get(),MobStatusConfig.MAX_LEVEL.get());
            int maxLevel = Math.max(MobStatusConfig.MIN_LEVEL.get(),MobStatusConfig.MAX_LEVEL.get());
            int level = owner(mob) == null ? MobSpawnRules.roll(mob.getRandom(),min,maxLevel) : 1;
            tag.putBoolean("initialized", true);
            tag.putInt("spawnLevel", level);
        }
        // Owned mobs and taming rewards also set the flag without distributing, so a mob that is
        // owned here never receives the wild budget later.
        if (!tag.getBoolean("wildBudgetApplied")) {
            if (owner(mob) == null && !tag.getBoolean("tamingReward")) {
                long missing = MobStatusRules.missingWildPoints(tag, StatusConfig.STARTING_POINTS.get(),
                        MobStatusConfig.wildPointsPerLevel());
                distribute(mob,missing);
            }
            tag.putBoolean("wildBudgetApplied", true);
        }
        refresh(mob);
        // Health is reset only on first spawn, and after refresh so getMaxHealth already includes
        // the new modifiers.
        if (firstSpawn) mob.setHealth(StatusRules.cloneHealth(health,max,mob.getMaxHealth(),health,true));
        claim(mob);
    }

    /**
     * Does nothing for clones or when the system is disabled.
     */
    public static void claim(Mob mob) { if (!excluded(mob) && MobStatusConfig.ENABLED.get()) { MobStatusRules.claimTaming(data(mob), owner(mob), MobStatusConfig.PET_START.get()); MobSkillShop.claim(mob); } }
    private static void distribute(Mob mob, long count) { if (count > 0) MobStatusRules.distribute(data(mob), count, supported(mob), mob.getRandom()); }

    /**
     * Each bonus has its own id under the mob_status/ path, so the two max-health bonuses stack
     * and removeModifiers can find all of them. Armor is added flat; every other attribute is
     * multiplied on the total, so 0.25 means +25%. An unchanged modifier is left alone, a changed
     * one is replaced, and an amount of 0 just removes it. The modifiers are transient and are not
     * saved, which is why onJoin rebuilds them through initialize.
     */
    private static void bonus(Mob mob, Holder<Attribute> attr, String name, double amount) {
        AttributeInstance instance = mob.getAttribute(attr); if (instance == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensurarpg", "mob_status/" + name);
        AttributeModifier.Operation operation = attr.equals(Attributes.ARMOR) ? AttributeModifier.Operation.ADD_VALUE : AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
        AttributeModifier old = instance.getModifier(id);
        if (old != null && old.amount() == amount && old.operation() == operation) return;
        if (old != null) instance.removeModifier(id);
        if (amount != 0) instance.addTransientModifier(new AttributeModifier(id, amount, operation));
    }
    /**
     * SnapshotIteration collects the ids before removal, so the modifier collection is not changed
     * while it is being streamed.
     */
    private static void removeModifiers(Mob mob) {
        // Walks every registered attribute because the mob may carry mob_status modifiers on any
        // of them; only ids in the tensurarpg namespace with that path prefix are removed.
        for (Holder.Reference<Attribute> holder : BuiltInRegistries.ATTRIBUTE.holders().toList()) {
            AttributeInstance instance = mob.getAttribute(holder);
            if (instance == null) continue;
            SnapshotIteration.forEach(instance.getModifiers().stream().map(AttributeModifier::id)
                    .filter(id -> id.getNamespace().equals("tensurarpg") && id.getPath().startsWith("mob_status/")), instance::removeModifier);
        }
    }
    public static void refresh(Mob mob) {
        if (excluded(mob)) { clearCloneProgression(mob); return; }
        if (!MobStatusConfig.ENABLED.get() || !initialized(mob)) return;
        // Level is reduced by one so a level 1 mob gets no level bonus; at level 5 with HP_LEVEL
        // 0.1 the health bonus is 4 × 0.1 = 0.4, that is +40% of total max health.
        long level = MobStatusRules.level(data(mob)) - 1;
        double str = stat(mob, StatusRules.Stat.STRENGTH), dex = stat(mob, StatusRules.Stat.DEXTERITY),
                con = stat(mob, StatusRules.Stat.CONSTITUTION), vit = stat(mob, StatusRules.Stat.VITALITY),
                intel = stat(mob, StatusRules.Stat.INTELLIGENCE), wis = stat(mob, StatusRules.Stat.WISDOM);
        bonus(mob, Attributes.MAX_HEALTH, "level_health", level * MobStatusConfig.HP_LEVEL.get());
        bonus(mob, TensuraAttributes.MAX_SPIRITUAL_HEALTH, "level_soul", level * MobStatusConfig.SOUL_LEVEL.get());
        bonus(mob, Attributes.ATTACK_DAMAGE, "strength", str * StatusConfig.STRENGTH.get());
        // Only horses get a jump bonus: 20 strength gives 20 × 0.005 = 0.1, or +10% jump strength.
        if (mob instanceof AbstractHorse) bonus(mob, Attributes.JUMP_STRENGTH, "strength_jump", str * 0.005);
        bonus(mob, Attributes.ATTACK_SPEED, "dexterity_attack", StatScaling.attackSpeed(dex, StatusConfig.DEX_ATTACK.get()));
        bonus(mob, Attributes.MOVEMENT_SPEED, "dexterity_move", StatScaling.travel(dex, StatusConfig.DEX_MOVE.get()));
        bonus(mob, ManasCoreAttributes.SWIM_SPEED_MULTIPLIER, "dexterity_swim", StatScaling.travel(dex, StatusConfig.DEX_SWIM.get()));
        bonus(mob, ManasCoreAttributes.GLIDE_SPEED_MULTIPLIER, "dexterity_glide", DexterityMovement.flightBonus(dex, StatusConfig.DEX_MOVE.get()));
        bonus(mob, Attributes.FLYING_SPEED, "dexterity_fly", DexterityMovement.flightBonus(dex, StatusConfig.DEX_MOVE.get()));
        // Constitution is truncated to a whole number before the armor bonus is worked out.
        bonus(mob, Attributes.ARMOR, "constitution_armor", StatScaling.armorBonus((long) con));
        bonus(mob, Attributes.MAX_HEALTH, "constitution_health", con * StatusConfig.CON_HEALTH.get());
        bonus(mob, TensuraAttributes.MAX_SPIRITUAL_HEALTH, "constitution_soul", con * StatusConfig.CON_SOUL.get());
        bonus(mob, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, "vitality_aura", vit * StatusConfig.VIT_RECOVERY.get());
        bonus(mob, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, "vitality_magicule", vit * StatusConfig.VIT_RECOVERY.get());
        bonus(mob, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, "vitality_soul", vit * StatusConfig.VIT_RECOVERY.get());
        bonus(mob, TensuraAttributes.MAX_MAGICULE, "intelligence_magicule", intel * StatusConfig.INT_MAGICULE.get());
        bonus(mob, TensuraAttributes.MAX_AURA, "wisdom_aura", wis * StatusConfig.WIS_AURA.get());
        bonus(mob, TensuraAttributes.ABILITY_MASTERY_GAIN, "wisdom_mastery", wis * StatusConfig.WIS_MASTERY.get());
    }
    public static boolean allocate(ServerPlayer player, Mob mob, UUID expected, long revision, int[] delta) {
        // Rejects the request before touching data when the mob is a clone, the system is off, the
        // ownership, liveness, spectator and distance checks fail, or the menu access check fails.
        if (excluded(mob) || !MobStatusConfig.ENABLED.get()
                || !MobStatusRules.allowed(player.getUUID(), owner(mob), expected, mob.getUUID(),
                mob.isAlive() && !mob.isRemoved(), player.isSpectator(), player.distanceToSqr(mob))
                || !MobMenuAccess.canAccess(player, mob, expected)) return false;
        // Claims run before the allocation so the stored data it checks already includes them.
        claim(mob);
        // A rejected allocation returns false without a refresh; the modifiers are rebuilt only
        // after success.
        if (!MobStatusRules.allocate(data(mob), revision, supported(mob), delta)) return false;
        refresh(mob);
        return true;
    }

    public static void onTick(EntityTickEvent.Post event) {
        // Staggers the work to once every 20 ticks per mob: floorMod keeps the result in 0 to 19
        // even if the sum turns negative, and a mob with id 7 at tickCount 13 runs because 20 mod
        // 20 is 0.
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide
                || !MobStatusConfig.ENABLED.get() || Math.floorMod(mob.tickCount + mob.getId(), 20) != 0
                || !mob.isAlive() || !initialized(mob)) return;
        claim(mob);
        // Passive healing needs no target, missing health, and at least 200 ticks since
        // lastCombat; a lastCombat later than the current game time also blocks it.
        if (mob.getTarget() != null || mob.getHealth() >= mob.getMaxHealth()) return;
        long last = data(mob).getLong("lastCombat");
        if (last > mob.level().getGameTime() || mob.level().getGameTime() - last < 200L) return;
        // Vitality is truncated to a whole number, and healing is skipped when the result is not
        // positive.
        double heal = StatusRules.passiveHealInput((long) stat(mob, StatusRules.Stat.VITALITY),
                StatusConfig.VIT_PASSIVE.get(), StatusConfig.VIT_HEAL.get());
        if (heal > 0) mob.heal((float) heal);
    }
    public static void onDamage(LivingIncomingDamageEvent event) {
        // Zero or negative damage does not count as combat. Both the victim and a mob attacker get
        // the current game time stamped, which holds off onTick's passive healing for both.
        if (event.getEntity().level().isClientSide || !MobStatusConfig.ENABLED.get()
                || event.getAmount() <= 0) return;
        if (event.getEntity() instanceof Mob mob && initialized(mob))
            data(mob).putLong("lastCombat", mob.level().getGameTime());
        if (event.getSource().getEntity() instanceof Mob attacker && initialized(attacker))
            data(attacker).putLong("lastCombat", attacker.level().getGameTime());
    }

    /**
     * Any mob can be awarded, not just pets; an uninitialized mob is set up first so earn works on
     * a complete record. Wild mobs earn with the wild per-level points, owned mobs with
     * PET_POINTS.
     */
    private static void award(Mob mob, double xp) {
        if (excluded(mob)) return;
        initializeIfNeeded(mob);
        claim(mob);
        CompoundTag tag = data(mob);
        boolean wild = owner(mob) == null;
        long earned = MobStatusRules.earn(tag, xp, MobStatusConfig.FIRST_XP.get(), MobStatusConfig.GROWTH.get(),
                wild ? MobStatusConfig.wildPointsPerLevel() : MobStatusConfig.PET_POINTS.get());
        MobSkillShop.claim(mob);
        // The attributes are rebuilt only when earn returns a positive amount.
        if (earned > 0) {
            // Wild mobs spend their earned points right away.
            if (wild) { distribute(mob,MobStatusRules.points(tag)); tag.putLong("points",0); }
            refresh(mob);
        }
    }
    private static void initializeIfNeeded(Mob mob) { if (!initialized(mob)) initialize(mob); }

    public static void onDeath(LivingDeathEvent event) {
        // Only wild victims that have not already paid out give experience; owned victims give
        // none.
        if (!(event.getEntity() instanceof Mob victim) || victim.level().isClientSide
                || !MobStatusConfig.ENABLED.get() || excluded(victim) || owner(victim) != null
                || data(victim).getBoolean("deathAwarded")) return;
        Entity killer = event.getSource().getEntity();
        if (!(killer instanceof ServerPlayer) && !(killer instanceof Mob)) return;
        if (killer == victim || killer.isAlliedTo(victim)) return;
        // The flag is set before any award, so the victim pays out at most once even if the death
        // event fires again.
        data(victim).putBoolean("deathAwarded", true);
        double ep = EnergyHelper.getBaseMaxEP(victim);
        double xp = MobStatusRules.killXp(base(victim, Attributes.MAX_HEALTH), ep, victim instanceof Enemy);
        // A mob killer takes the full amount; award returns early if it is a clone.
        if (killer instanceof Mob pet) { award(pet, xp); return; }
        ServerPlayer player = (ServerPlayer) killer;
        if (player.isSpectator()) return;
        double radius = MobStatusConfig.RANGE.get();
        // The inflated box is a cube, so the lambda also checks true distance: with radius 16, a
        // pet 12 blocks away along both x and z is in the box, but its squared distance 288
        // exceeds 256, so it is left out.
        List<Mob> pets = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(radius),
                mob -> !excluded(mob) && mob.isAlive() && player.getUUID().equals(owner(mob)) && player.distanceToSqr(mob) <= radius * radius);
        if (pets.isEmpty()) return;
        // The experience is split by MobStatusRules.sharedXp using the number of pets found, and
        // each pet receives the same share.
        double share = MobStatusRules.sharedXp(xp, MobStatusConfig.SHARE.get(), pets.size());
        for (Mob sharedPet : pets) award(sharedPet, share);
    }
}
