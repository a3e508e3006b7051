package com.dragonminez.champions.sintonia.servidor;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * A superfície pública da Sintonia para o resto do mod. Cada método se
 * blinda: se a Sintonia quebrar, o erro só vai para o log.
 */
public final class SintoniaGanchos {
    private SintoniaGanchos() {
    }

    /**
     * Repassa uma finalização ao serviço da Sintonia.
     */
    public static void finalizacao(ServerPlayer jogador, LivingEntity alvoPedido) {
        // Only RuntimeException and LinkageError are caught, so a Sintonia class that fails to
        // link is logged too. Other Errors still propagate.
        try {
            SintoniaServico.finalizou(jogador, alvoPedido);
        } catch (RuntimeException | LinkageError t) {
            LogUtils.getLogger().warn("[V15-R sintonia] finalizacao: {}", t.toString());
        }
    }

    /**
     * Repassa uma defesa perfeita ao serviço da Sintonia.
     */
    public static void defesaPerfeita(ServerPlayer jogador, LivingEntity atacante,
                                      String tipo) {
        // Uses the same guard as finalizacao.
        try {
            SintoniaServico.defesaPerfeitaExterna(jogador, atacante, tipo);
        } catch (RuntimeException | LinkageError t) {
            LogUtils.getLogger().warn("[V15-R sintonia] defesa: {}", t.toString());
        }
    }

}
