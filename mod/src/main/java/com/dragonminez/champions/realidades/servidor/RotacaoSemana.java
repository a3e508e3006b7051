package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.config.RealidadesConfig;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A variação desta semana, derivada do id da semana e do índice de rotação sobre as listas
 * da configuração.
 */
public record RotacaoSemana(String semana,
                            int indice,
                            String divergencia,
                            String errante, Map<Rota, Integer> posicaoErrante,
                            Rota rotaDupla,
                            List<String> vitrine) {

    /**
     * indice picks from each list cyclically with floorMod, so negatives wrap. With 3 items, -1
     * gives item 2 and 4 gives item 1. A null or empty list yields "" or an empty vitrine.
     */
    public static RotacaoSemana de(String semana, int indice, RealidadesConfig.Rotacao config) {
        String dv = config.divergencias == null || config.divergencias.isEmpty() ? ""
                : config.divergencias.get(Math.floorMod(indice, config.divergencias.size()));
        String le = config.errantes == null || config.errantes.isEmpty() ? ""
                : config.errantes.get(Math.floorMod(indice, config.errantes.size()));
        // Posição da errante, calculada por rota
        Map<Rota, Integer> posicao = new EnumMap<>(Rota.class);
        // Positions come from the week id, not from indice, so the errant's place changes every
        // week even when the index repeats.
        for (Rota r : Rota.TRES) posicao.put(r, posicaoErrante(semana, r));
        Rota dupla = Rota.MAQUINA;
        // Rota configurada que não existe ou não tem realidades cai na Máquina
        if (config.rotaDupla != null && !config.rotaDupla.isEmpty()) {
            Rota escolhida = Rota.porChave(config.rotaDupla.get(Math.floorMod(indice, config.rotaDupla.size())));
            if (escolhida != null && escolhida.temRealidades()) dupla = escolhida;
        }
        List<String> vitrine = config.vitrine == null || config.vitrine.isEmpty() ? List.of()
                : List.copyOf(config.vitrine.get(Math.floorMod(indice, config.vitrine.size())));
        return new RotacaoSemana(semana, indice, dv == null ? "" : dv,
                le == null ? "" : le, Map.copyOf(posicao), dupla, vitrine);
    }

    /*
     * Posição 1..3 da errante por (semana, rota) via hash: deriva da semana, é determinística.
     */
    public static int posicaoErrante(String semana, Rota rota) {
        // String.hashCode is fixed by the language, so the same week and route give the same
        // position on every JVM. The mixing spreads the bits before reducing to 1..3.
        int m = (semana + "|" + rota.chave()).hashCode();
        m = (m ^ (m >>> 16)) * 0x45d9f3b;
        return 1 + Math.floorMod(m ^ (m >>> 16), 3);
    }
}
