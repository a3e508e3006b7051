package com.dragonminez.champions.eventoaovivo.comum;

import java.util.ArrayList;
import java.util.List;

/**
 * Matemática pura da sincronia de relógio com o servidor: amostras de ping, offset e passo
 * de correção.
 */
public final class EvRelogioCalc {
    private EvRelogioCalc() {}

    /** Quantas amostras guarda com a sincronia desligada. */
    public static final int MAX_AMOSTRAS = 8;

    /** Acima desse delta (ms) a correção usa a taxa grande ou pula. */
    public static final double ESCORREGA = 250.0;

    /** Acima desse delta (ms) o pulo é imediato. */
    public static final double JUNTO = 1000.0;

    /** Taxa de correção leve e grande (ms corrigidos por ms real). */
    public static final double TAXA = 0.025;
    public static final double TAXA_GRANDE = 0.10;

    /** Atraso (ms) acima do qual o relógio adiantado volta de uma vez. */
    public static final double VOLTA_SALTA = 5000.0;

    /** Uma amostra: RTT e offset, em ms. */
    public record Amostra(double rtt, double offset) {}

    /** O offset da amostra de menor RTT. Sem amostra → 0. */
    public static double melhor(List<Amostra> amostras) {
        Amostra b = null;
        // Using <= means that among equal RTTs the later sample wins.
        for (Amostra a : amostras) if (b == null || a.rtt() <= b.rtt()) b = a;
        return b != null ? b.offset() : 0.0;
    }

    /** Monta uma amostra a partir dos tempos de envio/recebimento (ns) e do relógio do servidor (ms). */
    public static Amostra amostra(double envioNs, double agoraNs, double servidorMs, double clienteMsAgora) {
        double rtt = (agoraNs - envioNs) / 1_000_000.0;
        // The server time is taken as read halfway through the trip. With RTT 80, server 10000 and
        // client 10050, the offset is -10.
        return new Amostra(rtt, (servidorMs + rtt / 2.0) - clienteMsAgora);
    }

    /** Devolve uma cópia com a amostra nova, descartando as mais antigas acima do limite. */
    public static List<Amostra> guardar(List<Amostra> amostras, Amostra a) {
        List<Amostra> out = new ArrayList<>(amostras);
        out.add(a);
        while (out.size() > maxAmostras()) out.remove(0);
        return out;
    }

    public static int maxAmostras() { return EvSync.LIGADO ? 16 : MAX_AMOSTRAS; }

    /** A amostra tem RTT muito acima do menor já visto (3x ou +300ms)? */
    public static boolean congestionada(List<Amostra> amostras, Amostra a, int seguidas) {
        // From 6 flagged samples in a row it stops flagging, so a lasting rise in RTT is accepted.
        // With a minimum of 50 ms the threshold is max(150, 350) = 350.
        if (!EvSync.LIGADO || amostras.isEmpty() || seguidas >= 6) return false;
        double m = Double.MAX_VALUE;
        for (Amostra x : amostras) m = Math.min(m, x.rtt());
        return a.rtt() > Math.max(m * 3.0, m + 300.0);
    }

    /** O passo do relógio com a sincronia ligada: atrasar só salta acima de VOLTA_SALTA. */
    public static double passo131(double aplicado, double alvo, double dt, boolean cruzou) {
        if (!EvSync.LIGADO) return passo(aplicado, alvo, dt, cruzou);
        double d = alvo - aplicado;
        // Going forward jumps above 1000 ms. From 250 to 1000 ms it jumps at a cut, otherwise it
        // slews at 0.10 ms per ms. Below that it slews at 0.025. The min never overshoots.
        if (d >= 0) {
            if (d > EvRelogioCalc.JUNTO) return alvo;
            if (d > EvRelogioCalc.ESCORREGA) return cruzou ? alvo : aplicado + Math.min(d, EvRelogioCalc.TAXA_GRANDE * dt);
            return aplicado + Math.min(d, EvRelogioCalc.TAXA * dt);
        }
        double a = -d;
        // Going backward jumps only past 5000 ms; otherwise it slews.
        if (a > EvRelogioCalc.VOLTA_SALTA) return alvo;
        return aplicado - Math.min(a, (a > EvRelogioCalc.ESCORREGA ? EvRelogioCalc.TAXA_GRANDE : EvRelogioCalc.TAXA) * dt);
    }

    /** O passo do relógio dado o delta até o alvo e o tempo decorrido. */
    public static double passo(double aplicado, double alvo, double dt, boolean cruzou) {
        double d = alvo - aplicado;
        if (Math.abs(d) > EvRelogioCalc.JUNTO) return alvo;
        // This path slews at TAXA even above ESCORREGA. With d = 100 and dt = 16 the step is 0.4
        // ms.
        if (Math.abs(d) > EvRelogioCalc.ESCORREGA) return cruzou ? alvo : aplicado + Math.signum(d) * Math.min(Math.abs(d), EvRelogioCalc.TAXA * dt);
        return aplicado + Math.signum(d) * Math.min(Math.abs(d), EvRelogioCalc.TAXA * dt);
    }

    /** Intervalo (ms) até o próximo ping: rápido nos primeiros, depois pelo tempo do show. */
    public static double intervaloPing(int feitos, double tShow) {
        // The first 8 pings go every 150 ms. After that, every 2 s from 180 s before the show, and
        // every 30 s before then.
        if (feitos < 8) return 150;
        return tShow >= -180 ? 2000 : 30000;
    }

    /** Algum corte cai em (t0, t1]? */
    public static boolean cruzouCorte(double[] cortes, double t0, double t1) {
        // Open at t0 and closed at t1, so a cut exactly on a frame boundary is counted once across
        // consecutive frames.
        for (double c : cortes) if (c > t0 && c <= t1) return true;
        return false;
    }
}
