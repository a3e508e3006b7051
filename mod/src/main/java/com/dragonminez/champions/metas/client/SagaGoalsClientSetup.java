package com.dragonminez.champions.metas.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registra el HUD de toasts con {@code RegisterGuiOverlaysEvent}/{@code registerAbove}. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SagaGoalsClientSetup {

    private SagaGoalsClientSetup() {}

    /**
     * Called once on the mod event bus during client setup. Drawing above the health overlay puts
     * the toasts on top of the health bar.
     */
    @SubscribeEvent
    public static void overlays(RegisterGuiOverlaysEvent e) {
        // Por encima de la barra de vida.
        e.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "champions_saga_goals_toast", SagaGoalsToastHud::render);
    }
}
