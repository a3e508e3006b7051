package com.dragonminez.champions.dragon.invocacao;

/**
 * Quanto custa a invocação: tempos acumulados por passo e contagens de
 * desenho, resumidos num {@link Quadro}.
 */
public final class InvocacaoMedidor {

    /** Nanosegundos por passo, acumulados desde o último fecho. */
    static long ceu, mundo, corpo, fx, particulas;

    private InvocacaoMedidor() {}

    /** Tempos por passo e contagens de um quadro fechado. */
    public record Quadro(float t, long ceuNs, long mundoNs, long corpoNs, long fxNs, long particulasNs,
                         int quadsCapturados, int quadsLuz, int quadsLascas, int quadsTextura, int quadsFx,
                         int tufos, int particulasVivas, int particulasDesenhadas) {

        /**
         * This is the sum of the five step times only. The draw counts are not part of it.
         */
        public long totalNs() { return ceuNs + mundoNs + corpoNs + fxNs + particulasNs; }
    }

    /** O último quadro fechado; volátil para poder ser lido noutra thread. */
    public static volatile Quadro ultimo;

    /** Fecha o quadro {@code t}: guarda o resumo em {@link #ultimo} e zera os acumulados. */
    static void fechar(float t) {
        // The counts are copied from the other classes as they stand at this moment. Only the five
        // time accumulators are zeroed here.
        ultimo = new Quadro(t, ceu, mundo, corpo, fx, particulas,
            InvocacaoCorpo.quadsCapturados, InvocacaoCorpo.quadsLuz, InvocacaoCorpo.quadsLascas, InvocacaoCorpo.quadsTextura,
            InvocacaoFx.quadsFx, InvocacaoCeu.tufosDesenhados,
            InvocacaoParticulas.vivas(), InvocacaoParticulas.desenhadas);

        particulas = 0;
        fx = 0;
        corpo = 0;
        mundo = 0;
        ceu = 0;
    }
}
