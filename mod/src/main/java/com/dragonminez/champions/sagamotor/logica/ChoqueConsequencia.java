package com.dragonminez.champions.sagamotor.logica;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Quem sofre a consequência de uma falha de ChoqueRegras. A ação vem da
 * falha; aqui se decide a PESSOA: participou, está perto, não é espectador e
 * está vivo. Puro, testável.
 */
public final class ChoqueConsequencia {

    private ChoqueConsequencia() {}

    public enum Acao { MORTE, CAIDO, DANO, NADA }

    /** A consequência da falha: morte vence; "ninguem" anula; senão caído ou dano. */
    public static Acao acao(ChoqueRegras.Falha falha, String quem) {
        // Death is checked before quem, so "ninguem" never cancels a death.
        if (falha.morte()) return Acao.MORTE;
        // The comparison is exact and case-sensitive, and a null quem is fine.
        if ("ninguem".equals(quem)) return Acao.NADA;
        return falha.caido() ? Acao.CAIDO : Acao.DANO;
    }

    public record Alvo(UUID id, boolean participou, boolean perto, boolean espectador, boolean vivo) {}

    public record Decisao(UUID id, Acao acao) {}

    /** Todos os alvos que participaram, estão perto, não são espectadores e
     *  estão vivos recebem a mesma ação. */
    public static List<Decisao> decidir(ChoqueRegras.Falha falha, String quem, List<Alvo> alvos) {
        Acao acao = acao(falha, quem);
        List<Decisao> out = new ArrayList<>();
        // With NADA the list is empty and alvos is never read.
        if (acao == Acao.NADA) return out;
        // Output follows the order of alvos, and a repeated Alvo yields a repeated Decisao.
        for (Alvo a : alvos) {
            if (a.participou() && a.perto() && !a.espectador() && a.vivo()) {
                out.add(new Decisao(a.id(), acao));
            }
        }
        return out;
    }
}
