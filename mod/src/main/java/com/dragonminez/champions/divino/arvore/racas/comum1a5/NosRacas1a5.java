/*
 * On the mod setup event, builds one node mechanic per race, registers each one's layered tier-2
 * object in DivinoRegistro and adds a NoDaRaca for each of its playable nodes to ArvoreCatalogo.
 * The volatile list registradas holds the built mechanics and also acts as a guard, so the
 * registration work runs once; novas builds fresh instances on every call without registering
 * them.
 */
package com.dragonminez.champions.divino.arvore.racas.comum1a5;

import com.dragonminez.champions.divino.DivinoRegistro;
import com.dragonminez.champions.divino.arvore.racas.android.ArsenalNos;
import com.dragonminez.champions.divino.arvore.racas.frostdemon.GoldenNos;
import com.dragonminez.champions.divino.arvore.racas.human.ArteVivaNos;
import com.dragonminez.champions.divino.arvore.racas.namekian.LaranjaNos;
import com.dragonminez.champions.divino.arvore.racas.saiyan.BlueNos;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreCatalogo;
import com.dragonminez.champions.divino.racas2.android.ArsenalIIJogo;
import com.dragonminez.champions.divino.racas2.frostdemon.GoldenIIJogo;
import com.dragonminez.champions.divino.racas2.human.ArteVivaIIJogo;
import com.dragonminez.champions.divino.racas2.namekian.LaranjaIIJogo;
import com.dragonminez.champions.divino.racas2.saiyan.BlueIIJogo;

import java.util.List;

import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Registra as mecanicas de nos das cinco racas no patamar 2 e os seus nos no catalogo da arvore. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NosRacas1a5 {

    private NosRacas1a5() {
    }

    /**
     * Assigned only at the end of registrar, so readers see either the empty list or the full
     * list.
     */
    private static volatile List<MecanicaNos<?, ?, ?>> registradas = List.of();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void setup(FMLCommonSetupEvent e) {
        registrar();
    }

    /**
     * Uma nova mecanica de nos para cada uma das cinco racas.
     */
    public static List<MecanicaNos<?, ?, ?>> novas() {
        return List.of(
                new BlueNos(BlueIIJogo.INSTANCIA),
                new GoldenNos(GoldenIIJogo.INSTANCIA),
                new LaranjaNos(LaranjaIIJogo.INSTANCIA),
                new ArteVivaNos(ArteVivaIIJogo.INSTANCIA),
                new ArsenalNos(ArsenalIIJogo.INSTANCIA)
        );
    }

    public static synchronized void registrar() {
        // Later calls return at once; synchronized keeps two concurrent first calls from both
        // registering.
        if (!registradas.isEmpty()) return;
        var bases = novas();
        for (MecanicaNos<?, ?, ?> base : bases) {
            // uma mecanica de outra classe ja registrada para a raca fica; a da mesma classe e substituida
            var velho = DivinoRegistro.de(base.base().raca(), 2);
            // A race that already has a tier-2 mechanic of another class is skipped whole: neither
            // its layer nor its nodes are registered, though it still ends up in registradas.
            if (velho != null && velho.getClass() != base.base().getClass()) continue;
            // For the same class, the old entry is removed first so the layer can take its place.
            if (velho != null) {
                DivinoRegistro.remover(base.base().raca(), 2);
            }
            // The layer is registered rather than the base, so the engine's calls pass through the
            // methods marked PorCima.
            DivinoRegistro.registrar(base.objeto());
            for (String no : base.nosJogaveis())
                ArvoreCatalogo.registrarMecanica(no, new NoDaRaca(base, no));
        }
        registradas = bases;
    }

    /**
     * As mecanicas criadas no registro; vazia antes dele.
     */
    public static List<MecanicaNos<?, ?, ?>> registradas() {
        return registradas;
    }
}
