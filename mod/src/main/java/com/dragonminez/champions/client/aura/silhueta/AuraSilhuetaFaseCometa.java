package com.dragonminez.champions.client.aura.silhueta;

/**
 * A fase do fluxo do cometa de uma aura: anda pelo mesmo avanço do fluxo. Fundida, segue o fluxo
 * direto; na divina com cadência, anda em degraus ({@code cadencia} degraus por unidade de fluxo),
 * cada degrau numa rampa suave, e só quando há cometa (o peso {@code cometa} mistura a fase em
 * degraus com a direta). O valor dá a volta em 3600, como o fluxo.
 */
public final class AuraSilhuetaFaseCometa {

    private float continuo;
    private float valor;

    /** Avança a fase pelo passo do fluxo deste quadro. */
    public void passo(float avanco, float cometa, boolean divina, double cadencia, boolean fundidos) {
        continuo += avanco;
        if (continuo > 3600.0F) {
            continuo -= 3600.0F;
        }
        if (fundidos || !divina || cadencia <= 0.0) {
            valor = continuo;
            return;
        }
        double degraus = continuo * cadencia;
        double inteiro = Math.floor(degraus);
        double f = degraus - inteiro;
        // Smoothstep inside each step, so the phase holds and then moves to the next step.
        double rampa = f * f * (3.0 - 2.0 * f);
        float escada = (float) ((inteiro + rampa) / cadencia);
        float k = Math.max(0.0F, Math.min(1.0F, cometa));
        valor = continuo + (escada - continuo) * k;
    }

    /** A fase atual (o uniforme {@code FluxoCometa}). */
    public float valor() {
        return valor;
    }
}
