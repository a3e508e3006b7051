package com.dragonminez.champions.herdeiro.servidor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/** fila de atos agendados e de campos vivos do herdeiro, rodados no tick do servidor */
public final class HerdeiroCampos {
    private HerdeiroCampos() {
    }

    /** intervalo entre os passos dos campos vivos */
    public static final long PASSO_MS = 250L;

    /** um campo vivo, tickado pela fila */
    public interface Vivo {
        /** um pulso; devolve se continua */
        boolean passo(MinecraftServer servidor, long agora);

        default void fim(MinecraftServer servidor) {
        }
    }

    private record Agendado(long quando, Runnable acao) {
    }

    private static final List<Vivo> VIVOS = new ArrayList<>();
    private static final List<Agendado> AGENDA = new ArrayList<>();
    private static long proximoPasso;
    /** hora do ultimo tick, para a media de TPS */
    private static long ultimoTickMs;
    private static double tps = 20.0;

    /** relogio de parede em ms */
    public static long agora() {
        return System.currentTimeMillis();
    }

    /** media recente de TPS (1..20, 20 = no compasso) */
    public static double tps() {
        return tps;
    }

    /** agenda um ato para daqui a segundos, rodado no tick */
    public static void depois(double segundos, Runnable acao) {
        if (acao == null) {
            return;
        }
        // A zero or negative delay makes the act due on the next tick. For example, 1.5 s becomes
        // now + 1500 ms.
        AGENDA.add(new Agendado(agora() + Math.max(0L, Math.round(segundos * 1000.0)), acao));
    }

    /** registra um campo vivo */
    public static void vivo(Vivo v) {
        if (v != null) {
            VIVOS.add(v);
        }
    }

    public static int vivos() {
        return VIVOS.size();
    }

    public static int agendados() {
        return AGENDA.size();
    }

    public static void tick(MinecraftServer servidor) {
        long agora = agora();
        if (ultimoTickMs > 0L) {
            // This is the instant TPS from the gap since the last tick, clamped to 1..20. A 100 ms
            // gap gives 10, and any gap under 50 ms caps at 20. max(1, ...) avoids dividing by
            // zero when two ticks share a millisecond.
            double inst = Math.max(1.0, Math.min(20.0, 1000.0 / Math.max(1L, agora - ultimoTickMs)));
            // This is a moving average with 5% weight. One 10 TPS tick moves 20 to 20*0.95 +
            // 10*0.05 = 19.5.
            tps = tps * 0.95 + inst * 0.05;
        }
        ultimoTickMs = agora;
        // disparadores por relógio de parede
        if (!AGENDA.isEmpty()) {
            List<Agendado> vencidos = null;
            // Due acts are taken out before any of them runs. An act that schedules another
            // therefore adds to AGENDA outside this iterator, and the new act runs on a later
            // tick.
            for (Iterator<Agendado> it = AGENDA.iterator(); it.hasNext();) {
                Agendado a = it.next();
                if (a.quando() <= agora) {
                    (vencidos == null ? vencidos = new ArrayList<>() : vencidos).add(a);
                    it.remove();
                }
            }
            if (vencidos != null) {
                for (Agendado a : vencidos) {
                    try {
                        a.acao().run();
                    } catch (RuntimeException | LinkageError t) {
                        HerdeiroLog.uma("agenda", t);
                    }
                }
            }
        }
        // The agenda is checked on every tick, but live fields step at most once per PASSO_MS.
        if (VIVOS.isEmpty() || agora < proximoPasso) {
            return;
        }
        proximoPasso = agora + PASSO_MS;
        // This loops over a copy so passo or fim can register fields while it runs. Fields added
        // now wait for the next step.
        for (Vivo v : new ArrayList<>(VIVOS)) {
            boolean continua;
            try {
                continua = v.passo(servidor, agora);
            } catch (RuntimeException | LinkageError t) {
                HerdeiroLog.uma("vivo", t);
                // A field that throws is ended and still gets its fim call.
                continua = false;
            }
            if (!continua) {
                VIVOS.remove(v);
                try {
                    v.fim(servidor);
                } catch (RuntimeException | LinkageError t) {
                    HerdeiroLog.uma("vivo.fim", t);
                }
            }
        }
    }

    /** encerra todos os campos vivos, esvazia a agenda e zera a media de TPS */
    public static void limpar(MinecraftServer servidor) {
        // Every field gets fim, and its failures are swallowed. Scheduled acts are dropped without
        // running.
        for (Vivo v : new ArrayList<>(VIVOS)) {
            try {
                v.fim(servidor);
            } catch (RuntimeException | LinkageError t) {
                // ignorado ao limpar
            }
        }
        VIVOS.clear();
        AGENDA.clear();
        // With ultimoTickMs at zero, the next tick skips the TPS sample instead of measuring the
        // gap across the clear.
        ultimoTickMs = 0L;
        tps = 20.0;
    }
}
