package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.api.cajado.CajadoEvent;
import com.dragonminez.champions.avisos.Avisos;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A borda dos eventos da Árvore: aqui o Forge do servidor aperta os botões do serviço, e mais
 * nada. Cada subscritor tem uma guarda no topo: com a Árvore desligada, nada acontece.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArvoreEventos {

    /** O id de inscrição nos Avisos do Cajado. */
    public static final String INSCRICAO = "sf11.arvore";

    private ArvoreEventos() {}

    /** O tique do servidor. */
    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // Only the END phase is handled, so the service runs once per server tick.
        if (e.phase == TickEvent.Phase.END && ArvoreDivinaServico.ligada()) {
            ArvoreDivinaServico.tique(e.getServer());
        }
    }

    /** Abre a Árvore: inscreve nos Avisos e constata o Prato Único do Cajado. */
    @SubscribeEvent
    public static void iniciou(ServerStartedEvent e) {
        if (!ArvoreDivinaServico.ligada()) return;
        String erro = Avisos.inscrever(
                INSCRICAO, "cajado.falhou,cajado.sessao.terminou",
                ArvoreDivinaServico::aviso);
        // An empty string means the subscription worked. A failure is only logged, and startup
        // goes on.
        if (!erro.isEmpty()) ArvoreDivinaServico.log("inscrição nos Avisos do Cajado falhou: " + erro);
        // Reads the server config at startup instead of on its first use.
        ArvoreConfig.servidor(); // carrega a config do servidor já na abertura
        ArvoreDivinaServico.log("Prato Único do Cajado: " + (PonteCajado.honrar() ? "honrado" : "sem a sf10"));
    }

    /** Cancela a inscrição nos Avisos e avisa o serviço da parada. */
    @SubscribeEvent
    public static void parando(ServerStoppingEvent e) {
        if (!ArvoreDivinaServico.ligada()) return;
        // The subscription is dropped before the service is told to stop, so no aviso arrives
        // while it is stopping.
        Avisos.cancelar(INSCRICAO);
        ArvoreDivinaServico.parando(e.getServer());
    }

    /** Avisa o serviço da entrada do jogador. */
    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (ArvoreDivinaServico.ligada() && e.getEntity() instanceof ServerPlayer player) {
            ArvoreDivinaServico.entrou(player);
        }
    }

    /** Avisa o serviço da saída do jogador. */
    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        if (ArvoreDivinaServico.ligada() && e.getEntity() instanceof ServerPlayer player) {
            ArvoreDivinaServico.saiu(player);
        }
    }

    /** A morte de um jogador (só se nenhum outro ouvinte a cancelou). */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morreu(LivingDeathEvent e) {
        // LOWEST priority runs after the other listeners, so a cancellation by any of them is seen
        // here.
        if (e.isCanceled()) return;
        if (ArvoreDivinaServico.ligada() && e.getEntity() instanceof ServerPlayer player) {
            ArvoreDivinaServico.morreu(player);
        }
    }

    /** O jogador entrou na sala do Cajado: marca a hora para a Demonstração e suja o estado. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cajadoIniciando(CajadoEvent.Iniciando e) {
        if (ArvoreDivinaServico.ligada() && e.jogador() != null) {
            // The entry time is wall-clock milliseconds, keyed by what m_20148_ returns.
            DemonstracaoServico.entrouNaSala(e.jogador().m_20148_(), System.currentTimeMillis());
            ArvoreDivinaServico.sujar(e.jogador());
        }
    }

    /** Um exercício concluído no Cajado. */
    @SubscribeEvent
    public static void exercicio(CajadoEvent.ExercicioConcluido e) {
        if (ArvoreDivinaServico.ligada()) ArvoreDivinaServico.exercicioConcluido(e.jogador(), e.exercicio());
    }

    /** Registra os comandos da Árvore. */
    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        // Commands are registered only if the Tree is on when this event fires.
        if (ArvoreDivinaServico.ligada()) ArvoreComando.registrar(e.getDispatcher());
    }
}
