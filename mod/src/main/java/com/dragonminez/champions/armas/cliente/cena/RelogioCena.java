/*
 * Advances a scene clock in 25 ms real-time halves. Any pending hit pause is consumed first, and
 * the remaining time is scaled by the interval scale found at the current scene time. Crossed
 * jumps, ordered events, the one-time release and the end are reported to an optional Ouvinte.
 * ritmo records how many scene ms were gained per real ms.
 */
package com.dragonminez.champions.armas.cliente.cena;

/**
 * Relógio da apresentação: avança o tempo da cena em meios-ticks de 25 ms, com micro-paradas de acerto,
 * escalas de tempo por intervalo, saltos, eventos em ordem e o instante da soltura.
 */
public final class RelogioCena {

    public interface Ouvinte {
        void evento(int index);
        default void salto(int index) {}
        default void soltura() {}
        default void fim() {}
    }

    public final CenaDados c;
    private final double[] paradas; // duração da micro-parada por classe
    public double cenaT;
    public double ritmo = 1.0;
    public double parada;
    public int ev;
    public boolean solto;
    public boolean fim;

    public RelogioCena(CenaDados c, double[] paradas) {
        this.c = c;
        this.paradas = paradas;
    }

    /** Durações padrão por classe (ms). */
    public static double[] paradasPadrao() {
        return new double[]{60, 100, 150, 200, 150, 230, 300, 500};
    }

    /**
     * The last interval in c.tempos with start <= t < end wins, because later matches overwrite e;
     * outside every interval the scale is 1.0.
     */
    public double escalaEm(double t) {
        double e = 1.0;
        for (double[] tp : c.tempos) {
            if (t >= tp[0] && t < tp[1]) e = tp[2];
        }
        return e;
    }

    public void meio(Ouvinte o) {
        if (fim) { ritmo = 0; return; }
        double livre = 25.0;
        // Example: parada 35 takes 25 ms and leaves 10 with no free time, so cenaT stays put and
        // ritmo is 0. The next half takes the last 10 ms, and the remaining 15 ms at scale 2 add
        // 30, giving ritmo 1.2.
        if (parada > 0) {
            double k = Math.min(parada, livre);
            parada -= k;
            livre -= k;
        }
        double t0 = cenaT;
        if (livre > 0) {
            double escala = escalaEm(cenaT);
            // The scale is read once at the start of the half, so a half that crosses an interval
            // boundary uses the old scale for its whole advance.
            cenaT = Math.min(c.dur, cenaT + livre * escala);
            for (int k = 0; k < c.saltos.length; k++) {
                if (t0 < c.saltos[k] && cenaT >= c.saltos[k] && o != null) o.salto(k);
            }
            while (ev < c.eventos.length && c.eventos[ev].ms <= cenaT) {
                CenaDados.Ev e = c.eventos[ev++];
                if ("acerto".equals(e.tipo)) {
                    double ms = (e.classe >= 0 && e.classe < paradas.length) ? paradas[e.classe] : 100;
                    // Overlapping hits keep the longest pause rather than the sum, and the pause
                    // only takes effect from the next half.
                    if (ms > parada) parada = ms;
                }
                if (o != null) o.evento(ev - 1);
            }
            if (!solto && cenaT >= c.solta) {
                solto = true;
                if (o != null) o.soltura();
            }
            if (cenaT >= c.dur) {
                fim = true;
                if (o != null) o.fim();
            }
        }
        ritmo = (cenaT - t0) / 25.0;
    }

    public void tick(Ouvinte o) {
        meio(o);
        meio(o);
    }
}
