/*
 * Carves an ellipsoid out of the terrain around a center, then scorches the shell around the hole,
 * spreading the work over several calls through budgeted steps. A Job first walks the ellipsoid
 * through destroy, then walks a HeatCursor shell through scorch, turning some exposed rock into
 * magma and lighting fire above some blocks. Both phases put their candidates into the shared
 * Explosion's to-blow list and post ExplosionEvent.Detonate. They act only on positions still
 * listed afterwards, and clear the list when done.
 */
package com.pribefen.tensuraevolution.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class SupernovaTerrain { private SupernovaTerrain(){}
/**
 * Yields, one per call and resumable across calls, every position in the shell between an inner
 * ellipsoid (radius r, half-height h) and an outer one (radius r+2, half-height h+2), column by
 * column. Example with r=4, h=3: the center column gets high=5 and in=3, so it yields y -5, -4, 4,
 * 5 and jumps over -3..3. Columns outside the inner disc get in=-1 and are yielded whole.
 */
public static final class HeatCursor { final BlockPos c; final int r,h,out; int x,y,z,low,high,in; boolean col,done; public HeatCursor(Vec3 center,int radius,int height){c=BlockPos.containing(center);r=radius;h=height;out=r+2;x=z=-out;} public BlockPos next(){while(x<=out){if(!col){if(z>out){x++;z=-out;continue;} double d=(double)x*x+(double)z*z; if(d>out*out){z++;continue;} high=(int)Math.floor((h+2)*Math.sqrt(Math.max(0D,1-d/((double)out*out)))); in=d<=(double)r*r?(int)Math.floor(h*Math.sqrt(Math.max(0D,1-d/((double)r*r)))):-1; low=-high;y=low;col=true;} while(y<=high){int yy=y++; if(in<0||yy<-in||yy>in) return c.offset(x,yy,z); y=in+1;} col=false;z++;} done=true;return null;}
public boolean done(){return done;}}
public static final class Job { final ServerLevel level; final LivingEntity owner; final Explosion explosion; final Vec3 center; final int r,h; int ring=0,x,y,z; boolean started,done; final HeatCursor heat;
/**
 * The radius rounds the size up, and the vertical half-height is 60% of it but at least 2; size 10
 * gives r=10, h=6.
 */
public Job(ServerLevel l,LivingEntity o,Vec3 c,double s,Explosion e){level=l;owner=o;center=c;r=(int)Math.ceil(s);h=Math.max(2,(int)Math.ceil(s*.6D));explosion=e;heat=new HeatCursor(c,r,h);}
/**
 * Visits square rings of growing Chebyshev distance, so inner blocks come before outer ones, and
 * returns only offsets inside the ellipsoid. The loop counters are fields, so each call resumes
 * where the previous one stopped.
 */
BlockPos next(){while(ring<=r){if(!started){x=-ring;z=-ring;y=-h;started=true;} while(x<=ring){while(z<=ring){if(Math.max(Math.abs(x),Math.abs(z))!=ring){z++;y=-h;continue;}while(y<=h){int yy=y++;if((x*x+z*z)/(double)(r*r)+yy*yy/(double)(h*h)<=1D)return BlockPos.containing(center.x+x,center.y+yy,center.z+z);}z++;y=-h;} x++;z=-ring;} ring++;started=false;} done=true;return null;}
private boolean allowed(BlockPos pos){if(pos.getY()<level.getMinBuildHeight()||pos.getY()>=level.getMaxBuildHeight()||!level.getWorldBorder().isWithinBounds(pos)||!level.hasChunkAt(pos))return false;if(owner instanceof net.minecraft.world.entity.player.Player p&&(!p.mayBuild()||!level.mayInteract(p,pos)))return false;return true;}
/**
 * Unbreakable blocks (negative destroy speed) and blocks with resistance of 3,600,000 or more are
 * never changed.
 */
private boolean mutable(BlockPos pos,BlockState state){return allowed(pos)&&state.getDestroySpeed(level,pos)>=0D&&state.getBlock().getExplosionResistance()<3_600_000F;}

/**
 * Every position pulled counts toward the budget, even when it is skipped. Positions the Detonate
 * listeners leave in the list get onExplosionHit, with a drop consumer that does nothing with the
 * stacks.
 */
private int destroy(int budget){ArrayList<BlockPos>chosen=new ArrayList<>();int examined=0;while(examined<budget){BlockPos p=next();if(p==null)break;examined++;if(!allowed(p))continue;BlockState state=level.getBlockState(p);if(state.isAir()||state.getDestroySpeed(level,p)<0D||state.getBlock().getExplosionResistance()>=3_600_000F)continue;if(owner instanceof net.minecraft.world.entity.player.Player p2&&!p2.mayBuild())continue;if(owner instanceof net.minecraft.world.entity.player.Player p3&&!level.mayInteract(p3,p))continue;chosen.add(p);}explosion.getToBlow().clear();explosion.getToBlow().addAll(chosen);NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level,explosion,new ArrayList<>()));HashSet<BlockPos>allowed=new HashSet<>(explosion.getToBlow());for(BlockPos p:chosen){if(allowed.contains(p)&&allowed(p)){BlockState state=level.getBlockState(p);state.onExplosionHit(level,p,explosion,(stack,pos)->{});}}explosion.clearToBlow();return examined;}
/**
 * A change also needs its support position to survive the Detonate event; magma supports itself,
 * and fire is supported by the block beneath it.
 */
