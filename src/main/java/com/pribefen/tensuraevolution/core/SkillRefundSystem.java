/*
 * Refunds Shop Skills in two steps, removing any owned Skills that depend on the refunded one.
 * `preview` builds a plan and stores it per player under a random token. A plan lists the selected
 * Skill and its dependents in removal order, each with its SP, plus the character epoch and latest
 * purchase tick. `snapshot` shows the stored plan and drops it once the selected Skill stops being
 * eligible. `confirm` accepts a token once, rebuilds the plan, and proceeds only if it matches the
 * stored one exactly. It then strips each Skill, returns SP capped by its receipt, and finally
 * puts base attributes back and keeps resource pools no higher than before.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.network.ShopNetwork;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/** Previews and executes Shop refunds, including dependent Skills. */
public final class SkillRefundSystem {
    private SkillRefundSystem() {}
    /**
     * Held in memory, one pending review per player UUID; each preview replaces it, and confirm
     * removes it whatever the outcome.
     */
    private static final Map<UUID, Review> reviews = new HashMap<>();
    public static void forget(ServerPlayer player) { reviews.remove(player.getUUID()); }
    /** Refundable price, or -1 when the Skill is not refundable. */
    public static int refundable(ServerPlayer player, ManasSkillInstance instance) {
        // Returns -1 when Shop mode is off, the instance is not owned, it lacks the purchase flag,
        // or it was granted by an admin.
        if (!ShopMode.enabled() || !ShopAcquisition.owned(instance)
                || !instance.getOrCreateTag().getBoolean("TEA_Purchased")
                || instance.getOrCreateTag().getBoolean("TEA_AdminGranted")) return -1;
        // Even a purchased Skill refunds only if it is the latest receipt, inside the window, with
        // a price above 0.
        String id = instance.getSkillId().toString();
        return SkillRefundRules.eligible(player.getPersistentData(), id,
                player.server.overworld().getGameTime())
                ? SkillRefundRules.price(player.getPersistentData(), id) : -1;
    }

    private record Review(String token, Plan plan) {}
    /**
     * `epoch` and `purchaseTick` are part of record equality, so a character reset or a new
     * purchase after preview makes confirm reject the stale plan.
     */
    private record Plan(String skill, long epoch, long purchaseTick,
                        List<LoadoutState.Returned> rows, boolean legacy) {}

