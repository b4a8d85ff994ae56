/*
 * Carries ability-loadout editing between client and server over Architectury channels. The client
 * polls with request() or submits a numbered transaction with change(int, ...). On the game
 * thread, the server applies that transaction through change(ServerPlayer, ...) and records the
 * outcome per player. It then replies with send, which serializes the active preset, up to 32
 * presets of up to 16 slots, learned skills, gift state and refund state. The client receiver
 * validates that data and passes a Snapshot to LoadoutState.receive. The per-player maps persist
 * until forget is called.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.CharacterReset;
import com.pribefen.tensuraevolution.core.LoadoutCodec;
import com.pribefen.tensuraevolution.core.LoadoutRules;
import com.pribefen.tensuraevolution.core.LoadoutState;
import com.pribefen.tensuraevolution.core.MasteryGift;
import com.pribefen.tensuraevolution.core.SkillRefundSystem;
import com.pribefen.tensuraevolution.core.StatusSystem;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.network.c2s.RequestAbilityModeChangePacket;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.LoggerFactory;

public final class LoadoutNetwork {
    private static final ResourceLocation REQUEST = id("loadout_request_v4");
    private static final ResourceLocation CHANGE = id("loadout_change_v4");
    private static final ResourceLocation SYNC = id("loadout_state_v4");
    /**
     * Both maps are keyed by player UUID and are touched only inside queued server-thread tasks.
     * lastPoll holds the tick of the last answered poll; lastAction holds the last transaction's
     * outcome for replay.
     */
    private static final Map<UUID, Long> lastPoll = new HashMap<>();
    private static final Map<UUID, Result> lastAction = new HashMap<>();

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensurarpg", path);
    }

    public static void register() {
        NetworkManager.registerReceiver(NetworkManager.c2s(), REQUEST,
                (RegistryFriendlyByteBuf buf, NetworkManager.PacketContext ctx) ->
                        ctx.queue(() -> {
                            Player player = ctx.getPlayer();
                            if (player instanceof ServerPlayer p) {
                                long now = p.server.getTickCount();
                                Long old = lastPoll.get(p.getUUID());
                                // Answers a poll when none is recorded, when the tick count is
                                // lower than the stored one, or when at least 10 ticks have
                                // passed. For example, with a stored tick of 200, a poll at 205 is
                                // ignored and one at 210 is answered. The reply uses tx -1, so
                                // send skips the manasCore sync.
                                if (old == null || now < old || now - old >= 10) {
                                    lastPoll.put(p.getUUID(), now);
                                    send(p, -1, "", true);
                                }
                            }
                        }));

        NetworkManager.registerReceiver(NetworkManager.c2s(), CHANGE,
                (RegistryFriendlyByteBuf buf, NetworkManager.PacketContext ctx) -> {
                    // Read on the network thread before queuing, in the same order the client-side
                    // change writes them.
                    int tx = buf.readVarInt(), action = buf.readVarInt(), preset = buf.readVarInt(),
                            slot = buf.readVarInt();
                    String skill = buf.readUtf(256), before = buf.readUtf(256);
                    ctx.queue(() -> {
                        Player player = ctx.getPlayer();
                        if (player instanceof ServerPlayer p) {
                            Result previous = lastAction.get(p.getUUID());
                            // A repeated transaction number resends the stored outcome without
                            // applying the action again, so a resent packet cannot double-apply.
                            if (previous != null && previous.transaction() == tx) {
                                send(p, tx, previous.notice(), previous.success());
                                return;
                            }
                            // Numbers below the last recorded one are refused; any higher number
                            // is processed.
                            if (previous != null && tx < previous.transaction()) {
                                send(p, tx, "ui.loadout.rejected", false);
                                return;
                            }
                            boolean ok = false;
                            // Any runtime failure or linkage error is logged, and the action is
                            // reported as failed.
                            try {
                                ok = change(p, action, preset, slot, skill, before);
                            } catch (RuntimeException | LinkageError e) {
                                LoggerFactory.getLogger(LoadoutNetwork.class)
                                        .warn("Loadout update failed for {}", p.getUUID(), e);
                            }
                            // On success, action 6 maps to the refund review notice, 7 to refund
                            // done, and anything else to the loadout update notice. On failure,
                            // actions 6 and above map to the refund rejection and lower ones to
                            // the loadout rejection.
                            String notice = ok
                                    ? action == 6 ? "ui.refund.review"
                                    : action == 7 ? "ui.refund.done" : "ui.loadout.updated"
                                    : action >= 6 ? "ui.refund.rejected" : "ui.loadout.rejected";
                            // Recorded before replying, so a retry of this tx replays the same
                            // notice and success flag.
                            lastAction.put(p.getUUID(), new Result(tx, ok, notice));
                            send(p, tx, notice, ok);
                        }
                    });
                });

        if (Platform.getEnvironment() == Env.CLIENT) {
            NetworkManager.registerReceiver(NetworkManager.s2c(), SYNC,
                    (RegistryFriendlyByteBuf b, NetworkManager.PacketContext ctx) -> {
                        int tx = b.readVarInt();
                        boolean success = b.readBoolean();
                        String notice = b.readUtf(256);
                        int activePreset = b.readVarInt();
                        int count = b.readVarInt();
                        // These bounds match the caps send applies when writing: at most 32
                        // presets and 16 slots each, and the active preset must index one of the
                        // presets sent.
                        if (count < 1 || count > 32 || activePreset < 0 || activePreset >= count)
                            throw new IllegalArgumentException("Invalid presets");
                        ArrayList<LoadoutState.Preset> presets = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            String name = b.readUtf(128);
                            int n = b.readVarInt();
                            if (n < 1 || n > 16)
                                throw new IllegalArgumentException("Invalid ability slots");
                            ArrayList<LoadoutState.Slot> slots = new ArrayList<>();
                            for (int k = 0; k < n; k++)
                                slots.add(new LoadoutState.Slot(b.readUtf(256), b.readVarInt()));
                            presets.add(new LoadoutState.Preset(name, List.copyOf(slots)));
                        }
                        List<LoadoutState.Learned> learned = LoadoutCodec.readLearned(b);
                        LoadoutState.Gift gift = LoadoutCodec.readGift(b);
                        LoadoutState.Refund refund = LoadoutCodec.readRefund(b);
                        // The snapshot is stamped with the local nanoTime at arrival and built
                        // only when a client player exists.
                        ctx.queue(() -> { if (ctx.getPlayer() != null)
                            LoadoutState.receive(new LoadoutState.Snapshot(ctx.getPlayer().getUUID(),
                                    activePreset, List.copyOf(presets), List.copyOf(learned), tx,
                                    notice, success, System.nanoTime(), gift, refund)); });
                    });
        } else NetworkManager.registerS2CPayloadType(SYNC);
    }

    /**
     * Gives the slot's skill registry name as text, or "" when the slot is empty; this form is
     * compared with the client's before value and written into sync packets.
     */
    private static String held(AbilitySlot slot) {
        return slot.getSkill() == null ? "" : slot.getSkill().getRegistryName().toString();
    }

    /**
     * Dispatches by action code: 6 previews a refund, 7 confirms it, 4 toggles a skill, 5 redeems
     * a mastery gift, 3 switches the active preset, 1 clears a slot, 2 cycles a slot's mode, and 0
     * falls through to assigning a skill. Changes go through the Tensura packet helpers, and the
     * result is read back from storage, so success means the state actually changed.
     */
    static boolean change(ServerPlayer p, int action, int preset, int slot, String skill, String before) {
        // Every action is refused while a character reset is pending, when the player is dead or a
        // spectator, or when the code is outside 0–7.
        if (CharacterReset.pending(p) || !p.isAlive() || p.isSpectator()
                || action < 0 || action > 7) return false;
        if (action == 6) return SkillRefundSystem.preview(p, skill);
        if (action == 7) return SkillRefundSystem.confirm(p, skill, before);
        if (action == 4) return toggle(p, skill, before);
        if (action == 5) return MasteryGift.redeem(p, skill, before);
        IAbility storage = TensuraStorages.getAbilityFrom(p);
        // The preset must exist, and the preset list must not exceed the 32 that send can sync.
        if (preset < 0 || preset >= storage.getPresets().size()
                || storage.getPresets().size() > 32) return false;
        if (action == 3) {
            // The helper is given preset + 1, so index 0 is passed as 1; success is judged by the
            // active preset afterwards.
            RequestAbilityModeChangePacket.changePresetPacket(preset + 1, false).changePreset(p);
            return storage.getActivePreset() == preset;
        }
        if (!LoadoutRules.bounds(preset, storage.getPresets().size(), slot,
                storage.getAbilitySlots(preset).size())) return false;
        // The edit is refused unless LoadoutRules.unchanged accepts the slot's current skill id
        // paired with the client's before value.
        if (!LoadoutRules.unchanged(held(storage.getAbilitySlot(preset, slot)), before)) return false;
        if (action == 1) {
            // Clearing assigns the "empty" id in the default namespace; success means the slot
            // then reads back with no skill.
            RequestAbilityModeChangePacket.changeAbilityPacket(slot, preset,
                    ResourceLocation.withDefaultNamespace("empty")).changeAbility(p);
            return storage.getAbilitySlot(preset, slot).getSkill() == null;
        }
        if (action == 2) {
            AbilitySlot current = storage.getAbilitySlot(preset, slot);
            if (current.getSkill() == null) return false;
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(p)
                    .getSkill(current.getSkill().getRegistryName()).orElse(null);
            // Mode cycling needs a held skill that the player owns and that passes
            // LoadoutRules.learned; success means the mode number differs afterwards.
            if (instance == null || !LoadoutRules.learned(instance.getMastery())) return false;
            int old = current.getMode();
            RequestAbilityModeChangePacket.changeModePacket(slot, preset, true).changeMode(p);
            return storage.getAbilitySlot(preset, slot).getMode() != old;
        }
        // An unparsable id fails here instead of reaching the skill lookup.
        ResourceLocation id = ResourceLocation.tryParse(skill);
        if (id == null) return false;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(p).getSkill(id).orElse(null);
        if (instance == null || !LoadoutRules.learned(instance.getMastery())) return false;
        if (instance.getSkill() instanceof TensuraSkill ts) {
            if (!ts.canBeSlotted(instance, p, 0)) return false;
        }
        RequestAbilityModeChangePacket.changeAbilityPacket(slot, preset, id).changeAbility(p);
        // Success only if the slot now holds exactly the requested id.
        return id.toString().equals(held(storage.getAbilitySlot(preset, slot)));
    }

    /**
     * reviewed is the client's before string; LoadoutRules.toggleAllowed gets it along with
     * mastery and the instance's own toggle and interaction checks. The instance is looked up
     * again afterwards, and only a flipped toggle state counts as success.
     */
    private static boolean toggle(ServerPlayer p, String skill, String reviewed) {
        ResourceLocation id = ResourceLocation.tryParse(skill);
        if (id == null) return false;
        SkillStorage skills = SkillAPI.getSkillsFrom(p);
        ManasSkillInstance instance = skills.getSkill(id).orElse(null);
        if (instance == null) return false;
        boolean was = instance.isToggled();
        if (!LoadoutRules.toggleAllowed(instance.getMastery(), instance.canBeToggled(p),
                instance.canInteractSkill(p), was, reviewed)) return false;
        RequestAbilityModeChangePacket.toggleAbilityPacket(id).toggleAbility(p);
        ManasSkillInstance updated = skills.getSkill(id).orElse(null);
        return updated != null && updated.isToggled() != was;
    }

    /**
     * This helper and the two below turn any runtime exception or linkage error from a skill's
     * checks into false, so one failing skill only marks that row as unavailable instead of
     * aborting the whole sync.
     */
    private static boolean slottable(ManasSkillInstance instance, ServerPlayer player) {
        try {
            return !(instance.getSkill() instanceof TensuraSkill skill)
                    || skill.canBeSlotted(instance, player, 0);
        } catch (RuntimeException | LinkageError incompatibleMetadata) {
            return false;
        }
    }

    private static boolean toggleable(ManasSkillInstance instance, ServerPlayer player) {
        try {
            return instance.canBeToggled(player);
        } catch (RuntimeException | LinkageError incompatibleMetadata) {
            return false;
        }
    }

    private static boolean interactable(ManasSkillInstance instance, ServerPlayer player) {
        try {
            return instance.canInteractSkill(player);
        } catch (RuntimeException | LinkageError incompatibleMetadata) {
            return false;
        }
    }

    public static void request() { NetworkManager.sendToServer(REQUEST, buffer()); }

    public static void change(int tx, int action, int preset, int slot, String skill,
                              String before) {
        RegistryFriendlyByteBuf b = buffer();
        b.writeVarInt(tx);
        b.writeVarInt(action);
        b.writeVarInt(preset);
        b.writeVarInt(slot);
        b.writeUtf(skill, 256);
        b.writeUtf(before, 256);
        NetworkManager.sendToServer(CHANGE, b);
    }

    /**
     * Uses the client's registry access, so request and the client-side change build packets this
     * way only on the client.
     */
    private static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(),
                NetworkManagerImpl.getClientRegistryAccess());
    }

    /**
     * Clears throttle, replay and refund state for the player. Until this runs, that player's
     * transaction numbers below the stored one keep being rejected.
     */
    public static void forget(ServerPlayer p) {
        lastPoll.remove(p.getUUID());
        lastAction.remove(p.getUUID());
        SkillRefundSystem.forget(p);
    }

    /**
     * Refreshes status unless a reset is pending, and pushes a manasCore storage sync only after a
     * successful numbered transaction.
     */
    public static void send(ServerPlayer p, int tx, String notice, boolean success) {
        if (!CharacterReset.pending(p)) StatusSystem.update(p);
        if (tx >= 0 && success) ((StorageHolder) p).manasCore$sync(p);
        RegistryFriendlyByteBuf b = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), p.registryAccess());
        b.writeVarInt(tx);
        b.writeBoolean(success);
        b.writeUtf(notice, 256);

        IAbility abilities = TensuraStorages.getAbilityFrom(p);
        b.writeVarInt(abilities.getActivePreset());
        // Caps presets at 32 and slots at 16, matching the limits the client receiver enforces.
        int count = Math.min(32, abilities.getPresets().size());
        b.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            String name = abilities.getPresetName(i);
            b.writeUtf(name == null ? "" : name, 128);
            List<AbilitySlot> slots = abilities.getAbilitySlots(i);
            int n = Math.min(16, slots.size());
            b.writeVarInt(n);
            for (int k = 0; k < n; k++) {
                b.writeUtf(held(slots.get(k)), 256);
                b.writeVarInt(slots.get(k).getMode());
            }
        }
        // Only skills that pass LoadoutRules.learned are listed, sorted by id text for a stable
        // order and capped at 4096.
        List<ManasSkillInstance> learned = SkillAPI.getSkillsFrom(p).getLearnedSkills().stream()
                .filter(i -> LoadoutRules.learned(i.getMastery()))
                .sorted(Comparator.comparing(i -> i.getSkillId().toString())).limit(4096).toList();
        List<LoadoutState.Learned> rows = learned.stream().map(i ->
                new LoadoutState.Learned(i.getSkillId().toString(), i.getMastery(),
                        i.getSkill().getMaxMastery(), slottable(i, p), i.isTemporarySkill(),
                        toggleable(i, p), i.isToggled(), interactable(i, p),
                        SkillRefundSystem.refundable(p, i))).toList();
        // Learned rows, gift and refund are written in the same order the client reads them
        // through LoadoutCodec.
        LoadoutCodec.writeLearned(b, rows);
        LoadoutCodec.writeGift(b, MasteryGift.snapshot(p));
        LoadoutCodec.writeRefund(b, SkillRefundSystem.snapshot(p));
        NetworkManager.sendToPlayer(p, SYNC, b);
    }

    private LoadoutNetwork() {}

    private record Result(int transaction, boolean success, String notice) {}
}
