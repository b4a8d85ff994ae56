/*
 * Resets a player's character in two phases. begin wipes the mod's own progress and copy data and
 * sets the pending flag. tick is then polled until the host mod's own reset has finished and a
 * race is chosen, and only then runs afterNative. That step strips bought and admin-granted skills
 * and empties every ability slot. tick then reinitializes, syncs and tells the player. The
 * persistent PENDING flag is the only state that links the phases.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.network.CopyNetwork;
import com.pribefen.tensuraevolution.network.LoadoutNetwork;
import com.pribefen.tensuraevolution.network.ShopNetwork;
import com.pribefen.tensuraevolution.network.StatusNetwork;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.LoggerFactory;

public final class CharacterReset {
    /**
     * Reads the flag that CharacterResetRules.clear sets and tick clears, so it stays true for the
     * whole span between the two phases.
     */
    public static boolean pending(Player p) { return p.getPersistentData().getBoolean(CharacterResetRules.PENDING); }
    public static void begin(ServerPlayer p) {
        // Without a server nothing is cleared and the pending flag is never set, so tick returns
        // false at once.
        if (p.getServer() == null) return;
        // Copy state is dropped both server-side and from the network cache, so the client does
        // not keep showing echoes that no longer exist.
        CopySystem.clear(p); CopyNetwork.clear(p.getUUID());
        for (String key : List.of("TEA_CopyAnalyses", "TEA_CopyCooldowns", "TEA_CopyJams", "TEA_CopyJamGuard", "TEA_AnalyzedPrey")) p.getPersistentData().remove(key);
        // CharacterResetRules.clear is what sets PENDING, so the later tick polling depends on
        // this call.
        ChannelBalance.logout(p); CharacterResetRules.clear(p.getPersistentData()); ShopNetwork.forget(p); LoadoutNetwork.forget(p);
        // The status refresh can lower max health, so current health is clamped afterward. For
        // example, 40 health with a new max of 20 becomes 20.
        StatusSystem.refresh(p); p.setHealth(Math.min(p.getHealth(), p.getMaxHealth()));
    }
    public static void afterNative(ServerPlayer p) {
        if (!pending(p)) return;
        // The learned skills are copied first because forgetSkill changes the storage while the
        // loop walks it. A failing onForgetSkill callback is only logged, and the skill is still
        // forgotten and released.
        SkillStorage storage = SkillAPI.getSkillsFrom(p);
        // Only purchased or admin-granted skills are removed.
        for (ManasSkillInstance skill : List.copyOf(storage.getLearnedSkills()))
            if (skill.getOrCreateTag().getBoolean("TEA_Purchased") || skill.getOrCreateTag().getBoolean("TEA_AdminGranted")) {
                try { skill.onForgetSkill(p); } catch (RuntimeException | LinkageError e) { LoggerFactory.getLogger(CharacterReset.class).warn("Reset cleanup failed for {}", skill.getSkillId(), e); }
                storage.forgetSkill(skill.getSkillId()); TrulyUniqueShop.release(p, skill.getSkillId());
            }
        storage.markDirty();
        IAbility ability = TensuraStorages.getAbilityFrom(p);
        // Clears every slot in every preset, not just the active one, so no slot keeps a skill
        // that was just removed.
        for (int preset = 0; preset < ability.getPresets().size(); preset++) for (AbilitySlot slot : ability.getAbilitySlots(preset)) slot.setSkillAndMode(null, 0);
        ability.setActivePreset(0); ability.markDirty();
    }
    public static boolean tick(ServerPlayer p) {
        if (!pending(p)) return false;
        // Returns true to ask for another poll while the host reset is still running or no race is
        // set yet. During this time nothing is removed.
        if (TensuraStorages.getPlayerDataFrom(p).getInResetProgress() != 0 || RaceAPI.getRaceFrom(p).getRace().isEmpty()) return true;
        // afterNative runs before PENDING is cleared, because it returns early once the flag is
        // false.
        afterNative(p); p.getPersistentData().putBoolean(CharacterResetRules.PENDING, false);
        // Reinitialization comes before the milestone, status and sync calls, so the client gets
        // the fresh values.
        InitializationSystem.initializePlayer(p); SkillPointSystem.updateMilestones(p); StatusSystem.update(p); ((StorageHolder) p).manasCore$sync(p); ShopNetwork.refresh(p); LoadoutNetwork.send(p, -1, "ui.character.reset_done", true); StatusNetwork.sync(p, -1, "");
        p.sendSystemMessage(UiText.tr("ui.character.reset_done")); return false;
    }
    private CharacterReset() {}
}
