/*
 * Runs timed community-model tests for authors and untimed review copies for staff, each in its
 * own arena reservation. autor and staff check the request, reserve a copy (of the pending
 * revision if one exists), mark it as a test and record it in ATIVOS under the player's uuid.
 * tique ends expired tests. The Ouvinte attached to each reservation moves the player in when the
 * copy is ready and drops the ATIVOS entry when that reservation is released. ATIVOS is the only
 * shared state, and each player has at most one entry.
 */
package com.dragonminez.champions.arenas.servidor.comunidade;

import com.dragonminez.champions.arenas.api.ArenaOpcoes;
import com.dragonminez.champions.arenas.api.ArenaOuvinte;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.Marcador;
import com.dragonminez.champions.arenas.api.SaidaMotivo;
import com.dragonminez.champions.arenas.comum.ArenasNomes;
import com.dragonminez.champions.arenas.comum.ComunidadeRegras;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.rede.MensagemVista;
import com.dragonminez.champions.arenas.servidor.ArenasComunidadeConfig;
import com.dragonminez.champions.arenas.servidor.ArenasConfig;
import com.dragonminez.champions.arenas.servidor.ArenasServico;
import com.dragonminez.champions.arenas.servidor.ModelosRepositorio;
import com.dragonminez.champions.arenas.servidor.ReservaImpl;
import com.dragonminez.champions.dragon.DragonCarrierGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Pruebas de modelos de la comunidad: el autor prueba su modelo por un tiempo máximo y la
 * staff revisa una copia sin límite de tiempo.
 */
final class TestesArenas {
	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private TestesArenas() {
	}

	/**
	 * Una prueba activa. {@code staff} es el modo revisión (sin fin automático).
	 */
	record Teste(String reserva, UUID jogador, String modeloId, String nome, long ate, boolean staff) {
	}

	/**
	 * Active tests keyed by player uuid; putting a new test replaces any older entry for the same
	 * player.
	 */
	private static final Map<UUID, Teste> ATIVOS = new HashMap<>();

	/**
	 * Vacía el registro de pruebas activas.
	 */
	static void limpar() {
		ATIVOS.clear();
	}

	static boolean emTeste(UUID uuid) {
		return ATIVOS.containsKey(uuid);
	}

	/**
	 * Ids de los modelos que tienen alguna reserva activa.
	 */
	static Set<String> modelosEmUsoAgora() {
		// Collects model ids from every reservation, not only tests; a model used by several
		// reservations appears once.
		Set<String> usados = new HashSet<>();
		for (ReservaImpl r : ArenasServico.reservas()) {
			usados.add(r.modelo().id());
		}
		return usados;
	}

	private static boolean numaArena(UUID uuid) {
		// True when the player is inside a reservation or already holds one, so a second test
		// can't be started on top of either.
		return ArenasServico.ondeEsta(uuid) != null || ArenasServico.reservaDe(uuid).isPresent();
	}

	/**
	 * Prueba del autor: reserva una copia de su modelo (o de la revisión pendiente) con tiempo máximo.
	 */
	static List<MensagemVista> autor(ServerPlayer jogador, String modeloId, long agora) {
		// Checks run in a fixed order: ownership, already in an arena, the carrier guard, then
		// cooldown. The first failure is the only message returned.
		ArenasComunidadeConfig.Teste regras = ArenasComunidadeConfig.get().teste();
		UUID uuid = jogador.m_20148_();
		ModeloDados modelo = modeloId == null ? null : ModelosRepositorio.dados(modeloId);
		var v = ComunidadeRegras.dono(modelo, uuid);
		if (!v.ok()) {
			return List.of(ComunidadeAcoes.erro(v));
		}
		if (numaArena(uuid)) {
			return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.ja_em_arena"));
		}
		String motivo = DragonCarrierGuard.motivoSaida(jogador);
		if (motivo != null) {
			return List.of(ComunidadeAcoes.erro(motivo));
		}
		// Cooldown is measured from the time stored by registrarTeste below, so a test counts only
		// once its reservation has succeeded.
		var t = ComunidadeRegras.teste(regras.autorPodeTestar(), EnviosArquivo.ultimoTeste(uuid), regras.cooldownMinutos(), agora);
		if (!t.ok()) {
			return List.of(ComunidadeAcoes.erro(t));
		}
		// A pending revision is tested instead of the published model. If revision data is null,
		// the name falls back to the model's own.
		boolean comofre = ModelosRepositorio.temRevisao(modeloId);
		ModeloDados id = comofre ? ModelosRepositorio.revisao(modeloId) : modelo;
		String nome = id == null ? modelo.nome : id.nome;
		ArenaOpcoes op = new ArenaOpcoes("teste_autor:" + jogador.m_36316_().getName(),
				true,
				3000,
				false,
				true,
				60_000L,
				true,
				true);
		Ouvinte ouvinte = new Ouvinte(uuid, nome, false);
		var opt = comofre ? ArenasServico.reservarRevisao(jogador.f_8924_, modeloId, op, ouvinte) : ArenasServico.reservar(jogador.f_8924_, modeloId, op, ouvinte, true);
		if (opt.isEmpty()) {
			return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.teste_sem_vaga"));
		}
		// Marked as a test and recorded for cooldown only after a copy was actually reserved; a
		// failed reservation leaves no trace.
		ArenasServico.marcarTeste(opt.get().id());
		EnviosArquivo.registrarTeste(uuid, jogador.m_36316_().getName(), agora);
		// Deadline in milliseconds: with minutosMaximos 10 and agora 1_000_000 it is 1_000_000 +
		// 600_000 = 1_600_000, which tique compares against.
		ATIVOS.put(uuid, new Teste(opt.get().id(), uuid, modeloId, nome, agora + regras.minutosMaximos() * 60_000L, false));
		return List.of(ComunidadeAcoes.ok("arenas.minha.testando", nome, regras.minutosMaximos()));
	}

