// Stand-in for the host: one learned skill with its tag, mastery, toggle, cooldowns and sub-instances.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ManasSkillInstance {
    private final ManasSkill skill;
    private CompoundTag tag;
    private double mastery;
    private boolean toggled;
    private int removeTime = -1;
    private List<Integer> cooldowns = new ArrayList<>();
    private boolean dirty;
    private SkillStorage owningStorage;
    private ManasSkillInstance parent;
    private final Map<ManasSkill, ManasSkillInstance> subInstances = new LinkedHashMap<>();

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public ResourceLocation getSkillId() {
        return skill.getRegistryName();
    }

    public CompoundTag getTag() {
        return tag;
    }

    public void setTag(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public double getMastery() {
        return mastery;
    }

    public void setMastery(double mastery) {
        this.mastery = mastery;
    }

    public int getMaxMastery() {
        return skill.getMaxMastery();
    }

    public boolean isMastered(LivingEntity entity) {
        return mastery >= getMaxMastery();
    }

    public void addMasteryPoint(LivingEntity entity) {
        addMasteryPoint(entity, 1.0D);
    }

    public void addMasteryPoint(LivingEntity entity, double amount) {
        if (isMastered(entity)) return;
        Changeable<Double> value = Changeable.of(mastery + amount);
        if (!SkillEvents.SKILL_MASTERY.fire(listener -> listener.mastery(this, entity, value))) return;
        mastery = Math.min(getMaxMastery(), value.get() == null ? mastery : value.get());
        markDirty();
        if (isMastered(entity)) skill.onSkillMastered(this, entity);
    }

    public boolean isToggled() {
        return toggled;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    public int getRemoveTime() {
        return removeTime;
    }

    public void setRemoveTime(int removeTime) {
        this.removeTime = removeTime;
    }

    public boolean isTemporarySkill() {
        return removeTime != -1;
    }

    public int getCoolDown(int mode) {
        return mode >= 0 && mode < cooldowns.size() ? cooldowns.get(mode) : 0;
    }

    public void setCoolDown(int seconds, int mode) {
        if (mode < 0) return;
        while (cooldowns.size() <= mode) cooldowns.add(0);
        cooldowns.set(mode, seconds);
    }

    public boolean onCoolDown(int mode) {
        return getCoolDown(mode) > 0;
    }

    public List<Integer> getCooldownList() {
        return cooldowns;
    }

    public void setCoolDownList(List<Integer> cooldowns) {
        this.cooldowns = new ArrayList<>(cooldowns);
    }

    public void decreaseCoolDowns(int seconds) {
        for (int i = 0; i < cooldowns.size(); i++) cooldowns.set(i, Math.max(0, cooldowns.get(i) - seconds));
    }

    public void markDirty() {
        dirty = true;
        if (owningStorage != null) owningStorage.markDirty();
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
    }

    public boolean hasOwningStorage() {
        return owningStorage != null;
    }

    public SkillStorage getOwningStorage() {
        return owningStorage;
    }

    public void setOwningStorage(SkillStorage storage) {
        this.owningStorage = storage;
    }

    public Map<ManasSkill, ManasSkillInstance> getSubInstances() {
        return subInstances;
    }

    public void addSubInstance(ManasSkillInstance instance) {
        instance.parent = this;
        subInstances.put(instance.getSkill(), instance);
    }

    public ManasSkillInstance removeSubInstance(ManasSkill skill) {
        ManasSkillInstance removed = subInstances.remove(skill);
        if (removed != null) removed.parent = null;
        return removed;
    }

    public boolean isSubInstance() {
        return parent != null;
    }

    public ManasSkillInstance getParentInstance() {
        return parent;
    }

    public int getModes() {
        return skill.getModes(this);
    }

    public boolean canInteractSkill(LivingEntity entity) {
        return skill.canInteractSkill(this, entity);
    }

    public boolean canActivateSkill(LivingEntity entity, int mode) {
        return skill.canActivateSkill(this, entity, mode);
    }

    public boolean canBeToggled(LivingEntity entity) {
        return skill.canBeToggled(this, entity);
    }

    public boolean canTick(LivingEntity entity) {
        return skill.canTick(this, entity);
    }

    public boolean canScroll(LivingEntity entity, int mode) {
        return skill.canScroll(this, entity, mode);
    }

    public int getMaxHeldTime(LivingEntity entity) {
        return skill.getMaxHeldTime(this, entity);
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(LivingEntity entity, int keyTicks, int mode) {
        return skill.shouldTriggerReleaseOnHeldInterrupt(this, entity, keyTicks, mode);
    }

    public void onToggleOn(LivingEntity entity) {
        skill.onToggleOn(this, entity);
    }

    public void onToggleOff(LivingEntity entity) {
        skill.onToggleOff(this, entity);
    }

    public void onTick(LivingEntity entity) {
        skill.onTick(this, entity);
    }

    public void onPressed(LivingEntity entity, int keyCode, int mode) {
        skill.onPressed(this, entity, keyCode, mode);
    }

    public boolean onHeld(LivingEntity entity, int keyTicks, int mode) {
        return skill.onHeld(this, entity, keyTicks, mode);
    }

    public void onRelease(LivingEntity entity, int keyTicks, int keyCode, int mode) {
        skill.onRelease(this, entity, keyTicks, keyCode, mode);
    }

    public void onScroll(LivingEntity entity, double delta, int mode) {
        skill.onScroll(this, entity, delta, mode);
    }

    public void addHeldAttributeModifiers(LivingEntity entity, int mode) {
        skill.addHeldAttributeModifiers(this, entity, mode);
    }

    public void removeAttributeModifiers(LivingEntity entity, int mode) {
        skill.removeAttributeModifiers(this, entity, mode);
    }

    public void onLearnSkill(LivingEntity entity) {
        skill.onLearnSkill(this, entity);
    }

    public void onForgetSkill(LivingEntity entity) {
        skill.onForgetSkill(this, entity);
    }

    public void onSkillMastered(LivingEntity entity) {
        skill.onSkillMastered(this, entity);
    }

    public boolean onDeath(LivingEntity entity, DamageSource source) {
        return skill.onDeath(this, entity, source);
    }

    public void onRespawn(ServerPlayer entity, boolean conqueredEnd) {
        skill.onRespawn(this, entity, conqueredEnd);
    }

    public CompoundTag serialize(CompoundTag nbt) {
        ResourceLocation id = getSkillId();
        nbt.putString("skill", id == null ? "" : id.toString());
        nbt.putDouble("Mastery", mastery);
        nbt.putInt("RemoveTime", removeTime);
        nbt.putBoolean("Toggled", toggled);
        ListTag list = new ListTag();
        for (int value : cooldowns) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("CoolDown", value);
            list.add(entry);
        }
        nbt.put("CoolDownList", list);
        if (tag != null) nbt.put("tag", tag.copy());
        ListTag subs = new ListTag();
        for (ManasSkillInstance sub : subInstances.values()) subs.add(sub.serialize(new CompoundTag()));
        nbt.put("SubInstances", subs);
        return nbt;
    }

    public void deserialize(CompoundTag nbt) {
        mastery = nbt.getDouble("Mastery");
        removeTime = nbt.contains("RemoveTime") ? nbt.getInt("RemoveTime") : -1;
        toggled = nbt.getBoolean("Toggled");
        cooldowns = new ArrayList<>();
        ListTag list = nbt.getList("CoolDownList", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) cooldowns.add(list.getCompound(i).getInt("CoolDown"));
        tag = nbt.contains("tag") ? nbt.getCompound("tag").copy() : null;
        subInstances.clear();
        ListTag subs = nbt.getList("SubInstances", Tag.TAG_COMPOUND);
        for (int i = 0; i < subs.size(); i++) {
            ManasSkillInstance sub = fromNBT(subs.getCompound(i));
            if (sub != null) addSubInstance(sub);
        }
    }

    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return null;
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.deserialize(nbt);
        return instance;
    }

    public ManasSkillInstance copy() {
        ManasSkillInstance copy = skill.createDefaultInstance();
        copy.deserialize(serialize(new CompoundTag()));
        copy.owningStorage = owningStorage;
        return copy;
    }
}
