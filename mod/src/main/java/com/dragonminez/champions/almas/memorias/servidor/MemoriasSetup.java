/*
 * Hooks the memories extension into Forge's common setup on the mod event bus, so its listener,
 * screen field and collect action get registered once at startup.
 */
package com.dragonminez.champions.almas.memorias.servidor;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Registro dos handlers da extensão no ciclo COMMON do FML. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MemoriasSetup {
    private MemoriasSetup() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent e) {
        // enqueueWork runs registration on the main thread after the parallel setup phase, rather
        // than on a setup worker thread.
        e.enqueueWork(MemoriasServico::registrar);
    }
}