	/**
	 * Revisión de la staff: copia del modelo (o de la revisión pendiente) sin límite de tiempo.
	 */
	static List<MensagemVista> staff(ServerPlayer jogador, String modeloId) {
		UUID uuid = jogador.m_20148_();
		ModeloDados modelo = modeloId == null ? null : ModelosRepositorio.dados(modeloId);
		// Unlike autor, staff skips the ownership, carrier and cooldown checks and needs only an
		// existing model.
		if (modelo == null) {
			return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.nao_encontrada"));
		}
		if (numaArena(uuid)) {
			return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.ja_em_arena"));
		}
		boolean comofre = ModelosRepositorio.temRevisao(modeloId);
		ModeloDados id = comofre ? ModelosRepositorio.revisao(modeloId) : modelo;
		if (id == null) {
			id = modelo;
		}
		ArenaOpcoes op = new ArenaOpcoes("revisao:" + jogador.m_36316_().getName(),
				true,
				3000,
				false,
				true,
				60_000L,
				true);
		Ouvinte ouvinte = new Ouvinte(uuid, id.nome, true);
		var opt = comofre ? ArenasServico.reservarRevisao(jogador.f_8924_, modeloId, op, ouvinte) : ArenasServico.reservar(jogador.f_8924_, modeloId, op, ouvinte, true);
		if (opt.isEmpty()) {
			// An empty result is reported as disabled when the arenas config is off, otherwise as
			// no free slot.
			return List.of(ComunidadeAcoes.erro(ArenasConfig.get().ativo ? "arenas.comunidade.recusa.teste_sem_vaga" : "arenas.comunidade.recusa.desligado"));
		}
		ArenasServico.marcarTeste(opt.get().id());
		// Long.MAX_VALUE as the deadline means agora < ate always holds in tique, so review copies
		// never time out.
		ATIVOS.put(uuid, new Teste(opt.get().id(), uuid, modeloId, id.nome, Long.MAX_VALUE, true));
		return List.of(ComunidadeAcoes.ok("arenas.revisao.copia", id.nome, id.versao));
	}

	static List<MensagemVista> sair(ServerPlayer jogador) {
		UUID uuid = jogador.m_20148_();
		Teste teste = ATIVOS.get(uuid);
		ReservaImpl ondeEsta = ArenasServico.ondeEsta(uuid);
		// Leaving works only when the arena the player stands in is the reservation of their own
		// test, not any other arena.
		if (teste == null || ondeEsta == null || !ondeEsta.id().equals(teste.reserva())) {
			return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.fora_do_teste"));
		}
		ondeEsta.sair(jogador);
		return List.of(ComunidadeAcoes.ok("arenas.minha.saiu"));
	}

