package com.dragonminez.champions.voo;

import com.dragonminez.champions.combat.superdash.SuperDashRegras;

/**
 * Pure budget math of the flight move guard (see {@link VooGuarda}): a cruise
 * and a fast ceiling per packet, a grace window for the fast band, and a
 * sustained-excess bucket per player.
 */
public final class VooGuardaRegras {

    /** Dive envelope applied to the flight maxima. */
    public static final double MERGULHO = 1.12;

    public static final double RUSH = 2.2;

    /** Minimum fast-band ceiling. */
    public static final double TETO_DURO = 6.0;

    /** Boost stretch used in the fast-band ceiling. */
    public static final double ASCENSAO = 1.6;

    public static final double APROXIMACAO = 4.0;

    /** Ceiling multiplier in the cruise band. */
    public static final double TOL_CRUZEIRO = 1.35;

    /** Ceiling multiplier in the fast band. */
    public static final double TOL_RAPIDO = 1.25;

    /** Per-packet slack added to the allowance. */
    public static final double FOLGA = 1.0;

    /** Packets the fast band lasts after a grant. */
    public static final int JANELA_RAPIDA = 60;

    /** Bucket level above which a packet counts as a violation. */
    public static final double LIMITE = 8.0;

    /** Maximum per-packet drain of the bucket. */
    public static final double DRENO = 1.0;

    /** After a violation the bucket resets and for this many packets any single
     * packet over the allowance is a violation on its own. */
    public static final int VIGIA = 40;

    /** Descent that is not counted in the distance. */
    public static final double QUEDA_LIVRE = 4.0;

    /** Moves longer than this are not judged. */
    public static final double SALTO_IGNORADO = 12.0;

    private VooGuardaRegras() {
    }

    /** Mutable state of one player's guard. */
    public static final class Juiz {
        public double balde;
        public int janela;
        public int vigia;
        public double tetoRapido;
        /** Written by {@link #pacote} so its caller can log the last distance,
         * allowance and band. */
        public double ultimaD;
        public double ultimoPermitido;
        public double baldeDaViolacao;
        public boolean ultimoRapido;

        /**
         * The grant and window update run before the band is chosen, so a granting packet is
         * judged in the fast band itself. On a grant, the old fast ceiling is kept only while its
         * window is still open, so it ratchets up during one continuous fast run and resets after
         * expiry.
         */
        public boolean pacote(double d, boolean concedido, SuperDashRegras.Maximas m, double empurrao, double chao) {
            if (concedido) {
                double antes = janela > 0 ? tetoRapido : 0.0;
                janela = JANELA_RAPIDA;
                tetoRapido = Math.max(antes, VooGuardaRegras.tetoRapido(m, empurrao));
            } else if (janela > 0) {
                janela--;
            }
            // After a grant sets 60, the granting packet and the next 59 non-granting packets are
            // fast.
            boolean rapido = janela > 0;
            double teto = rapido ? Math.max(tetoRapido, VooGuardaRegras.tetoRapido(m, 0.0))
                    : VooGuardaRegras.tetoCruzeiro(m, chao);
            double permitido = VooGuardaRegras.permitido(teto, rapido);
            ultimaD = d;
            ultimoPermitido = permitido;
            ultimoRapido = rapido;
            // During vigia the bucket neither fills nor drains. Any single packet over the
            // allowance is a violation and restarts the vigia, and baldeDaViolacao holds that one
            // packet's excess.
            if (vigia > 0) {
                vigia--;
                if (d > permitido) {
                    baldeDaViolacao = d - permitido;
                    balde = 0.0;
                    vigia = VIGIA;
                    return true;
                }
                return false;
            }
            balde = VooGuardaRegras.balde(balde, d, permitido);
            if (!VooGuardaRegras.violou(balde)) {
                return false;
            }
            baldeDaViolacao = balde;
            balde = 0.0;
            vigia = VIGIA;
            return true;
        }
    }

    /** Cruise ceiling: the highest of Sprint, Normal and combat Sprint times
     * {@link #MERGULHO}, never below the given floor. */
    public static double tetoCruzeiro(SuperDashRegras.Maximas m, double chao) {
        // Null maxima fall back to 1.05. Example: best speed 2.0 gives 2.24, which a floor of 0.6
        // does not raise.
        double voo = m == null ? 1.05 : Math.max(Math.max(m.sprint(), m.normal()), m.combateSprint()) * MERGULHO;
        return Math.max(voo, Math.max(0.0, finito(chao)));
    }

    /** Fast ceiling: the Hyper top speed times {@link #MERGULHO} or the boosted
     * wind-up, never below {@link #TETO_DURO} or the current movement speed. */
    public static double tetoRapido(SuperDashRegras.Maximas m, double empurrao) {
        // The fast ceiling is always at least 6.0.
        double t = Math.max(TETO_DURO, APROXIMACAO);
        if (m != null) {
            // Example: boost 3 and sprint 2 give hypot(4.8, 2) = 5.2, which is below the 6.0
            // minimum.
            t = Math.max(t, Math.max(m.hiper() * MERGULHO, Math.hypot(ASCENSAO * m.boost(), m.sprint())));
        }
        return Math.max(t, Math.max(0.0, finito(empurrao)));
    }

    /** Per-packet allowance for a ceiling in the given band. */
    public static double permitido(double teto, boolean rapido) {
        // The allowance is always at least FOLGA. Example: cruise ceiling 2.24 gives 2.24 × 1.35 +
        // 1 = 4.02, and fast ceiling 6 gives 8.5.
        return Math.max(0.0, finito(teto)) * (rapido ? TOL_RAPIDO : TOL_CRUZEIRO) + FOLGA;
    }

    /** Distance of {@code (dx,dy,dz)} with the first {@link #QUEDA_LIVRE} blocks of
     * descent left out; rising counts in full. */
    public static double distancia(double dx, double dy, double dz) {
        // Example: dy of -10 counts as 6, dy of -3 counts as 0, and dy of +3 counts as 3.
        double sobra = dy >= 0.0 ? dy : Math.max(0.0, -dy - QUEDA_LIVRE);
        double d = Math.sqrt(dx * dx + sobra * sobra + dz * dz);
        // An overflow or NaN becomes infinite, so it is judged as over budget instead of being
        // passed.
        return Double.isFinite(d) ? d : Double.POSITIVE_INFINITY;
    }

    /** Sustained-excess bucket: excess over the allowance fills it, unused
     * allowance drains it by at most {@link #DRENO} per packet. The level never
     * goes negative. */
    public static double balde(double balde, double d, double permitido) {
        double b = Math.max(0.0, finito(balde));
        double excesso = d - permitido;
        // Example: with an allowance of 4, a 7-block packet adds 3, and a 1-block packet drains
        // only 1 even though 3 was unused.
        return excesso > 0.0 ? b + excesso : Math.max(0.0, b - Math.min(DRENO, -excesso));
    }

    public static boolean violou(double balde) {
        // The comparison is strict: a level of exactly 8 is not a violation. Three packets each 3
        // over the allowance reach 9 and trip it.
        return balde > LIMITE;
    }

    private static double finito(double v) {
        return Double.isFinite(v) ? v : 0.0;
    }
}
