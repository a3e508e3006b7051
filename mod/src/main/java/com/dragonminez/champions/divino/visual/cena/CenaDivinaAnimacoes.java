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
 * Registra os clipes das CENAS DE TRANSFORMAÇÃO DIVINA ({@code tf.cena_divina.*}),
 * um arquivo de animação por raça, quando ele existe no jar.
 *
 * <p>Só o cliente registra estes arquivos.</p>
 */
public final class CenaDivinaAnimacoes {

    private CenaDivinaAnimacoes() {
    }

    /** O json de uma raça. */
    public static String caminho(String raca) {
        return "animations/entity/races/transformacoes_divinas_" + raca + ".animation.json";
    }

    /** O prefixo dos clipes de uma raça. */
    public static String prefixo(String raca) {
        return "tf.cena_divina." + raca + ".";
    }

    /** Os json que existem no jar, prontos para registrar. */
    public static List<ResourceLocation> arquivos() {
        List<ResourceLocation> presentes = new ArrayList<>();
        for (String raca : GramaticaDivina.RACAS) {
            // The leading slash resolves from the classpath root. A race whose json is not
            // packaged is skipped quietly, so registration never fails on a missing file.
            if (CenaDivinaAnimacoes.class.getResource("/assets/dragonminez/" + caminho(raca)) != null) {
                // The same path from caminho is used for the existence check and for the
                // ResourceLocation, so the two always agree.
                presentes.add(ResourceLocation.fromNamespaceAndPath("dragonminez", caminho(raca)));
            }
        }
        return presentes;
    }

    /** Registra os json no setup do cliente. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void aoSetup(FMLClientSetupEvent event) {
            // Forge runs enqueueWork on the main thread after the parallel setup work. Every
            // present file is registered in the order of GramaticaDivina.RACAS.
            event.enqueueWork(() -> {
                for (ResourceLocation arquivo : arquivos()) {
                    FightAnimator.registerAnimations(arquivo);
                }
            });
        }
    }
}
