/*
 * Stateless rules that place a player in the Selo progression. Lesson ids encode a selo and a
 * grade. licao and prova classify a lesson or the final trial into an Estado, with a number or a
 * wait time. ajuda turns failures into a help amount, and proximaFalta picks the next missing
 * step. Everything is read from SintoniaEstado and config; nothing is written.
 */
package com.dragonminez.champions.sintonia.logica;

import java.util.function.IntPredicate;

public final class Progressao {

    private Progressao() {
    }

    public enum Estado {
        FEITA, ABERTA, ESPERA, TRAVADA_HISTORIA, TRAVADA_GRAU, TRAVADA_MARCA, DESLIGADA
    }

    /**
     * numero carries the required grade, mark count or saga, depending on the state. esperaMs is
     * the wait remaining for ESPERA, and only ABERTA is playable.
     */
    public record Situacao(Estado estado, int numero, long esperaMs) {
        public boolean jogavel() {
            return estado == Estado.ABERTA;
        }
    }

    /**
     * SENTIR at grade 2 gives "sentir_2". seloDe and grauDe split the id at the last underscore.
     */
    public static String idLicao(Selo selo, int grau) {
        return selo.id + "_" + grau;
    }


    public static Selo seloDe(String licaoId) {
        if (licaoId == null) {
            return null;
        }
        // u <= 0 rejects ids that have no underscore or that start with one.
        int u = licaoId.lastIndexOf('_');
        return u <= 0 ? null : Selo.porId(licaoId.substring(0, u));
    }

