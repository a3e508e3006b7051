/*
 * Forwards the layer install, the hair-hiding query and the portrait pose to CosmeticsNativeLayer
 * and CosmeticsAnimationScope. CosmeticosGanchos reaches it only after its core check and inside
 * its failure catch.
 */
package com.dragonminez.champions.cosmeticos.client;

import net.minecraft.client.player.AbstractClientPlayer;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Wiring de `cosmeticos.client.*` — montado só em ambiente com o core. */
final class CosmeticosCamada {
    private CosmeticosCamada() {
    }

    static <T extends AbstractClientPlayer & GeoAnimatable> void instalar(GeoEntityRenderer<T> renderer) {
        renderer.addRenderLayer(new CosmeticsNativeLayer<>(renderer));
    }

    static boolean escondeCabelo(AbstractClientPlayer player) {
        return CosmeticsNativeLayer.hidesHair(player);
    }

    static void poseDoRetrato(AbstractClientPlayer player, AnimationProcessor<?> processor) {
        // The portrait scope gets the player's m_20148_() value and every bone registered in the
        // processor.
        CosmeticsAnimationScope.applyPortrait(player.m_20148_(), processor.getRegisteredBones());
    }
}
