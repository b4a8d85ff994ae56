/*
 * Shows Tensura's main menu with one extra button that, like closing, returns to the parent screen
 * given at construction.
 */
package com.pribefen.tensuraevolution.client;

import io.github.manasmods.tensura.client.screen.MainScreen;

import net.minecraft.client.gui.screens.Screen;

/** Native Tensura menu with a button back to the parent screen. */
public final class NativeTensuraMenuScreen extends MainScreen{
    private final Screen parent;
    public NativeTensuraMenuScreen(Screen parent){this.parent=parent;}
    /**
     * The 110-wide button is centred under the panel with an 8 pixel gap; for a 256-wide panel its
     * left edge is guiLeft+73.
     */
    @Override protected void init(){super.init();addRenderableWidget(new ModernButton(guiLeft+(imageWidth-110)/2,guiTop+imageHeight+8,110,20,"Voltar ao painel",b->onClose()));}
    @Override public void onClose(){minecraft.setScreen(parent);}
}
