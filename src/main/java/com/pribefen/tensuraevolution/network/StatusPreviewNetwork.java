/*
 * Previews the effect of a tentative point distribution before it is committed. The client sends
 * its revision, a request id and a per-stat delta. The server throttles each player, checks that
 * the revision is current and the plan is valid, then computes current and projected values for
 * the affected rows. The reply echoes the request id and delta, adds the server's revision and a
 * fresh flag, and the client checks the row data before storing it. forget drops a player's
 * throttle entry.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.StatusBuildPlans;
import com.pribefen.tensuraevolution.core.StatusData;
import com.pribefen.tensuraevolution.core.StatusPreview;
import com.pribefen.tensuraevolution.core.StatusPreviewState;
import com.pribefen.tensuraevolution.core.StatusRules;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class StatusPreviewNetwork {
    private static final ResourceLocation REQUEST=id("status_preview_request_v1");
    private static final ResourceLocation SYNC=id("status_preview_v1");
    /**
     * Server tick of each player's last accepted preview, keyed by UUID. It lives until forget
     * removes it.
     */
    private static final Map<UUID,Long> lastRequest=new HashMap<>();
    private static ResourceLocation id(String path){return ResourceLocation.fromNamespaceAndPath("tensurarpg",path);}

    public static void register(){
        NetworkManager.registerReceiver(NetworkManager.c2s(),REQUEST,(buffer,context)->{
            long revision=buffer.readLong();
            int request=buffer.readVarInt();
            int[] delta=new int[StatusRules.COUNT];
            for(int index=0;index<delta.length;index++)delta[index]=buffer.readVarInt();
            context.queue(()->{
                var player=context.getPlayer();
                if(player instanceof ServerPlayer server){
                    long tick=server.server.getTickCount();
                    Long previous=lastRequest.get(server.getUUID());
                    // Requests less than 4 ticks after the last accepted one are dropped without a
                    // reply. For example, with previous 100, tick 102 is dropped and tick 104 is
                    // answered. A tick below the stored one is accepted, so a counter that went
                    // backwards cannot block previews.
                    if(previous!=null&&tick>=previous&&tick-previous<4)return;
                    lastRequest.put(server.getUUID(),tick);
                    long[] points=StatusData.allocations(server);
                    // When the revision is stale or the plan is invalid, a reply is still sent,
                    // with fresh false and no rows.
                    boolean fresh=revision==StatusData.revision(server)
                        &&StatusBuildPlans.valid(points,delta,StatusData.points(server));
                    List<StatusPreview.Row> rows=fresh?StatusPreview.of(server,points,delta):List.of();
                    var out=new RegistryFriendlyByteBuf(Unpooled.buffer(),server.registryAccess());
                    // Sends the server's current revision, not the client's, so the client can
                    // tell what its preview is based on.
                    out.writeLong(StatusData.revision(server));
                    out.writeVarInt(request);
                    for(int value:delta)out.writeVarInt(value);
                    out.writeBoolean(fresh);
                    out.writeVarInt(rows.size());
                    for(var row:rows){out.writeVarInt(row.stat());out.writeUtf(row.key(),64);out.writeDouble(row.current());
                        out.writeDouble(row.projected());out.writeBoolean(row.attribute());}
                    NetworkManager.sendToPlayer(server,SYNC,out);
                }
            });
        });
        if(Platform.getEnvironment()==Env.CLIENT)NetworkManager.registerReceiver(NetworkManager.s2c(),SYNC,(buffer,context)->{
            long revision=buffer.readLong();
            int request=buffer.readVarInt();
            int[] delta=new int[StatusRules.COUNT];
            for(int index=0;index<delta.length;index++)delta[index]=buffer.readVarInt();
            boolean fresh=buffer.readBoolean();
            int rows=buffer.readVarInt();
            // Refuses a row count outside 0 to 32 before reading any rows.
            if(rows<0||rows>32)throw new IllegalArgumentException("Invalid preview row count");
            var parsed=new ArrayList<StatusPreview.Row>();
            for(int index=0;index<rows;index++){
                int stat=buffer.readVarInt();
                String key=buffer.readUtf(64);
                double current=buffer.readDouble();
                double projected=buffer.readDouble();
                boolean attribute=buffer.readBoolean();
                // Refuses a stat index outside 0 to COUNT - 1 and any non-finite value, so only
                // checked rows reach the client state.
                if(stat<0||stat>=StatusRules.COUNT||!Double.isFinite(current)||!Double.isFinite(projected))
                    throw new IllegalArgumentException("Invalid preview value");
                parsed.add(new StatusPreview.Row(stat,key,current,projected,attribute));
            }
            context.queue(()->{if(context.getPlayer()!=null)StatusPreviewState.receive(new StatusPreviewState.Snapshot(
                context.getPlayer().getUUID(),revision,request,delta,fresh,parsed));});
        });
        else NetworkManager.registerS2CPayloadType(SYNC);
    }

    /**
     * delta should hold StatusRules.COUNT entries, because both sides read exactly that many.
     */
    public static void request(long revision,int requestId,int[] delta){
        var buffer=new RegistryFriendlyByteBuf(Unpooled.buffer(),
            NetworkManagerImpl.getClientRegistryAccess());
        buffer.writeLong(revision);
        buffer.writeVarInt(requestId);
        for(int value:delta)buffer.writeVarInt(value);
        NetworkManager.sendToServer(REQUEST,buffer);
    }

    /**
     * Called when a player's throttle history should be dropped, for example when they leave,
     * since nothing else removes entries from the map.
     */
    public static void forget(ServerPlayer player){lastRequest.remove(player.getUUID());}
    private StatusPreviewNetwork(){}
}
