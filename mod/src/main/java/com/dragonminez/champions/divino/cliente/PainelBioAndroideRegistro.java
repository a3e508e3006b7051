/*
 * Registers a bio-android panel with PainelDivinoHud under the key "bioandroid" during client
 * setup on the mod bus.
 */
package com.dragonminez.champions.divino.cliente;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Registra o painel do bio-androide no setup do cliente. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PainelBioAndroideRegistro {

    private PainelBioAndroideRegistro() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent evt) {
        // Unlike the android registration, this calls registrar directly inside the event instead
        // of through enqueueWork.
        PainelDivinoHud.registrar("bioandroid", new PainelBioAndroide());
    }
}
