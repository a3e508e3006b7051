/*
 * Estimates the offset between the client and server clocks and turns it into event time. tick
 * sends pings on a schedule from EvRelogioCalc.intervaloPing. pong turns each reply into a sample,
 * rejects out-of-range or congested ones, and recomputes the target offset alvo from the kept
 * samples. The applied offset aplicado adopts the target at once on the first sample and may snap
 * during early pings; otherwise tick moves it toward the target with passo131. servidorMs and t
 * use aplicado, while tAlvo uses the target.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvRelogioCalc;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.eventoaovivo.rede.EvRede;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;

public final class EvRelogio {

    private EvRelogio() {}

    /**
     * Pairing a wall-clock base with a nanoTime base gives client milliseconds that advance
     * monotonically from class load.
     */
    private static final long   BASE_MS = System.currentTimeMillis();
    private static final long   BASE_NS = System.nanoTime();
    private static List<EvRelogioCalc.Amostra> amostras = new ArrayList<>();
    private static double aplicado = 0, alvo = 0;
    private static boolean sincronizado;
    private static int      seq = 0, feitos = 0;
    private static long     proximoPingNs = 0, ultimoPassoNs = 0;
    private static double   tAnterior = Double.NaN;

    public static volatile LongSupplier T0_EXTRA = () -> 0L;

    public static double clienteMs() { return BASE_MS + (System.nanoTime() - BASE_NS) / 1_000_000.0; }
    static double clienteMsDe(long ns) { return BASE_MS + (ns - BASE_NS) / 1_000_000.0; }

    public static double servidorMs() { return clienteMs() + aplicado; }

    public static boolean sincronizado() { return sincronizado; }

    /**
     * Seconds since t0 on the estimated server clock; negative before the start.
     */
    public static double t(long t0) { return (servidorMs() - t0) / 1000.0; }

    /**
     * The next tick with a non-zero t0 pings at once, and the interval schedule restarts from zero
     * pings.
     */
    public static void reiniciarPings() { feitos = 0; proximoPingNs = 0; }

    static void limpar() {
        congestionadas = 0;
        amostras = new ArrayList<>();
        alvo = 0; aplicado = 0;
        sincronizado = false;
        feitos = 0; proximoPingNs = 0; tAnterior = Double.NaN;
    }

    private static int congestionadas;

    static void pong(EvPacotes.EvRelogioS2C m) {
        double cliente = clienteMsDe(m.chegadaNs());
        EvRelogioCalc.Amostra a = EvRelogioCalc.amostra(m.ecoClienteNs(), m.chegadaNs(), m.servidorMs(), cliente);
        // Replies with an RTT below 0 or above 10 s are dropped without counting as rejections.
        if (a.rtt() < 0 || a.rtt() > 10_000) return;
        ultimoRtt = a.rtt();
        // Once synced, samples flagged as congested are rejected; congestionadas counts
        // consecutive rejections and resets on the next accepted sample.
        if (sincronizado && EvRelogioCalc.congestionada(amostras, a, congestionadas)) {
            congestionadas++; rejeitadas++; return;
        }
        congestionadas = 0;
        amostras = EvRelogioCalc.guardar(amostras, a);
        double antes = alvo;
        alvo = EvRelogioCalc.melhor(amostras);
        if (sincronizado && Math.abs(alvo - antes) > 1.0) mudancas++;
        // The first accepted sample adopts the target at once. Later, it snaps only within the
        // first eight pings and only when sync is off, the target is ahead, the event is inactive
        // or EvPalcos is covering; otherwise tick slews it.
        if (!sincronizado) {
            aplicado = alvo; sincronizado = true;
        } else if (feitos <= 8 && (!EvSync.LIGADO || alvo >= aplicado || !EvCliente.ativo() || EvPalcos.cobrindo())) {
            // During the first pings the offset snaps to the target; later it is slewed in tick
            if (Math.abs(alvo - aplicado) > 1.0) saltos++;
            aplicado = alvo;
        }
    }

    private static double ultimoRtt = Double.NaN;

    /**
     * Positive when the target offset is ahead of the applied one.
     */
    public static double erroMs() { return alvo - aplicado; }

    public static String diagnostico() {
        return String.format(Locale.ROOT,
                "offset=%.0fms erro=%.0fms rtt=%.0f/%.0fms amostras=%d rejeitadas=%d mudancas=%d saltos=%d",
                aplicado, alvo - aplicado, rttMs(), ultimoRtt, amostras.size(), rejeitadas, mudancas, saltos);
    }

    private static int rejeitadas, mudancas, saltos;

    public static double tAlvo(long t0) { return (clienteMs() + alvo - t0) / 1000.0; }

    public static double rttMs() {
        double m = Double.MAX_VALUE;
        for (EvRelogioCalc.Amostra a : amostras) m = Math.min(m, a.rtt());
        // Defaults to 100 ms while no samples are stored.
        return m == Double.MAX_VALUE ? 100.0 : m;
    }

    static void tick(long t0, double[] cortes) {
        long agora = System.nanoTime();
        // The first call has dt = 0, so no slewing happens until a second call gives a real
        // interval.
        double dt = ultimoPassoNs == 0 ? 0 : (agora - ultimoPassoNs) / 1_000_000.0;
        ultimoPassoNs = agora;

        double t = t0 == 0 ? Double.NaN : t(t0);
        double ap0 = aplicado;
        if (sincronizado && dt > 0) {
            // corte is true when the event time passed one of the given cut points since the
            // previous tick; it is passed to passo131 along with the elapsed milliseconds.
            boolean corte = !Double.isNaN(tAnterior) && !Double.isNaN(t)
                    && EvRelogioCalc.cruzouCorte(cortes, tAnterior, t);
            aplicado = EvRelogioCalc.passo131(aplicado, alvo, dt, corte);
        }
        // Offset changes over 200 ms in one tick are counted as jumps for diagnostico.
        if (Math.abs(aplicado - ap0) > 200) saltos++;
        // Recomputed after the step so the next cut check starts from the newly applied offset.
        tAnterior = t0 == 0 ? Double.NaN : t(t0);

        if (t0 == 0) return;
        if (agora >= proximoPingNs) {
            EvRede.paraServidor(new EvPacotes.EvPingC2S(seq++, agora));
            feitos++;
            // The interval is in milliseconds, chosen from the ping count and the current event
            // time (-9999 when unknown), and converted to nanoseconds.
            proximoPingNs = agora
                    + (long) (EvRelogioCalc.intervaloPing(feitos, Double.isNaN(t) ? -9999 : t) * 1_000_000);
        }
    }
}
