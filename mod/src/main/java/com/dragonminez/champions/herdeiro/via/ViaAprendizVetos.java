/*
 * Collects, from many other server systems, the reasons a player may not use the route right now,
 * and turns them into ViaAprendizRegras.Motivo values. veto checks the player's own state first,
 * then the core travel block reason, then combat, scenes and several activities in a fixed order,
 * returning the first that applies. Most external queries go through sim: an exception there
 * counts as blocked, while a missing class counts as not blocked. territorioAlheio separately
 * decides whether a position belongs to someone else, using base protection and dominion data.
 */
package com.dragonminez.champions.herdeiro.via;

import com.dbchampions.core.api.ChampionsBaseCoreApi;
import com.dbchampions.core.api.ChampionsCampaignTravelApi;
import com.dbchampions.core.api.ChampionsClanApi;
import com.dbchampions.core.api.ChampionsProtectionApi;
import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dragonminez.champions.api.HerdeiroApi;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.ChampionsCosmosDominion;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelService;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.eventoaovivo.servidor.EvProtecoes;
import com.dragonminez.champions.galactic.GalacticInvasion;
import com.dragonminez.champions.galactic.GalacticService;
import com.dragonminez.champions.herdeiro.servidor.HerdeiroAlvos;
import com.dragonminez.champions.herdeiro.via.ViaAprendizRegras.Motivo;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.natal.show.servidor.NatalShowApi;
import com.dragonminez.champions.planetabills.viagem.ViagemServico;
import com.dragonminez.champions.salas.SalasApi;
import com.dragonminez.champions.torneio.servidor.TorneioServico;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ViaAprendizVetos {
	/**
	 * Radius in blocks around the player's own clan base core within which a protected spot in
	 * another level is still accepted; baseDoProprioCla compares against its square.
	 */
	static final double RAIO_BASE = 160.0;

	private ViaAprendizVetos() {
	}

	// Falha em tempo de execução conta como bloqueio; classe ausente (mod não carregado) não bloqueia.
	private static boolean sim(BooleanSupplier quem) {
		try {
			return quem.getAsBoolean();
		} catch (RuntimeException ex) {
			return true;
		} catch (LinkageError ex) {
			return false;
		}
	}

	/**
	 * A null player, or any failing state check at the top, gives ESTADO. Order decides the reason
	 * reported: a player both in combat and in a tournament gets COMBATE.
	 */
	public static Motivo veto(ServerPlayer player) {
		if (player == null || player.m_9232_() || player.m_213877_() || !player.m_6084_() || player.m_5833_()) {
			return Motivo.ESTADO;
		}
		// The core reason comes before the local combat sources, so its more specific mapping,
		// such as GUERRA for a siege, wins.
		Motivo core = core(player.m_20148_());
		if (!core.ok()) return core;
		if (emCombate(player)) return Motivo.COMBATE;
		if (emCena(player)) return Motivo.CENA;
		if (sim(() -> HerdeiroApi.emCaca(player.m_20148_()))) return Motivo.CACA;
		if (sim(() -> HerdeiroApi.emEmbate(player.m_20148_()))) return Motivo.EMBATE;
		if (sim(() -> TorneioServico.travado(player.m_20148_()))) return Motivo.TORNEIO;
		if (sim(() -> DsService.corridaDe(player) != null)) return Motivo.DESAFIO;
		if (sim(() -> SalasApi.emSala(player.m_20148_()))) return Motivo.SALA;
		if (sim(() -> ChampionsInstanceService.isInstanced(player))) return Motivo.INSTANCIA;
		if (emEvento(player)) return Motivo.EVENTO;
		return Motivo.OK;
	}

	/**
	 * Unlike sim, here a missing class also yields ESTADO, so the core travel check blocks when it
	 * cannot be asked.
	 */
	static Motivo core(UUID jogador) {
		String razao;
		try {
			razao = ChampionsCampaignTravelApi.blockReason(jogador);
		} catch (RuntimeException | LinkageError ex) {
			return Motivo.ESTADO;
		}
		return deCore(razao);
	}

	/**
	 * Null or empty means no block, and unknown non-empty codes fall to ESTADO. For example,
	 * "clan_conflict" gives GUERRA and "dragon_ball_carrier" gives ESFERAS.
	 */
	public static Motivo deCore(String razao) {
		if (razao == null || razao.isEmpty()) return Motivo.OK;
		return switch (razao) {
			case "in_combat" -> Motivo.COMBATE;
			case "duel", "siege", "clan_conflict" -> Motivo.GUERRA;
			case "dragon_ball_carrier" -> Motivo.ESFERAS;
			case "core_travel" -> Motivo.CENA;
			default -> Motivo.ESTADO;
		};
	}

	/**
	 * Any one of three sources is enough, and || stops at the first true, so the later ones are
	 * not queried. A player without stats data gives false for the CombatTimer cooldown.
	 */
	public static boolean emCombate(ServerPlayer player) {
		return sim(() -> ChampionsCombatCoordinator.isBusy(player.m_20148_()))
				|| sim(() -> StatsProvider.get(StatsCapability.INSTANCE, player).map(sd -> sd.getCooldowns().hasCooldown("CombatTimer")).orElse(false))
				|| sim(() -> HerdeiroAlvos.emPvp(player));
	}

	/**
	 * Any listed service that reports the player as occupied makes this true; veto maps it to
	 * CENA.
	 */
	public static boolean emCena(ServerPlayer player) {
		return sim(() -> ViagemServico.viajando(player))
				|| sim(() -> ChampionsCosmosService.campaignTravelBlocked(player))
				|| sim(() -> FastTravelService.busy(player))
				|| sim(() -> SuperDashService.isActive(player))
				|| sim(() -> BossFightService.emCena(player))
				|| sim(() -> NatalShowApi.emShow(player))
				|| sim(() -> EstadoCaido.executando(player));
	}

	/**
	 * Event protection, an event show, or being in the nearby list of the current galactic
	 * invasion; with no invasion, that last part is false.
	 */
	public static boolean emEvento(ServerPlayer player) {
		return sim(() -> EvProtecoes.protegido(player) || EvProtecoes.noShow(player))
				|| sim(() -> {
					GalacticInvasion invasao = GalacticService.current();
					return invasao != null && invasao.nearby().contains(player);
				});
	}

	/**
	 * A narrower test made only of the boss-scene and combat-coordinator checks.
	 */
	public static boolean emLutaDeSaga(ServerPlayer player) {
		return sim(() -> BossFightService.emCena(player))
				|| sim(() -> ChampionsCombatCoordinator.isBusy(player.m_20148_()));
	}

	/**
	 * True means foreign or uncertain ground, so null arguments and any failure block. On a
	 * protected spot, a player in another level passes only near their own clan's base core. A
	 * player in the same level is blocked if they cannot interact there, and otherwise falls
	 * through to the dominion check.
	 */
	public static boolean territorioAlheio(ServerPlayer player, ServerLevel mundo, BlockPos pos) {
		if (player == null || mundo == null || pos == null) return true;
		String dim = mundo.m_46472_().m_135782_().toString();

		try {
			if (ChampionsBaseCoreApi.isProtected(dim, pos)) {
				if (player.m_9236_() != mundo) return !baseDoProprioCla(player, dim, pos);
				if (!ChampionsProtectionApi.canInteract(player, pos)) return true;
			}
		} catch (RuntimeException | LinkageError ex) {
			return true;
		}

		try {
			// Outside any body or dominion the spot is free; a contested dominion blocks everyone,
			// and an owned one blocks anyone who is not its owner.
			var corpo = ChampionsCosmosDominion.bodyAt(dim, pos);
			if (corpo == null) return false;
			var dominio = ChampionsCosmosDominion.dominion(corpo.id());
			if (dominio == null) return false;
			return dominio.contested() || dominio.clanId() != null && !ChampionsCosmosDominion.ownedBy(player, dominio);
		} catch (RuntimeException | LinkageError ex) {
			return true;
		}
	}

	// Verdadeiro se houver um núcleo de base do clã do jogador a até RAIO_BASE blocos (distância ao quadrado).
	private static boolean baseDoProprioCla(ServerPlayer player, String dim, BlockPos pos) {
		// A player with no clan has no own base, so the spot counts as foreign. For example, a
		// core 100 blocks away gives 10000 ≤ 25600 (160²), so the result is true.
		UUID cla = ChampionsClanApi.clanIdOfPlayer(player.m_20148_());
		if (cla == null) return false;
		for (BaseCoreSnapshot base : ChampionsBaseCoreApi.list()) {
			if (cla.equals(base.clanId()) && dim.equals(base.dimension())
					&& base.position().m_123331_(pos) <= 25600.0) {
				return true;
			}
		}
		return false;
	}
}