    private static Plan plan(ServerPlayer p,String selected) {
        // Returns null for dead or spectating players, a pending reset, an unparseable id, or a
        // target that is not refundable.
        if(!ShopMode.enabled()||CharacterReset.pending(p)||!p.isAlive()||p.isSpectator())return null;
        var storage=SkillAPI.getSkillsFrom(p); var selectedId=ResourceLocation.tryParse(selected);
        if(selectedId==null)return null; var target=storage.getSkill(selectedId).orElse(null);
        if(target==null||refundable(p,target)<1)return null;
        // The TreeMap visits ids in sorted order, so two plans built from the same state list rows
        // in the same order and compare equal.
        TreeMap<String,ManasSkillInstance> owned=new TreeMap<>(); HashMap<String,PrerequisiteRules.RefundFact> facts=new HashMap<>();
        for(var skill:storage.getLearnedSkills()) if(ShopAcquisition.owned(skill)) {
            owned.put(skill.getSkillId().toString(),skill);
            facts.put(skill.getSkillId().toString(),new PrerequisiteRules.RefundFact(skill.isMastered(p),skill.getSkill() instanceof Magic,SkillCatalog.categoryOf(skill.getSkill())));
        }
        // Players owning more than 4,096 Skills get no plan.
        if(owned.size()>4096)return null;
        // A candidate is added when any one of three holds: an elemental gift loses its parent
        // among the mastered Skills, it carries the water-gift flag while tensurarpg:water is
        // being removed, or a prerequisite is lost. For example, if B needs A and C needs B,
        // selecting A gives the set A, B, C, and the reversed order C, B, A removes dependents
        // first.
        var ordered=SkillRefundRules.cascade(selected,owned.keySet(),(id,removed)->ElementalGifts.gifted(owned.get(id))
                && ElementalGifts.losesParent(ResourceLocation.parse(id),
                facts.entrySet().stream().filter(e->e.getValue().mastered()).map(Map.Entry::getKey).toList(),removed)
                || removed.contains("tensurarpg:water") && owned.get(id).getOrCreateTag().getBoolean("TEA_WaterGift")
                || PrerequisiteRules.losesRequirement(ResourceLocation.parse(id),facts,removed));
        ArrayList<LoadoutState.Returned> rows=new ArrayList<>(); boolean legacy=false;
        // Pays the receipt price only for purchased, non-admin instances; dependents obtained any
        // other way are removed with 0 SP. `legacy` is set if any paid row carries the legacy
        // quote flag.
        for(var id:ordered){var instance=owned.get(id); int sp=instance.getOrCreateTag().getBoolean("TEA_Purchased")&&!instance.getOrCreateTag().getBoolean("TEA_AdminGranted")?Math.max(0,SkillRefundRules.price(p.getPersistentData(),id)):0; rows.add(new LoadoutState.Returned(id,sp)); legacy|=sp>0&&instance.getOrCreateTag().getBoolean("TEA_LegacyRefundQuote");}
        // Rejects plans whose total would overflow the int balance; for example, a balance of
        // Integer.MAX_VALUE - 10 with a total of 11 yields no plan.
        long total=rows.stream().mapToLong(LoadoutState.Returned::sp).sum(); if(total>Integer.MAX_VALUE-ProgressionData.getSkillPoints(p))return null;
        return new Plan(selected,p.getPersistentData().getLong("TEA_CharacterEpoch"),
                p.getPersistentData().getCompound(SkillRefundRules.RECEIPTS).getLong("purchasedAt"),List.copyOf(rows),legacy);
    }

    /**
     * Clears the old review first, so a failed preview leaves nothing to confirm.
     */
    public static boolean preview(ServerPlayer p,String skill){reviews.remove(p.getUUID());var plan=plan(p,skill); if(plan==null)return false; reviews.put(p.getUUID(),new Review(UUID.randomUUID().toString(),plan)); return true;}
    /**
     * Drops the review once the selected Skill is no longer eligible, for example after its window
     * ends or a newer purchase; otherwise it returns an empty refund with a blank skill and token.
     */
    public static LoadoutState.Refund snapshot(ServerPlayer p){var r=reviews.get(p.getUUID()); if(r!=null&&!SkillRefundRules.eligible(p.getPersistentData(),r.plan().skill(),p.server.overworld().getGameTime())){reviews.remove(p.getUUID());r=null;} return r==null?new LoadoutState.Refund(StatusData.paid(p),"","",List.of(),false):new LoadoutState.Refund(StatusData.paid(p),r.plan().skill(),r.token(),r.plan().rows(),r.plan().legacy());}

