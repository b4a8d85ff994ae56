/*
 * Keeps one mob status snapshot on the client and encodes snapshots for the network. write
 * serializes a Snapshot field by field, and read decodes the fields in the same order. receive
 * stores the result in a volatile field, and client(UUID) returns it only when the requested mob
 * matches. clear drops the stored snapshot, and nextTransaction returns a counter that rises by
 * one per call.
 */
package com.pribefen.tensuraevolution.core;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public final class MobStatusState {
	private static volatile Snapshot client;
	private static int transaction;

	/**
	 * The shorter constructor fills in CompanionRole.BALANCED for the role.
	 */
	public record Snapshot(UUID mob,boolean valid,String name,boolean owned,long level,long earned,double xp,double nextXp,int perLevel,long points,long[]allocated,int supported,float health,float maxHealth,long revision,int transaction,String notice,boolean controllable,int order,int behavior,CompanionRole role){
		public Snapshot(UUID mob,boolean valid,String name,boolean owned,long level,long earned,double xp,double nextXp,int perLevel,long points,long[]allocated,int supported,float health,float maxHealth,long revision,int transaction,String notice,boolean controllable,int order,int behavior){
			this(mob,valid,name,owned,level,earned,xp,nextXp,perLevel,points,allocated,supported,health,maxHealth,revision,transaction,notice,controllable,order,behavior,CompanionRole.BALANCED);
		}
	}
	private MobStatusState(){}
	/**
	 * Reads the field once into a local, so a concurrent receive or clear cannot change it between
	 * the null check and the id comparison.
	 */
	public static Snapshot client(UUID mob){Snapshot s=client;return s!=null&&s.mob().equals(mob)?s:null;}
	public static void receive(Snapshot value){client=value;}
	/**
	 * Pre-increment, so the first call returns 1.
	 */
	public static int nextTransaction(){return ++transaction;}
	public static void clear(){client=null;}
	/**
	 * The field order must match read exactly. No array length is written, so allocated must hold
	 * exactly StatusRules.COUNT values, which is the number read back.
	 */
	public static void write(FriendlyByteBuf b,Snapshot s){
		// Cuts the name to 256 characters to fit the 256 limit that read applies.
		b.writeUUID(s.mob());b.writeBoolean(s.valid());b.writeUtf(s.name().length()>256?s.name().substring(0,256):s.name(),256);
		b.writeBoolean(s.owned());b.writeLong(s.level());b.writeLong(s.earned());b.writeDouble(s.xp());b.writeDouble(s.nextXp());b.writeVarInt(s.perLevel());
		b.writeLong(s.points());for(long v:s.allocated())b.writeLong(v);b.writeVarInt(s.supported());b.writeFloat(s.health());b.writeFloat(s.maxHealth());
		b.writeLong(s.revision());b.writeVarInt(s.transaction());b.writeUtf(s.notice(),1024);b.writeBoolean(s.controllable());b.writeVarInt(s.order());b.writeVarInt(s.behavior()); b.writeEnum(s.role());
	}
	public static Snapshot read(FriendlyByteBuf b){
		UUID id=b.readUUID();boolean valid=b.readBoolean();String name=b.readUtf(256);boolean owned=b.readBoolean();
		long level=b.readLong(),earned=b.readLong();double xp=b.readDouble(),next=b.readDouble();int per=b.readVarInt();long points=b.readLong();
		long[]stats=new long[StatusRules.COUNT];for(int i=0;i<stats.length;i++)stats[i]=b.readLong();
		int supported=b.readVarInt();float hp=b.readFloat(),max=b.readFloat();long revision=b.readLong();int tx=b.readVarInt();String notice=b.readUtf(1024);
		// Java evaluates arguments left to right, so reading the trailing fields inline keeps the
		// wire order.
		return new Snapshot(id,valid,name,owned,level,earned,xp,next,per,points,stats,supported,hp,max,revision,tx,notice,b.readBoolean(),b.readVarInt(),b.readVarInt(), b.readEnum(CompanionRole.class));
	}
}
