/*
 * Gathers a player's real situation from stats, optional modules and room state into a
 * SalaRecusa.Situacao, and lets SalaRecusa.motivo choose the refusal reason; callers treat null as
 * "no refusal". Every optional-module probe goes through ok or its own catch, so a module that is
 * absent or fails contributes "not blocking" instead of an error.
 */
package com.dragonminez.champions.salas.servidor;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.caminho.provacao.ProvacaoServico;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.dragon.DragonCarrierGuard;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.salas.logica.SalaRecusa;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.servidor.TmJogador;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Borda que lê o estado real do jogador e o traduz para o contrato puro da
 * Sala. Módulos instalados ou removidos entram por chamada; ausência significa
 * apenas que nenhuma recusa deles se aplica no momento.
 */
final class SalasRecusas {
    private SalasRecusas() {
    }

    static String motivo(ServerPlayer jogador) {
        return motivo(jogador, null);
    }

    /**
     * propria is a room the player may already belong to; being in that room does not count as
     * being in another room.
     */
    static String motivo(ServerPlayer jogador, SalaViva propria) {
        if (jogador == null) return "indisponivel";
        // dados is null when the stats capability is absent; the death check then relies only on
        // the player flag, and the combat check only on the coordinator.
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).resolve().orElse(null);
        String hangar = null;
        // hangar stays null when the carrier module is missing or fails, which means no hangar
        // reason applies.
        try {
            hangar = DragonCarrierGuard.motivoSaida(jogador);
        } catch (RuntimeException | LinkageError ignora) {
            // Compatibilidade opcional: ausência da classe significa ausência do módulo.
        }
        // The arguments must follow the order of Situacao's components, since they are positional
        // booleans plus one string.
        return SalaRecusa.motivo(new SalaRecusa.Situacao(
                jogador.m_21224_() || dados != null && !dados.getStatus().isAlive(),
                jogador.m_5803_(),
                jogador.m_5833_(),
                jogador.m_20159_() || jogador.m_20160_(),
                ok(() -> EntradaService.noSalao(jogador.m_20148_())),
                SalasServico.salaDe(jogador.m_20148_()) != null && SalasServico.salaDe(jogador.m_20148_()) != propria,
                AncoraSala.tem(jogador),
                ok(() -> TmServico.sessaoDe(jogador.m_20148_()) != null
                        || TmJogador.lerAncora(jogador) != null
                        || jogador.m_9236_().m_46472_() == TmIds.DIMENSAO),
                ok(() -> ProvacaoServico.ativo(jogador.m_20148_())),
                ok(() -> ChampionsArenasApi.reservaDe(jogador.m_20148_()).isPresent()
                        || ChampionsArenasApi.naDimensao(jogador)),
                ok(() -> ChampionsInstanceService.isInstanced(jogador)),
                hangar,
                dados != null && dados.getCooldowns().hasCooldown("CombatTimer")
                        || ok(() -> ChampionsCombatCoordinator.isBusy(jogador.m_20148_())),
                ok(() -> ChampionsCinematicService.isActive(jogador))
        ));
    }

    /**
     * Any runtime or linkage failure reads as false, so a missing or broken module can never add a
     * refusal.
     */
    private static boolean ok(BooleanSupplier verificacao) {
        try {
            return verificacao.getAsBoolean();
        } catch (RuntimeException | LinkageError ignora) {
            return false;
        }
    }
}
