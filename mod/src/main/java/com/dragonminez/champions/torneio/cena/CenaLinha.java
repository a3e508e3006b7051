/*
 * Defines a scene timeline in milliseconds counted from the scene start. An intro runs entrance,
 * advance from 400, encounter from 1400, then one close-up per side from 1700. A card and the open
 * phase follow, then three count steps before the fight. A countdown-only line opens at 0. Callers
 * map a time to a phase, a close-up index or a count number, and can compute a skip that moves the
 * open moment forward.
 */
package com.dragonminez.champions.torneio.cena;

/**
 * Immutable: all offsets are fixed in the constructor.
 */
public final class CenaLinha {

    public static final int AVANCO = 400;
    public static final int ENCONTRO = 1400;
    public static final int CLOSES = ENCONTRO + 300;
    public static final int CLOSE_DUPLO = 750;
    public static final int CLOSE_LEQUE = 600;
    public static final int CARTAO = 800;
    public static final int PASSO_INTRO = 400;
    public static final int PASSO_RETOMADA = 800;
    public static final int LUTEM_NA_TELA = 900;
    public static final int PULO_ANTECEDENCIA = 150;
    public static final int PULO_MARGEM = 300;
    public static final int MAX_CLOSES = 8;

    public enum Trecho {
        ENTRADA, AVANCO, ENCONTRO, CLOSE, CARTAO, ABERTO, LUTA
    }

    private final boolean intro;
    private final int closes;
    private final int close;
    private final int passo;
    private final int cartao;
    private final int aberto;
    private final int lutem;

    /**
     * For intro(2), closes 2 of 750 give cartao 1700+1500=3200, aberto 4000, lutem 4000+3*400=5200
     * and fim 6100. Without an intro, cartao and aberto are 0 and lutem is 3*passo.
     */
    private CenaLinha(boolean intro, int closes, int close, int passo) {
        this.intro = intro;
        this.closes = closes;
        this.close = close;
        this.passo = passo;
        this.cartao = intro ? CLOSES + closes * close : 0;
        this.aberto = intro ? this.cartao + CARTAO : 0;
        this.lutem = this.aberto + 3 * passo;
    }

    public static CenaLinha intro(int lados) {
        // The side count is clamped to 1..8, and two or fewer sides get the longer close-up.
        int n = Math.max(1, Math.min(MAX_CLOSES, lados));
        return new CenaLinha(true, n, n <= 2 ? CLOSE_DUPLO : CLOSE_LEQUE, PASSO_INTRO);
    }

    public static CenaLinha contagem(int passo) {
        // The step is clamped to 200..2000, so contagem(100) gives lutem 600.
        return new CenaLinha(false, 0, 0, Math.max(200, Math.min(2000, passo)));
    }

    public boolean intro() {
        return this.intro;
    }

    public int closes() {
        return this.closes;
    }

    public int duracaoClose() {
        return this.close;
    }

    public int passo() {
        return this.passo;
    }

    public int cartao() {
        return this.cartao;
    }

    public int aberto() {
        return this.aberto;
    }

    public int lutem() {
        return this.lutem;
    }

    public int fim() {
        return this.lutem + LUTEM_NA_TELA;
    }

    public int inicioClose(int i) {
        return CLOSES + Math.max(0, i) * this.close;
    }

    public Trecho trecho(double t, boolean pulada) {
        if (t >= this.lutem) return Trecho.LUTA;
        // A skipped or countdown-only scene jumps straight from any earlier phase to ABERTO.
        if (pulada || !this.intro || t >= this.aberto) return Trecho.ABERTO;
        if (t >= this.cartao) return Trecho.CARTAO;
        if (t >= CLOSES) return Trecho.CLOSE;
        if (t >= ENCONTRO) return Trecho.ENCONTRO;
        if (t >= AVANCO) return Trecho.AVANCO;
        return Trecho.ENTRADA;
    }

    public int close(double t) {
        if (!this.intro || t < CLOSES || t >= this.cartao) return -1;
        // The min guards a t that rounds into the last slot's end.
        return Math.min(this.closes - 1, (int) ((t - CLOSES) / this.close));
    }

    public int numero(double t) {
        if (t >= this.lutem) return 0;
        if (t < this.aberto) return -1;
        // Counts 3, 2, 1 and then 0 at lutem: with aberto 4000 and passo 400, t=4500 gives 3-1=2.
        // Before the open phase it returns -1.
        return Math.max(1, 3 - (int) ((t - this.aberto) / this.passo));
    }

    public int inicioNumero(int n) {
        return this.aberto + (3 - Math.max(0, Math.min(3, n))) * this.passo;
    }

    public double tempo(double agoraServidorMs, long inicioMs, long abertoPuladoMs) {
        // After a skip, time is re-based so that the moved open moment maps to aberto and the
        // count runs from there.
        if (abertoPuladoMs > 0L) return this.aberto + (agoraServidorMs - abertoPuladoMs);
        return agoraServidorMs - inicioMs;
    }

    public long[] pulo(long inicioMs, long agoraMs) {
        if (!this.intro) return null;
        // The new open time lies 150 ms ahead. It is refused if it plus a 300 ms margin would not
        // come before the original open time. Example: aberto 4000 with 3000 elapsed gives 3150,
        // and 3450 <= 4000 is accepted.
        long novoAberto = agoraMs + PULO_ANTECEDENCIA;
        if (novoAberto + PULO_MARGEM > inicioMs + this.aberto) return null;
        return new long[]{novoAberto, novoAberto + 3L * this.passo};
    }

    public boolean podePular(double t) {
        // With aberto 4000, skipping is allowed only while 0 <= t < 3550.
        return this.intro && t >= 0 && t < this.aberto - PULO_ANTECEDENCIA - PULO_MARGEM;
    }

    public static byte tipoIntro(boolean comVersus) {
        return comVersus ? (byte) 0 : (byte) 1;
    }

    public static boolean deixa(double tDeixa, double t, double tolerancia) {
        // True only during the tolerance window starting at the cue time.
        return t >= tDeixa && t - tDeixa <= tolerancia;
    }
}
