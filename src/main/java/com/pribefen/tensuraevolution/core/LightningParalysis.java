/*
 * Paralyses a target when a lightning unique skill deals positive damage to it on the server, at
 * most once per INTERVAL ticks per target. Timestamps sit in a weak map keyed by entity, so
 * entries for entities no longer referenced can be dropped.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.skill.LightningUniqueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class LightningParalysis {
    /**
     * The level is stored with the tick so that tick values are compared only within the same
     * level.
     */
    private record Stamp(ServerLevel world, long tick) {}
    private static final Map<LivingEntity, Stamp> last = new WeakHashMap<>();
    public static final int INTERVAL = 60;

    public static int duration(boolean mastered) { return mastered ? 10 : 8; }
    /**
     * A current tick below the stored one counts as ready; with INTERVAL 60, a hit at tick 100
     * blocks repeats until tick 160.
     */
    public static boolean ready(long now, long before) { return now < before || now - before >= INTERVAL; }

    public static void hit(LivingDamageEvent.Post event) {
        DamageSource source = event.getSource(); LivingEntity target = event.getEntity();
        if (!(target.level() instanceof ServerLevel level) || event.getNewDamage() <= 0.0F || !ElementalDamage.isUnique(source) || !(source instanceof TensuraDamageSource data)) return;
        ManasSkillInstance instance = data.tensura$getAbilityInstance();
        if (!(instance.getSkill() instanceof LightningUniqueSkill)) return;
        LivingEntity owner = FirePassive.attacker(source);
        // No paralysis without an attacker, on self-hits, on dead targets, or when SocialCombat
        // protects the target from the owner.
        if (owner == null || owner == target || !target.isAlive() || SocialCombat.protects(owner, target)) return;
        var stamp = last.get(target); long now = level.getGameTime();
        // A stamp from a different level is ignored, so a target that changed level can be
        // paralysed again at once.
        if (stamp != null && stamp.world == level && !ready(now, stamp.tick)) return;
        last.put(target, new Stamp(level, now));
        // Lasts 10 ticks when the owner has mastered the skill, otherwise 8, at amplifier 0, with
        // the owner passed as the effect's source.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), duration(instance.isMastered(owner)), 0), owner);
    }
    private LightningParalysis() {}
}
