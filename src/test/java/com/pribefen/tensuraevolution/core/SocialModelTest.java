/*
 * Unit tests for SocialModel, which holds guilds, friendships, guild invites, friend requests,
 * friendly-fire flags and remembered player names. Every change goes through act, which takes the
 * actor, the revision the caller last saw, an action, an optional target, a text argument and a
 * boolean, and returns a message string. Tests compare that string with OK or with a specific
 * failure message. act rejects a stale revision, so the helpers always pass model.revision() read
 * just before the call. save and load round-trip the model through NBT, and the last test edits
 * the saved tag to check that load drops duplicate guild names, self-friendships and a negative
 * revision.
 */
package com.pribefen.tensuraevolution.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.Test;

/** Guilds, friends, invites, friendly fire and the saved form. */
class SocialModelTest {
    /**
     * The success message returned by act. Assertions compare it exactly, so changing its wording
     * breaks every test that uses it.
     */
    private static final String OK = "Alteração confirmada.";
    private final SocialModel model = new SocialModel();
    /**
     * These initializers call player(), which uses model, so model must be declared first. JUnit
     * builds a new instance for each test, so each test starts from a fresh model with three named
     * players.
     */
    private final UUID a = player("Ana"), b = player("Bob"), c = player("Cid");

    private UUID player(String name) {
        UUID id = UUID.randomUUID();
        model.remember(id, name);
        return id;
    }

    private String act(UUID actor, SocialModel.Action action, UUID target) {
        // Always passes the current revision, empty text and a false flag, which suits actions
        // that need neither.
        return model.act(actor, model.revision(), action, target, "", false);
    }

    private UUID guild(UUID leader, String name) {
        // On success the new guild is looked up through its leader to get its id.
        assertEquals(OK, model.act(leader, model.revision(), SocialModel.Action.CREATE, null, name, false));
        return model.guild(leader).id;
    }

    @Test
    void guildNamesAndRevision() {
        // Surrounding whitespace is trimmed before validation.
        assertEquals("Tempest", SocialModel.validGuildName("  Tempest "));
        // Valid names are 2 to 32 characters long after trimming.
        assertNull(SocialModel.validGuildName("T"), "at least 2");
        assertEquals("x".repeat(32), SocialModel.validGuildName("x".repeat(32)));
        assertNull(SocialModel.validGuildName("x".repeat(33)));
        // The section-sign formatting prefix is rejected.
        assertNull(SocialModel.validGuildName("§aGold"), "no formatting codes");
        // An invisible zero-width space counts as a format character and is rejected.
        assertNull(SocialModel.validGuildName("a\u200Bb"), "no format characters");
        // NFKC normalization turns full-width letters into plain ASCII.
        assertEquals("AB", SocialModel.validGuildName("ＡＢ"), "NFKC folds full-width letters");
        long revision = model.revision();
        // A revision one behind the current one is treated as stale and nothing changes.
        assertEquals("Dados mudaram. Atualize o menu e tente novamente.",
                model.act(a, revision - 1, SocialModel.Action.CREATE, null, "Tempest", false), "stale revision");
        guild(a, "Tempest");
        // A successful CREATE raises the revision by exactly one.
        assertEquals(revision + 1, model.revision());
        // Name uniqueness ignores case, so TEMPEST collides with Tempest.
        assertEquals("Este nome de guilda já existe.", model.act(b, model.revision(), SocialModel.Action.CREATE, null, "TEMPEST", false));
        assertEquals("Você já pertence a uma guilda.", model.act(a, model.revision(), SocialModel.Action.CREATE, null, "Other", false));
        long before = model.revision();
        // Remembering an unchanged name leaves the revision alone.
        model.remember(a, "Ana");
        assertEquals(before, model.revision(), "same name changes nothing");
        UUID unknown = UUID.randomUUID();
        // A player the model never remembered is shown as the first 8 characters of the UUID
        // string.
        assertEquals(unknown.toString().substring(0, 8), model.name(unknown), "unknown players show 8 characters");
    }

