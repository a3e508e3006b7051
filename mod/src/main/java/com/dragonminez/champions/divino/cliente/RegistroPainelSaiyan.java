package com.dragonminez.champions.divino.cliente;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

// Registra o painel Saiyan no setup do cliente; com Dist.CLIENT não carrega no servidor dedicado.
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RegistroPainelSaiyan {
    private RegistroPainelSaiyan() {
    }

    @SubscribeEvent
    public static void cliente(FMLClientSetupEvent evento) {
        // enqueueWork defers registration to the main thread instead of the parallel setup worker.
        evento.enqueueWork(() -> PainelDivinoHud.registrar(PainelSaiyan.RACA, new PainelSaiyan()));
    }
}