    public static int grauDe(String licaoId) {
        // A null id, a trailing underscore or a non-numeric suffix throws, and each case gives 0.
        try {
            return Integer.parseInt(licaoId.substring(licaoId.lastIndexOf('_') + 1));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static double tetoBarra(SintoniaEstado estado, Selo selo, String raca, SintoniaConfig config) {
        return estado.grau(selo, raca) * config.dominio.pontosPorMarca;
    }

    /**
     * Checks run in order: disabled, already reached, more than one grade behind, too few marks
     * from grade 2 upward, saga gate, then cooldown. A target of grade 3 with grade 2 and 1 mark
     * gives TRAVADA_MARCA 2.
     */
    public static Situacao licao(SintoniaEstado estado, Selo selo, int grauAlvo, String raca,
                                  IntPredicate sagaFeita,
                                  SintoniaConfig config, long agora) {
        if (config == null || !config.ativo) {
            return new Situacao(Estado.DESLIGADA, 0, 0L);
        }
        String id = idLicao(selo, grauAlvo);
        if (estado.grau(selo, raca) >= grauAlvo) {
            return new Situacao(Estado.FEITA, 0, 0L);
        }
        if (estado.grau(selo, raca) < grauAlvo - 1) {
            return new Situacao(Estado.TRAVADA_GRAU, grauAlvo - 1, 0L);
        }
        if (grauAlvo >= 2 && estado.marcas(selo, config) < grauAlvo - 1) {
            return new Situacao(Estado.TRAVADA_MARCA, grauAlvo - 1, 0L);
        }
        SintoniaConfig.LicaoNumeros ln = config.licao(id);
        int sagaExigida = ln == null ? 0 : ln.abreMissao;
        // The saga gate is skipped when the lesson was already won, for SUSTENTAR grade 3 once
        // sustentar3 is non-empty, or when abrirSemSaga is set.
        boolean provaEscolhida = (estado.licaoVencida(id)
                || (selo == Selo.SUSTENTAR && grauAlvo == 3 && !estado.sustentar3.isEmpty()));
        if (sagaExigida > 0 && !config.licoes.abrirSemSaga && !provaEscolhida
                && (sagaFeita == null || !sagaFeita.test(sagaExigida))) {
            return new Situacao(Estado.TRAVADA_HISTORIA, sagaExigida, 0L);
        }
        SintoniaEstado.Contagem c = estado.licoes.get(id);
        if (c != null && c.esperaAte > agora) {
            return new Situacao(Estado.ESPERA, 0, c.esperaAte - agora);
        }
        return new Situacao(Estado.ABERTA, 0, 0L);
    }

    /**
     * Every Selo needs at least grade 3 and 3 marks.
     */
    public static boolean nove(SintoniaEstado estado, String raca, SintoniaConfig config) {
        for (Selo selo : Selo.values()) {
            if (estado.grau(selo, raca) < 3 || estado.marcas(selo, config) < 3) {
                return false;
            }
        }
        return true;
    }


    /**
     * A won trial is reported as FEITA before the grade requirement is checked; a cooldown is
     * reported only after that requirement is met.
     */
    public static Situacao prova(SintoniaEstado estado, String raca, SintoniaConfig config, long agora) {
        if (config == null || !config.ativo) {
            return new Situacao(Estado.DESLIGADA, 0, 0L);
        }
        if (estado.prova.vencida) {
            return new Situacao(Estado.FEITA, 0, 0L);
        }
        if (!nove(estado, raca, config)) {
            return new Situacao(Estado.TRAVADA_GRAU, 0, 0L);
        }
        if (estado.prova.esperaAte > agora) {
            return new Situacao(Estado.ESPERA, 0, estado.prova.esperaAte - agora);
        }
        return new Situacao(Estado.ABERTA, 0, 0L);
    }

    public static boolean provaValida(SintoniaEstado estado, String raca) {
        return estado.prova.vencida && estado.grau(Selo.SUSTENTAR, raca) >= 3;
    }


    /**
     * With ajudaAposFalhas 3, ajudaACada 2, ajudaPasso 0.1 and ajudaMax 0.3: 3 or 4 failures give
     * 0.1, 5 gives 0.2, and 9 gives 0.4, capped at 0.3.
     */
    public static double ajuda(int falhas, SintoniaConfig config) {
        SintoniaConfig.Licoes l = config.licoes;
        if (falhas < l.ajudaAposFalhas) {
            return 0.0;
        }
        int degraus = 1 + (falhas - l.ajudaAposFalhas) / l.ajudaACada;
        return Math.min(l.ajudaMax, l.ajudaPasso * degraus);
    }

    public enum TipoFalta {NENHUMA, GRAU, MARCA, PROVA, RITO}

    public record Falta(TipoFalta tipo, Selo selo, int numero) {
        public static final Falta NENHUMA = new Falta(TipoFalta.NENHUMA, null, 0);
    }

    /**
     * Picks the unfinished Selo with the lowest grade plus marks, taking the earliest in enum
     * order on ties. Within it, the grade comes next if it is 0 or the marks have caught up;
     * otherwise the next mark, capped at 3. g=2, m=1 gives MARCA 2; g=2, m=2 gives GRAU 3.
     */
    public static Falta proximaFalta(SintoniaEstado estado, String raca, boolean masteryAtivo,
                                     SintoniaConfig config) {
        if (masteryAtivo) {
            return Falta.NENHUMA;
        }
        Selo menor = null;
        int menorTotal = Integer.MAX_VALUE;
        for (Selo s : Selo.values()) {
            int g = estado.grau(s, raca), m = estado.marcas(s, config);
            if (g >= 3 && m >= 3) {
                continue;
            }
            int total = g + m;
            if (total < menorTotal) {
                menorTotal = total;
                menor = s;
            }
        }
        if (menor != null) {
            int g = estado.grau(menor, raca), m = estado.marcas(menor, config);
            // trilho do selo: primeiro o grau, depois as barras
            if (g < 3 && (g == 0 || m >= g)) {
                return new Falta(TipoFalta.GRAU, menor, g + 1);
            }
            return new Falta(TipoFalta.MARCA, menor, Math.min(3, m + 1));
        }
        // trilho dos selos encerrado: falta a prova de domínio
        if (!provaValida(estado, raca) && !estado.prova.vencida) {
            return new Falta(TipoFalta.PROVA, null, 0);
        }
        // tudo feito: resta o rito
        return new Falta(TipoFalta.RITO, null, 0);
    }
}
