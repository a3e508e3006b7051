/*
 * On client setup, installs CenaCliente::receber as the handler for tournament scene packets and
 * registers every file named in IntroCoreografia.ARQUIVOS with FightAnimator under the dragonminez
 * namespace.
 */
package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Instala o receptor de cenas no estado cliente e registra as coreografias de animacao.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CenaClienteSetup {

    private CenaClienteSetup() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The handler is set immediately, while the animation registration goes through
        // enqueueWork and runs later on the main thread.
        TorneioClienteEstado.cenas = CenaCliente::receber;
        event.enqueueWork(() -> {
            for (String arquivo : IntroCoreografia.ARQUIVOS) {
                FightAnimator.registerAnimations(
                        new ResourceLocation("dragonminez", arquivo));
            }
        });
    }
}
