/*
 * On each client login, sends an already configured language to the server; otherwise it schedules
 * the required language screen on the client thread.
 */
package com.dragonminez.champions.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ChampionsLanguageSetup {
    private static boolean promptQueued;

    private ChampionsLanguageSetup() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ChampionsLanguageManager.initialize(minecraft);
        if (ChampionsLanguageManager.isConfigured()) {
            ChampionsLanguageManager.sendToServer();
            return;
        }
        // promptQueued stops several login events that arrive before the task runs from queuing
        // more than one prompt; the task clears it first.
        if (promptQueued) return;

        promptQueued = true;
        minecraft.execute(() -> {
            promptQueued = false;
            // Rechecked when the task runs, because the player may be gone or the language may be
            // set by then; an already open language screen is not replaced.
            if (minecraft.f_91074_ == null || ChampionsLanguageManager.isConfigured()) return;
            if (!(minecraft.f_91080_ instanceof ChampionsLanguageScreen)) {
                minecraft.m_91152_(new ChampionsLanguageScreen(minecraft.f_91080_, true));
            }
        });
    }
}
