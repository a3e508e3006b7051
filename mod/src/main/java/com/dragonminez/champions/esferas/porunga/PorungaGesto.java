package com.dragonminez.champions.esferas.porunga;

import com.dragonminez.champions.fight.client.FightAnimator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Gesto do jogador durante a invocação do Porunga.
 */
public final class PorungaGesto {

    /** Nome do clipe do gesto. */
    public static final String CLIPE = "porunga.chamado";

    public static final ResourceLocation ARQUIVO = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/porunga_gesto.animation.json");

    private PorungaGesto() {}

    /** Tempo do gesto em ticks enquanto o jogador está na cena; NaN fora dela. */
    public static double relogio(Entity e) {
        // Only a player with a gesture in the current scene has a clock.
        if (e instanceof Player pl && PorungaCena.gesto(pl) != null) {
            double t = PorungaCena.ritualSeconds();
            // A negative ritual time means the clock has not started; at 20 ticks per second, 1.5
            // s becomes 30 ticks.
            return t < 0.0 ? Double.NaN : t * 20.0; // segundos em ticks
        }
        return Double.NaN;
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void aoSetup(FMLClientSetupEvent event) {
            // Registra a animação do gesto no cliente.
            event.enqueueWork(() -> FightAnimator.registerAnimations(ARQUIVO));
        }
    }
}
