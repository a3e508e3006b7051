package com.dragonminez.champions.bosses.executor.cliente;

import com.dragonminez.champions.bosses.comum.anim.AnimMat;
import com.dragonminez.champions.bosses.executor.ExecutorLaminaVoo;
import com.dragonminez.champions.bosses.executor.ExecutorRegras;
import com.dragonminez.champions.bosses.executor.ExecutorVazioEntity;
import com.dragonminez.champions.bossfight.client.BossQuadro;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Cliente · Estado de cada lâmina solta ({@code orbita}/{@code voo}/{@code cai}/{@code cravada}/{@code volta}),
 * movida via {@link AnimMat} e {@link ExecutorLaminaVoo}. Expõe a posição ({@code pos}) e a direção
 * ({@code dir}) atuais da lâmina.
 */
public final class ExecutorLaminas {

    private ExecutorLaminas() {
    }

    /** Uma lâmina: {@code orbita}/{@code voo}/{@code cai}/{@code cravada}/{@code volta}; medido em {@code dur} s. */
    public static final class Solta {
        /**
         * In orbita the blade is not drawn from here; atual returns null.
         */
        String estado = "orbita";
        double ini;
        double dur = 1.5;
        double giro;
        double rolo;
        double roloDe;
        final double[] dest = new double[3];
        final double[] de = new double[3];
        final double[] deDir = {0, 1, 0};
        final double[] pos = new double[3];
        final double[] dir = {0, 1, 0};
        /**
         * -1 means no frame computed yet, so the next atual recalculates.
         */
        long quadro = -1;

        /**
         * Returns the live array, overwritten on each update.
         */
        public double[] pos() { return pos; }

        public double[] dir() { return dir; }

        public double giro() { return giro; }

        public double rolo() { return rolo; }

        public String estado() { return estado; }
    }

    private static final Solta[] SOLTAS = {new Solta(), new Solta(), new Solta()};
    /**
     * Shared scratch arrays; reuse assumes all calls come from one thread.
     */
    private static final double[] TMP = new double[3];
    private static final double[] TMP2 = new double[3];
    private static final double[] TMP3 = new double[3];
    private static final Quaternionf ROTACAO = new Quaternionf();
    private static final Vector3f EIXO_X = new Vector3f();

    /**
     * Resets state only; quadro -1 forces a fresh update once a blade goes out again.
     */
    static void limpar() {
        for (Solta s : SOLTAS) {
            s.estado = "orbita";
            s.quadro = -1;
        }
    }

