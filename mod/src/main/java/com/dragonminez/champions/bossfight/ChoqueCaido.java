package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bosses.luta.ExtensaoCaido;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;

/**
 * Extensao do estado caido: ao terminar o socorro, o jogador levanta com uma fracao da vida
 * maxima e fica protegido por um instante.
 */
final class ChoqueCaido implements ExtensaoCaido {

    /** A instancia unica da extensao. */
    static final ChoqueCaido INSTANCIA = new ChoqueCaido();

    private ChoqueCaido() {
    }

    @Override
    public boolean podeExecutar(ServerPlayer derrubado, ServerPlayer caido) {
        // Always false: this extension only acts when the revive ends.
        return false;
    }

    @Override
    public void aoTerminar(ServerPlayer ressurgido) {
        if (ressurgido == null || !ressurgido.m_6084_()) {
            return;
        }
        // Fracao da vida maxima com que o jogador levanta.
        double fracao = Math.max(0.05, Math.min(1.0, EstadoCaido.ajustes().vidaLevantar));
        // A failure here is swallowed; native health is still set below.
        try {
            if (ChampionsExactHealthService.isManaged(ressurgido)) {
                BigDecimal max = ChampionsExactHealthService.maximum(ressurgido);
                if (max != null && max.signum() > 0) {
                    // E.g. maximum 1000 at 0.25 gives 250; never below 1.
                    ChampionsExactHealthService.setCurrent(ressurgido, max.multiply(BigDecimal.valueOf(fracao))
                            .max(BigDecimal.ONE));
                }
            }
        } catch (RuntimeException ignorado) {
            // Falha na vida exata: segue com a vida nativa.
        }
        ressurgido.m_21153_(Math.max(1F, (float) (ressurgido.m_21233_() * fracao)));
        // Protected for 2000 ms after standing up.
        EstadoCaido.proteger(ressurgido, 2000L);
    }
}
