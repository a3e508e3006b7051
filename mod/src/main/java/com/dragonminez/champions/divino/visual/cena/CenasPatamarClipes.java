package com.dragonminez.champions.divino.visual.cena;

import com.dragonminez.champions.divino.visual.logica.GramaticaDivina;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.forgespi.language.IModFileInfo;

/**
 * Registra no {@link FightAnimator}, ao subir o cliente, os clipes de animação das cenas de patamar
 * de cada raça que existem no arquivo do mod.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CenasPatamarClipes {

    private CenasPatamarClipes() {}

    /** O arquivo do CLIPE da raça, relativo a {@code assets/dragonminez/}. */
    public static String caminho(String raca) {
        return "animations/entity/races/patamar_" + raca + ".animation.json";
    }

    /** O prefixo dos clipes da raça. */
    public static String prefixo(String raca) {
        return "tf.divino." + raca + ".";
    }

    /** Os caminhos de animação que entraram no registro do {@link FightAnimator}, ao subir o jogo. */
    private static final List<ResourceLocation> REGISTRADOS = new ArrayList<>();

    public static List<ResourceLocation> registrados() {
        return List.copyOf(REGISTRADOS);
    }

    @SubscribeEvent
    public static void aoSetup(FMLClientSetupEvent evento) {
        // O registro roda na fila do setup, na thread principal.
        evento.enqueueWork(CenasPatamarClipes::registrar);
    }

    /** Registra o clipe de cada raça cujo arquivo existe; uma falha só pula aquela raça. */
    static void registrar() {
        // If the mod file is not found, nothing is registered and the list stays empty.
        IModFileInfo arquivoMod = ModList.get().getModFileById("dragonminez");
        if (arquivoMod == null) {
            return;
        }
        for (String raca : GramaticaDivina.RACAS) {
            try {
                // Builds the segments
                // assets/dragonminez/animations/entity/races/patamar_<raca>.animation.json for
                // findResource, which takes the path split into parts.
                String[] partes = caminho(raca).split("/");
                String[] comNamespace = new String[partes.length + 1];
                comNamespace[0] = "dragonminez";
                System.arraycopy(partes, 0, comNamespace, 1, partes.length);
                // A race without a clip file is skipped silently.
                if (!Files.exists(arquivoMod.getFile().findResource(prefixoAssets(comNamespace)))) {
                    continue;
                }
                // The location omits "assets/dragonminez", e.g.
                // dragonminez:animations/entity/races/patamar_x.animation.json.
                ResourceLocation local = ResourceLocation.fromNamespaceAndPath("dragonminez", caminho(raca));
                FightAnimator.registerAnimations(local);
                REGISTRADOS.add(local);
            } catch (RuntimeException e) {
                LogUtils.getLogger()
                        .warn("[DMZ patamar] os clipes da cena de {} não registraram: {}", raca, e.toString());
            }
        }
    }

    /** Põe {@code assets} na frente das partes do caminho. */
    private static String[] prefixoAssets(String[] partes) {
        String[] comAssets = new String[partes.length + 1];
        comAssets[0] = "assets";
        System.arraycopy(partes, 0, comAssets, 1, partes.length);
        return comAssets;
    }
}
