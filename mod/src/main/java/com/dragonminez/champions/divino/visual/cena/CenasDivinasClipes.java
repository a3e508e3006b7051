/*
 * Registers one fixed file of base clips for the divine scenes with FightAnimator, client side
 * only, during the mod-bus client setup event handled by the nested Setup subscriber.
 */
package com.dragonminez.champions.divino.visual.cena;

import com.dragonminez.champions.fight.client.FightAnimator;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registra o arquivo de clipes-base das cenas divinas.
 *
 * <p>Só o cliente registra este arquivo.</p>
 */
public final class CenasDivinasClipes {

    private CenasDivinasClipes() {
    }

    /**
     * Fixed path, unlike the per-race files; it is registered without first checking that it
     * exists in the jar.
     */
    public static final ResourceLocation ARQUIVO = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "animations/entity/races/transformacoes_divinas_namek_freeza.animation.json");

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void aoSetupCenasDivinasClipes(FMLClientSetupEvent event) {
            // enqueueWork runs the registration on the main thread, outside the parallel setup
            // phase.
            event.enqueueWork(() -> FightAnimator.registerAnimations(ARQUIVO));
        }
    }
}
