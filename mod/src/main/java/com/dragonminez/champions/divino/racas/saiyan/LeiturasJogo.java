/*
 * Live implementation of LeiturasSaiyajin that asks the fury and lineage services and turns any
 * RuntimeException or LinkageError into a neutral answer. Posture and dodge readings are fixed at
 * false and 0.
 */
package com.dragonminez.champions.divino.racas.saiyan;

import com.dragonminez.champions.combat.furia.FuriaService;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.linhagem.LinhagemConsulta;
import com.dragonminez.champions.linhagem.LinhagemIds;

import net.minecraft.server.level.ServerPlayer;

public final class LeiturasJogo implements LeiturasSaiyajin {

    public static final LeiturasJogo INSTANCIA = new LeiturasJogo();

    /**
     * Lineage id whose charges cargasAscendentes reads; when it is null, that method reports 0.
     */
    static final String ASCENDENTE =
            LinhagemIds.texto(6, LinhagemIds.no(3, 4));

    @Override
    public boolean furia(ContextoDivino ctx) {
        ServerPlayer jogador = ctx.jogador();
        try {
            return jogador != null && FuriaService.ativa(jogador);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Fixed answer regardless of the context.
     */
    @Deprecated
    @Override
    public boolean posturaQuebrada(ContextoDivino ctx) {
        return false;
    }

    @Deprecated
    @Override
    public long esquivaPerfeita(ContextoDivino ctx) {
        return 0L;
    }

    @Override
    public double fracaoVida(ContextoDivino ctx) {
        // Delegates straight to the context's own life fraction.
        return ctx.fracaoVida();
    }

    /**
     * Charges for ASCENDENTE, clamped so that negative counts become 0. The result is also 0 when
     * there is no player or the lookup fails.
     */
    @Override
    public int cargasAscendentes(ContextoDivino ctx) {
        ServerPlayer jogador = ctx.jogador();
        if (jogador == null || ASCENDENTE == null) return 0;
        try {
            return Math.max(0, LinhagemConsulta.cargas(jogador, ASCENDENTE));
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }
}
