package com.dragonminez.champions.almas.memorias.servidor;

import com.dragonminez.champions.almas.memorias.comum.MemoriaDef;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

/**
 * A régua das memórias: conta o progresso com teto por hora e por alma, avalia
 * provas e domínio e paga a coleta.
 *
 * Sem Minecraft por dentro. Fronteiras por interface: créditos, provas e títulos
 * passam pela Porta.
 */
public final class MemoriasMotor {

	/** Resultado de sucesso das operações. */
	public static final String SUCESSO = "SUCCESS";

	/**
	 * 3,600,000 ms is one hour.
	 */
	private static final long HORA_MS = 3_600_000L;

	private final Map<String, List<MemoriaDef>> perfis;
	private final ToIntFunction<MemoriaDef.Tipo> tetoPorHora;
	private final Porta porta;

	/** As fronteiras com o resto do servidor. */
	public interface Porta {
		String creditarFragmentos(UUID dono, long quantidade, String recibo);
		String creditarVinculo(UUID dono, String almaId, long quantidade, String recibo);
		boolean dominio(int estrelas, int vinculo);
		boolean provaFeita(String almaId, int estrelas);
		String concederTitulo(UUID dono, String titulo);
	}

	/** O que o motor precisa saber de cada alma equipada. */
	public record AlmaInfo(String id, int estrelas, int vinculo, boolean noElo) {}

	public enum Estado { BLOQUEADA, ANDAMENTO, PRONTA, COLETADA }

	public MemoriasMotor(Map<String, List<MemoriaDef>> perfis,
						 ToIntFunction<MemoriaDef.Tipo> tetoPorHora, Porta porta) {
		this.perfis = perfis;
		this.tetoPorHora = tetoPorHora;
		this.porta = porta;
	}

	/** Fragmentos por memória vindos da config; negativo usa o da definição. */
	public static volatile int premioFragmentos = -1;

	/** Vínculo por memória, pago na alma principal; negativo usa o da definição. */
	public static volatile long premioVinculo = -1L;

	/** O override se existe, senão o da definição. */
	public static int fragmentosDe(MemoriaDef m) {
		// Config accepts an override from 0 to 10000. An override of 0 means coletar pays no
		// fragments, even if the definition has some.
		return premioFragmentos >= 0 ? premioFragmentos : m.fragmentos();
	}

	public static long vinculoDe(MemoriaDef m) {
		return premioVinculo >= 0 ? premioVinculo : m.vinculoXp();
	}

	/** Recibo do prêmio, pela definição e pelo número da memória. */
	public static String recibo(String definicao, int n) {
		// Example: "championscore:goku_ssj" with n 2 gives "memoria:championscore:goku_ssj:2". The
		// receipt stays the same across attempts, so a retried collection sends the same one.
		return "memoria:" + definicao + ":" + n;
	}

	/** Recibos separados para fragmentos e vínculo, para que cada crédito tenha o seu. */
	public static String reciboFragmentos(String definicao, int n) { return recibo(definicao, n) + ":f"; }

	public static String reciboVinculo(String definicao, int n) { return recibo(definicao, n) + ":v"; }

	/** O título concedido pelo domínio da alma. */
	public static String tituloDominio(String chave) {
		return "almas_discipulo_" + chave;
	}

	public boolean temPerfil(String definicao) { return perfis.containsKey(definicao); }

	public List<MemoriaDef> perfil(String definicao) {
		return perfis.getOrDefault(definicao, List.of());
	}

