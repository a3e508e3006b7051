package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.sagarof.cliente.hud.RelatorioPintor;
import com.dragonminez.champions.sagarof.cliente.hud.TreinoVista;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoVista;
import com.dragonminez.client.util.KeyBinds;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * O relatório da última tentativa de um exercício do Cajado, do lado do jogo: chega com a página
 * do Cajado, fica pendente (o HUD mostra o lembrete) até o jogador voltar a treinar, até a saga
 * trocá-lo por um vazio ou até {@link #VALE_MS} passar.
 */
@OnlyIn(Dist.CLIENT)
public final class RelatorioJogo {

    /** Quanto um relatório fica lembrado sem o jogador voltar a treinar. */
    static final long VALE_MS = 120_000L;

    private static CajadoVista.Relatorio pendente;
    private static long chegouMs;
    /** Relógio de parede quando chegou, para o tempo de espera até tentar de novo. */
    private static long chegouEpochMs;

    private RelatorioJogo() {
    }

    /** Um relatório novo chegou na página do Cajado. */
    static void chegou() {
        CajadoVista.Relatorio r = SagaUiCliente.ESTADO.cajado().relatorio();
        if (r == null || r.vazio()) return;
        pendente = r;
        chegouMs = SagaUiCliente.agora();
        chegouEpochMs = System.currentTimeMillis();
    }

    /** Há relatório a lembrar? */
    static boolean pendente() {
        return pendente != null;
    }

    /** O jogador está treinando de novo: o relatório já não precisa de lembrete. */
    static void viu(TreinoVista treino) {
        if (treino != null && treino.emCurso()) pendente = null;
    }

    /** A cada tique: vence o lembrete antigo e larga o que a saga apagou. */
    static void tique() {
        if (pendente == null) return;
        CajadoVista.Relatorio atual = SagaUiCliente.ESTADO.cajado().relatorio();
        if (atual == null || atual.vazio() || SagaUiCliente.agora() - chegouMs > VALE_MS) pendente = null;
    }

    static void limpar() {
        pendente = null;
        chegouMs = 0L;
        chegouEpochMs = 0L;
    }

    /** O que o painel e o lembrete mostram; null sem relatório pendente. */
    static RelatorioPintor.Estado estado(boolean ocupado) {
        CajadoVista.Relatorio r = pendente;
        if (r == null) return null;
        TextosJogo t = TextosJogo.JOGO;
        long agora = System.currentTimeMillis();
        // The wait runs from the report's arrival to its retry time, at least 1 ms.
        long espera = Math.max(1L, r.deNovoEm() - chegouEpochMs);
        return new RelatorioPintor.Estado(r, t.t("cajado.relatorio.titulo"),
                r.condicao(), r.quebra(), r.dica(), r.onde(), agora, espera, ocupado);
    }

    /** Nome da tecla que abre o menu (onde fica o Cajado); "" se não der para ler. */
    static String tecla() {
        try {
            return KeyBinds.STATS_MENU.m_90863_().getString();
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }
}
