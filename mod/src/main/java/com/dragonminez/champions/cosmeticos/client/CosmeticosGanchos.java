/*
 * Entry points the rest of the mod calls for the cosmetic layer. Each one returns early with a
 * neutral value when the core mod is absent or a player or processor argument is null. Core
 * presence is checked once through ModList and cached. Failures go through falhou, which logs once
 * for the whole class.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.fml.ModList;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Fachada guardada: cada método testa a presença do core e, em qualquer falha
 * (RuntimeException ou LinkageError), degrada para no-op — o jogo segue íntegro e os
 * cosméticos ficam desligados naquele ponto.
 */
public final class CosmeticosGanchos {
    /**
     * Null means not yet checked. After the first call it holds the answer for the rest of the
     * session, including false when ModList is null or throws.
     */
    private static Boolean core;
    /**
     * Set on the first failure, so only that one is logged and every later failure at any hook is
     * silent.
     */
    private static boolean avisou;

    private CosmeticosGanchos() {
    }

    public static boolean core() {
        Boolean loaded = core;
        if (loaded == null) {
            boolean present;
            try {
                present = ModList.get() != null && ModList.get().isLoaded("championscore");
            } catch (RuntimeException erro) {
                present = false;
            }
            core = loaded = present;
        }
        return loaded;
    }

    static void falhou(String onde, Throwable erro) {
        if (avisou) {
            return;
        }
        avisou = true;
        LogUtil.error(Env.CLIENT, "entregas-cosmeticos: {} falhou; os cosméticos seguem "
                + "desligados neste ponto: {}", onde, erro.toString());
    }

    public static <T extends AbstractClientPlayer & GeoAnimatable> void instalarCamada(
            GeoEntityRenderer<T> renderer) {
        if (!core()) {
            return;
        }
        try {
            CosmeticosCamada.instalar(renderer);
        } catch (RuntimeException | LinkageError erro) {
            falhou("instalarCamada", erro);
        }
    }

    public static boolean escondeCabelo(AbstractClientPlayer player) {
        if (!core() || player == null) {
            return false;
        }
        try {
            return CosmeticosCamada.escondeCabelo(player);
        } catch (RuntimeException | LinkageError erro) {
            falhou("escondeCabelo", erro);
            // On failure the hair stays shown.
            return false;
        }
    }

    public static void poseDoRetrato(AbstractClientPlayer player, AnimationProcessor<?> processor) {
        if (!core() || player == null || processor == null) {
            return;
        }
        try {
            CosmeticosCamada.poseDoRetrato(player, processor);
        } catch (RuntimeException | LinkageError erro) {
            falhou("poseDoRetrato", erro);
        }
    }

}