    @Test
    void guildMembership() {
        UUID tempest = guild(a, "Tempest");
        assertEquals("Só o líder pode convidar.", act(b, SocialModel.Action.INVITE, a));
        // The invite target must be a player the model has remembered.
        assertEquals("Escolha um jogador conhecido pelo servidor.", act(a, SocialModel.Action.INVITE, UUID.randomUUID()));
        assertEquals(OK, act(a, SocialModel.Action.INVITE, b));
        assertEquals("Convite já enviado.", act(a, SocialModel.Action.INVITE, b));
        assertEquals(Set.of(b), model.guildOutgoing(tempest));
        UUID other = guild(c, "Other");
        // b now holds invites from two guilds at once.
        assertEquals(OK, act(c, SocialModel.Action.INVITE, b));
        // JOIN takes a guild id, and joining a guild with no invite is refused.
        assertEquals("Convite indisponível.", act(b, SocialModel.Action.JOIN, UUID.randomUUID()));
        assertEquals(OK, act(b, SocialModel.Action.JOIN, tempest));
        // Joining one guild drops b's pending invite from the other.
        assertTrue(model.invites(b).isEmpty(), "joining drops the other invites");
        assertTrue(model.allied(a, b));
        assertFalse(model.allied(a, c));
        // A leader cannot LEAVE and must transfer leadership or disband.
        assertEquals("Transfira a liderança antes de sair ou dissolva a guilda.", act(a, SocialModel.Action.LEAVE, null));
        // The transfer target must be a member of the leader's own guild.
        assertEquals("Escolha outro membro da sua guilda.", act(a, SocialModel.Action.TRANSFER, c));
        assertEquals(OK, act(a, SocialModel.Action.TRANSFER, b));
        assertEquals(b, model.guild(a).leader());
        assertEquals(OK, act(b, SocialModel.Action.KICK, a));
        assertNull(model.guild(a));
        assertEquals(OK, act(b, SocialModel.Action.LEAVE, null));
        // When the last member leaves, the guild is removed, so byId returns null.
        assertNull(model.byId(tempest), "the last member leaving dissolves the guild");
        assertEquals(OK, act(c, SocialModel.Action.INVITE, a));
        assertEquals(OK, act(c, SocialModel.Action.DISBAND, null));
        // Disbanding also withdraws the invites that guild had sent.
        assertTrue(model.invites(a).isEmpty(), "dissolving drops its invites");
        assertNull(model.byId(other));
        // PROMOTE is refused because guilds only have a leader and plain members.
        assertEquals("A guilda interna usa apenas líder e membros.", act(c, SocialModel.Action.PROMOTE, a));
        assertFalse(model.allied(a, c), "two guildless players are not allies");
    }

