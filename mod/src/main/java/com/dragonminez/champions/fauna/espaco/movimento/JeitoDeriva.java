package com.dragonminez.champions.fauna.espaco.movimento;

/**
 * Deriva numa <b>vaga larga e lenta</b> em volta de um ponto-âncora, com variação suave de altura.
 * Modelo <b>leve</b>: um alvo parametrizado por senos e um perseguir com velocidade baixa.
 */
public final class JeitoDeriva implements Movimento {
    private final Corpo c;
    private double ax, ay, az;   // âncora
    private double raio, vel, periodoS, balanco, periodoBalancoS;
    private Limites lim;
    private final double f1, f2, f3, g1, g2, g3, h1, h2, h3, fb;

    public JeitoDeriva(Corpo corpo, double ancoraX, double ancoraY, double ancoraZ,
                       double raioVaga, double velocidade, double periodoS, double balanco,
                       double periodoBalancoS, long semente) {
        this.c = corpo;
        ancora(ancoraX, ancoraY, ancoraZ);
        configurar(raioVaga, velocidade, periodoS, balanco, periodoBalancoS);
        long h = semente;
        // Each phase is drawn from its own offset of the seed, so the same seed always reproduces
        // the same drift path.
        f1 = fase(h += 0x9E3779B97F4A7C15L); f2 = fase(h += 0x9E3779B97F4A7C15L); f3 = fase(h += 0x9E3779B97F4A7C15L);
        g1 = fase(h += 0x9E3779B97F4A7C15L); g2 = fase(h += 0x9E3779B97F4A7C15L); g3 = fase(h += 0x9E3779B97F4A7C15L);
        h1 = fase(h += 0x9E3779B97F4A7C15L); h2 = fase(h += 0x9E3779B97F4A7C15L); h3 = fase(h += 0x9E3779B97F4A7C15L);
        fb = fase(h + 0x9E3779B97F4A7C15L);
    }

    /** Mistura os bits da semente e devolve uma fase em [0, 2π). */
    private static double fase(long h) {
        h ^= (h >>> 33); h *= 0xFF51AFD7ED558CCDL; h ^= (h >>> 33); h *= 0xC4CEB9FE1A85EC53L;
        h ^= (h >>> 33);
        // The top 53 bits are scaled into [0, 1), so the phase stays strictly below 2π.
        return ((h >>> 11) * 1.1102230246251565e-16) * 2 * Math.PI;
    }

    /** Move a âncora. */
    public void ancora(double x, double y, double z) { this.ax = x; this.ay = y; this.az = z; }
    public void configurar(double raioVaga, double velocidade, double periodo, double balanco, double periodoBalanco) {
        this.raio = Math.max(0, raioVaga);
        // Speed is clamped to [0, 1.5].
        this.vel = Math.max(0, Math.min(1.5, velocidade));      // teto baixo de velocidade
        this.periodoS = Math.max(1, periodo);
        this.balanco = Math.max(0, balanco);
        this.periodoBalancoS = Math.max(0.5, periodoBalanco);
        // Top speed is at least vel + 0.05 and never above 1.5. For example, vel 0.4 gives 1.0,
        // and vel 1.5 gives 1.5.
        this.lim = Limites.de(this.vel, Math.min(1.5, Math.max(this.vel * 2.5, this.vel + 0.05)), 20.0, 1.0);
    }

    /** Alvo no instante {@code tSeg}: âncora + soma suave de senos. Determinístico (sem estado). */
    public void alvo(double tSeg, double[] out3) {
        double u = 2 * Math.PI * tSeg / periodoS;
        double x = canal(u, f1, f2, f3);
        double y = canal(u * 0.83, g1, g2, g3) * 0.5;            // altura ~metade do plano
        double z = canal(u * 1.09, h1, h2, h3);
        double len = Math.sqrt(x * x + y * y + z * z);
        // Only points outside the unit sphere are scaled back, so the path stays within raio of
        // the anchor before the sway is added.
        if (len > 1) { x /= len; y /= len; z /= len; }
        out3[0] = ax + raio * x;
        out3[1] = ay + raio * y + balanco * Math.sin(2 * Math.PI * tSeg / periodoBalancoS + fb);
        out3[2] = az + raio * z;
    }

    private static double canal(double u, double fa, double fb2, double fc) {
        // The weights sum to 1.95, so each channel stays in [-1, 1]. The non-integer frequency
        // ratios keep the sum from repeating every period.
        return (Math.sin(u + fa) + 0.6 * Math.sin(1.618 * u + fb2) + 0.35 * Math.sin(2.414 * u + fc)) / 1.95;
    }

    /**
     * This buffer is reused every step, and alvo overwrites all three entries.
     */
    private final double[] t = new double[3];

    @Override public void passo(Contexto ctx) {
        // The step count divided by 20 is the time alvo takes, so step 100 gives 5.
        alvo(ctx.passo / 20.0, t);
        c.perseguir(t[0], t[1], t[2], vel, 0.01, lim, ctx);
    }
    @Override public Corpo corpo() { return c; }
    public Limites limites() { return lim; }
}