    /**
     * Indices outside 0..2 are ignored; ms is the leg duration for voo and cai.
     */
    static void aoEstado(int idx, String estado, double tx, double ty, double tz, long ms) {
        if (idx < 0 || idx > 2) return;
        Solta s = SOLTAS[idx];
        double agora = BossQuadro.segundos();
        // True when the blade is already out, in any state but orbita.
        boolean vinhaDaMao = !s.estado.equals("orbita");
        // Snapshot pose and spin now so the new leg starts from wherever the blade actually is.
        if (vinhaDaMao) atualizar(idx, agora, true);
        switch (estado) {
            case "voo" -> {
                if (!vinhaDaMao && !lugarNaOrbita(idx, s.pos, s.dir)) {
                    // No orbit slot available: launch from a point high above the target.
                    s.pos[0] = tx;
                    // 6 + 8 = 14 blocks above the target, e.g. target y 64 gives a start at y 78.
                    s.pos[1] = ty + 6.0 + 8.0;
                    s.pos[2] = tz;
                }
                copiar(s.pos, s.de);
                copiar(s.dir, s.deDir);
                // Já solta → herda o rolo atual; saindo da órbita parte do rolo natural da órbita.
                s.roloDe = vinhaDaMao ? s.rolo : roloNaOrbita(idx, s.dir);
                // Fixed flight duration of ms (at least 0.2 s).
                s.dest[0] = tx; s.dest[1] = ty; s.dest[2] = tz;
                s.ini = agora;
                // E.g. ms 150 gives 0.2 s, ms 1200 gives 1.2 s.
                s.dur = Math.max(0.2, ms / 1000.0);
                s.estado = "voo";
                s.giro = 0;
            }
            case "cai" -> {
                // Horizontal direction from the body to the target; defaults to +Z.
                ExecutorVazioEntity host = ExecutorFx.corpoVivo();
                double hx = 0.0;
                double hz = 1.0;
                if (host != null) {
                    ExecutorCorpoCliente c = ExecutorCorpoCliente.de(host);
                    hx = tx - c.x();
                    hz = tz - c.z();
                    // E.g. body at x 0, z 0 and target at 3, 4 gives (0.6, 0.8); under 1e-3 the
                    // target sits on the body's vertical axis and +Z is used instead of dividing
                    // by near zero.
                    double n = Math.sqrt(hx * hx + hz * hz);
                    if (n > 1.0e-3) {
                        hx /= n;
                        hz /= n;
                    } else {
                        hx = 0.0;
                        hz = 1.0;
                    }
                }
                s.deDir[0] = hx;
                s.deDir[1] = 0.0;
                s.deDir[2] = hz;
                s.dest[0] = tx; s.dest[1] = ty; s.dest[2] = tz;
                s.ini = agora;
                s.dur = Math.max(0.05, ms / 1000.0);
                s.estado = "cai";
                s.giro = 0;
                // Roll resets.
                s.rolo = 0.0;
                s.roloDe = 0.0;
                // Seed pos/dir for the first frame.
                ExecutorLaminaVoo.cai(0.0, s.dur, s.dest, hx, hz, s.pos, s.dir);
            }
            // cravada sets no dur; cravar takes only the elapsed time.
            case "cravada" -> {
                // Pinned in the ground: from the orbit it starts at the target pointing down; already
                // out, it eases from its current pose.
                if (!vinhaDaMao) {
                    s.de[0] = tx; s.de[1] = ty; s.de[2] = tz;
                    s.deDir[0] = 0; s.deDir[1] = -1; s.deDir[2] = 0;
                } else {
                    copiar(s.pos, s.de);
                    copiar(s.dir, s.deDir);
                }
                s.dest[0] = tx; s.dest[1] = ty; s.dest[2] = tz;
                s.ini = agora;
                s.estado = "cravada";
                s.rolo = 0;
            }
            case "orbita" -> {
                // Already in orbit, or no live body: dock at once; the early return skips marking
                // the blade out below.
                if (!vinhaDaMao || ExecutorFx.corpoVivo() == null) {
                    s.estado = "orbita";
                    ExecutorFx.FORA[idx] = false;
                    return;
                }
                // A repeated orbita during volta keeps the return leg running instead of
                // restarting it.
                if (!s.estado.equals("volta")) {
                    copiar(s.pos, s.de);
                    copiar(s.dir, s.deDir);
                    // The current spin carries into the return roll, which eases to the orbit roll on docking.
                    s.roloDe = s.rolo + s.giro;
                    s.giro = 0;
                    s.ini = agora;
                    s.estado = "volta";
                }
            }
            // Any other state parks the blade at the target pointing down; atualizar leaves it
            // there untouched.
            default -> {
                s.dest[0] = tx; s.dest[1] = ty; s.dest[2] = tz;
                copiar(s.dest, s.pos);
                s.dir[0] = 0; s.dir[1] = -1; s.dir[2] = 0;
                s.ini = agora;
                s.estado = estado;
                s.rolo = 0;
                s.giro = 0;
            }
        }
        // Resetting quadro makes the next atual recompute even within the same frame.
        ExecutorFx.FORA[idx] = true;
        s.quadro = -1;
    }

    /**
     * idx must be 0..2. Returns null while in orbit, including when this very update just docked
     * the blade.
     */
    public static Solta atual(int idx) {
        Solta s = SOLTAS[idx];
        if (s.estado.equals("orbita")) return null;
        atualizar(idx, BossQuadro.segundos(), false);
        return s.estado.equals("orbita") ? null : s;
    }

    static double[] posicao(int idx) {
        if (idx < 0 || idx > 2) return null;
        Solta s = atual(idx);
        return s == null ? null : s.pos;
    }

    /** Origem do voo; {@code null} fora de {@code voo}. */
    static double[] partida(int idx) {
        if (idx < 0 || idx > 2) return null;
        Solta s = SOLTAS[idx];
        return s.estado.equals("voo") ? s.de : null;
    }

