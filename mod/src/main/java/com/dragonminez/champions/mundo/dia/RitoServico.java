package com.dragonminez.champions.mundo.dia;

import com.dragonminez.champions.api.cosmos.ChampionsFastTravelApi;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.universos.CandidaturaServico;
import com.dragonminez.champions.planet.PlanetPower;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Servidor do Rito do Caminho: tarefas diárias que dependem do caminho da
 *  conta e pagam Mérito ao fechar a meta. Estado persistido em
 *  {@code rito.json} com escrita atômica. */
final class RitoServico {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** Progresso do dia de um jogador. {@code dia}/{@code caminho} identificam o
	 *  contexto em que as tarefas foram sorteadas — virou o dia, ou trocou o
	 *  caminho sem tarefa paga, e o lote recomeça do zero. */
	static final class Estado {
		String dia = "";
		String caminho = "";
		List<MapaDoDiaRegras.Tarefa> tarefas = new ArrayList<>();

		/** Segundos acumulados no Setor Quente de hoje; persistido com o resto. */
		int segSetor;

		/** Anti-spam das fontes e do envio (não persistido). */
		transient long ultimaFenda, ultimoEnvio, ultimaDiaria;
	}

	private static final Map<UUID, Estado> ESTADOS = new HashMap<>();
	private static boolean sujo;

	private RitoServico() {}

	static String caminho(ServerPlayer p) {
		try {
			// Any failure reads as an empty path, and an empty path stops progress and payment for
			// the player.
			return CandidaturaServico.caminhoDe(p.m_20148_());
		} catch (RuntimeException | LinkageError e) {
			return "";
		}
	}

	/** Estado válido para o contexto atual: dia novo, ou caminho trocado sem
	 *  tarefa paga, ressorteia o lote; senão só corrige tarefa de planeta legada. */
	static Estado estado(ServerPlayer p) {
		String dia = MapaDoDiaServico.dia();
		String cam = caminho(p);
		Estado e = ESTADOS.computeIfAbsent(p.m_20148_(), k -> new Estado());
		boolean algumPago = false;
		for (MapaDoDiaRegras.Tarefa t : e.tarefas) algumPago |= t.pago;
		boolean mesmoDia = dia.equals(e.dia);
		// The batch is redrawn on a new day, or on a path change only while nothing has been paid.
		// Once any task has paid Merit, switching path keeps today's batch, so a task cannot be
		// paid again under another path.
		if (!mesmoDia || (!cam.equals(e.caminho) && !algumPago)) {
			DiaConfig.Rito r = DiaConfig.get().rito;
			// The sector seconds belong to the batch, so they reset with it.
			e.dia = dia; e.caminho = cam; e.segSetor = 0;
			// With no current day there is no batch to draw, and every progress call returns early
			// on the empty list.
			if (dia.isEmpty()) {
				e.tarefas = new ArrayList<>();
			} else {
				// Alvo da tarefa de planeta pela força da conta; desligado, o
				// próprio Planeta do Dia.
				String planeta = MapaDoDiaServico.planetaDoDia();
				if (!planeta.isEmpty() && r.metaPlaneta > 0 && r.planetaPorForca)
					planeta = planetaDaConta(p, planeta);
				// The draw takes the day, the configured salt and the account name, so a given
				// account gets the same batch for a given day and path.
				e.tarefas = MapaDoDiaRegras.tarefasDaConta(dia, DiaConfig.get().sal, p.m_20149_(),
						cam, r.pools.get(cam), r.tarefasPorDia, planeta, r.metaPlaneta, false);
				// Setor de hoje acima da força da conta: ressorteia o lote sem setor.
				boolean semSetor = false;
				if (r.setorPorForca && e.tarefas.stream().anyMatch(t -> "setor".equals(t.tipo))
						&& setorDificil(p)) {
					semSetor = true;
					// Same draw with the last flag set to exclude the sector task. Its result
					// replaces the first batch, and semSetor makes the warning also mention the
					// sector.
					e.tarefas = MapaDoDiaRegras.tarefasDaConta(dia, DiaConfig.get().sal, p.m_20149_(),
							cam, r.pools.get(cam), r.tarefasPorDia, planeta, r.metaPlaneta, true);
				}
				if (!cam.isEmpty() && !e.tarefas.isEmpty()) avisarTroca(p, e, semSetor);
			}
			sujo = true;
		} else {
			// Only reached when the context is unchanged, so a fresh batch never goes through the
			// legacy fix.
			corrigirLegado(p, e);
		}
		return e;
	}

