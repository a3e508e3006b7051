package com.dragonminez.champions.caminho.kits;

import net.minecraft.server.level.ServerPlayer;

/**
 * Itens de kit cujo pré-requisito é um degrau do Caminho do jogador: o item precisa
 * estar ativo, o jogador precisa estar no caminho do item e ter o degrau dele
 * desbloqueado, consultado pela {@link CaminhoNucleoPorta}.
 */
public final class KitsCaminho {
    private KitsCaminho() {}

    /** O jogador tem o item {@code itemId} pelo seu Caminho? */
    public static boolean tem(ServerPlayer jogador, String itemId) {
        // The activity check comes first, so a disabled item never queries the Caminho.
        if (jogador == null || !KitsConfig.itemAtivo(itemId)) return false;
        String caminho = KitsRegras.caminhoDoItem(itemId);
        String degrau = KitsRegras.degrauDoItem(itemId);
        // Calling equals on the item's path makes a null player path a plain "no". Both the path
        // and the rung must hold.
        return caminho != null && caminho.equals(CaminhoNucleoPorta.caminho(jogador))
                && CaminhoNucleoPorta.desbloqueado(jogador, degrau);
    }

    public static boolean podeDestruirPlaneta(ServerPlayer jogador) {
        return tem(jogador, "destruir_planeta");
    }

    public static boolean podeRestaurarPlaneta(ServerPlayer jogador) {
        return tem(jogador, "restaurar");
    }

    /** Fator de reparo: 1.0, ou o fator do Restaurar se o jogador o tem. */
    public static double fatorReparo(ServerPlayer jogador) {
        // This uses the same "restaurar" item as podeRestaurarPlaneta, so one switch governs both.
        return tem(jogador, "restaurar") ? KitsRegras.restaurarFator(KitsConfig.get()) : 1.0;
    }
}