    private static void atualizar(int idx, double agora, boolean snapshot) {
        Solta s = SOLTAS[idx];
        long quadro = BossQuadro.id();
        // At most one update per frame id; snapshot bypasses this so aoEstado reads the exact
        // current pose.
        if (!snapshot && quadro == s.quadro) return;
        s.quadro = quadro;
        // Elapsed time is clamped at 0.
        double p = Math.max(0.0, agora - s.ini);
        switch (s.estado) {
            case "voo" -> {
                // Flight over the fixed [0, dur] window; the starting roll scales by the flight factor.
                double f = ExecutorLaminaVoo.voo(p, s.dur, s.de, s.deDir, s.dest, s.pos, s.dir);
                s.rolo = s.roloDe * f;
                s.giro = ExecutorLaminaVoo.giroPairando(p, s.dur);
            }
            case "cai" -> {
                ExecutorLaminaVoo.cai(p, s.dur, s.dest, s.deDir[0], s.deDir[2], s.pos, s.dir);
            }
            case "cravada" -> ExecutorLaminaVoo.cravar(p, s.de, s.deDir, s.dest, s.pos, s.dir);
            case "volta" -> {
                // The slot is looked up every frame so the return follows the moving body; with no
                // live body the blade docks at once.
                if (!lugarNaOrbita(idx, TMP, TMP2)) {
                    s.estado = "orbita";
                    ExecutorFx.FORA[idx] = false;
                    return;
                }
                double k = ExecutorLaminaVoo.volta(p, s.de, s.deDir, TMP, TMP2, s.pos, s.dir);
                // Eases from roloDe to the orbit roll along the signed delta from
                // AnimMat.deltaGraus, weighted by AnimMat.su5(k).
                s.rolo = s.roloDe + AnimMat.deltaGraus(s.roloDe, roloNaOrbita(idx, s.dir)) * AnimMat.su5(k);
                // k reaching 1 means docked; FORA clears here.
                if (k >= 1.0) {
                    s.estado = "orbita";
                    ExecutorFx.FORA[idx] = false;
                }
            }
            default -> { }
        }
    }

    /** Where the blade docks in orbit; falls back to the model socket from {@link ExecutorRegras}. False without a live body. */
    private static boolean lugarNaOrbita(int idx, double[] pos, double[] dir) {
        ExecutorVazioEntity host = ExecutorFx.corpoVivo();
        // dir starts as +Y; the socket fallback below writes only pos.
        dir[0] = 0;
        dir[1] = 1;
        dir[2] = 0;
        if (host == null) return false;
        ExecutorCorpoCliente c = ExecutorCorpoCliente.de(host);
        if (c.lugarDaLamina(idx, pos, dir)) return true;
        double[] socket = ExecutorRegras.doModelo(ExecutorRegras.NUCLEOS[idx],
                c.x(), c.y(), c.z(), (float) c.yaw(), 0.1875);
        copiar(socket, pos);
        return true;
    }

    /** Signed roll angle (deg) about the blade axis {@code dir}, from the rest side vector to the body's
     *  current blade side; 0 without a live body or side. */
    private static double roloNaOrbita(int idx, double[] dir) {
        ExecutorVazioEntity host = ExecutorFx.corpoVivo();
        // TMP3 receives the current blade side; no side gives roll 0.
        if (host == null || !ExecutorCorpoCliente.de(host).ladoDaLamina(idx, TMP3)) return 0.0;
        // Rotate model-local +X into the frame whose +Y is dir (the rest side).
        ROTACAO.rotationTo(0f, 1f, 0f, (float) dir[0], (float) dir[1], (float) dir[2])
                .transform(EIXO_X.set(1f, 0f, 0f));
        // Signed angle about dir from E (rest side) to S (current side).
        double cx = EIXO_X.y * TMP3[2] - EIXO_X.z * TMP3[1];
        double cy = EIXO_X.z * TMP3[0] - EIXO_X.x * TMP3[2];
        double cz = EIXO_X.x * TMP3[1] - EIXO_X.y * TMP3[0];
        // atan2 of ((E×S)·dir, E·S) gives the signed angle in degrees. E.g. dir (0,1,0), E
        // (1,0,0), S (0,0,-1): E×S = (0,1,0), so atan2(1, 0) = 90.
        return Math.toDegrees(Math.atan2(cx * dir[0] + cy * dir[1] + cz * dir[2],
                EIXO_X.x * TMP3[0] + EIXO_X.y * TMP3[1] + EIXO_X.z * TMP3[2]));
    }

    private static void copiar(double[] de, double[] para) {
        para[0] = de[0];
        para[1] = de[1];
        para[2] = de[2];
    }
}