	/**
	 * Quita las pruebas cuyas reservas ya no existen y libera las que vencieron.
	 */
	static void tique(MinecraftServer server, long agora) {
		// Quick exit so servers with no tests do no reservation lookups each tick.
		if (ATIVOS.isEmpty()) {
			return;
		}
		// Iterates a copy because entries are removed inside the loop.
		for (Teste s : new ArrayList<>(ATIVOS.values())) {
			var reserva = ArenasServico.reserva(s.reserva());
			if (reserva.isEmpty()) {
				// Two-argument remove deletes only if the player still maps to this same test, so
				// a newer test is kept.
				ATIVOS.remove(s.jogador(), s);
				continue;
			}
			if (agora < s.ate()) {
				continue;
			}
			// Removed before liberar, so a listener that runs on release finds no entry and the
			// player gets only the timeout message.
			ATIVOS.remove(s.jogador(), s);
			ServerPlayer jogador = server.m_6846_().m_11259_(s.jogador());
			if (jogador != null) {
				jogador.m_213846_(Component.m_237110_("arenas.minha.teste_tempo", s.nome()).m_130940_(ChatFormatting.GOLD));
			}
			reserva.get().liberar();
		}
	}

	/**
	 * Lleva al jugador a la copia cuando está lista y limpia el registro cuando se libera.
	 */
	private record Ouvinte(UUID jogador, String nome, boolean staff) implements ArenaOuvinte {
		/**
		 * Null when the player is not on the reservation's server's player list, for example
		 * offline.
		 */
		private ServerPlayer quem(ArenaReserva reserva) {
			return reserva.nivel().m_7654_().m_6846_().m_11259_(jogador);
		}

		@Override
		public void aoFicarPronta(ArenaReserva reserva) {
			ServerPlayer j = quem(reserva);
			List<String> nomes = new ArrayList<>();
			for (Marcador m : reserva.marcadores("")) {
				nomes.add(m.nome());
			}
			// Prefers the spawn marker named entrada.a.1, else lets ArenasNomes pick from the
			// marker names; a null pick counts as a failed entry.
			String entrada = nomes.contains("entrada.a.1") ? "entrada.a.1" : ArenasNomes.entradaPadrao(nomes);
			if (j == null || entrada == null || !reserva.entrar(j, entrada)) {
				// No se pudo entrar: la prueba se cancela y la copia se libera.
				ArenaReserva viva = reserva;
				Teste teste = ATIVOS.get(jogador);
				// Removes the entry only if it still points to this reservation, so a newer test
				// by the same player survives.
				if (teste != null && teste.reserva().equals(viva.id())) {
					ATIVOS.remove(jogador);
				}
				if (j != null) {
					j.m_213846_(Component.m_237110_("arenas.minha.teste_falhou", nome).m_130940_(ChatFormatting.RED));
				}
				viva.liberar();
				return;
			}
			j.m_213846_(Component.m_237110_(staff ? "arenas.revisao.copia_pronta" : "arenas.minha.teste_pronto", nome, reserva.modelo().versao()).m_130940_(ChatFormatting.GREEN));
		}

		@Override
		public void aoGolpeLetal(ArenaReserva reserva, ServerPlayer vencedor, LivingEntity perdedor, DamageSource causa) {
			ServerPlayer j = quem(reserva);
			MutableComponent msg = Component.m_237110_("arenas.teste.ko", vencedor.m_36316_().getName(), perdedor == null ? "—" : perdedor.m_7755_().getString()).m_130940_(ChatFormatting.YELLOW);
			if (j != null) {
				j.m_213846_(msg);
			}
		}

		@Override
		public void aoSair(ArenaReserva reserva, ServerPlayer jogador, SaidaMotivo motivo) {
			// Disconnect and release exits are left alone; any other exit that leaves no members
			// frees the copy.
			if (motivo == SaidaMotivo.DESCONECTOU || motivo == SaidaMotivo.LIBERADA) {
				return;
			}
			// Sin nadie dentro, la copia se libera.
			if (reserva.membros().isEmpty()) {
				reserva.liberar();
			}
		}

		@Override
		public void aoLiberar(ArenaReserva reserva) {
			Teste teste = ATIVOS.get(jogador);
			// Ignores releases of reservations that are not this player's current test, such as
			// one tique already removed.
			if (teste == null || !teste.reserva().equals(reserva.id())) {
				return;
			}
			ATIVOS.remove(jogador);
			ServerPlayer j = quem(reserva);
			// Only authors are told the test ended; staff reviews end silently.
			if (j != null && !staff) {
				j.m_213846_(Component.m_237110_("arenas.minha.teste_fim", nome).m_130940_(ChatFormatting.GRAY));
			}
		}
	}
}
