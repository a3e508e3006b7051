/*
 * Wires the divine tree service into the mod during common setup. If the JVM switch turns it off,
 * the service is marked off and installation returns false.
 */
package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.divino.arvore.ArvoreDivinaPortas;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.dragonminez.champions.divino.rede.DivinoRedeSaga;
import com.dragonminez.champions.sintonia.rede.SintoniaRedeSaga;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ArvoreBoot {

    private ArvoreBoot() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        instalar();
    }



    public static boolean instalar() {
        if (Patamar2.desligadaNaJvm("dragonminez.champions.arvoredivina")) {
            ArvoreDivinaServico.ligar(false);
            ArvoreDivinaServico.log("desligada na JVM (dragonminez.champions.arvoredivina=false): a porta fica indisponível");
            return false;
        }


        ArvoreDivinaPortas.instalar(ArvoreDivinaServico.INSTANCIA);

        // Registra os nós de addons enfileirados antes da instalação.
        for (NoDivino no : ArvoreDivinaPortas.pendentes()) {
            String erro = ArvoreCatalogo.registrarExtra(no);
            ArvoreDivinaServico.log("nó de addon da fila " + (no == null ? "null" : no.id()) + ": "
                    + (erro.isEmpty() ? "aceito" : erro));
        }
        SintoniaRedeSaga.instalarArvore(ArvoreDivinaServico::pedido);
        DivinoRedeSaga.instalarHabilidade(HabilidadeServico::receber);
        // Switched on last, after queued nodes are registered and both network handlers are in
        // place.
        ArvoreDivinaServico.ligar(true);
        return true;
    }
}
