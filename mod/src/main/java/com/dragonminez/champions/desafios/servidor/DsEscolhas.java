package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.desafios.comum.DsRaridade;
import com.dragonminez.champions.desafios.rede.DsEscolhaS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.desafios.servidor.dados.DsBencaoDef;
import com.dragonminez.champions.desafios.servidor.dados.DsDadivaDef;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.nucleo.Bencao;
import com.dragonminez.champions.desafios.servidor.nucleo.RegistroConteudo;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Escolhas do jogador: dádiva nova vs empilhar, e bênção de altar.
 */
final class DsEscolhas {

	private DsEscolhas() {
	}

	record Aberta(boolean altar, int indice, List<DsPlanejador.Oferta> opcoes, int prazo) {
	}

	/**
	 * Abre as escolhas para cada membro online. Em RESPIRO usa o pool de dádivas; em ALTAR, o de
	 * bênçãos com quantidade de opções tunável ({@code altar.opcoes}, 1..6).
	 */
	static void abrir(DsCorrida c, boolean altar, int indice) {
		Map<String, Integer> pesos = altar ? pesosBencaos(c) : null;
		// The altar count is rounded then clamped, so 0.4 gives 1, 4.6 gives 5 and 9 gives 6;
		// RESPIRO always offers 3.
		int n = altar ? Math.max(1, Math.min(6, (int) Math.round(c.ajustes().valor("altar.opcoes", 3.0)))) : 3;
		int prazo = altar
				? c.retrato().geral().tempo("ALTAR_ESCOLHA", 300)
				: c.retrato().geral().tempo("RESPIRO_ESCOLHA", 180);
		// Dropping old entries first means only members handled in this call can be waiting for a
		// choice.
		c.escolhas.clear();
		for (ServerPlayer p : c.online()) {
			DsMembro m = c.membro(p);
			if (m == null || m.estado() == DsEstadoMembro.FORA) {
				continue;
			}
			Map<String, Integer> pp = altar ? pesos : pesosDadivas(c);
			// Dádivas already at their stack cap are kept out of RESPIRO offers; bênçãos have no
			// exclusion.
			Set<String> excluir = altar ? Set.of() : esgotadas(c, m);
			// The run seed plus the player's UUID string and the choice index give each player a
			// separate but repeatable set of offers.
			List<DsPlanejador.Oferta> of = DsPlanejador.ofertas(c.semente(), p.m_20148_().toString(),
					indice, altar, pp, n, excluir);
			if (of.isEmpty()) {
				continue;
			}
			// The deadline is stored as an absolute time, c.real() plus the configured wait.
			c.escolhas.put(p.m_20148_(), new Aberta(altar, indice, of, c.real() + prazo));
			List<DsEscolhaS2C.Opcao> opc = new ArrayList<>();
			for (DsPlanejador.Oferta o : of) {
				opc.add(new DsEscolhaS2C.Opcao(o.id(), o.raridade().codigo(), args(c, o, m, altar)));
			}
			// Byte 0 marks an altar choice and 1 a RESPIRO one, the same codes escolher and fechar
			// send.
			DsRede.paraJogador(new DsEscolhaS2C(c.id(), altar ? (byte) 0 : (byte) 1, prazo, opc), p);
		}
	}

	static boolean escolher(DsCorrida c, ServerPlayer p, String id) {
		Aberta a = c.escolhas.get(p.m_20148_());
		if (a == null) {
			return false;
		}
		DsPlanejador.Oferta escolhida = null;
		for (DsPlanejador.Oferta o : a.opcoes()) {
			if (o.id().equals(id)) {
				escolhida = o;
			}
		}
		// An id that was not offered is refused and the open entry stays, so the player can still
		// pick.
		if (escolhida == null) {
			return false;
		}
		// Removing before applying means a repeated request for the same choice finds no entry and
		// returns false.
		c.escolhas.remove(p.m_20148_());
		aplicar(c, p, escolhida, a.altar());
		// A message with deadline 0 and no options tells the client this choice is finished.
		DsRede.paraJogador(new DsEscolhaS2C(c.id(), a.altar() ? (byte) 0 : (byte) 1, 0, List.of()), p);
		return true;
	}

	/**
	 * Fecha as escolhas abertas e auto-aplica a primeira opção de cada jogador online.
	 */
	static void fechar(DsCorrida c) {
		// Iterating over a snapshot lets aplicar run while the map is cleared afterwards; offline
		// players get nothing applied and simply lose their entry.
		for (Map.Entry<UUID, Aberta> e : List.copyOf(c.escolhas.entrySet())) {
			ServerPlayer p = c.nivel() == null ? null
					: c.nivel().m_7654_().m_6846_().m_11259_(e.getKey());
			Aberta a = e.getValue();
			if (p != null && !a.opcoes().isEmpty()) {
				aplicar(c, p, a.opcoes().get(0), a.altar());
				DsRede.paraJogador(new DsEscolhaS2C(c.id(), a.altar() ? (byte) 0 : (byte) 1, 0, List.of()), p);
			}
		}
		c.escolhas.clear();
	}

	static boolean todosEscolheram(DsCorrida c) {
		return c.escolhas.isEmpty();
	}

