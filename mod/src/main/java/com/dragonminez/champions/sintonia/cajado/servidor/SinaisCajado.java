package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.servidor.DivinoServico;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Sinais das racas para o cajado: eventos, valores gravados por jogador e uma {@link Fonte}
 * de valores e contagens, procurada por reflexao quando nenhuma foi instalada.
 */
public final class SinaisCajado {

	private SinaisCajado() {}

	/** Fonte de valores e contagens por jogador e sinal. */
	public interface Fonte {

		/** Ultima leitura conhecida, {@code NaN} se a fonte nunca viu o sinal. */
		double valor(UUID jogador, String sinal);

		/** Contagem acumulada do sinal. */
		long contagem(UUID jogador, String sinal);

		/** Sinais que a fonte conhece para este jogador. */
		List<String> eventos(UUID jogador);
	}

	/** Fonte vazia, usada quando nenhuma outra foi encontrada. */
	public static final Fonte NADA = new Fonte() {
		@Override public double valor(UUID jogador, String sinal) { return Double.NaN; }
		@Override public long contagem(UUID jogador, String sinal) { return 0L; }
		@Override public List<String> eventos(UUID jogador) { return List.of(); }
	};

	/** Nome extra que cada sinal tambem acende, por raca. */
	public static final Map<String, Map<String, String>> MAPA = Map.of(
			"frostdemon", Map.of("brilho_roubado", "brilho"),
			"namekian", Map.of("duplo_partido", "partido"),
			"human", Map.of("finta_pega", "pega", "finta_seca", "seca"),
			"android", Map.of(
					"disparo_tramado", "tramado", "carga_atrasada", "corta_carga",
					"tiro_a_seco", "a_seco", "disparo", "cartucho_gasto",
					"rajada", "rajada_perfeita"));

	private static volatile Fonte fonte;
	private static final Map<UUID, Map<String, Double>> VALORES = new ConcurrentHashMap<>();

	public static void instalarFonte(Fonte f) { fonte = f; }

	/** Lookup publico resolvido uma vez e cacheado com o achado ou a ausencia dele. */
	public static Fonte fonte() {
		Fonte f = fonte;
		if (f == null) {
			f = procurar();
			// The result is cached even when it is NADA, so a failed lookup is never retried. Only
			// instalarFonte replaces it.
			fonte = f;
		}
		return f;
	}

	private static Fonte procurar() {
		try {
			Class<?> classe = Class.forName(
					"com.dragonminez.champions.divino.racas2.comum.LeituraII");
			// publicLookup finds only public static methods with these exact signatures. The class
			// is named as text, so there is no compile-time dependency on it.
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			MethodHandle valorMh = lookup.findStatic(classe, "valor",
					MethodType.methodType(double.class, UUID.class, String.class));
			MethodHandle contagemMh = lookup.findStatic(classe, "contagem",
					MethodType.methodType(long.class, UUID.class, String.class));
			MethodHandle eventosMh = lookup.findStatic(classe, "eventos",
					MethodType.methodType(List.class, UUID.class));
			return new Fonte() {
				@Override public double valor(UUID j, String s) {
					// invokeExact needs the cast and argument types to match the MethodType
					// exactly. Any failure reads as NaN, 0 or an empty list.
					try { return (double) valorMh.invokeExact(j, s); }
					catch (Throwable t) { return Double.NaN; }
				}
				@Override public long contagem(UUID j, String s) {
					try { return (long) contagemMh.invokeExact(j, s); }
					catch (Throwable t) { return 0L; }
				}
				@SuppressWarnings("unchecked")
				@Override public List<String> eventos(UUID j) {
					try { return (List<String>) eventosMh.invokeExact(j); }
					catch (Throwable t) { return List.of(); }
				}
			};
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return NADA;
		}
	}

	/**
	 * Registra o acontecimento. Com sessao aberta vai para ela; sem sessao vai para o
	 * servico de pedidos.
	 */
	public static void evento(ServerPlayer p, String nome, double degraus) {
		// !(degraus > 0.0) also rejects NaN.
		if (p == null || nome == null || nome.isEmpty() || !(degraus > 0.0)) return;
		SessaoCajado s = CajadoServico.SESSOES.get(p.m_20148_());
		// degraus is passed on as the event value. The session drops it outside the fight.
		if (s != null) { s.evento(nome, degraus); return; }
		PedidoServico.sinal(p, nome);
	}

