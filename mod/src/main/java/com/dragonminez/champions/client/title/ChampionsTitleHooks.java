/*
 * Replaces the vanilla title screen with ChampionsTitleScreen each time it is about to open. On
 * logging in, it schedules ChampionsTitleBackdrop.releaseAll through the client.
 */
package com.dragonminez.champions.client.title;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsTitleHooks {

    private ChampionsTitleHooks() {}

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        Screen next = event.getNewScreen();
        // The exact class check lets subclasses of TitleScreen and all other screens pass through
        // unchanged.
        if (next == null || next.getClass() != TitleScreen.class) {
            return;
        }

        // The vanilla screen is kept while connected to Realms.
        if (Minecraft.getInstance().isConnectedToRealms()) {
            return;
        }

        event.setNewScreen(new ChampionsTitleScreen());
    }

    @SubscribeEvent
    public static void loggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // The release is handed to Minecraft.execute so that it runs on the client's main thread.
        Minecraft.getInstance().execute(ChampionsTitleBackdrop::releaseAll);
    }
}
