/*
 * Builds a snapshot of a server player's possible race evolutions and carries it to the client
 * over two channels. The client calls request with an empty body, and the server's receiver
 * throttles each player by server tick before send runs inspect and write. inspect gathers up to
 * BRANCHES targets with their progress, requirements, minimum magicule and aura gains, and
 * attribute changes, and turns failures or hit caps into incomplete flags instead of throwing. On
 * the client, read rebuilds the snapshot with every count and operation range-checked and hands it
 * to RaceEvolutionState on the main thread. The requests map is shared across calls, and forget
 * removes a player's entry from it.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.RaceAttributePreview;
import com.pribefen.tensuraevolution.core.RaceEvolutionState;
import com.pribefen.tensuraevolution.core.UiText;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class RaceEvolutionNetwork {
    private static final ResourceLocation REQUEST = id("race_preview_request_v2");
    private static final ResourceLocation SYNC = id("race_preview_v2");
    /**
     * Last accepted request tick per player UUID; it is touched only inside tasks queued by the
     * receiver, and entries leave it only through forget.
     */
    private static final Map<UUID, Long> requests = new HashMap<>();
    /**
     * Caps for branches per snapshot and for requirements and gains per branch; inspect trims to
     * them, and write and read reject larger counts.
     */
    public static final int BRANCHES = 16, REQUIREMENTS = 16, GAINS = 32;
    /**
     * TEXT bounds ids and gain names, PAYLOAD bounds the bytes read accepts, JSON bounds one
     * component's JSON, and SNAPSHOT_JSON is the character total shared by all text in one
     * snapshot.
     */
    private static final int TEXT = 256, PAYLOAD = 262_144, JSON = 2_048, SNAPSHOT_JSON = 32_000;

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("tensuraevolution", path); }

    public static void register() {
        // The body runs through ctx.queue on the main thread, so the requests map and inspect are
        // never touched from the network thread.
        NetworkManager.registerReceiver(NetworkManager.c2s(), REQUEST, (buf, ctx) -> ctx.queue(() -> {
            Player player = ctx.getPlayer();
            if (!(player instanceof ServerPlayer serverPlayer)) return;
            long now = serverPlayer.server.getTickCount(), previous;
            // Ignore requests arriving within 10 ticks of the last accepted one.
            if (requests.containsKey(serverPlayer.getUUID()) && (previous = requests.get(serverPlayer.getUUID())) <= now && now - previous < 10) return;
            // Only accepted requests move the mark: with a mark at tick 100, a request at 105 is
            // dropped without updating it, and one at 110 is accepted and becomes the new mark. A
            // stored tick above now does not block.
            requests.put(serverPlayer.getUUID(), now);
            send(serverPlayer);
        }));
        // The SYNC receiver exists only on the client; a server only registers the payload type so
        // that sendToPlayer can use the channel.
        if (Platform.getEnvironment() == Env.CLIENT) NetworkManager.registerReceiver(NetworkManager.s2c(), SYNC, (buf, ctx) -> {
            // The buffer is decoded here, outside the queued task, and only the finished snapshot
            // crosses to the main thread.
            RaceEvolutionState.Snapshot snapshot = read(buf, ctx.getPlayer().getUUID());
            ctx.queue(() -> RaceEvolutionState.receive(snapshot));
        });
        else NetworkManager.registerS2CPayloadType(SYNC);
    }

    /**
     * The body is empty; the server's receiver reads nothing from it.
     */
    public static void request() {
        NetworkManager.sendToServer(REQUEST, new RegistryFriendlyByteBuf(Unpooled.buffer(),
                NetworkManagerImpl.getClientRegistryAccess()));
    }
    public static void forget(ServerPlayer player) { requests.remove(player.getUUID()); }

    public static RaceEvolutionState.Snapshot inspect(ServerPlayer player) {
        ArrayList<RaceEvolutionState.Branch> branches = new ArrayList<>();
        Component raceName = UiText.tr("ui.race.none");
        boolean truncated = false;
        String raceId = "";

        try {
            ManasRaceInstance instance = RaceAPI.getRaceFrom(player).getRace().orElse(null);
            // A player without a race gets a snapshot with no branches, not marked incomplete,
            // built with the constructor that takes no race id.
            if (instance == null) return new RaceEvolutionState.Snapshot(player.getUUID(), raceName, List.of(), false);
            raceId = instance.getRaceId().toString();
            raceName = instance.getDisplayName().copy();
            ManasRace current = instance.getRace();
            List<ManasRace> targets = instance.getNextEvolutions(player);
            // Only the first BRANCHES targets in list order are kept; anything beyond marks the
            // whole snapshot incomplete.
            truncated = targets.size() > BRANCHES;

            for (ManasRace target : targets.stream().limit(BRANCHES).toList()) {
                List<RaceEvolutionState.Requirement> requirements = new ArrayList<>();
                List<RaceEvolutionState.Gain> gains = new ArrayList<>();
                boolean branchTruncated = false;
                double progress = 0, magicule = 0, aura = 0;

                // Evolution progress arrives as a percentage, so 45 becomes 0.45 before
                // RaceEvolutionState.progress; a failure leaves 0 and flags the branch.
                try { progress = RaceEvolutionState.progress(instance.getEvolutionProgress(player, target) / 100d); }
                catch (RuntimeException | LinkageError ex) { branchTruncated = true; }

                try {
                    if (target instanceof TensuraRace tensuraRace) {
                        Map<EvolutionRequirement, Float> requirementMap = tensuraRace.getEvolutionRequirements(instance, player);
                        branchTruncated |= requirementMap.size() > REQUIREMENTS;
                        // Requirements are limited to the first REQUIREMENTS in map order, then
                        // sorted by their JSON so the list order does not depend on map iteration.
                        for (EvolutionRequirement requirement : requirementMap.keySet().stream().limit(REQUIREMENTS).toList()) {
                            try { requirements.add(new RaceEvolutionState.Requirement(requirement.getRequirementComponent(instance, player).copy(), RaceEvolutionState.progress(requirement.getProgress(instance, player)))); }
                            catch (RuntimeException | LinkageError ex) { branchTruncated = true; }
                        }
                        requirements.sort(Comparator.comparing(r -> Component.Serializer.toJson(r.text(), player.registryAccess())));

                        AttributeInstance maxMagicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
                        AttributeInstance maxAura = player.getAttribute(TensuraAttributes.MAX_AURA);
                        // Each gain comes from RaceEvolutionState.minimumGain applied to the
                        // player's current base value and the target's minimum base.
                        magicule = RaceEvolutionState.minimumGain(maxMagicule.getBaseValue(), tensuraRace.getMinBaseMagicule());
                        aura = RaceEvolutionState.minimumGain(maxAura.getBaseValue(), tensuraRace.getMinBaseAura());
                    } else branchTruncated = true;
                } catch (RuntimeException | LinkageError ex) { branchTruncated = true; }

                try {
                    Map<Holder<Attribute>, ManasRace.AttributeTemplate> currentModifiers = current.getAttributeModifiers();
                    Map<Holder<Attribute>, ManasRace.AttributeTemplate> targetModifiers = target.getAttributeModifiers();
                    // Keys are the union of both races' modifiers plus four attributes that are
                    // always considered, even when neither race modifies them.
                    HashSet<Holder<Attribute>> keys = new HashSet<>(currentModifiers.keySet());
                    keys.addAll(targetModifiers.keySet());
                    keys.add(Attributes.MAX_HEALTH);
                    keys.add(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                    keys.add(TensuraAttributes.MAX_MAGICULE);
                    keys.add(TensuraAttributes.MAX_AURA);

                    // Sorting by RaceAttributePreview.priority, then by description id, makes gain
                    // order deterministic, so keys sorted last are the ones dropped when the GAINS
                    // cap is reached.
                    for (Holder<Attribute> key : keys.stream().sorted(Comparator
                            .comparingInt((Holder<Attribute> h) -> RaceAttributePreview.priority(h.value().getDescriptionId()))
                            .thenComparing(h -> h.value().getDescriptionId())).toList()) {
                        try {
                            ManasRace.AttributeTemplate previous = currentModifiers.get(key);
                            ManasRace.AttributeTemplate upcoming = targetModifiers.get(key);
                            double beforeAmount = previous == null ? 0 : previous.amount(), afterAmount = upcoming == null ? 0 : upcoming.amount();
                            // With no current modifier, the before operation copies the target's,
                            // so a new modifier differs only in amount. For example, target adds 5
                            // with operation 1 and current has none: before is 0 with operation 1,
                            // after is 5 with operation 1; with neither present, both are 0.
                            int beforeOperation = previous == null ? upcoming == null ? 0 : upcoming.operation().id() : previous.operation().id();
                            int afterOperation = upcoming == null ? beforeOperation : upcoming.operation().id();
                            AttributeInstance attribute = player.getAttribute(key);
                            // An attribute the player lacks is skipped, and the branch is flagged
                            // only when its modifier would actually change.
                            if (attribute == null) {
                                if (beforeAmount != afterAmount || beforeOperation != afterOperation) branchTruncated = true;
                                continue;
                            }
                            boolean mirrorsRace = target instanceof TensuraRace && PossessionSkill.getStatList().contains(key);
                            // The target's minimum base applies only to magicule and aura; NaN
                            // marks every other attribute as having no minimum.
                            double minimum = target instanceof TensuraRace && key.equals(TensuraAttributes.MAX_MAGICULE)
                                    ? ((TensuraRace) target).getMinBaseMagicule()
                                    : target instanceof TensuraRace && key.equals(TensuraAttributes.MAX_AURA)
                                    ? ((TensuraRace) target).getMinBaseAura() : Double.NaN;
                            double projected = RaceAttributePreview.value(attribute, previous, upcoming, mirrorsRace, minimum);
                            // A gain is listed when the modifier differs, when the projection
                            // moves the value by 1e-9 or more (a NaN projection also counts), or
                            // always for max health and spiritual health.
                            boolean changed = beforeAmount != afterAmount || beforeOperation != afterOperation
                                    || !(Math.abs(projected - attribute.getValue()) < 1.0e-9)
                                    || key.equals(Attributes.MAX_HEALTH) || key.equals(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                            if (changed) {
                                // Reaching GAINS stops the scan, so the remaining keys are never
                                // examined.
                                if (gains.size() >= GAINS) { branchTruncated = true; break; }
                                gains.add(new RaceEvolutionState.Gain(key.value().getDescriptionId(), beforeAmount, beforeOperation,
                                        afterAmount, afterOperation, attribute.getValue(), projected));
                            }
                        } catch (RuntimeException | LinkageError ex) { branchTruncated = true; }
                    }
                } catch (RuntimeException | LinkageError ex) { branchTruncated = true; }

                branches.add(new RaceEvolutionState.Branch(target.getRegistryName().toString(), target.getName().copy(), progress,
                        List.copyOf(requirements), List.copyOf(gains), magicule, aura, branchTruncated));
            }
        } catch (RuntimeException | LinkageError ex) { truncated = true; }
        return new RaceEvolutionState.Snapshot(player.getUUID(), raceName, List.copyOf(branches), truncated, raceId);
    }

    /**
     * Writes a component as JSON. If it exceeds JSON or the remaining budget, a placeholder is
     * written instead and the budget is marked partial. The written length is always deducted, so
     * the budget can drop below zero; after that every later text becomes the placeholder. For
     * example, with 100 characters left, a 150-character JSON is replaced.
     */
    private static void text(RegistryFriendlyByteBuf buf, Component value, TextBudget budget) {
        String json = Component.Serializer.toJson(value, buf.registryAccess());
        if (json.length() > JSON || json.length() > budget.remaining) {
            json = Component.Serializer.toJson(UiText.tr("ui.race.native_detail"), buf.registryAccess());
            budget.partial = true;
        }
        budget.remaining -= json.length();
        buf.writeUtf(json, JSON);
    }
    /**
     * Reverse of the writer; JSON that parses to null is rejected rather than producing a null
     * component.
     */
    private static Component text(RegistryFriendlyByteBuf buf) {
        MutableComponent value = Component.Serializer.fromJson(buf.readUtf(JSON), buf.registryAccess());
        if (value == null) throw new IllegalArgumentException("Missing component");
        return value;
    }
    /**
     * Field order here must match read exactly: race, race id, branch count, then each branch's
     * fields, then the snapshot flag. Over-cap lists throw before they are written.
     */
    public static void write(RegistryFriendlyByteBuf buf, RaceEvolutionState.Snapshot snapshot) {
        if (snapshot.branches().size() > BRANCHES) throw new IllegalArgumentException("Too many branches");
        TextBudget budget = new TextBudget();
        text(buf, snapshot.race(), budget);
        buf.writeUtf(snapshot.raceId(), TEXT);
        buf.writeVarInt(snapshot.branches().size());
        for (RaceEvolutionState.Branch branch : snapshot.branches()) {
            buf.writeUtf(branch.id(), TEXT);
            text(buf, branch.name(), budget);
            buf.writeDouble(branch.progress());
            if (branch.requirements().size() > REQUIREMENTS || branch.gains().size() > GAINS) throw new IllegalArgumentException("Too many details");
            buf.writeVarInt(branch.requirements().size());
            for (RaceEvolutionState.Requirement requirement : branch.requirements()) { text(buf, requirement.text(), budget); buf.writeDouble(requirement.progress()); }
            buf.writeVarInt(branch.gains().size());
            for (RaceEvolutionState.Gain gain : branch.gains()) {
                String name = gain.name();
                // Gain names draw on the same budget but are written as raw strings, so the
                // placeholder is a translation key rather than JSON.
                if (name.length() > TEXT || name.length() > budget.remaining) { name = "tensuraevolution.ui.race.native_detail"; budget.partial = true; }
                else budget.remaining -= name.length();
                buf.writeUtf(name, TEXT); buf.writeDouble(gain.before()); buf.writeVarInt(gain.beforeOperation());
                buf.writeDouble(gain.after()); buf.writeVarInt(gain.afterOperation()); buf.writeDouble(gain.current()); buf.writeDouble(gain.projected());
            }
            buf.writeDouble(branch.magiculeGain()); buf.writeDouble(branch.auraGain());
            // budget.partial accumulates across branches, so once any text is replaced, this
            // branch and every later one are flagged incomplete.
            buf.writeBoolean(branch.incomplete() || budget.partial);
        }
        buf.writeBoolean(snapshot.incomplete() || budget.partial);
    }
    /**
     * Rejects negative or over-cap counts from the peer before any list is filled.
     */
    private static int count(RegistryFriendlyByteBuf buf, int maximum) { int value = buf.readVarInt(); if (value < 0 || value > maximum) throw new IllegalArgumentException("Invalid evolution count"); return value; }
    /**
     * Only operation ids 0 to 2 are accepted.
     */
    private static int operation(RegistryFriendlyByteBuf buf) { int value = buf.readVarInt(); if (value < 0 || value > 2) throw new IllegalArgumentException("Invalid attribute operation"); return value; }
    public static RaceEvolutionState.Snapshot read(RegistryFriendlyByteBuf buf, UUID player) {
        // The size check covers the whole remaining buffer before anything is decoded.
        if (buf.readableBytes() > PAYLOAD) throw new IllegalArgumentException("Evolution preview too large");
        Component race = text(buf);
        String raceId = buf.readUtf(TEXT);
        int branches = count(buf, BRANCHES);
        ArrayList<RaceEvolutionState.Branch> result = new ArrayList<>();
        for (int i = 0; i < branches; i++) {
            String id = buf.readUtf(TEXT); Component name = text(buf); double progress = RaceEvolutionState.progress(buf.readDouble());
            int requirementCount = count(buf, REQUIREMENTS); ArrayList<RaceEvolutionState.Requirement> requirements = new ArrayList<>();
            for (int j = 0; j < requirementCount; j++) requirements.add(new RaceEvolutionState.Requirement(text(buf), RaceEvolutionState.progress(buf.readDouble())));
            int gainCount = count(buf, GAINS); ArrayList<RaceEvolutionState.Gain> gains = new ArrayList<>();
            // Java evaluates arguments left to right, so these reads follow write's order: name,
            // before, before operation, after, after operation, current, projected.
            for (int j = 0; j < gainCount; j++) gains.add(new RaceEvolutionState.Gain(buf.readUtf(TEXT), buf.readDouble(), operation(buf), buf.readDouble(), operation(buf), buf.readDouble(), buf.readDouble()));
            result.add(new RaceEvolutionState.Branch(id, name, progress, List.copyOf(requirements), List.copyOf(gains),
                    Math.max(0, buf.readDouble()), Math.max(0, buf.readDouble()), buf.readBoolean()));
        }
        return new RaceEvolutionState.Snapshot(player, race, List.copyOf(result), buf.readBoolean(), raceId);
    }
    public static void send(ServerPlayer player) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        write(buf, inspect(player)); NetworkManager.sendToPlayer(player, SYNC, buf);
    }

    // Shared character budget for all serialized text in one snapshot.
    private static final class TextBudget { int remaining = SNAPSHOT_JSON; boolean partial; }
    private RaceEvolutionNetwork() {}
}
