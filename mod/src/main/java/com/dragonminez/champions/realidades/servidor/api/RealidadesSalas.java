package com.dragonminez.champions.realidades.servidor.api;

import com.dragonminez.champions.realidades.comum.TipoSala;

import java.util.List;
import java.util.Random;

/** Catálogo de salas da realidade. */
public interface RealidadesSalas {

    /** Monta o roteiro de salas desta realidade ao entrar nela, com o RNG dado pelo motor. */
    List<TipoSala> planejar(SubidaContexto c, String realidadeId, Random rng);

    /** Inicia a sala {@code i} e devolve o handle dela. */
    SalaExecucao iniciar(SubidaContexto c, TipoSala tipo, int i);
}