	/** Grava uma leitura do jogador. */
	public static void valor(ServerPlayer p, String nome, double valor) {
		if (p == null || nome == null) return;
		// Storing NaN acts as unset, because valorDe returns it and readers treat NaN as absent.
		VALORES.computeIfAbsent(p.m_20148_(), u -> new ConcurrentHashMap<>()).put(nome, valor);
	}

	/** Emite o sinal e os nomes que ele acende para a raca. */
	public static void eventoRaca(ServerPlayer p, RacaDivina raca, String nome, double quantidade) {
		if (p == null || nome == null) return;
		// A null raca uses family "", which maps nothing, so only the name itself is emitted.
		for (String id : ids(raca == null ? "" : raca.id, nome, p.m_20148_(), fonte()))
			evento(p, id, quantidade);
	}

	static double valorDe(UUID jogador, String nome) {
		Map<String, Double> v = VALORES.get(jogador);
		Double d = v == null ? null : v.get(nome);
		return d == null ? Double.NaN : d;
	}

	static void esquecer(UUID jogador) { VALORES.remove(jogador); }

	static List<String> ids(String familia, String sinal, UUID jogador, Fonte fonte) {
		List<String> ids = new ArrayList<>(3);
		ids.add(sinal);
		String entendido = MAPA.getOrDefault(familia, Map.of()).get(sinal);
		if (entendido != null) ids.add(entendido);
		// Contra lido do saiyan tambem conta pelo degrau de leitura atual.
		if ("saiyan".equals(familia) && "contra_lido".equals(sinal)) {
			ids.add("leitura_contra");
			double degrau = fonte.valor(jogador, "leitura_degrau");
			// The degree is truncated: 2.7 gives leitura_contra_2, and anything below 1 adds
			// nothing.
			if (!Double.isNaN(degrau) && degrau >= 1.0) ids.add("leitura_contra_" + (int) degrau);
		}
		return ids;
	}

	/** Converte o crescimento das contagens da fonte em eventos enquanto o patamar 2 esta ativo. */
	static final class Coletor {
		private final Map<String, Long> antes = new HashMap<>();
		private boolean vivo;

		void passo(UUID jogador, String familia, int patamar, Fonte fonte, BiConsumer<String, Double> saida) {
			// Leaving tier 2 drops the baseline, so on return the first pass only records counts.
			if (patamar != 2) {
				antes.clear();
				vivo = false;
				return;
			}
			List<String> eventos = fonte.eventos(jogador);
			for (String sinal : eventos) {
				// levou_ counts from the fonte are neither relayed nor stored.
				if (sinal.startsWith("levou_")) continue;
				long contagem = fonte.contagem(jogador, sinal);
				Long anterior = antes.put(sinal, contagem);
				// A primeira leitura so guarda a base; no maximo 20 repeticoes por passo.
				if (vivo && anterior != null && contagem > anterior) {
					// Growth from 3 to 5 emits two events per id, and one pass emits at most 20
					// per id. A falling count only lowers the baseline.
					long vezes = Math.min(20L, contagem - anterior);
					for (String id : ids(familia, sinal, jogador, fonte))
						for (long i = 0L; i < vezes; i++) saida.accept(id, 1.0);
				}
			}
			// vivo stays false until a pass sees at least one signal, so the counts from that pass
			// serve only as the base.
			if (!eventos.isEmpty()) vivo = true;
		}
	}

	/** Recurso e estado alto, so com o patamar 2 ativo. */
	static double valorDaForma(UUID jogador, String sinal) {
		// Outside tier 2 these signals read as unknown.
		if (DivinoServico.patamarAtivo(jogador) != 2) return Double.NaN;
		return switch (sinal) {
			case "recurso" -> DivinoServico.recursoII(jogador);
			case "estado_alto" -> DivinoServico.estadoAlto(jogador) ? 1.0 : 0.0;
			default -> Double.NaN;
		};
	}

}