	// ---- Força da conta (self-gating) -----------------------------------
	//
	// golpes = vida do inimigo-padrão do planeta / maior golpe do jogador.
	// Sem golpe conhecido, ou falha de JAR, dá {@code null}.

	/** Golpes que o maior golpe do jogador exige contra o inimigo-padrão do corpo. */
	static Double golpes(ServerPlayer p, String corpo) {
		try {
			int nivel = PlanetPower.level(corpo);
			BigDecimal vida = PlanetPower.creature(nivel, 1.0, 1.0, "normal").health();
			BigDecimal golpe = PercentHpGuard.strongestHit(p);
			// An unknown, zero or negative strongest hit means the hit count is unknown, not zero.
			if (golpe == null || golpe.signum() <= 0) return null;
			// DECIMAL64 bounds the division to 16 digits, so a non-terminating quotient like 1000
			// / 300 gives about 3.333 instead of throwing. A quotient too large for a double
			// becomes MAX_VALUE rather than infinity.
			double g = vida.divide(golpe, MathContext.DECIMAL64).doubleValue();
			return Double.isFinite(g) ? g : Double.MAX_VALUE;
		} catch (RuntimeException | LinkageError falha) {
			return null;
		}
	}

	static int nivel(String corpo) {
		try { return PlanetPower.level(corpo); } catch (RuntimeException | LinkageError e) { return 0; }
	}

	static boolean liberado(ServerPlayer p, String corpo) {
		try { return ChampionsFastTravelApi.isUnlocked(p.m_36316_().getName(), corpo); }
		catch (RuntimeException | LinkageError e) { return false; }
	}

	/** Melhor planeta de hoje para a tarefa DESTA conta, escolhido por
	 *  {@link MapaDoDiaRegras#planetaDaConta} entre os fixos e o do dia. */
	static String planetaDaConta(ServerPlayer p, String planetaDoDia) {
		DiaConfig c = DiaConfig.get();
		Map<String, Double> g = new HashMap<>();
		Map<String, Integer> n = new HashMap<>();
		Set<String> lib = new HashSet<>();
		List<String> pool = new ArrayList<>(c.planetas);
		// The Planet of the Day is added after the fixed planets so it is also measured.
		pool.add(planetaDoDia);
		for (String nome : pool) {
			String corpo = MapaDoDiaRegras.normalizarCorpo(nome);
			// Bodies repeated after normalizing, such as a day planet that is also fixed, are
			// measured once. Level and unlock are recorded even when the hit count is unknown.
			if (corpo.isEmpty() || g.containsKey(corpo)) continue;
			Double x = golpes(p, corpo);
			if (x != null) g.put(corpo, x);
			n.put(corpo, nivel(corpo));
			if (liberado(p, corpo)) lib.add(corpo);
		}
		return MapaDoDiaRegras.planetaDaConta(planetaDoDia, c.planetas, g, n, lib,
				c.rito.golpesPorAbate, c.rito.limitePorPlaneta);
	}

	/** Mundo do setor Vale de hoje fora da régua da conta. */
	static boolean setorDificil(ServerPlayer p) {
		MapaDoDiaServico.SetorInfo st = MapaDoDiaServico.setor(MapaDoDiaServico.setorVale());
		if (st == null || st.mundo() == null || st.mundo().isBlank()) return false;
		DiaConfig.Rito r = DiaConfig.get().rito;
		String corpo = MapaDoDiaRegras.normalizarCorpo(st.mundo());
		// golpes may be null here; the fit decision for an unknown count is left to cabe.
		return !MapaDoDiaRegras.cabe(corpo, golpes(p, corpo),
				r.golpesPorAbate, r.limitePorPlaneta);
	}

