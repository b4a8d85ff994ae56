/*
 * Registers the /tensurarpg command tree. It holds operator-only admin actions for skill points,
 * attribute points, progression, the starter pass and skills, plus a public shop node for reading
 * and switching the shop mode. The admin actions are first built under a plain "admin" literal
 * that is never registered itself. Its child nodes are then moved under a new admin node, and the
 * "status" and "skill" groups are renamed to "attributes" and "skills". After a change to a
 * player, most actions call refresh so the server recomputes status and pushes status and shop
 * data to that player's client.
 */
package com.pribefen.tensuraevolution.command;

import com.pribefen.tensuraevolution.core.CopySystem;
import com.pribefen.tensuraevolution.core.ProgressionData;
import com.pribefen.tensuraevolution.core.ProgressionJournal;
import com.pribefen.tensuraevolution.core.ReleaseConfig;
import com.pribefen.tensuraevolution.core.ShopAcquisition;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.SkillRefundSystem;
import com.pribefen.tensuraevolution.core.StatusData;
import com.pribefen.tensuraevolution.core.StatusSystem;
import com.pribefen.tensuraevolution.network.CopyNetwork;
import com.pribefen.tensuraevolution.network.LoadoutNetwork;
import com.pribefen.tensuraevolution.network.MobShopNetwork;
import com.pribefen.tensuraevolution.network.ShopModeNetwork;
import com.pribefen.tensuraevolution.network.ShopNetwork;
import com.pribefen.tensuraevolution.network.StatusNetwork;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/**
 * Static-only holder for command registration and the handlers behind it, so it cannot be
 * instantiated.
 */
public final class AdminCommands {
    private AdminCommands() {}

    /**
     * Permission level 2 is the check used both as the requires predicate that hides nodes and
     * inside protectedAction at run time.
     */
    public static boolean authorized(CommandSourceStack source) { return source.hasPermission(2); }

    /**
     * Checks permission again when the command runs, separately from any requires filter on the
     * tree. A denied source gets the translated denial message and result 0, and the wrapped
     * action never runs.
     */
    private static Command<CommandSourceStack> protectedAction(Command<CommandSourceStack> action) {
        return ctx -> {
            if (!authorized(ctx.getSource())) {
                ctx.getSource().sendFailure(Component.translatable("tensuraevolution.admin.denied"));
                return 0;
            }
            return action.run(ctx);
        };
    }

