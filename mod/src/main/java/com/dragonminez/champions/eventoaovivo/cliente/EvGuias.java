package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.dragonminez.champions.eventoaovivo.comum.EvFormacao;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;

import java.util.List;

/**
 * Os corpos-guia do evento: as correntes luminosas entre eles e o desenho dos
 * corpos. EvFormacao decide posições e estados; aqui só se desenha.
 */
public final class EvGuias {
    private EvGuias() {}

    /** Contrato do corpo-guia; sem implementação registrada, nada é desenhado. */
    public interface Corpo {
        void desenhar(String id, double[] p, double yr, String clipe, double tl, double alfa, float pt);
    }
    /**
     * Null means no guide bodies are drawn. Being volatile, an implementation registered later is
     * seen on the next frame.
     */
    public static volatile Corpo CORPO;

    static final double[] CIANO = {0.37, 0.96, 1.0}, CLARO = {0.85, 1.0, 1.0};

    /** Fios de luz de cada guia: brilho ciano por fora e núcleo claro. */
    static void correntes(List<TravessiaFx.Prim> l, EvRoteiro R, EvMotor.Amostra S) {
        for (EvFormacao.Guia g : EvFormacao.guia(R, S.tv)) {
            // Skips guides with no chain or with alpha of 0.01 or less.
            if (g.corrente == null || g.alfa <= 0.01) continue;
            double[][] pts = {g.corrente.de(), g.corrente.ate()};
            double a = g.alfa;
            // Two ribbons share the same points: a wide 0.55 glow at 55% alpha, and a thin 0.08
            // core at 90% alpha.
            l.add(new TravessiaFx.Fita(TravessiaFx.Lote.GLOW, pts, new double[]{0.55, 0.55},
                    new double[]{0.55 * a, 0.55 * a}, CIANO, false));
            l.add(new TravessiaFx.Fita(TravessiaFx.Lote.NUCLEO, pts, new double[]{0.08, 0.08},
                    new double[]{0.9 * a, 0.9 * a}, CLARO, false));
        }
    }

    /** Os corpos da formação e, se houver, o guia dos atores, com alfa cheio. */
    static void corpos(EvRoteiro R, EvMotor.Amostra S, float pt) {
        Corpo c = CORPO; if (c == null) return;
        for (EvFormacao.Guia g : EvFormacao.guia(R, S.tv))
            c.desenhar(g.id, g.pos, g.yaw, g.clipe, g.tl, g.alfa, pt);
        EvAtores.Guia a = EvAtores.guia(R, S);
        // The actor guide always draws at alpha 1, whatever the formation's alpha.
        if (a != null) c.desenhar(a.id(), a.pos(), a.yaw(), a.clip(), a.tl(), 1, pt);
    }
}
