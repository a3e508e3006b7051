package com.dragonminez.champions.ultimates.divinas.diretor;

import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;

/**
 * Ao fim do carregamento, lê os modelos, clipes e pinturas de todas as peças numa thread de
 * fundo, para que já estejam prontos quando forem usados.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PrecargaDasPecas {

    private PrecargaDasPecas() {
    }

    @SubscribeEvent
    public static void pronto(FMLLoadCompleteEvent evento) {
        // A daemon thread, so it never holds the JVM open. Minimum priority keeps it from
        // competing with the game's own threads.
        Thread leitura = new Thread(PrecargaDasPecas::ler, "Diretor-pecas");
        leitura.setDaemon(true);
        leitura.setPriority(Thread.MIN_PRIORITY);
        leitura.start();
    }

    static void ler() {
        // The results are discarded; the calls are made only so Recursos has read everything
        // before use.
        for (Peca peca : Peca.todas()) {
            Recursos.geo(peca.geo());
            Recursos.clipes(peca.animacao());
            Recursos.pintura(peca.textura());
        }
    }
}
