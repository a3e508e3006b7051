package com.dragonminez.champions.almas.servidor.combate;

import com.dbchampions.core.api.ChampionsDuelApi;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.champions.torneio.servidor.TorneioTravas;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.dragonminez.champions.treinamentomental.servidor.TmSessao;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;

/**
 * Onde o chamado das almas é recusado.
 * Cada leitura de outro módulo passa por uma borda: uma falha ou um módulo ausente não derruba o juízo.
 */
final class AlmasBloqueios {
    private AlmasBloqueios() {}

    /** Contexto de regras, congelamento, personagem travado em torneio, participante de duelo, duelo em andamento. */
    static boolean duelo(ServerPlayer p) {
        // Unlike the other checks, any failure in this block refuses. One exception from any of
        // the four sources blocks, even when the later sources would allow.
        try {
            if (ChampionsRegrasApi.contextoDe(p.m_20148_()).isPresent()
                    || ChampionsRegrasApi.congelado(p.m_20148_())) {
                return true;
            }
            if (TorneioTravas.personagemTravado(p)) {
                return true;
            }
            if (ChampionsDuelApi.isParticipant(p.m_20149_())) {
                return true;
            }
            return DuelCinematicService.locked(p.m_20148_());
        } catch (RuntimeException | LinkageError falha) {
            /* Na dúvida, bloqueia. */
            return true;
        }
    }

    /** Alguma cena ou ocupação que seja dona do corpo do jogador, ou o fantasma de fusão. */
    static boolean cena(ServerPlayer p) {
        // Each source is guarded on its own, so a failing or absent module counts as idle without
        // hiding the others. The first true stops the chain.
        return g(() -> ChampionsCinematicService.isActive(p))
                || g(() -> FinisherService.active(p))
                || g(() -> HeavyCine.active(p))
                || g(() -> PursuitIntercept.active(p))
                || g(() -> ZanzokenDefense.active(p))
                || g(() -> SuperDashService.isActive(p))
                || g(() -> TransformacaoCinematicService.emCena(p))
                || g(() -> FusionCinematicService.busy(p))
                || g(() -> FusionGhostCompat.isGhost(p))
                || g(() -> PrestigeCinematicService.busy(p))
                || g(() -> GalacticCinematicService.busy(p))
                || g(() -> TravessiaService.busy(p))
                || g(() -> FastTravelService.busy(p))
                || g(() -> EntradaService.bloqueiaTroca(p))
                || g(() -> BossFightService.emCena(p))
                || g(() -> AmanhecerServico.emCena(p))
                || g(() -> TmSessao.emCena(p))
                || g(() -> ArmasServico.emCena(p));
    }

    /** Morto, espectador, sem poder agir, caído, em stun, ou ocupado pelo coordenador de combate. */
    static boolean travado(ServerPlayer p) {
        // These three checks run outside g, so an exception from them reaches the caller instead
        // of counting as not blocked.
        if (!p.m_6084_() || p.m_5833_() || !ChampionsCombatEligibility.canAct(p)) {
            return true;
        }
        return g(() -> ChampionsCombatEligibility.blocksDownedOffense(p))
                || g(() -> p.m_21023_(MainEffects.STUN.get()))
                || g(() -> StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, p)
                        .map(dado -> dado.getStatus().isStunned()).orElse(false))
                || g(() -> com.dragonminez.champions.combat.ChampionsCombatCoordinator.isBusy(p.m_20148_()));
    }

    /** O juízo inteiro do chamado: duelo, cena, travado. */
    static boolean chamado(ServerPlayer p) {
        // duelo runs first, so a failure there refuses before the scene and lock checks are
        // consulted.
        return duelo(p) || cena(p) || travado(p);
    }

    /** Bloqueado fora de vida, como espectador, em duelo, em cena, em sessão de treinamento mental ou sob proteção de queda. */
    static boolean suspiro(ServerPlayer p) {
        if (!p.m_6084_() || p.m_5833_() || duelo(p) || cena(p)) {
            return true;
        }
        // Any open session blocks, whatever state it is in.
        if (g(() -> TmServico.sessaoDe(p.m_20148_()) != null)) {
            return true;
        }
        String nome = p.m_36316_().getName();
        // Any remaining protection tick blocks. Zero ticks or a failed lookup allows.
        return g(() -> com.dragonminez.champions.api.instance.ChampionsFallGuardApi.protectedTicksByName(nome) > 0);
    }

    /** Bloqueia quem está morto, é espectador ou está em duelo. */
    static boolean contra(ServerPlayer p) {
        // This is lighter than chamado: scenes, stun and combat locks do not block here.
        return !p.m_6084_() || p.m_5833_() || duelo(p);
    }

    /** Uma falha ou uma classe ausente conta como não bloqueado. */
    private static boolean g(java.util.function.BooleanSupplier s) {
        try {
            return s.getAsBoolean();
        } catch (RuntimeException | LinkageError falha) {
            return false;
        }
    }
}