	/** Legado: tarefa de planeta sem alvo, sem progresso e não paga recebe o
	 *  alvo pela força da conta. */
	private static void corrigirLegado(ServerPlayer p, Estado e) {
		DiaConfig.Rito r = DiaConfig.get().rito;
		if (!r.planetaPorForca || e.tarefas == null) return;
		for (int i = 0; i < e.tarefas.size(); i++) {
			MapaDoDiaRegras.Tarefa t = e.tarefas.get(i);
			if ("planeta".equals(t.tipo) && !t.pago && t.feito <= 0
					&& (t.alvo == null || t.alvo.isEmpty())) {
				String dia = MapaDoDiaServico.planetaDoDia();
				// Only the first untargeted planet task is fixed on each call.
				if (dia.isEmpty()) return;
				String novo = planetaDaConta(p, dia);
				// An empty choice falls back to the day planet. The player is warned only when the
				// target differs from it.
				t.alvo = novo.isEmpty() ? dia : novo;
				sujo = true;
				if (!t.alvo.equals(dia)) avisarTroca(p, e, false);
				return;
			}
		}
	}

	/** Planeta que a tarefa conta: o alvo gravado, ou o do dia quando vazio. */
	static String alvoDe(MapaDoDiaRegras.Tarefa t) {
		return (t.alvo == null || t.alvo.isEmpty()) ? MapaDoDiaServico.planetaDoDia() : t.alvo;
	}

	/** Planeta próprio (diferente do Planeta do Dia) da tarefa de planeta ainda
	 *  não pronta de hoje, ou vazio. */
	static String planetaProprio(ServerPlayer p) {
		if (p == null || !MapaDoDiaServico.ritoLigado()) return "";
		Estado e = estado(p);
		for (MapaDoDiaRegras.Tarefa t : e.tarefas) {
			if ("planeta".equals(t.tipo) && !t.pronta() && t.alvo != null && !t.alvo.isEmpty()
					&& !t.alvo.equals(MapaDoDiaServico.planetaDoDia()))
				return t.alvo;
		}
		return "";
	}

	/** Avisa a troca de planeta ou de setor. Sem conexão não avisa. */
	static void avisarTroca(ServerPlayer p, Estado e, boolean semSetor) {
		if (p == null || p.f_8906_ == null) return;
		String alvo = "";
		for (MapaDoDiaRegras.Tarefa t : e.tarefas) {
			// If several planet tasks have other targets, the last one names the warning.
			if ("planeta".equals(t.tipo) && t.alvo != null
					&& !t.alvo.equals(MapaDoDiaServico.planetaDoDia())) alvo = t.alvo;
		}
		String dia = MapaDoDiaServico.planetaDoDia();
		boolean semPlaneta = !dia.isEmpty() && DiaConfig.get().rito.metaPlaneta > 0
				&& DiaConfig.get().rito.planetaPorForca
				&& e.tarefas.stream().noneMatch(t -> "planeta".equals(t.tipo));
		String l = DiaTextos.lingua(p);
		String msg = null;
		if (!alvo.isEmpty()) {
			msg = String.format(ritoTexto(l, "troca"), MapaDoDiaServico.nomeCorpo(p, alvo),
					MapaDoDiaServico.nomeCorpo(p, dia));
		} else if (semPlaneta) {
			msg = String.format(ritoTexto(l, "sem"), MapaDoDiaServico.nomeCorpo(p, dia));
		}
		// No planet change, no missing planet task and no sector swap means there is nothing to
		// say.
		if (msg == null && !semSetor) return;
		try {
			if (msg != null) p.m_213846_(Component.m_237113_(msg));
			if (semSetor) p.m_213846_(Component.m_237113_(ritoTexto(l, "setor")));
		} catch (RuntimeException ignorado) {
			// envio falhou: o aviso é dispensável
		}
	}

