package com.dragonminez.champions.natal.show.cliente.mundo;

import com.dragonminez.champions.colheita.cliente.AmPalcoQuadro;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.mojang.blaze3d.systems.RenderSystem;

/**
 * Fachada pros efeitos genericos: {@link #genericos} desenha os efeitos do
 * quadro e {@link #quads} devolve o contador de quads.
 */
public final class NsEspelhoPonte {

    private NsEspelhoPonte() {
    }

    /** Desenha os efeitos genericos do tema na chamada. Silencioso se nao houver nada. */
    public static void genericos(AmPalcoQuadro q) {
        if (q == null || q.est == null) return;
        if (!NsChaves.ligado("luz")) return;

        // Luz testa profundidade, mas nao escreve nela.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        // terminar(q) still runs when a part throws, because the Disjuntor catches
        // RuntimeException and LinkageError inside each roda().
        NsEfeitos.comecar();
        // Cada parte passa pelo Disjuntor, pra uma parte com erro ser desligada
        // sozinha sem perder o quadro.
        NsDisjuntor.roda("palco.corpos", () -> NsEfeitos.visitarCorpos(q));
        NsDisjuntor.roda("palco.genericos", () -> NsEfeitos.genericos(q));
        NsDisjuntor.roda("palco.genericos2", () -> NsEfeitos.genericos2(q));
        NsEfeitos.terminar(q);
    }

    /** Quads desenhados pelos efeitos. */
    public static int quads() {
        return NsEfeitos.quads();
    }
}
