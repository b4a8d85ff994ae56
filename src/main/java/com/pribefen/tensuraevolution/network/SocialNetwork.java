/*
 * Carries the social menu traffic between client and server: the client asks for a state refresh
 * or submits a relation or guild action, and the server answers each with a full snapshot of that
 * player's relations. Server handlers decode on the network thread, then queue the work, so each
 * change to the shared saved data runs on the server thread. Actions go either to the built-in
 * social model or, for guild actions while external guilds are active, to the external guild
 * bridge. Two per-player timestamp maps throttle requests and actions, and forget clears them when
 * a player leaves.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.core.ExternalGuildUi;
import com.pribefen.tensuraevolution.core.ExternalGuilds;
import com.pribefen.tensuraevolution.core.SocialModel;
import com.pribefen.tensuraevolution.core.SocialSavedData;
import com.pribefen.tensuraevolution.core.SocialState;

import dev.architectury.networking.NetworkManager;
import dev.architectury.networking.forge.NetworkManagerImpl;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SocialNetwork {
    private static final ResourceLocation REQUEST=id("social_request_v1");
    private static final ResourceLocation ACTION=id("social_action_v2");
    private static final ResourceLocation SYNC=id("social_state_v3");
    /**
     * Game time of the last accepted refresh per player. Weak keys let an entry vanish once its
     * ServerPlayer is no longer referenced, even if forget is never called.
     */
    private static final WeakHashMap<ServerPlayer,Long> requests=new WeakHashMap<>();
    private static final WeakHashMap<ServerPlayer,Long> actions=new WeakHashMap<>();
    private static ResourceLocation id(String path){return ResourceLocation.fromNamespaceAndPath("tensurarpg",path);}
    private SocialNetwork(){}

    /**
     * Marks the saved data dirty only when recording the UUID and profile name actually bumped the
     * model revision.
     */
    public static void remember(ServerPlayer player){
        var data=SocialSavedData.get(player.server);
        long previous=data.model.revision();
        data.model.remember(player.getUUID(),player.getGameProfile().getName());
        if(previous!=data.model.revision())data.setDirty();
    }

    public static void forget(ServerPlayer player){requests.remove(player);actions.remove(player);ExternalGuildUi.forget(player);}

    /**
     * Accepts a call and stores the current overworld game time only when at least ticks have
     * passed since the last accepted call. Rejected calls leave the stamp unchanged, so the window
     * counts from the last success. For example, with ticks 10 and last 100, time 105 is rejected
     * and time 110 is accepted.
     */
    private static boolean rate(WeakHashMap<ServerPlayer,Long> registry,ServerPlayer player,int ticks){
        long now=player.server.overworld().getGameTime();
        // Far in the past, but small enough that now-last cannot overflow
        long last=registry.getOrDefault(player,-4611686018427387904L);
        if(now-last<ticks)return false;
        registry.put(player,now);
        return true;
    }

    public static void register(){
        // The request payload carries nothing. A throttled request is dropped with no reply, and
        // an accepted one sends an unsolicited snapshot with transaction -1.
        NetworkManager.registerReceiver(NetworkManager.c2s(),REQUEST,(raw,context)->context.queue(()->{
            var player=context.getPlayer();
            if(player instanceof ServerPlayer server&&rate(requests,server,10)){remember(server);sync(server,-1,"");}
        }));

        // Every field is read before queueing, so the queued task uses plain values and not the
        // buffer. The read order must match the write order in action.
        NetworkManager.registerReceiver(NetworkManager.c2s(),ACTION,(buffer,context)->{
            UUID session=buffer.readUUID();
            long revision=buffer.readLong();
            int transaction=buffer.readVarInt();
            int ordinal=buffer.readVarInt();
            UUID target=buffer.readBoolean()?buffer.readUUID():null;
            String text=buffer.readUtf(64);
            boolean enabled=buffer.readBoolean();
            String provider=buffer.readUtf(32);
            long guildRevision=buffer.readLong();
            // An out-of-range action ordinal drops the packet without any reply.
            if(ordinal<0||ordinal>=SocialModel.Action.values().length)return;
            SocialModel.Action action=SocialModel.Action.values()[ordinal];
            context.queue(()->{
                var playerEntity=context.getPlayer();
                if(!(playerEntity instanceof ServerPlayer player))return;
                // Unlike a refresh, a throttled action still gets a reply carrying its
                // transaction, so the client can settle the pending change.
                if(!rate(actions,player,5)){sync(player,transaction,"Aguarde um instante antes de outra alteração.");return;}
                var data=SocialSavedData.get(player.server);
                long before=data.model.revision();
                // The client's session must equal the saved data's current one, or the action is
                // refused before anything changes.
                if(!data.session.equals(session)){sync(player,transaction,"Sessão mudou. Atualize o menu antes de alterar relações.");return;}
                // A guild action built against a different guild provider than the one now in use
                // is refused, even when external guilds are inactive.
                if(ExternalGuilds.guildAction(action)&&!provider.equals(ExternalGuilds.id())){
                    sync(player,transaction,"O sistema de guildas mudou. Atualize o menu.");
                    return;
                }
                // The affected set gathers the actor, the target, and the group members both
                // before and after the action. Players who just left or joined a group are
                // therefore refreshed too, and the set removes duplicates.
                if(ExternalGuilds.active()&&ExternalGuilds.guildAction(action)){
                    HashSet<UUID> affected=new HashSet<>();
                    affected.add(player.getUUID());
                    if(target!=null)affected.add(target);
                    ExternalGuilds.Group previousGroup=ExternalGuilds.group(player.server,player.getUUID());
                    if(previousGroup!=null)affected.addAll(previousGroup.members().keySet());
                    ExternalGuildUi.Result result=ExternalGuildUi.act(player,provider,
                        guildRevision,action,target,text,enabled);
                    ExternalGuilds.Group currentGroup=ExternalGuilds.group(player.server,player.getUUID());
                    if(currentGroup!=null)affected.addAll(currentGroup.members().keySet());
                    // The actor's reply carries the bridge's feedback component. Every other
                    // affected player who is online gets a plain refresh.
                    sync(player,transaction,"",result.message());
                    for(UUID id:affected){
                        var affectedPlayer=player.server.getPlayerList().getPlayer(id);
                        if(affectedPlayer!=null&&affectedPlayer!=player)sync(affectedPlayer,-1,"");
                    }
                    return;
                }
                // The built-in model checks the client revision itself and returns the message for
                // the reply. Saving and refreshing the target happen only if the revision moved,
                // and only if the target is online and not the actor.
                String message=data.model.act(player.getUUID(),revision,action,target,text,enabled);
                if(before!=data.model.revision())data.setDirty();
                sync(player,transaction,message);
                if(before!=data.model.revision()&&target!=null){
                    var related=player.server.getPlayerList().getPlayer(target);
                    if(related!=null&&related!=player)sync(related,-1,"");
                }
            });
        });

        // Only a client registers the snapshot receiver. A snapshot is applied only when its
        // player UUID matches the local player. Other environments only declare the payload type
        // so they can send it.
        if(Platform.getEnvironment()==Env.CLIENT)NetworkManager.registerReceiver(NetworkManager.s2c(),SYNC,(buffer,context)->{
            var snapshot=SocialState.read(buffer);
            context.queue(()->{if(context.getPlayer()!=null&&context.getPlayer().getUUID().equals(snapshot.player()))SocialState.receive(snapshot);});
        });
        else NetworkManager.registerS2CPayloadType(SYNC);
    }

    /**
     * Uses the client registry access, so this buffer is for client-to-server packets only.
     */
    private static RegistryFriendlyByteBuf buffer(){
        return new RegistryFriendlyByteBuf(Unpooled.buffer(),NetworkManagerImpl.getClientRegistryAccess());
    }

    public static void request(){NetworkManager.sendToServer(REQUEST,buffer());}

    /**
     * The order and the length caps of the written fields must stay in step with the ACTION
     * reader. name is capped at 64 characters and provider at 32.
     */
    public static void action(UUID session,long revision,int transaction,SocialModel.Action action,
                              UUID target,String name,boolean enabled,String provider,long guildRevision){
        var buffer=buffer();
        buffer.writeUUID(session);
        buffer.writeLong(revision);
        buffer.writeVarInt(transaction);
        buffer.writeVarInt(action.ordinal());
        buffer.writeBoolean(target!=null);
        if(target!=null)buffer.writeUUID(target);
        buffer.writeUtf(name,64);
        buffer.writeBoolean(enabled);
        buffer.writeUtf(provider,32);
        buffer.writeLong(guildRevision);
        NetworkManager.sendToServer(ACTION,buffer);
    }

    private static void sync(ServerPlayer player,int transaction,String message){
        sync(player,transaction,message,null);
    }

    /**
     * Builds the list in a fixed order: built-in guild members and, for the leader, the guild's
     * outgoing invites, then friends, incoming and outgoing requests, built-in guild invites, and
     * finally up to 128 other online players sorted by name, ignoring case. Nothing removes
     * duplicates, so one player can appear once per relation.
     */
    private static void sync(ServerPlayer player,int transaction,String message,Component feedback){
        var data=SocialSavedData.get(player.server);
        var model=data.model;
        UUID self=player.getUUID();
        var guild=model.guild(self);
        var entries=new ArrayList<SocialState.Entry>();
        BiConsumer<UUID,SocialState.Relation> add=(id,relation)->entries.add(new SocialState.Entry(id,model.name(id),relation,
                player.server.getPlayerList().getPlayer(id)!=null,model.friendFire(id)));
        // Built-in guild entries are listed only while no external guild system is active.
        if(!ExternalGuilds.active()&&guild!=null){
            guild.members().forEach(id->add.accept(id,SocialState.Relation.MEMBER));
            if(guild.leader().equals(self))model.guildOutgoing(guild.id).forEach(id->add.accept(id,SocialState.Relation.GUILD_SENT));
        }
        model.friends(self).forEach(id->add.accept(id,SocialState.Relation.FRIEND));
        model.requests(self).forEach(id->add.accept(id,SocialState.Relation.REQUEST));
        model.outgoing(self).forEach(id->add.accept(id,SocialState.Relation.SENT));
        if(!ExternalGuilds.active())model.invites(self).forEach(id->{SocialModel.Guild invited=model.byId(id);
            // Invite entries hold the inviting guild's id and name, not a player, and are always
            // marked offline.
            if(invited!=null)entries.add(new SocialState.Entry(id,invited.name,SocialState.Relation.INVITE,false,invited.fire()));});
        player.server.getPlayerList().getPlayers().stream().filter(other->other!=player)
                .sorted(Comparator.comparing(other->other.getGameProfile().getName(),String.CASE_INSENSITIVE_ORDER))
                .limit(128).forEach(other->add.accept(other.getUUID(),SocialState.Relation.ONLINE));
        var buffer=new RegistryFriendlyByteBuf(Unpooled.buffer(),player.registryAccess());
        // With external guilds active, the ONLINE entries are swapped for the bridge's own
        // entries, and the longer snapshot form adds provider, revision, actions, status and
        // feedback.
        if(ExternalGuilds.active()){
            ExternalGuildUi.Reviewed review=ExternalGuildUi.review(player);
            ExternalGuildUi.View view=review.view();
            ExternalGuilds.Group group=view.group();
            entries.removeIf(entry->entry.relation()==SocialState.Relation.ONLINE);
            entries.addAll(view.entries());
            String name=group==null?"":group.name();
            // The group name is cut to at most 64 characters, so a 70-character name sends its
            // first 64.
            name=name.substring(0,Math.min(64,name.length()));
            SocialState.write(buffer,new SocialState.Snapshot(
                    self,data.session,model.revision(),group==null?null:group.id(),name,
                    group==null?null:group.leader(),group!=null&&group.friendlyFire(),
                    model.friendFire(self),entries,transaction,message,view.provider(),
                    review.revision(),view.actions(),view.status(),feedback));
        }else SocialState.write(buffer,new SocialState.Snapshot(
                self,data.session,model.revision(),guild==null?null:guild.id,
                guild==null?"":guild.name,guild==null?null:guild.leader(),guild!=null&&guild.fire(),
                model.friendFire(self),entries,transaction,message));
        NetworkManager.sendToPlayer(player,SYNC,buffer);
    }
}
