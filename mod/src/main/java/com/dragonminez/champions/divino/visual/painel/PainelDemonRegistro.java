/*
 * On client setup, registers the Demon panel adapter with MolduraDivina under "demon".
 * MolduraDivina then looks it up when the packet's race matches that id and the scheme is I.
 */
package com.dragonminez.champions.divino.visual.painel;

import com.dragonminez.champions.divino.visual.logica.PainelRecursoDemon;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Registro automático do adaptador do Demon no iniciar do cliente. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PainelDemonRegistro {

    private PainelDemonRegistro() {}

    @SubscribeEvent
    public static void preparar(FMLClientSetupEvent ev) {
        MolduraDivina.registrar("demon", new PainelRecursoDemon());
    }
}
