package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Each frame, ver runs before desenhar; when the panel is frozen, desenhar gets a grey-wrapped
 * Pincel.
 */
public interface PainelRecurso {

    /** le o estado atual e monta a vista do painel. */
    PainelVista ver(PainelLeitura leitura, PainelTextos textos, long agoraMs);

    /** pinta o recurso com os dados do quadro. */
    void desenhar(Pincel g, PainelQuadro q);
}
