/*
 * Helpers for the airborne form of the fight: they pick heights, jet slope and reach, clip time,
 * the language keys for hints, and a small JSON config built from VoragemAjustes and the floor
 * height.
 */
package com.dragonminez.champions.bosses.voragem;

import com.google.gson.JsonObject;

public final class VoragemNoAr {

    private VoragemNoAr() {}

    public static final String DICA_BURACO = "bosses.voragem.aviso.buraco";

    public static final double TROCA_S = 0.4;

    /**
     * A NaN base means no value was given, so the lower of piso and teto is used.
     */
    public static double base(double baseHoraNecro, double piso, double teto) {
        return Double.isNaN(baseHoraNecro) ? Math.min(piso, teto) : baseHoraNecro;
    }

    /**
     * Takes the highest of three bounds. With piso 60, noArTeto 20, ladoAlvo 70 and alvoY 75, the
     * candidates are 80, 77 and 79, giving 80.
     */
    public static double topo(VoragemAjustes a, double piso, double ladoAlvo, double alvoY) {
        return Math.max(piso + a.noArTeto, Math.max(alvoY + 4.0, ladoAlvo + 7.0));
    }

    public static double topoRio(VoragemAjustes a, double piso, double baseY) {
        return Math.max(piso + a.rioAltura, baseY + a.noArRioAcima);
    }

    /**
     * Slope is drop over horizontal distance, clamped to [-noArJatoSobe, jatosQueda]. A mouth 20
     * above a target 40 away gives 0.5 before clamping; under 8 horizontal the default jatosQueda
     * is used.
     */
    public static double quedaJato(VoragemAjustes a, double mx, double my, double mz,
                                   double ax, double ay, double az) {
        double dx = ax - mx, dz = az - mz;
        double hx = Math.sqrt(dx * dx + dz * dz);
        if (hx < 8.0) return a.jatosQueda;
        return Math.max(-a.noArJatoSobe, Math.min(a.jatosQueda, (my - ay) / hx));
    }

    /**
     * Reach is the direct distance plus 10, capped at noArAlcance; jatosComprimento is applied
     * last, so it wins when it is the larger value.
     */
    public static double comprimentoJato(VoragemAjustes a, double direta) {
        return Math.max(a.jatosComprimento, Math.min(a.noArAlcance, direta + 10.0));
    }

    public static double comprimentoEspag(VoragemAjustes a, double direta) {
        return Math.max(a.espagComprimento, Math.min(a.noArAlcance, direta + 10.0));
    }

    /**
     * Seconds in the air minus TROCA_S, floored at 0; 1000 ms gives 0.6.
     */
    public static double tempoDoClipe(long agoraMs, long noArDesdeMs) {
        return Math.max(0.0, (agoraMs - noArDesdeMs) / 1000.0 - TROCA_S);
    }

    public static boolean fraco(double metade) {
        return metade < 0.999;
    }

    /**
     * The cascaAtual of 2 or more is checked first, so casco only matters when cascaAtual is 1.
     */
    public static String dicaCasca(int cascaAtual, boolean casco) {
        if (cascaAtual >= 2) return "bosses.voragem.aviso.fora_orbita";
        if (cascaAtual == 1 && casco) return "bosses.voragem.aviso.disco";
        return "bosses.voragem.aviso.casca";
    }

    public static String dicaFase(int fase) {
        return fase <= 0 ? "bosses.voragem.aviso.fase_corpo"
            : fase == 1 ? "bosses.voragem.aviso.fase_costelas" : "bosses.voragem.aviso.fase_colapso";
    }

    public static JsonObject cfg(VoragemAjustes a, double pisoPistao) {
        JsonObject o = new JsonObject();
        o.addProperty("ligado", a.noAr);
        o.addProperty("pracaY", pisoPistao);
        o.addProperty("teto", pisoPistao + a.noArTeto);
        return o;
    }
}