    /**
     * Returns a new builder on each call because Brigadier builders are mutable, and each branch
     * attaches its own children to its own "player" node.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ?> player() {
        return Commands.argument("player", EntityArgument.player());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // This legacy tree is only built at the end so its children can be moved; the "admin"
        // literal built here is never registered.
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.literal("admin")
            .requires(AdminCommands::authorized);

        LiteralArgumentBuilder<CommandSourceStack> modes = Commands.literal("mode")
            .requires(AdminCommands::authorized)
            .executes(protectedAction(ctx -> shopStatus(ctx.getSource())));
        // Adds one literal per shop mode, named by the mode's id, so new enum values show up as
        // subcommands automatically.
        for (ShopMode.Mode mode : ShopMode.Mode.values()) {
            modes.then(Commands.literal(mode.id()).executes(protectedAction(ctx -> shopMode(ctx.getSource(), mode))));
        }
        LiteralArgumentBuilder<CommandSourceStack> sp = Commands.literal("sp");
        sp.then(Commands.literal("get").then(player().executes(protectedAction(ctx -> {
            return inspect(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"));
        }))));
        // The minimum amount is 0 for "set" and 1 for the others. In changeSp, "add" and "give"
        // both reach the final else branch and add points.
        for (String action : new String[]{"set", "add", "give", "remove"}) {
            sp.then(Commands.literal(action).then(player().then(Commands.argument("amount",
                IntegerArgumentType.integer(action.equals("set") ? 0 : 1)).executes(protectedAction(ctx -> {
                    return changeSp(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), action,
                        IntegerArgumentType.getInteger(ctx, "amount"));
                })))));
        }
        // "clear" sets the balance to 0. "reset" sets it to the configured starting value, which
        // is read when the command runs, not when it is registered.
        for (String action : new String[]{"clear", "reset"}) {
            sp.then(Commands.literal(action).then(player().executes(protectedAction(ctx -> {
                return changeSp(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "set",
                    action.equals("clear") ? 0 : ReleaseConfig.STARTING_SP.get());
            }))));
        }
        admin.then(sp);

        admin.then(Commands.literal("progression").then(Commands.literal("reset").then(player()
            .executes(protectedAction(ctx -> {
                ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                // Resets the starting budget, the EP reward count and the highest milestone, then
                // resyncs; the skill point balance is not set here directly.
                ProgressionData.resetStartingBudget(p);
                ProgressionData.setEpRewardCount(p, 0);
                ProgressionData.setHighestMilestone(p, 0L);
                refresh(p);
                ctx.getSource().sendSuccess(() -> Component.translatable("tensuraevolution.admin.progression_reset", p.getName()), true);
                return 1;
            })))));

        LiteralArgumentBuilder<CommandSourceStack> status = Commands.literal("status");
        for (String action : new String[]{"set", "add", "remove"}) {
            // Attribute amounts are longs, with the same minimums as sp: 0 for "set" and 1 for
            // "add" and "remove".
            status.then(Commands.literal(action).then(player().then(Commands.argument("amount",
                LongArgumentType.longArg(action.equals("set") ? 0L : 1L)).executes(protectedAction(ctx -> {
                    ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                    // Updates status before reading or writing points, so the change applies to
                    // the current balance.
                    StatusSystem.update(p);
                    long amount = LongArgumentType.getLong(ctx, "amount");
                    if (action.equals("set")) StatusData.setPoints(p, amount);
                    else if (action.equals("add")) StatusData.addPoints(p, amount);
                    else StatusData.setPoints(p, Math.max(0L, StatusData.points(p) - amount));
                    refresh(p);
                    ctx.getSource().sendSuccess(() -> Component.translatable("tensuraevolution.admin.status_balance", p.getName(), StatusData.points(p)), true);
                    return 1;
                })))));
        }
        status.then(Commands.literal("get").then(player().executes(protectedAction(ctx -> inspect(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))));
        status.then(Commands.literal("reset").then(player().executes(protectedAction(ctx -> {
            ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
            StatusSystem.reset(p, 0L, true);
            refresh(p);
            ctx.getSource().sendSuccess(() -> Component.translatable("tensuraevolution.admin.status_reset", p.getName()), true);
            return 1;
        }))));
        status.then(Commands.literal("resetquota").then(player().executes(protectedAction(ctx -> {
            // Resets the player's quota, resyncs and reports; no amount argument is taken.
            ServerPlayer p = EntityArgument.getPlayer(ctx, "player"); StatusData.resetQuota(p); refresh(p);
            ctx.getSource().sendSuccess(() -> Component.translatable("tensuraevolution.admin.quota_reset", p.getName()), true); return 1;
        }))));
        admin.then(status);

        LiteralArgumentBuilder<CommandSourceStack> starter = Commands.literal("starter");
        for (String action : new String[]{"grant", "revoke"}) {
            starter.then(Commands.literal(action).then(player().executes(protectedAction(ctx -> {
                // "grant" passes true and "revoke" passes false, and the success message key ends
                // with the action name.
                ServerPlayer p = EntityArgument.getPlayer(ctx, "player"); ProgressionData.starterPass(p, action.equals("grant")); refresh(p);
                ctx.getSource().sendSuccess(() -> Component.translatable("tensuraevolution.admin.starter_" + action, p.getName()), true); return 1;
            }))));
        }
        admin.then(starter);

        LiteralArgumentBuilder<CommandSourceStack> skills = Commands.literal("skill");
        for (String action : new String[]{"grant", "remove", "mastery"}) {
            // Each action needs its own skill argument node because the mastery node gets an extra
            // amount child. Suggestions list catalog ids that start with the text typed so far.
            RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> skill = Commands.argument("skill", ResourceLocationArgument.id())
                .suggests((ctx, builder) -> {
                    for (SkillCatalog.Entry entry : SkillCatalog.all()) {
                        if (entry.id().toString().startsWith(builder.getRemaining())) builder.suggest(entry.id().toString());
                    }
                    return builder.buildFuture();
                });
            // One handler serves all three actions. It fails with skill_missing when the id is not
            // in the catalog, and with skill_failed when the action could not apply.
            Command<CommandSourceStack> operation = protectedAction(ctx -> {
                    ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                    ResourceLocation id = ResourceLocationArgument.getId(ctx, "skill");
                    SkillCatalog.Entry entry = SkillCatalog.find(id);
                    if (entry == null) {
                        ctx.getSource().sendFailure(Component.translatable("tensuraevolution.admin.skill_missing", id.toString()));
                        return 0;
                    }
                    SkillStorage storage = SkillAPI.getSkillsFrom(p);
                    // Only an instance accepted by ShopAcquisition::owned counts; a stored skill
                    // that is not owned is treated as absent.
                    ManasSkillInstance instance = storage.getSkill(id).filter(ShopAcquisition::owned).orElse(null);
                    boolean ok;
                    if (action.equals("grant")) {
                        // Granting is refused when the skill is already owned; otherwise the
                        // result is whatever ShopAcquisition.grant reports.
                        ok = instance == null && ShopAcquisition.grant(ctx.getSource(), p, entry.skill());
                    } else if (action.equals("remove")) {
                        ok = instance != null;
                        if (ok) {
                            storage.forgetSkill(id);
                            // Flags the storage as changed after forgetting the skill.
                            storage.markDirty();
                        }
                    } else {
                        ok = instance != null;
                        if (ok) {
                            // The amount argument exists only on the mastery path, so it is read
                            // only in this branch. A value above the skill's maximum fails; for
                            // example, max 100 and value 150 leave mastery untouched.
                            int value = IntegerArgumentType.getInteger(ctx, "amount");
                            if (value > entry.skill().getMaxMastery()) ok = false;
                            else {
                                instance.setMastery(value);
                                storage.markDirty();
                            }
                        }
                    }
                    if (!ok) {
                        ctx.getSource().sendFailure(Component.translatable("tensuraevolution.admin.skill_failed", id.toString()));
                        return 0;
                    }
                    refresh(p);
                    ctx.getSource().sendSuccess(() -> Component.translatable("tensuraevolution.admin.skill_changed", p.getName(), id.toString()), true);
                    return 1;
                });
            // Mastery needs a trailing non-negative amount, while grant and remove run directly
            // after the skill id.
            if (action.equals("mastery")) skill.then(Commands.argument("amount", IntegerArgumentType.integer(0)).executes(operation));
            else skill.executes(operation);
            skills.then(Commands.literal(action).then(player().then(skill)));
        }
        admin.then(skills);

        admin.then(Commands.literal("inspect").then(player().executes(protectedAction(ctx -> inspect(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))));
        admin.then(Commands.literal("resync").then(player().executes(protectedAction(ctx -> {
            ServerPlayer p = EntityArgument.getPlayer(ctx, "player"); refresh(p);
            ctx.getSource().sendSuccess(() -> Component.translatable("tensuraevolution.admin.resynced", p.getName()), false); return 1;
        }))));

        // Builds the legacy tree only so its child nodes can be reused below.
        LiteralCommandNode<CommandSourceStack> definitions = admin.build();
        LiteralArgumentBuilder<CommandSourceStack> modernAdmin = Commands.literal("admin").requires(AdminCommands::authorized)
                .executes(protectedAction(ctx -> RpgCommands.help(ctx.getSource())));
        // The same child node objects are attached under the new parent. "status" becomes
        // "attributes" and "skill" becomes "skills"; sp, progression, starter, inspect and resync
        // keep their names.
        for (CommandNode<CommandSourceStack> child : definitions.getChildren()) {
            if (child.getName().equals("status") || child.getName().equals("skill")) {
                LiteralArgumentBuilder<CommandSourceStack> group = Commands.literal(child.getName().equals("status") ? "attributes" : "skills");
                for (CommandNode<CommandSourceStack> operation : child.getChildren()) group.then(operation);
                modernAdmin.then(group);
            } else {
                modernAdmin.then(child);
            }
        }

        // The shop node has no permission filter, so anyone can read the mode. Only the "mode"
        // child requires authorization.
        LiteralArgumentBuilder<CommandSourceStack> publicShop = Commands.literal("shop")
                .executes(ctx -> shopStatus(ctx.getSource()))
                .then(Commands.literal("status").executes(ctx -> shopStatus(ctx.getSource())))
                .then(modes);

        // Only the tensurarpg root is registered, with admin and shop beneath it.
        dispatcher.register(Commands.literal("tensurarpg").then(modernAdmin).then(publicShop));
    }

    private static int shopStatus(CommandSourceStack source) {
        // The message key is derived from the current mode's id.
        source.sendSuccess(() -> Component.translatable("tensuraevolution.shop_mode." + ShopMode.mode().id()), false);
        return 1;
    }

    /**
     * Saves first and touches players only after a successful save. A false result just reports
     * the current mode and returns 1. A thrown RuntimeException is logged and reported, returns 0,
     * and leaves players alone.
     */
    private static int shopMode(CommandSourceStack source, ShopMode.Mode mode) {
        ShopMode.Mode before = ShopMode.mode();
        try {
            if (!ShopMode.save(mode)) return shopStatus(source);
        } catch (RuntimeException failure) {
            LoggerFactory.getLogger(AdminCommands.class).error("Could not persist shop mode", failure);
            source.sendFailure(Component.translatable("tensuraevolution.shop_mode.save_failed"));
            return 0;
        }
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            // rememberNative is skipped only when the mode stays EXCLUSIVE, meaning both the old
            // and the new mode are EXCLUSIVE.
            if (before != ShopMode.Mode.EXCLUSIVE || mode != ShopMode.Mode.EXCLUSIVE) {
                ShopMode.rememberNative(player);
            }
            // Clears copy state, copy network state and refund memory for every online player,
            // then sends the new mode.
            CopySystem.clear(player);
            CopyNetwork.clear(player.getUUID());
            SkillRefundSystem.forget(player);
            ShopModeNetwork.sync(player);
            // Shop caches are forgotten before the shop sync so the sync starts fresh, followed by
            // a loadout message.
            ShopNetwork.forget(player);
            MobShopNetwork.forget(player);
            ShopNetwork.sync(player);
            LoadoutNetwork.send(player, -1, "", true);
        }
        source.sendSuccess(() -> Component.translatable("tensuraevolution.shop_mode." + mode.id()), true);
        return 1;
    }

    /**
     * "set" writes the amount as given, and "remove" clamps at zero. Every other action, including
     * add and give, adds the amount.
     */
    private static int changeSp(CommandSourceStack source, ServerPlayer p, String action, int amount) {
        int before = ProgressionData.getSkillPoints(p);
        if (action.equals("set")) ProgressionData.setSkillPoints(p, amount);
        else if (action.equals("remove")) ProgressionData.setSkillPoints(p, Math.max(0, ProgressionData.getSkillPoints(p) - amount));
        else ProgressionData.addSkillPoints(p, amount);
        // Journals the real change, not the requested amount; for example, a balance of 3 with
        // remove 5 ends at 0 and records -3.
        ProgressionJournal.record(p, ProgressionJournal.Kind.ADMIN_SP, null, ProgressionData.getSkillPoints(p) - before, 0);
        // Refreshes only the shop view, not the full status sync, then broadcasts the new balance
        // to admins.
        ShopNetwork.refresh(p); source.sendSuccess(() -> Component.translatable("tensuraevolution.admin.sp_balance", p.getName(), ProgressionData.getSkillPoints(p)), true); return 1;
    }

    private static int inspect(CommandSourceStack source, ServerPlayer p) {
        // Updates status first so the report shows current values. The report is skill points,
        // paid and current attribute points, resets left against the configured resets per level,
        // and the EP reward count. It is not broadcast.
        StatusSystem.update(p);
        source.sendSuccess(() -> Component.translatable("tensuraevolution.admin.inspect", p.getName(), ProgressionData.getSkillPoints(p), StatusData.paid(p), StatusData.points(p), StatusData.resetsRemaining(p), ReleaseConfig.RESETS_PER_LEVEL.get(), ProgressionData.getEpRewardCount(p)), false);
        return 1;
    }

    /**
     * Recomputes status before syncing it, then refreshes the shop, so both client views reflect
     * the same updated state.
     */
    private static void refresh(ServerPlayer p) { StatusSystem.update(p); StatusNetwork.sync(p, -1, ""); ShopNetwork.refresh(p); }
}
