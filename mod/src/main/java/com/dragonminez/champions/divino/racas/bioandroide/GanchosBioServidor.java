/*
 * Server-side bio-android hooks, shared through one instance. Max health comes from the context's
 * own readings when present, else from the player. Any non-finite, non-positive, null or failing
 * read gives 0. Boss hits reject PvP first, then accept any of several boss signals. Ki theft and
 * posture return pass through to the context.
 */
package com.dragonminez.champions.divino.racas.bioandroide;

import com.dragonminez.champions.bosses.luta.ContaServidor;
import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.bosses.luta.PosturaBoss;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class GanchosBioServidor implements GanchosBio {

    public static final GanchosBioServidor INSTANCIA = new GanchosBioServidor();

    private GanchosBioServidor() {
    }

    @Override
    public double vidaMaxima(ContextoDivino ctx) {
        // Context readings win even with no player; a NaN or negative reading yields 0.
        if (ctx != null && ctx.tem(ContextoDivino.Gancho.LEITURAS)) {
            double vida = ctx.vidaMaxima().doubleValue();
            return Double.isFinite(vida) && vida > 0 ? vida : 0;
        }
        ServerPlayer jogador = ctx == null ? null : ctx.jogador();
        if (jogador == null) return 0;
        try {
            // The exact service is asked only when it reports the player as exact; a null maximum
            // counts as 0.
            BigDecimal exata = ChampionsExactHealthService.isExact(jogador)
                    ? ChampionsExactHealthService.maximum(jogador)
                    : BigDecimal.valueOf(jogador.m_21233_());
            double valor = exata == null ? 0 : exata.doubleValue();
            return Double.isFinite(valor) && valor > 0 ? valor : 0;
        } catch (RuntimeException | LinkageError ignorada) {
            return 0;
        }
    }

    @Override
    public boolean golpeDeChefe(ContextoDivino ctx, GolpeDivino golpe) {
        // Because this check runs first, a PvP hit is never a boss hit, even when its boss flag is
        // set.
        if (golpe == null || golpe.pvp()) return false;
        if (golpe.chefe()) return true;
        try {
            // A hit inside fair-damage handling counts as a boss hit before the attacker is looked
            // up.
            if (DanoJusto.emGolpe()) return true;
            ServerPlayer jogador = ctx == null ? null : ctx.jogador();
            if (jogador == null || golpe.atacante() == null) return false;
            // The attacker is looked up by UUID only when the player is in a server level.
            if (jogador.m_9236_() instanceof ServerLevel sl) {
                Entity atacante = sl.m_8791_(golpe.atacante());
                if (atacante != null && PosturaBoss.deBoss(atacante)) return true;
            }
            // Por fim, conta como chefe se o jogador tem peso registrado na conta do servidor.
            return ContaServidor.pesoDoJogador(jogador) != null;
        } catch (RuntimeException | LinkageError ignorada) {
            return false;
        }
    }

    @Override
    public boolean roubarKi(ContextoDivino ctx, UUID alvo, double fracaoDreno) {
        // With no context there is nothing to act on, so this reports false.
        return ctx != null && ctx.roubarKi(alvo, fracaoDreno);
    }

    @Override
    public boolean devolverPostura(ContextoDivino ctx, double fracaoMaximo) {
        return ctx != null && ctx.devolverPostura(fracaoMaximo);
    }
}
