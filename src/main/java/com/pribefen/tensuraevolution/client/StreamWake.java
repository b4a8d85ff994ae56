/*
 * Tracks per-owner, per-element stream lifetimes on the client so a stream can grow out and fade
 * after it stops. Live wakes are refreshed by receive; once switched off or silent for over 30
 * ticks they move into a bounded queue of tails, which current(tick) discards after the element's
 * duration and returns together with the live ones.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ElementalStream;
import com.pribefen.tensuraevolution.network.ElementalStreamNetwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

final class StreamWake {
    private record Key(UUID owner, int element) {}
    private static final LinkedHashMap<Key, StreamWake> live = new LinkedHashMap<>();
    private static final ArrayDeque<StreamWake> tails = new ArrayDeque<>();

    ElementalStreamNetwork.Stream stream;
    final long start;
    long touched;
    long end=-1;
    /**
     * Set from the first packet only; later updates replace stream but keep this frame.
     */
    ElementalStream.Frame frame;
    Vec3 secondPalm=Vec3.ZERO;

    private StreamWake(ElementalStreamNetwork.Stream s,long tick) { start=tick; update(s,tick); }
    private void update(ElementalStreamNetwork.Stream s,long tick) {
        stream=s; touched=tick;
        if(frame==null) frame=new ElementalStream.Frame(s.start(),s.delta());
    }

    static void clear() { live.clear(); tails.clear(); }

    static void receive(ElementalStreamNetwork.Stream s,boolean on,long tick) {
        Key key = new Key(s.owner(),s.element());
        // An off update ends the wake at this tick; unknown keys reach release as null and are
        // ignored.
        if(!on) { release(live.remove(key),tick); return; }
        StreamWake current=live.get(key);
        if(current!=null && tick-current.touched<=30) { current.update(s,tick); return; }
        // A wake silent for over 30 ticks is ended at its last touch plus 30 and replaced,
        // restarting head growth.
        if(current!=null) release(current,current.touched+30);
        // At 256 live wakes the earliest-inserted is dropped without fading.
        if(live.size()>=256) live.remove(live.keySet().iterator().next());
        live.put(key,new StreamWake(s,tick));
    }

    private static void release(StreamWake w,long tick) {
        if(w==null) return;
        w.end=tick;
        // At most 128 tails are kept, dropping the oldest first.
        if(tails.size()>=128) tails.removeFirst();
        tails.addLast(w);
    }

    static Collection<StreamWake> current(long tick) {
        for(Iterator<StreamWake> it=live.values().iterator();it.hasNext();) {
            StreamWake w=it.next();
            if(tick-w.touched>30) { it.remove(); release(w,w.touched+30); }
        }
        tails.removeIf(tail -> tick-tail.end>=duration(tail.stream.element()));
        ArrayList<StreamWake> all=new ArrayList<>(live.values());
        all.addAll(tails);
        return all;
    }

    /**
     * Fade length in ticks: 5 for element 4, 12 for element 2, 10 otherwise.
     */
    static int duration(int element) { return element==4?5:element==2?12:10; }
    /**
     * Zero while live, then rises linearly to 1; for element 2 ending at tick 100, now 106 gives
     * .5.
     */
    double decay(double now) { return end<0?0:Math.clamp((now-end)/duration(stream.element()),0,1); }
    double head(double now) {
        double age=(end<0?now:Math.min(now,end))-start;
        // Growth fraction, frozen at end: element 4 is full at age .5, others take at least 1.3
        // ticks or .085 per unit of delta length, so a 20-long delta fills at age 1.2.
        return Math.clamp((age+.5)/(stream.element()==4?1:Math.max(1.3,frame.delta().length()*.085)),0,1);
    }
}