	private static String ritoTexto(String l, String chave) {
		// A null language uses the default texts, and any language other than the three listed
		// also falls to the default.
		l = l == null ? "pt_br" : l;
		// Every key other than "troca" and "sem" yields the sector text.
		return switch (chave) {
			case "troca" -> switch (l) {
				// %1$s repeats the first argument, the assigned planet, so two arguments fill
				// three slots.
				case "en_us" -> "§6[Rite of the Path]§r Your planet task today is on §b%s§r (the Planet of the Day, %s, is above your power). The task text says \"Planet of the Day\": only kills on %1$s count.";
				case "es_es" -> "§6[Rito del Camino]§r Tu tarea de planeta hoy es en §b%s§r (el Planeta del Día, %s, está por encima de tu poder). El texto dice \"Planeta del Día\": cuentan las bajas en %1$s.";
				case "fr_fr" -> "§6[Rite de la Voie]§r Ta tâche de planète aujourd'hui est sur §b%s§r (la Planète du Jour, %s, dépasse ta puissance). Le texte dit « Planète du Jour » : seuls les abattages sur %1$s comptent.";
				default -> "§6[Rito do Caminho]§r Sua tarefa de planeta hoje é em §b%s§r (o Planeta do Dia, %s, está acima da sua força). O texto da tarefa diz \"Planeta do Dia\": contam os abates em %1$s.";
			};
			case "sem" -> switch (l) {
				case "en_us" -> "§6[Rite of the Path]§r The Planet of the Day (%s) is above your power and no fixed planet fits yet: you got another task instead (same Merit).";
				case "es_es" -> "§6[Rito del Camino]§r El Planeta del Día (%s) está por encima de tu poder y ningún planeta fijo te sirve aún: recibiste otra tarea (mismo Mérito).";
				case "fr_fr" -> "§6[Rite de la Voie]§r La Planète du Jour (%s) dépasse ta puissance et aucune planète fixe ne convient encore : tu as reçu une autre tâche (même Mérite).";
				default -> "§6[Rito do Caminho]§r O Planeta do Dia (%s) está acima da sua força e nenhum planeta fixo serve ainda: você recebeu outra tarefa no lugar (mesmo Mérito).";
			};
			default -> switch (l) {
				case "en_us" -> "§6[Rite of the Path]§r Today's Hot Sector is above your power: you got another task instead (same Merit).";
				case "es_es" -> "§6[Rito del Camino]§r El Sector Caliente de hoy está por encima de tu poder: recibiste otra tarea (mismo Mérito).";
				case "fr_fr" -> "§6[Rite de la Voie]§r Le Secteur Chaud du jour dépasse ta puissance : tu as reçu une autre tâche (même Mérite).";
				default -> "§6[Rito do Caminho]§r O Setor Quente de hoje está acima da sua força: você recebeu outra tarefa no lugar (mesmo Mérito).";
			};
		};
	}

	/** Entrou no mundo: reavisa a troca de planeta ainda não paga. */
	static void entrou(ServerPlayer p) {
		if (p == null || !MapaDoDiaServico.ritoLigado()) return;
		Estado e = estado(p);
		// Players with no path have no batch to remind about.
		if (e.caminho.isEmpty()) return;
		for (MapaDoDiaRegras.Tarefa t : e.tarefas) {
			if ("planeta".equals(t.tipo) && !t.pago && t.alvo != null && !t.alvo.isEmpty()
					&& !t.alvo.equals(MapaDoDiaServico.planetaDoDia())) { avisarTroca(p, e, false); return; }
		}
	}

	// ---- Pagamento -------------------------------------------------------

	/** Sinal de uma fonte do servidor. {@code fenda} e {@code diaria} contam no
	 *  máximo uma vez por minuto por jogador. */
	static void sinalFonte(ServerPlayer p, String fonte) {
		if (p == null || fonte == null || !MapaDoDiaServico.ritoLigado()) return;
		switch (fonte) {
			case "chefe", "suporte", "reparo" -> progredir(p, fonte, 1);
			case "fenda" -> {
				Estado e = estado(p); long agora = System.currentTimeMillis();
				// The timestamps are transient and start at 0, so the first signal after a restart
				// always counts.
				if (agora - e.ultimaFenda < 60_000) return; e.ultimaFenda = agora;
				progredir(p, "fenda", 1);
			}
			case "diaria" -> {
				Estado e = estado(p); long agora = System.currentTimeMillis();
				if (agora - e.ultimaDiaria < 60_000) return; e.ultimaDiaria = agora;
				progredir(p, "diaria", 1);
			}
			default -> { }
		}
	}

