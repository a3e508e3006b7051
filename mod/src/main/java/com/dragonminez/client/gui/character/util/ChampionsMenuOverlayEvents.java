/*
 * Cancels the HUD pre-render event while a tabbed menu or utility screen is open, so the in-game
 * overlay is not drawn beneath those menus.
 */
package com.dragonminez.client.gui.character.util;

import com.dragonminez.client.gui.UtilityMenuScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsMenuOverlayEvents {
    private ChampionsMenuOverlayEvents() {}

    /**
     * Highest priority lets the cancel run before normal-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeHud(RenderGuiEvent.Pre event) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // Narrower than ChampionsMenuTheme.active(), so race selection and character customization
        // still show the HUD.
        if (screen instanceof BaseMenuScreen || screen instanceof UtilityMenuScreen) event.setCanceled(true);
    }
}
