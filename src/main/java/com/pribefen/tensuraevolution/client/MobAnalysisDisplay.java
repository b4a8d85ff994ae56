/*
 * Shows mob analysis levels on the client. Every tenth call to tick, it picks a mob under the
 * crosshair, or one found by the targeting helper, and sends an analysis request. The level method
 * reads cached results back from MobAnalysisState and adds them to name tags through the
 * registered listener and to names through analysisName. The cache is cleared when the level
 * changes, when analysis turns inactive, or when clear is called.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.MobAnalysisRules;
import com.pribefen.tensuraevolution.core.MobAnalysisState;
import com.pribefen.tensuraevolution.network.MobAnalysisNetwork;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.entity.PartEntity;

public final class MobAnalysisDisplay {
    /**
     * Last client level seen by tick; a mismatch means the cached results belong to another world.
     */
    private static ClientLevel world;
    /**
     * Countdown to the next request; it is set to 9 after each request.
     */
    private static int cooldown;

    private MobAnalysisDisplay() {}

    public static void register() { NeoForge.EVENT_BUS.addListener(MobAnalysisDisplay::nameTag); }

    private static boolean active(Minecraft mc) {
        if (mc.player == null || mc.level == null || mc.options.hideGui) return false;
        ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(mc.player);
        return data != null && MobAnalysisRules.active(
                mc.player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL),
                mc.player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE), data.getAnalysisMode());
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != world) { MobAnalysisState.clear(); world = mc.level; cooldown = 0; }
        if (!active(mc)) { MobAnalysisState.clear(); cooldown = 0; return; }
        // Post-decrement: from 9, the next nine calls return early and the tenth sends a request.
        // While a screen is open the countdown isn't touched.
        if (mc.screen != null || cooldown-- > 0) return;
        cooldown = 9;
        Entity target = mc.hitResult instanceof EntityHitResult hit ? hit.getEntity() : null;
        // Multipart entities resolve to a part, so the request must name the parent mob.
        if (target instanceof PartEntity<?> part) target = part.getParent();
        if (!(target instanceof Mob)) {
            target = ObjectSelectionHelper.getTargetingEntity(mc.player,
                    mc.player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE), false, true);
        }
        if (target instanceof Mob mob && mob.isAlive() && mc.player.hasLineOfSight(mob))
            MobAnalysisNetwork.request(mob);
    }

    /**
     * Returns 0 unless the cached level for this mob in the current dimension is positive and the
     * rules still allow it at the current squared distance and line of sight.
     */
    private static long level(Mob mob) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level != mob.level()) return 0L;
        long value = MobAnalysisState.level(mob.getUUID(), mob.getId(),
                mc.level.dimension().location(), MobAnalysisState.now());
        if (value <= 0L || !active(mc) || !mob.isAlive() || mob.isInvisibleTo(mc.player)) return 0L;
        return MobAnalysisRules.allowed(mc.player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL),
                mc.player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE),
                TensuraStorages.getPlayerDataFrom(mc.player).getAnalysisMode(),
                mc.player.distanceToSqr(mob), true, mc.player.hasLineOfSight(mob)) ? value : 0L;
    }

    public static Component analysisName(Component original, LivingEntity entity) {
        long value = entity instanceof Mob mob ? level(mob) : 0L;
        return value <= 0L ? original : original.copy().append(
                Component.translatable("tensuraevolution.mob.analysis_level", value));
    }

    private static void nameTag(RenderNameTagEvent event) {
        // Leaves tags that another listener has forbidden; only allowed or undecided tags are
        // extended.
        if (!(event.getEntity() instanceof Mob mob) || event.canRender() == TriState.FALSE) return;
        long value = level(mob);
        if (value <= 0L) return;
        event.setContent(event.getContent().copy().append(Component.translatable("tensuraevolution.mob.analysis_level", value)));
        // Forces rendering so the level shows even where the name would otherwise be hidden.
        event.setCanRender(TriState.TRUE);
    }

    /**
     * Setting world to null makes the next tick treat the current level as new.
     */
    public static void clear() { MobAnalysisState.clear(); world = null; cooldown = 0; }
}