	/** Conta {@code qtd} no tipo {@code tipo} e paga o que fechou meta. */
	static void progredir(ServerPlayer p, String tipo, int qtd) {
		if (p == null || !MapaDoDiaServico.ritoLigado()) return;
		Estado e = estado(p);
		if (e.caminho.isEmpty() || e.tarefas.isEmpty()) return;
		List<MapaDoDiaRegras.Tarefa> prontas = MapaDoDiaRegras.progredir(e.tarefas, tipo, qtd);
		// Só segue se o lote tem tarefa desse tipo.
		boolean mudou = false;
		// Returns without payment or save when the batch has no task of this type.
		for (MapaDoDiaRegras.Tarefa t : e.tarefas) if (t.tipo.equals(tipo)) { mudou = true; break; }
		if (!mudou) return;
		pagar(p, e, prontas);
	}

	/** A tarefa de setor de hoje, ou {@code null} (caminho vazio ou Rito desligado). */
	static MapaDoDiaRegras.Tarefa tarefaSetor(ServerPlayer p) {
		if (p == null || !MapaDoDiaServico.ritoLigado()) return null;
		Estado e = estado(p);
		if (e.caminho.isEmpty()) return null;
		return SetorQuenteRegras.tarefaSetor(e.tarefas);
	}

	/** Segundos acumulados no setor de hoje. */
	static int segSetor(ServerPlayer p) {
		// A null player reads as 0. Otherwise this goes through estado, which may redraw the
		// batch.
		return p == null ? 0 : estado(p).segSetor;
	}

	/** Um segundo de permanência no Setor Quente. Soma o acumulador e, quando
	 *  {@link SetorQuenteRegras#somarSegundo} devolve abates, progride o setor. */
	static void segundoNoSetor(ServerPlayer p) {
		if (p == null || !MapaDoDiaServico.ritoLigado()) return;
		Estado e = estado(p);
		MapaDoDiaRegras.Tarefa t = e.caminho.isEmpty() ? null
				: SetorQuenteRegras.tarefaSetor(e.tarefas);
		if (t == null || t.pronta()) return;
		// partes[0] is the new accumulator and partes[1] the kills to credit this second.
		int[] partes = SetorQuenteRegras.somarSegundo(e.segSetor);
		e.segSetor = partes[0]; sujo = true;
		if (partes[1] > 0) progredir(p, "setor", partes[1]);
	}

	/** Um abate de planeta: progride só as tarefas de planeta cujo alvo é esse
	 *  corpo e paga Mérito das que fecharem meta. */
	static void abatePlaneta(ServerPlayer p, String corpo) {
		if (p == null || corpo == null || !MapaDoDiaServico.ritoLigado()) return;
		Estado e = estado(p);
		if (e.caminho.isEmpty() || e.tarefas.isEmpty()) return;
		String c = MapaDoDiaRegras.normalizarCorpo(corpo);
		List<MapaDoDiaRegras.Tarefa> minhas = new ArrayList<>();
		for (MapaDoDiaRegras.Tarefa t : e.tarefas)
			if ("planeta".equals(t.tipo) && !c.isEmpty() && c.equals(alvoDe(t))) minhas.add(t);
		if (minhas.isEmpty()) return;
		pagar(p, e, MapaDoDiaRegras.progredir(minhas, "planeta", 1));
	}

	private static void pagar(ServerPlayer p, Estado e, List<MapaDoDiaRegras.Tarefa> prontas) {
		// Sempre marca para salvar: os contadores mudaram mesmo sem tarefa pronta.
		sujo = true;
		for (MapaDoDiaRegras.Tarefa t : prontas) {
			// The task is marked paid before the Merit call, so a failed call still closes it, and
			// the audit then records 0.
			t.pago = true;
			double v = 0;
			try {
				v = CandidaturaServico.merito(p, "rito",
						Math.max(0, DiaConfig.get().rito.meritoPorTarefa));
			} catch (RuntimeException | LinkageError falha) {
				MundoServico.LOG.warn("[Rito] Mérito falhou: {}", falha.toString());
			}
			HojeServico.ganho(p, "rito", 1);
			JsonObject evento = new JsonObject();
			evento.addProperty("conta", p.m_20149_());
			evento.addProperty("dia", e.dia);
			evento.addProperty("caminho", e.caminho);
			evento.addProperty("tarefa", t.tipo);
			evento.addProperty("merito", v);
			MundoArquivos.auditar("dia", "rito", evento);
		}
		// Envio imediato quando alguma tarefa fechou; senão no máximo a cada 5 s.
		long agora = System.currentTimeMillis();
		// Progress without a finished task sends the state at most once every 5 s. A finished task
		// always sends at once.
		if (!prontas.isEmpty() || agora - e.ultimoEnvio > 5_000) {
			e.ultimoEnvio = agora;
			MapaDoDiaServico.enviar(p);
		}
	}

