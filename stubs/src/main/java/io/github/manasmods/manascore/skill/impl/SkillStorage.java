// Stand-in for the host: the skills one entity has learned, with learn/forget events and key holds.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.storage.api.StorageKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class SkillStorage implements Skills {
    private static final StorageKey<SkillStorage> KEY =
            new StorageKey<>(ResourceLocation.fromNamespaceAndPath("manascore", "skill_storage"), SkillStorage.class);

    private final LivingEntity owner;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();
    private final List<HeldSkill> heldSkills = new ArrayList<>();
    private boolean dirty;
    private int tickCount;

    public SkillStorage(LivingEntity owner) {
        this.owner = owner;
    }

    public static StorageKey<SkillStorage> getKey() {
        return KEY;
    }

    public LivingEntity getOwner() {
        return owner;
    }

    @Override
    public Collection<ManasSkillInstance> getLearnedSkills() {
        return new ArrayList<>(skills.values());
    }

    @Override
    public Optional<ManasSkillInstance> getSkill(ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(skills.get(id));
    }

    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        return skill == null ? Optional.empty() : getSkill(skill.getRegistryName());
    }

    public boolean learnSkill(ManasSkill skill) {
        return learnSkill(skill.createDefaultInstance());
    }

    public boolean learnSkill(ManasSkillInstance instance) {
        return learnSkill(instance, null);
    }

    public boolean learnSkill(ManasSkillInstance instance, MutableComponent message) {
        ResourceLocation id = instance == null ? null : instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        if (!unlockAllowed(instance, message)) return false;
        put(id, instance);
        instance.onLearnSkill(owner);
        markDirty();
        return true;
    }

    public void updateSkill(ManasSkillInstance instance, boolean ignoreRestrictions) {
        ResourceLocation id = instance == null ? null : instance.getSkillId();
        if (id == null) return;
        if (!skills.containsKey(id) && !ignoreRestrictions && !unlockAllowed(instance, null)) return;
        put(id, instance);
        markDirty();
    }

    public void forgetSkill(ResourceLocation id) {
        forgetSkill(id, null);
    }

    public void forgetSkill(ManasSkill skill) {
        if (skill != null) forgetSkill(skill.getRegistryName(), null);
    }

    public void forgetSkill(ResourceLocation id, MutableComponent message) {
        ManasSkillInstance instance = id == null ? null : skills.get(id);
        if (instance == null) return;
        Changeable<MutableComponent> text = Changeable.of(message);
        if (!SkillEvents.REMOVE_SKILL.fire(listener -> listener.removeSkill(instance, owner, text))) return;
        skills.remove(id);
        heldSkills.removeIf(held -> held.instance == instance);
        instance.onForgetSkill(owner);
        instance.setOwningStorage(null);
        markDirty();
    }

    private boolean unlockAllowed(ManasSkillInstance instance, MutableComponent message) {
        Changeable<MutableComponent> text = Changeable.of(message);
        return SkillEvents.UNLOCK_SKILL.fire(listener -> listener.unlockSkill(instance, owner, text));
    }

    private void put(ResourceLocation id, ManasSkillInstance instance) {
        skills.put(id, instance);
        instance.setOwningStorage(this);
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
    }

    public List<HeldSkill> getHeldSkills() {
        return heldSkills;
    }

    /** The toggle key: flips the toggle of a toggleable skill and calls its toggle callback. */
    public boolean toggleSkill(ManasSkillInstance instance) {
        if (instance == null || !instance.canInteractSkill(owner) || !instance.canBeToggled(owner)) return false;
        boolean on = !instance.isToggled();
        instance.setToggled(on);
        if (on) instance.onToggleOn(owner);
        else instance.onToggleOff(owner);
        instance.markDirty();
        return true;
    }

    /** A key press: presses the skill in a mode and starts a hold. */
    public boolean pressSkill(ManasSkillInstance instance, int keyCode, int mode) {
        if (instance == null || !instance.canInteractSkill(owner)) return false;
        if (!instance.canActivateSkill(owner, mode)) return false;
        instance.onPressed(owner, keyCode, mode);
        heldSkills.add(new HeldSkill(instance, keyCode, mode));
        instance.addHeldAttributeModifiers(owner, mode);
        return true;
    }

    public boolean releaseSkill(ManasSkillInstance instance, int keyCode) {
        for (HeldSkill held : List.copyOf(heldSkills)) {
            if (held.instance != instance || held.keyCode != keyCode) continue;
            heldSkills.remove(held);
            instance.removeAttributeModifiers(owner, held.mode);
            instance.onRelease(owner, held.ticks, keyCode, held.mode);
            return true;
        }
        return false;
    }

    /** One game tick: held keys, ticking skills (after SKILL_PRE_TICK); each second, cooldowns and temporary skills. */
    public void tick() {
        for (HeldSkill held : List.copyOf(heldSkills)) {
            held.ticks++;
            ManasSkillInstance instance = held.instance;
            boolean keep = instance.onHeld(owner, held.ticks, held.mode) && held.ticks < instance.getMaxHeldTime(owner);
            if (keep) continue;
            heldSkills.remove(held);
            instance.removeAttributeModifiers(owner, held.mode);
            if (instance.shouldTriggerReleaseOnHeldInterrupt(owner, held.ticks, held.mode))
                instance.onRelease(owner, held.ticks, held.keyCode, held.mode);
        }
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (!instance.isToggled() && !instance.canTick(owner)) continue;
            if (!SkillEvents.SKILL_PRE_TICK.fire(listener -> listener.tick(instance, owner))) continue;
            instance.onTick(owner);
        }
        if (++tickCount % 20 != 0) return;
        for (ManasSkillInstance instance : getLearnedSkills()) {
            instance.decreaseCoolDowns(1);
            if (instance.getRemoveTime() <= 0) continue;
            instance.setRemoveTime(instance.getRemoveTime() - 1);
            if (instance.getRemoveTime() == 0) forgetSkill(instance.getSkillId());
        }
    }

    public CompoundTag save(CompoundTag nbt) {
        ListTag list = new ListTag();
        for (ManasSkillInstance instance : skills.values()) list.add(instance.serialize(new CompoundTag()));
        nbt.put("skills", list);
        return nbt;
    }

    public void load(CompoundTag nbt) {
        skills.clear();
        ListTag list = nbt.getList("skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ManasSkillInstance instance = ManasSkillInstance.fromNBT(list.getCompound(i));
            if (instance != null) put(instance.getSkillId(), instance);
        }
    }

    public static final class HeldSkill {
        private final ManasSkillInstance instance;
        private final int keyCode;
        private final int mode;
        private int ticks;

        HeldSkill(ManasSkillInstance instance, int keyCode, int mode) {
            this.instance = instance;
            this.keyCode = keyCode;
            this.mode = mode;
        }

        public ManasSkillInstance getInstance() {
            return instance;
        }

        public ManasSkill getSkill() {
            return instance.getSkill();
        }

        public int getMode() {
            return mode;
        }

        public int getTicks() {
            return ticks;
        }
    }
}
