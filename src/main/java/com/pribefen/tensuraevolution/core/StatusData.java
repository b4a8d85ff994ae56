/*
 * Stores each player's RPG attribute state in a compound under a fixed key in the player's
 * persistent data, created on first access. Points, paid levels, per-stat allocations, reset
 * counters and a peak EP value live there, and several writes bump a revision counter. The flags
 * rewardRevision, startingRewardRevision, growthRevision and r12ResetSettled make each legacy
 * top-up run once per character; initialize sets them all, so new characters skip those top-ups.
 */
package com.pribefen.tensuraevolution.core;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;

public final class StatusData {
    private static final String KEY="TEA_Status_v1";
    /**
     * Inserts an empty compound when absent, so the getters below read 0 or false for unset keys.
     */
    private static CompoundTag data(Player p) { var root=p.getPersistentData(); if(!root.contains(KEY,Tag.TAG_COMPOUND)) root.put(KEY,new CompoundTag()); return root.getCompound(KEY); }
    /**
     * A pending migration reset adds one to the regular count, unless the regular result is
     * negative or Integer.MAX_VALUE, which are returned unchanged.
     */
    public static int resetsRemaining(Player p) { int regular=StatusResetRules.remaining(data(p),paid(p),ReleaseConfig.RESETS_PER_LEVEL.get(),ReleaseConfig.RESET_MAX_LEVEL.get()); return regular>=0&&regular!=Integer.MAX_VALUE&&migrationReset(p)?regular+1:regular; }
    /**
     * The pending migration reset is spent before the regular quota and only sets its flag,
     * leaving the quota counters untouched.
     */
    public static boolean consumeReset(Player p) { if(migrationReset(p)){data(p).putBoolean("r12ResetSettled",true);return true;} return StatusResetRules.consume(data(p),paid(p),ReleaseConfig.RESETS_PER_LEVEL.get(),ReleaseConfig.RESET_MAX_LEVEL.get()); }
    /**
     * Initialized characters without the flag get one extra reset; initialize sets the flag, so a
     * character initialized there never gets it.
     */
    private static boolean migrationReset(Player p){return initialized(p)&&!data(p).getBoolean("r12ResetSettled");}
    /**
     * Restarts the reset quota from the current paid level with zero uses.
     */
    public static void resetQuota(Player p) { data(p).putLong("resetLevel",paid(p)); data(p).putInt("resetUses",0); changed(p); }
    public static boolean initialized(Player p) { return data(p).getBoolean("initialized"); }
    public static void initialize(Player p,long points) { data(p).putBoolean("r12ResetSettled",true);data(p).putBoolean("initialized",true); data(p).putInt("rewardRevision",1); data(p).putInt("startingRewardRevision",1); data(p).putInt("growthRevision",1); setPoints(p,points); changed(p); }
    /**
     * Runs both one-time top-ups and returns the points granted, summed without overflow.
     */
    public static long upgradeRewards(Player p){long rewarded=upgradeRewards(data(p),StatusConfig.POINTS_PER_LEVEL.get(),StatusConfig.LEGACY_POINTS_PER_LEVEL.get());return StatusRules.saturatingAdd(rewarded,upgradeStartingPoints(data(p),StatusConfig.STARTING_POINTS.get(),StatusConfig.LEGACY_STARTING_POINTS.get()));}
    /** Gives an existing character the difference to the current starting points, exactly once. */
    public static long upgradeStartingPoints(CompoundTag tag, int current, int previous) {
        if (tag.getInt("startingRewardRevision")>=1) return 0L;
        // Example: current 20 and previous 6 give 14 points; a lower current value grants nothing
        // rather than removing points.
        long bonus=Math.max(0,current-previous);
        tag.putLong("points",StatusRules.saturatingAdd(Math.max(0L,tag.getLong("points")),bonus));
        tag.putInt("startingRewardRevision",1); tag.putLong("revision",tag.getLong("revision")+1L);
        return bonus;
    }

