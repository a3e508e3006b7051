/*
 * Drives the transient accents of the divine silhouette aura from a single intensity value i.
 * Static helpers map i onto charge (1 to 1.35) and link (0.35 to 1) ranges and onto rate and scale
 * factors, and suavizar smooths the target intensity. For each instance, nova seeds the trend
 * state and passo, called every frame, detects turning points that start the surge, wave and
 * settle timers. valores packs their current strengths into a float array, which ativa and
 * usaPolidaUI read.
 */
package com.dragonminez.champions.client.aura.silhueta;

public final class AuraSilhuetaTransicao {

    /**
     * Timer cap meaning long idle, so timers never grow without bound; by then surge and settle
     * are zero and the wave is off.
     */
    public static final double INATIVO = 9.0;
    /**
     * Trend direction (+1 rising, -1 falling) and last extreme of charge and link, used by passo's
     * hysteresis.
     */
    int dirC;
    int dirL;
    double extC;
    double extL;
    /**
     * Seconds since the surge, wave and settle last started; the floor and strength fields are
     * their amplitudes.
     */
    double tS = INATIVO;
    double tO = INATIVO;
    double tA = INATIVO;
    double pisoS;
    double forcaS;
    double forcaO;
    double pisoA;
    double forcaA;

    private AuraSilhuetaTransicao() {}

    private static double clamp01(double x) {
        return x < 0 ? 0 : (x > 1 ? 1 : x);
    }

    /**
     * Smoothstep of x between a and b, clamped to 0 below a and 1 above b.
     */
    private static double suave(double a, double b, double x) {
        double k = clamp01((x - a) / (b - a));
        return k * k * (3.0 - 2.0 * k);
    }

    /**
     * 0 until i reaches 1 and full at 1.35; for example 1.175 gives 0.5.
     */
    static double cargaDe(double i) {
        return clamp01((i - 1.0) / 0.35);
    }

    static double ligDe(double i) {
        return clamp01((i - 0.35) / 0.65);
    }

    /**
     * s[0] is the displayed value and s[1] an intermediate stage, and dt is clamped to 0..0.1 s so
     * a stall cannot jump. Non-divine: one exponential step with a 0.35 s constant, so dt 0.05
     * moves about 13% of the way, and s[1] mirrors s[0]. Divine: two cascaded stages, each using
     * 0.14 s when rising and 0.19 s when falling.
     */
    public static void suavizar(double[] s, double alvo, double dt, boolean divina) {
        dt = Math.min(Math.max(dt, 0.0), 0.1);
        if (!divina) {
            s[0] += (alvo - s[0]) * (1.0 - Math.exp(-dt / TAU_UI));
            s[1] = s[0];
            return;
        }
        s[1] += (alvo - s[1]) * (1.0 - Math.exp(-dt / (alvo > s[1] ? TAU_SOBE : TAU_DESCE)));
        s[0] += (s[1] - s[0]) * (1.0 - Math.exp(-dt / (s[1] > s[0] ? TAU_SOBE : TAU_DESCE)));
    }

    /**
     * 1 for i ≤ 0.4, falling smoothly to 0 at i ≥ 0.95.
     */
    static double presencaDe(double i) {
        return 1.0 - suave(0.4, 0.95, i);
    }

    /**
     * Shrinks tongues by up to 14% with charge when not smooth, and by up to 28% at full presence
     * when smooth.
     */
    public static double escalaLinguas(double cel, double liso, double i) {
        double lisoP = suave(0.3, 0.6, liso);
        double cargaF = cargaDe(i) * clamp01(cel) * (1.0 - suave(0.3, 0.6, clamp01(liso)));
        return (1.0 - 0.14 * cargaF) * (1.0 - 0.28 * presencaDe(i) * lisoP);
    }

    public static double taxaFluxoDivina(double cel, double liso, double i, boolean reduzido, double rastro) {
        double fator = (1.0 + 0.6 * cargaDe(i)) * (1.0 + 0.8 * rastro) * (reduzido ? 0.6 : 1.0);
        return fator * (1.0 - 0.55 * presencaDe(i)) * escalaLinguas(cel, liso, i);
    }

    /**
     * From 0.28 at i ≤ 0.4 up to 1 at i ≥ 0.95.
     */
    public static double taxaDesenho(double i) {
        return 1.0 - 0.72 * presencaDe(i);
    }

    /**
     * Seeds direction and extremes from the current values, so the first passo sees no false
     * turning point.
     */
    public static AuraSilhuetaTransicao nova(double i) {
        AuraSilhuetaTransicao s = new AuraSilhuetaTransicao();
        double c = cargaDe(i);
        double l = ligDe(i);
        s.dirC = c > 0.5 ? 1 : -1;
        s.extC = c;
        s.dirL = l > 0.5 ? 1 : -1;
        s.extL = l;
        return s;
    }

