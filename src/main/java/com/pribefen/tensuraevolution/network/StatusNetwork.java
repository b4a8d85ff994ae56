/*
 * Carries the status-point screen traffic between client and server. The client can ask for a
 * refresh, submit a point allocation, or ask for an attribute reset. The server answers each with
 * a snapshot of points, level cost settings, allocations and reset limits. Allocation and reset
 * echo the client's transaction with an outcome message, and a plain refresh uses -1. Change
 * requests carry the revision the client last saw, so the server can refuse ones built on stale
 * data.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.ReleaseConfig;
import com.pribefen.tensuraevolution.core.StatusConfig;
import com.pribefen.tensuraevolution.core.StatusData;
import com.pribefen.tensuraevolution.core.StatusRules;
import com.pribefen.tensuraevolution.core.StatusState;
import com.pribefen.tensuraevolution.core.StatusSystem;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class StatusNetwork {
    private static final ResourceLocation REQUEST=id("status_request");
    private static final ResourceLocation ALLOCATE=id("status_allocate");
    private static final ResourceLocation SYNC=id("status_state_v3");
    private static final ResourceLocation RESET=id("status_reset_v1");
    private static ResourceLocation id(String path){return ResourceLocation.fromNamespaceAndPath("tensurarpg",path);}
    private StatusNetwork(){}

    public static void register(){
        // Runs the status update before building the snapshot, so the refresh reflects anything
        // that changed since the last one.
        NetworkManager.registerReceiver(NetworkManager.c2s(),REQUEST,(raw,context)->context.queue(()->{
            var player=context.getPlayer();
            if(player instanceof ServerPlayer server){
                StatusSystem.update(server);
                sync(server,-1,"");
            }
        }));
        NetworkManager.registerReceiver(NetworkManager.c2s(),ALLOCATE,(buffer,context)->{
            long revision=buffer.readLong();
            int transaction=buffer.readVarInt();
            // Reads exactly StatusRules.COUNT values. The array passed to allocate must have that
            // length, or the fields after it are read out of place.
            int[] values=new int[StatusRules.COUNT];
            for(int index=0;index<values.length;index++)values[index]=buffer.readVarInt();
            context.queue(()->{
                var player=context.getPlayer();
                if(player instanceof ServerPlayer server){
                    // The && means allocate never runs on a stale revision. For example, a client
                    // at revision 7 and a server at 8 get a rejection with nothing changed.
                    boolean applied=StatusData.revision(server)==revision&&StatusSystem.allocate(server,values);
                    sync(server,transaction,applied?"Atributos confirmados."
                            :"Distribuição rejeitada: saldo mudou ou valores inválidos. Revise os pontos.");
                }
            });
        });
        NetworkManager.registerReceiver(NetworkManager.c2s(),RESET,(buffer,context)->{
            long revision=buffer.readLong();
            int transaction=buffer.readVarInt();
            context.queue(()->{
                var player=context.getPlayer();
                if(player instanceof ServerPlayer server){
                    // The revision check belongs to StatusSystem.reset here, unlike allocation,
                    // where this handler compares it first.
                    boolean applied=StatusSystem.reset(server,revision,false);
                    sync(server,transaction,applied?"Atributos resetados; pontos investidos reembolsados."
                            :"Reset rejeitado: confira os usos restantes, os atributos investidos e o saldo atualizado.");
                }
            });
        });
        // Reads the fields in the order sync writes them: points, paid levels, peak EP, next level
        // cost, points per level, first-level EP, growth, the allocations, revision, transaction,
        // message, resets remaining, resets per level and the reset level cap.
        if(Platform.getEnvironment()==Env.CLIENT)NetworkManager.registerReceiver(NetworkManager.s2c(),SYNC,(buffer,context)->{
            long points=buffer.readLong();
            long levels=buffer.readLong();
            double currentEp=buffer.readDouble();
            double nextCost=buffer.readDouble();
            int perLevel=buffer.readVarInt();
            double firstCost=buffer.readDouble();
            double growth=buffer.readDouble();
            long[] values=new long[StatusRules.COUNT];
            for(int index=0;index<values.length;index++)values[index]=buffer.readLong();
            long revision=buffer.readLong();
            int transaction=buffer.readVarInt();
            String message=buffer.readUtf(1024);
            int resetsRemaining=buffer.readVarInt();
            int resetAccrual=buffer.readVarInt();
            int resetLevelLimit=buffer.readVarInt();
            context.queue(()->{if(context.getPlayer()!=null)StatusState.receive(new StatusState.Snapshot(
                    context.getPlayer().getUUID(),points,levels,currentEp,nextCost,perLevel,firstCost,growth,values,
                        revision,transaction,message,resetsRemaining,resetAccrual,resetLevelLimit));});
        });
        else NetworkManager.registerS2CPayloadType(SYNC);
    }

    public static void reset(long revision,int transaction){
        var buffer=clientBuffer();
        buffer.writeLong(revision);
        buffer.writeVarInt(transaction);
        NetworkManager.sendToServer(RESET,buffer);
    }

    /**
     * Built with the client registry access, so it is only for packets sent from the client.
     */
    private static RegistryFriendlyByteBuf clientBuffer(){
        return new RegistryFriendlyByteBuf(Unpooled.buffer(),NetworkManagerImpl.getClientRegistryAccess());
    }

    public static void request(){NetworkManager.sendToServer(REQUEST,clientBuffer());}

    /**
     * values should hold StatusRules.COUNT entries to match the fixed-length read in the ALLOCATE
     * handler.
     */
    public static void allocate(long revision,int transaction,int[] values){
        var buffer=clientBuffer();
        buffer.writeLong(revision);
        buffer.writeVarInt(transaction);
        for(int value:values)buffer.writeVarInt(value);
        NetworkManager.sendToServer(ALLOCATE,buffer);
    }

    /**
     * Public so other server code can push a refresh. The field order must match the client SYNC
     * reader.
     */
    public static void sync(ServerPlayer player,int transaction,String message){
        var buffer=new RegistryFriendlyByteBuf(Unpooled.buffer(),player.registryAccess());
        buffer.writeLong(StatusData.points(player));
        buffer.writeLong(StatusData.paid(player));
        buffer.writeDouble(StatusData.peakEp(player));
        // The cost shown for the next level is the threshold at paid + 1. For example, after 3
        // paid levels it is the cost of level 4 under the configured first-level EP and growth.
        buffer.writeDouble(StatusRules.threshold(StatusData.paid(player)+1,
                StatusConfig.FIRST_LEVEL_EP.get(),StatusConfig.LEVEL_COST_GROWTH.get()));
        buffer.writeVarInt(StatusConfig.POINTS_PER_LEVEL.get());
        buffer.writeDouble(StatusConfig.FIRST_LEVEL_EP.get());
        buffer.writeDouble(StatusConfig.LEVEL_COST_GROWTH.get());
        for(long value:StatusData.allocations(player))buffer.writeLong(value);
        buffer.writeLong(StatusData.revision(player));
        buffer.writeVarInt(transaction);
        buffer.writeUtf(message,1024);
        buffer.writeVarInt(StatusData.resetsRemaining(player));
        buffer.writeVarInt(ReleaseConfig.RESETS_PER_LEVEL.get());
        buffer.writeVarInt(ReleaseConfig.RESET_MAX_LEVEL.get());
        NetworkManager.sendToPlayer(player,SYNC,buffer);
    }
}
