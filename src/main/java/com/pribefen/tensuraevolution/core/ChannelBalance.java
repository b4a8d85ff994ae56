/*
 * Meters held use of the acceleration and cessation skills for server players, charging magicules
 * and enforcing durations and cooldowns. allow is meant to run on each tick the skill is held: it
 * opens a channel after checking cooldown and paying an initial cost, charges a pulse cost every
 * 20 ticks, and closes the channel on expiry, mode change, a held value of 0 after the start tick,
 * or a gap of more than 2 ticks between calls. All channel state lives in a compound stored inside
 * the skill instance's own tag. finish closes a channel, sets the cooldown and fires onRelease if
 * it is still pending. allowRelease consumes that pending flag, so a release happens at most once
 * per activation. tick and logout close channels that allow no longer sees.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class ChannelBalance {
    /**
     * The only skills tick and logout inspect.
     */
    private static final ResourceLocation[] IDS = {
            ResourceLocation.parse("trnightmare:acceleration"), ResourceLocation.parse("trnightmare:cessation")};
    private static final String KEY = "TensuraEvolutionChannel";
    private static final ResourceLocation SUPERHEAT = ResourceLocation.parse("trnightmare:acceleration_superheat");
    private static final ResourceLocation SCORCHING = ResourceLocation.parse("trnightmare:acceleration_scorching_flames");

    private ChannelBalance() {}

    /**
     * Overworld time gives every timestamp one clock, whatever dimension the player is in.
     */
    private static long time(ServerPlayer p) { return p.getServer().overworld().getGameTime(); }
    /**
     * Type 10 is the NBT compound type; a missing entry, or one of another type, is replaced by an
     * empty compound. Writes go into the instance's tag, so callers call markDirty to persist
     * them.
     */
    private static CompoundTag state(ManasSkillInstance skill) {
        CompoundTag root = skill.getOrCreateTag();
        if (!root.contains(KEY, 10)) root.put(KEY, new CompoundTag());
        return root.getCompound(KEY);
    }

    /**
     * Non-players and skills without a profile are never limited; a TensuraSkill that is not in
     * the player's slot is always refused.
     */
    public static boolean allow(ManasSkillInstance instance, LivingEntity entity, int held, int mode) {
        if (!(entity instanceof ServerPlayer p)) return true;
        if (instance.getSkill() instanceof TensuraSkill skill && !skill.isInSlot(p, instance)) return false;
        String id = instance.getSkill().getRegistryName().toString();
        boolean mastered = instance.isMastered(p);
        ChannelRules.Profile profile = ChannelRules.profile(id, mode, mastered);
        if (profile == null) return true;
        long now = time(p);
        CompoundTag tag = state(instance);
        // A stale channel is closed before anything else; the cooldown that finish sets usually
        // makes the restart below fail its cooldown check.
        if (tag.getBoolean("active") && (tag.getInt("mode") != mode || now - tag.getLong("last") > 2 || (held == 0 && now > tag.getLong("start")))) {
            finish(instance, p);
        }
        if (!tag.getBoolean("active")) {
            if (now < tag.getLong("until")) {
                // Remaining seconds round up: 21 ticks left gives (21+19)/20 = 2.
                message(p, "Skill em recarga: " + ((tag.getLong("until")-now+19)/20) + "s");
                return false;
            }
            // Example for acceleration mode 0 with 10,000 max magicules: max(40, 100) = 100, or 75
            // when mastered, times the configured scale.
            double cost = ChannelRules.cost(EnergyHelper.getMaxMagicule(p), profile.initialFloor(), profile.initialFraction(), mastered, ChannelConfig.MP_COST_SCALE.get());
            if (!pay(p, cost)) {
                message(p, "Magicules insuficientes para ativar a skill.");
                return false;
            }
            // Duration and cooldown are stored at start, so mastery changes mid-channel do not
            // alter them.
            tag.putBoolean("release_pending", true);
            tag.putBoolean("active", true);
            tag.putLong("start", now);
            tag.putLong("pulse", now);
            tag.putInt("mode", mode);
            tag.putInt("duration", profile.durationTicks());
            tag.putInt("cooldown", profile.cooldownSeconds());
            instance.markDirty();
        }
        // Checked on every call, including the start tick; returning false ends the hold for the
        // caller.
        if (ChannelRules.expired(now, tag.getLong("start"), tag.getInt("duration"))) { finish(instance, p); return false; }
        // Acceleration mode 2 has a zero pulse floor and fraction, so its pulses cost 0 and pay
        // always succeeds.
        if (now - tag.getLong("pulse") >= 20) {
            double cost = ChannelRules.cost(EnergyHelper.getMaxMagicule(p), profile.pulseFloor(), profile.pulseFraction(), mastered, ChannelConfig.MP_COST_SCALE.get());
            if (!pay(p, cost)) { finish(instance, p); message(p, "Skill interrompida: magicules insuficientes."); return false; }
            tag.putLong("pulse", now); instance.markDirty();
        }
        // Only successful calls refresh "last", which the 2-tick staleness checks measure from.
        tag.putLong("last", now);
        return true;
    }

    /**
     * Creative players and zero costs pay nothing. An unaffordable cost, including the infinite
     * cost ChannelRules returns for bad inputs, fails without charging anything.
     */
    private static boolean pay(ServerPlayer p, double cost) {
        if (p.isCreative() || cost == 0) return true;
        IExistence ep = TensuraStorages.getExistenceFrom(p);
        if (ep == null || !ChannelRules.affordable(ep.getMagicule(), cost)) return false;
        ep.setMagicule(Math.max(0, ep.getMagicule() - cost));
        ep.markDirty();
        return true;
    }

    /**
     * Non-players always pass; for a player only the first call after an activation returns true.
     */
    public static boolean allowRelease(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer)) return true;
        CompoundTag tag = state(instance);
        if (!tag.getBoolean("release_pending")) return false;
        tag.putBoolean("release_pending", false);
        instance.markDirty();
        return true;
    }

    /**
     * Does nothing to a channel that is not active, but still syncs cooldowns, which logout relies
     * on. Cooldown end times are only extended, never shortened, and the held ticks passed to
     * onRelease are clamped to 0..duration.
     */
    public static void finish(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer p)) return;
        CompoundTag tag = state(instance);
        long now = time(p);
        if (tag.getBoolean("active")) {
            tag.putBoolean("active", false);
            tag.putLong("until", Math.max(tag.getLong("until"), now + tag.getInt("cooldown") * 20L));
            instance.markDirty();
            if (tag.getBoolean("release_pending")) {
                instance.onRelease(p, (int) Math.min(tag.getInt("duration"), Math.max(0, now - tag.getLong("start"))), 0, tag.getInt("mode"));
            }
        }
        // Remaining seconds round up and become 0 once the cooldown has passed.
        int seconds = (int) Math.max(0, (tag.getLong("until") - now + 19) / 20);
        int nativeSeconds = seconds;
        // The longest native cooldown of any mode can lengthen the channel cooldown, and the end
        // time is then pushed out to match.
        for (int mode = 0; mode < instance.getModes(); mode++) nativeSeconds = Math.max(nativeSeconds, instance.getCoolDown(mode));
        if (nativeSeconds > seconds) {
            seconds = nativeSeconds;
            tag.putLong("until", now + seconds * 20L);
            instance.markDirty();
        }
        // Each mode's native cooldown is raised to the shared value, never lowered.
        for (int mode = 0; mode < instance.getModes(); mode++) if (seconds > instance.getCoolDown(mode)) instance.setCoolDown(seconds, mode);
        if ("trnightmare:acceleration".equals(instance.getSkill().getRegistryName().toString())) clearSuperheat(p);
    }

    private static void clearSuperheat(ServerPlayer p) {
        AttributeInstance attr = p.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (attr != null) attr.removeModifier(SUPERHEAT);
    }

    /**
     * Closes channels whose hold stopped without another allow call. The superheat modifier is
     * kept only while acceleration is active in mode 2 and is removed when the skill is missing.
     * An existing scorching flames modifier is set to 0.50 if mastered or 0.25 otherwise; a
     * missing one is not added.
     */
    public static void tick(ServerPlayer p) {
        long now = time(p);
        for (ResourceLocation id : IDS) {
            var found = SkillAPI.getSkillsFrom(p).getSkill(id);
            if (found.isEmpty()) {
                if (id.getPath().equals("acceleration")) clearSuperheat(p);
                continue;
            }
            ManasSkillInstance instance = found.get();
            CompoundTag tag = state(instance);
            if (tag.getBoolean("active") && now - tag.getLong("last") > 2) finish(instance, p);
            if (id.getPath().equals("acceleration")) {
                if (!tag.getBoolean("active") || tag.getInt("mode") != 2) clearSuperheat(p);
                AttributeInstance attr = p.getAttribute(TensuraAttributes.FLAME_BOOST);
                if (attr != null && attr.getModifier(SCORCHING) != null) {
                    double value = instance.isMastered(p) ? 0.50D : 0.25D;
                    if (attr.getModifier(SCORCHING).amount() != value) attr.addOrReplacePermanentModifier(new AttributeModifier(SCORCHING, value, AttributeModifier.Operation.ADD_VALUE));
                }
            }
        }
    }

    /**
     * Clearing release_pending after finish keeps allowRelease from passing for a channel that
     * logout already ended.
     */
    public static void logout(ServerPlayer p) {
        for (ResourceLocation id : IDS) SkillAPI.getSkillsFrom(p).getSkill(id).ifPresent(s -> { finish(s,p); state(s).putBoolean("release_pending", false); s.markDirty(); });
        clearSuperheat(p);
    }
    /**
     * Shows at most one action-bar message per 20 ticks, using a timestamp in the player's
     * persistent data; a stored time in the future counts as expired.
     */
    private static void message(ServerPlayer p, String message) {
        long now = time(p); CompoundTag tag = p.getPersistentData(); String key = "TensuraEvolutionChannelMessage";
        if (!tag.contains(key) || now < tag.getLong(key) || now - tag.getLong(key) >= 20) { p.displayClientMessage(LocalizedText.component(message), true); tag.putLong(key, now); }
    }
}
