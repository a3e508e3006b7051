/*
 * Keeps a boss's aggro rules and picks its target. Hits are logged per attacker with a time so
 * they can be counted within a sliding window. The target alternates between the candidate with
 * the most recent hits and the closest one. Candidates flagged colado for long enough arm a pulse
 * after a warning delay. A forced attack is signalled when the boss goes too long without one. All
 * timing state lives in an Estado that the static methods share: passoColados arms the pulse,
 * impactoAgora fires it and cancelarPulso drops it.
 */
package com.dragonminez.champions.bosses.luta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AgroRegras {

    private AgroRegras() {}

    /**
     * Tunables for one fight. When ligado is false, passoColados and precisaDeGolpe never return
     * true.
     */
    public static final class Regras {
        public boolean ligado = true;
        public double coladoRaio = 10.0;
        public long coladoMs = 5000L;
        public long castigoIntervaloMs = 9000L;
        public long pulsoAvisoMs = 1500L;
        public double pulsoMult = 0.70;
        public long cadenciaMaxMs = 8000L;
        public long janelaGolpesMs = 15000L;
        public double criaRaio = 18.0;
        public long criaIntervaloMs = 4500L;
        public long criaAvisoMs = 1100L;
        public double criaAcerto = 2.5;
        public double criaMult = 0.25;
        public int criasPorSegundo = 3;

        public static final long AVISO_MIN_MS = 700L;

        /**
         * Warnings have a floor of AVISO_MIN_MS, so a pulsoAvisoMs of 300 still gives a 700 ms
         * warning.
         */
        public long pulsoAviso() { return Math.max(AVISO_MIN_MS, pulsoAvisoMs); }
        public long criaAviso() { return Math.max(AVISO_MIN_MS, criaAvisoMs); }
    }

    /**
     * dist2 is a squared distance, so it is compared without a square root. colado is the flag
     * that passoColados tracks.
     */
    public record Cand(UUID id, double dist2, int golpes, boolean colado) {}

    public static final class Estado {
        final Map<UUID, Long> coladoDesde = new HashMap<>();
        final Map<UUID, List<Long>> golpes = new HashMap<>();
        long ultimoGolpeMs;
        /**
         * Half of Long.MIN_VALUE lets the first cooldown check pass, because now minus it still
         * fits in a long without overflow.
         */
        long ultimoPulsoMs = Long.MIN_VALUE / 2L;
        boolean vezDoQueMaisBate;
        /**
         * Zero means no pulse is pending. Any other value is the time at which impactoAgora fires.
         */
        long pulsoEmMs;

        public long ultimoGolpeMs() { return ultimoGolpeMs; }
        public long pulsoEmMs() { return pulsoEmMs; }
    }

    /**
     * Timestamps pile up until golpesNaJanela prunes them for that attacker.
     */
    public static void golpeDe(Estado estado, UUID quem, long agoraMs) {
        if (quem == null) return;
        estado.golpes.computeIfAbsent(quem, k -> new ArrayList<>()).add(agoraMs);
    }

    public static int golpesNaJanela(Estado estado, Regras regras, UUID quem, long agoraMs) {
        List<Long> lista = estado.golpes.get(quem);
        if (lista == null) return 0;
        // A hit is dropped when it is strictly older than the window. With a 15000 ms window at
        // now 20000, a hit at 4000 goes and a hit at 5000 stays.
        lista.removeIf(t -> agoraMs - t > regras.janelaGolpesMs);
        // The emptied entry is removed so that the map does not keep attackers who stopped
        // hitting.
        if (lista.isEmpty()) { estado.golpes.remove(quem); return 0; }
        return lista.size();
    }

    /**
     * Returns null for no candidates. Only candidates with hits can be maisBate, and ties are
     * broken by the shorter distance. The flag flips on every call, even when no one has hit, so
     * two closest picks can come in a row.
     */
    public static UUID escolherAlvo(Estado estado, List<Cand> candidatos) {
        if (candidatos == null || candidatos.isEmpty()) return null;
        Cand maisPerto = null;
        Cand maisBate = null;
        for (Cand c : candidatos) {
            if (maisPerto == null || c.dist2() < maisPerto.dist2()) maisPerto = c;
            if (c.golpes() > 0 && (maisBate == null
                    || c.golpes() > maisBate.golpes()
                    || (c.golpes() == maisBate.golpes() && c.dist2() < maisBate.dist2()))) {
                maisBate = c;
            }
        }
        // alternates between the top attacker and the closest candidate
        boolean vezDeBater = estado.vezDoQueMaisBate;
        estado.vezDoQueMaisBate = !estado.vezDoQueMaisBate;
        return (vezDeBater && maisBate != null) ? maisBate.id() : maisPerto.id();
    }

    /**
     * The last parameter is used as the current time. A candidate's streak starts the first time
     * it is seen colado. The pulse qualifies once any streak reaches coladoMs: seen at 1000, now
     * 6000, coladoMs 5000.
     */
    public static boolean passoColados(Estado estado, Regras regras, List<Cand> onRange, long ultimoPulsoMs) {
        Set<UUID> ainda = new HashSet<>();
        boolean molhado = false;
        for (Cand c : onRange) {
            if (!c.colado()) continue;
            ainda.add(c.id());
            long desde = estado.coladoDesde.computeIfAbsent(c.id(), k -> ultimoPulsoMs);
            if (ultimoPulsoMs - desde >= regras.coladoMs) molhado = true;
        }
        // Candidates that are no longer colado lose their start time, so their streak restarts.
        estado.coladoDesde.keySet().retainAll(ainda);
        // Streaks are tracked before this check, so they stay current even while the rules are
        // off.
        if (!regras.ligado) return false;
        if (estado.pulsoEmMs != 0L) return false;
        if (!molhado) return false;
        if (ultimoPulsoMs - estado.ultimoPulsoMs < regras.castigoIntervaloMs) return false;
        // The impact is scheduled after the warning: armed at 10000 with the defaults, it lands at
        // 11500.
        estado.pulsoEmMs = ultimoPulsoMs + regras.pulsoAviso();
        estado.ultimoPulsoMs = ultimoPulsoMs;
        return true;
    }

    public static boolean impactoAgora(Estado estado, long agoraMs) {
        if (estado.pulsoEmMs == 0L || agoraMs < estado.pulsoEmMs) return false;
        estado.pulsoEmMs = 0L;
        // Every streak restarts after an impact.
        estado.coladoDesde.clear();
        return true;
    }

    public static void cancelarPulso(Estado estado) {
        // ultimoPulsoMs is left as it is, so the castigoIntervaloMs cooldown still counts from
        // when the pulse was armed.
        estado.pulsoEmMs = 0L;
    }

    public static void golpeComecou(Estado estado, long agoraMs) {
        estado.ultimoGolpeMs = agoraMs;
    }

    public static void zerarCadencia(Estado estado, long agoraMs) {
        estado.ultimoGolpeMs = agoraMs;
    }

    public static boolean precisaDeGolpe(Estado estado, Regras regras, long agoraMs) {
        if (!regras.ligado || regras.cadenciaMaxMs <= 0) return false;
        if (agoraMs - estado.ultimoGolpeMs < regras.cadenciaMaxMs) return false;
        // Setting the last attack to half the cadence ago makes the next forced signal come after
        // 4000 ms rather than 8000 ms when no golpeComecou follows.
        estado.ultimoGolpeMs = agoraMs - (regras.cadenciaMaxMs / 2L);
        return true;
    }

    // squared distance from a point to an axis-aligned box
    public static double dist2Caixa(double px, double py, double pz, double minX, double minY, double minZ,
                                    double maxX, double maxY, double maxZ) {
        // On each axis the gap is zero inside the box's extent, otherwise the distance to the
        // nearer face.
        double dx = px < minX ? minX - px : (px > maxX ? px - maxX : 0.0);
        double dy = py < minY ? minY - py : (py > maxY ? py - maxY : 0.0);
        double dz = pz < minZ ? minZ - pz : (pz > maxZ ? pz - maxZ : 0.0);
        return dx * dx + dy * dy + dz * dz;
    }
}
