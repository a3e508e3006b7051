/*
 * Exposes the HUD drawing pieces as public static methods that pass their arguments, unchanged and
 * in the same order, to PainelHd, or to PainelHdRacas for cadeadoMini, icone, orbe and temEmblema,
 * and return whatever those return. No state is kept here, and every drawing call takes the
 * PincelHd surface as its first argument, so the caller picks the target on each call. Only cinza
 * builds an object, wrapping the brush in PainelHd.Cinza, and s reads q.s() itself instead of
 * forwarding to a PainelHd method.
 */
package com.dragonminez.champions.divino.visual.logica;

/**
 * Acesso público às peças de desenho da HUD, que delega a {@code PainelHd} e a
 * {@code PainelHdRacas}.
 */
public final class PecasHd {
    /**
     * Private constructor; the class is used only through its static methods and nothing here
     * creates an instance.
     */
    private PecasHd() {}

    /**
     * The Quadro and the two flags go to PainelHd.moldura as given; how twin, rikaru and marcante
     * change the frame is decided there.
     */
    public static void moldura(PincelHd p, int id, float x, float y, boolean twin, boolean rikaru,
            PainelHd.Quadro q, boolean marcante) {
        PainelHd.moldura(p, id, x, y, twin, rikaru, q, marcante);
    }

    public static void suprimido(PincelHd p, String txt) {
        PainelHd.suprimido(p, txt);
    }

    public static void selo(PincelHd p, float cx, float cy, boolean marcada,
            boolean rikaru, int corNaPlanta) {
        PainelHd.selo(p, cx, cy, marcada, rikaru, corNaPlanta);
    }

    public static void cabecalho(PincelHd p, PainelHd.Quadro q, float cy,
            String eyebrow, int eyebrowCor, String meio, int meioCor) {
        PainelHd.cabecalho(p, q, cy, eyebrow, eyebrowCor, meio, meioCor);
    }

    public static void preco(PincelHd p, PainelHd.Quadro q) {
        PainelHd.preco(p, q);
    }

    /**
     * velocidade goes through untouched, so any timing or speed handling for the PainelDom happens
     * inside PainelHd.dom.
     */
    public static void dom(PincelHd p, PainelHd.Quadro q, PainelDom dom, float velocidade) {
        PainelHd.dom(p, q, dom, velocidade);
    }

    public static int corTom(PainelTom t) {
        return PainelHd.corTom(t);
    }

    public static int pico(PainelHd.Quadro q) {
        return PainelHd.pico(q);
    }

    public static int picoBrilho(PainelHd.Quadro q) {
        return PainelHd.picoBrilho(q);
    }

    /**
     * Reads the value straight from the Quadro record, not through PainelHd.
     */
    public static double s(PainelHd.Quadro q) { return q.s(); }

    /** Envolve o pincel num {@code PainelHd.Cinza}, a menos que já seja um. */
    public static PincelHd cinza(PincelHd p) {
        // The instanceof check stops wrappers from stacking: cinza(cinza(p)) returns the same
        // wrapper object as cinza(p), not a Cinza around a Cinza.
        return p instanceof PainelHd.Cinza ? p : new PainelHd.Cinza(p);
    }

    public static void aviso(PincelHd p, float cx, float topo, int cor) {
        PainelHd.aviso(p, cx, topo, cor);
    }

    public static void losango(PincelHd p, float cx, float cy, float r, int fundo) {
        PainelHd.losango(p, cx, cy, r, fundo);
    }

    public static void cadeado(PincelHd p, float cx, float fundo, int cor) {
        PainelHd.cadeado(p, cx, fundo, cor);
    }

    /**
     * Unlike cadeado just above, this version is drawn by PainelHdRacas, not by PainelHd.
     */
    public static void cadeadoMini(PincelHd p, float cx, float fundo, int cor) {
        PainelHdRacas.cadeadoMini(p, cx, fundo, cor);
    }

    public static void icone(PincelHd p, String id, float cx, float cy, float r, int cor,
            int luz) { PainelHdRacas.icone(p, id, cx, cy, r, cor, luz); }

    public static void orbe(PincelHd p, float cx, float cy, float r, int cor, int luz) { PainelHdRacas.orbe(p, cx, cy, r, cor, luz); }

    /**
     * Lets callers ask PainelHdRacas whether an id has an emblem before drawing one with icone.
     */
    public static boolean temEmblema(String id) { return PainelHdRacas.temEmblema(id); }

