/*
 * Tracks on the server which menu state, from 0 to 6, each player has asked for and relays it to
 * the players who track that player. A client sends Open with a requested state, and the server
 * stores it as the desired value in that player's Owner entry. On each player tick, Owner.advance
 * moves the visible value toward the desired one. When it changes, a View packet goes to every
 * watcher in the same level. Tracking, logout, clone and server-stop events keep the shared static
 * owners map and its watcher sets current, and state 0 is what viewers are sent to clear a player.
 */
package com.pribefen.tensuraevolution.network;

import com.pribefen.tensuraevolution.client.WorldMenuDisplay;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class WorldMenuNetwork {
    public record Open(int state) implements CustomPacketPayload {
        public static final Type<Open> ID = new Type<>(ResourceLocation.parse("tensurarpg:world_menu_open"));
        /**
         * The state goes over the wire as one byte and is read back unsigned, so any value from 0
         * to 255 decodes; both handlers then drop values outside the range that valid accepts.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.of(
                (b, v) -> b.writeByte(v.state), b -> new Open(b.readUnsignedByte()));
        @Override public Type<Open> type() { return ID; }
    }

    /**
     * Carries the target's dimension, its UUID and the state, written and read in that same order;
     * the dimension and UUID come from the target in send.
     */
    public record View(ResourceLocation dimension,UUID owner,int state) implements CustomPacketPayload{public static final Type<View>ID=new Type<>(ResourceLocation.parse("tensurarpg:world_menu_view"));static final StreamCodec<RegistryFriendlyByteBuf,View>CODEC=StreamCodec.of((b,v)->{b.writeResourceLocation(v.dimension);b.writeUUID(v.owner);b.writeByte(v.state);},b->new View(b.readResourceLocation(),b.readUUID(),b.readUnsignedByte()));@Override public Type<View>type(){return ID;}}

    /**
     * Entries are created lazily by owner(), either on the first Open from a player or when
     * someone starts tracking them, and are removed only by forget or the server-stop clear.
     */
    private static final Map<ServerPlayer,Owner>owners=new HashMap<>();
    public static boolean valid(int state){return state>=0&&state<=6;}

    private static Owner owner(ServerPlayer p){return owners.computeIfAbsent(p,k->new Owner());}

    public static void register(IEventBus bus){
        // The channel is registered as optional with version "1", so peers without it can still
        // connect. The server handler stores the request only for a living server player. The
        // client hands each valid View to WorldMenuDisplay.
        bus.addListener((RegisterPayloadHandlersEvent e)->{PayloadRegistrar reg=e.registrar("1").optional();reg.playToServer(Open.ID,Open.CODEC,(v,ctx)->{if(valid(v.state)&&ctx.player() instanceof ServerPlayer p&&p.isAlive())owner(p).desired=v.state;});reg.playToClient(View.ID,View.CODEC,(v,ctx)->{if(valid(v.state))WorldMenuDisplay.receive(v);});});
        // The tracked player is the target and the tracker is the viewer. The viewer is sent the
        // current state immediately when it is non-zero, so a menu that is already open shows up
        // without waiting for a change.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking e)->{if(e.getTarget()instanceof ServerPlayer target&&e.getEntity()instanceof ServerPlayer viewer){Owner s=owner(target);s.watching.add(viewer);if(s.visible!=0)send(viewer,target,s.visible);}});
        // Uses get rather than owner so that no entry is created here. It sends 0 only if this
        // viewer really was in the set and something was visible.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StopTracking e)->{if(e.getTarget()instanceof ServerPlayer target&&e.getEntity()instanceof ServerPlayer viewer){Owner s=owners.get(target);if(s!=null&&s.watching.remove(viewer)&&s.visible!=0)send(viewer,target,0);}});
        // Advance forces desired to 0 for dead or spectating players and applies a change only
        // when next has passed. For example, a request for 4 at tick 100 sets visible to 4 and
        // next to 103, and a request for 2 at tick 101 is not applied until tick 103.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e)->{if(!(e.getEntity()instanceof ServerPlayer p))return;Owner s=owners.get(p);if(s==null)return;if(!s.advance(p.tickCount,p.isAlive()&&!p.isSpectator()))return;for(ServerPlayer viewer:s.watching)if(viewer.level()==p.level())send(viewer,p,s.visible);});
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e)->{if(e.getEntity()instanceof ServerPlayer p)forget(p);});
        // Drops the pre-clone entity's entry and its watcher links.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone e)->{if(e.getOriginal()instanceof ServerPlayer p)forget(p);});
        // If the new entity already has an entry, its request is reset to 0, so the next advance
        // hides the menu.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone e)->{if(e.getEntity()instanceof ServerPlayer p){Owner s=owners.get(p);if(s!=null)s.desired=0;}});
        // Clears every entry so that no player objects are kept across a server stop.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e)->owners.clear());
    }

    /**
     * Skips viewers whose connection lacks the View channel, because the optional registration
     * allows clients without it.
     */
    private static void send(ServerPlayer viewer,ServerPlayer target,int state){if(NetworkRegistry.hasChannel(viewer.connection,View.ID.id()))PacketDistributor.sendToPlayer(viewer,new View(target.level().dimension().location(),target.getUUID(),state));}
    /**
     * Watchers in the player's level are told state 0 if a menu was visible. The player is then
     * also removed from every other entry's watcher set, so no stale reference stays behind.
     */
    private static void forget(ServerPlayer p){Owner s=owners.remove(p);if(s!=null&&s.visible!=0)for(ServerPlayer v:s.watching)if(v.level()==p.level())send(v,p,0);for(Owner other:owners.values())other.watching.remove(p);}

    // The visible state follows the desired one, changing at most once every 3 ticks.
    static final class Owner{int desired,visible,next;final Set<ServerPlayer>watching=new HashSet<>();boolean advance(int tick,boolean available){if(!available)desired=0;if(desired==visible||tick<next)return false;visible=desired;next=tick+3;return true;}}
    private WorldMenuNetwork(){}
}
