/*
 * Freezes the terrain inside a sphere in budgeted steps. Cursor walks the sphere's positions
 * outward from the centre and remembers where it stopped. frozen() chooses each block's
 * replacement. Job filters positions by world limits, permissions and protected bodies. It then
 * lets explosion listeners veto them, places the approved blocks, and undoes any placement whose
 * place event is cancelled. Callers are expected to call step repeatedly until done() is true.
 */
package com.pribefen.tensuraevolution.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class IceAgeTerrain {
 private IceAgeTerrain() {}
 /**
  * Vertical half-extent of the scan: radius times 0.15, rounded up and clamped to the range 3 to
  * 12. Radius 10 gives 2, raised to 3. Radius 40 gives 6.
  */
 public static int height(double radius){return Math.min(12,Math.max(3,(int)Math.ceil(radius*0.15)));}
 /**
  * Resumable iteration state: ring and edge pick the current column, y is the next layer to test,
  * and column marks a column in progress. limit is the radius rounded up.
  */
 public static final class Cursor { final BlockPos center;final double radius;final int limit;final int height;int ring;int edge;int y;boolean column;int x;int z;boolean done;public Cursor(Vec3 center,double radius){this.center=BlockPos.containing(center);this.radius=Math.max(0,radius);this.limit=(int)Math.ceil(radius);this.height=IceAgeTerrain.height(radius);}
  /**
   * Visits square rings outward. Ring 0 is the centre column. Ring r has 8r cells in four sides of
   * 2r each. Ring 1 runs (-1,-1),(0,-1),(1,-1),(1,0),(1,1),(0,1),(-1,1),(-1,0). Columns outside
   * the horizontal circle are skipped. Each kept column is scanned from -height upward, returning
   * offsets inside the sphere. The method returns null and sets done once all rings are used.
   */
  public BlockPos next(){while(ring<=limit){if(!column){if(ring==0){if(edge++>0){ring=1;edge=0;continue;}z=0;x=0;}else{if(edge>=8*ring){ring++;edge=0;continue;}int side=edge/(2*ring);int offset=edge++%(2*ring);x=switch(side){case 0->-ring+offset;case 1->ring;case 2->ring-offset;default->-ring;};z=switch(side){case 0->-ring;case 1->-ring+offset;case 2->ring;default->ring-offset;};}if(x*x+z*z>radius*radius)continue;y=-height;column=true;}while(y<=height){int dy=y++;if(x*x+z*z+dy*dy<=radius*radius)return center.offset(x,dy,z);}column=false;}done=true;return null;}public boolean done(){return done;}}
 /**
  * Null means the block is left alone. Block entities, unbreakable blocks, portals and blue ice
  * are skipped. Air becomes snow only above a motion-blocking block. A lava source becomes
  * obsidian and flowing lava becomes cobblestone. Water and solid blocks become blue ice, as do
  * flowers, leaves and snow.
  */
 public static BlockState frozen(BlockState state,BlockGetter level,BlockPos pos){if(state.hasBlockEntity()||state.getDestroySpeed(level,pos)<0||state.is(BlockTags.PORTALS)||state.is(Blocks.BLUE_ICE))return null;if(state.isAir())return level.getBlockState(pos.below()).blocksMotion()?Blocks.SNOW.defaultBlockState():null;if(state.is(Blocks.LAVA)||state.getFluidState().is(FluidTags.LAVA))return state.getFluidState().isSource()?Blocks.OBSIDIAN.defaultBlockState():Blocks.COBBLESTONE.defaultBlockState();if(state.is(Blocks.WATER)||state.getFluidState().is(FluidTags.WATER)||state.blocksMotion())return Blocks.BLUE_ICE.defaultBlockState();if(state.is(BlockTags.FLOWERS)||state.is(BlockTags.LEAVES)||state.is(Blocks.SNOW))return Blocks.BLUE_ICE.defaultBlockState();return null;}
 /**
  * Protected bodies are gathered once, at construction, within the radius plus 2: the owner and
  * any target SocialCombat.protects. The owner is added even if it is not found in the box.
  */
 public static final class Job { final ServerLevel level;final LivingEntity owner;final Explosion protection;final Cursor cursor;final List<LivingEntity> protectedBodies;public Job(ServerLevel level,LivingEntity owner,Vec3 center,double radius,Explosion protection){this.level=level;this.owner=owner;this.protection=protection;cursor=new Cursor(center,radius);protectedBodies=new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,new AABB(center,center).inflate(radius+2),target->target==owner||SocialCombat.protects(owner,target)));if(!protectedBodies.contains(owner))protectedBodies.add(owner);}
 /**
  * Rejects positions outside build height or the world border, positions in unloaded chunks,
  * positions a player owner may not build at, and cells touching a living protected body (its box
  * inflated by 0.05).
  */
 private boolean allowed(BlockPos pos){if(pos.getY()<level.getMinBuildHeight()||pos.getY()>=level.getMaxBuildHeight()||!level.getWorldBorder().isWithinBounds(pos)||!level.hasChunkAt(pos))return false;if(owner instanceof Player player&&(!player.mayBuild()||!level.mayInteract(player,pos)))return false;AABB cell=new AABB(pos);for(LivingEntity body:protectedBodies)if(body.isAlive()&&body.level()==level&&body.getBoundingBox().inflate(.05).intersects(cell))return false;return true;}
 /**
  * Visits up to budget positions and returns how many were visited, including rejected ones.
  * Candidates are loaded into the supplied explosion's block list and a Detonate event is posted,
  * so protection listeners can remove positions. Each survivor is re-checked: allowed, able to
  * survive, and frozen() of its current state still equal to the planned block, since the world
  * may have changed during the event. Blocks are placed with flag 3, and the snapshot is restored
  * if the place event is cancelled. The list is cleared afterwards.
  */
 public int step(int budget){LinkedHashMap<BlockPos,BlockState>replacements=new LinkedHashMap<>();int work=0;while(work<budget){BlockPos pos=cursor.next();if(pos==null)break;work++;if(!allowed(pos))continue;BlockState replacement=IceAgeTerrain.frozen(level.getBlockState(pos),level,pos);if(replacement!=null)replacements.put(pos,replacement);}if(replacements.isEmpty())return work;protection.getToBlow().clear();protection.getToBlow().addAll(replacements.keySet());NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level,protection,new ArrayList<>()));HashSet<BlockPos>approved=new HashSet<>(protection.getToBlow());for(Map.Entry<BlockPos,BlockState> entry:replacements.entrySet()){BlockPos pos=entry.getKey();BlockState replacement=entry.getValue();if(!approved.contains(pos)||!allowed(pos)||!replacement.canSurvive(level,pos))continue;BlockState current=level.getBlockState(pos);if(!replacement.equals(IceAgeTerrain.frozen(current,level,pos)))continue;BlockSnapshot snapshot=BlockSnapshot.create(level.dimension(),level,pos);if(level.setBlock(pos,replacement,3)&&NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot,level.getBlockState(pos.below()),owner)).isCanceled())snapshot.restore();}protection.clearToBlow();return work;}
  /**
   * done() becomes true only after a next() call has run out of rings, so one more step may visit
   * nothing.
   */
  public boolean done(){return cursor.done();}public ServerLevel level(){return level;}}
}
