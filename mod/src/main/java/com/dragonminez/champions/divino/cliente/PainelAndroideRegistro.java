/*
 * Registers an android panel with PainelDivinoHud under the key "android" when client setup fires
 * on the mod bus, for the client distribution only.
 */
package com.dragonminez.champions.divino.cliente;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Registra o painel do androide no setup do cliente. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class PainelAndroideRegistro {

    private PainelAndroideRegistro() {
    }

    @SubscribeEvent
    public static void cliente(FMLClientSetupEvent evento) {
        // enqueueWork runs the registration on the main thread after the parallel setup phase.
        evento.enqueueWork(() -> PainelDivinoHud.registrar("android", new PainelAndroide()));
    }
}
