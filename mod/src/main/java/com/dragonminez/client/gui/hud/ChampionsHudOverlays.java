package com.dragonminez.client.gui.hud;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds the mod's HUD overlays, on the mod bus, client side only, under the ids the live-event
 * screen names when it hides the game's HUD (EvTela.CAMADAS). Each overlay checks for itself
 * whether it draws (the portrait and Champions bars by the chosen HUD style).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsHudOverlays {

    private ChampionsHudOverlays() {
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("portrait_hud", ChampionsPortraitHUD.OVERLAY);
        event.registerAboveAll("championshud", ChampionsHUD.HUD_CHAMPIONS);
        event.registerAboveAll("champions_mission_hud", ChampionsMissionHUD.HUD_MISSIONS);
        event.registerAboveAll("champions_mission_markers", ChampionsWorldMarkerHUD.HUD_MARKERS);
        event.registerAboveAll("champions_notifications", ChampionsNotificationHUD.HUD_NOTIFICATIONS);
    }
}
