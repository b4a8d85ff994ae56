/*
 * Spawns client particles each tick for elemental visuals: one-time impact bursts for effect
 * entities, tornado projectiles, sparks around conducting entities, clouds above charge-storm
 * owners, and elemental streams. All spawning goes through emit, which shares a budget of 256
 * particles per tick and skips points very near the camera. The last seen level and the set of
 * shown impacts persist between ticks and are cleared when the level changes or is gone.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ElementalStream;
import com.pribefen.tensuraevolution.entity.AirProjectile;
import com.pribefen.tensuraevolution.entity.ElementalEffect;
import com.pribefen.tensuraevolution.network.ChargeStormNetwork;
import com.pribefen.tensuraevolution.network.ElementalStreamNetwork;

import io.github.manasmods.tensura.particle.option.CloudParticleOptions;
import io.github.manasmods.tensura.particle.option.ShockWaveParticleOptions;
import io.github.manasmods.tensura.particle.option.SimpleEffectParticleOptions;
import io.github.manasmods.tensura.particle.option.SimpleGustParticleOptions;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class NativeElementalParticles {
    /**
     * Compared with the current level to detect a world switch.
     */
    private static ClientLevel world;
    // effect entities whose impact burst has already been shown
    private static final Set<UUID> impacts = new HashSet<>();
    // particles still allowed this tick
    private static int remaining;
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft=Minecraft.getInstance();
        // With no level all state is dropped; pausing keeps the state but spawns nothing.
        if(minecraft.level==null||minecraft.isPaused()){if(minecraft.level==null){world=null;impacts.clear();}return;}
        if(world!=minecraft.level){world=minecraft.level;impacts.clear();}
        // The budget is reset here and emit counts it down.
        remaining=256;
        Vec3 camera=minecraft.gameRenderer.getMainCamera().getPosition(); long age=world.getGameTime();
        HashSet<UUID> seen=new HashSet<>();
        for(Entity entity:world.entitiesForRendering()){
            if(entity instanceof ElementalEffect effect&&effect.mode()==1){
                seen.add(effect.getUUID());
                // add returns false for a UUID already shown, so each effect bursts once; effects
                // beyond 192 blocks are not recorded and can still burst once they come within
                // range.
                if(effect.position().distanceToSqr(camera)<192*192&&impacts.add(effect.getUUID()))impact(minecraft,effect);
            }
        }
        // Drops UUIDs whose effects were not found this tick, so the set holds only present
        // effects.
        impacts.retainAll(seen);
        for(Entity entity:world.entitiesForRendering()){
            if(entity.position().distanceToSqr(camera)>160*160)continue;
            // Projectiles of kind 5 animate on every other tick; otherwise conducting entities get
            // four sparks every third tick, a quarter turn apart, stacked at quarter heights and
            // orbiting at 0.75 of the entity's width.
            if(entity instanceof AirProjectile air&&air.kind()==5&&age%2L==0L)tornado(minecraft,air,age);
            else if(entity instanceof LivingEntity living&&ConductionVisuals.active(living)&&age%3L==0L)
                for(int i=0;i<4;i++){double a=age*.7+i*Math.PI/2;Vec3 p=living.position().add(Math.cos(a)*living.getBbWidth()*.75,.2+(i+.5)*living.getBbHeight()/4,Math.sin(a)*living.getBbWidth()*.75);emit(minecraft,TensuraParticleTypes.LIGHTNING_SPARK.get(),p,new Vec3(0,.015,0));}
        }
        if (age % 3 == 0) {
            int count = 0;
            for (ChargeStormNetwork.State state : ChargeStormEffects.current()) {
                Entity source=world.getEntity(state.ownerId());
                // The owner must resolve to a live living entity whose UUID matches the state and
                // that is within 96 blocks.
                if(!(source instanceof LivingEntity living) || !living.isAlive() || !living.getUUID().equals(state.owner())
                        || living.position().distanceToSqr(camera)>96*96) continue;
                // The count is checked before it is incremented, so the fifth matching storm ends
                // the loop.
                if(count++>=4) break;
                double power=ChargeStormMesh.strength(state.ticks());
                for(int index=0;index<3;index++){double a=age*.045+index*Math.PI/4,h=(index+(age%20)/20.0)/8.0;
                    // Element 2 storms emit no clouds.
                    if(state.element()==2)continue;
                    // power 0.4 gives a radius of 2.8+1.0=3.8 and a height of 4.9+1.12, with odd
                    // indices 0.45 higher.
                    double radius=2.8+power*2.5;Vec3 place=living.position().add(Math.cos(a)*radius,4.9+power*2.8+index%2*.45,Math.sin(a)*radius);
                    // The velocity follows the circle's tangent, so the clouds drift around the
                    // owner.
                    emit(minecraft,new CloudParticleOptions(.27f,.33f,.43f,.65f,.02f,(float)(.34+power*.26),0,20),place,new Vec3(-Math.sin(a)*.035,.005,Math.cos(a)*.035));}
            }
        }
        for(ElementalStreamNetwork.Stream stream:StreamVisuals.current()){
            if(remaining<=0)break;
            if(stream.start().distanceToSqr(camera)>192*192)continue;
            Entity source=world.getEntity(stream.ownerId());
            // A matching live owner gets a fresh frame sampled from its entity; otherwise the
            // networked start and delta are used.
            ElementalStream.Frame frame=source instanceof LivingEntity living&&living.getUUID().equals(stream.owner())?ElementalStream.sample(living,1):new ElementalStream.Frame(stream.start(),stream.delta());
            // Element 0 is drawn only through an active FlameCast, and none means nothing is
            // drawn.
            if(stream.element()==0){FlameCast cast=FlameCast.active(stream.owner());if(cast!=null)flame(minecraft,cast,frame,age);continue;}
            // Samples within 3 blocks of the camera are skipped, elements 1 and 4 draw only every
            // third tick, and unlisted flavors become splashes.
            for(ElementalParticlePlan.Sample sample:ElementalParticlePlan.stream(stream.element(),frame.delta(),age)){Vec3 place=frame.origin().add(sample.position());double here=place.distanceToSqr(camera);if(here<3*3||((stream.element()==1||stream.element()==4)&&age%3L!=0L))continue;emit(minecraft,switch(sample.flavor()){case 0->TensuraParticleTypes.RED_FIRE.get();case 1->new SimpleEffectParticleOptions(.18f,.7f,.95f,1.1f,.08f,8);case 2->new SimpleGustParticleOptions(.85f,1f,.96f,.7f,1.4f,0,7);case 4->TensuraParticleTypes.LIGHTNING_SPARK.get();case 5->ParticleTypes.SMOKE;default->ParticleTypes.SPLASH;},place,sample.velocity());}
        }
    }
    /**
     * Deltas under 0.02 draw nothing; the flame point lands at a random 23% to 96% of the
     * FlamePlume front along the delta, with smoke every other tick, and a surface hit adds four
     * particles at the tip spread across the plane of the normal, the last one smoke.
     */
    private static void flame(Minecraft minecraft,FlameCast cast,ElementalStream.Frame frame,long age){double length=frame.delta().length();if(length<.02)return;Vec3 direction=frame.delta().scale(1/length);RandomSource random=world.random;double life=(.23+.73*random.nextDouble())*FlamePlume.front(age-cast.started,length);Vec3 point=frame.origin().add(frame.delta().scale(life));if(age%2L==0L)emit(minecraft,ParticleTypes.SMOKE,point,direction.scale(.07).add(0,.045,0));emit(minecraft,ParticleTypes.SMALL_FLAME,point,direction.scale(.14).add(0,.055,0));Vec3 normal=cast.surfaceNormal(world,frame);if(normal==null)return;Vec3 splash=frame.tip().add(normal.scale(.09));for(int index=0;index<4;index++){Vec3 side=new Vec3(random.nextDouble()-.5,random.nextDouble()-.5,random.nextDouble()-.5);Vec3 tangent=side.subtract(normal.scale(side.dot(normal)));emit(minecraft,index==3?ParticleTypes.SMOKE:ParticleTypes.SMALL_FLAME,splash.add(tangent.scale(.25)),tangent.scale(.48).add(normal.scale(.085)).add(0,.028,0));}}
    /**
     * The count is 6 plus the radius, capped at 18, and r widens from 10% to 100% of the radius
     * going up; radius 10 gives 16 particles up to a height of 21, with a gust on every sixth.
     */
    private static void tornado(Minecraft minecraft,AirProjectile e,long age){int count=Math.min(18,6+(int)e.radius());for(int i=0;i<count;i++){double h=(i+(age%7)/7.0)/count,a=age*.24+i*2.39996,r=e.radius()*(.1+.9*Math.pow(h,.72));Vec3 p=e.position().add(Math.cos(a)*r,Math.min(112,e.radius()*2.1)*h,Math.sin(a)*r);Vec3 v=new Vec3(-Math.sin(a)*(.2+h*.3),.12,Math.cos(a)*(.2+h*.3));emit(minecraft,new CloudParticleOptions(.65f,.7f,.72f,.65f,.08f,(float)Math.min(2.4,.52+e.radius()*.035),-.01f,14),p,v);if(i%6==0)emit(minecraft,new SimpleGustParticleOptions(.92f,.98f,1f,.65f,(float)(1+e.radius()*.04),0,8),p,v.scale(1.3));}}
    /**
     * Element 3 sized over 1.6 up to 2 gets the explosion and still falls through to the shock
     * wave; element 0, or element 3 above 2, gets a 20-particle ring of radius min(12, size*0.2)
     * and returns early.
     */
    private static void impact(Minecraft minecraft,ElementalEffect e){if(e.element()==3&&e.size()>1.6&&e.size()<=2)OptionalExplosionVisuals.spawn(minecraft.level,e.position(),1.2f);if(e.element()==0||(e.element()==3&&e.size()>2)){for(int i=0;i<20;i++){double a=i*Math.PI/10,r=Math.min(12,e.size()*.2);Vec3 p=e.position().add(Math.cos(a)*r,.2,Math.sin(a)*r);Vec3 v=new Vec3(Math.cos(a)*.15,.1,Math.sin(a)*.15);emit(minecraft,e.element()==0?TensuraParticleTypes.RED_FIRE.get():new BlockParticleOption(ParticleTypes.BLOCK,Blocks.ANDESITE.defaultBlockState()),p,v);}return;}int color=ElementalImpactPalette.color(e.element());emit(minecraft,new ShockWaveParticleOptions(((color>>16)&255)/255f,((color>>8)&255)/255f,(color&255)/255f,.65f,e.element()==4?4.5f:2.5f,.1f,false),e.position().add(0,.1,0),Vec3.ZERO);for(int i=0;i<24;i++){double a=i*Math.PI/12,s=.08+(i%4)*.035;Vec3 v=new Vec3(Math.cos(a)*s,.08+(i%3)*.045,Math.sin(a)*s);emit(minecraft,switch(e.element()){case 1->e.size()<1.25?TensuraParticleTypes.SNOWFLAKE_EFFECT.get():(i%2==0?ParticleTypes.SPLASH:new SimpleEffectParticleOptions(.5f,.85f,1f,1f,0,10));case 2->new SimpleGustParticleOptions(.9f,1f,1f,.6f,1.8f,0,9);case 4->TensuraParticleTypes.LIGHTNING_SPARK.get();default->new BlockParticleOption(ParticleTypes.BLOCK,Blocks.STONE.defaultBlockState());},e.position().add(v.scale(2)),v);}}
    /**
     * The budget drops only when a particle is actually created.
     */
    private static void emit(Minecraft minecraft,ParticleOptions particle,Vec3 place,Vec3 velocity){if(remaining<=0||place.distanceToSqr(minecraft.gameRenderer.getMainCamera().getPosition())<.65*.65)return;remaining--;minecraft.particleEngine.createParticle(particle,place.x,place.y,place.z,velocity.x,velocity.y,velocity.z);}
    private NativeElementalParticles(){}
}
