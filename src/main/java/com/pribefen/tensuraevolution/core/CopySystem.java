/*
 * Manages temporary "echo" copies of other entities' skills, stored as sub-instances under a
 * copy-capable parent skill. Skills are first recorded in a per-entity analysis log through
 * predation, targeting or observation. Captured echoes carry tags for owner, source parent, mode,
 * expiry, power and cost. press, held and release route the parent's two extra modes to the
 * selected echo through invoke, and the in-memory HELD map links these calls for each entity. tick
 * cancels stale holds, expires invalid echoes every 20 ticks and prunes elapsed cooldown and jam
 * entries; damage scales echo-sourced hits by the stored power.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.network.CopyNetwork;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class CopySystem {
    /**
     * Keys into NBT. ANALYSES, COOLDOWNS, JAMS and GUARD live in an entity's persistent data;
     * SELECTED lives in a parent skill's tag. ANALYSES maps a skill id to the clock tick of its
     * analysis. COOLDOWNS and JAMS map an "id/mode" key to the tick when that entry ends. GUARD
     * holds one tick before which the entity cannot be stolen from.
     */
    public static final String ANALYSES = "TEA_CopyAnalyses";
    public static final String SELECTED = "TEA_CopySelected";
    public static final String COOLDOWNS = "TEA_CopyCooldowns";
    public static final String JAMS = "TEA_CopyJams";
    public static final String GUARD = "TEA_CopyJamGuard";
    /**
     * One in-progress hold: the parent that was pressed, the echo being played, the slot, the
     * echo's mode, and the hold-time cap fixed at press time.
     */
    private record Held(ManasSkillInstance parent, ManasSkillInstance echo, int slot, int mode, int limit) {
    }

    /** Solo en memoria: estas cargas nunca se persisten. */
    private static final Map<UUID, Held> HELD = new HashMap<>();

    private CopySystem() {
    }

    /**
     * The shared time base for every expiry, cooldown, jam and guard timestamp in this class. On a
     * server it reads overworld time so the values agree across dimensions. Without a server it
     * falls back to the entity's own level.
     */
    public static long clock(LivingEntity entity) {
        return entity.level().getServer() == null
                ? entity.level().getGameTime()
                : entity.level().getServer().overworld().getGameTime();
    }

    /**
     * A null instance counts as not an echo, so callers can pass optional instances straight in.
     */
    public static boolean echo(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean("TEA_Echo");
    }

    /**
     * A skill can host echoes only in shop mode, only if CopyRules accepts its id, and only if it
     * is not an echo itself. If it has an owning storage, that owner must also be controlled.
     */
    public static boolean source(ManasSkillInstance instance) {
        return ShopMode.enabled()
                && instance != null
                && CopyRules.source(instance.getSkillId())
                && !echo(instance)
                && (!instance.hasOwningStorage()
                || controlled(instance.getOwningStorage().getOwner()));
    }

    /**
     * Always false when shop mode is off. Otherwise true for players, and for mobs that
     * MobStatusSystem reports as having an owner.
     */
    public static boolean controlled(net.minecraft.world.entity.LivingEntity entity) {
        return ShopMode.enabled()
                && (entity instanceof net.minecraft.world.entity.player.Player
                || entity instanceof net.minecraft.world.entity.Mob mob
                && MobStatusSystem.owner(mob) != null);
    }

    /**
     * The final identity check requires this exact object to be the one registered for its id in
     * the entity's storage. A stale or replaced instance therefore fails even when its id matches.
     */
    public static boolean parentOwned(LivingEntity entity, ManasSkillInstance parent) {
        return entity.isAlive()
                && !entity.isRemoved()
                && parent != null
                && !parent.isTemporarySkill()
                && ShopAcquisition.owned(parent)
                && SkillAPI.getSkillsFrom(entity).getSkill(parent.getSkillId())
                .orElse(null) == parent;
    }

    /**
     * An echo is live only if it is tagged as an echo, not cancelled, owned by this living entity,
     * and not past TEA_EchoExpires according to CopyRules.live.
     */
    public static boolean valid(LivingEntity entity, ManasSkillInstance echo) {
        if (!echo(echo)
                || echo.getOrCreateTag().getBoolean("TEA_EchoCancelled")
                || !entity.isAlive()
                || entity.isRemoved()
                || !echo.getOrCreateTag().hasUUID("TEA_EchoOwner")
                || !entity.getUUID().equals(echo.getOrCreateTag().getUUID("TEA_EchoOwner"))
                || !CopyRules.live(clock(entity), echo.getOrCreateTag().getLong("TEA_EchoExpires"))) return false;
        // The parent's id is stored as a string. If it cannot be parsed, the echo counts as
        // orphaned and invalid.
        var parentId = net.minecraft.resources.ResourceLocation.tryParse(
                echo.getOrCreateTag().getString("TEA_EchoSource"));
        if (parentId == null) return false;
        var parent = SkillAPI.getSkillsFrom(entity).getSkill(parentId).orElse(null);
        // The echo must still be the very object registered under its skill in the owned parent's
        // sub-instances. A newer echo of the same skill makes older references invalid.
        return parentOwned(entity, parent) && parent.getSubInstances().get(echo.getSkill()) == echo;
    }

    /**
     * Index of the first copy mode. Standard skills and pride return 0, so copy modes replace
     * their own modes. Other skills append copy modes after their declared modes; with three
     * declared modes, the library is mode 3 and playback is mode 4.
     */
    public static int base(ManasSkillInstance instance) {
        return CopyRules.standard(instance.getSkillId())
                || "tensura:pride".equals(instance.getSkillId().toString())
                ? 0
                : instance.getSkill().getModes(instance);
    }

    /**
     * Adds the library and playback modes to a source skill's count. Three declared modes give 5,
     * while pride or a standard skill gives 2 regardless of declared. Non-source skills keep the
     * declared count.
     */
    public static int totalModes(ManasSkillInstance instance, int declared) {
        return source(instance)
                ? (CopyRules.standard(instance.getSkillId())
                || "tensura:pride".equals(instance.getSkillId().toString())
                ? 0 : declared) + 2
                : declared;
    }

    public static boolean manager(ManasSkillInstance instance, int mode) {
        return source(instance)
                && mode == base(instance);
    }

    public static boolean playback(ManasSkillInstance instance, int mode) {
        return source(instance)
                && mode == base(instance) + 1;
    }

    /**
     * Returns null for any mode that is not a copy mode, leaving naming to the caller.
     */
    public static Component modeName(ManasSkillInstance instance, int mode) {
        if (manager(instance, mode)) {
            return Component.translatable("skill.tensuraevolution.copy.library");
        }

        if (playback(instance, mode)) {
            // The playback label names the echo whose id matches SELECTED. It does not check
            // validity, so an expired echo that has not been swept yet is still named.
            var id = net.minecraft.resources.ResourceLocation.tryParse(
                    instance.getOrCreateTag().getString(SELECTED));
            var echo = id == null
                    ? null
                    : instance.getSubInstances().values().stream()
                    .filter(sub -> sub.getSkillId().equals(id) && echo(sub))
                    .findFirst()
                    .orElse(null);

            return echo == null
                    ? Component.translatable("skill.tensuraevolution.copy.use")
                    : Component.translatable(
                    "skill.tensuraevolution.copy.use_named",
                    echo.getSkill().getName());
        }

        return null;
    }

    /**
     * Lists which modes of a skill may be copied. The result is empty for forbidden or restricted
     * ids, for categories CopyRules rejects at this mastery or ultimate level, and for skills that
     * do not override onPressed.
     */
    public static List<Integer> modes(ManasSkill skill, boolean mastered, boolean ultimate) {
        var id = skill.getRegistryName();
        if (CopyRules.forbidden(id)
                || RestrictionRules.isRestricted(id)
                || !CopyRules.category(SkillCatalog.categoryOf(skill), mastered, ultimate)) return List.of();

        // getMethod resolves the public onPressed. If its declaring class is still ManasSkill, the
        // skill has no press behaviour to replay. A reflection failure is treated the same way.
        try {
            if (skill.getClass().getMethod(
                    "onPressed",
                    ManasSkillInstance.class,
                    LivingEntity.class,
                    int.class,
                    int.class).getDeclaringClass() == ManasSkill.class) return List.of();
        } catch (ReflectiveOperationException ignored) {
            return List.of();
        }

        var probe = skill.createDefaultInstance();
        var result = new ArrayList<Integer>();
        // Caps the scan at 64 modes so an unusual mode count cannot make the loop unbounded.
        int count = Math.min(64, skill.getModes(probe));
        for (int mode = 0; mode < count; mode++) {
            // Non-Tensura skills expose no mode ids, so each of their modes is judged under the
            // name "default".
            String name = skill instanceof TensuraSkill tensura
                    ? tensura.getModeId(probe, mode)
                    : "default";

            if (CopyRules.mode(name)) result.add(mode);
        }
        return List.copyOf(result);
    }

    /**
     * Copying requires that the entity does not already own the skill through the shop. An absent
     * skill, or one present but not shop-owned, passes. The mode must also be copyable at the
     * parent's mastery, and the ultimate flag comes from the parent's category.
     */
    public static boolean eligible(
            LivingEntity entity,
            ManasSkillInstance parent,
            ManasSkill skill,
            int mode) {
        return parentOwned(entity, parent)
                && SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .filter(shopOwned -> com.pribefen.tensuraevolution.core.ShopAcquisition.owned(shopOwned))
                .isEmpty()
                && modes(skill, parent.isMastered(entity), "ULTIMATE".equals(SkillCatalog.categoryOf(parent.getSkill()))).contains(mode);
    }

    /**
     * Only valid echoes are returned, sorted by id string so that listings keep a stable order.
     */
    public static List<ManasSkillInstance> copies(LivingEntity entity, ManasSkillInstance parent) {
        return parent.getSubInstances().values().stream()
                .filter(instance -> valid(entity, instance))
                .sorted(Comparator.comparing(instance -> instance.getSkillId().toString()))
                .toList();
    }

    /**
     * Non-echoes report a neutral cost of 1.0.
     */
    public static double cost(ManasSkillInstance echo) {
        return echo(echo) ? echo.getOrCreateTag().getDouble("TEA_EchoCost") : 1.0D;
    }

    /**
     * Caps live echoes across all parents. The cap is 3 if any owned source skill is mastered,
     * otherwise 1.
     */
    public static int globalCapacity(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(CopySystem::source)
                .anyMatch(skill -> com.pribefen.tensuraevolution.core.ShopAcquisition.owned(skill) && skill.isMastered(entity))
                ? 3
                : 1;
    }

    public static List<ManasSkillInstance> allCopies(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(CopySystem::source)
                .flatMap(parent -> copies(entity, parent).stream())
                .toList();
    }

    /**
     * Server-side only. Builds a new echo of skill in the given mode under parent and makes it the
     * selected copy. Returns false with a message when the skill is already copied or capacity is
     * reached.
     */
    public static boolean capture(
            LivingEntity entity,
            ManasSkillInstance parent,
            ManasSkill skill,
            int mode) {
        if (entity.level().isClientSide
                || !eligible(entity, parent, skill, mode)) return false;

        // Duplicates are checked across every parent by skill object, so one skill cannot be
        // echoed twice under different parents.
        var existing = allCopies(entity).stream()
                .filter(copy -> copy.getSkill() == skill)
                .findFirst()
                .orElse(null);

        if (existing != null && valid(entity, existing)) {
            message(entity, "already_copied");
            return false;
        }

        // Lapsed echoes are removed before counting, so they free their slot for this capture.
        expire(entity, parent);

        boolean mastered = parent.isMastered(entity);

        // Both caps apply: the global one, and a per-parent one that is fixed at 1 for creator.
        // For example, an entity with global capacity 1 and one live echo under any parent gets
        // "full".
        if (allCopies(entity).size() >= globalCapacity(entity)
                || copies(entity, parent).size()
                >= (parent.getSkillId().toString().equals("tensura:creator") ? 1 : CopyRules.capacity(mastered))) {
            message(entity, "full");
            return false;
        }

        // The echo starts with zero mastery. Its expiry is stored in ticks: a 60-second duration
        // captured at clock 1000 expires at 1000 + 60*20 = 2200.
        var echo = skill.createDefaultInstance();
        echo.setMastery(0.0D);
        echo.setRemoveTime(CopyRules.duration(mastered));

        var tag = echo.getOrCreateTag();
        tag.putBoolean("TEA_Echo", true);
        tag.putUUID("TEA_EchoOwner", entity.getUUID());
        tag.putString("TEA_EchoSource", parent.getSkillId().toString());
        tag.putInt("TEA_EchoMode", mode);
        tag.putLong("TEA_EchoExpires", clock(entity) + CopyRules.duration(mastered) * 20L);
        tag.putDouble("TEA_EchoPower", CopyRules.power(mastered));
        tag.putDouble("TEA_EchoCost", CopyRules.cost(mastered));

        // For Tensura skills, this learns the chosen mode on the echo so that it can be activated.
        if (skill instanceof TensuraSkill tensura) {
            tensura.learnMode(echo, entity, mode, 0.0D, true);
        }

        echo.setOwningStorage(SkillAPI.getSkillsFrom(entity));
        parent.addSubInstance(echo);
        // The new echo becomes the playback selection at once, and the parent gains mastery for
        // the capture.
        parent.getOrCreateTag().putString(SELECTED, skill.getRegistryName().toString());
        parent.addMasteryPoint(entity);
        parent.markDirty();

        message(entity, "captured", skill.getName(), CopyRules.duration(mastered));
        return true;
    }


    public static boolean analyzed(LivingEntity entity, ResourceLocation id) {
        return entity != null && entity.getPersistentData()
                .getCompound(ANALYSES).contains(id.toString());
    }

    /**
     * Records a skill id as analysed at the current tick. Returns true only when a new entry is
     * added. Forbidden, restricted, unregistered and already-recorded ids are refused, and the log
     * stops growing at 512 entries.
     */
    public static boolean analysis(LivingEntity entity, ResourceLocation id) {
        if (entity.level().isClientSide
                || CopyRules.forbidden(id)
                || RestrictionRules.isRestricted(id)) return false;
        var skill = SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return false;
        var data = entity.getPersistentData().getCompound(ANALYSES);
        if (data.contains(id.toString()) || data.size() >= 512) return false;
        data.putLong(id.toString(), clock(entity));
        // getCompound hands back a new empty compound when the key is missing, so the result is
        // written back to make the first entry stick.
        entity.getPersistentData().put(ANALYSES, data);
        message(entity, "analyzed", skill.getName());
        return true;
    }

    /**
     * Analyses skills of a consumed creature. Players, protected targets, excluded or owned mobs,
     * and tamed entities are skipped, as are types whose name contains "summon" or "clone".
     */
    public static void predation(
            LivingEntity entity,
            LivingEntity prey,
            ManasSkillInstance parent,
            boolean shift) {
        if (!parentOwned(entity, parent) || prey == entity
                || SocialCombat.protects(entity, prey)
                || prey instanceof Player
                || prey instanceof Mob mob
                && (MobStatusSystem.excluded(mob) || MobStatusSystem.owner(mob) != null)
                || prey instanceof OwnableEntity owned
                && owned.getOwnerUUID() != null) return;
        String type = prey.getType().toString().toLowerCase(Locale.ROOT);
        if (type.contains("summon")
                || type.contains("clone")) return;
        // Each entity type yields analyses only once per predator. The type is recorded only when
        // at least one new analysis happened, so a fruitless attempt can be repeated.
        String strain = BuiltInRegistries.ENTITY_TYPE.getKey(prey.getType()).toString();
        var used = entity.getPersistentData().getCompound("TEA_AnalyzedPrey");
        if (used.contains(strain)) return;
        var skills = new ArrayList<>(SkillAPI.getSkillsFrom(prey)
                .getLearnedSkills());
        // Shuffled with a seed drawn from the entity's random, so the first skill picked varies
        // between attempts.
        Collections.shuffle(skills, new Random(entity.getRandom().nextLong()));
        int analyzed = 0;
        for (var candidate : skills) {
            if (candidate.isTemporarySkill()
                    || candidate.isSubInstance()
                    || candidate.getMastery() < 0.0D
                    || CopyRules.forbidden(candidate.getSkillId())) continue;
            // Without shift, the loop stops after the first new analysis; with shift, it continues
            // up to 32. Each new analysis also tries to capture the skill's first copyable mode
            // while the parent has room, and capture repeats its own checks.
            if (analysis(entity, candidate.getSkillId())) {
                analyzed++;
                var completeModes = modes(candidate.getSkill(), parent.isMastered(entity), false);
                if (!completeModes.isEmpty() && copies(entity, parent).size() < CopyRules.capacity(parent.isMastered(entity))) {
                    capture(entity, parent, candidate.getSkill(), completeModes.getFirst());
                }
                if (!shift) break;
            }
            if (analyzed >= 32) break;
        }
        if (analyzed > 0) {
            used.putBoolean(strain, true);
            entity.getPersistentData().put("TEA_AnalyzedPrey", used);
        }
    }

    /**
     * Acts only while the current CopyCastContext belongs to this entity and holds a source parent
     * it owns. The analysis result is ignored, so a skill analysed earlier can still be captured
     * here.
     */
    public static boolean nativeAnalysis(LivingEntity entity, ManasSkillInstance proposed) {
        var source = CopyCastContext.instance();
        if (source == null
                || CopyCastContext.owner() != entity
                || !source(source)
                || !parentOwned(entity, source)) return false;
        analysis(entity, proposed.getSkillId());
        var modes = modes(proposed.getSkill(), source.isMastered(entity), false);
        return !modes.isEmpty()
                && capture(entity, source, proposed.getSkill(), modes.getFirst());
    }

    /**
     * The message shows in the action bar for server players; other entities receive nothing.
     */
    public static void message(LivingEntity entity, String key, Object... arguments) {
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.translatable("skill.tensuraevolution.copy." + key, arguments),
                    true);
        }
    }

    /**
     * Cooldown and jam key, for example "ns:skill/2" for mode 2.
     */
    private static String key(net.minecraft.resources.ResourceLocation id, int mode) {
        return id + "/" + mode;
    }

    /**
     * A missing key reads as 0, so only a stored end tick later than the clock counts as jammed.
     */
    public static boolean jammed(LivingEntity entity, net.minecraft.resources.ResourceLocation id, int mode) {
        return ShopMode.enabled() && entity.getPersistentData().getCompound(JAMS)
                .getLong(key(id, mode)) > clock(entity);
    }

    /**
     * Playback is blocked by the recorded cooldown for this id and mode. It is also blocked while
     * the entity's own genuine instance of the same skill is cooling down in that mode.
     */
    public static boolean cooldown(LivingEntity entity, ManasSkillInstance echo, int mode) {
        if (entity.getPersistentData().getCompound(COOLDOWNS).getLong(key(echo.getSkillId(), mode)) > clock(entity)) {
            return true;
        }

        return SkillAPI.getSkillsFrom(entity).getSkill(echo.getSkillId())
                .filter(skill -> skill != echo && skill.onCoolDown(mode))
                .isPresent();
    }

    /**
     * Ignored on the client, for uncontrolled entities, and for non-positive durations.
     */
    public static void recordCooldown(LivingEntity entity, ManasSkillInstance activated, int seconds, int mode) {
        if (entity == null || !controlled(entity)) return;
        if (entity.level().isClientSide || seconds <= 0) return;
        var data = entity.getPersistentData().getCompound(COOLDOWNS);
        String key = key(activated.getSkillId(), mode);

        // Conserva la mayor restricción: una copia no acorta el cooldown original.
        data.putLong(key, Math.max(data.getLong(key), clock(entity) + seconds * 20L));
        entity.getPersistentData().put(COOLDOWNS, data);

        // When an echo fires, the cooldown is also raised on the genuine skill, if the entity has
        // it. This only lengthens the cooldown: a 10-second echo cooldown leaves a genuine
        // 15-second cooldown untouched.
        if (echo(activated)) {
            SkillAPI.getSkillsFrom(entity).getSkill(activated.getSkillId())
                    .filter(skill -> skill != activated)
                    .ifPresent(skill -> { if (skill.getCoolDown(mode) < seconds) skill.setCoolDown(seconds, mode); });
        }
    }

    public static boolean authorized(LivingEntity entity, ManasSkillInstance echo) {
        return echo(echo)
                && valid(entity, echo)
                && !jammed(entity, echo.getSkillId(), echo.getOrCreateTag().getInt("TEA_EchoMode"));
    }

    /**
     * Releases any pending charge of the five element skills with true; other skills are left as
     * they are.
     */
    public static void interrupt(LivingEntity entity, ManasSkillInstance echo) {
        switch (echo.getSkillId().toString()) {
            case "tensurarpg:fire" -> FireSystem.releaseCharge(entity, true);
            case "tensurarpg:water" -> WaterSystem.releaseCharge(entity, true);
            case "tensurarpg:air" -> AirSystem.releaseCharge(entity, true);
            case "tensurarpg:earth" -> EarthSystem.releaseCharge(entity, true);
            case "tensurarpg:lightning" -> LightningSystem.releaseCharge(entity, true);
        }
    }
    /**
     * Returns true when the press was consumed as a copy action; false lets the parent handle the
     * mode itself.
     */
    public static boolean press(ManasSkillInstance parent, LivingEntity entity, int slot, int mode) {
        // The library mode, creator's mode 1 and pride's mode 0 first analyse the looked-at
        // target, then open the copy screen for a server player who owns the parent.
        if (manager(parent, mode)
                || source(parent) && "tensura:creator".equals(parent.getSkillId().toString()) && mode == 1
                || source(parent) && "tensura:pride".equals(parent.getSkillId().toString()) && mode == 0) {
            if (entity instanceof ServerPlayer player && parentOwned(entity, parent)) {
                analyzeTarget(entity, parent);
                CopyNetwork.open(player, parent.getSkillId());
            }
            return true;
        }

        // Usurper's modes 0 to 2 run usurp on the server only, and the press counts as handled on
        // both sides.
        if (source(parent) && "tensura:usurper".equals(parent.getSkillId().toString()) && mode < 3) {
            if (!entity.level().isClientSide) usurp(entity, parent, mode);
            return true;
        }

        if (!playback(parent, mode)) return false;
        if (entity.level().isClientSide) return true;

        var echo = selected(entity, parent);
        // An echo that is missing, invalid or cooling down still consumes the press, so the parent
        // does not act in its place.
        if (echo == null || cooldown(entity, echo, echo.getOrCreateTag().getInt("TEA_EchoMode"))) {
            message(entity, "unavailable");
            return true;
        }

        int echoMode = echo.getOrCreateTag().getInt("TEA_EchoMode");
        if (!echo.canActivateSkill(entity, echoMode)) return true;
        // Hold cap in ticks: the echo's maximum hold time, limited by the ticks left before
        // expiry, with a minimum of 1. A maximum of 200 with expiry 50 ticks away gives 50.
        HELD.put(entity.getUUID(), new Held(parent, echo, slot, echoMode, (int) Math.min(
                echo.getMaxHeldTime(entity),
                Math.max(1L, echo.getOrCreateTag().getLong("TEA_EchoExpires") - clock(entity)))));
        invoke(entity, echo, () -> {
            echo.getSkill().onPressed(echo, entity, slot, echoMode);
            return null;
        });
        parent.markDirty();
        return true;
    }

    /**
     * Resolves SELECTED to a currently valid echo under parent, or null.
     */
    public static ManasSkillInstance selected(LivingEntity entity, ManasSkillInstance parent) {
        var id = net.minecraft.resources.ResourceLocation.tryParse(
                parent.getOrCreateTag().getString(SELECTED));

        return id == null
                ? null
                : copies(entity, parent).stream()
                .filter(instance -> instance.getSkillId().equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * A minimal Skill whose inherited interact and activate checks are reused for arbitrary parent
     * instances. The Guard holder builds it lazily on first class use.
     */
    private static final class DefaultCaster extends Skill {
        DefaultCaster() { super(SkillType.UNIQUE); }
        @Override public net.minecraft.resources.ResourceLocation getRegistryName() { return net.minecraft.resources.ResourceLocation.parse("tensuraevolution:copy_guard"); }
        @Override public MutableComponent getName() { return Component.translatable("skill.tensuraevolution.copy.use"); }
    }
    private static final class Guard { static final DefaultCaster CASTER = new DefaultCaster(); }
    public static boolean standardInteract(LivingEntity entity, ManasSkillInstance instance) { return parentOwned(entity, instance) && !entity.isSpectator() && Guard.CASTER.canInteractSkill(instance, entity); }
    /**
     * Allows only modes 0 and 1, and also refuses a mode the entity has jammed.
     */
    public static boolean standardActivate(LivingEntity entity, ManasSkillInstance instance, int mode) { return standardInteract(entity, instance) && mode >= 0 && mode < 2 && Guard.CASTER.canActivateSkill(instance, entity, mode) && !jammed(entity, instance.getSkillId(), mode); }
    /**
     * Forwards hold ticks only while the stored hold matches this parent and its echo is still
     * valid. The echo receives the mode saved at press, not the mode passed in.
     */
    public static boolean held(ManasSkillInstance parent, LivingEntity entity, int ticks, int mode) {
        var held = HELD.get(entity.getUUID());
        return held != null
                && held.parent == parent
                && valid(entity, held.echo)
                && invoke(entity, held.echo,
                () -> held.echo.getSkill().onHeld(held.echo, entity, ticks, held.mode));
    }

    /**
     * The entry is removed before any checks, so a mismatched or expired hold is still dropped.
     */
    public static void release(ManasSkillInstance parent, LivingEntity entity, int ticks, int slot, int mode) {
        var held = HELD.remove(entity.getUUID());
        if (held == null
                || held.parent != parent
                || !valid(entity, held.echo)) return;
        invoke(entity, held.echo, () -> {
            held.echo.getSkill().onRelease(held.echo, entity, ticks, slot, held.mode);
            return null;
        });
    }

    /**
     * Runs an echo callback inside a CopyCastContext that is closed even if the callback throws.
     * Base max magicule and aura are captured first and restored in finally, so changes made by
     * the echo do not persist.
     */
    public static <T> T invoke(LivingEntity entity, ManasSkillInstance echo, Supplier<T> action) {
        var magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        var aura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        double magiculeBase = magicule == null ? 0.0D : magicule.getBaseValue();
        double auraBase = aura == null ? 0.0D : aura.getBaseValue();

        try (var ignored = CopyCastContext.open(entity, echo)) {
            return action.get();
        } finally {
            if (magicule != null
                    && magicule.getBaseValue() != magiculeBase) magicule.setBaseValue(magiculeBase);
            if (aura != null
                    && aura.getBaseValue() != auraBase) aura.setBaseValue(auraBase);
        }
    }

    /**
     * Removes echoes that are no longer valid from a copy of the list, which keeps iteration safe.
     * For pride it also strips non-echo sub-instances and the subSlots tag.
     */
    public static void expire(LivingEntity entity, ManasSkillInstance parent) {
        for (var instance : new ArrayList<>(parent.getSubInstances().values())) {
            if (echo(instance) && !valid(entity, instance)) {
                parent.removeSubInstance(instance.getSkill());
            }
            else if (!echo(instance) && "tensura:pride".equals(parent.getSkillId().toString())) {
                parent.removeSubInstance(instance.getSkill());
            }
        }
        if ("tensura:pride".equals(parent.getSkillId().toString())) parent.getOrCreateTag().remove("subSlots");
    }

    /**
     * Prefers the cap fixed for an active hold on this parent; otherwise computes it for the
     * selected echo, and returns 0 when none is selected.
     */
    public static int holdLimit(LivingEntity entity, ManasSkillInstance parent) {
        var held = HELD.get(entity.getUUID());
        if (held != null && held.parent == parent) return held.limit;
        var echo = selected(entity, parent);
        return echo == null ? 0 : (int) Math.min(echo.getMaxHeldTime(entity), Math.max(1L, echo.getOrCreateTag().getLong("TEA_EchoExpires") - clock(entity)));
    }

    /**
     * Cancela la copia sostenida, la marca como cancelada e interrumpe su carga.
     */
    public static void cancelHeld(LivingEntity entity) {
        // The cancelled flag makes valid() fail for that echo, so the next expire sweep removes
        // it.
        var held = HELD.remove(entity.getUUID());
        if (held == null) return;
        held.echo.getOrCreateTag().putBoolean("TEA_EchoCancelled", true);
        interrupt(entity, held.echo);
        held.parent.markDirty();
    }

    /**
     * Cancels any hold and removes every echo from copy parents. With shop mode off, parents are
     * matched by CopyRules alone. In shop mode, standard parents are also toggled off.
     */
    public static void clear(LivingEntity entity) {
        cancelHeld(entity);

        for (var parent : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (ShopMode.enabled() ? !source(parent) : !CopyRules.source(parent.getSkillId())) continue;
            if (ShopMode.enabled() && CopyRules.standard(parent.getSkillId())) parent.setToggled(false);

            for (var instance : new ArrayList<>(parent.getSubInstances().values())) {
                if (echo(instance)) parent.removeSubInstance(instance.getSkill());
            }

            parent.getOrCreateTag().remove(SELECTED);
            parent.markDirty();
        }
    }

    /**
     * Server-side only. Holds are rechecked every tick; expiry and pruning run once every 20 ticks
     * of the entity's own tick count.
     */
    public static void tick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide) return;

        var held = HELD.get(entity.getUUID());
        if (held != null && !valid(entity, held.echo)) cancelHeld(entity);

        if (entity.tickCount % 20 != 0) return;

        for (var parent : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (source(parent)) expire(entity, parent);
        }

        // Elimina entradas vencidas para evitar acumulación.
        for (var key : List.of(COOLDOWNS, JAMS)) {
            var data = entity.getPersistentData().getCompound(key);
            // Keys are copied first, because entries are removed during the loop.
            for (String entry : new HashSet<>(data.getAllKeys())) {
                if (data.getLong(entry) <= clock(entity)) data.remove(entry);
            }
            // The compound is dropped once empty, so later reads fall back to 0.
            if (data.isEmpty()) entity.getPersistentData().remove(key);
        }
    }


    /**
     * Analyses every real skill of the entity looked at within 8 blocks. Pride and creator parents
     * skip this, and analysis itself rejects forbidden or restricted ids.
     */
    public static void analyzeTarget(LivingEntity entity, ManasSkillInstance parent) {
        if (!parentOwned(entity, parent)
                || parent.getSkillId().toString().equals("tensura:pride")
                || parent.getSkillId().toString().equals("tensura:creator")) return;
        var prey = ObjectSelectionHelper.getTargetingEntity(entity, 8.0, false);
        if (prey == null
                || prey == entity
                || SocialCombat.protects(entity, prey)
                || prey instanceof Player
                || prey instanceof Mob mob
                && (MobStatusSystem.excluded(mob) || MobStatusSystem.owner(mob) != null)) return;
        for (var skill : SkillAPI.getSkillsFrom(prey).getLearnedSkills()) {
            if (skill.isTemporarySkill()
                    || skill.isSubInstance()
                    || skill.getMastery() < 0.0D) continue;
            analysis(entity, skill.getSkillId());
        }
    }

    /**
     * When the holder is hit by a Tensura ability, that exact ability mode is captured. Mode 0's
     * cooldown on the parent gates this, and each success sets it to 5.
     */
    public static void observed(ManasSkillInstance parent, LivingEntity entity, DamageSource source) {
        if (entity.level().isClientSide
                || !parentOwned(entity, parent)
                || parent.onCoolDown(0)
                || !(source instanceof TensuraDamageSource data)) return;

        var original = data.tensura$getAbilityInstance();
        if (original == null
                || echo(original)
                || original.isTemporarySkill()
                || CopyRules.forbidden(original.getSkillId())) return;

        // Captures only if the hitting mode is in the copyable list for this parent's mastery and
        // category.
        var completeModes = modes(original.getSkill(), parent.isMastered(entity), "ULTIMATE".equals(SkillCatalog.categoryOf(parent.getSkill())));
        if (completeModes.contains(data.tensura$getAbilityMode())
                && capture(entity, parent, original.getSkill(), data.tensura$getAbilityMode())) parent.setCoolDown(5, 0);
    }

    /**
     * Mode 1 copies a skill from the looked-at target, while modes 0 and 2 also steal it, and mode
     * 2 needs mastery. Creative players cannot be targeted.
     */
    public static void usurp(LivingEntity entity, ManasSkillInstance parent, int mode) {
        if (!parentOwned(entity, parent)
                || parent.onCoolDown(mode)
                || mode == 2 && !parent.isMastered(entity)) return;

        var target = ObjectSelectionHelper.getTargetingEntity(entity, 8.0, false);
        if (target == null
                || target == entity
                || SocialCombat.protects(entity, target)
                || target instanceof Player player
                && player.isCreative()) {
            message(entity, "no_target");
            return;
        }

        boolean mastered = parent.isMastered(entity);
        var copied = allCopies(entity);
        var candidates = new ArrayList<ManasSkillInstance>();
        // Candidates are the target's real skills that have a copyable mode and are not already
        // echoed by this entity.
        for (var candidate : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!candidate.isTemporarySkill()
                    && !candidate.isSubInstance()
                    && candidate.getMastery() >= 0.0D
                    && !modes(candidate.getSkill(), mastered, false).isEmpty()
                    && copied.stream().noneMatch(copy -> copy.getSkill() == candidate.getSkill())) {
                candidates.add(candidate);
            }
        }
        if (candidates.isEmpty()) {
            message(entity, "no_target");
            return;
        }

        boolean theft = mode != 1;
        // A target stolen from recently is shielded until its GUARD tick passes.
        if (theft && target.getPersistentData().getLong(GUARD) > clock(entity)) {
            message(entity, "protected");
            return;
        }
        if (copied.size() >= globalCapacity(entity)
                || copies(entity, parent).size() >= CopyRules.capacity(mastered)) {
            message(entity, "full");
            return;
        }

        // Mode 2 costs 5000 and other modes 1000, paid through FireSystem.pay; nothing happens if
        // payment fails.
        double cost = mode == 2 ? 5_000.0 : 1_000.0;
        if (!FireSystem.pay(entity, cost)) return;

        var source = candidates.get(entity.getRandom().nextInt(candidates.size()));
        var completeModes = modes(source.getSkill(), mastered, false);
        // A random candidate and a random copyable mode of it are picked; both lists are non-empty
        // here.
        int selected = completeModes.get(entity.getRandom().nextInt(completeModes.size()));

        if (!capture(entity, parent, source.getSkill(), selected)) return;

        // After a successful theft, the target's copied mode is jammed for theftDuration seconds
        // and the target is guarded for 900 ticks.
        if (theft) {
            var jams = target.getPersistentData().getCompound(JAMS);
            jams.putLong(key(source.getSkillId(), selected), clock(entity) + CopyRules.theftDuration(mastered) * 20L);
            target.getPersistentData().put(JAMS, jams);
            target.getPersistentData().putLong(GUARD, clock(entity) + 900L);
            message(target, "jammed", source.getSkill().getName(), CopyRules.theftDuration(mastered));
        }
        // The cooldown is set on the mode that was used: theftCooldown for theft, 30 for a plain
        // copy.
        parent.setCoolDown(theft ? CopyRules.theftCooldown(mastered) : 30, mode);
        parent.markDirty();
    }
    /**
     * Scales damage from echo-sourced abilities by TEA_EchoPower, so 10 damage at power 0.5
     * becomes 5. Non-echo and non-ability sources pass through unchanged.
     */
    public static void damage(LivingIncomingDamageEvent event) {
        if (!(event.getSource() instanceof TensuraDamageSource data)) return;
        var echo = data.tensura$getAbilityInstance();
        if (echo(echo)) event.setAmount((float) (event.getAmount() * echo.getOrCreateTag().getDouble("TEA_EchoPower")));
    }
}
