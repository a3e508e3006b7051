/*
 * Registers a PainelRecursoMajin under the key "majin" in MolduraDivina when the client sets up.
 * It goes through enqueueWork, so the registration runs as queued setup work instead of inside the
 * event handler itself.
 */
package com.dragonminez.champions.divino.visual.painel;

import com.dragonminez.champions.divino.visual.logica.PainelRecursoMajin;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RegistroPainelMajin {
    private RegistroPainelMajin() {}
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MolduraDivina.registrar("majin", new PainelRecursoMajin()));
    }
}