    /**
     * The larger of the carried-over floor decaying with 0.4 s and a new pulse that rises over
     * 0.18 s and then decays; zero from 3.5 s on.
     */
    double surto() {
        if (tS >= 3.5) return 0;
        return Math.max(pisoS * Math.exp(-tS / 0.4),
                forcaS * suave(0.0, 0.18, tS) * Math.exp(-Math.max(tS - 0.18, 0.0) / 0.4));
    }

    double assenta() {
        if (tA >= 3.5) return 0;
        return Math.max(pisoA * Math.exp(-tA / 0.45),
                forcaA * suave(0.0, 0.12, tA) * Math.exp(-Math.max(tA - 0.2, 0.0) / 0.45));
    }

    /**
     * Keeps the current settle value as the floor, so a restart never makes it drop abruptly.
     */
    private void assentar(double forca) {
        pisoA = assenta();
        forcaA = forca;
        tA = 0;
    }

    /**
     * A turn requires a move of 0.15 past the last extreme, which filters jitter, and each effect
     * has a minimum gap before it can restart.
     */
    public void passo(double i, double dt) {
        dt = Math.min(Math.max(dt, 0.0), 0.1);
        tS = Math.min(INATIVO, tS + dt);
        tO = Math.min(INATIVO, tO + dt);
        tA = Math.min(INATIVO, tA + dt);
        double c = cargaDe(i);
        double l = ligDe(i);

        // Carga: pico seguido de queda assenta; vale seguido de subida dispara o surto
        if (dirC > 0) {
            if (c >= extC) extC = c;
            else if (c < extC - 0.15) {

                // A peak of at least 0.4 followed by a fall triggers a full-strength settle, at
                // most once every 0.6 s.
                if (extC >= 0.4 && tA >= 0.6) assentar(1.0);
                dirC = -1;
                extC = c;
            }
        } else {
            if (c <= extC) extC = c;
            else if (c > extC + 0.15) {

                if (tS >= 0.7) {
                    pisoS = surto();
                    // Deeper valleys give stronger surges: a valley of 0 gives 1, 0.3 gives 0.5,
                    // and 0.6 or more gives 0.
                    forcaS = 1.0 - suave(0.0, 0.6, extC);
                    tS = 0;
                }
                dirC = 1;
                extC = c;
            }
        }

        // Ligação: queda assenta; subida a partir de perto de zero dispara a onda
        if (dirL > 0) {
            if (l >= extL) extL = l;
            else if (l < extL - 0.15) {

                if (extL >= 0.6 && tA >= 0.6) assentar(0.55);
                dirL = -1;
                extL = l;
            }
        } else {
            if (l <= extL) extL = l;
            else if (l > extL + 0.15) {

                if (extL < 0.35 && tO >= 0.55) {
                    // A valley of 0.1 gives about 0.71, and 0 gives full strength.
                    forcaO = 1.0 - extL / 0.35;
                    tO = 0;
                }
                dirL = 1;
                extL = l;
            }
        }
    }

    /**
     * Piecewise linear: 0..0.45 maps to 0..0.35, 0.45..1 to 0.35..1, and values above 1 are
     * unchanged, so PRESENCA_UI 0.45 shows as 0.35.
     */
    public static double escalaUI(double i) {
        if (i <= 0.45) return i * (0.35 / 0.45);
        if (i <= 1.0) return 0.35 + (i - 0.45) * (0.65 / 0.55);
        return i;
    }

    static final double TAU_SOBE = 0.14;
    static final double TAU_DESCE = 0.19;

    static final double TAU_UI = 0.35;

    /**
     * tv is the array from valores: the effect is active while the surge, a wave under 0.6 s old,
     * or the settle is above its small threshold.
     */
    public static boolean ativa(float[] tv) {
        return tv[0] > 0.01f
                || (tv[2] < 0.6f && tv[5] > 0.01f)
                || tv[3] > 0.03f;
    }

    public static boolean usaPolidaUI(float i, float[] tv) {
        return Math.abs(i - 0.45f) > 0.02f || ativa(tv);
    }

    public static final double PRESENCA_UI = 0.45;

    /**
     * saida needs at least six slots: surge, its timer, wave timer, settle, its timer and wave
     * strength; reduzido halves the three strengths.
     */
    public float[] valores(boolean reduzido, float[] saida) {
        double k = reduzido ? 0.5 : 1.0;
        saida[0] = (float) (surto() * k);
        saida[1] = (float) tS;
        saida[2] = (float) tO;
        saida[3] = (float) (assenta() * k);
        saida[4] = (float) tA;
        saida[5] = (float) (tO < 0.6 ? forcaO * k : 0.0);
        return saida;
    }
}
