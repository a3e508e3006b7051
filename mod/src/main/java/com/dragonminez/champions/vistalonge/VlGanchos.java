package com.dragonminez.champions.vistalonge;

import net.minecraft.server.level.ServerPlayer;

/**
 * Ganchos chamados de fora do plugin. Engolem os próprios erros, para que uma falha
 * aqui não chegue a quem chama.
 */
public final class VlGanchos {
    private VlGanchos() {}

    /**
     * Abre uma cena à volta do ponto do dragão nas fases RITUAL e SELECTION, pelo tempo
     * que falta da duração configurada; com menos de 3 s restantes, não faz nada.
     */
    public static void dragao(ServerPlayer alvo, String dim, int x, int z, String fase,
                              long decorridoMs) {
        try {
            VlConfig.Dragao d = VlConfig.get().dragao;
            if (alvo == null || !d.ligado || !VistaLonge.ligado()) return;
            if (!"RITUAL".equals(fase) && !"SELECTION".equals(fase)) return;
            // Remaining time: segundos 65 with 60 000 ms elapsed leaves 5 000 ms. A negative
            // elapsed counts as 0.
            long ms = d.segundos * 1000L - Math.max(0, decorridoMs);
            if (ms < 3_000) return;
            // The +0.5 places the centre in the middle of the block.
            VistaLonge.cena(alvo, "dragao", dim, x + 0.5, z + 0.5, d.raioBlocos, ms, d.prioridade);
        } catch (RuntimeException | LinkageError e) {
            VlServico.LOG.debug("[VistaLonge] gancho do dragão: {}", e.toString());
        }
    }
}
