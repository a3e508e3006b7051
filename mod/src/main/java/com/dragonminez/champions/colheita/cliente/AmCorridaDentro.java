package com.dragonminez.champions.colheita.cliente;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * O choque da corrida visto de dentro de um palco: os feixes só correm no mundo, então, com um
 * palco aberto, a força do choque ({@code cr.choque.k}) chega como um clarão dourado que pulsa à
 * frente da câmera e uma onda que se abre a partir dele.
 */
final class AmCorridaDentro {

    private AmCorridaDentro() {
    }

    static final AmPalcoLote L_CLARAO = new AmPalcoLote("cr_dentro_clarao", AmPalcoLote.Mistura.ADITIVO);
    /** Distância do clarão à câmera, em blocos do palco. */
    static final double DIST = 24.0;

    static void palco(AmPalcoQuadro q, MultiBufferSource.BufferSource buf) {
        String b = q.bloco == null ? AmCliente.bloco() : q.bloco;
        if (!"aurora".equals(b) && !"amanhecer".equals(b)) return;
        double k = AmCorridaFeixes.c01(AmCliente.curva("cr.choque.k", 0.0));
        if (k <= 0.01) return;
        double pulso = 0.75 + 0.25 * Math.sin(q.t * Math.PI * 2.0 * 1.75);
        double x = q.cam[0] + q.camFrente[0] * DIST;
        double y = q.cam[1] + q.camFrente[1] * DIST;
        double z = q.cam[2] + q.camFrente[2] * DIST;
        double onda = (q.t * 0.8) % 1.0;
        L_CLARAO.limpar();
        L_CLARAO.textura(AmPalcoLote.BRILHO());
        L_CLARAO.sprite(q, x, y, z, DIST * 1.6 * k, 2.3, 1.3, 0.42, 0.35 * k * pulso);
        L_CLARAO.sprite(q, x, y, z, DIST * 0.5 * k, 3.2, 2.1, 0.8, 0.8 * k * pulso);
        L_CLARAO.desenhar(q);
        L_CLARAO.limpar();
        L_CLARAO.textura(AmPalcoLote.ANEL());
        L_CLARAO.sprite(q, x, y, z, DIST * (0.3 + 2.2 * onda), 2.3, 1.3, 0.42, 0.5 * k * (1.0 - onda));
        L_CLARAO.desenhar(q);
    }
}
