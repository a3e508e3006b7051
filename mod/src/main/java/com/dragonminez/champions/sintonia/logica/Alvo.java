/*
 * Describes a target and decides from config whether it counts. avaliar returns a reason key on
 * rejection or null on acceptance. The de factory gives a NaN power ratio, a training level of 0,
 * and the lower-cased category name as the key.
 */
package com.dragonminez.champions.sintonia.logica;

import java.util.Locale;

public record Alvo(Categoria categoria, double razaoPoder, int nivelTreinoMental, String chave) {

    public enum Categoria {
        BONECO,
        TREINO,
        ALIADO,
        JOGADOR,
        JOGADOR_TORNEIO,
        CHEFE,
        SAGA_SUPER,
        FENDA,
        TREINO_MENTAL,
        HOSTIL
    }

    public static Alvo de(Categoria categoria) {
        // A NaN ratio means HOSTIL is rejected as fraco, while categories reaching the final check
        // skip the minimum-ratio test.
        return new Alvo(categoria, Double.NaN, 0, categoria.name().toLowerCase(Locale.ROOT));
    }

    /** Motivo pelo qual o alvo não serve, ou null quando ele é aceito. */
    public String avaliar(SintoniaConfig.Alvos cfg) {
        if (categoria == null) return "sem_alvo";
        switch (categoria) {
            case BONECO:
                return "boneco";
            case TREINO:
                return "treino";
            case ALIADO:
                return "aliado";
            case JOGADOR:
                return cfg.pvp ? null : "jogador";
            case JOGADOR_TORNEIO:
                return cfg.pvp || cfg.pvpTorneio ? null : "jogador";
            case CHEFE:
                // Unlike the fixed refusals above, these cases break into the shared ratio check.
                if (!cfg.chefe) return "categoria";
                break;
            case SAGA_SUPER:
                if (!cfg.sagaSuper) return "categoria";
                break;
            case FENDA:
                if (!cfg.fenda) return "categoria";
                break;
            case TREINO_MENTAL:
                if (!cfg.treinoMental) return "categoria";
                if (nivelTreinoMental < cfg.treinoMentalNivelMin) return "fraco";
                break;
            case HOSTIL:
                if (!cfg.forteGenerico) return "comum";
                // NaN também conta como fraco
                if (!(razaoPoder >= cfg.forteRazaoMin)) return "fraco";
                return null;
            default:
                return "sem_alvo";
        }
        // Only a finite ratio is compared; for example, 0.5 against a minimum of 0.8 returns
        // fraco.
        if (Double.isFinite(razaoPoder) && razaoPoder < cfg.razaoPoderMin) return "fraco";
        return null;
    }
}
