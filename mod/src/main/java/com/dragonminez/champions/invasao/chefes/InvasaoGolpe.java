/*
 * Runs a joint strike in which players near the boss keep renewing a short-lived channel request
 * while a shared charge fills. The charge fills faster the more players channel, up to a cap. When
 * it reaches 1, each channeler is credited, the boss id and a snapshot of the channelers go into
 * the "golpe_final" scene, and the strike closes. After that, requests and ticks do nothing, and
 * terminou reports when the scene ends.
 */
package com.dragonminez.champions.invasao.chefes;

import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.invasao.InvasaoRede;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Golpe Conjunto: jogadores canalizam sobre o chefe até a carga completar e iniciar a cena final. */
final class InvasaoGolpe {
	private static final long VALIDADE_MS = 850L;
	private final InvasaoSala sala;
	private final InvasaoChefe chefe;
	private final Map<UUID, Long> pedidoAte = new HashMap<>();
	private final int lutadores;
	private long ultimoMs;
	private double carga;
	private InvasaoCena finalizacao;

	InvasaoGolpe(InvasaoSala sala, InvasaoChefe chefe) {
		this.sala = sala;
		this.chefe = chefe;
		// The cap is faixa + 1, held between 1 and lotacao. For example, faixa 2 with lotacao 5
		// gives 3.
		this.lutadores = Math.max(1, Math.min(sala.faixa() + 1, sala.lotacao()));
		this.ultimoMs = sala.agoraMs();
	}

	void segurar(ServerPlayer p, JsonObject j) {
		JsonElement on = j.get("on");
		if (on == null || !on.isJsonPrimitive() || !on.getAsJsonPrimitive().isBoolean()) return;
		if (!on.getAsBoolean()) {
			pedidoAte.remove(p.m_20148_());
			return;
		}
		// A request lasts 850 ms, so the client must resend "on" within that window to keep
		// channeling.
		if (finalizacao == null && apto(p)) pedidoAte.put(p.m_20148_(), sala.agoraMs() + VALIDADE_MS);
	}

	boolean canalizando(ServerPlayer p) {
		Long ate = pedidoAte.get(p.m_20148_());
		return ate != null && finalizacao == null && ate >= sala.agoraMs() && apto(p);
	}

	void interromper(ServerPlayer p) {
		if (pedidoAte.remove(p.m_20148_()) == null) return;
		JsonObject j = new JsonObject();
		j.addProperty("eid", p.m_19879_());
		sala.evento("corrente_rompe", j);
	}

	void tique() {
		if (finalizacao != null) return;
		long agora = sala.agoraMs();
		// Elapsed time is clamped to 0–250 ms, so a stalled or skipped tick cannot fill the charge
		// in one jump.
		long delta = Math.max(0L, Math.min(250L, agora - ultimoMs));
		ultimoMs = agora;
		net.minecraft.server.players.PlayerList jogadores = sala.nivel().m_7654_().m_6846_();
		pedidoAte.entrySet().removeIf(e -> e.getValue() < agora || !apto(jogadores.m_11259_(e.getKey())));
		if (pedidoAte.isEmpty()) return;
		double tempo = Math.max(1000D, sala.num("chefes", "golpeConjuntoCargaS", 8D) * 1000D);
		int ativos = Math.min(pedidoAte.size(), lutadores);
		// With the default 8 s, a cap of 3, 3 active players and a 50 ms delta, the charge rises
		// by 50·3/24000 = 0.00625 per tick. A full group fills it in 8 s, and a single player
		// takes 24 s.
		carga = Math.min(1D, carga + (double) delta * ativos / (tempo * lutadores));
		if (carga < 1D) return;
		for (java.util.UUID u : pedidoAte.keySet()) {
			net.minecraft.server.level.ServerPlayer p = jogadores.m_11259_(u);
			if (p != null) sala.papel(p, "golpeConjunto", sala.num("parte", "golpeConjunto", 15D));
		}
		JsonObject j = InvasaoRede.posicao(chefe.corpo.m_20182_());
		// The snapshot must be taken before pedidoAte is cleared, because json() builds its list
		// from pedidoAte.
		com.google.gson.JsonArray q = json().getAsJsonArray("q");
		j.add("q", q);
		pedidoAte.clear();
		j.addProperty("eid", chefe.corpo.m_19879_());
		finalizacao = InvasaoCena.iniciar(sala, "golpe_final", j, Math.max(1L, (long) (sala.num("cena", "golpeFinalS", 6D) * 1000D)));
	}

	boolean terminou() {
		return finalizacao != null && finalizacao.terminou(sala);
	}

	private boolean apto(ServerPlayer p) {
		if (!sala.naZona(p) || p.m_7500_() || EstadoCaido.caido(p) || InvasaoCena.emCena(p) || !ChampionsCombatEligibility.canAct(p) || chefe.corpo == null || !chefe.corpo.m_6084_()) return false;
		double r = Math.max(1D, sala.num("chefes", "golpeRaio", 16D));
		// Squared distance is compared with the squared radius, and the player must also have line
		// of sight to the boss.
		return p.m_20280_(chefe.corpo) <= r * r && p.m_142582_(chefe.corpo);
	}

	JsonObject json() {
		JsonObject j = new JsonObject();
		j.addProperty("aberto", finalizacao == null);
		j.addProperty("carga", carga);
		net.minecraft.server.players.PlayerList lista = sala.nivel().m_7654_().m_6846_();
		java.util.List<ServerPlayer> perto = new java.util.ArrayList<>();
		for (UUID u : pedidoAte.keySet()) {
			ServerPlayer p = lista.m_11259_(u);
			if (p != null && canalizando(p)) perto.add(p);
		}
		// Channelers are sorted nearest first, and at most 24 ids are sent, while "canalizando"
		// still counts all of them.
		perto.sort(java.util.Comparator.comparingDouble(jogador -> jogador.m_20280_(chefe.corpo)));
		com.google.gson.JsonArray q = new com.google.gson.JsonArray();
		for (int i = 0; i < Math.min(24, perto.size()); i++) q.add(perto.get(i).m_19879_());
		j.add("q", q);
		j.addProperty("canalizando", perto.size());
		j.addProperty("alvo", chefe.corpo.m_19879_());
		return j;
	}
}
