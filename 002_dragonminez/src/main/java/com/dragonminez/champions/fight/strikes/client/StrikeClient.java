package com.dragonminez.champions.fight.strikes.client;

import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.strikes.StrikeRules;
import com.dragonminez.champions.fight.strikes.StrikeTimelines;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * CAMADA do SISTEMA DE GOLPES no cliente. As mecânicas puras moram em
 * {@link StrikeTimelines}/{@link StrikeRules}. Registra o arquivo de golpes animado
 * ({@code golpes.animation.json}), mantém o rastreador de combo por entidade e toca o golpe
 * escolhido no {@link FightAnimator}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class StrikeClient {

    private StrikeClient() {
    }

    // Registra o arquivo de animações dos golpes no setup do cliente.
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork defers registration to the main thread instead of the parallel setup
            // thread.
            event.enqueueWork(() -> FightAnimator.registerAnimations(ANIMACOES));
        }
    }

    /** Dono registrado na camada do golpe de cada entidade. */
    private record Dono(int id) {
    }

    /** Arquivo de animações dos golpes. */
    public static final ResourceLocation ANIMACOES =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/golpes.animation.json");

    /** Camada do animador em que os golpes tocam. */
    public static final int CAMADA = StrikeTimelines.PRIORIDADE;

    /** Rastreador de combo por entidade. */
    private static final Map<Integer, StrikeRules.State> ESTADOS = new HashMap<>();

    /**
     * Golpe INTERROMPIDO: corta e para o golpe em andamento e zera o combo da entidade.
     */
    public static void interrupted(int entityId) {
        Dono dono = new Dono(entityId);
        float tick = FightClock.tick();
        // Cut and stop both use the same tick, so the running strike ends immediately.
        FightAnimator.cut(entityId, dono, tick);
        FightAnimator.stop(entityId, dono, tick);
        // With no entry, the next melee starts from State.START.
        ESTADOS.remove(entityId);
    }

    /** Dispara o golpe escolhido (corta o anterior, toca a variante na velocidade e agenda o fim escalado). */
    public static void melee(net.minecraft.client.player.AbstractClientPlayer player, String clip,
                             boolean offhand, float speed) {
        if (player == null) return;
        int entityId = player.m_19879_();
        // Durante o Super Dash o golpe não toca.
        try {
            // Any runtime failure in the Super Dash check is ignored and the strike proceeds.
            if (com.dragonminez.champions.client.SuperDashClientState.isActive(entityId)) return;
        } catch (RuntimeException e) {
            // estado do Super Dash indisponível: segue com o golpe
        }
        // offhand decides which hand's stack must be empty.
        boolean vazia = (offhand ? player.m_21206_() : player.m_21205_()).m_41619_();
        // "no ar" = fora do chão, fora d'água e sem veículo.
        boolean ar = !player.m_20096_() && !player.m_20069_() && !player.m_20159_();
        // The clock is truncated to whole ticks; combo windows are compared in these.
        int agora = (int) FightClock.tick();
        // Só com a mão vazia o ataque vira golpe; com item, o clipe vazio zera o combo.
        com.dragonminez.champions.fight.strikes.StrikeRules.Pick escolhido =
                com.dragonminez.champions.fight.strikes.StrikeRules.next(
                        ESTADOS.getOrDefault(entityId, com.dragonminez.champions.fight.strikes.StrikeRules.State.START),
                        vazia ? clip : "", agora, ar, speed);
        // The tracker is saved before the checks below, so the combo advances even when nothing is
        // played, such as in first person.
        ESTADOS.put(entityId, escolhido.next());
        if (escolhido.variant() == null) return; // não virou golpe
        // Em primeira pessoa o próprio jogador não anima o corpo.
        Minecraft mc = Minecraft.m_91087_();
        if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return;
        // Velocidade do clipe com piso de 0,15; o fim do golpe é escalado junto.
        float vel = Math.max(0.15f, speed);
        float inicio = agora; // tick inteiro do disparo
        Dono dono = new Dono(entityId);
        // Cutting first keeps the previous strike of this owner from overlapping the new one.
        FightAnimator.cut(entityId, dono, inicio); // corta o golpe anterior
        FightAnimator.play(entityId, dono, CAMADA, inicio,
                FightAnimator.hold(escolhido.variant(), 0).faster(vel).withAdditive());
        FightAnimator.stop(entityId, dono,
                inicio + com.dragonminez.champions.fight.strikes.StrikeRules.end(vel));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, and an empty map needs no cleanup.
        if (event.phase != TickEvent.Phase.END || ESTADOS.isEmpty()) return;
        // Sem mundo → o rastreador morre junto: estado velho não pode vazar pra outra sessão.
        var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (level == null) {
            ESTADOS.clear();
            return;
        }
        // A cada 200 ticks descarta o estado de entidades que sumiram do mundo.
        if (FightClock.tick() % 200L != 0L) return;
        // An id is dropped when the level lookup returns null for it.
        ESTADOS.keySet().removeIf(id -> level.m_6815_(id) == null);
    }

    @SubscribeEvent
    public static void onLogout(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids from the old connection must not carry over into the next one.
        ESTADOS.clear();
    }
}
