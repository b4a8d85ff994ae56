/*
 * Shows one skill catalog entry's description as a scrollable text page, with the parent screen
 * restored on close. The page is optionally prefixed by a unique-owner notice and missing text
 * taken from the client shop snapshot. init lays out the box, computes how many 11-pixel rows fit,
 * builds the wrapped lines and adds the buttons. rebuildText turns the description into wrapped
 * lines, and tick reruns it whenever the snapshot revision changes. The scroll position is clamped
 * to maxScroll by each input handler and by every rebuild, and render draws the rows starting at
 * scroll.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.ShopLayout;
import com.pribefen.tensuraevolution.core.ShopState;
import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.UiText;
import com.pribefen.tensuraevolution.network.ShopNetwork;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public final class SkillDescriptionScreen extends ModernScreen {
    /**
     * A paragraph line that equals one of these strings exactly is drawn in bold aqua as a section
     * heading; matching is whole-line and case-sensitive.
     */
    private static final Set<String> HEADINGS = Set.of("Passivos", "Ativos", "Modos",
            "Condições e limites", "Aprimoramento", "Fórmula", "Passive", "Active", "Modes",
            "Acquisition", "Upgrade", "Workshop", "Effect");
    private final Screen parent;
    private final SkillCatalog.Entry entry;
    private ShopLayout box;
    private List<FormattedCharSequence> lines = List.of();
    private int scroll;
    private int visible;
    /**
     * True while the untranslated description is shown; the toggle button flips it and it is
     * passed to SkillDescriptions.description.
     */
    private boolean original;
    /**
     * Starts at Long.MIN_VALUE so the first tick always differs from the snapshot revision (or 0
     * without a snapshot) and forces a rebuild.
     */
    private long shopRevision = Long.MIN_VALUE;
    /**
     * Starts at 0, so the first tick from the shop screen sends a sync request immediately.
     */
    private int syncCooldown;

    public SkillDescriptionScreen(Screen parent, SkillCatalog.Entry entry) {
        super(LocalizedText.component("Descrição da skill"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void init() {
        box = ShopLayout.of(width, height);
        // Counts whole 11-pixel rows between the body top and 10 pixels above the footer, with a
        // minimum of 1; for example, 200 pixels gives 18 rows.
        visible = Math.max(1, (box.footer() - bodyY() - 10) / 11);
        // Must follow the box and visible assignments, because rebuildText wraps to the box width
        // and clamps scroll through maxScroll, which uses visible.
        rebuildText();
        addRenderableWidget(new ModernButton(box.x() + 10, box.footer(), 80, 20, "Voltar",
                b -> onClose()));
        if (SkillDescriptions.canViewOriginal(entry.skill()))
            addRenderableWidget(new ModernButton(box.x() + 94, box.footer(), box.width() - 104, 20,
                    original ? "Ver em português" : "Ver original", b -> {
                        original = !original;
                        // The other text has a different line count, so the view restarts at the
                        // top.
                        scroll = 0;
                        rebuildText();
                        b.setMessage(LocalizedText.component(original ? "Ver em português" : "Ver original"));
                    }));
    }

    private int bodyY() {
        return box.y() + 56;
    }

    private ShopState.Snapshot shopState() {
        return minecraft == null || minecraft.player == null ? null
                : ShopState.client(minecraft.player.getUUID());
    }

    @Override
    public void tick() {
        super.tick();
        // After a request the counter is set to 40, and the post-decrement reaches the 0 check
        // again 40 ticks later, so requests go out every 41 ticks.
        if (parent instanceof TensuraSkillShopScreen && syncCooldown-- <= 0) {
            ShopNetwork.requestSync();
            syncCooldown = 40;
        }
        ShopState.Snapshot snapshot = shopState();
        long revision = snapshot == null ? 0L : snapshot.revision();
        if (revision != shopRevision) {
            shopRevision = revision;
            rebuildText();
        }
    }

    private void rebuildText() {
        MutableComponent text = Component.empty();
        ShopState.Snapshot snapshot = shopState();
        ShopState.Item quote = snapshot == null ? null : snapshot.items().get(entry.id());
        // The owner block appears only when the quote names a unique owner, and the missing text
        // is shown only inside it; a blank line separates the block from the description.
        if (quote != null && !quote.uniqueOwner().isEmpty()) {
            text.append(UiText.tr("ui.shop.unique_owner", quote.uniqueOwner())
                            .withStyle(ChatFormatting.GOLD))
                    .append("\n");
            if (!quote.missing().isEmpty())
                text.append(LocalizedText.component(quote.missing()).copy().withStyle(ChatFormatting.RED))
                        .append("\n");
            text.append("\n");
        }
        // A limit of -1 keeps trailing empty strings, so blank lines at the end survive; newlines
        // are added only between parts, so no extra line is appended.
        String[] paragraphs = SkillDescriptions.description(entry.skill(), original).split("\n", -1);
        for (int i = 0; i < paragraphs.length; i++) {
            String line = paragraphs[i];
            MutableComponent part = Component.literal(line);
            if (HEADINGS.contains(line)) part.withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
            text.append(part);
            if (i + 1 < paragraphs.length) text.append("\n");
        }
        lines = font.split(text, box.width() - 32);
        // The new text may be shorter than the old one, so scroll is clamped to stay within the
        // lines.
        scroll = Math.min(scroll, maxScroll());
    }

    private int maxScroll() {
        // The first line index that still fills the view; for example, 30 lines with 17 visible
        // gives 13.
        return Math.max(0, lines.size() - visible);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial);
        ModernUI.panel(g, box.x(), box.y(), box.width(), box.height());
        LocalizedDraw.drawPreparedString(g, font,
                ModernUI.trimPrepared(font, MultilingualSkillIndex.name(entry), box.width() - 20),
                box.x() + 10, box.y() + 10, ModernUI.CYAN, false);
        LocalizedDraw.drawPreparedString(g, font, ModernUI.trim(font, entry.id() + " | "
                        + (original ? "Original" : "Descrição")
                        + " | Roda do mouse / ↑ ↓", box.width() - 20),
                box.x() + 10, box.y() + 30, ModernUI.MUTED, false);
        for (int i = 0; i < visible && scroll + i < lines.size(); i++)
            LocalizedDraw.drawString(g, font, lines.get(scroll + i), box.x() + 12, bodyY() + i * 11,
                    ModernUI.TEXT, false);
        if (maxScroll() > 0) {
            int track = visible * 11;
            // The thumb is proportional to the visible share and at least 8 pixels; with 17 rows
            // the track is 187, and 30 lines give 187*17/30 = 105.
            int thumb = Math.max(8, track * visible / lines.size());
            int y = bodyY() + (track - thumb) * scroll / maxScroll();
            g.fill(box.x() + box.width() - 10, y, box.x() + box.width() - 7, y + thumb,
                    ModernUI.CYAN);
        }
        super.render(g, mx, my, partial);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel event moves 3 lines, upward for positive sy; it always returns true, so the
        // event is consumed even when scroll cannot change.
        scroll = Math.max(0, Math.min(maxScroll(), scroll + (sy > 0 ? -3 : sy < 0 ? 3 : 0)));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Home and End are expressed as deltas that land on 0 and maxScroll.
        int amount = switch (key) {
            case GLFW.GLFW_KEY_UP -> -1;
            case GLFW.GLFW_KEY_DOWN -> 1;
            case GLFW.GLFW_KEY_PAGE_UP -> -visible;
            case GLFW.GLFW_KEY_PAGE_DOWN -> visible;
            case GLFW.GLFW_KEY_HOME -> -scroll;
            case GLFW.GLFW_KEY_END -> maxScroll() - scroll;
            default -> 0;
        };
        if (amount != 0) {
            scroll = Math.max(0, Math.min(maxScroll(), scroll + amount));
            return true;
        }
        // Keys that would move by zero, such as Home when already at the top, fall through to the
        // default handling.
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
