/*
 * Registers a PainelRecursoAndroid under the key "android" in MolduraDivina during client setup.
 * The registration is queued with enqueueWork, so it runs as deferred setup work rather than
 * directly inside the event handler. The class has only static members and a private constructor.
 */
package com.dragonminez.champions.divino.visual.painel;

import com.dragonminez.champions.divino.visual.logica.PainelRecursoAndroid;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registro CLIENTE do painel-de-recursos dos Androids ({@link PainelRecursoAndroid}) na moldura.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class RegistroPainelAndroid {

    private RegistroPainelAndroid() {}

    @SubscribeEvent
    public static void cliente(FMLClientSetupEvent evento) {
        evento.enqueueWork(() -> MolduraDivina.registrar("android", new PainelRecursoAndroid()));
    }
}
