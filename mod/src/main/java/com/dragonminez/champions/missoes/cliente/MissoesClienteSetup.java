package com.dragonminez.champions.missoes.cliente;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Amarra Missões client-side ao ciclo da plataforma: recursos (perfis),
 * teclas, a vinheta-overlay e o registro da tela.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class MissoesClienteSetup {

    private MissoesClienteSetup() {
    }

    @SubscribeEvent
    public static void recursos(RegisterClientReloadListenersEvent e) {
        // Profiles are reloaded every time client resources reload.
        e.registerReloadListener((ResourceManagerReloadListener) MissoesPerfis::recarregar);
    }

    @SubscribeEvent
    public static void teclas(RegisterKeyMappingsEvent e) {
        MissoesTeclas.registrar(e);
    }

    @SubscribeEvent
    public static void overlays(RegisterGuiOverlaysEvent e) {
        // Registered below all overlays, so the vignette sits beneath the rest of the HUD.
        e.registerBelowAll("champions_missoes_ambiente", MissoesAmbiente::vinheta);
    }

    /** Registra a tela de missões na fila de trabalho do setup do cliente. */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // enqueueWork defers registration to the main thread, after the parallel setup phase.
        e.enqueueWork(MissoesTela::registrar);
    }
}