	/** Aplica a escolha ao membro e ao vivo. Dádiva repetida empilha. */
	static void aplicar(DsCorrida c, ServerPlayer p, DsPlanejador.Oferta o, boolean altar) {
		DsMembro m = c.membro(p);
		if (m == null) {
			return;
		}
		try {
			if (altar) {
				var def = RegistroConteudo.bencaoPorId(o.id());
				m.bencao(o.id());
				// Storing the força lets reaplicar restore the bênção at the same strength.
				m.forcas.put(o.id(), o.raridade().forca());
				if (def != null) {
					def.aplicar(c, p, o.raridade().forca());
				}
			} else {
				var def = RegistroConteudo.dadivaPorId(o.id());
				DsDadivaDef dd = c.retrato().dadivas().get(o.id());
				// With no definition in the snapshot the cap falls back to 3, matching esgotadas.
				int pilhas = m.dadiva(o.id(), dd == null ? 3 : dd.pilhasMax());
				if (def != null) {
					// Removing before applying with the full stack count keeps one effect sized to
					// all stacks rather than layering copies.
					def.remover(c, p);
					def.aplicar(c, p, pilhas);
				}
			}
		} catch (RuntimeException ex) {
			DsLog.warn("[Desafios] escolha {} de {}: {}", o.id(), p.m_36316_().getName(), ex.toString());
		}
	}

	/** Reaplica os efeitos guardados de cada membro online. Idempotente por {@code remover}+{@code aplicar}. */
	static void reaplicar(DsCorrida c) {
		for (ServerPlayer p : c.online()) {
			DsMembro m = c.membro(p);
			if (m == null) {
				continue;
			}
			try {
				for (Map.Entry<String, Float> b : m.forcas.entrySet()) {
					var def = RegistroConteudo.bencaoPorId(b.getKey());
					if (def != null) {
						def.remover(c, p);
						def.aplicar(c, p, b.getValue());
					}
				}
				for (Map.Entry<String, Integer> d : m.dadivas().entrySet()) {
					var def = RegistroConteudo.dadivaPorId(d.getKey());
					if (def != null) {
						def.remover(c, p);
						def.aplicar(c, p, d.getValue());
					}
				}
			} catch (RuntimeException ex) {
				DsLog.warn("[Desafios] reaplicar efeitos de {}: {}", p.m_36316_().getName(), ex.toString());
			}
		}
	}

	/** Efeito inicial COMUM, pré-aplicado sem escolha: bênção no Rift, dádiva nos demais. */
	static void inicial(DsCorrida c, ServerPlayer p) {
		// In a Rift run the starting effect is a bênção and is applied through the altar branch.
		Map<String, Integer> pesos = c.rift() ? pesosBencaos(c) : pesosDadivas(c);
		String id = DsPlanejador.inicial(c.semente(), p.m_20148_().toString(), pesos);
		if (id != null) {
			aplicar(c, p, new DsPlanejador.Oferta(id, DsRaridade.COMUM), c.rift());
		}
	}

	/** Pool de bênçãos ponderado: usa os pesos definidos quando houver; senão lista default uniforme. */
	static Map<String, Integer> pesosBencaos(DsCorrida c) {
		Map<String, Integer> m = new LinkedHashMap<>();
		for (DsBencaoDef d : c.retrato().bencaos().values()) {
			// Only positive weights whose id is registered enter the pool.
			if (d.peso() > 0 && RegistroConteudo.bencaoPorId(d.id()) != null) {
				m.put(d.id(), d.peso());
			}
		}
		if (m.isEmpty()) {
			// With no usable weights every registered entry gets the same weight of 10.
			for (Bencao b : RegistroConteudo.bencaos()) {
				m.put(b.id(), 10);
			}
		}
		return m;
	}

	static Map<String, Integer> pesosDadivas(DsCorrida c) {
		Map<String, Integer> m = new LinkedHashMap<>();
		for (DsDadivaDef d : c.retrato().dadivas().values()) {
			if (d.peso() > 0 && RegistroConteudo.dadivaPorId(d.id()) != null) {
				m.put(d.id(), d.peso());
			}
		}
		if (m.isEmpty()) {
			for (Bencao b : RegistroConteudo.dadivas()) {
				m.put(b.id(), 10);
			}
		}
		return m;
	}

	private static Set<String> esgotadas(DsCorrida c, DsMembro m) {
		Set<String> s = new HashSet<>();
		for (Map.Entry<String, Integer> e : m.dadivas().entrySet()) {
			DsDadivaDef d = c.retrato().dadivas().get(e.getKey());
			// Example: with pilhasMax 3, a member holding 3 stacks is excluded.
			if (e.getValue() >= (d == null ? 3 : d.pilhasMax())) {
				s.add(e.getKey());
			}
		}
		return s;
	}

	private static String args(DsCorrida c, DsPlanejador.Oferta o, DsMembro m, boolean altar) {
		JsonObject a = new JsonObject();
		if (altar) {
			a.addProperty("forca", o.raridade().forca());
			DsBencaoDef d = c.retrato().bencaos().get(o.id());
			if (d != null && DsJson.tem(d.parametros(), "valor")) {
				// The shown value is the definition's valor scaled by the rarity's força.
				a.addProperty("v", DsJson.d(d.parametros(), "valor", 0.0) * o.raridade().forca());
			}
		} else {
			// The preview shows the stack count after taking this offer, so 2 held stacks show 3,
			// and v is porPilha times that, e.g. 0.05 × 3 = 0.15.
			a.addProperty("pilhas", m.pilhas(o.id()) + 1);
			DsDadivaDef d = c.retrato().dadivas().get(o.id());
			if (d != null) {
				a.addProperty("max", d.pilhasMax());
				if (DsJson.tem(d.parametros(), "porPilha")) {
					a.addProperty("v", DsJson.d(d.parametros(), "porPilha", 0.0) * (m.pilhas(o.id()) + 1));
				}
			}
		}
		return a.toString();
	}
}
