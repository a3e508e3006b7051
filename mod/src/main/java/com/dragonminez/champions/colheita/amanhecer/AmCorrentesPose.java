package com.dragonminez.champions.colheita.amanhecer;

/**
 * Pose do personagem nas correntes: escolhe o clipe de guarda, golpe ou
 * vitória a partir do degrau do show. Todo o juízo é puro.
 */
public final class AmCorrentesPose {
    private AmCorrentesPose() {}

    public static final String ESTADO = "pt.eu.pose";
    public static final int NADA = 0, LUTA = 1, ATAQUE = 2, VITORIA = 3;
    /** Duração de cada golpe no ciclo. */
    public static final double PASSO = 0.5;
    public static final double VITORIA_DUR = 2.40, ONDA = 0.14;
    public static final String GUARDA = "tm.guarda";

    static final String[] GOLPES_CHAO = {"combat.golpe_jab", "combat.golpe_direto", "combat.golpe_gancho"};
    static final String[] GOLPES_AR = {"combat.golpe_ar_jab", "combat.golpe_ar_direto", "combat.golpe_ar_gancho"};

    static final String[] VITORIA_A = {"duelo.vitoria_punho_d", "ev.comemora_ar_b"};
    static final String[] VITORIA_B = {"ev.comemora", "ev.comemora_ar"};

    /** Todos os clipes usados pela pose. */
    public static String[] clipes() {
        return new String[]{GUARDA, GOLPES_CHAO[0], GOLPES_CHAO[1], GOLPES_CHAO[2],
                GOLPES_AR[0], GOLPES_AR[1], GOLPES_AR[2], VITORIA_A[0], VITORIA_A[1], VITORIA_B[0], VITORIA_B[1]};
    }

    /** Fase da pose no tempo t, ou NADA; dt[0] recebe o tempo desde o início do segmento. */
    public static int fase(AmShow.Degrau degrau, double t, double[] dt) {
        // Cleared first so that NADA always leaves 0 in dt[0].
        if (dt != null && dt.length > 0) dt[0] = 0;
        if (degrau == null || degrau.n() == 0 || Double.isNaN(t)) return NADA;
        int i = AmMotor.segmento(degrau.t, t);
        if (i < 0) return NADA;
        String estado = txt(degrau.v[i]);
        double relogio = t - degrau.t[i];
        int fase = NADA;
        if ("ataque".equals(estado)) fase = ATAQUE;
        else if ("luta".equals(estado)) {
            // Guard is shown only in the step right before an attack.
            if (i + 1 < degrau.n() && "ataque".equals(txt(degrau.v[i + 1]))) fase = LUTA;
        } else if ("vitoria".equals(estado)) {
            if (i > 0 && "ataque".equals(txt(degrau.v[i - 1]))
                    && relogio < 2.54) fase = VITORIA;
        }
        if (fase != NADA && dt != null && dt.length > 0) dt[0] = relogio;
        return fase;
    }
    static String txt(Object o) { return o == null ? "" : o.toString(); }

    /** Clipe escolhido por clipe(): nome, tempo local, laço e mistura. */
    public static final class Clipe { public String clipe; public double tl; public boolean laco; public int mistura; }

    /** Preenche out com o clipe da fase; false quando não há nada a sobrepor. */
    public static boolean clipe(int fase, double dt, double deslocamento, double onda,
                                int ordinal, boolean arredio, Clipe out) {
        if (fase == LUTA) {
            out.clipe = GUARDA; out.tl = Math.max(0, dt) + deslocamento;
            out.laco = true; out.mistura = 6; return true;
        }
        if (fase == ATAQUE) {
            // The offset shifts the cycle by 0..PASSO. For tl = 1.2 and ordinal 1: n = 2, clip
            // index 0, local time 0.2.
            double tl = Math.max(0, dt) + defasagem(deslocamento);
            int n = (int) Math.floor(tl / PASSO);
            String[] lista = arredio ? GOLPES_AR : GOLPES_CHAO;
            // floorMod keeps the index non-negative for a negative ordinal.
            out.clipe = lista[Math.floorMod(n + ordinal, lista.length)];
            out.tl = tl - n * PASSO;
            out.laco = false; out.mistura = 2; return true;
        }
        if (fase == VITORIA) {
            double adianto = dt - onda * 0.4;
            if (adianto < 0) {   // a guarda até a vitória começar
                out.clipe = GUARDA; out.tl = Math.max(0, dt) + deslocamento;
                out.laco = true; out.mistura = 3; return true;
            }
            if (adianto >= VITORIA_DUR) return false;
            // Ordinals that are multiples of 3 get VITORIA_B. arredio picks the air variant at
            // index 1.
            out.clipe = (Math.floorMod(ordinal, 3) == 0 ? VITORIA_B : VITORIA_A)[arredio ? 1 : 0];
            out.tl = adianto; out.laco = false; out.mistura = 5; return true;
        }
        return false;
    }

    /** Resto não negativo de d no PASSO. */
    public static double defasagem(double d) {
        // Java % keeps the sign of d, so -0.2 % 0.5 is -0.2, which is returned as 0.3.
        double m = d % PASSO;
        return m < 0 ? m + PASSO : m;
    }

    /** Gira atual em direção a alvo pelo menor arco, no máximo passoMax por
     *  chamada; se atual não for finito, vai direto ao alvo. */
    public static double girar(double atual, double alvo, double passoMax) {
        if (Double.isNaN(atual) || Double.isInfinite(atual)) return alvo;
        double m = 2 * Math.PI;
        // % leaves dif within (-2π, 2π), and the two steps bring it to [-π, π]. From 350° toward
        // 10°, -340° becomes +20°.
        double dif = (alvo - atual) % m;
        if (dif > Math.PI) dif -= m;
        if (dif < -Math.PI) dif += m;
        if (Math.abs(dif) <= Math.max(0, passoMax)) return alvo;
        // The result is not wrapped back into any range.
        return atual + Math.signum(dif) * passoMax;
    }
}
