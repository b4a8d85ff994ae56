/*
 * Merges level-up reports into one pending notice that stays until delivered() or clear() is
 * called.
 */
package com.pribefen.tensuraevolution.core;

public final class GreatSageLevelQueue {
 public record Notice(long level,long gained){}
 private Notice pending; private long lastLevel=-1L;

 public void receive(long level,long gained) {
  if(level<=0||gained<=0||gained>level||level==lastLevel)return;
  lastLevel=level;
  // Adds to any undelivered gain without overflowing, then caps the total at the level. For
  // example, pending gained 3 followed by receive(10,4) gives Notice(10,7).
  long total=pending==null?gained:pending.gained()>Long.MAX_VALUE-gained?Long.MAX_VALUE:pending.gained()+gained;
  pending=new Notice(level,Math.min(level,total));
 }
 public Notice pending(){return pending;} public void delivered(){pending=null;} public void clear(){pending=null;lastLevel=-1L;}
}
