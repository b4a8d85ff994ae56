/*
 * Runs a per-mob skill shop for permanently owned mobs, keeping each mob's SP balance and revision
 * in a compound tag inside its persistent data. A player request passes accessible, then claim,
 * then describe, which checks attribute fit, prerequisites and category or restriction rules to
 * build a quote. buy spends SP through MobShopRules.purchase and refreshes status and passives,
 * while toggle flips a per-instance auto-use flag. Event hooks clear a saved busy flag on join,
 * run channel, buff, regeneration and AI updates from the tick handler, and veto griefing and
 * native ticks of purchased skills.
 */
package com.pribefen.tensuraevolution.core;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.slf4j.LoggerFactory;

public final class MobSkillShop {
    private MobSkillShop() {
    }

    /**
     * Returns the live shop compound, first inserting an empty one if the key is missing or not a
     * compound, so callers can write into the result directly; calling it creates the key, which
     * is why claim, onJoin and onTick test for presence before calling it.
     */
    public static CompoundTag data(Mob mob) {
        CompoundTag root = mob.getPersistentData();
        if (!root.contains("TEA_MobShop_v1", Tag.TAG_COMPOUND)) {
            root.put("TEA_MobShop_v1", new CompoundTag());
        }
        return root.getCompound("TEA_MobShop_v1");
    }

