package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.dragonminez.champions.sintonia.cajado.Capricho;
import com.dragonminez.champions.sintonia.cajado.medida.CaprichoEfeitos;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Consulta os efeitos do capricho ativo na sessao do cajado de cada jogador.
 */
public final class CajadoRegras {

    private CajadoRegras() {}

    /**
     * Caprichos cujo efeito esta honrado; comeca com os que a propria sessao entrega
     * ({@link CaprichoEfeitos#DA_SESSAO}).
     */
    private static final Set<Capricho> HONRADOS = EnumSet.copyOf(CaprichoEfeitos.DA_SESSAO);

    /** Marca um capricho como honrado. */
    public static void honrar(Capricho capricho) {
        if (capricho != null) {
            // Null is ignored and never stored.
            synchronized (HONRADOS) {
                HONRADOS.add(capricho);
            }
        }
    }

    /** Volta a honrar so os caprichos entregues pela sessao. */
    public static void soOsDaSessao() {
        synchronized (HONRADOS) {
            // Clear and refill happen under one lock, so readers never see the set empty.
            HONRADOS.clear();
            HONRADOS.addAll(CaprichoEfeitos.DA_SESSAO);
        }
    }

    /** O capricho esta honrado? */
    public static boolean honrado(Capricho capricho) {
        if (capricho == null) {
            return false;
        }
        // os que dependem da troca valem quando ela esta instalada...
        if (CaprichoEfeitos.PRECISAM_TROCA.contains(capricho) && Patamar2Portas.trocaInstalada()) {
            return true;
        }
        // ...os demais so se registrados como honrados.
        synchronized (HONRADOS) {
            return HONRADOS.contains(capricho);
        }
    }

    /** Filtra so os caprichos honrados. */
    public static List<Capricho> honrados(List<Capricho> disponiveis) {
        List<Capricho> honrados = new ArrayList<>();
        for (Capricho capricho : disponiveis) {
            if (honrado(capricho)) {
                honrados.add(capricho);
            }
        }
        return honrados;
    }

    /** O capricho ativo do jogador - null fora da sessao. */
    public static Capricho ativo(UUID jogador) {
        // A null player or no session yields null. Every query below then answers as if no
        // capricho were active.
        SessaoCajado sessao = jogador == null ? null : CajadoServico.SESSOES.get(jogador);
        return sessao == null ? null : sessao.capricho;
    }

    /** Fator de dreno do capricho ativo. */
    public static double fatorDreno(UUID jogador) {
        return CaprichoEfeitos.fatorDreno(ativo(jogador));
    }

    /** O toque de dominio fica bloqueado com SEM_TALHERES. */
    public static boolean domToqueBloqueado(UUID jogador) {
        return ativo(jogador) == Capricho.SEM_TALHERES;
    }

    /** A habilidade esta liberada? */
    public static boolean habilidadeLiberada(UUID jogador, int habilidadeId) {
        // Without PRATO_UNICO, every ability id is allowed.
        if (ativo(jogador) != Capricho.PRATO_UNICO) {
            return true;
        }
        return habilidadeId == 1; // com PRATO_UNICO so a habilidade 1 fica liberada
    }

    /** O painel fica oculto com BILLS_DE_OLHO. */
    public static boolean painelOculto(UUID jogador) {
        return ativo(jogador) == Capricho.BILLS_DE_OLHO;
    }

    /** Fator de queda do recurso do capricho ativo. */
    public static double fatorQuedaRecurso(UUID jogador) {
        return CaprichoEfeitos.fatorQuedaRecurso(ativo(jogador));
    }

    /** Com MESA_POSTA o recurso comeca cheio ao entrar. */
    public static boolean recursoCheioAoEntrar(UUID jogador) {
        return ativo(jogador) == Capricho.MESA_POSTA;
    }

    /** Fator da defesa perfeita do capricho ativo. */
    public static double fatorDefesaPerfeita(UUID jogador) {
        return CaprichoEfeitos.fatorDefesaPerfeita(ativo(jogador));
    }
}
