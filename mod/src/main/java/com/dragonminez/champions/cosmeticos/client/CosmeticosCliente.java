/*
 * Forge client event handlers that forward tick, world render, reload-listener registration and
 * setup to CosmeticosNucleo. Jogo listens on the game bus and Mods on the mod bus. Each handler
 * first checks CosmeticosGanchos.core(), then routes any RuntimeException or LinkageError to
 * CosmeticosGanchos.falhou, which logs only the first failure.
 */
package com.dragonminez.champions.cosmeticos.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Wiring client-side das Entregas de Cosméticos: tick, render no mundo, recursos e setup.
 *
 * A classe NÃO referencia tipos do core: `CosmeticosNucleo` só é chamada após o guard de
 * presença. Os subscribers ficam inscritos mesmo sem o core; cada um testa o guard
 * primeiro e volta sem tocar no core.
 */
public final class CosmeticosCliente {
    private CosmeticosCliente() {
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Jogo {
        private Jogo() {
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // Only the END phase passes, so the core tick runs once per client tick rather than
            // twice.
            if (event.phase != TickEvent.Phase.END || !CosmeticosGanchos.core()) {
                return;
            }
            // Catching LinkageError as well lets a missing or mismatched core class switch this
            // hook off instead of ending the client.
            try {
                CosmeticosNucleo.tick(event);
            } catch (RuntimeException | LinkageError erro) {
                CosmeticosGanchos.falhou("tick", erro);
            }
        }

        @SubscribeEvent
        public static void mundo(RenderLevelStageEvent event) {
            if (!CosmeticosGanchos.core()) {
                return;
            }
            // Two stages pass, so CosmeticosNucleo.render is called twice per frame and can tell
            // them apart from the event.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                    && event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                return;
            }
            try {
                CosmeticosNucleo.render(event);
            } catch (RuntimeException | LinkageError erro) {
                CosmeticosGanchos.falhou("render", erro);
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Mods {
        private Mods() {
        }

        @SubscribeEvent
        public static void recursos(RegisterClientReloadListenersEvent event) {
            if (!CosmeticosGanchos.core()) {
                return;
            }
            try {
                CosmeticosNucleo.recursos(event);
            } catch (RuntimeException | LinkageError erro) {
                CosmeticosGanchos.falhou("recursos", erro);
            }
        }

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            if (!CosmeticosGanchos.core()) {
                return;
            }
            // The install is queued with enqueueWork, and the catch sits inside the lambda, so a
            // failure is reported when the queued work runs, not during the setup event.
            event.enqueueWork(() -> {
                try {
                    CosmeticosNucleo.instalar();
                } catch (RuntimeException | LinkageError erro) {
                    CosmeticosGanchos.falhou("setup", erro);
                }
            });
        }
    }
}
