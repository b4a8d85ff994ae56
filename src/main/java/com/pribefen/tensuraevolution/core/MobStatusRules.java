/*
 * Reads and updates a mob's status data in a CompoundTag. Readers clamp stored values: negative
 * stats and points read as 0, and the level is spawn level plus earned levels. Every write bumps a
 * "revision" counter, and allocate applies a request only if its revision matches, so requests
 * built from stale data fail. Wild mobs get points spread randomly over the stats in a bitmask,
 * tamed mobs get a one-time bonus, and earn converts accumulated XP into levels and points through
 * StatusRules. killXp and sharedXp size the XP handed out.
 */
package com.pribefen.tensuraevolution.core;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

public final class MobStatusRules {
	public static final String KEY="TEA_MobStatus_v1";
	private MobStatusRules(){}
	/**
	 * Bit i of the mask enables stat i. For example, mask 0b101 supports stats 0 and 2, and
	 * out-of-range indexes are false.
	 */
	public static boolean supports(int mask,int stat){return stat>=0&&stat<StatusRules.COUNT&&(mask&(1<<stat))!=0;}
	public static long[] stats(CompoundTag t){long[]r=new long[StatusRules.COUNT];for(int i=0;i<r.length;i++)r[i]=Math.max(0,t.getLong("stat_"+i));return r;}
	/**
	 * A missing spawnLevel reads as 0 and is raised to 1. Earned levels are added with saturation.
	 */
	public static long level(CompoundTag t){return StatusRules.saturatingAdd(Math.max(1,t.getInt("spawnLevel")),Math.max(0,t.getLong("earned")));}
	public static long points(CompoundTag t){return Math.max(0,t.getLong("points"));}
	public static double xp(CompoundTag t){double x=t.getDouble("xp");return Double.isFinite(x)&&x>0?x:0;}
	public static void changed(CompoundTag t){t.putLong("revision",t.getLong("revision")+1);}
	/**
	 * Compares the points a mob should have had in total with what it holds, both unspent and
	 * already allocated. For example, owed 20 against 3 unspent and 10 allocated returns 7, and it
	 * never returns less than 0.
	 */
	public static long missingWildPoints(CompoundTag t,int starting,int perLevel){
		long owed=StatusRules.saturatingAdd(starting,StatusRules.rewardPoints(level(t),perLevel));
		long remaining=points(t);
		for(long stat:stats(t))remaining=StatusRules.saturatingAdd(remaining,stat);
		return Math.max(0,owed-remaining);
	}
	static void distribute(CompoundTag t,long points,int mask,RandomSource r){
		if(points<=0||mask==0)return;
		int[]weight=new int[StatusRules.COUNT];
		int total=0;
		// Each supported stat gets a random weight from 1 to 10, and unsupported stats keep weight
		// 0.
		for(int i=0;i<weight.length;i++)if(supports(mask,i)){weight[i]=1+r.nextInt(10);total+=weight[i];}
		if(total==0)return;
		long[]share=new long[weight.length];
		long remaining=points;
		// Computes floor(points*weight/total) in two parts so that points*weight cannot overflow.
		// For example, 10 points with weights 3 and 4 give shares 4 and 5, leaving 1.
		for(int i=0;i<weight.length;i++){share[i]=points/total*weight[i]+points%total*weight[i]/total;remaining-=share[i];}
		// The rounding loses less than one point per supported stat, so this pass hands out every
		// leftover point. It gives one per stat, starting at a random index and wrapping around.
		int first=r.nextInt(weight.length);
		for(int offset=0;offset<weight.length;offset++){int i=(first+offset)%weight.length;if(weight[i]==0)continue;long value=share[i];if(remaining>0){value++;remaining--;}String k="stat_"+i;t.putLong(k,StatusRules.saturatingAdd(Math.max(0,t.getLong(k)),value));}
		changed(t);
	}
	public static boolean claimTaming(CompoundTag t,java.util.UUID owner,int points){
		// The flag is stored in the tag and never cleared, so the bonus is paid once no matter how
		// many owners follow.
		if(owner==null||t.getBoolean("tamingReward"))return false;
		t.putBoolean("tamingReward",true);
		t.putLong("points",StatusRules.saturatingAdd(points(t),Math.max(0,points)));
		changed(t);
		return true;
	}
	/**
	 * Access requires all of the following: the player is the owner, the mob id matches the
	 * expected one, the mob is alive, the player is not a spectator, and the distance passes
	 * MobMenuAccess.within.
	 */
	public static boolean allowed(java.util.UUID player,java.util.UUID owner,java.util.UUID expected,java.util.UUID actual,boolean alive,boolean spectator,double distance){return player!=null&&player.equals(owner)&&actual!=null&&actual.equals(expected)&&alive&&!spectator&&MobMenuAccess.within(distance);}
	public static boolean allocate(CompoundTag t,long revision,int mask,int[]amount){
		// A revision mismatch rejects a request built from an older snapshot. Every check runs
		// before any write, so a rejected request leaves the tag unchanged.
		if(t.getLong("revision")!=revision||amount.length!=StatusRules.COUNT)return false;
		long[]stats=stats(t);
		// A negative cost from allocationCost marks the request as invalid.
		long cost=StatusRules.allocationCost(stats,amount,points(t));
		if(cost<0)return false;
		for(int i=0;i<amount.length;i++)if(amount[i]!=0&&!supports(mask,i))return false;
		for(int i=0;i<amount.length;i++)t.putLong("stat_"+i,stats[i]+amount[i]);
		t.putLong("points",points(t)-cost);
		changed(t);
		return true;
	}
	public static long earn(CompoundTag t,double gained,double first,double growth,int perLevel){
		if(!Double.isFinite(gained)||gained<=0)return 0;
		// The stored XP is capped at Double.MAX_VALUE/4.
		double total=Math.min(Double.MAX_VALUE/4,xp(t)+gained);
		t.putDouble("xp",total);
		// rewardCount gives the total earned levels for the accumulated XP. Only the increase over
		// the stored count grants points, so the count never goes down.
		long old=Math.max(0,t.getLong("earned")),now=StatusRules.rewardCount(total,first,growth),gain=Math.max(0,now-old);
		if(gain>0){t.putLong("earned",now);t.putLong("points",StatusRules.saturatingAdd(points(t),StatusRules.rewardPoints(gain,perLevel)));}
		// Runs even without a level gain, because the xp value changed.
		changed(t);
		return gain;
	}
	public static double killXp(double health,double ep,boolean enemy){
		double h=Double.isFinite(health)?Math.max(0,health):0,e=Double.isFinite(ep)?Math.max(0,ep):0;
		// For example, 20 health and 100 ep give 5+10+1=16 XP, or 4 when the victim is not an
		// enemy. The 1000 cap applies before the 0.25 factor.
		return Math.min(1_000,5+h*.5+Math.sqrt(e)*.1)*(enemy?1:.25);
	}
	public static double sharedXp(double xp,double fraction,int eligible){
		if(eligible<=0||!Double.isFinite(xp)||xp<=0||!Double.isFinite(fraction))return 0;
		// For example, 16 XP with fraction 0.5 split over 2 pets gives each pet 4. The fraction is
		// clamped to the range 0 to 1.
		return xp*Math.max(0,Math.min(1,fraction))/eligible;
	}
}
