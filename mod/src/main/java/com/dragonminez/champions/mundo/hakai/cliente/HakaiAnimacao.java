/*
 * Tracks the client-side phases of one cast as a small state machine. Every method takes the
 * current time in seconds as `agora`. Network events set the phase and stamp `inicio`: the charge
 * calls, then `ciclo`, `explosao`, `selar`, `restaurar` or `cancelar`. `tique` must be called each
 * frame so that timeouts return the machine to NADA. The static curves turn elapsed seconds or
 * charge progress into 0–1 or scale values, mostly through the smoothstep `suave`, and
 * `runasNovas` reports how many rune steps have just lit.
 */
package com.dragonminez.champions.mundo.hakai.cliente;

public final class HakaiAnimacao {

    public enum Fase { NADA, CARGA, LANCAR, CICLO, IMPLOSAO, SELO, RESTAURO }

    public static final double ERGUER_SEG = 0.60;
    public static final double LANCAR_SEG = 0.80;
    public static final double IMPLODIR_SEG = 1.40;
    public static final double VAZIO_SEG = 0.45;
    public static final double POEIRA_FIM_SEG = 7.0;
    public static final double CAM_FOV_MAX = 1.3;
    public static final double CAM_SUBIR_SEG = 2.6;
    public static final double CAM_SEGURAR_SEG = 1.4;
    public static final double CAM_VOLTAR_SEG = 2.0;
    public static final double SELO_SEG = 0.90;
    public static final double RESTAURO_SEG = 1.60;
    public static final double CARGA_SILENCIO_SEG = 3.0;
    public static final double CICLO_MAX_SEG = 40.0;

    private Fase fase = Fase.NADA;
    private double inicio;
    /**
     * Time of the last charge message, used only by the silence timeout in `tique`. It is separate
     * from `inicio`, which marks the phase start.
     */
    private double ultimaNoticia;
    private double progresso;
    private double progressoEm;
    private boolean pausada;
    private boolean lancador;

    public Fase fase() {
        return fase;
    }

    public boolean lancador() {
        return lancador;
    }

    public boolean pausada() {
        return pausada;
    }

    /**
     * Resets every charge field and marks this client as the caster, including the rune counter,
     * so a new charge relights runes from zero.
     */
    public void cargaInicio(double agora) {
        fase = Fase.CARGA;
        inicio = agora;
        ultimaNoticia = agora;
        progresso = 0.0;
        progressoEm = agora;
        pausada = false;
        lancador = true;
        runasTocadas = 0;
    }

    public void cargaProgresso(double agora, int pct) {
        if (fase != Fase.CARGA) {
            // When progress arrives without a prior start, the charge is backdated by ERGUER_SEG
            // so `segundos` already reads 0.6 and `mao` is at its end.
            cargaInicio(agora - ERGUER_SEG);
        }
        double p = Math.max(0.0, Math.min(1.0, pct / 100.0));
        // Progress only ever rises. A later lower pct, such as 40 after 60, keeps 0.6 but still
        // refreshes the silence timer below.
        if (p >= progresso) {
            progresso = p;
            progressoEm = agora;
        }
        ultimaNoticia = agora;
        pausada = false;
    }

    /**
     * Freezes `carga` at the last reported value and restarts the 3 s silence window. It is
     * ignored outside CARGA.
     */
    public void cargaFora(double agora) {
        if (fase == Fase.CARGA) {
            pausada = true;
            ultimaNoticia = agora;
        }
    }

    public void ciclo(double agora, boolean souAutor) {
        // Parses as souAutor || (lancador && fase == CARGA), and it must run before `fase` is
        // overwritten on the next line. The caster keeps its role only if it was still charging.
        lancador = souAutor || lancador && fase == Fase.CARGA;
        fase = lancador ? Fase.LANCAR : Fase.CICLO;
        inicio = agora;
        progresso = 1.0;
    }

    public void explosao(double agora) {
        fase = Fase.IMPLOSAO;
        inicio = agora;
    }

    public void selar(double agora) {
        fase = Fase.SELO;
        inicio = agora;
        lancador = false;
    }

    public void restaurar(double agora) {
        fase = Fase.RESTAURO;
        inicio = agora;
        lancador = false;
    }

    public void cancelar() {
        fase = Fase.NADA;
        lancador = false;
        pausada = false;
        progresso = 0.0;
        runasTocadas = 0;
    }

    /**
     * Only advances or ends phases by timeout. The charge timeout counts from the last message,
     * not from `inicio`, so steady progress messages keep it alive indefinitely.
     */
    public void tique(double agora) {
        double s = agora - inicio;
        switch (fase) {
            case CARGA -> {
                if (agora - ultimaNoticia > CARGA_SILENCIO_SEG) cancelar();
            }
            case LANCAR -> {
                if (s >= LANCAR_SEG) {
                    fase = Fase.CICLO;
                }
            }
            case CICLO -> {
                if (s > CICLO_MAX_SEG) cancelar();
            }
            case IMPLOSAO -> {
                if (s >= POEIRA_FIM_SEG) cancelar();
            }
            case SELO -> {
                // Keeps the phase for an extra 0.6 s after the seal animation, ending at 1.5 s.
                if (s >= SELO_SEG + 0.6) cancelar();
            }
            case RESTAURO -> {
                if (s >= RESTAURO_SEG + 0.6) cancelar();
            }
            default -> { }
        }
    }

