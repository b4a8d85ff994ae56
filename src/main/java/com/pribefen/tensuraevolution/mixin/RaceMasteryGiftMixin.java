/*
 * Rewrites the text the reincarnation screen draws for the selected race by replacing one
 * Component argument of a drawing call inside renderRace. Nothing changes while ShopMode is off,
 * and the mastery line depends on both the selected race and the local client player.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MasteryGift;
import com.pribefen.tensuraevolution.core.ReleaseConfig;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.UiText;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.client.screen.ReincarnationScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Appends the racial discount and, when eligible, the mastery bonus to the race description. */
@Mixin(value = ReincarnationScreen.class, remap = false)
public abstract class RaceMasteryGiftMixin {
    @Shadow protected abstract ManasRace getSelectedRace();

    /**
     * Index 2 is the Component parameter of drawScaledTextInArea, and ordinal 1 picks the second
     * such call in renderRace, so only that text block is altered.
     */
    @ModifyArg(method = "renderRace", index = 2, at = @At(value = "INVOKE", target =
            "Lio/github/manasmods/tensura/util/client/RenderHelper;drawScaledTextInArea(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;FFFFLjava/awt/Color;F)V",
            ordinal = 1), remap = false)
    private Component tensuraevolution$benefit(Component original) {
        if (!ShopMode.enabled()) return original;
        // Works on a copy so the Component handed in is not mutated by the appends.
        MutableComponent message = original.copy()
                .append("\n")
                .append(UiText.tr("ui.racial.selection", ReleaseConfig.RACIAL_DISCOUNT.get()));
        if (MasteryGift.raceEligible(getSelectedRace(), Minecraft.getInstance().player)) {
            message.append("\n").append(UiText.tr("ui.mastery.race_bonus"));
        }
        return message;
    }
}
