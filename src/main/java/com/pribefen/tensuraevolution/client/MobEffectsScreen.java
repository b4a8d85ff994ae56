/*
 * Shows the player's active effects that have a visible icon, sorted by translation key, in a
 * panel of fixed-height rows that scrolls one row per wheel notch. init works out the panel
 * geometry and the row count that render and mouseScrolled share. The effect list is rebuilt on
 * every call, so the panel reflects effects that expire while it is open. Closing returns to the
 * screen that opened it.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.UiText;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectInstance;

/** Scrollable list of the player's visible active effects. */
public final class MobEffectsScreen extends ModernScreen {
    private final Screen parent;
    private int offset;
    private int x, y, w, h, rows;

    public MobEffectsScreen(Screen parent) {
        super(UiText.tr("compat.effects.title"));
        this.parent = parent;
    }

    /**
     * Empty when there is no player. Sorting is by description id, not by the translated name
     * shown.
     */
    private List<MobEffectInstance> effects() {
        return minecraft.player == null ? List.of() : minecraft.player.getActiveEffects().stream()
                .filter(MobEffectInstance::showIcon)
                .sorted(Comparator.comparing(e -> e.getEffect().value().getDescriptionId()))
                .toList();
    }

    @Override protected void init() {
        w = Math.min(420, width - 12); h = Math.min(370, height - 12);
        // 64 pixels are reserved for the title and the back button, and each row takes 30. For
        // example, h = 370 gives (370 − 64) / 30 = 10 rows, and there is always at least one.
        x = (width - w) / 2; y = (height - h) / 2; rows = Math.max(1, (h - 64) / 30);
        addRenderableWidget(new ModernButton(x + 10, y + h - 27, w - 20, 20, UiText.tr("ui.back"), b -> onClose()));
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        ModernUI.panel(graphics, x, y, w, h);
        graphics.drawString(font, title, x + 12, y + 10, ModernUI.CYAN, false);
        List<MobEffectInstance> effects = effects();
        // Offset is re-clamped each frame because the list can shrink as effects run out.
        offset = Math.max(0, Math.min(offset, Math.max(0, effects.size() - rows)));
        // The scissor clips the rows to the area between the title and the back button.
        graphics.enableScissor(x + 5, y + 28, x + w - 5, y + h - 32);
        if (effects.isEmpty())
            graphics.drawString(font, UiText.tr("compat.effects.empty"), x + 12, y + 36, ModernUI.MUTED, false);
        for (int row = 0; row < rows && offset + row < effects.size(); row++) {
            MobEffectInstance effect = effects.get(offset + row);
            int rowY = y + 30 + row * 30;
            ModernUI.row(graphics, x + 8, rowY, w - 16, 27, false, false);
            graphics.blit(x + 12, rowY + 4, 0, 18, 18,
                    minecraft.getMobEffectTextures().get(effect.getEffect()));
            // Amplifier 0 is level one and gets no suffix; amplifier 1 shows " 2".
            MutableComponent label = Component.translatable(effect.getDescriptionId())
                    .append(effect.getAmplifier() > 0 ? " " + (effect.getAmplifier() + 1) : "");
            graphics.drawString(font, ModernUI.trim(font, label.getString(), w - 56),
                    x + 36, rowY + 3, ModernUI.TEXT, false);
            // Duration is in ticks at 20 per second, so 1200 ticks make a minute. For example,
            // 3700 ticks gives 3 and 185 % 60 = 5, shown as "3:05". Negative values are shown as
            // zero.
            String duration = effect.isInfiniteDuration() ? "∞"
                    : String.format(Locale.ROOT, "%d:%02d",
                    Math.max(0, effect.getDuration()) / 1200, Math.max(0, effect.getDuration()) / 20 % 60);
            graphics.drawString(font, duration, x + 36, rowY + 15, ModernUI.MUTED, false);
        }
        graphics.disableScissor();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up gives a positive scrollY, which lowers the offset by one. The offset is
        // capped so the last page stays full, and returning true consumes the event.
        offset = Math.max(0, Math.min(Math.max(0, effects().size() - rows), offset - (int) Math.signum(scrollY)));
        return true;
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
}