    /** Records, once, the minimum EP proven by already rewarded levels under the old curve. */
    public static void upgradeCurve(CompoundTag tag,double oldFirst,double oldGrowth){if(tag.getInt("growthRevision")>=1)return;recordPeak(tag,StatusRules.threshold(Math.max(0L,tag.getLong("paid")),oldFirst,oldGrowth));tag.putInt("growthRevision",1);}

    /** Persists the highest progression EP ever observed before spending can reduce it. */
    public static double recordPeak(CompoundTag tag, double current) {
        // A NaN, infinite or negative stored value counts as 0 and is then overwritten with the
        // recomputed peak.
        double stored=tag.getDouble("peakEP"); double peak=Double.isFinite(stored)&&stored>=0?stored:0;
        // A non-finite current never raises the peak, which lets peakEp pass NaN to read the value
        // without raising it.
        if(Double.isFinite(current)&&current>peak)peak=current; if(peak!=stored)tag.putDouble("peakEP",peak); return peak;
    }

    /** Applies the legacy curve, if needed, before returning the high-water progression EP. */
    public static double progressionEP(Player p, double current) {
        // The old-curve threshold for already paid levels is recorded first, so it acts as a floor
        // before the live value is compared.
        upgradeCurve(data(p),StatusConfig.LEGACY_FIRST_LEVEL_EP.get(),StatusConfig.LEGACY_LEVEL_COST_GROWTH.get());
        return recordPeak(data(p),current);
    }
    public static double peakEp(Player p) { return recordPeak(data(p),Double.NaN); }
    /**
     * Grants the difference between the current and old per-level rate for levels already paid;
     * the flag and revision are written even when the total is 0, so the top-up is not retried.
     */
    public static long upgradeRewards(CompoundTag tag,int currentRate,int oldRate) { if(tag.getInt("rewardRevision")>=1)return 0L; long total=StatusRules.rewardPoints(Math.max(0L,tag.getLong("paid")),Math.max(0,currentRate-oldRate)); if(total>0)tag.putLong("points",StatusRules.saturatingAdd(Math.max(0L,tag.getLong("points")),total)); tag.putInt("rewardRevision",1);tag.putLong("revision",tag.getLong("revision")+1L); return total; }
    public static long points(Player p) { return Math.max(0,data(p).getLong("points")); }
    public static void setPoints(Player p,long points) { data(p).putLong("points",Math.max(0,points)); changed(p); }
    /** Adds points, saturating instead of overflowing. */
    public static void addPoints(Player p,long points) { setPoints(p,StatusRules.saturatingAdd(points(p),points)); }
    public static long revision(Player p) { return data(p).getLong("revision"); }
    public static void changed(Player p) { data(p).putLong("revision",revision(p)+1); }
    public static long paid(Player p) { return Math.max(0,data(p).getLong("paid")); }
    public static void paid(Player p,long count) { data(p).putLong("paid",Math.max(0,count)); }
    /**
     * Reads StatusRules.COUNT slots named stat_ plus the ordinal; negative stored values read as
     * 0.
     */
    public static long[] allocations(Player p) { var out=new long[StatusRules.COUNT]; for(int i=0;i<out.length;i++) out[i]=Math.max(0,data(p).getLong("stat_"+i)); return out; }
    /**
     * v needs at least COUNT entries; unlike setPoints this does not call changed.
     */
    public static void allocations(Player p,long[] v) { for(int i=0;i<StatusRules.COUNT;i++) data(p).putLong("stat_"+i,Math.max(0,v[i])); }
    public static long stat(Player p,StatusRules.Stat s) { return Math.max(0,data(p).getLong("stat_"+s.ordinal())); }
    /**
     * The compound is copied rather than shared between the two players; when the source has none,
     * the target keeps its own data.
     */
    public static void copy(Player from,Player to) { if(from.getPersistentData().contains(KEY,Tag.TAG_COMPOUND)) to.getPersistentData().put(KEY,from.getPersistentData().getCompound(KEY).copy()); }
    private StatusData(){}
}
