package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bosses.comum.anim.RelogioSuave;
import com.dragonminez.champions.bossfight.client.BossQuadro;

public final class VigiliaRelogio {

    private VigiliaRelogio() {}

    /**
     * Um fio do relógio do servidor. A instancia unica client-side mora abaixo.
     */
    public static final class Fio {
        private final RelogioSuave relogio = new RelogioSuave();
        // base subtraida antes de virar double, pra manter a precisao em segundos.
        private long baseMs = Long.MIN_VALUE;

        public void amostra(long relogioMs, long nanosRecebeu) {
            // salto grande (mais de um dia, pra qualquer lado) = resync de hora: esquece.
            if (baseMs == Long.MIN_VALUE || Math.abs(relogioMs - baseMs) > 86400000L) {
                baseMs = relogioMs;
                relogio.esquecer();
            }
            // For example, with a base of 1,000,000 ms and a sample of 1,002,500 ms, the smoother
            // receives 2.5 s.
            relogio.amostra((relogioMs - baseMs) / 1000.0, nanosRecebeu);
        }

        public boolean tem() {
            return relogio.tem();
        }

        /** Hora do servidor AGORA em ms — NaN se ainda nao sincronizou. */
        public double agoraMs(long nanos) {
            // This undoes the rebase. With a base of 1,000,000 ms and 2.5 s projected, it returns
            // 1,002,500 ms.
            return relogio.tem() ? baseMs + relogio.agora(nanos) * 1000.0 : Double.NaN;
        }

        public boolean saltou() {
            return relogio.saltou();
        }

        public void esquecer() {
            baseMs = Long.MIN_VALUE;
            relogio.esquecer();
        }
    }

    private static final Fio FIO = new Fio();

    /** carimbo em ms do servidor recem-recebido. */
    public static void amostra(long relogioMs) {
        FIO.amostra(relogioMs, System.nanoTime());
    }

    public static boolean tem() {
        return FIO.tem();
    }

    /** Hora do servidor AGORA em ms — cai no relogio local se ainda nao sincronizou. */
    public static double agoraMs() {
        double ms = FIO.agoraMs(BossQuadro.nanos());
        // Callers always get a number here, even before the first sample arrives.
        return Double.isNaN(ms) ? System.currentTimeMillis() : ms;
    }

    /**
     * Um salto do relogio PROJETADO desde a ultima leitura.
     */
    public static boolean saltou() {
        return FIO.saltou();
    }

    /** Segundos de luta desde o t0 do servidor; NaN sem t0 ou sem sincronia. */
    public static double luta(long syncMs) {
        // A syncMs of zero or less counts as no t0. The result is clamped at 0, so a t0 slightly
        // ahead of the projected time never gives a negative fight time.
        return syncMs > 0 && FIO.tem() ? Math.max(0.0, (agoraMs() - syncMs) / 1000.0) : Double.NaN;
    }

    public static void esquecer() {
        FIO.esquecer();
    }
}