	// ---- Estado pro cliente ----------------------------------------------

	static JsonObject estadoJson(ServerPlayer p) {
		JsonObject o = new JsonObject();
		boolean on = MapaDoDiaServico.ritoLigado();
		o.addProperty("ligado", on);
		if (!on) return o;
		Estado e = estado(p);
		o.addProperty("caminho", e.caminho);
		o.addProperty("merito", DiaConfig.get().rito.meritoPorTarefa);
		JsonArray lista = new JsonArray();
		for (MapaDoDiaRegras.Tarefa t : e.tarefas) {
			JsonObject x = new JsonObject();
			x.addProperty("tipo", t.tipo);
			x.addProperty("meta", t.meta);
			x.addProperty("feito", t.feito);
			x.addProperty("pago", t.pago);
			if ("planeta".equals(t.tipo)) {
				String corpoAlvo = alvoDe(t);
				x.addProperty("alvo", corpoAlvo);
				x.addProperty("alvoNome", MapaDoDiaServico.nomeCorpo(p, corpoAlvo));
			}
			// Sector status is computed only while the sector task is unfinished.
			if ("setor".equals(t.tipo) && !t.pronta()) {
				SetorQuenteRegras.Situacao s = MapaDoDiaServico.situacaoSetor(p);
				x.addProperty("situacao", s.name().toLowerCase(Locale.ROOT));
				x.addProperty("aqui", s == SetorQuenteRegras.Situacao.CONTANDO);
				x.addProperty("seg", e.segSetor);
			}
			lista.add(x);
		}
		o.add("tarefas", lista);
		return o;
	}

	// ---- Persistência ----------------------------------------------------

	private static Path arquivo() {
		return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("rito.json");
	}

	static void carregar() {
		ESTADOS.clear();
		Path f = arquivo();
		// With no data folder or an unreadable file, the map stays empty.
		String s = f == null ? null : MundoArquivos.ler(f);
		if (s == null) return;
		try {
			Map<String, Estado> m = GSON.fromJson(s,
					new TypeToken<Map<String, Estado>>() {}.getType());
			if (m != null) m.forEach((k, v) -> {
				try {
					if (v != null) {
						// A state saved without tasks gets an empty list so the loops elsewhere
						// need no null check.
						if (v.tarefas == null) v.tarefas = new ArrayList<>();
						// Keys that are not valid UUIDs are skipped one by one without dropping
						// the rest.
						ESTADOS.put(UUID.fromString(k), v);
					}
				} catch (IllegalArgumentException ignorado) { }
			});
		} catch (RuntimeException ex) {
			MundoServico.LOG.warn("[Rito] rito.json ilegível; começando do zero", ex);
		}
	}

	static void salvarSeSujo() {
		if (sujo) salvar();
	}

	static void salvar() {
		Path f = arquivo();
		if (f == null) return;
		// Só o dia corrente persiste: lote antigo não tem futuro.
		String hoje = MapaDoDiaServico.dia();
		Map<String, Estado> m = new HashMap<>();
		// States from other days are left out of the file. They stay in memory until estado
		// redraws them.
		ESTADOS.forEach((k, v) -> { if (v.dia.equals(hoje)) m.put(k.toString(), v); });
		// sujo stays set when the write fails, so the next salvarSeSujo tries again.
		if (MundoArquivos.escreverAtomico(f, GSON.toJson(m))) sujo = false;
	}
}
