package com.dragonminez.champions.ultimates.divinas.diretor;

/**
 * Trilha de valores por tick: pares (tick, valor) interpolados pela {@link Curva} ou, quando há
 * velocidades nos nós, por Hermite.
 */
public final class Trilha {

    /** Teto de chaves por trilha. */
    public static final int MAX_CHAVES = 128;

    public static final Trilha ZERO = fixa(0D);
    public static final Trilha UM = fixa(1D);

    private final double[] t;
    private final double[] v;
    private final Curva curva;

    /**
     * Velocidades nos nós para Hermite. {@code null} = segmentos pela {@link #curva}.
     */
    private final double[] m;
    /** Passo dos degraus: 0 = contínuo. */
    private final double passo;

    private Trilha(Curva curva, double[] t, double[] v, double[] m, double passo) {
        this.curva = curva;
        this.t = t;
        this.v = v;
        this.m = m;
        this.passo = passo;
    }

    /** Pares (tick, valor) com curva suave. */
    public static Trilha de(double... pontos) {
        return de(Curva.SUAVE, pontos);
    }

    /** Pares (tick, valor) com a mesma forma para a viagem inteira. */
    public static Trilha de(Curva curva, double... pontos) {
        // Needs at least one (tick, value) pair and an even count.
        if (curva == null || pontos == null || pontos.length < 2 || pontos.length % 2 != 0)
            throw new IllegalArgumentException("trilha: pares (tick, valor)");
        int n = pontos.length / 2;
        double[] t = new double[n];
        double[] v = new double[n];
        for (int i = 0; i < n; i++) {
            t[i] = pontos[(2 * i)];
            v[i] = pontos[(2 * i) + 1];
            if (!Double.isFinite(t[i]) || !Double.isFinite(v[i]))
                throw new IllegalArgumentException("trilha: número inválido");
            // Ticks must rise strictly, so duplicate ticks are rejected.
            if (i > 0 && !(t[i] > t[i - 1]))
                throw new IllegalArgumentException("trilha: ticks em ordem crescente (" + t[i] + " depois de " + t[i - 1] + ")");
        }
        return new Trilha(curva, t, v, null, 0D);
    }

    /** Trilha constante. */
    public static Trilha fixa(double valor) {
        // A single key: `em` returns this value for every tick.
        return de(Curva.LINEAR, 0D, valor);
    }

    /** Pares (tick, valor) com velocidades contínuas nos nós e velocidade zero nas pontas. */
    public static Trilha continua(double... pontos) {
        return comTensao(0D, pontos);
    }

    /**
     * {@link #continua} com tensão: 0 é a de sempre, 1 zera as velocidades internas e valores negativos
     * as soltam (limitada a [-1, 1]).
     */
    public static Trilha comTensao(double tensao, double... pontos) {
        Trilha base = de(Curva.LINEAR, pontos); // valida pares, ticks e finitude
        // The ends get zero velocity (`entra` and `sai` are 0), so the curve starts and ends flat.
        return new Trilha(Curva.LINEAR, base.t, base.v, velocidades(base.t, base.v, tensao, 0D, 0D), 0D);
    }

    /** De v0 em t0 passa do alvo v1 em t1 pela fração {@code sobra} (até 0.5), recua um pouco e assenta em v1 no t2. */
    public static Trilha sobrepasso(double t0, double v0, double t1, double v1, double t2, double sobra) {
        // Example: v0 0, v1 10, sobra 0.2 gives re = 12. The midpoint then settles at 10 − 0.5 =
        // 9.5 before reaching 10 at t2. Needs t0 < t1 < t2, or `de` throws.
        double re = v1 + ((v1 - v0) * Math.max(0D, Math.min(0.5D, sobra)));
        return continua(t0, v0, t1, re, (t1 + t2) / 2D, v1 - ((re - v1) * 0.25D), t2, v1);
    }

    /** Um pulso: 0 em t0, pico em tp, 0 em t1. */
    public static Trilha sino(double t0, double tp, double t1, double pico) {
        return de(t0, 0D, tp, pico, t1, 0D);
    }

    /** A mesma trilha amostrada em degraus de {@code passo} ticks. */
    public Trilha degraus(double passo) {
        return new Trilha(this.curva, this.t, this.v, this.m, Math.max(0D, passo));
    }

