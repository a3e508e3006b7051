/*
 * At client setup, queues registration of PainelHumano under "human" on the main thread, so
 * PainelDivinoHud.painelDe returns it instead of the generic fallback for that race.
 */
package com.dragonminez.champions.divino.cliente;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PainelHumanoRegistro {
    private PainelHumanoRegistro() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> PainelDivinoHud.registrar("human", new PainelHumano()));
    }
}
