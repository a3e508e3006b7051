package com.dragonminez.champions.bosses.recorte;

/**
 * A coreografia dos golpes do Recorte: o golpe que o corpo está tocando, sincronizado do servidor
 * para o cliente, que toca o clipe pelo tempo desde o início.
 */
public final class RecorteCoreo {

    private RecorteCoreo() {}

    /**
     * Um golpe em curso: o clipe, quanto ele dura em segundos e a sequência que o distingue de
     * outro golpe com o mesmo clipe.
     */
    public record Estado(String clipe, double duracaoSeg, int seq) {

        /** O golpe acabou {@code seg} segundos depois do início. */
        public boolean acabou(double seg) {
            return seg >= duracaoSeg;
        }

        /** O tempo do clipe {@code seg} segundos depois do início, preso ao golpe. */
        public double tempo(double seg) {
            return Math.max(0.0, Math.min(seg, duracaoSeg));
        }
    }
}
