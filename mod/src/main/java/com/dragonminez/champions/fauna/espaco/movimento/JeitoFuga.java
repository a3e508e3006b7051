package com.dragonminez.champions.fauna.espaco.movimento;

/**
 * Pânico: afasta-se de uma fonte de ameaça até uma distância segura.
 */
public final class JeitoFuga implements Movimento {
    private final Corpo c;
    private Limites lim;
    private boolean ativa;
    private double ax, ay, az, segura;
    private final double[] des = new double[3];

    public JeitoFuga(Corpo corpo, Limites limites) { this.c = corpo; this.lim = limites; }
    public void limites(Limites novos) { this.lim = novos; }
    /** Foge da fonte em ({@code x},{@code y},{@code z}) até {@code distanciaSegura}. */
    public void fugirDe(double x, double y, double z, double distanciaSegura) {
        this.ativa = true; this.ax = x; this.ay = y; this.az = z; this.segura = Math.max(0, distanciaSegura);
    }
    public void parar() { this.ativa = false; }
    public boolean fugindo() { return ativa; }

    @Override public void passo(Contexto ctx) {
        // When inactive, it keeps its heading at speed 0.
        if (!ativa) { c.voar(c.fx, c.fy, c.fz, 0.0, lim, ctx); return; }
        double dx = c.x - ax, dy = c.y - ay, dz = c.z - az;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Reaching the safe distance ends the flight at half cruise speed. With a distance of 0,
        // this happens on the first step.
        if (d >= segura) { ativa = false; c.voar(c.fx, c.fy, c.fz, lim.cruzeiro * 0.5, lim, ctx); return; }
        // em cima da fonte: mantém a direção atual
        if (d < 1e-6) { des[0] = c.fx; des[1] = c.fy; des[2] = c.fz; } else { des[0] = dx / d; des[1] = dy / d; des[2] = dz / d; }
        // mesmo em pânico, desvia das esferas, se houver
        if (ctx.esferas.tamanho() > 0) Desvio.desviar(c, ctx, 40.0, des, -1);
        c.voar(des[0], des[1], des[2], lim.velocidadeMax, lim, ctx);    // pânico = velocidade máxima
    }

    @Override public Corpo corpo() { return c; }
}