private record Change(BlockState before,BlockState after,BlockPos support){}
private boolean loadedNeighbors(BlockPos pos){for(Direction d:Direction.values()) if(!allowed(pos.relative(d)))return false;return true;}
/**
 * Only solid, breakable blocks with no block entity and at least one air face are touched. Magma
 * comes from magma(). Fire goes into the air above when the position hash times 31 is divisible by
 * 3 and the fire state can survive there.
 */
private int scorch(int budget){LinkedHashMap<BlockPos,Change>changes=new LinkedHashMap<>();HashSet<BlockPos>supports=new HashSet<>();int examined=0;while(examined<budget){BlockPos pos=heat.next();if(pos==null)break;examined++;if(!allowed(pos)||!loadedNeighbors(pos))continue;BlockState state=level.getBlockState(pos);if(state.isAir()||state.hasBlockEntity()||!mutable(pos,state)||!state.blocksMotion())continue;boolean exposed=false;for(Direction d:Direction.values())if(level.getBlockState(pos.relative(d)).isAir()){exposed=true;break;}if(!exposed)continue;if(magma(state,pos))changes.put(pos,new Change(state,Blocks.MAGMA_BLOCK.defaultBlockState(),pos));BlockPos above=pos.above();if(Math.floorMod(Mth.getSeed(pos)*31L,3)==0&&loadedNeighbors(above)&&level.getBlockState(above).isAir()){BlockState fire=BaseFireBlock.getState(level,above);if(fire.canSurvive(level,above)){changes.put(above,new Change(level.getBlockState(above),fire,pos));supports.add(pos);}}}
// A change is applied only if the event kept both it and its support, and the block still matches
// its recorded state. After setBlock with flag 3 (neighbor and client updates), an
// EntityPlaceEvent is posted, and cancelling it restores the snapshot. Magma entries were inserted
// before the fire above them, so that fire is checked against the new block.
if(changes.isEmpty())return examined;LinkedHashSet<BlockPos>positions=new LinkedHashSet<>(changes.keySet());positions.addAll(supports);explosion.getToBlow().clear();explosion.getToBlow().addAll(positions);NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level,explosion,new ArrayList<>()));HashSet<BlockPos>allowedByEvent=new HashSet<>(explosion.getToBlow());for(var entry:changes.entrySet()){BlockPos pos=entry.getKey();Change change=entry.getValue();if(!allowedByEvent.contains(pos)||!allowedByEvent.contains(change.support())||!allowed(pos)||!allowed(change.support())||!loadedNeighbors(pos)||!level.getBlockState(pos).equals(change.before())||!change.after().canSurvive(level,pos))continue;BlockSnapshot snapshot=BlockSnapshot.create(level.dimension(),level,pos);if(level.setBlock(pos,change.after(),3)&&NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot,level.getBlockState(pos.below()),owner)).isCanceled())snapshot.restore();}
explosion.clearToBlow();return examined;}

/**
 * Destruction takes the whole budget until it finishes. In the call where it finishes, the
 * leftover budget goes to scorching, and later calls give scorching all of it. The job is done
 * only when both phases are.
 */
public int step(int budget){int used=done?0:destroy(budget);if(done&&used<budget)used+=scorch(budget-used);return used;}public boolean done(){return done&&heat.done();}public ServerLevel level(){return level;}}

/**
 * Rock-like blocks become magma where the position hash leaves remainder 0 or 1 mod 5, so the
 * pattern repeats identically each run. Block entities, existing magma and portals are excluded.
 */
public static boolean magma(BlockState s,BlockPos p){if(s.hasBlockEntity()||s.is(Blocks.MAGMA_BLOCK)||s.is(BlockTags.PORTALS))return false;boolean rock=s.is(BlockTags.BASE_STONE_OVERWORLD)||s.is(BlockTags.BASE_STONE_NETHER)||s.is(Blocks.STONE)||s.is(Blocks.DEEPSLATE)||s.is(Blocks.ANDESITE)||s.is(Blocks.DIORITE)||s.is(Blocks.GRANITE)||s.is(Blocks.TUFF)||s.is(Blocks.BASALT)||s.is(Blocks.BLACKSTONE)||s.is(Blocks.COBBLESTONE)||s.is(Blocks.COBBLED_DEEPSLATE);return rock&&Math.floorMod(Mth.getSeed(p),5)<2;}
}
