/*
 * Starts and stops a charge preview for an element by fanning each call out to up to three
 * packets. Elements 2 and 4 get a storm broadcast through ChargeStormNetwork, and all other
 * elements get a kind-1 gesture through CastGestureNetwork. When the owner is a player, that
 * player alone also gets a preview packet carrying a sampled ChargePreview, or no state on stop.
 * register also registers the storm and gesture channels, so one call sets up every channel this
 * class uses.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.client.ChargePreviewDisplay;
import com.pribefen.tensuraevolution.core.ChargePreview;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ChargePreviewNetwork {
    private static final ResourceLocation ID =
            ResourceLocation.parse("tensurarpg:charge_preview_v1");
    private static boolean registered;

    public static synchronized void register() {
        if (registered) return;
        // Registers the two channels that sync and stop fan out to; their own flags turn repeat
        // calls into no-ops.
        ChargeStormNetwork.register(); CastGestureNetwork.register();
        if (Platform.getEnvironment() == Env.CLIENT) {
            NetworkManager.registerReceiver(NetworkManager.s2c(), ID, (b, c) -> {
                ResourceLocation dimension = b.readResourceLocation();
                int element = b.readVarInt();
                boolean active = b.readBoolean();
                // A false flag means stop: no preview data follows in the buffer, and the display
                // receives null.
                ChargePreview state = active ? ChargePreview.read(b) : null;
                // The element must be 0–4 and must match the decoded preview's own element;
                // otherwise decoding throws and nothing is queued.
                if (element < 0 || element > 4 || state != null && state.element() != element)
                    throw new IllegalArgumentException("Invalid preview element");
                c.queue(() -> ChargePreviewDisplay.receive(dimension, element, state));
            });
        } else NetworkManager.registerS2CPayloadType(ID);
        registered = true;
    }

    public static void sync(LivingEntity owner, int element, int ticks) {
        ChargeStormNetwork.sync(owner, element, ticks, true);
        // Elements 2 and 4 are shown by the storm packet above, so only the other elements get a
        // kind-1 gesture.
        if (element != 2 && element != 4) CastGestureNetwork.send(owner, element, 1, true);
        // ticks is used only to sample the preview here; the storm packet above carries the raw
        // count.
        if (owner instanceof ServerPlayer p)
            send(p, element, ChargePreview.sample(owner, element, ticks));
    }
    public static void stop(LivingEntity owner, int element) {
        ChargeStormNetwork.sync(owner, element, 0, false);
        if (element != 2 && element != 4) CastGestureNetwork.send(owner, element, 1, false);
        if (owner instanceof ServerPlayer p) send(p, element, null);
    }
    /**
     * Goes only to the owning player, unlike the range-based storm and gesture broadcasts.
     */
    private static void send(ServerPlayer p, int element, ChargePreview state) {
        if (!registered) return;
        var b = new RegistryFriendlyByteBuf(Unpooled.buffer(), p.registryAccess());
        b.writeResourceLocation(p.level().dimension().location());
        b.writeVarInt(element); b.writeBoolean(state != null);
        if (state != null) state.write(b);
        NetworkManager.sendToPlayer(p, ID, b);
    }
    private ChargePreviewNetwork() {}
}
