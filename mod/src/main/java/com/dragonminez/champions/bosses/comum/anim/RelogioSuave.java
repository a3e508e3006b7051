package com.dragonminez.champions.bosses.comum.anim;

/**
 * Relógio suavizado no cliente: recebe amostras do tempo do servidor com o relógio local (nanos)
 * e devolve um tempo contínuo. Puro, sem classes do Minecraft.
 *
 * Cada amostra guarda o desvio {@code (servidor − parede)} com a hora-parede do recebimento; a
 * estimativa é o maior desvio dentro da janela (a amostra que chegou com menos atraso). O tempo
 * mostrado avança com a parede e é puxado para a estimativa por uma correção de ritmo limitado
 * ({@code taxa}) e com aceleração limitada. Erros acima de {@code salto}, ou acima de 0,03 durante
 * a aquisição inicial, são seguidos de uma vez. Desvio que muda mais que max(4·salto, 4) descarta as
 * amostras antigas.
 */
public final class RelogioSuave {
    public final double janela, taxa, salto;
    /**
     * The array size must equal N, which the ring index arithmetic uses.
     */
    private final double[] desvio = new double[12];
    private final double[] quando = new double[12];
    private int usados, proximo;
    private long base = Long.MIN_VALUE, ultimo = Long.MIN_VALUE;
    private double mostrado, estimado, primeira;
    private boolean tem, saltou;
    private double ritmo;

    private static final int N = 12;
    /** Segundos iniciais em que erros pequenos ainda são seguidos direto. */
    public static final double AQUISICAO = 1.5;

    public static final double TAU = 0.35;

    public static final double ACEL = 0.5;

    public RelogioSuave() {
        this(8.0, 0.08, 1.0);
    }

    public RelogioSuave(double janela, double taxa, double salto) {
        this.janela = janela;
        this.taxa = taxa;
        this.salto = salto;
    }

    private double parede(long agoraNs) {
        // The first call fixes base. Wall time is seconds since then, which keeps the doubles
        // small.
        if (base == Long.MIN_VALUE) base = agoraNs;
        return (agoraNs - base) / 1.0E9;
    }

    /** @param servidor tempo do servidor */
    public void amostra(double servidor, long agoraNs) {
        if (!Double.isFinite(servidor)) return; // amostra inválida é ignorada
        double par = parede(agoraNs);
        // A delayed sample arrives late and gives a smaller server-minus-wall value. That is why
        // estimar keeps the largest.
        double est = servidor - par;
        // With the default salto of 1, a jump of more than 4 s discards the ring. After that only
        // the new sample is used.
        if (tem && Math.abs(est - estimado) > Math.max(salto * 4, 4.0)) {
            usados = 0;
            proximo = 0; // salto grande: descarta as amostras antigas
        }
        desvio[proximo] = est;
        quando[proximo] = par;
        proximo = (proximo + 1) % N;
        if (usados < N) usados++;
        estimar(par);
        if (!tem) {
            tem = true;
            mostrado = par + estimado;
            ultimo = agoraNs;
            primeira = par;
        }
    }

    private void estimar(double par) {
        double m = -Double.MAX_VALUE;
        for (int i = 0; i < usados; i++)
            if (par - quando[i] <= janela && desvio[i] > m) m = desvio[i];
        // If every sample is older than janela, the latest one is used instead.
        if (m == -Double.MAX_VALUE) { // janela vazia: o desvio mais recente manda
            int ult = (proximo + N - 1) % N;
            m = desvio[ult];
        }
        estimado = m;
    }

    public boolean tem() {
        return tem;
    }

    /** Tempo mostrado agora. */
    public double agora(long agoraNs) {
        if (!tem) return 0.0;
        double dt = (agoraNs - ultimo) / 1.0E9;
        // Repeated or backwards nanos return the cached value without touching state.
        if (dt <= 0) return mostrado;
        ultimo = agoraNs;
        double par = parede(agoraNs);
        estimar(par);
        mostrado += dt;
        double erro = (par + estimado) - mostrado;
        saltou = false;
        // With the defaults, errors over 1 s snap, and during the first 1.5 s errors over 0.03
        // also snap.
        if (Math.abs(erro) > salto || (par - primeira < AQUISICAO && Math.abs(erro) > 0.03))
            { mostrado += erro; // erro grande ou ainda em aquisição: segue direto
            saltou = true;
            ritmo = 0;
            return mostrado; }
        // Example: an error of 0.1 gives 0.29, capped at taxa 0.08, so the shown time runs at most
        // 8% fast or slow. ritmo moves by at most ACEL·dt per call.
        double vel = erro / TAU;
        if (vel > taxa) vel = taxa;
        else if (vel < -taxa) vel = -taxa;
        double mudanca = ACEL * dt, delta = vel - ritmo;
        ritmo += delta > mudanca ? mudanca : delta < -mudanca ? -mudanca : delta;
        mostrado += ritmo * dt;
        return mostrado;
    }

    /** Se o último {@link #agora} saltou direto para a estimativa. */
    public boolean saltou() {
        return saltou;
    }

    /** Diferença entre a estimativa e o tempo mostrado. */
    public double erro(long agoraNs) {
        // Adds the time since the last agora without advancing any state.
        return tem ? (parede(agoraNs) + estimado) - (mostrado + Math.max(0, (agoraNs - ultimo) / 1.0E9)) : 0.0;
    }

    /** Esquece as amostras e o estado mostrado. */
    public void esquecer() {
        // base is kept, so wall time stays continuous. tem = false makes the next amostra
        // reinitialize mostrado.
        tem = false;
        usados = 0;
        proximo = 0;
        ultimo = Long.MIN_VALUE;
        saltou = false;
        ritmo = 0;
        primeira = 0.0;
    }
}
