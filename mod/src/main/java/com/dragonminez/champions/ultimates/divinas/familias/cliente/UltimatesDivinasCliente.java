/*
 * Registers the divine ultimates' animation clip set with FightAnimator during client setup. The
 * nested Setup class listens on the mod event bus and is registered only on the client.
 */
package com.dragonminez.champions.ultimates.divinas.familias.cliente;

import com.dragonminez.champions.fight.client.FightAnimator;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Pontos de cliente das Ultimates Divinas.
 */
public final class UltimatesDivinasCliente {

    private UltimatesDivinasCliente() {
    }

    /** Conjunto de clipes de animacao das Ultimates Divinas, registrado no setup do cliente. */
    public static final ResourceLocation CLIPES = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/ultimates_divinas.animation.json");

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void aoIniciarCliente(FMLClientSetupEvent event) {
            // enqueueWork defers the registration to the main thread after the parallel setup
            // phase, so FightAnimator is not touched from a worker thread.
            event.enqueueWork(() -> FightAnimator.registerAnimations(CLIPES));
        }
    }
}
