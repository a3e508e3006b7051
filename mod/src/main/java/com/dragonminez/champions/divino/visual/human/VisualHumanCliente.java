/*
 * Registers a PainelRecursoHuman with MolduraDivina under the key "human", on the client only,
 * when the mod bus fires client setup.
 */
package com.dragonminez.champions.divino.visual.human;

import com.dragonminez.champions.divino.visual.logica.PainelRecursoHuman;
import com.dragonminez.champions.divino.visual.painel.MolduraDivina;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VisualHumanCliente {

    private VisualHumanCliente() {}

    @SubscribeEvent
    public static void cliente(FMLClientSetupEvent evento) {
        // enqueueWork runs the registration on the main thread after the parallel setup phase, not
        // on the event's worker thread.
        evento.enqueueWork(() -> MolduraDivina.registrar("human", new PainelRecursoHuman()));
    }
}