    /**
     * Inclinações nos nós para o Hermite: média ponderada das inclinações vizinhas, zero em pico/vale
     * local e limitada a 3x o menor lado. {@code entra}/{@code sai} escalam a inclinação nas pontas.
     */
    static double[] velocidades(double[] t, double[] v, double tensao, double entra, double sai) {
        int n = t.length;
        double[] m = new double[n];
        if (n < 2) return m;
        /* tensão < 0 solta a velocidade do nó, > 0 aperta; limitada a [-1, 1]. */
        double totem = 1D - Math.max(-1D, Math.min(1D, tensao));
        for (int i = 1; i < n - 1; i++) {
            double da = (v[i] - v[i - 1]) / (t[i] - t[i - 1]);
            double dd = (v[i + 1] - v[i]) / (t[i + 1] - t[i]);
            // A sign change or a flat side leaves the velocity at 0, so the curve does not
            // overshoot a peak or valley.
            if (da * dd <= 0D) continue; /* pico/vale local: inclinação zero */
            double dta = t[i] - t[i - 1];
            double dtd = t[i + 1] - t[i];
            // Each side's slope is weighted by the other side's duration, so the shorter side
            // counts for more.
            double carta = (da * dtd + dd * dta) / (dta + dtd);
            // The cap of 3× the smaller slope limits overshoot when tension loosens the velocity.
            m[i] = Math.signum(carta) * Math.min(Math.abs(carta) * totem,
                    3D * Math.min(Math.abs(da), Math.abs(dd)));
        }
        m[0] = entra * (v[1] - v[0]) / (t[1] - t[0]);
        m[n - 1] = sai * (v[n - 1] - v[n - 2]) / (t[n - 1] - t[n - 2]);
        return m;
    }

    /** Hermite canônico num segmento de {@code dt} ticks entre {@code v0}..{@code v1} na fração {@code s}. */
    static double hermite(double v0, double m0, double v1, double m1, double dt, double s) {
        double s2 = s * s;
        double s3 = s2 * s;
        return v0 * (2D * s3 - 3D * s2 + 1D)
                + m0 * dt * (s3 - 2D * s2 + s)
                + v1 * (-2D * s3 + 3D * s2)
                + m1 * dt * (s3 - s2);
    }

    public int chaves() {
        return this.t.length;
    }

    double primeiroTick() {
        return this.t[0];
    }

    double ultimoTick() {
        return this.t[this.t.length - 1];
    }

    public double em(double tick) {
        int n = this.t.length;
        if (this.passo > 0D) {
            /* Floor com folga: um tick acumulado como 11.9999999 cai no degrau 12, não no 11. */
            tick = this.t[0] + (Math.floor(((tick - this.t[0]) / this.passo) + 1.0E-9D) * this.passo);
        }
        // Before the first key, at it, or on NaN input, the result is the first value.
        if (n == 1 || !(tick > this.t[0])) return this.v[0];
        if (tick >= this.t[n - 1]) return this.v[n - 1];
        int lo = 0;
        int hi = n - 1;
        // Binary search keeps t[lo] ≤ tick < t[hi].
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (tick >= this.t[mid]) lo = mid;
            else hi = mid;
        }
        double dt = this.t[hi] - this.t[lo];
        double s = (tick - this.t[lo]) / dt;
        return (this.m == null) ? this.v[lo] + (this.v[hi] - this.v[lo]) * this.curva.em(s)
                : hermite(this.v[lo], this.m[lo], this.v[hi], this.m[hi], dt, s);
    }

    /** Corta a trilha em {@link #MAX_CHAVES} chaves, mantendo as primeiras. */
    Trilha noTeto() {
        // Only the first 128 keys are kept. Past the 128th tick, `em` holds that key's value.
        return (this.t.length <= MAX_CHAVES) ? this
                : new Trilha(this.curva, java.util.Arrays.copyOf(this.t, MAX_CHAVES),
                java.util.Arrays.copyOf(this.v, MAX_CHAVES),
                (this.m == null) ? null : java.util.Arrays.copyOf(this.m, MAX_CHAVES), this.passo);
    }
}
