package com.dragonminez.champions.colheita.servidor;

import net.minecraft.server.level.ServerPlayer;

/**
 * Ponte para a Corrida ler o estado do Amanhecer.
 */
public final class AmCorridaPonte {

    /**
     * Static access only. Every method that takes a player checks for null first, so the services
     * are never handed a null player.
     */
    private AmCorridaPonte() {}

    /**
     * Marca atividade do jogador; um jogador null é ignorado.
     *
     * @param p jogador alvo.
     */
    public static void marcarAtivo(ServerPlayer p) {
        if (p != null) ColheitaServico.marcarAtivo(p);
    }

    /**
     * Tempo ocioso do jogador desde a última atividade marcada.
     *
     * @param p jogador alvo.
     * @return o tempo ocioso, ou 0 para um jogador null.
     */
    public static double ocioso(ServerPlayer p) {
        return p == null ? 0 : ColheitaServico.ocioso(p);
    }

    /**
     * Se o jogador conta para o Amanhecer agora.
     *
     * @param p jogador alvo.
     * @return {@code false} para um jogador null.
     */
    public static boolean carregando(ServerPlayer p) {
        return p != null && AmanhecerServico.carregando(p);
    }

    /**
     * A etapa atual do Amanhecer, em chave curta.
     *
     * @return a chave do bloco da etapa.
     */
    public static String bloco() {
        return AmanhecerServico.etapa().bloco();
    }

    /**
     * Quem está na plateia agora: vivo, fora de espectador e participando do Amanhecer.
     *
     * @param p jogador alvo.
     * @return {@code true} se está vivo, fora de espectador e participando do Amanhecer.
     */
    public static boolean daPlateia(ServerPlayer p) {
        // The null check runs first and short-circuits, so no player method is called on null.
        return p != null && p.m_6084_() && !p.m_5833_() && AmanhecerLugares.participa(p);
    }
}
