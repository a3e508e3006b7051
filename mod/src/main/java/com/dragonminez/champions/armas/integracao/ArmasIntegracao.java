/*
 * During common setup, in work queued with enqueueWork, hands ArmasDanoMod.INSTANCIA to
 * ArmasServico through porta, then registers ArmasCompat::evento as a listener through ouvir.
 */
package com.dragonminez.champions.armas.integracao;

import com.dragonminez.champions.armas.servidor.ArmasServico;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Common-setup entry point for the weapon branch. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ArmasIntegracao {

    private ArmasIntegracao() {}

    @SubscribeEvent
    public static void aoIniciar(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            ArmasServico.porta(ArmasDanoMod.INSTANCIA);
            ArmasServico.ouvir(ArmasCompat::evento);
        });
    }
}
