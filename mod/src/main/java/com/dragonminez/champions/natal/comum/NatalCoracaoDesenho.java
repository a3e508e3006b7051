package com.dragonminez.champions.natal.comum;

/**
 * Envia ao shader os uniformes do coração: o cristal, o chão, o brilho e os dados do jogador, todos lidos do mesmo
 * {@link NatalCoracaoVisual}.
 */
public final class NatalCoracaoDesenho {

    public static final double AINDA_NAO = 0.4;

    /** Recebe um uniforme pelo nome e os seus valores. */
    public interface U {
        /**
         * Called once per uniform, with one value (Luz, Tempo) up to four (Estado, Ceu), depending
         * on the uniform.
         */
        void f(String nome, float... valores);
    }

    private NatalCoracaoDesenho() {}

    /** O corpo do cristal: origem, estado do visual, céu, direção do sol, luz e tempo. */
    public static void cristal(U envio, NatalCoracaoVisual v, double x, double y, double z,
                               float[] ceu, float[] solDir, float luz, float tempo) {
        envio.f("Origem", (float) x, (float) y, (float) z);
        envio.f("Estado", (float) v.abertura, (float) v.giroCoroa, (float) v.giroGema, (float) v.batida);
        // A negative clarao means no flash is running, so the factor is 0. Otherwise it decays
        // from 1 at the start; at 0.5 s it is exp(-2.25), about 0.105.
        float claraoFator = v.clarao < 0 ? 0f : (float) Math.exp(-v.clarao * 4.5);
        envio.f("Estado2", (float) v.geada, (float) v.vivo, (float) v.disputa, claraoFator);
        envio.f("Ceu", ceu[0], ceu[1], ceu[2], ceu[3]);
        envio.f("SolDir", solDir[0], solDir[1], solDir[2]);
        envio.f("Luz", luz);
        envio.f("Tempo", tempo);
    }

    /** O chão e as ondas: Estado.w só vale o número quando há pelo menos dois na disputa; Eu vale um se naCupula e o coração está acordado. */
    public static void chao(U envio, NatalCoracaoVisual v, double x, double y, double z,
                            double raio, int snowy, boolean naCupula, float tempo) {
        envio.f("Origem", (float) x, (float) y, (float) z);
        envio.f("Raio", (float) raio);
        envio.f("Estado", (float) v.brilho, (float) v.relogio, (float) v.modoRelogio,
            snowy >= 2 && v.fase == NatalCoracao.Fase.DISPUTADO ? snowy : 0f);
        envio.f("Estado2", (float) v.batida, (float) v.disputa, (float) v.cortina, (float) v.giroFatias);
        envio.f("Onda", (float) v.ondaBatidaRaio(raio), (float) v.ondaBatidaAlfa(),
            (float) v.ondaGrandeRaio(raio), (float) v.ondaGrandeAlfa());
        envio.f("Eu", naCupula && v.fase.acordado() ? 1f : 0f);
        envio.f("Tempo", tempo);
    }

    /** O brilho: estado e efeitos do visual, mais a geometria de tela. */
    public static void brilho(U envio, NatalCoracaoVisual v, double x, double y, double z,
                              double curvaA, double curvaB, double curvaC, double curvaD,
                              float[] direita, float[] cima, float escalaPixel, double avanco, float tempo) {
        envio.f("Origem", (float) x, (float) y, (float) z);
        envio.f("Estado", (float) v.vivo, (float) v.batida, (float) v.disputa, (float) v.despertar);
        envio.f("Fx", (float) v.estilhaco, (float) v.onda, (float) v.clarao, (float) v.feixe);
        envio.f("Fx2", (float) v.haloR, (float) v.halo, (float) v.faiscas, (float) v.marcador);
        envio.f("Circ", (float) curvaA, (float) curvaB, (float) curvaC, (float) curvaD);
        envio.f("Direita", direita[0], direita[1], direita[2]);
        envio.f("Cima", cima[0], cima[1], cima[2]);
        envio.f("PixelK", escalaPixel);
        envio.f("Dist", (float) avanco);
        envio.f("Tempo", tempo);
        // O brilho não usa os dados do jogador: Jog é fixado para não herdar o valor deixado por jogador().
        envio.f("Jog", 0f, 0f, -1f, 0f);
    }

    /** O alvo e os dados do jogador. */
    public static void jogador(U envio, double alvoX, double alvoY, double alvoZ,
                               boolean naCupula, double barreiraCm, double limiarY, double raioFollow) {
        envio.f("Alvo", (float) alvoX, (float) alvoY, (float) alvoZ);
        // The first component is 0 inside the dome and 1 outside.
        envio.f("Jog", naCupula ? 0f : 1f, (float) barreiraCm, (float) limiarY, (float) raioFollow);
    }

    /**
     * Zero unless the phase is awake. Otherwise it follows vivo, reaching 0.75 at vivo 1.
     */
    public static double alfaFio(NatalCoracaoVisual v) {
        return v.fase.acordado() ? 0.75 * v.vivo : 0.0;
    }

    /**
     * While awake, vivo counts as at least 0.3, so the alpha never drops below 0.27 even before
     * vivo has grown.
     */
    public static double alfaPe(NatalCoracaoVisual v) {
        return v.fase.acordado() ? 0.9 * Math.max(0.3, v.vivo) : 0.0;
    }

    /** Longe, o alfa cai a 40%. */
    public static double alfaFio(NatalCoracaoVisual v, boolean perto) {
        // Example: awake with vivo 1 and far away gives 0.75 × 0.4 = 0.3.
        return alfaFio(v) * (perto ? 1.0 : 0.4);
    }

    public static double alfaPe(NatalCoracaoVisual v, boolean perto) {
        return alfaPe(v) * (perto ? 1.0 : 0.4);
    }
}
