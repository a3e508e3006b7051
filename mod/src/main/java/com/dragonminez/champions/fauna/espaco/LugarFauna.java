package com.dragonminez.champions.fauna.espaco;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Provedor de lugares de fauna ao redor de um ponto.
 */
public interface LugarFauna {

    /** Vagas ao redor do ponto. Padrão: nenhuma. */
    default List<Lugar> vagas(ServerLevel n, double x, double y, double z,
                              double raio, long agoraMs) {
        // Returns an immutable empty list, so callers must not add to the result.
        return List.of();
    }

    /** Lista de lugares ao redor do ponto. Padrão: nenhuma. */
    default List<Lugar> lista(ServerLevel n, double x, double y, double z,
                              double raio, long agoraMs) {
        return List.of();
    }

    /**
     * This is the only method without a default, so a provider that overrides nothing else still
     * has to name itself.
     */
    String nome();

    /** Lugar de fauna; {@code id} obrigatório, {@code especie} nula vira "". */
    record Lugar(
            String id,
            String especie,
            double x,
            double y,
            double z,
            float yaw,
            float escala,
            int grupo,
            double alcanceLista,
            int estado,
            long dado) {

        public Lugar {
            // An empty id is rejected as well as null, so every Lugar has a usable key.
            if (id == null || id.isEmpty()) throw new IllegalArgumentException("lugar sem id");
            especie = especie == null ? "" : especie;
        }

    }
}
