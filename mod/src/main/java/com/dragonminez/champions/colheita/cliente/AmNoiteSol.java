package com.dragonminez.champions.colheita.cliente;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * O palco "sol" da noite: o sol que cede e cai. O disco (raio {@code solRaio}, no centro
 * {@code solCentro} dos dados da noite) e a sua coroa acendem quando a fenda "p_sol" abre e
 * crescem até o instante dela. O relógio também o desenha por trás, a partir da abertura.
 */
public final class AmNoiteSol extends AmReino {

    final AmPalcoLote lLuz = new AmPalcoLote("noite_sol_luz", AmPalcoLote.Mistura.ADITIVO);

    @Override public String id() { return "sol"; }

    @Override public double exposicao(AmPalcoQuadro q) { return 1.6125; }

    @Override public double[] fundo(AmPalcoQuadro q) { return new double[]{0.010, 0.006, 0.004}; }

    @Override public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        mundo(q, buffers, true);
    }

    /**
     * O sol no quadro. {@code sozinho}: é o palco vigente (aceso por inteiro); senão, outro palco
     * o mostra por trás e ele acende com a abertura da fenda "p_sol".
     */
    void mundo(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers, boolean sozinho) {
        AmNoiteDados d = AmNoitePalma.dados();
        double k = sozinho ? 1.0 : acende(d, q.t);
        if (k <= 0.003) return;
        double[] c = d.solCentro;
        double r = d.solRaio * (0.85 + 0.15 * k);
        lLuz.limpar();
        lLuz.textura(AmPalcoLote.BRILHO());
        // coroa larga e fraca, disco quente, miolo quase branco
        lLuz.sprite(q, c[0], c[1], c[2], r * 4.0, 1.0, 0.45, 0.12, 0.35 * k);
        lLuz.sprite(q, c[0], c[1], c[2], r * 2.0, 1.0, 0.62, 0.22, 0.8 * k);
        lLuz.sprite(q, c[0], c[1], c[2], r * 1.1, 1.0, 0.92, 0.70, k);
        lLuz.desenhar(q);
    }

    /** De 0 (fenda ainda fechada) a 1 (no instante da fenda), suavizado. */
    static double acende(AmNoiteDados d, double t) {
        if (Double.isNaN(d.cedeAbre)) return 0.0;
        double fim = Double.isNaN(d.cedeT) || d.cedeT <= d.cedeAbre ? d.cedeAbre + 1.0 : d.cedeT;
        return AmPalcoRuido.ss(AmPalcoRuido.clamp((t - d.cedeAbre) / (fim - d.cedeAbre), 0.0, 1.0));
    }

    /** Quanto da plateia já mandou a sua luz ao sol (0..1), pela contagem do servidor. */
    static double conta() {
        int n = AmNoiteHud.contaServidor("sol");
        if (n <= 0) return 0.0;
        return AmPalcoRuido.clamp(n / (double) Math.max(1, AmNoiteHud.plateia("sol")), 0.0, 1.0);
    }

    @Override public void liberar() {
        lLuz.limpar();
    }
}
