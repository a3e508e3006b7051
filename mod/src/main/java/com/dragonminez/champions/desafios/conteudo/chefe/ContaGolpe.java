package com.dragonminez.champions.desafios.conteudo.chefe;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Conta, por jogador, os acertos de um golpe e o dano somado, para aplicar os limites de acertos
 * e de dano.
 */
public final class ContaGolpe {
    private final Map<UUID, Integer> acertos = new HashMap<>();
    private final Map<UUID, Double> soma = new HashMap<>();

    /** Ainda pode acertar? (max <= 0 = sem limite) */
    public boolean podeAcertar(UUID uuid, int max) {
        return max <= 0 || acertos.getOrDefault(uuid, 0) < max;
    }

    /** Quanto ainda cabe de dano. Double.MAX_VALUE se sem teto. */
    public double tetoRestante(UUID uuid, double teto) {
        // A zero, negative or NaN ceiling means no cap.
        if (!(teto > 0)) return Double.MAX_VALUE;
        // Floored at 0, so damage already past the ceiling leaves nothing rather than a negative
        // amount.
        return Math.max(0, teto - soma.getOrDefault(uuid, 0.0));
    }

    /** Registra o dano aplicado: 1 acerto + o valor no acumulado. */
    public void contar(UUID uuid, double valor) {
        // A null player, or a zero, negative or NaN amount, records neither a hit nor any damage.
        if (uuid == null || !(valor > 0)) return;
        acertos.merge(uuid, 1, Integer::sum);
        soma.merge(uuid, valor, Double::sum);
    }

    public int acertos(UUID uuid) { return acertos.getOrDefault(uuid, 0); }
    public double soma(UUID uuid) { return soma.getOrDefault(uuid, 0.0); }
}