	/**
	 * Um incremento. Devolve as memórias que acabaram de chegar à meta nesta
	 * chamada.
	 */
	public List<MemoriaDef> contar(MemoriasRegistro r, String definicao, MemoriaDef.Tipo tipo,
								   String distinto, long agoraMs) {
		List<MemoriaDef> defs = perfis.get(definicao);
		// PROVA nunca passa por contar: é binária e vem por avaliarProva.
		if (defs == null || tipo == MemoriaDef.Tipo.PROVA) return List.of();
		List<MemoriaDef> prontas = null;
		// Every memory of this type in the soul spends its own unit from the same hourly budget
		// for that soul and type.
		for (MemoriaDef m : defs) {
			if (m.tipo() != tipo) continue;
			// Coletada ou já na meta não conta mais.
			var lida = r.lerAlma(definicao);
			int i0 = m.n() - 1;
			// i0 is the memory's slot. A collected memory or one at its goal returns before any
			// budget is spent.
			if (lida != null && (lida.coletada[i0] || lida.contagem[i0] >= m.meta())) continue;
			MemoriasRegistro.Alma a = r.alma(definicao);
			if (m.distinto()) {
				// Só conta o que ainda não foi visto; a contagem é o tamanho do conjunto.
				if (distinto == null || distinto.isEmpty()) continue;
				Set<String> conjunto = a.distintos.computeIfAbsent(m.n() - 1, k -> new LinkedHashSet<>());
				if (conjunto.contains(distinto)) continue; // repetido não custa teto
				// The budget is checked before the id is added, so a boss refused this hour can
				// still count in a later hour.
				if (!gastarHora(a, tipo, agoraMs)) continue;
				conjunto.add(distinto);
				a.contagem[m.n() - 1] = conjunto.size();
			} else {
				if (!gastarHora(a, tipo, agoraMs)) continue;
				a.contagem[m.n() - 1]++;
			}
			// This is raised only when something was actually counted.
			r.mudancas++;
			// avisada makes each memory appear in the returned list only once.
			if (a.contagem[m.n() - 1] >= m.meta() && !a.avisada[m.n() - 1]) {
				a.avisada[m.n() - 1] = true;
				if (prontas == null) prontas = new ArrayList<>(1);
				prontas.add(m);
			}
		}
		return prontas == null ? List.of() : prontas;
	}

	/**
	 * Gasta uma unidade do teto da hora cheia para o tipo, por alma. Sem teto
	 * sobrando, devolve false e nada conta.
	 */
	private boolean gastarHora(MemoriasRegistro.Alma a, MemoriaDef.Tipo tipo, long agoraMs) {
		// Hours follow the clock from epoch, not from the first count. Example: 7,250,000 ms falls
		// in hour 2, and the counter resets at 7,200,000 × 1.5 = 10,800,000.
		long h = Math.floorDiv(agoraMs, HORA_MS);
		long[] p = a.hora.computeIfAbsent(tipo.id(), k -> new long[]{h, 0});
		if (p[0] != h) { p[0] = h; p[1] = 0; }
		// A ceiling of 0 blocks all counting of that type.
		if (p[1] >= tetoPorHora.applyAsInt(tipo)) return false;
		p[1]++;
		return true;
	}

	/** A alma principal: no elo primeiro, depois mais estrelas, depois mais vínculo.
	 * No empate fica a primeira da lista. */
	public static AlmaInfo principal(List<AlmaInfo> almas) {
		AlmaInfo m = null;
		for (AlmaInfo a : almas)
			if (m == null || valor(a) > valor(m)) m = a;
		return m;
	}

	private static long valor(AlmaInfo a) {
		// Weights: noElo is 1,000,000 and each star is 1000, so 5 stars with vínculo 800 gives
		// 5,800. The order holds only while vínculo stays below 1000; at 1000 a vínculo equals one
		// star.
		return (a.noElo ? 1_000_000L : 0L) + a.estrelas * 1000L + a.vinculo;
	}

	/** Progresso atual da memória; PROVA vale 1 se feita ou já coletada. */
	public int atual(MemoriasRegistro r, String definicao, MemoriaDef m,
					 List<AlmaInfo> almas) {
		MemoriasRegistro.Alma a = r.lerAlma(definicao);
		if (m.tipo() == MemoriaDef.Tipo.PROVA)
			return (a != null && a.coletada[m.n() - 1]) || provaFeita(m, almas) ? 1 : 0;
		// The value is capped at the goal, so progress never shows more than meta.
		return a == null ? 0 : Math.min(m.meta(), a.contagem[m.n() - 1]);
	}

	private boolean provaFeita(MemoriaDef m, List<AlmaInfo> almas) {
		// Estrelas locais primeiro, depois a porta.
		for (AlmaInfo a : almas)
			if (a.estrelas >= m.estrelaProva() || porta.provaFeita(a.id, m.estrelaProva()))
				return true;
		return false;
	}

