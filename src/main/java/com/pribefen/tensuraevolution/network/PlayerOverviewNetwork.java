/*
 * Exchanges a per-player overview snapshot between client and server. The client calls request(),
 * which sends an empty packet, and the server handler answers at most once per 10 server ticks per
 * player by calling send(). send() writes health, spiritual health, magicule, aura and EP figures,
 * soul points, alignment, and the player's attributes with their modifiers into one buffer. The
 * client receiver reads the fields back in the same order, enforces the same count limits, and
 * passes a Snapshot to PlayerOverviewState on the main thread. register() must run on both sides
 * before either packet is used.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.EpBreakdown;
import com.pribefen.tensuraevolution.core.PlayerOverviewState;
import com.pribefen.tensuraevolution.core.SkillPointSystem;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.netty.buffer.Unpooled;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public final class PlayerOverviewNetwork {
   private static final ResourceLocation REQUEST = id("player_overview_request_v1");
   private static final ResourceLocation SYNC = id("player_overview_v1");
   /**
    * Server tick of each player's last accepted request, keyed by UUID. It is written only inside
    * queued tasks, and an entry stays until forget removes it.
    */
   private static final Map<UUID, Long> lastRequest = new HashMap<>();

   private static ResourceLocation id(String path) {
      return ResourceLocation.fromNamespaceAndPath("tensuraevolution", path);
   }

   private PlayerOverviewNetwork() {}

   public static void register() {
      NetworkManager.registerReceiver(NetworkManager.c2s(), REQUEST, (buf, ctx) -> ctx.queue(() -> {
         Player player = ctx.getPlayer();
         if (player instanceof ServerPlayer sp) {
            long now = sp.server.getTickCount();
            Long previous = lastRequest.get(sp.getUUID());
            // The request is accepted on the first call, when the tick counter has gone backwards,
            // or when at least 10 ticks have passed. For example, with previous 100, a request at
            // 105 is dropped and one at 110 is answered.
            if (previous == null || now < previous || now - previous >= 10L) {
               lastRequest.put(sp.getUUID(), now);
               send(sp);
            }
         }
      }));
      // On the client a reader is registered; on other environments only the SYNC payload type is
      // registered, so the server can send it.
      if (Platform.getEnvironment() == Env.CLIENT) {
         NetworkManager.registerReceiver(NetworkManager.s2c(), SYNC, (buf, ctx) -> {
            // The order must match the values array in send: index 11 becomes the Snapshot's last
            // argument, and index 12 is read to keep the buffer aligned.
            double[] values = new double[13];
            for (int i = 0; i < values.length; i++) values[i] = buf.readDouble();
            int souls = buf.readVarInt();
            int alignment = buf.readVarInt();
            int count = buf.readVarInt();
            // These limits mirror send's caps of 256 attributes and 64 modifiers per attribute,
            // and strings are read with a 256-character limit. A bad count fails before any list
            // grows.
            if (count < 0 || count > 256) throw new IllegalArgumentException("Invalid attribute count");
            ArrayList<PlayerOverviewState.Attribute> entries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
               String attributeId = buf.readUtf(256);
               String name = buf.readUtf(256);
               double base = buf.readDouble();
               double value = buf.readDouble();
               int modifierCount = buf.readVarInt();
               if (modifierCount < 0 || modifierCount > 64) throw new IllegalArgumentException("Invalid modifier count");
               ArrayList<PlayerOverviewState.Modifier> modifiers = new ArrayList<>();
               for (int j = 0; j < modifierCount; j++) {
                  modifiers.add(new PlayerOverviewState.Modifier(buf.readUtf(256), buf.readDouble(), buf.readVarInt()));
               }
               entries.add(new PlayerOverviewState.Attribute(attributeId, name, base, value, List.copyOf(modifiers)));
            }
            // The buffer is read here, before queuing; only the finished arrays and lists cross
            // into the main-thread task.
            ctx.queue(() -> {
               // If no local player exists yet, the snapshot is dropped.
               if (ctx.getPlayer() == null) return;
               PlayerOverviewState.receive(new PlayerOverviewState.Snapshot(
                  ctx.getPlayer().getUUID(), values[0], values[1], values[2], values[3],
                  values[4], values[5], values[6], values[7], values[8], values[9], values[10],
                  souls, alignment, List.copyOf(entries), System.nanoTime(), values[11]));
            });
         });
      } else {
         NetworkManager.registerS2CPayloadType(SYNC);
      }
   }

   /**
    * The request carries no body; it is built with the client's registry access, so it only works
    * on a client.
    */
   public static void request() {
      RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
         Unpooled.buffer(), NetworkManagerImpl.getClientRegistryAccess());
      NetworkManager.sendToServer(REQUEST, buf);
   }

   /**
    * Removing the entry frees the map slot, and it lets the player's next request through
    * immediately.
    */
   public static void forget(ServerPlayer player) {
      lastRequest.remove(player.getUUID());
   }

   public static void send(ServerPlayer player) {
      RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
         Unpooled.buffer(), player.registryAccess());
      IExistence existence = TensuraStorages.getExistenceFrom(player);
      double maxMagicule = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
      double maxAura = player.getAttributeValue(TensuraAttributes.MAX_AURA);
      // Index 9 is max magicule plus max aura, and index 11 is the intelligence bonus taken from
      // the MAX_MAGICULE attribute instance.
      double[] values = {
         player.getHealth(), player.getMaxHealth(), existence.getSpiritualHealth(),
         player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH),
         existence.getMagicule(), maxMagicule, existence.getAura(), maxAura,
         existence.getEP(), maxMagicule + maxAura, SkillPointSystem.getMaxEP(player),
         EpBreakdown.intelligenceBonus(player.getAttribute(TensuraAttributes.MAX_MAGICULE)),
         0.0D
      };
      // Any NaN or infinite value is sent as 0, so the client always reads finite numbers.
      for (double value : values) buf.writeDouble(Double.isFinite(value) ? value : 0.0D);
      buf.writeVarInt(existence.getSoulPoints());
      // A null alignment is sent as 0, the same value as the first constant's ordinal.
      buf.writeVarInt(existence.getAlignment() == null ? 0 : existence.getAlignment().ordinal());
      // Only registered attributes the player has an instance of are kept. They are sorted by id
      // string so their order is stable, then cut to the client's limit of 256.
      List<AbstractMap.SimpleImmutableEntry<Holder.Reference<Attribute>, AttributeInstance>> attributes =
         BuiltInRegistries.ATTRIBUTE.holders()
         .map(holder -> new AbstractMap.SimpleImmutableEntry<>(holder, player.getAttribute(holder)))
         .filter(entry -> entry.getValue() != null)
         .sorted(java.util.Comparator.comparing(entry -> entry.getKey().key().location().toString()))
         .limit(256L).toList();
      buf.writeVarInt(attributes.size());
      // This budget caps the total modifiers across all attributes at 512, and each attribute
      // takes min(64, remaining). For example, after eight attributes with 64 modifiers each, the
      // budget is 0 and later attributes send a count of 0.
      int modifierBudget = 512;
      for (var entry : attributes) {
         AttributeInstance instance = entry.getValue();
         buf.writeUtf(entry.getKey().key().location().toString(), 256);
         // The description key is sent rather than translated text.
         buf.writeUtf(instance.getAttribute().value().getDescriptionId(), 256);
         buf.writeDouble(instance.getBaseValue());
         buf.writeDouble(instance.getValue());
         List<AttributeModifier> modifiers = instance.getModifiers().stream()
            .sorted(java.util.Comparator.comparing(modifier -> modifier.id().toString()))
            .limit(Math.min(64, modifierBudget)).toList();
         modifierBudget -= modifiers.size();
         buf.writeVarInt(modifiers.size());
         for (AttributeModifier modifier : modifiers) {
            buf.writeUtf(modifier.id().toString(), 256);
            buf.writeDouble(modifier.amount());
            // The operation is sent as its numeric id and read back with readVarInt.
            buf.writeVarInt(modifier.operation().id());
         }
      }
      NetworkManager.sendToPlayer(player, SYNC, buf);
   }
}