    public static void gomoVazio(PincelHd p, float cx, float cima, float baixo,
            float glifo, float A, float invert) {
        PainelHd.gomoVazio(p, cx, cima, baixo, glifo, A, invert);
    }

    public static void gomo(PincelHd p, float cx, float x, float x1, float x2,
            float A, float invert, float desce, int base, int dobra) {
        PainelHd.gomo(p, cx, x, x1, x2, A, invert, desce, base, dobra);
    }

    public static void crista(PincelHd p, float cx, float x, float x1, float x2,
            float A, float desce, float invert, int fora) {
        PainelHd.crista(p, cx, x, x1, x2, A, desce, invert, fora);
    }

    public static void barra(PincelHd p, float cx, float cy, float largura,
            float altura, float t, int cor, int carimbo) {
        PainelHd.barra(p, cx, cy, largura, altura, t, cor, carimbo);
    }

    public static void marca(PincelHd p, float cx, float y, float meia, int cor) {
        PainelHd.marca(p, cx, y, meia, cor);
    }

    public static void rect(PincelHd p, float x, float y, float larg, float h, int cor) {
        PainelHd.rect(p, x, y, larg, h, cor);
    }

    public static void vgrad(PincelHd p, float x, float y, float larg, float h, int de, int para) {
        PainelHd.vgrad(p, x, y, larg, h, de, para);
    }

    public static void hgrad(PincelHd p, float x, float y, float larg, float h, int de, int para) {
        PainelHd.hgrad(p, x, y, larg, h, de, para);
    }

    public static void plate(PincelHd p, float x, float y, float larg, float h, float cresta, int fundo) {
        PainelHd.plate(p, x, y, larg, h, cresta, fundo);
    }

    public static void stroke(PincelHd p, float x, float y, float larg, float h, float raio, float espessura, int cor) {
        PainelHd.stroke(p, x, y, larg, h, raio, espessura, cor);
    }

    public static void glow(PincelHd p, float direita, float esquerda, float baixo, float cima, int meio, float alfaTopo, int borda) {
        PainelHd.glow(p, direita, esquerda, baixo, cima, meio, alfaTopo, borda);
    }

    public static void anel(PincelHd p, float cx, float cy, float inicio, float raio,
            int cor, int ao, double dentro, double fim, int base) {
        PainelHd.anel(p, cx, cy, inicio, raio, cor, ao, dentro, fim, base);
    }

    public static void arco(PincelHd p, float cx, float cy, float fora, float espessura,
            double inicio, double volta, int rgb) { PainelHd.arco(p, cx, cy, fora, espessura, inicio, volta, rgb); }

    public static void linha(PincelHd p, float x1, float y1, float x2, float y2, float largura, int cor) { PainelHd.linha(p, x1, y1, x2, y2, largura, cor); }

    /**
     * The float[][] comes back from PainelHd.oct as it is; leque takes the same kind of array as
     * rim, and abaixoDe returns one.
     */
    public static float[][] oct(float cx, float cy, float r) { return PainelHd.oct(cx, cy, r); }

    public static void anelOct(PincelHd p, float cx, float cy, float fora, float espessura, int cor) { PainelHd.anelOct(p, cx, cy, fora, espessura, cor); }

    public static void leque(PincelHd p, float cx, float cy, int cor, float[][] rim) { PainelHd.leque(p, cx, cy, cor, rim); }

    public static float[][] abaixoDe(float[][] rim, float limite) { return PainelHd.abaixoDe(rim, limite); }

    /**
     * Returns the float that PainelHd.caber computes for the text, with no change here.
     */
    public static float caber(PincelHd p, String s, float cx, float max, float x, float t, int cor, int sombra, boolean escassez) { return PainelHd.caber(p, s, cx, max, x, t, cor, sombra, escassez); }

    /**
     * Named a here but forwards to PainelHd.comAlfa, so callers get that method's result for the
     * given color and alpha.
     */
    public static int   a(int cor, float a)              { return PainelHd.comAlfa(cor, a); }

    public static float limitar(float x)                 { return PainelHd.limitar(x); }

    public static int   mix(int a, int b, float x)       { return PainelHd.mix(a, b, x); }

    public static int   mixA(int a, int b, float x)      { return PainelHd.mixA(a, b, x); }

    public static int   legivel(int cor)                 { return PainelHd.legivel(cor); }

    public static float luma(int cor) { return PainelHd.luma(cor); }
}
