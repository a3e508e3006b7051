/*
 * Turns challenge and divine-power events into notices for Avisos, and also handles three
 * housekeeping events: server tick, server stop and player logout. Each notice handler first asks
 * Avisos.ouvindo about its type, so no payload is built when it returns false. It then calls
 * Avisos.emitir with the type, a player id string, a player name, and alternating key/value pairs.
 * Each notice handler swallows RuntimeException and LinkageError, so a failure there does not
 * escape into the firing event. The tick handler passes queued notices to Avisos.entregar. On
 * server stop, Avisos and AvisosGanchos are cleared, and on logout AvisosGanchos drops that
 * player's entries.
 */
package com.dragonminez.champions.avisos;

import com.dragonminez.champions.api.divino.DivinoDomUsadoEvent;
import com.dragonminez.champions.api.divino.DivinoSessaoEvent;
import com.dragonminez.champions.desafios.api.DesafioEvento;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsMembro;
import com.dragonminez.champions.desafios.servidor.DsService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AvisosAp1Eventos {

	private AvisosAp1Eventos() {
	}

	/**
	 * LOWEST priority puts this after higher-priority tick listeners, so notices they queue during
	 * this END phase can be delivered in the same tick.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void avisosTique(TickEvent.ServerTickEvent event) {
		// ServerTickEvent fires in both the START and END phases, so this check makes delivery run
		// once per tick.
		if (event.phase != TickEvent.Phase.END) return;
		// When the queue count is zero or negative, entregar is not called.
		if (Avisos.naFila() <= 0) return;
		Avisos.entregar();
	}

	@SubscribeEvent
	public static void avisosParou(ServerStoppedEvent event) {
		Avisos.zerar();
		AvisosGanchos.limpar();
	}

	@SubscribeEvent
	public static void avisosSaiu(PlayerEvent.PlayerLoggedOutEvent event) {
		// Per-player memory is only dropped when Avisos.vazio() returns false. The key is the
		// player's UUID, the same key AvisosGanchos stores under.
		if (Avisos.vazio()) return;
		AvisosGanchos.esquecer(event.getEntity().m_20148_());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void avisoDesafioIniciou(DesafioEvento.Iniciando evento) {
		try {
			if (!Avisos.ouvindo("desafio.iniciou")) return;
			// The notice covers the whole challenge, so the player id and name are empty strings.
			// The members are passed as one comma-joined string.
			Avisos.emitir("desafio.iniciou", "", "",
					"run", evento.run(), "catalogo", evento.catalogo(),
					"membros", uuids(evento.membros()));
		} catch (RuntimeException | LinkageError ignorada) {
		}
	}

	@SubscribeEvent
	public static void avisoDesafioSala(DesafioEvento.SalaIniciou evento) {
		try {
			if (!Avisos.ouvindo("desafio.sala.iniciou")) return;
			// The index is shifted by one in the notice, so an event indice of 0 is reported as 1.
			Avisos.emitir("desafio.sala.iniciou", "", "",
					"run", evento.run(), "indice", evento.indice() + 1, "tipo", evento.tipoId());
		} catch (RuntimeException | LinkageError ignorada) {
		}
	}

	@SubscribeEvent
	public static void avisoDesafioOnda(DesafioEvento.OndaIniciou evento) {
		try {
			if (!Avisos.ouvindo("desafio.onda.iniciou")) return;
			Avisos.emitir("desafio.onda.iniciou", "", "",
					"run", evento.run(), "n", evento.n(), "tipo", evento.tipoId());
		} catch (RuntimeException | LinkageError ignorada) {
		}
	}

	@SubscribeEvent
	public static void avisoDesafioSalaFim(DesafioEvento.SalaTerminou evento) {
		try {
			if (!Avisos.ouvindo("desafio.sala.terminou")) return;
			// The index gets the same shift as at the room start: indice 2 is reported as 3.
			Avisos.emitir("desafio.sala.terminou", "", "",
					"run", evento.run(), "indice", evento.indice() + 1,
					"tipo", evento.tipoId(), "sucesso", evento.sucesso());
		} catch (RuntimeException | LinkageError ignorada) {
		}
	}

	@SubscribeEvent
	public static void avisoDesafioChefe(DesafioEvento.ChefeFase evento) {
		try {
			if (!Avisos.ouvindo("desafio.chefe.fase")) return;
			Avisos.emitir("desafio.chefe.fase", "", "",
					"run", evento.run(), "chefe", evento.chefe(),
					"antes", evento.faseAntes(), "depois", evento.faseDepois());
		} catch (RuntimeException | LinkageError ignorada) {
		}
	}

	@SubscribeEvent
	public static void avisoDesafioCaiu(DesafioEvento.JogadorCaiu evento) {
		try {
			if (!Avisos.ouvindo("desafio.jogador.caiu")) return;
			ServerPlayer jogador = evento.jogador();
			// The player object may be null. In that case the id is empty, but the name still
			// comes from nomeJogador, so the notice is still sent.
			Avisos.emitir("desafio.jogador.caiu",
					jogador == null ? "" : jogador.m_20149_(), evento.nomeJogador(),
					"run", evento.run(), "vidas", evento.vidasRestantes(), "derrubado", evento.derrubado());
		} catch (RuntimeException | LinkageError ignorada) {
		}
	}

	@SubscribeEvent
	public static void avisoDesafioFim(DesafioEvento.Terminou evento) {
		try {
			if (!Avisos.ouvindo("desafio.terminou")) return;
			// The run lookup has its own try block, so a failed or missing lookup still emits the
			// notice with blank run details.
			DsCorrida corrida = null;
			try {
				corrida = DsService.corrida(evento.run());
			} catch (RuntimeException | LinkageError ignorada) {
			}
			// Members come from the stored run rather than the event, and the list stays empty
			// when no run is found.
			List<UUID> membros = new ArrayList<>();
			if (corrida != null) {
				for (DsMembro membro : corrida.membros()) membros.add(membro.uuid());
			}
			Avisos.emitir("desafio.terminou", "", "",
					"run", evento.run(), "resultado", evento.resultadoId(),
					"segundos", evento.segundos(), "nota", evento.nota(),
					"catalogo", corrida == null ? "" : corrida.catalogo(),
					"sistema", corrida == null ? "" : corrida.sistema().id(),
					"tier", corrida == null ? "" : corrida.tier(),
					"arena", corrida == null ? "" : corrida.arena(),
					"membros", uuids(membros));
		} catch (RuntimeException | LinkageError ignorada) {
		}
	}

	@SubscribeEvent
	public static void avisoDivinoSessao(DivinoSessaoEvent evento) {
		try {
			// One event class covers both start and end, and iniciou picks which type string is
			// used.
			String tipo = evento.iniciou() ? "divino.sessao.iniciou" : "divino.sessao.terminou";
			// A null player ends the handler with no notice at all, unlike desafio.jogador.caiu,
			// which still emits with an empty id.
			if (!Avisos.ouvindo(tipo) || evento.jogador() == null) return;
			Avisos.emitir(tipo, evento.jogador().m_20149_(),
					evento.jogador().m_36316_().getName(), "raca", evento.raca(), "motivo", evento.motivo());
		} catch (RuntimeException | LinkageError ignorada) {
		}
	}

	@SubscribeEvent
	public static void avisoDivinoDom(DivinoDomUsadoEvent evento) {
		try {
			if (!Avisos.ouvindo("divino.dom.usado") || evento.jogador() == null) return;
			Avisos.emitir("divino.dom.usado", evento.jogador().m_20149_(),
					evento.jogador().m_36316_().getName(), "raca", evento.raca(),
					"acao", evento.acao(), "direcao", evento.direcao());
		} catch (RuntimeException | LinkageError ignorada) {
		}
	}

	/**
	 * Returns the UUIDs joined by commas with no spaces, for example "u1,u2" for two members. A
	 * null or empty list gives "".
	 */
	static String uuids(List<UUID> membros) {
		if (membros == null || membros.isEmpty()) return "";
		StringBuilder construtor = new StringBuilder();
		for (UUID membro : membros) {
			// The comma goes before every element except the first, so there is no trailing
			// separator.
			if (construtor.length() > 0) construtor.append(',');
			construtor.append(membro);
		}
		return construtor.toString();
	}
}
