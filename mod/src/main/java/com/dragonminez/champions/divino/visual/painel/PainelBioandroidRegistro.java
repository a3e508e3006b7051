/*
 * When the client setup event fires on the mod bus, registers the Bioandroid panel adapter with
 * MolduraDivina under the race id "bioandroid", so the HUD can find it by race. Another
 * registration with the same id would replace it.
 */
package com.dragonminez.champions.divino.visual.painel;

import com.dragonminez.champions.divino.visual.logica.PainelRecursoBioandroid;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Registro automático do adaptador do Bioandroid no iniciar do cliente. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PainelBioandroidRegistro {

    private PainelBioandroidRegistro() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent ev) {
        MolduraDivina.registrar("bioandroid", new PainelRecursoBioandroid());
    }
}