    @Test
    void friendsAndFriendlyFire() {
        assertEquals(OK, act(a, SocialModel.Action.REQUEST_FRIEND, b));
        assertEquals("Pedido já enviado.", act(a, SocialModel.Action.REQUEST_FRIEND, b));
        // A request in the opposite direction still returns OK, and a's outgoing request to b
        // stays pending.
        assertEquals(OK, act(b, SocialModel.Action.REQUEST_FRIEND, a), "crossed request");
        assertEquals(Set.of(b), model.outgoing(a));
        assertEquals(OK, act(b, SocialModel.Action.ACCEPT_FRIEND, a));
        // Accepting clears the requests in both directions.
        assertTrue(model.requests(a).isEmpty() && model.requests(b).isEmpty(), "both directions cleared");
        assertTrue(model.friendship(a, b) && model.friendship(b, a));
        assertEquals("Vocês já são amigos.", act(a, SocialModel.Action.REQUEST_FRIEND, b));
        // Friends are protected from each other by default.
        assertTrue(model.protectedPair(a, b));
        assertEquals(OK, model.act(a, model.revision(), SocialModel.Action.FRIEND_FIRE, null, "", true));
        // Friendly fire between friends needs both players to set FRIEND_FIRE to true.
        assertTrue(model.protectedPair(a, b), "both must enable friendly fire");
        assertEquals(OK, model.act(b, model.revision(), SocialModel.Action.FRIEND_FIRE, null, "", true));
        assertFalse(model.protectedPair(a, b));
        // A player is never a protected pair with themself.
        assertFalse(model.protectedPair(a, a));

        UUID tempest = guild(a, "Tempest");
        act(a, SocialModel.Action.INVITE, c);
        act(c, SocialModel.Action.JOIN, tempest);
        // Guild members are protected by default, and only the leader's GUILD_FIRE lifts it. The
        // check below uses the reverse order (c, a).
        assertTrue(model.protectedPair(a, c), "guild fire is off by default");
        assertEquals(OK, model.act(a, model.revision(), SocialModel.Action.GUILD_FIRE, null, "", true));
        assertFalse(model.protectedPair(c, a));
        assertEquals("Só o líder controla o fogo amigo da guilda.", model.act(c, model.revision(), SocialModel.Action.GUILD_FIRE, null, "", false));

        assertEquals(OK, act(c, SocialModel.Action.REQUEST_FRIEND, b));
        // The requester cancels, so the target can no longer accept.
        assertEquals(OK, act(c, SocialModel.Action.CANCEL_FRIEND, b));
        assertEquals("Pedido indisponível.", act(b, SocialModel.Action.ACCEPT_FRIEND, c));
        assertEquals(OK, act(a, SocialModel.Action.REMOVE_FRIEND, b));
        // Removal ends the friendship in both directions, and a second removal is refused.
        assertFalse(model.friendship(b, a));
        assertEquals("Amizade indisponível.", act(a, SocialModel.Action.REMOVE_FRIEND, b));
    }

    @Test
    void saveAndLoad() {
        // This sets up a guild with fire on, a pending invite for b, a pending request from a to
        // c, and a friendship between b and c, so save covers each kind of record.
        UUID tempest = guild(a, "Tempest");
        act(a, SocialModel.Action.INVITE, b);
        act(a, SocialModel.Action.REQUEST_FRIEND, c);
        model.act(a, model.revision(), SocialModel.Action.GUILD_FIRE, null, "", true);
        act(b, SocialModel.Action.REQUEST_FRIEND, c);
        act(c, SocialModel.Action.ACCEPT_FRIEND, b);
        SocialModel loaded = SocialModel.load(model.save());
        assertEquals(model.revision(), loaded.revision());
        assertEquals("Tempest", loaded.guild(a).name);
        assertTrue(loaded.guild(a).fire());
        assertEquals(Set.of(tempest), loaded.invites(b));
        assertEquals(Set.of(a), loaded.requests(c));
        assertTrue(loaded.friendship(c, b));
        assertEquals("Bob", loaded.name(b));

        CompoundTag root = model.save();
        // 10 is the NBT type id for compound tags.
        ListTag guilds = root.getList("guilds", 10);
        // The copy has a new id, leader c, no members and a lowercase duplicate name, so load must
        // reject it.
        CompoundTag copy = guilds.getCompound(0).copy();
        copy.putUUID("id", UUID.randomUUID());
        copy.putUUID("leader", c);
        copy.put("members", new ListTag());
        copy.putString("name", "tempest");
        guilds.add(copy);
        // A friendship entry whose two ends are the same player.
        CompoundTag selfEdge = new CompoundTag();
        selfEdge.putUUID("a", c);
        selfEdge.putUUID("b", c);
        root.getList("friends", 10).add(selfEdge);
        root.putLong("revision", -9);
        SocialModel cleaned = SocialModel.load(root);
        assertEquals(tempest, cleaned.guild(a).id);
        assertNull(cleaned.guild(c), "a duplicate name (any case) loads only the first guild");
        assertFalse(cleaned.friendship(c, c), "self friendship dropped");
        // A negative saved revision loads as 0.
        assertEquals(0, cleaned.revision());
    }
}
