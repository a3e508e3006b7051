/*
 * Computes the edits (inicio, fim, contagem as epoch-ms values) to apply to three keyed time
 * windows from the real state of a show. edicoes reads the stage and T0 from NsShowReal and takes
 * the live-window span from the current AO_VIVO window or a default. It then derives an end for
 * the show entry, a start and end for the live entry, and a start for the event entry, so that
 * each follows the one before. Only keys present in the input get an entry in the result.
 */
package com.dragonminez.champions.natal.show.comum;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NsNovidadesCalc {

    public static final String SHOW = "natal-show";

    public static final String AO_VIVO = "natal-ao-vivo";

    public static final String EVENTO = "natal-evento";

    /**
     * Default live-window length, 1_800_000 ms (thirty minutes), used when the current AO_VIVO
     * window has no finite positive span.
     */
    public static final long AO_VIVO_PADRAO_MS = 1_800_000L;

    /**
     * Minimum live-window length while the show is live: 12 × 3_600_000 ms, which is twelve hours.
     */
    public static final long AO_VIVO_ABERTO_MS = 12L * 3_600_000L;

    private NsNovidadesCalc() {}

    /**
     * Epoch-ms bounds; below, Long.MIN_VALUE as inicio and Long.MAX_VALUE as fim are treated as
     * unbounded.
     */
    public record Janela(long inicio, long fim, long contagem) {}

    public static Map<String, Map<String, Long>> edicoes(Map<String, Janela> atuais,
                                                         NsShowReal real, long agoraMs) {
        Map<String, Map<String, Long>> alvo = new LinkedHashMap<>();
        // An empty map means no edits: missing input, no schedule or a non-positive T0.
        if (atuais == null || real == null || real.etapa() == NsShowReal.Etapa.SEM_AGENDA
                || real.t0Ms() <= 0) {

            return alvo;
        }

        long t0  = real.t0Ms();
        Janela onda    = atuais.get(AO_VIVO);
        Janela evento  = atuais.get(EVENTO);
        // Span of the current live window when both ends are finite and fim > inicio, e.g.
        // 1000..4000 gives 3000; otherwise the thirty-minute default.
        long duracao = (onda != null && onda.inicio() != Long.MIN_VALUE
                && onda.fim() != Long.MAX_VALUE && onda.fim() > onda.inicio())
                ? (onda.fim() - onda.inicio()) : AO_VIVO_PADRAO_MS;

        long fimShow;
        long inicioOnda;
        long fimOnda;
        switch (real.etapa()) {
            case AO_VIVO -> {

                fimShow    = t0;
                inicioOnda = t0;
                // While live, the window starts at T0 and lasts at least twelve hours, so a 3000
                // ms span becomes 43_200_000 ms.
                fimOnda    = t0 + Math.max(duracao, AO_VIVO_ABERTO_MS);
            }
            case AGENDADO -> {

                fimShow    = t0;
                inicioOnda = t0;
                fimOnda    = t0 + duracao;
            }
            default -> {

                // For a finished show, uses the real end, or T0 when none was saved. The show ends
                // at the earlier of the two, and the live window runs to the real end, starting no
                // later than 1 ms before it.
                long fim = real.fimMs() > 0 ? real.fimMs() : t0;
                fimShow    = Math.min(t0, fim);

                inicioOnda = Math.min(t0, fim - 1);
                fimOnda    = fim;
            }
        }

        if (atuais.containsKey(SHOW)) {
            Map<String, Long> f = new LinkedHashMap<>();
            f.put("contagem", t0);
            f.put("fim", fimShow);
            Janela atualShow = atuais.get(SHOW);
            // If the current show window starts at or after its new end, its start is pulled to
            // fimShow - 1 so the window stays non-empty; an unbounded start is left alone.
            if (atualShow.inicio() != Long.MIN_VALUE && atualShow.inicio() >= fimShow) {

                f.put("inicio", fimShow - 1);
            }
            alvo.put(SHOW, f);
        }

        if (onda != null) {
            Map<String, Long> f = new LinkedHashMap<>();
            f.put("inicio", inicioOnda);
            // Guarantees fim exceeds inicio by at least 1 ms.
            long fimO = Math.max(fimOnda, inicioOnda + 1);
            f.put("fim", fimO);
            alvo.put(AO_VIVO, f);
        }

        if (evento != null) {
            Map<String, Long> f = new LinkedHashMap<>();
            // The event starts where the live window ends, but before its own finite end; a live
            // end of 5000 with an event end of 4000 gives 3999.
            long inicioE = Math.max(fimOnda, inicioOnda + 1);
            if (evento.fim() != Long.MAX_VALUE) {

                inicioE = Math.min(inicioE, evento.fim() - 1);
            }
            f.put("inicio", inicioE);
            alvo.put(EVENTO, f);
        }

        return alvo;
    }
}
