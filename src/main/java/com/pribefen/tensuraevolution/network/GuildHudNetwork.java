/*
 * Lets a client ask for live stats of its online guild mates and get them back in one reply, using
 * NeoForge payloads. The client sends an empty Request. The server throttles per player, collects
 * the viewer's guild members except the viewer, keeps only online ones, sorts them by name
 * case-insensitively, caps them at LIMIT and turns each into a Member row. It then answers with a
 * View, which the client hands to GuildHud.receive.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.client.GuildHud;
import com.pribefen.tensuraevolution.core.ExternalGuilds;
import com.pribefen.tensuraevolution.core.SocialModel;
import com.pribefen.tensuraevolution.core.SocialSavedData;
import com.pribefen.tensuraevolution.core.StatusData;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class GuildHudNetwork {
    /**
     * Caps both the number of rows in a View and the name length accepted when decoding.
     */
    private static final int LIMIT = 64;
    /**
     * Game tick of each player's last answered request; weak keys let entries go once a player
     * object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Long> last = new WeakHashMap<>();

    /**
     * Fields are written per member in this exact order, and the decoder below must read them in
     * the same order and with the same types.
     */
    static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((buf, view) -> {
        buf.writeVarInt(view.members().size());
        for (Member m : view.members()) {
            buf.writeUtf(m.name(), 64);
            buf.writeVarLong(m.level());
            buf.writeFloat(m.hp());
            buf.writeFloat(m.maxHp());
            buf.writeDouble(m.shp());
            buf.writeDouble(m.maxShp());
            buf.writeDouble(m.mp());
            buf.writeDouble(m.maxMp());
        }
    }, buf -> {
        int size = buf.readVarInt();
        // Rejects a negative or oversized count before allocating, so a bad packet cannot request
        // a huge list.
        if (size < 0 || size > LIMIT) throw new IllegalArgumentException("Invalid guild HUD size");
        ArrayList<Member> rows = new ArrayList<>(size);
        for (int n = 0; n < size; n++) rows.add(new Member(
                buf.readUtf(LIMIT), buf.readVarLong(), buf.readFloat(), buf.readFloat(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble()));
        return new View(rows);
    });

    /**
     * Takes membership from ExternalGuilds when that is active and from the saved social model
     * otherwise; a player without a guild gets an empty set, which yields an empty View.
     */
    private static Set<UUID> members(ServerPlayer viewer) {
        if (ExternalGuilds.active()) {
            ExternalGuilds.Group g = ExternalGuilds.group(viewer.server, viewer.getUUID());
            return g == null ? Set.of() : g.members().keySet();
        }
        SocialModel.Guild g = SocialSavedData.get(viewer.server).model.guild(viewer.getUUID());
        return g == null ? Set.of() : g.members();
    }

    /**
     * Current spiritual health and magicule come from the Tensura existence storage, and their
     * maxima come from attributes; health uses the player's own values.
     */
    private static Member member(ServerPlayer p) {
        IExistence energy = TensuraStorages.getExistenceFrom(p);
        return new Member(p.getGameProfile().getName(), StatusData.paid(p),
                p.getHealth(), p.getMaxHealth(), energy.getSpiritualHealth(),
                p.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH),
                energy.getMagicule(), p.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
    }

    public static void register(IEventBus bus) {
        bus.addListener((RegisterPayloadHandlersEvent e) -> {
            // Registrar version "1", marked optional so a peer lacking these payloads can still
            // connect.
            PayloadRegistrar reg = e.registrar("1").optional();
            reg.playToClient(View.ID, CODEC,
                    (View v, IPayloadContext ctx) -> GuildHud.receive(v));
            reg.playToServer(Request.ID, StreamCodec.unit(new Request()),
                    (Request request, IPayloadContext ctx) -> {
                        if (ctx.player() instanceof ServerPlayer viewer) {
                            long now = viewer.server.overworld().getGameTime();
                            // Answers at most once per 10 overworld ticks. The -20 default lets a
                            // first request pass. For example, a request at tick 100 is answered,
                            // one at 105 is dropped (5 < 10), and one at 110 is answered.
                            if (now - last.getOrDefault(viewer, -20L) < 10) return;
                            last.put(viewer, now);
                            PlayerList players = viewer.server.getPlayerList();
                            // Unknown or offline UUIDs resolve to null and are filtered out;
                            // sorting happens before limit, so the 64 kept are the first by name.
                            List<Member> rows = members(viewer).stream()
                                    .filter(id -> !id.equals(viewer.getUUID())).map(players::getPlayer)
                                    .filter(Objects::nonNull)
                                    .sorted(Comparator.comparing((ServerPlayer p) ->
                                            p.getGameProfile().getName(),
                                            String.CASE_INSENSITIVE_ORDER)).limit(LIMIT)
                                    .map(GuildHudNetwork::member).toList();
                            PacketDistributor.sendToPlayer(viewer, new View(rows));
                        }
                    });
        });
    }

    private GuildHudNetwork() {}

    public record Request() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> ID =
                new CustomPacketPayload.Type<>(ResourceLocation.parse("tensurarpg:guild_hud_request"));

        @Override
        public CustomPacketPayload.Type<Request> type() { return ID; }
    }

    public record View(List<Member> members) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<View> ID =
                new CustomPacketPayload.Type<>(ResourceLocation.parse("tensurarpg:guild_hud_view"));

        /**
         * Stores an unmodifiable copy, so later changes to the caller's list do not reach the
         * payload.
         */
        public View { members = List.copyOf(members); }

        @Override
        public CustomPacketPayload.Type<View> type() { return ID; }
    }

    public record Member(String name, long level, float hp, float maxHp, double shp,
                         double maxShp, double mp, double maxMp) {}
}
