package com.dragonminez.champions.fauna.espaco.movimento;

/**
 * Driver que segue uma {@link Curva} pelo tempo desde {@code zeroMs}: persegue
 * o ponto da curva até chegar perto e, dali em diante, fica travado nele.
 */
public final class JeitoCurva implements Movimento {

    private final Corpo c;
    private Curva curva;
    private long zeroMs;
    private Limites aproximacao;
    /** {@code true} depois de alcançar a curva; volta a {@code false} quando a
     *  curva é trocada. Preso → travar; solto → perseguir. */
    private boolean preso;
    private final double[] p = new double[3];
    private final double[] f = new double[3];

    public JeitoCurva(Corpo corpo, Curva curva, long zeroMs, Limites aproximacao) {
        this.c = corpo;
        this.curva = curva;
        this.zeroMs = zeroMs;
        this.aproximacao = aproximacao;
    }

    /** Troca curva e relógio juntos; o corpo volta a perseguir. */
    public void curva(Curva nova, long novoZeroMs) {
        this.curva = nova;
        this.zeroMs = novoZeroMs;
        // The old capture no longer applies, so the body must reach the new curve first.
        this.preso = false;
    }

    public Curva curva() { return curva; }
    public long zeroMs() { return zeroMs; }

    /** Segundos desde {@code zeroMs}, sem clamp. */
    public double tempo(Contexto ctx) { return (ctx.agoraMs - zeroMs) / 1000.0; }

    @Override
    public void passo(Contexto ctx) {
        double t = tempo(ctx);
        curva.posicao(t, p);
        curva.frente(t, f);
        if (!preso) {
            // Curve speed per second divided by 20 gives blocks per tick.
            double vCurva = curva.velocidade(t) / 20.0;
            double d = c.distancia(p[0], p[1], p[2]);
            // Capture radius is the larger of 0.5 and 1.5 ticks of curve travel. Example: 6 b/s
            // gives 0.45, so 0.5 applies.
            if (d <= Math.max(0.5, vCurva * 1.5)) preso = true;
            else {
                // Approach speed is capped by both the curve's own speed and the limit in
                // aproximacao.
                c.perseguir(p[0], p[1], p[2], Math.min(vCurva, aproximacao.velocidadeMax), 0.05, aproximacao, ctx);
                return;
            }
        }
        c.travar(p[0], p[1], p[2], f[0], f[1], f[2], ctx);
    }

    /** Se o corpo já alcançou a curva e está travado nela. */
    public boolean preso() { return preso; }

    @Override
    public Corpo corpo() { return c; }
}
