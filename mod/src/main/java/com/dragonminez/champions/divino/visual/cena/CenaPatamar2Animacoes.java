package com.dragonminez.champions.divino.visual.cena;

import com.dragonminez.champions.divino.visual.logica.GramaticaDivina;
import com.dragonminez.champions.fight.client.FightAnimator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registra os JSONs de animação das CENAS DE FORMA 2, um por raça, quando
 * existem no jar.
 *
 * <p>Só o cliente registra estes arquivos.</p>
 */
public final class CenaPatamar2Animacoes {

    private CenaPatamar2Animacoes() {
    }

    /** O json de uma raça. */
    public static String caminho(String raca) {
        return "animations/entity/races/cenas_patamar2_" + raca + ".animation.json";
    }

    /** O prefixo dos clipes de UMA raça. */
    public static String prefixo(String raca) {
        return "tf.cena_patamar2." + raca + ".";
    }

    /** Os json que existem no jar, prontos para registrar. */
    public static List<ResourceLocation> arquivos() {
        List<ResourceLocation> presentes = new ArrayList<>();
        for (String raca : GramaticaDivina.RACAS) {
            // This is the same packaging check as in CenaDivinaAnimacoes. A race without its
            // cenas_patamar2 json is left out, and nothing is reported for it.
            if (CenaPatamar2Animacoes.class.getResource("/assets/dragonminez/" + caminho(raca)) != null) {
                presentes.add(ResourceLocation.fromNamespaceAndPath("dragonminez", caminho(raca)));
            }
        }
        return presentes;
    }

    @Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {
        }

        @SubscribeEvent
        public static void aoSetupCenaPatamar2(FMLClientSetupEvent event) {
            // The registration runs on the main thread through enqueueWork. The list is built at
            // that moment, so it reflects what the jar holds then.
            event.enqueueWork(() -> {
                for (ResourceLocation arquivo : arquivos()) {
                    FightAnimator.registerAnimations(arquivo);
                }
            });
        }
    }
}
