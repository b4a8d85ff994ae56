package com.pribefen.tensuraevolution.mixin;

import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the tooltip label of Tensura's native tab buttons. */
@Mixin(value = SimpleButton.class, remap = false)
public interface NativeTabLabelAccessor {
    /**
     * Reads the button's tooltip field directly. Remap is off because SimpleButton is a Tensura
     * class.
     */
    @Accessor("tooltip")
    Component trpg$tabLabel();
}
