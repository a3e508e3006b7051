package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cola no barramento do Forge: início e parada do servidor, tique, dano,
 * login/logout e comandos. Nada aqui decide regra nenhuma — só entrega o
 * evento ao {@link RanqServico}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RanqEventos {

    private RanqEventos() {}

    /**
     * Prioridade HIGHEST: a Ranqueada inicia antes de TitulosServico (HIGH) carregar o catálogo de
     * títulos, que só acrescenta os títulos de temporada e da loja com ela ativa.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void iniciou(ServerStartedEvent e) {
        try {
            RanqServico.iniciarServidor(e.getServer());
        } catch (RuntimeException | LinkageError erro) {
            // A failed start is logged and swallowed, so the server runs on without the Ranqueada.
            LogUtils.getLogger().error("[Ranqueada] não iniciou", erro);
        }
    }

    /**
     * LOW priority makes this run after the stopping handlers at default priority.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void parando(ServerStoppingEvent e) {
        RanqServico.pararServidor();
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // The tick event fires in both START and END phases; handling only END runs the service
        // once per server tick.
        if (e.phase != TickEvent.Phase.END) return;
        RanqServico.tique();
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        try {
            RanqServico.aoEntrar(sp);
        } catch (RuntimeException | LinkageError erro) {
            LogUtils.getLogger()
                    .warn("[Ranqueada] login", erro);
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        RanqServico.aoSair(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        RanqComandos.registrar(e.getDispatcher());
    }

    /** Dano confirmado entre dois jogadores, enquanto houver alguém em partida. */
    @SubscribeEvent
    public static void danoConfirmado(ChampionsDamageCommittedEvent e) {
        // Cheap early exit while no one is in a match.
        if (RanqServico.JOGADOR_EM_JOGO.isEmpty()) return;
        if (e.getAttacker() instanceof ServerPlayer a
                && e.getTarget() instanceof ServerPlayer b) {
            RanqServico.dano(a.m_20148_(), b.m_20148_(), e.getAmount());
        }
    }

    /**
     * Fora do modo exato, o dano entre jogadores vem do {@link LivingDamageEvent};
     * em modo exato quem conta é {@link #danoConfirmado}.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void danoLegado(LivingDamageEvent e) {
        if (RanqServico.JOGADOR_EM_JOGO.isEmpty()) return;
        // In exact mode danoConfirmado already counts the hit; skipping here avoids counting the
        // same hit twice.
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT) return;
        // LOWEST priority sees the amount after the other handlers. Cancelled hits, zero damage
        // and NaN are all rejected, since !(x > 0f) is also true for NaN.
        if (e.isCanceled() || !(e.getAmount() > 0f)) return;
        if (e.getEntity() instanceof ServerPlayer vitima
                && e.getSource().m_7639_() instanceof ServerPlayer atacante) {
            RanqServico.dano(atacante.m_20148_(), vitima.m_20148_(),
                    BigDecimal.valueOf(e.getAmount()));
        }
    }
}