    public double segundos(double agora) {
        return Math.max(0.0, agora - inicio);
    }

    /**
     * Returns 0 when idle and 1 in any post-charge phase. While charging it creeps ahead at 0.125
     * per second, capped at one step. For example, progress 0.5 reported 0.4 s ago reads 0.55, and
     * after 2 s it stays at 0.625.
     */
    public double carga(double agora) {
        if (fase != Fase.CARGA) {
            return fase == Fase.NADA ? 0.0 : 1.0;
        }
        if (pausada) {
            return progresso;
        }
        // Extrapolates slightly past the last reported progress, capped at one step
        return Math.min(1.0, Math.min(progresso + 0.125, progresso + Math.max(0.0, agora - progressoEm) * 0.125));
    }

    public static double mao(double s) {
        return suave(0.00, 0.60, s);
    }

    public static double esfera(double p) {
        return suave(0.00, 0.55, p);
    }

    public static double feixe(double p) {
        return suave(0.35, 0.60, p);
    }

    /**
     * Maps the state name to a crack band; null or unknown gives 0. For example, CRITICAL at f 0.5
     * gives 0.70 + 0.15 = 0.85.
     */
    public static double rachaduras(String estado, double fase) {
        double f = Math.max(0.0, Math.min(1.0, fase));
        return switch (estado == null ? "" : estado) {
            case "DESTABILIZING" -> 0.35 + 0.35 * f;
            case "CRITICAL" -> 0.70 + 0.30 * f;
            case "DETONATING" -> 1.0;
            default -> 0.0;
        };
    }

    /**
     * A cubic shrink from 1.0 to 0.12 over IMPLODIR_SEG. At t = 0.7, u = 0.5, so 1 − 0.88·0.125 =
     * 0.89.
     */
    public static double escalaImplosao(double t) {
        double u = Math.max(0.0, Math.min(1.0, t / IMPLODIR_SEG));
        double recuo = 1.0 - 0.88 * u * u * u;
        return recuo;
    }

    public static double vazio(double t) {
        // Jumps to 1 when the implosion ends, then decays with a 0.45 s time constant. At t = 1.85
        // it is e⁻¹ ≈ 0.37.
        return t < IMPLODIR_SEG ? 0.0 : Math.exp(-(t - IMPLODIR_SEG) / VAZIO_SEG);
    }

    public static double poeira(double t) {
        return Math.max(0.0, Math.min(1.0, (t - 1.0) / (POEIRA_FIM_SEG - 1.0)));
    }

    public static double poeiraAlfa(double t) {
        return suave(1.0, 1.6, t) * (1.0 - suave(4.8, POEIRA_FIM_SEG, t));
    }

    /**
     * Contracts to 0.3 by k = 0.12, then expands. At k = 1 the radius is 0.3·(3.6 + 2.2·semente),
     * which is 1.08 for semente 0 and 1.74 for semente 1.
     */
    public static double raioPoeira(double k, double semente) {
        double ida = 1.0 - 0.70 * suave(0.00, 0.12, k);
        double volta = 1.0 + (2.6 + 2.2 * semente) * suave(0.10, 1.00, k);
        return ida * volta;
    }

    public static double fov(double t) {
        double max = CAM_FOV_MAX - 1.0;
        if (t < CAM_SUBIR_SEG) {
            return 1.0 + max * suave(0.0, CAM_SUBIR_SEG, t);
        }
        // The 4.0 and 6.0 literals equal CAM_SUBIR_SEG + CAM_SEGURAR_SEG and that sum plus
        // CAM_VOLTAR_SEG. The zoom therefore holds at 1.3 until 4 s and is back to 1.0 by 6 s.
        return 1.0 + max * (1.0 - suave(4.0, 6.0, t));
    }

    public static double fovCarga(double p) {
        return 1.0 + 0.08 * suave(0.75, 1.0, p);
    }

    /**
     * Smoothstep: x is clamped to [a, b] and eased with zero slope at both ends. The midpoint
     * gives 0.5, and a quarter of the way gives 0.15625.
     */
    public static double suave(double a, double b, double x) {
        double u = (x - a) / (b - a);
        u = u < 0 ? 0 : (u > 1 ? 1 : u);
        return u * u * (3.0 - 2.0 * u);
    }

    public static final int RUNAS = 12;
    public static final int RACHAS = 14;

    /**
     * Number of runes already reported as lit. It is reset only by `cargaInicio` and `cancelar`.
     */
    private int runasTocadas;

    public static double runas(double p) {
        return suave(0.50, 1.00, p);
    }

    public int runasNovas(double p) {
        // The 1e-9 keeps a product like 11.9999999 from flooring to 11.
        int acesas = (int) Math.floor(runas(p) * RUNAS + 1e-9);
        // Returns only the increase and never lowers the counter. If p = 0.75, then `runas` = 0.5
        // and 6 runes are lit; with 4 already counted, 2 are returned, and a later lower p returns
        // 0.
        int novas = Math.max(0, acesas - runasTocadas);
        runasTocadas = Math.max(runasTocadas, acesas);
        return novas;
    }
}
