package com.dragonminez.champions.invasao;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.galactic.GalacticInvasion;
import com.dragonminez.champions.galactic.GalacticS2C;
import com.dragonminez.champions.galactic.GalacticService;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vigia das salas de invasão: uma vez por segundo, fecha as salas órfãs (cuja
 * {@link GalacticInvasion} terminou ou deixou de ser a atual) e força o fim das salas cujo tempo de
 * luta ou de ato estourou.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class InvasaoVigia {

	private InvasaoVigia() {
	}

	private static final Logger LOG = LoggerFactory.getLogger("DMZ/Invasao");

	/**
	 * Folga, em ms, depois do tempo esgotado antes de forçar o fim. Vem da propriedade
	 * {@code dragonminez.invasao.vigiaFolgaS} (segundos); 0 desliga a vigia.
	 */
	static final long FOLGA_MS = Math.max(0L,
			Long.getLong("dragonminez.invasao.vigiaFolgaS", 60L)) * 1000L;

	/** Quanto uma sala órfã espera antes de ser fechada. */
	static final long ORFA_MS = 5000L;

	/** Desde quando cada sala está órfã. */
	private static final Map<String, Long> ORFA_DESDE = new HashMap<>();

	/** Próximo instante de vigiar (ms do {@link ChampionsCombatClock}); a varredura é por segundo. */
	private static long proximo;

	@SubscribeEvent
	public static void tique(TickEvent.ServerTickEvent e) {
		// The sweep runs only in the END phase, so it fires once per tick. A FOLGA_MS of 0 turns
		// the whole watch off.
		if (e.phase != TickEvent.Phase.END || FOLGA_MS <= 0L) {
			return;
		}
		long agora = ChampionsCombatClock.nowMs();
		if (agora < proximo) {
			return;
		}
		// The next slot is set before the sweep. A sweep that throws is reported and tried again a
		// second later, not on every tick.
		proximo = agora + 1000L;
		try {
			vigiar(agora);
		} catch (RuntimeException | LinkageError x) {
			InvasaoDiretor.falhou("vigia", x);
		}
	}

	/** Uma volta da vigia sobre todas as salas. */
	static void vigiar(long agora) {
		for (InvasaoSala s : InvasaoDiretor.salas()) {
			GalacticInvasion inv = s.inv;
			boolean orfa = inv.ended() || GalacticService.current() != inv;
			if (orfa) {
				// computeIfAbsent keeps the first time the room was seen as orphaned. Seen at
				// 10000 ms, it closes on the first sweep after 15000 ms.
				long desde = ORFA_DESDE.computeIfAbsent(s.id(), k -> agora);
				if (agora - desde > ORFA_MS) {
					fecharOrfa(s, "órfã há " + (agora - desde) / 1000L + " s");
				}
				continue;
			}
			// A room that is current again loses its orphan mark, so its wait starts over if it is
			// orphaned later.
			ORFA_DESDE.remove(s.id());
			// Unclaimed rooms and rooms in CRONICA are never forced by timeout.
			if (!s.assumida || s.ato == InvasaoAto.CRONICA) {
				continue;
			}

			// Tempo da luta esgotado há mais que a folga: encerra por timeout.
			int restante = InvasaoDiretor.segundosRestantesLuta(inv);
			// This is when the fight timer reached zero. With the default 60 s margin, the timeout
			// fires only after more than 60 s past that point.
			long zeroLuta = s.lutaDesdeMs + s.definicao().timeLimitSeconds() * 1000L;
			if (restante == 0 && agora - zeroLuta > FOLGA_MS) {
				LOG.warn("[Invasao] vigia: sala {} com o tempo da luta esgotado há {} s e ainda aberta (ato {}): encerrando por timeout",
						s.id(), (agora - zeroLuta) / 1000L, s.ato);
				encerrar(s, "timeout");
				continue;
			}

			// Ato parado além do limite (mais prorrogação e folga): força a transição.
			long limite = (long) ((s.ato == InvasaoAto.RELIQUIA
					? s.num("tempos", "reliquiaS", 60) : s.num("tempos", "atoLimiteS", 240)) * 1000.0);
			if (limite <= 0L) {
				continue;
			}
			// For example, 240 s plus any extension plus the 60 s margin: the transition is forced
			// only after that total.
			if (s.msNoAto() > limite + InvasaoDiretor.prorrogaMs(s) + FOLGA_MS) {
				InvasaoAto antes = s.ato;
				LOG.warn("[Invasao] vigia: sala {} parada no ato {} há {} s depois do 00:00: forçando a transição",
						s.id(), antes, (s.msNoAto() - limite) / 1000L);
				try {
					InvasaoDiretor.forcarProximo(s);
				} catch (RuntimeException | LinkageError x) {
					InvasaoDiretor.falhou("vigia/proximo", x);
				}
				// This runs whether forcarProximo threw or simply left the act unchanged. If the
				// invasion ended, nothing more is done.
				if (!inv.ended() && s.ato == antes) {
					// o ato não andou: encerra por timeout.
					LOG.warn("[Invasao] vigia: o ato {} não andou; encerrando a sala {} por timeout", antes, s.id());
					encerrar(s, "timeout");
				}
			}
		}
		// Drops marks for rooms no longer listed, so the map does not keep dead ids.
		ORFA_DESDE.keySet().removeIf(id -> InvasaoDiretor.salas().stream().noneMatch(s -> s.id().equals(id)));
	}

	/**
	 * Encerra a invasão da sala ({@link GalacticInvasion#ivEncerrar}) e, se ela não terminou ou a sala
	 * continua aberta, força o fechamento da sala ({@link #fecharOrfa}).
	 */
	static void encerrar(InvasaoSala s, String why) {
		GalacticInvasion inv = s.inv;
		try {
			inv.ivEncerrar(why);
		} catch (RuntimeException | LinkageError x) {
			InvasaoDiretor.falhou("vigia/encerrar", x);
		}
		// This is a fallback: if closing did not end the invasion or remove the room, it is closed
		// directly.
		if (!inv.ended() || InvasaoDiretor.sala(inv) != null) {
			fecharOrfa(s, "não fechou por " + why);
		}
	}

	/**
	 * Fecha uma sala: para a invasão se ainda estiver ativa, encerra a sala ({@link InvasaoDiretor#fim})
	 * e tira a HUD de quem estava no mundo da invasão.
	 */
	private static void fecharOrfa(InvasaoSala s, String motivo) {
		GalacticInvasion inv = s.inv;
		LOG.warn("[Invasao] vigia: fechando a sala {} ({}); a HUD sai de quem está no mundo", s.id(), motivo);
		// Reúne quem está no mundo da invasão antes de pará-la.
		List<ServerPlayer> mundo = new ArrayList<>();
		// If reading the player list fails, only the HUD cleanup is skipped; the room still
		// closes.
		try {
			mundo.addAll(inv.level().m_6907_());
		} catch (RuntimeException ignored) {
		}
		if (!inv.ended()) {
			try {
				GalacticService.stop("cancelled");
			} catch (RuntimeException | LinkageError x) {
				InvasaoDiretor.falhou("vigia/stop", x);
			}
		}
		// Fecha com o resultado da invasão, ou "cancelled" se não houver.
		InvasaoDiretor.fim(inv, inv.result() == null ? "cancelled" : inv.result());
		for (ServerPlayer p : mundo) {
			InvasaoDiretor.seguro(() -> InvasaoRede.saiu(p), "vigia/hud");
		}
		// Removed here so a room closed by any path leaves no stale orphan mark.
		ORFA_DESDE.remove(s.id());
	}

	/**
	 * Fecha as salas cuja invasão terminou ou deixou de ser a atual.
	 *
	 * @return quantas salas foram fechadas.
	 */
	public static int limparOrfas(String porque) {
		int n = 0;
		for (InvasaoSala s : InvasaoDiretor.salas()) {
			// sala viva de verdade: não se mexe.
			if (!s.inv.ended() && GalacticService.current() == s.inv) {
				continue;
			}
			// Unlike the sweep, this closes at once, with no ORFA_MS wait.
			fecharOrfa(s, porque);
			n++;
		}
		return n;
	}

	/**
	 * O {@code /dmzgalactic encerrar}: para a invasão ativa, fecha todas as salas e limpa a HUD de
	 * todos os jogadores. Devolve o relatório.
	 */
	public static String encerrarTudo() {
		StringBuilder b = new StringBuilder();
		GalacticInvasion cur = GalacticService.current();
		if (cur != null && !cur.ended()) {
			b.append("invasão ").append(cur.id()).append(": ").append(GalacticService.stop("cancelled")).append(". ");
		}
		int n = 0;
		// Every room is closed, including live ones, after the current invasion was stopped above.
		for (InvasaoSala s : InvasaoDiretor.salas()) {
			fecharOrfa(s, "comando encerrar");
			n++;
		}
		b.append(n == 0 ? "nenhuma sala presa." : n + " sala(s) presa(s) fechada(s).");

		// Tira a HUD de todos os jogadores online.
		MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
		if (srv != null) {
			for (ServerPlayer p : srv.m_6846_().m_11314_()) {
				InvasaoDiretor.seguro(() -> InvasaoRede.saiu(p), "encerrar/hud");
			}
		}
		// Limpa o painel de invasão em todos os clientes.
		try {
			// A failure here is only reported; the report is still returned.
			NetworkHandler.sendToAllPlayers(new GalacticS2C(0, ""));
		} catch (RuntimeException | LinkageError x) {
			InvasaoDiretor.falhou("encerrar/hud", x);
		}
		LOG.warn("[Invasao] /dmzgalactic encerrar: {}", b);
		return b.toString();
	}
}
