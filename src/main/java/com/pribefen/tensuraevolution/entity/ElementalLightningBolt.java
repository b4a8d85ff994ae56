/*
 * A lightning bolt that deals no direct damage and instead applies the entity's thunderHit
 * reaction to at most 32 nearby valid targets, once per bolt, then may place fire. setup must be
 * called after construction to bind owner, skill and mode and to zero the inherited damage values.
 * canHit filters out players in mode 3 and anyone SocialCombat says the owner protects. Fire
 * placement checks the fire-tick rule, difficulty, world border and build permissions, and can be
 * undone by a cancelled block-place event.
 */
package com.pribefen.tensuraevolution.entity;

import com.pribefen.tensuraevolution.core.LightningSystem;
import com.pribefen.tensuraevolution.core.SocialCombat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.magic.lightning.LightningBolt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

public final class ElementalLightningBolt extends LightningBolt {
    /**
     * Ensures the area pass runs at most once even if doAoEDamage is invoked on several ticks.
     */
    private boolean reacted;
    public ElementalLightningBolt(EntityType<? extends ElementalLightningBolt> type, Level level) { super(type, level); }
    public void setup(LivingEntity owner, ManasSkillInstance instance, int mode) {
        setOwner(owner);
        setSkill(owner, instance, (TensuraSkill) instance.getSkill(), mode);
        setMode(mode);
        // All damage values are zeroed and the radius fixed at 2.5, which sizes the target search
        // in doAoEDamage.
        setDamage(0); setTensuraDamage(0); setSecondaryDamage(0); setRadius(2.5f);
        // Mode 3 selects visual variant 2 and every other mode selects 1.
        setAdditionalVisual(mode == 3 ? 2 : 1);
        if (owner instanceof ServerPlayer player) setCause(player);
    }
    @Override public ResourceKey<DamageType> getDamageType() { return LightningSystem.DAMAGE; }
    /**
     * Returning false leaves thunderHit reactions as the only effect on targets.
     */
    @Override protected boolean dealDamage(Entity target) { return false; }
    /**
     * After the parent's rules, mode 3 skips players, and a living target is skipped when the
     * living owner protects it.
     */
    @Override protected boolean canHit(Entity target) { return super.canHit(target) && (getMode() != 3 || !(target instanceof Player)) && (!(getOwner() instanceof LivingEntity owner) || !(target instanceof LivingEntity living) || !SocialCombat.protects(owner, living)); }
    public boolean react(Entity target) {
        // Returns true only on the server, for an allowed target, when the struck-by-lightning
        // event is not cancelled.
        if (level() instanceof ServerLevel server && canHit(target) && !EventHooks.onEntityStruckByLightning(target, this)) { target.thunderHit(server, this); return true; }
        return false;
    }
    @Override protected void doAoEDamage() {
        if (reacted || !(level() instanceof ServerLevel server)) return;
        reacted = true;
        int limit = 32;
        // The counter is checked before each target, so 32 targets react and the 33rd stops the
        // loop.
        for (Entity target : server.getEntities(this, getBoundingBox().inflate(getRadius()), this::canHit)) { if (limit-- <= 0) break; react(target); }
        // The boltCount argument is passed but ignored by the override below.
        if (shouldGrief()) placeFireAndMeltGlass(position(), 2);
    }
    @Override protected void placeFireAndMeltGlass(Vec3 pos, int boltCount) {
        // Stops on clients, without griefing or fire tick, and on peaceful or easy difficulty.
        if (!(level() instanceof ServerLevel server) || !shouldGrief() || !server.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK) || server.getDifficulty() == Difficulty.PEACEFUL || server.getDifficulty() == Difficulty.EASY) return;
        for (int i = 0; i < 5; i++) {
            // The first try is the bolt's own block, then four random neighbours within one block
            // on each axis, which may repeat.
            BlockPos target = i == 0 ? BlockPos.containing(pos) : BlockPos.containing(pos).offset(random.nextInt(3) - 1, random.nextInt(3) - 1, random.nextInt(3) - 1);
            // Only loaded, in-border, empty blocks are used, and a player owner must be allowed to
            // build and interact there.
            if (server.hasChunkAt(target) && server.getWorldBorder().isWithinBounds(target) && server.isEmptyBlock(target) && (!(getOwner() instanceof Player player) || player.mayBuild() && server.mayInteract(player, target))) {
                BlockState state = BaseFireBlock.getState(server, target);
                if (state.canSurvive(server, target)) {
                    BlockSnapshot snapshot = BlockSnapshot.create(server.dimension(), server, target);
                    // The snapshot is taken before placement; when the place event reports
                    // cancellation, restore puts the previous block back.
                    if (server.setBlockAndUpdate(target, state) && EventHooks.onBlockPlace(getOwner(), snapshot, Direction.UP)) snapshot.restore();
                }
            }
        }
    }
}
