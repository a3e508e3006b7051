package com.dragonminez.champions.linhagem.racas.arcosiano;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;

public final class KiArcosiano {

    private KiArcosiano() {}

    // Custo de ki da tecnica para o jogador, ja com o modificador de custo (nunca negativo).
    // null se faltar jogador, tecnica ou stats, ou se a conta falhar.
    public static BigDecimal custo(ServerPlayer jogador, KiAttackData tecnica) {
        if (jogador == null || tecnica == null) return null;
        try {
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
            if (dados == null) return null;
            // A negative modifier counts as zero, so the cost is never negative. A base of 100
            // with modifier 0.8 gives 80, and with -0.5 gives 0.
            return tecnica.getCalculatedCostExact(dados).multiply(BigDecimal.valueOf(Math.max(0.0, dados.getKiAttackCostModifier())));
        } catch (RuntimeException semCusto) {
            return null;
        }
    }
}
