/*
 * Serves the pet status menu. The client sends view, attribute-allocation, command and role
 * packets, and every reply is a full status snapshot on the SYNC channel that echoes the client's
 * transaction number. find gates all four on the status config switch and menu access, and
 * prepares the mob's status data on success. Views are limited to one per 5 ticks through
 * lastRequest. Commands and role changes share the 5-tick lastCommand limit, and allocations have
 * no time limit here.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.BerkPetCombat;
import com.pribefen.tensuraevolution.core.CompanionRole;
import com.pribefen.tensuraevolution.core.MobMenuAccess;
import com.pribefen.tensuraevolution.core.MobStatusConfig;
import com.pribefen.tensuraevolution.core.MobStatusRules;
import com.pribefen.tensuraevolution.core.MobStatusState;
import com.pribefen.tensuraevolution.core.MobStatusSystem;
import com.pribefen.tensuraevolution.core.NativePetCommands;
import com.pribefen.tensuraevolution.core.PetOrders;
import com.pribefen.tensuraevolution.core.StatusRules;
import com.pribefen.tensuraevolution.core.UniversalNaming;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class MobStatusNetwork {
    private static final ResourceLocation REQUEST = id("mob_status_request");
    private static final ResourceLocation ALLOCATE = id("mob_status_allocate");
    private static final ResourceLocation SYNC = id("mob_status_state_v2");
    private static final ResourceLocation COMMAND = id("pet_command_v1");
    private static final ResourceLocation ROLE = id("pet_role_v1");
    /**
     * Holds the last accepted command or role change per player, in game ticks; only a request
     * that passes every check writes it.
     */
    private static final WeakHashMap<ServerPlayer, Long> lastCommand = new WeakHashMap<>();
    private static final WeakHashMap<ServerPlayer, Long> lastRequest = new WeakHashMap<>();
    private MobStatusNetwork() {
    }

    public static void register() {
        // A view request within 5 ticks of the last accepted one gets no reply at all. Otherwise
        // the snapshot carries transaction -1 and no notice.
        NetworkManager.registerReceiver(NetworkManager.c2s(), REQUEST, (buffer, context) -> {
            int entityId = buffer.readVarInt();
            UUID mobId = buffer.readUUID();
            context.queue(() -> {
                if (!(context.getPlayer() instanceof ServerPlayer player)) return;
                long now = player.serverLevel().getGameTime();
                // Default lies far in the past without letting now - previous overflow.
                long previous = lastRequest.getOrDefault(player, -4611686018427387904L);
                // A rejected request does not refresh the stored time, and a time earlier than the
                // stored one is accepted.
                if (now >= previous && now - previous < 5) return;
                lastRequest.put(player, now);
                sync(player, find(player, entityId, mobId), mobId, -1, "");
            });
        });
        NetworkManager.registerReceiver(NetworkManager.c2s(), ALLOCATE, (buffer, context) -> {
            int entityId = buffer.readVarInt();
            UUID mobId = buffer.readUUID();
            long expected = buffer.readLong();
            int transaction = buffer.readVarInt();
            // The reader expects exactly StatusRules.COUNT varints, so allocate() must be given an
            // array of that length or the rest of the packet is misread.
            int[] delta = new int[StatusRules.COUNT];
            for (int i = 0; i < delta.length; i++) delta[i] = buffer.readVarInt();
            context.queue(() -> {
                if (!(context.getPlayer() instanceof ServerPlayer player)) return;
                Mob mob = find(player, entityId, mobId);
                // With no mob the allocation is never attempted, and the rejection notice is sent.
                boolean applied = mob != null && MobStatusSystem.allocate(player, mob, mobId, expected, delta);
                sync(player, mob, mobId, transaction, applied ? "Atributos confirmados." : "Distribuição rejeitada. Confira dono, distância e pontos.");
            });
        });
        NetworkManager.registerReceiver(NetworkManager.c2s(), COMMAND, (buffer, context) -> {
            int entityId = buffer.readVarInt();
            UUID mobId = buffer.readUUID();
            int order = buffer.readVarInt();
            int transaction = buffer.readVarInt();
            context.queue(() -> {
                if (!(context.getPlayer() instanceof ServerPlayer player)) return;
                Mob mob = find(player, entityId, mobId);
                long now = player.serverLevel().getGameTime();
                long previous = lastCommand.getOrDefault(player, -4611686018427387904L);
                // When the mob supports native pet commands, orders below 3 also need
                // canOrderMovement. The throttle test comes last, and the time is stored only when
                // every check passes, so rejected commands never use up the 5-tick window. A
                // command that then throws still keeps its timestamp.
                boolean applied = PetOrders.valid(order) && mob != null && UniversalNaming.controllable(mob)
                        && player.getUUID().equals(MobStatusSystem.owner(mob)) && !player.isSpectator()
                        && (order >= 3 || !NativePetCommands.supports(mob) || NativePetCommands.canOrderMovement(mob))
                        && (now < previous || now - previous >= 5);
                if (applied) {
                    lastCommand.put(player, now);
                    try {
                        UniversalNaming.command(mob, PetOrders.COMMANDS[order]);
                    } catch (RuntimeException | LinkageError error) {
                        org.slf4j.LoggerFactory.getLogger(MobStatusNetwork.class).warn("Native pet command failed for {}", mobId, error);
                        applied = false;
                    }
                }
                // LABELS is indexed only when applied is true, which requires PetOrders.valid to
                // accept the order.
                String notice = applied ? "Comando: " + PetOrders.LABELS[order] : "Comando rejeitado. Confira dono, distância e se o pet está montado.";
                // An extra hint is appended when order 5 succeeds on a mob that BerkPetCombat
                // manages and whose current order reads 2.
                if (applied && order == 5 && BerkPetCombat.managed(mob) && UniversalNaming.order(mob) == 2)
                    notice += ". Ainda sentado: use Seguindo ou Vagando para procurar alvos.";
                sync(player, mob, mobId, transaction, notice);
            });
        });
        NetworkManager.registerReceiver(NetworkManager.c2s(), ROLE, (buffer, context) -> {
            int entityId = buffer.readVarInt();
            UUID mobId = buffer.readUUID();
            CompanionRole role = buffer.readEnum(CompanionRole.class);
            int transaction = buffer.readVarInt();
            context.queue(() -> {
                if (!(context.getPlayer() instanceof ServerPlayer player)) return;
                Mob mob = find(player, entityId, mobId);
                // Same owner, control and 5-tick limits as pet commands.
                long now = player.serverLevel().getGameTime();
                long previous = lastCommand.getOrDefault(player, -4611686018427387904L);
                boolean applied = mob != null && UniversalNaming.controllable(mob)
                        && player.getUUID().equals(MobStatusSystem.owner(mob)) && !player.isSpectator()
                        && (now < previous || now - previous >= 5);
                if (applied) {
                    lastCommand.put(player, now);
                    role.apply(mob);
                }
                // On success the notice is a key built from the role id rather than literal text.
                sync(player, mob, mobId, transaction, applied ? "ui.pet.role." + role.id() : "Comando rejeitado. Confira dono, distância e se o pet está montado.");
            });
        });
        if (Platform.getEnvironment() == Env.CLIENT) NetworkManager.registerReceiver(NetworkManager.s2c(), SYNC, (buffer, context) -> {
            MobStatusState.Snapshot snapshot = MobStatusState.read(buffer);
            context.queue(() -> MobStatusState.receive(snapshot));
        });
        else NetworkManager.registerS2CPayloadType(SYNC);
    }

    private static Mob find(ServerPlayer player, int entityId, UUID mobId) {
        // Returns null when the status system is disabled in config, the id is not a Mob, or the
        // player lacks menu access. Otherwise it initializes the status data if needed and claims
        // the mob.
        if (!MobStatusConfig.ENABLED.get() || !(player.serverLevel().getEntity(entityId) instanceof Mob mob) || !MobMenuAccess.canAccess(player, mob, mobId)) return null;
        if (!MobStatusSystem.initialized(mob)) MobStatusSystem.initialize(mob);
        MobStatusSystem.claim(mob);
        return mob;
    }

    /**
     * Outgoing client packets use the client's registry access.
     */
    private static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), NetworkManagerImpl.getClientRegistryAccess());
    }

    /**
     * Write order matches the REQUEST reader.
     */
    public static void request(int entityId, UUID mobId) {
        RegistryFriendlyByteBuf buffer = buffer();
        buffer.writeVarInt(entityId);
        buffer.writeUUID(mobId);
        NetworkManager.sendToServer(REQUEST, buffer);
    }

    /**
     * Write order matches the COMMAND reader: entity, mob, order, transaction.
     */
    public static void command(int entityId, UUID mobId, int order, int transaction) {
        RegistryFriendlyByteBuf buffer = buffer();
        buffer.writeVarInt(entityId);
        buffer.writeUUID(mobId);
        buffer.writeVarInt(order);
        buffer.writeVarInt(transaction);
        NetworkManager.sendToServer(COMMAND, buffer);
    }

    /**
     * Write order matches the ROLE reader, with the role written as an enum.
     */
    public static void role(int entityId, UUID mobId, CompanionRole role, int transaction) {
        RegistryFriendlyByteBuf buffer = buffer();
        buffer.writeVarInt(entityId);
        buffer.writeUUID(mobId);
        buffer.writeEnum(role);
        buffer.writeVarInt(transaction);
        NetworkManager.sendToServer(ROLE, buffer);
    }

    /**
     * expected and transaction come before the deltas, one varint per element, matching the
     * ALLOCATE reader.
     */
    public static void allocate(int entityId, UUID mobId, long expected, int transaction, int[] delta) {
        RegistryFriendlyByteBuf buffer = buffer();
        buffer.writeVarInt(entityId);
        buffer.writeUUID(mobId);
        buffer.writeLong(expected);
        buffer.writeVarInt(transaction);
        for (int value : delta) buffer.writeVarInt(value);
        NetworkManager.sendToServer(ALLOCATE, buffer);
    }

    /**
     * A mob marked excluded is reported invalid with the clone notice, and a missing mob gets the
     * out-of-range notice. The caller's notice therefore reaches the client only for a valid mob.
     * An excluded mob still sends its real name.
     */
    private static void sync(ServerPlayer player, Mob mob, UUID mobId, int transaction, String notice) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        boolean excluded = mob != null && MobStatusSystem.excluded(mob);
        boolean valid = mob != null && !excluded;
        // For an invalid mob an empty tag is used, so earned and revision read 0, level is 0, and
        // order and behavior are sent as -1.
        CompoundTag data = valid ? MobStatusSystem.data(mob) : new CompoundTag();
        String name = mob != null ? mob.getName().getString() : "Mob indisponível";
        // Control is granted only to the owner when not spectating. The threshold is asked for
        // earned plus one, clamped at zero: with 3 earned, StatusRules.threshold receives 4 with
        // the configured first-XP and growth values.
        MobStatusState.write(buffer, new MobStatusState.Snapshot(mobId, valid, name,
                valid && player.getUUID().equals(MobStatusSystem.owner(mob)) && !player.isSpectator(),
                valid ? MobStatusRules.level(data) : 0,
                Math.max(0L, data.getLong("earned")), MobStatusRules.xp(data),
                StatusRules.threshold(Math.max(0L, data.getLong("earned")) + 1, MobStatusConfig.FIRST_XP.get(), MobStatusConfig.GROWTH.get()),
                MobStatusConfig.PET_POINTS.get(), MobStatusRules.points(data),
                MobStatusRules.stats(data),
                valid ? MobStatusSystem.supported(mob) : 0, valid ? mob.getHealth() : 0F,
                valid ? mob.getMaxHealth() : 0F, data.getLong("revision"), transaction,
                excluded ? "Clones não recebem níveis nem pontos de atributos e não podem ser evoluídos."
                        : !valid ? "Mob indisponível: alcance de 80 blocos. Veja-o novamente para reabrir o acesso." : notice,
                valid && UniversalNaming.controllable(mob), valid ? UniversalNaming.order(mob) : -1, valid ? UniversalNaming.behavior(mob) : -1,
                valid ? CompanionRole.of(mob) : CompanionRole.BALANCED));
        NetworkManager.sendToPlayer(player, SYNC, buffer);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensuraevolution", path);
    }
}
