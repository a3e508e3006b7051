package com.dragonminez.champions.desafios.tematicas.ls.cliente;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.cliente.DsEstado;
import com.dragonminez.champions.desafios.comum.DsCue;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Liga o visual do desafio a {@link DsCliente}: no setup do cliente registra um ouvinte que
 * repassa estados e cues para {@link LsMundoJogo} e para a HUD.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LsVisual {

    private LsVisual() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registers the single listener on the main thread, only once, during client setup.
        event.enqueueWork(() -> DsCliente.ouvir(Ouvinte.INSTANCIA));
    }

    static final class Ouvinte implements DsCliente.Ouvinte {

        static final Ouvinte INSTANCIA = new Ouvinte();

        @Override
        public void aoEstado(DsEstado antes, DsEstado depois) {
            // A corrida acabou ou trocou por outra: o estado da anterior é descartado.
            if ((antes.ativa() && !depois.ativa()) || !depois.corrida().equals(antes.corrida())) {
                LsMundoJogo.ESTADO.limpar();
            }
        }

        @Override
        public void aoCue(DsCue cue, long relogio) {
            // Cues for this challenge go to the state and the HUD. Dragon impacts from elsewhere
            // only mark an impact, and any other cue is ignored.
            if (LsEstadoCliente.minha(cue)) {
                // O estado recebe a cue antes da HUD.
                LsMundoJogo.ESTADO.receber(cue, relogio);
                LsHudJogo.aoCue(cue);
            } else if (LsEstadoCliente.impactoDeDragao(cue)) {
                LsMundoJogo.ESTADO.impacto(cue, relogio);
            }
        }
    }
}
