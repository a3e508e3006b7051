package com.dragonminez.champions.ambiente.comum;

/**
 * Calculos da placa de contagem do Amanhecer: decisao por tick, tema do
 * cronometro, curvas de animacao e badaladas.
 *
 * <p>Pura (sem Minecraft).
 */
public final class AmanhecerPlacaCalc {

    private AmanhecerPlacaCalc() {
    }

    /** Tema base do Amanhecer. */
    public static final String TEMA = "amanhecer";
    /** Temas das fases finais da contagem (ver {@link #tema}). */
    public static final String TEMA_CONVOCACAO = "amanhecer_convocacao";
    public static final String TEMA_CHAMADO = "amanhecer_chamado";
    /** Tema mostrado quando o Amanhecer foi adiado ou cancelado. */
    public static final String TEMA_ADIADO = "amanhecer_adiado";

    /** Segundos de entrega da placa do Amanhecer. */
    public static final double ENTREGA_S = 60.0;

    /** Fim da rachadura/dial (t em segundos). */
    public static final double DIAL_FIM_T = 57.2;

    /** t em que a ULTIMA badalada do Amanhecer apaga a cabeca viva
        (12a do BADALADAS). */
    public static final double ULTIMA_BADALADA_T = 56.842;

    /** Instantes (t, em segundos) das 12 badaladas do Amanhecer, em ordem. */
    public static final double[] BADALADAS = {
            22.105, 25.263, 28.421, 31.579, 34.737, 37.895,
            41.053, 44.211, 47.368, 50.526, 53.684, 56.842
    };

    /** O que a placa mostra: nada, contagem ao vivo ou o tema adiado. */
    public enum Tipo { NADA, CONTAGEM, ADIADO }

    /** Resultado da decisao por tick: mostrar nada, plantar cronometro ao vivo
        ou soltar o shader adiado. alvoMs = instante alvo absoluto (so contagem). */
    public record Decisao(Tipo tipo, long alvoMs) {
        public static final Decisao NADA = new Decisao(Tipo.NADA, 0L);
    }

    /**
     * Decide o que o hud da placa desenha neste tick.
     *
     * @param etapa        etapa atual
     * @param t0           instante absoluto agendado pro Amanhecer (ms, ou 0)
     * @param agendadoPor  quem agendou; "cancelado" mostra o tema adiado sem cronometro
     * @param anunciada    instante anunciado (ms, ou 0)
     * @param adiadoMaxMs  janela apos o anuncio vencido em que o adiado ainda aparece
     * @param agora        instante atual (ms)
     * @param concluido    cerimonia ja concluida: nada e mostrado
     */
    public static Decisao decidir(String etapa, long t0, String agendadoPor, long anunciada,
                                  long adiadoMaxMs, long agora, boolean concluido) {
        // Concluido ou no epilogo: nada do Amanhecer volta para a placa.
        if (concluido || "EPILOGO".equals(etapa)) {
            return Decisao.NADA;
        }

        // Pre-show: a contagem segue o instante anunciado pelo servidor.
        boolean preShow = etapa == null || etapa.isEmpty()
                || "NENHUMA".equals(etapa) || "PRONTO".equals(etapa);
        if (preShow) {
            // Cancelling is checked before the announced instant, so it shows ADIADO even with
            // anunciada 0 and has no time limit.
            if ("cancelado".equals(agendadoPor)) {
                return new Decisao(Tipo.ADIADO, 0L);
            }
            if (anunciada <= 0) {
                return Decisao.NADA;
            }
            // Antes do anuncio: contagem; depois dele, adiado so ate vencer a janela.
            if (agora < anunciada) {
                return new Decisao(Tipo.CONTAGEM, anunciada);
            }
            // For example, with anunciada 1000 and adiadoMaxMs 5000, ADIADO shows for agora
            // 1000..5999 and nothing shows from 6000.
            return agora < anunciada + adiadoMaxMs
                    ? new Decisao(Tipo.ADIADO, 0L)
                    : Decisao.NADA;
        }
        // Outside pre-show the placa only counts down while t0 is set and still ahead. A t0 of 0
        // or one already passed shows nothing, and ADIADO never appears here.
        return t0 > 0 && agora < t0 ? new Decisao(Tipo.CONTAGEM, t0) : Decisao.NADA;
    }

    /**
     * Tema do cronometro conforme o restante: {@link #TEMA_CHAMADO} ate puxarS,
     * {@link #TEMA_CONVOCACAO} ate convocacaoS, senao {@link #TEMA}.
     */
    public static String tema(long restanteMs, int convocacaoS, int puxarS) {
        // Chamado is tested first. With convocacaoS 60 and puxarS 10, 10000ms gives chamado and
        // 10001..60000ms gives convocacao. If puxarS >= convocacaoS, convocacao never shows.
        if (restanteMs <= puxarS * 1000L) return TEMA_CHAMADO;
        if (restanteMs <= convocacaoS * 1000L) return TEMA_CONVOCACAO;
        return TEMA;
    }

    /** True quando o tema pertence ao Amanhecer. */
    public static boolean dele(String tema) {
        // This is a prefix match, so the convocacao, chamado and adiado themes also count as the
        // Amanhecer's.
        return tema != null && tema.startsWith("amanhecer");
    }

    // ---- Animacao ----

    /** smoothstep (clamp + 3u2-2u3). */
    static float ss(float a, float b, float x) {
        // With b < a the curve runs backwards, rising as x falls. raios relies on this.
        float u = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return u * u * (3f - 2f * u);
    }

    /** Nascer da natureza em escala logaritmica do restante (em horas):
        0 com ~336h ou mais restando, 1 no zero. */
    public static float nascer(long restanteMs) {
        double horas = Math.max(0L, restanteMs) / 3600000.0;
        // At 336h, log10(337)/log10(337) = 1, so t = 0. At 0h, t = 1. Above 336h t goes negative
        // and ss clamps it to 0.
        double t = 1.0 - Math.log10(horas + 1.0) / Math.log10(337.0);
        return ss(0f, 1f, (float) t);
    }

    /** Intensidade dos raios: sobe ate 0.42 entre 1h e 5min, e mais 0.30
        entre 5min e 1min. */
    public static float raios(long restanteMs) {
        float r = (float) restanteMs;
        // For example, at 5min remaining the result is 0.42 + 0 = 0.42. From 1min down it stays at
        // the maximum of 0.72.
        return ss(3600000f, 300000f, r) * 0.42f + ss(300000f, 60000f, r) * 0.30f;
    }

    /** True nos dez segundos antes da entrega (restante em (entregaS, entregaS + 10s]). */
    public static boolean ultimosDez(long restanteMs, double entregaS) {
        double inicioMs = entregaS * 1000.0;
        // For example, with entregaS 60 this is true for restante in (60000, 70000]ms.
        double fimMs = (entregaS + 10.0) * 1000.0;
        return restanteMs > inicioMs && restanteMs <= fimMs;
    }

    /** Cabecas ainda vivas no t dado: 12 menos as badaladas ja tocadas. */
    public static int vivas(double tAbertura) {
        int n = BADALADAS.length;
        // The >= makes a chime count at its exact instant. For example, vivas(22.105) = 11 and
        // vivas(30) = 9.
        for (double b : BADALADAS) if (tAbertura >= b) n--;
        return n;
    }

    /** t da badalada que apaga a cabeca da hora dada (1..12, contando do fim). */
    public static double apagaEm(int hora) {
        // hora 1 gives the last chime (56.842) and hora 12 gives the first (22.105). Values
        // outside 1..12 index outside the array.
        return BADALADAS[BADALADAS.length - hora];
    }

}