    public static boolean confirm(ServerPlayer p, String skill, String token) {
        // Removed up front, so each token works at most once, even when confirmation fails.
        var r = reviews.remove(p.getUUID());
        if (r == null || !r.token().equals(token) || !r.plan().skill().equals(skill)) return false;
        // Any change since preview in rows, SP, epoch, purchase tick or legacy flag aborts before
        // any Skill is touched.
        var fresh = plan(p, skill); if (fresh == null || !r.plan().equals(fresh)) return false;
        var storage = SkillAPI.getSkillsFrom(p);
        var ability = TensuraStorages.getAbilityFrom(p);
        boolean complete = true;
        // Base values and current pools are captured before removal so the finally block can
        // restore and clamp them.
        var maxMagicule = p.getAttribute(TensuraAttributes.MAX_MAGICULE);
        var maxAura = p.getAttribute(TensuraAttributes.MAX_AURA);
        double maxMagiculeBase = maxMagicule == null ? 0D : maxMagicule.getBaseValue(), maxAuraBase = maxAura == null ? 0D : maxAura.getBaseValue();
        var existence = TensuraStorages.getExistenceFrom(p);
        double magicule = existence.getMagicule(), aura = existence.getAura(), spiritualHealth = existence.getSpiritualHealth(),
                health = p.getHealth();
        try {
            for (var row : fresh.rows()) {
                ResourceLocation id = ResourceLocation.parse(row.skill());
                var instance = storage.getSkill(id).orElse(null);
                // A missing instance stops the loop; rows already processed stay refunded and the
                // result is false.
                if (instance == null) { complete = false; break; }
                try { // Cleanup failures are logged; ownership is rechecked below.
                    // Toggled off first so its toggle-off handler runs while the Skill still
                    // exists.
                    if (instance.isToggled()) {
                        instance.setToggled(false);
                        instance.onToggleOff(p);
                    }
                    // Iterates over a copy because matching entries are removed from the live held
                    // list inside the loop.
                    for (var held : List.copyOf(storage.getHeldSkills()))
                        if (id.equals(held.getSkill().getRegistryName())) {
                            held.getSkill().removeAttributeModifiers(instance, p, held.getMode());
                            storage.getHeldSkills().remove(held);
                        }
                    storage.forgetSkill(id);
                } catch (RuntimeException | LinkageError e) {
                    LoggerFactory.getLogger(SkillRefundSystem.class)
                            .warn("Skill refund cleanup failed for {}", id, e);
                }
                // If the Skill is still owned after forgetting, no SP is returned for this row and
                // the loop stops.
                if (storage.getSkill(id).filter(ShopAcquisition::owned).isPresent()) {
                    complete = false;
                    break;
                }
                TrulyUniqueShop.release(p, id);
                // Resets mastery and clears the purchase flag on the instance object, so it no
                // longer counts as a paid purchase.
                instance.setMastery(-1D);
                instance.getOrCreateTag().remove("TEA_Purchased");
                // Clears every slot in every preset that still points at the removed Skill.
                for (int preset = 0; preset < ability.getPresets().size(); preset++)
                    for (var slot : ability.getAbilitySlots(preset))
                        if (slot.getSkill() != null
                                && id.equals(slot.getSkill().getRegistryName()))
                            slot.setSkillAndMode(null, 0);
                // Removes the receipt, and pays the smaller of the previewed SP and the receipt
                // price; the journal records the actual balance change.
                int paid = SkillRefundRules.consume(p.getPersistentData(), row.skill());
                int before = ProgressionData.getSkillPoints(p);
                ProgressionData.addSkillPoints(p, Math.min(row.sp(), paid));
                ProgressionJournal.record(p, ProgressionJournal.Kind.REFUND, id,
                        ProgressionData.getSkillPoints(p) - before, 0);
            }
        } finally { // Restore base attributes and keep pools no higher than before.
            // Base values are written back only when they changed during removal.
            if (maxMagicule != null && maxMagicule.getBaseValue() != maxMagiculeBase) maxMagicule.setBaseValue(maxMagiculeBase);
            if (maxAura != null && maxAura.getBaseValue() != maxAuraBase) maxAura.setBaseValue(maxAuraBase);
            // Each pool becomes the smallest of its value before, its value now, and its current
            // maximum. For example, magicule of 500 before and 600 after with a maximum of 550
            // ends at 500.
            existence.setMagicule(Math.min(magicule, Math.min(existence.getMagicule(),
                    p.getAttributeValue(TensuraAttributes.MAX_MAGICULE))));
            existence.setAura(Math.min(aura, Math.min(existence.getAura(),
                    p.getAttributeValue(TensuraAttributes.MAX_AURA))));
            existence.setSpiritualHealth((float) Math.min(spiritualHealth, Math.min(existence.getSpiritualHealth(),
                    p.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH))));
            p.setHealth((float) Math.min(health, Math.min(p.getHealth(), p.getMaxHealth())));
            existence.markDirty();
        }
        // Storage is marked dirty and synced after the loop even when the refund is incomplete, so
        // the client sees any partial removal.
        ability.markDirty(); storage.markDirty(); ((StorageHolder) p).manasCore$sync(p);
        ShopNetwork.refresh(p); return complete;
    }
}