    /**
     * Permanent means not excluded, owned, with no temporary owner, no summoner and no positive
     * summon time left; a tamed mob with getSummonedSecond() of 30 is rejected.
     */
    public static boolean permanent(Mob mob) {
        if (MobStatusSystem.excluded(mob)) {
            return false;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        return MobStatusSystem.owner(mob) != null
                && existence.getTemporaryOwner() == null
                && existence.getSummoner() == null
                && existence.getSummonedSecond() <= 0;
    }

    public static void claim(Mob mob) {
        if (MobStatusSystem.excluded(mob) || !MobShopConfig.ENABLED.get() || !MobStatusConfig.ENABLED.get()) {
            return;
        }
        boolean owned = permanent(mob);
        // Temporary/summoned mobs receive no starting SP or skills. Once a
        // permanent owner exists, the mob becomes a separate account forever.
        if (!owned && !mob.getPersistentData().contains("TEA_MobShop_v1", Tag.TAG_COMPOUND)) {
            return;
        }
        // The shop tag is created only through data() here, so a mob that already has one gets
        // past the check above even after losing its permanent owner; the earned total from status
        // data, starting SP and per-level SP go to MobShopRules.claim together with the owned
        // flag.
        MobShopRules.claim(data(mob), owned, MobStatusSystem.data(mob).getLong("earned"),
                MobShopConfig.START.get(), MobShopConfig.PER_LEVEL.get());
    }

    /**
     * Every check must pass: both configs enabled, the mob permanent and in the player's level,
     * the status rules given player, owner, expected UUID, liveness, spectator state and squared
     * distance, and finally MobMenuAccess.
     */
    public static boolean accessible(ServerPlayer player, Mob mob, UUID expected) {
        return MobShopConfig.ENABLED.get() && MobStatusConfig.ENABLED.get()
                && permanent(mob) && mob.level() == player.level()
                && MobStatusRules.allowed(player.getUUID(), MobStatusSystem.owner(mob), expected,
                mob.getUUID(), mob.isAlive() && !mob.isRemoved(), player.isSpectator(),
                player.distanceToSqr(mob))
                && MobMenuAccess.canAccess(player, mob, expected);
    }

    /**
     * Returns an empty string when the mob can use the skill, otherwise one Portuguese refusal;
     * checks run top to bottom, so only the earliest failure is reported. Skills not audited fail
     * first, then each id needs the attributes it acts on; for example "severer" on a mob whose
     * ATTACK_DAMAGE is 0 returns the Severance Blade message.
     */
    private static String functionality(Mob mob, SkillCatalog.Entry entry) {
        if (!MobSkillRules.audited(entry.id().toString(), entry.skill().getClass().getName())) {
            return "Compra indisponível: IA desta skill ainda não integrada para mobs.";
        }
        MobAbilityRules.Profile profile = MobAbilityRules.profile(entry.id().toString());
        // Any non-passive profiled skill needs a positive max magicule value, except
        // multilayer_barrier, which instead needs its own barrier attribute further down.
        if (profile != null && profile.kind() != MobAbilityRules.Kind.PASSIVE
                && !entry.id().getPath().equals("multilayer_barrier")) {
            AttributeInstance capacity = mob.getAttribute(TensuraAttributes.MAX_MAGICULE);
            if (capacity == null || capacity.getValue() <= 0) {
                return "Este mob precisa de capacidade de magículas para usar esta skill.";
            }
        }
        if (entry.id().toString().equals("trnightmare:acceleration")
                && mob.getAttribute(TensuraAttributes.FLAME_BOOST) == null) {
            return "Este mob não possui o atributo de dano de fogo para aproveitar Scorching Flames.";
        }
        if (entry.id().getPath().equals("survivor") && (mob.getAttribute(TensuraAttributes.MAX_MAGICULE) == null
                || mob.getAttributeValue(TensuraAttributes.MAX_MAGICULE) <= 0)) {
            return "Survivor exige capacidade de magículas para curar.";
        }
        if ((entry.id().getPath().equals("fighter")
                || entry.id().getPath().equals("martial_master"))
                && mob.getAttribute(TensuraAttributes.DODGE_STRENGTH) == null
                && mob.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN) == null) {
            return "Este mob não possui atributos de treino ou esquiva úteis para esta skill.";
        }
        if (entry.id().getPath().equals("mathematician")
                && mob.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION) == null
                && mob.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE) == null) {
            return "Este mob não possui atributos que aproveitem Mathematician.";
        }
        if (entry.id().getPath().equals("guardian")
                && mob.getAttribute(Attributes.ARMOR) == null) {
            return "Iron Wall exige armadura nativa.";
        }
        if (entry.id().getPath().equals("severer")
                && (mob.getAttribute(Attributes.ATTACK_DAMAGE) == null
                || mob.getAttributeValue(Attributes.ATTACK_DAMAGE) <= 0)) {
            return "Severance Blade exige ataque físico.";
        }
        if (entry.id().getPath().equals("multilayer_barrier")
                && mob.getAttribute(TensuraAttributes.MULTILAYER_BARRIER) == null) {
            return "Este mob não possui o atributo nativo de barreira multicamada.";
        }
        if (entry.id().getPath().equals("ultra_instinct")
                && mob.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE) == null
                && mob.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE) == null) {
            return "Este mob não possui atributos nativos de esquiva automática.";
        }
        if (entry.id().getPath().equals("scale_armor")
                && mob.getAttribute(Attributes.ARMOR) == null) {
            return "Este mob não possui atributo de armadura para aproveitar as escamas.";
        }
        if (entry.id().getPath().equals("thought_acceleration")
                && mob.getAttribute(Attributes.MOVEMENT_SPEED) == null
                && mob.getAttribute(TensuraAttributes.CHANT_SPEED) == null) {
            return "Este mob não possui atributos que aproveitem a aceleração de pensamento.";
        }
        if (entry.id().getPath().equals("water_current_control")
                && mob.getAttribute(ManasCoreAttributes.SWIM_SPEED_MULTIPLIER) == null) {
            return "Este mob não possui atributo nativo de natação para aproveitar esta skill.";
        }
        // Regeneration ranks and strength/steel_strength need magicule capacity whether or not
        // they have an ability profile.
        if ((MobSkillRules.regenerationRank(entry.id().toString()) > 0
                || entry.id().getPath().equals("strength")
                || entry.id().getPath().equals("steel_strength"))) {
            AttributeInstance attr = mob.getAttribute(TensuraAttributes.MAX_MAGICULE);
            if (attr == null || attr.getValue() <= 0) {
                return "Este mob precisa de capacidade de magículas para usar esta skill.";
            }
        }
        if ((entry.id().getPath().equals("strength") || entry.id().getPath().equals("steel_strength")
                || MobSkillRules.contact(entry.id().toString()))
                && (mob.getAttribute(Attributes.ATTACK_DAMAGE) == null
                || mob.getAttributeValue(Attributes.ATTACK_DAMAGE) <= 0)) {
            return "Este mob não possui ataque físico que aproveite a skill.";
        }
        if (entry.id().getPath().equals("strengthen_body")
                && mob.getAttribute(Attributes.ARMOR) == null) {
            return "Este mob não possui atributo de armadura.";
        }
        return "";
    }

    /**
     * Builds the shop row for one catalog entry; instance is declared outside the try so the catch
     * branch can still report ownership, purchase and toggle state, and any runtime or linkage
     * error yields an unsupported row with zero max mastery and a blocking message.
     */
    public static MobShopState.Item describe(Mob mob, SkillCatalog.Entry entry) {
        ManasSkillInstance instance = null;
        try {
            instance = SkillAPI.getSkillsFrom(mob).getSkill(entry.id()).orElse(null);
            String blocked = functionality(mob, entry);
            String req = "";
            // supported follows only the attribute checks; later prerequisite, nullification or
            // regeneration blocks change the message but leave this flag true.
            boolean supported = blocked.isEmpty();
            if (supported) {
                List<String> requirements = new ArrayList<>();
                // Requirements are read only when PREREQUISITES is on, and mastery counts only
                // when MASTERY_REQUIREMENTS is also on; every requirement goes into the listed
                // text, but blocked is set only while still empty, so the first unmet one becomes
                // the message.
                for (PrerequisiteRules.Requirement requirement : ReleaseConfig.PREREQUISITES.get()
                        ? PrerequisiteRules.requirements(entry.id()) : List.<PrerequisiteRules.Requirement>of()) {
                    requirements.add(requirement.id() + (requirement.mastered()
                            && ReleaseConfig.MASTERY_REQUIREMENTS.get() ? " DOMINADA" : ""));
                    ManasSkillInstance requiredInstance = SkillAPI.getSkillsFrom(mob)
                            .getSkill(requirement.location()).orElse(null);
                    if (blocked.isEmpty() && (!ShopAcquisition.owned(requiredInstance)
                            || (ReleaseConfig.MASTERY_REQUIREMENTS.get() && requirement.mastered()
                            && !requiredInstance.isMastered(mob)))) {
                        blocked = "Requer " + requirement.id()
                                + (requirement.mastered() && ReleaseConfig.MASTERY_REQUIREMENTS.get()
                                ? " DOMINADA pelo próprio mob." : ".");
                    }
                }
                req = requirements.isEmpty() ? "Sem requisitos de skills adicionais."
                        : "Requer: " + String.join(", ", requirements);
                MobAbilityRules.Profile profile = MobAbilityRules.profile(entry.id().toString());
                if (profile != null) {
                    req += " " + profile.description();
                }
                if (blocked.isEmpty() && entry.skill() instanceof ResistSkill resist
                        && resist.getResistType() == ResistSkill.ResistType.NULLIFICATION
                        && ResistSkill.isNullificationDisabled(mob.level())) {
                    blocked = "Nullifications estão desativadas na configuração do Tensura.";
                }
            }
            // Regeneration text is built outside the supported branch, so a non-empty missing
            // message here overrides any earlier block, including an attribute refusal; a status
            // line is prepended when the mob already has the skill.
            if (ReleaseConfig.PREREQUISITES.get()
                    && MobSkillRules.regenerationRank(entry.id().toString()) > 0) {
                req = "Uso no pet: cada regeneração anterior deve estar aprendida e DOMINADA "
                        + "pelo próprio mob. " + req;
                String missing = MobRegeneration.missing(mob, entry.id().toString());
                if (!missing.isEmpty()) {
                    blocked = missing;
                }
                if (instance != null) {
                    req = MobRegeneration.status(mob, instance) + "\n" + req;
                }
            }
            // Active means toggled or run by the mob AI, and for regeneration also ready. The
            // final message prefers the category block, then the shop restriction, both only when
            // the mob lacks the skill, then blocked.
            return new MobShopState.Item(ReleaseConfig.scaledPrice(entry.cost()),
                    instance != null, MobShopAcquisition.purchased(instance), supported,
                    MobShopAcquisition.automatic(instance),
                    instance != null && (instance.isToggled() || MobSkillAI.running(mob, instance))
                            && (MobSkillRules.regenerationRank(entry.id().toString()) == 0
                            || MobRegeneration.ready(mob, entry.id().toString())),
                    instance == null ? 0.0D : instance.getMastery(),
                    entry.skill().getMaxMastery(),
                    instance != null && ShopAcquisition.owned(instance)
                            && instance.isMastered(mob), req,
                    instance == null && ShopCategoryRules.blocked(entry.skill())
                            ? "Compras desta categoria desativadas neste servidor."
                            : RestrictionRules.isRestricted(entry.id()) && instance == null
                            ? "Obtenção bloqueada pelas regras da loja." : blocked);
        } catch (RuntimeException | LinkageError error) {
            return new MobShopState.Item(ReleaseConfig.scaledPrice(entry.cost()),
                    instance != null, MobShopAcquisition.purchased(instance), false,
                    MobShopAcquisition.automatic(instance), instance != null && instance.isToggled(),
                    instance == null ? 0.0D : instance.getMastery(), 0, false, "",
                    "Dados desta skill indisponíveis; compra bloqueada.");
        }
    }

    /**
     * Checks run in order: shop mode, access, claim so a balance exists, catalog lookup, category
     * block, existing skill, then affordability of the quote against the mob's current points,
     * reporting the block message if one exists and the SP shortfall otherwise.
     */
    public static String buy(ServerPlayer player, Mob mob, UUID expected, ResourceLocation id,
                             long revision) {
        if (!ShopMode.enabled()) {
            return "Loja desativada. A aprendizagem usa os requisitos e custos originais do "
                    + "Tensura. HUD e atributos continuam ativos.";
        }
        if (mob == null || !accessible(player, mob, expected)) {
            return "Compra rejeitada: confira dono, distância e visibilidade.";
        }
        claim(mob);
        SkillCatalog.Entry entry = SkillCatalog.find(id);
        if (entry == null) {
            return "Skill inexistente.";
        }
        if (ShopCategoryRules.blocked(entry.skill())) {
            return "Compras desta categoria desativadas neste servidor.";
        }
        MobShopState.Item quote = describe(mob, entry);
        if (quote.exists()) {
            return "O mob já possui esta skill; a instância original foi preservada.";
        }
        if (!quote.purchasable(MobShopRules.points(data(mob)))) {
            return quote.blocked().isEmpty() ? "SP insuficientes no saldo do mob." : quote.blocked();
        }
        // Revision, cost and the learn callback go to MobShopRules.purchase; only a true result
        // refreshes the mob's status and reapplies passives, and false yields the generic message
        // asking the player to refresh.
        boolean ok = MobShopRules.purchase(data(mob), revision, quote.cost(),
                () -> MobShopAcquisition.learn(mob, entry.skill()));
        if (ok) {
            MobStatusSystem.refresh(mob);
            maintain(mob);
            return "Skill adquirida pelo mob por " + quote.cost() + " SP.";
        }
        return "Compra não concluída. Atualize o saldo e os requisitos.";
    }

    /**
     * Needs a matching revision and a skill bought in this shop. Disabling stops the AI, untoggles
     * the skill, then takes one shutdown path: attack buffs through MobBuffAI, non-regeneration
     * skills through the native onToggleOff, regeneration by removing its self-regeneration
     * effect. Enabling only reapplies via maintain; both paths report the change and mark the
     * skill storage dirty.
     */
    public static String toggle(ServerPlayer player, Mob mob, UUID expected, ResourceLocation id,
                                long revision, boolean enabled) {
        if (mob == null || !accessible(player, mob, expected)) {
            return "Comando rejeitado: confira dono e distância.";
        }
        claim(mob);
        CompoundTag tag = data(mob);
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(mob).getSkill(id).orElse(null);
        if (tag.getLong("revision") != revision || !MobShopAcquisition.purchased(instance)) {
            return "Só skills compradas nesta loja podem ser gerenciadas aqui.";
        }
        // The flag lives on the instance tag and the instance is marked dirty so the setting is
        // saved with the skill.
        instance.getOrCreateTag().putBoolean("TEA_MobAuto", enabled);
        instance.markDirty();
        if (!enabled) {
            MobSkillAI.stop(mob, instance);
            instance.setToggled(false);
            if (MobSkillRules.attackBuffRank(id.toString()) > 0) {
                MobBuffAI.stop(mob, instance);
            } else if (MobSkillRules.regenerationRank(id.toString()) == 0) {
                instance.onToggleOff(mob);
            } else {
                removeManagedRegeneration(mob, id);
            }
        }
        if (enabled) {
            maintain(mob);
        }
        MobShopRules.changed(tag);
        SkillAPI.getSkillsFrom(mob).markDirty();
        return enabled ? "Uso automático ativado; custos e condições nativas continuam."
                : "Uso automático desativado.";
    }

    /**
     * Works on a copy of the learned skills; errors are logged, not thrown, so a purchase or
     * toggle that already succeeded still reports success.
     */
    private static void maintain(Mob mob) {
        List<ManasSkillInstance> skills = List.copyOf(SkillAPI.getSkillsFrom(mob).getLearnedSkills());
        try {
            MobRegeneration.update(mob, skills);
            // Re-apply purchased passives right after acquisition or toggle.
            MobSkillAI.updatePassives(mob, skills);
        } catch (RuntimeException | LinkageError error) {
            LoggerFactory.getLogger(MobSkillShop.class)
                    .warn("Could not refresh purchased mob passives for {}", mob.getUUID(), error);
        }
    }

    /**
     * Removes self-regeneration only when its source ability is this skill, so the same effect
     * granted by another source stays.
     */
    private static void removeManagedRegeneration(Mob mob, ResourceLocation id) {
        Holder<MobEffect> holder = TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION);
        if (mob.getEffect(holder) instanceof TensuraMobEffectInstance effect) {
            AbilitySlot source = effect.tensura$getSourceAbility();
            if (source != null && source.getSkill() != null
                    && id.equals(source.getSkill().getRegistryName())) {
                mob.removeEffect(holder);
            }
        }
    }

    /**
     * Each call adds another set of listeners, so this runs once at setup. Griefing is vetoed for
     * purchased skills used by mobs that have an ability profile.
     */
    public static void registerSkillTickGuard() {
        // Suppress griefing from purchased skills that have a mob ability profile.
        TensuraSkillEvents.SKILL_GRIEF_PRE.register((skill, level, entity, x, y, z) ->
                entity instanceof Mob && MobShopAcquisition.purchased(skill)
                        && MobAbilityRules.profile(skill.getSkillId().toString()) != null
                        ? EventResult.interruptFalse() : EventResult.pass());
        // Tick vetoes in order: regeneration managed by MobRegeneration never ticks natively,
        // purchased attack buffs tick only while MobBuffAI allows, and other purchased skills on
        // mobs are stopped when auto-use is off or they are regeneration; skills not bought here
        // pass.
        SkillEvents.SKILL_PRE_TICK.register((instance, entity) -> {
            if (entity instanceof Mob mob && MobRegeneration.manages(mob, instance)) {
                return EventResult.interruptFalse();
            }
            // Purchased attack buffs only tick while the buff AI allows it.
            if (entity instanceof Mob mob && MobShopAcquisition.purchased(instance)
                    && MobSkillRules.attackBuffRank(instance.getSkillId().toString()) > 0
                    && !MobBuffAI.ticks(mob, instance)) {
                return EventResult.interruptFalse();
            }
            if (entity instanceof Mob && MobShopAcquisition.purchased(instance)
                    && (!MobShopAcquisition.automatic(instance)
                    || MobSkillRules.regenerationRank(instance.getSkillId().toString()) > 0)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    /**
     * Every server-side join is reported to MobSkillAI, shop mob or not; presence of the tag is
     * tested before data() so mobs without shop data don't gain an empty tag.
     */
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide()) {
            MobSkillAI.observeSpawn(event.getEntity());
        }
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)
                || !mob.getPersistentData().contains("TEA_MobShop_v1", Tag.TAG_COMPOUND)) {
            return;
        }
        // Drop any busy flag carried over in the saved shop data.
        data(mob).remove("busy");
    }

    /**
     * Handles only server-side mobs whose shop tag exists with claimed set; presence is tested
     * before data() so other mobs never gain a tag, and tickChannel runs even when the mob is dead
     * or the shop is disabled.
     */
    public static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob)
                || mob.level().isClientSide
                || !mob.getPersistentData().contains("TEA_MobShop_v1", Tag.TAG_COMPOUND)
                || !data(mob).getBoolean("claimed")) {
            return;
        }
        MobSkillAI.tickChannel(mob);
        if (!mob.isAlive() || !MobShopConfig.ENABLED.get() || !MobStatusConfig.ENABLED.get()) {
            return;
        }
        // Run the purchased-skill updates once every 20 ticks, staggered per mob.
        if (Math.floorMod(mob.tickCount + mob.getId(), 20) != 0) {
            return;
        }
        // floorMod keeps the result non-negative; a mob with id 7 passes at tickCount 13, 33, 53
        // and so on. Each update below has its own try so a buff failure doesn't skip
        // regeneration, while MobSkillAI.update runs unguarded.
        List<ManasSkillInstance> skills = List.copyOf(SkillAPI.getSkillsFrom(mob).getLearnedSkills());
        try {
            MobBuffAI.update(mob, skills);
        } catch (RuntimeException | LinkageError error) {
            LoggerFactory.getLogger(MobSkillShop.class)
                    .warn("Could not activate purchased attack buff for {}", mob.getUUID(), error);
        }
        try {
            MobRegeneration.update(mob, skills);
        } catch (RuntimeException | LinkageError error) {
            LoggerFactory.getLogger(MobSkillShop.class)
                    .warn("Could not refresh pet regeneration for {}", mob.getUUID(), error);
        }
        MobSkillAI.update(mob, skills);
    }

}
