/*
 * Builds the player-facing Brigadier command tree for the RPG skill system and registers it under
 * the "tensurarpg" literal. Command bodies are first defined on a scratch builder and then built
 * into a node. That node's children are grafted into the registered tree in three ways: some are
 * reattached whole under "skills", some are reused only for their executors, and "adapt" is
 * reached through a redirect. Handlers resolve the calling player, hand the real work to the core
 * systems (buying, pricing, affinity and status), and report results as chat lines. Two private
 * helpers page through catalog entries twelve at a time.
 */
package com.pribefen.tensuraevolution.command;

import com.pribefen.tensuraevolution.core.AffinitySystem;
import com.pribefen.tensuraevolution.core.BuildAffinityPricing;
import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.PrerequisiteRules;
import com.pribefen.tensuraevolution.core.ProgressionData;
import com.pribefen.tensuraevolution.core.RestrictionRules;
import com.pribefen.tensuraevolution.core.SkillBalanceDatabase;
import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.SkillPointSystem;
import com.pribefen.tensuraevolution.core.StatusData;
import com.pribefen.tensuraevolution.core.StatusRules;
import com.pribefen.tensuraevolution.core.StatusSystem;
import com.pribefen.tensuraevolution.network.StatusNetwork;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class EvolutionCommands {
    private EvolutionCommands() {}

    /**
     * Registers only the "modern" root on the dispatcher. The "tensurarpg" node must exist once
     * this returns, because RpgCommands looks it up by that name to build its alias.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Suggests every catalog id whose lowercased form starts with the lowercased typed text,
        // so matching ignores case but the suggestion keeps the id's own casing. Empty input
        // matches every entry.
        SuggestionProvider<CommandSourceStack> skillSuggestions = (ctx, builder) -> {
            String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
            for (SkillCatalog.Entry entry : SkillCatalog.all()) {
                String id = entry.id().toString();
                if (id.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                    builder.suggest(id);
                }
            }
            return builder.buildFuture();
        };

        // Offers only starter-eligible entries. When the source is a player, it also drops entries
        // for which missingRequirement returns a non-empty value, so a console source sees every
        // eligible entry while a player sees only those they currently qualify for.
        SuggestionProvider<CommandSourceStack> starterUniqueSuggestions = (ctx, builder) -> {
            String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
            for (SkillCatalog.Entry entry : SkillCatalog.all()) {
                if (!SkillPointSystem.isStarterEligible(entry)) {
                    continue;
                }
                var sourceEntity = ctx.getSource().getEntity();
                if (sourceEntity instanceof ServerPlayer starterPlayer
                        && !PrerequisiteRules.missingRequirement(starterPlayer, entry.id()).isEmpty()) {
                    continue;
                }
                String id = entry.id().toString();
                if (id.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                    builder.suggest(id);
                }
            }
            return builder.buildFuture();
        };

        // This tree is never registered as it stands. It is built below only so its nodes
        // can be attached under the modern tree.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("tensurarpg");

        // In the registered tree this executor is reachable only through "sp".
        // getPlayerOrException throws for a non-player source, so the command fails instead of
        // printing a count.
        root.then(Commands.literal("points").executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            ctx.getSource().sendSuccess(() -> LocalizedText.component("Skill Points: " + ProgressionData.getSkillPoints(player)), false);
            return 1;
        }));

        // Three forms share list(): no arguments lists everything on page 1, a category alone
        // defaults to page 1, and integer(1) rejects page values below 1 so the computed start
        // offset is never negative.
        root.then(Commands.literal("list")
                .executes(ctx -> list(ctx.getSource(), "", 1))
                .then(Commands.argument("category", StringArgumentType.word())
                        .executes(ctx -> list(ctx.getSource(), StringArgumentType.getString(ctx, "category"), 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> list(ctx.getSource(), StringArgumentType.getString(ctx, "category"), IntegerArgumentType.getInteger(ctx, "page"))))));

        // greedyString consumes the rest of the input, spaces included. Any exception from
        // ResourceLocation.parse is turned into an "invalid id" failure, and the command returns 1
        // only when buy reports success.
        root.then(Commands.literal("buy")
                .then(Commands.argument("skill", StringArgumentType.greedyString()).suggests(skillSuggestions)
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            String raw = StringArgumentType.getString(ctx, "skill");
                            try {
                                return SkillPointSystem.buy(player, ResourceLocation.parse(raw)) ? 1 : 0;
                            } catch (Exception e) {
                                ctx.getSource().sendFailure(LocalizedText.component("ID de Skill inválido: " + raw));
                                return 0;
                            }
                        })));

        // Both starter subcommands are built here. The list pages through eligible uniques, and
        // choose delegates to chooseStarterUnique, returning 1 only on success and reporting
        // unparseable ids the same way buy does.
        root.then(Commands.literal("starter")
                .then(Commands.literal("list")
                        .executes(ctx -> listStarterUniques(ctx.getSource(), 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> listStarterUniques(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page")))))
                .then(Commands.literal("choose")
                        .then(Commands.argument("skill", StringArgumentType.greedyString())
                                .suggests(starterUniqueSuggestions)
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    String raw = StringArgumentType.getString(ctx, "skill");
                                    try {
                                        return SkillPointSystem.chooseStarterUnique(player,
                                                ResourceLocation.parse(raw))
                                                ? 1
                                                : 0;
                                    } catch (Exception e) {
                                        ctx.getSource().sendFailure(
                                                LocalizedText.component("ID de Skill inválido: " + raw));
                                        return 0;
                                    }
                                }))));

        // updateMilestones runs before anything is read, so the last and next milestone values
        // reflect the player's current EP rather than state left from an earlier check.
        root.then(Commands.literal("debug").executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            SkillPointSystem.updateMilestones(player);
            double ep = SkillPointSystem.getCurrentEP(player);
            double maxEp = SkillPointSystem.getMaxEP(player);
            long last = ProgressionData.getHighestMilestone(player);
            double next = SkillPointSystem.getNextMilestone(player);
            // Non-finite EP values print as "ERRO" instead of being formatted. Locale.ROOT keeps
            // the digits independent of the server locale, and %.0f rounds to a whole number, e.g.
            // 1234.6 becomes "1235".
            String safeEp = Double.isFinite(ep) ? String.format(Locale.ROOT, "%.0f", ep) : "ERRO";
            String safeMaxEp = Double.isFinite(maxEp) ? String.format(Locale.ROOT, "%.0f", maxEp) : "ERRO";
            ctx.getSource().sendSuccess(() -> LocalizedText.component("Current EP: " + safeEp + " | Max EP: " + safeMaxEp
                            + " | SP: " + ProgressionData.getSkillPoints(player)
                            + " | recompensas EP: " + ProgressionData.getEpRewardCount(player)
                            + " | último milestone: " + last
                            + " | próximo: " + next
                            + " | tabela wiki: " + SkillBalanceDatabase.size() + " Skills"
                            + " | Unique inicial: " + (ProgressionData.hasChosenStarterUnique(player)
                                    ? ProgressionData.getStarterUniqueId(player)
                                    : "PENDENTE")),
                    false);
            return 1;
        }));

        // refresh is called first so the listed race ids match the player's present state rather
        // than stored data from an earlier check.
        root.then(Commands.literal("affinities").executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            AffinitySystem.refresh(player);
            List<String> races = ProgressionData.getAffinityRaceIds(player);
            ctx.getSource().sendSuccess(() -> LocalizedText.component("Raças registradas para afinidade: " + races), false);
            return 1;
        }));

        // The "reset" literal and the greedy skill argument are siblings. Brigadier prefers a
        // matching literal child, so the exact input "reset" always clears adaptations instead of
        // being treated as a skill id.
        root.then(Commands.literal("adapt")
                .then(Commands.literal("reset").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // The lineage check happens here, before clearing. adapt() below performs its
                    // own checks, and the failure message lists lineage, ownership and slots as
                    // possible causes.
                    if (!AffinitySystem.isHuman(player)) {
                        ctx.getSource().sendFailure(LocalizedText.component("Adaptação é exclusiva da linhagem Humana."));
                        return 0;
                    }
                    AffinitySystem.clearAdaptations(player);
                    ctx.getSource().sendSuccess(() -> LocalizedText.component("Adaptações humanas resetadas."), false);
                    return 1;
                }))
                .then(Commands.argument("skill", StringArgumentType.greedyString()).suggests(skillSuggestions)
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            String id = StringArgumentType.getString(ctx, "skill");
                            // The raw text is passed unparsed, so id validation is left entirely
                            // to AffinitySystem.adapt.
                            boolean ok = AffinitySystem.adapt(player, id);
                            if (ok) {
                                ctx.getSource().sendSuccess(() -> LocalizedText.component("Skill convertida em afinidade adaptativa 2x: " + id), false);
                                return 1;
                            }
                            ctx.getSource().sendFailure(LocalizedText.component("Não foi possível adaptar: verifique linhagem Humana, posse da Skill e os 2 slots."));
                            return 0;
                        })));

        root.then(Commands.literal("info")
                .then(Commands.argument("skill", StringArgumentType.greedyString()).suggests(skillSuggestions)
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            String raw = StringArgumentType.getString(ctx, "skill");
                            // A parse exception and an unknown id both leave entry null, so
                            // malformed and missing ids produce the same "not found" message.
                            SkillCatalog.Entry entry;
                            try {
                                entry = SkillCatalog.find(ResourceLocation.parse(raw));
                            } catch (Exception e) {
                                entry = null;
                            }
                            if (entry == null) {
                                ctx.getSource().sendFailure(LocalizedText.component("Skill não encontrada: " + raw));
                                return 0;
                            }
                            double affinity = AffinitySystem.getAffinityMultiplier(player, entry.skill());
                            String requirement = PrerequisiteRules.explanation(entry.id());
                            boolean restricted = RestrictionRules.isRestricted(entry.id());
                            // The lambda below needs an effectively final variable. entry is
                            // assigned in both the try and the catch, so it does not qualify and
                            // is copied here.
                            var finalEntry = entry;
                            var price = BuildAffinityPricing.quote(player, finalEntry);
                            // The discount breakdown is added only when the quote is discounted,
                            // and the racial part only when its percent is above zero. The
                            // requirement text is appended only when explanation returns a
                            // non-empty string.
                            ctx.getSource().sendSuccess(() -> LocalizedText.component(
                                    finalEntry.id() + " | " + finalEntry.category() + " | custo: " + price.finalCost() + " SP"
                                            + (price.discounted()
                                                    ? " (base " + price.baseCost() + ", desconto temático "
                                                            + price.discountPercent() + "% / " + price.affinityPoints()
                                                            + " pts"
                                                            + (price.racialDiscountPercent() > 0
                                                                    ? " | Afinidade racial: -"
                                                                            + price.racialDiscountPercent() + "%"
                                                                    : "")
                                                            + ")"
                                                    : "")
                                            + " | afinidade: " + affinity + "x | mastery máx.: " + finalEntry.skill().getMaxMastery()
                                            + (restricted ? " | RESTRICTED" : "")
                                            + (requirement.isEmpty() ? "" : " | " + requirement)),
                                    false);
                            return 1;
                        })));

        root.then(Commands.literal("status")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // update runs before allocations are read so the printed values are current.
                    // The loop indexes Stat.values() by position, so the allocations array must
                    // not be longer than the stat list.
                    StatusSystem.update(player);
                    long[] current = StatusData.allocations(player);
                    ctx.getSource().sendSuccess(() -> LocalizedText.component("Status nível "
                            + StatusData.paid(player) + " | Pontos: " + StatusData.points(player)
                            + " | " + StatusSystem.levelSummary(StatusData.paid(player))
                            + " | Abra com K ou na aba Status RPG do menu Tensura."), false);
                    for (int i = 0; i < current.length; i++) {
                        // Copied because the lambda cannot capture the changing loop variable i.
                        int index = i;
                        ctx.getSource().sendSuccess(() -> LocalizedText.component(
                                StatusRules.Stat.values()[index].label + ": " + current[index] + " | "
                                        + StatusSystem.summary(index, current[index])), false);
                    }
                    return 1;
                })
                .then(Commands.literal("reset").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> {
                                    if (!AdminCommands.authorized(ctx.getSource())) {
                                        ctx.getSource().sendFailure(Component.translatable("tensuraevolution.admin.denied"));
                                        return 0;
                                    }
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    StatusSystem.reset(target, 0L, true);
                                    // The target is synced after the reset so their client
                                    // receives the refunded state.
                                    StatusNetwork.sync(target, -1, "");
                                    ctx.getSource().sendSuccess(() -> LocalizedText.component(
                                            "Status redistribuíveis para " + target.getScoreboardName()
                                                    + "; pontos investidos reembolsados."), true);
                                    return 1;
                                }))));

        // Once built, the nodes are looked up by literal name through getChild, which returns null
        // for an unknown name. The strings used below must therefore match the literals defined
        // above exactly.
        LiteralCommandNode<CommandSourceStack> definitions = root.build();
        // A bare "/tensurarpg" runs the general help, as does "help".
        LiteralArgumentBuilder<CommandSourceStack> modern = Commands.literal("tensurarpg")
                .executes(ctx -> RpgCommands.help(ctx.getSource()));
        modern.then(Commands.literal("help").executes(ctx -> RpgCommands.help(ctx.getSource())));

        LiteralArgumentBuilder<CommandSourceStack> skills = Commands.literal("skills")
                .executes(ctx -> RpgCommands.skillHelp(ctx.getSource()));
        // These four nodes are attached with their whole subtrees, so arguments carry over
        // unchanged, e.g. "/tensurarpg skills list magic 2".
        for (String child : new String[] { "list", "buy", "info", "starter" }) {
            skills.then(definitions.getChild(child));
        }
        modern.then(skills);
        // Only the executor is reused here, so "sp" and "attributes" accept no arguments. Children
        // of "status", including its reset, are not attached through this path.
        modern.then(Commands.literal("sp").executes(definitions.getChild("points").getCommand()));
        modern.then(Commands.literal("attributes").executes(definitions.getChild("status").getCommand()));
        // The redirect sends parsing into the adapt node's children, so both "affinity adapt
        // reset" and "affinity adapt <skill>" work. "affinity reset" reuses the same reset
        // executor directly.
        modern.then(Commands.literal("affinity")
                .executes(definitions.getChild("affinities").getCommand())
                .then(Commands.literal("adapt").redirect(definitions.getChild("adapt")))
                .then(Commands.literal("reset").executes(definitions.getChild("adapt").getChild("reset").getCommand())));
        // The requires predicate hides the "admin" branch from unauthorized sources, and debug is
        // attached with its subtree under it.
        modern.then(Commands.literal("admin").requires(AdminCommands::authorized).then(definitions.getChild("debug")));

        dispatcher.register(modern);
    }

    /**
     * Applies the same eligibility and prerequisite filters as the choose suggestions, then pages
     * the result. With 15 eligible entries, page 2 gives start 12 and shows entries 12 to 14,
     * while page 3 gives start 24 ≥ 15 and fails.
     */
    private static int listStarterUniques(CommandSourceStack source, int page) {
        List<SkillCatalog.Entry> all = SkillCatalog.all().stream()
                .filter(SkillPointSystem::isStarterEligible)
                .filter(entry -> {
                    var sourceEntity = source.getEntity();
                    return !(sourceEntity instanceof ServerPlayer viewer)
                            || PrerequisiteRules.missingRequirement(viewer, entry.id()).isEmpty();
                })
                .toList();
        int perPage = 12;
        int start = (page - 1) * perPage;
        if (all.isEmpty() || start >= all.size()) {
            source.sendFailure(LocalizedText.component("Página vazia ou nenhuma Unique inicial elegível encontrada."));
            return 0;
        }

        source.sendSuccess(() -> LocalizedText.component("=== Unique inicial gratuita | página " + page + " ==="), false);
        for (int i = start; i < Math.min(start + perPage, all.size()); i++) {
            SkillCatalog.Entry entry = all.get(i);
            source.sendSuccess(() -> LocalizedText.component(
                    entry.id() + " | GRÁTIS (uma única escolha)"), false);
        }
        source.sendSuccess(() -> LocalizedText.component(
                "Escolha: /tensurarpg skills starter choose <namespace:id>"), false);
        return 1;
    }

    /**
     * Lists catalog entries filtered by category, matched ignoring case, where a blank category
     * lists everything. Costs are priced for the calling player when there is one and fall back to
     * the base catalog cost otherwise.
     */
    private static int list(CommandSourceStack source, String category, int page) {
        ServerPlayer pricingPlayer = null;
        // A non-player source makes getPlayerOrException throw. The exception is deliberately
        // swallowed so the console can still list skills at base cost.
        try {
            pricingPlayer = source.getPlayerOrException();
        } catch (Exception ignored) {
        }
        final ServerPlayer finalPricingPlayer = pricingPlayer;

        List<SkillCatalog.Entry> all = SkillCatalog.all().stream()
                .filter(entry -> category.isBlank() || entry.category().equalsIgnoreCase(category))
                .toList();
        int perPage = 12;
        // For example, page 3 gives start 24. An empty filter result or a start past the end is
        // reported as a failure returning 0, not as an empty page.
        int start = (page - 1) * perPage;
        if (all.isEmpty() || start >= all.size()) {
            source.sendFailure(LocalizedText.component("Página vazia ou categoria não encontrada."));
            return 0;
        }

        String title = category.isBlank() ? "ALL" : category.toUpperCase(Locale.ROOT);
        source.sendSuccess(() -> LocalizedText.component("=== Skills " + title + " | página " + page + " ==="), false);
        for (int i = start; i < Math.min(start + perPage, all.size()); i++) {
            SkillCatalog.Entry entry = all.get(i);
            int shownCost = finalPricingPlayer == null
                    ? entry.cost()
                    : BuildAffinityPricing.effectiveCost(finalPricingPlayer, entry);
            // Restriction takes precedence and hides the cost entirely. Otherwise entries with an
            // advanced acquisition path are tagged ADVANCED before their cost.
            String lock = RestrictionRules.isRestricted(entry.id()) ? " | RESTRICTED"
                    : (PrerequisiteRules.hasAdvancedAcquisitionPath(entry.id())
                            ? " | ADVANCED | " + shownCost + " SP"
                            : " | " + shownCost + " SP");
            source.sendSuccess(() -> LocalizedText.component(entry.id() + " | " + entry.category() + lock), false);
        }
        source.sendSuccess(() -> LocalizedText.component(
                "Compra: /tensurarpg skills buy <namespace:id> | Detalhes: /tensurarpg skills info <namespace:id>"), false);
        return 1;
    }
}