	public Estado estado(MemoriasRegistro r, String definicao, MemoriaDef m,
						 List<AlmaInfo> almas) {
		MemoriasRegistro.Alma a = r.lerAlma(definicao);
		// A collected memory is reported as such even if no equipped soul still has the stars to
		// open it.
		if (a != null && a.coletada[m.n() - 1]) return Estado.COLETADA;
		int estrelas = 0;
		for (AlmaInfo x : almas) estrelas = Math.max(estrelas, x.estrelas);
		// The lock uses the highest star count among equipped souls, not just the principal
		// soul's.
		if (estrelas < m.abreEstrelas()) return Estado.BLOQUEADA;
		return atual(r, definicao, m, almas) >= m.meta()
				? Estado.PRONTA : Estado.ANDAMENTO;
	}

	/**
	 * A coleta. Paga fragmentos e vínculo pela porta, cada um com seu recibo, e só
	 * então marca a memória como coletada.
	 */
	public String coletar(MemoriasRegistro r, UUID dono, String definicao, int n,
						  List<AlmaInfo> almas) {
		List<MemoriaDef> defs = perfis.get(definicao);
		if (defs == null || n < 1 || n > defs.size()) return "INVALID";
		MemoriaDef m = defs.get(n - 1);
		// Já coletada responde sucesso antes de qualquer outra checagem.
		MemoriasRegistro.Alma lida = r.lerAlma(definicao);
		// A repeat collection succeeds without needing equipped souls or the READY state.
		if (lida != null && lida.coletada[n - 1]) return SUCESSO;
		AlmaInfo quem = principal(almas);
		if (quem == null) return "NOT_FOUND";
		if (estado(r, definicao, m, almas) != Estado.PRONTA) return "INVALID_STATE";

		// Fragmentos primeiro; uma falha devolve o código da porta sem marcar a coleta.
		if (fragmentosDe(m) > 0) {
			String f = porta.creditarFragmentos(dono, fragmentosDe(m), reciboFragmentos(definicao, n));
			// If fragments pass but vínculo fails, the memory is not marked collected. A retry
			// sends the same fragments receipt, and pago treats REPLAY, ALREADY_EXISTS and
			// CONFLICT as paid.
			if (!pago(f)) return f;
		}
		if (vinculoDe(m) > 0) {
			// O vínculo vai para a alma principal de agora.
			String v = porta.creditarVinculo(dono, quem.id, vinculoDe(m), reciboVinculo(definicao, n));
			if (!pago(v)) return v;
		}
		MemoriasRegistro.Alma a = r.alma(definicao);
		a.coletada[n - 1] = true;
		// avisada is set too, so contar never reports this memory afterward.
		a.avisada[n - 1] = true;
		return SUCESSO;
	}

	static boolean pago(String c) {
		return SUCESSO.equals(c) || "REPLAY".equals(c)
				|| "ALREADY_EXISTS".equals(c) || "CONFLICT".equals(c);
	}

	/**
	 * Concede o título de domínio uma vez por definição, quando alguma alma
	 * equipada atinge o domínio.
	 */
	public boolean avaliarDominio(MemoriasRegistro r, UUID dono, String definicao,
								  String chave, List<AlmaInfo> almas) {
		if (!temPerfil(definicao)) return false;
		MemoriasRegistro.Alma lida = r.lerAlma(definicao);
		if (lida != null && lida.dominio) return false; // já concedido
		boolean tem = false;
		for (AlmaInfo a : almas)
			if (porta.dominio(a.estrelas, a.vinculo)) { tem = true; break; }
		if (!tem) return false;
		// The return code of concederTitulo is not checked. dominio is set either way, so the
		// title is requested only once per definition.
		porta.concederTitulo(dono, tituloDominio(chave));
		r.alma(definicao).dominio = true;
		return true;
	}

	/**
	 * A PROVA que ficou pronta e ainda não foi avisada nem coletada. Marca avisada
	 * na hora, para avisar uma vez só.
	 */
	public MemoriaDef avaliarProva(MemoriasRegistro r, String definicao, List<AlmaInfo> almas) {
		for (MemoriaDef m : perfil(definicao)) {
			if (m.tipo() != MemoriaDef.Tipo.PROVA) continue;
			MemoriasRegistro.Alma a = r.lerAlma(definicao);
			// An unknown definition yields an empty profile and ends in null.
			if (a != null && (a.avisada[m.n() - 1] || a.coletada[m.n() - 1])) continue;
			if (estado(r, definicao, m, almas) != Estado.PRONTA) continue;
			// The memory is marked before returning, and at most one PROVA is returned per call.
			r.alma(definicao).avisada[m.n() - 1] = true;
			return m;
		}
		return null;
	}
}
