package com.dragonminez.champions.sintonia.servidor;

import com.dragonminez.champions.salas.SalasApi;
import com.dragonminez.champions.sintonia.apresentacao.Roteiro;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * A ponte da Sintonia com as Salas: traduz a {@code sala} do roteiro para
 * o molde registrado (prefixo {@code sintonia_}) e conduz a ida e a volta.
 * Blindada: se as Salas falharem, a Sintonia roda no mundo aberto.
 */
final class SintoniaSala {
    private SintoniaSala() {
    }

    /** O molde desta lição: sala do roteiro com o prefixo {@code sintonia_}. */
    static String salaDe(String licao) {
        // Roteiro failures are ignored. A null or blank sala falls back to espelho for the prova
        // and branca for lessons, so a prova with no sala gives sintonia_espelho.
        String sala = "";
        try {
            sala = SintoniaApresentacao.roteiro().sala(licao);
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (sala == null || sala.isBlank()) {
            sala = "prova".equals(licao) ? "espelho" : "branca";
        }
        return "sintonia_" + sala;
    }

    /**
     * Leva o jogador à sala da lição. Devolve a chave da recusa ou
     * {@code null} quando a lição pode seguir.
     */
    static String levar(ServerPlayer jogador, String licao) {
        // null means the lesson may go on. With no player, or with Salas off, it always does.
        if (jogador == null || !SalasApi.ativo()) {
            return null;
        }
        // The last argument reports whether the player is still in a Sintonia session.
        SalasApi.Pedido pedido = SalasApi.levar(jogador, salaDe(licao),
                "sintonia:" + licao, null, () -> SintoniaServico.emSessao(jogador));
        switch (pedido.resultado()) {
            case RECUSADO -> {
                // Refusal keys returned from here live under salas.recusa.
                return "salas.recusa." + pedido.motivo();
            }
            case PREPARANDO -> {
                // Sala não imediata: encerra o pedido e a lição segue no mundo aberto.
                if (pedido.sala() != null) {
                    pedido.sala().encerrar(0L, "sintonia_sem_espera");
                }
                LogUtils.getLogger().warn("[V15-S sintonia] a sala {} não é imediata"
                        + " (palco de arena?): a lição segue no mundo aberto", salaDe(licao));
                return null;
            }
            case MUNDO -> {
                // The salas.aviso.mundo notice is skipped when Salas is off or there is no room
                // for this mold.
                if (!"desligado".equals(pedido.motivo())
                        && !"sem_sala".equals(pedido.motivo())) {
                    jogador.m_5661_(
                            Component.m_237115_("salas.aviso.mundo"), true);
                }
                return null;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Devolve o jogador ao mundo, somando ao atraso o tempo da deixa de
     * encerramento quando pedido.
     */
    static void voltar(ServerPlayer jogador, SessaoSintonia s, boolean comDeixa) {
        // Acts only when the player is currently in a room.
        if (jogador == null || s == null || SalasApi.salaDe(jogador.m_20148_()).isEmpty()) {
            return;
        }
        long atrasoMs = 0L;
        if (comDeixa) {
            try {
                Roteiro.Deixa d = SintoniaApresentacao.roteiro()
                        .deixa(s.id, s.sucesso() ? "sucesso" : "falha");
                if (d != null) {
                    // The cue length plus 600 ms, with the fraction truncated: a 2.5 s cue gives
                    // 2500 + 600 = 3100 ms. Without a cue, or on a roteiro failure, the delay
                    // stays 0.
                    atrasoMs = (long) (d.dur() * 1000f) + 600L;
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        SalasApi.devolver(jogador, atrasoMs);
    }
}
