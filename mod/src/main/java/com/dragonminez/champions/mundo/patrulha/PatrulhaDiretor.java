/*
 * Runs every Patrol rift from a once-per-second tick. Each rift's phase clock advances through
 * FendaCiclo, and phase changes create focus points, the boss room, payments, a follow-up Eco rift
 * after a defeat, and finally closure into a short history. Automatic openings are scheduled at a
 * random interval scaled by an hour-of-day weight, and each one picks a weighted model and the
 * first point that passes every check. Entity entry, death and damage events come back through
 * tags whose three parts are the rift id, its generation and an objective id. All state is static;
 * every change raises the dirty flag, which salvar clears once diretor.json is written, and
 * carregar and religou shift stored clocks forward by paused time, capped at thirty days.
 */
package com.dragonminez.champions.mundo.patrulha;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.eventos.AgendaEventos;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.legado.LegadoServico;
import com.dragonminez.champions.mundo.nucleo.FendaCiclo;
import com.dragonminez.champions.planet.PlanetFightLedger;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * O diretor do Modo Patrulha. A cada segundo o {@link #segundo} avanca cada fenda
 * pelo {@link FendaCiclo}: troca de fase, entidades vivas, focos, sala do chefe.
 * O {@link #abrir} sorteia modelo e ponto de uma fenda nova.
 * O {@link #salvar} grava tudo em diretor.json; o {@link #carregar} empurra cada
 * relogio pelo tempo parado.
 */
public final class PatrulhaDiretor {

	/**
	 * HTML escaping is disabled so text fields such as names and reasons are written to
	 * diretor.json exactly as they are.
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/**
	 * Active rifts by id, both normal rifts and Ecos. LinkedHashMap keeps opening order, so the
	 * tick and the saved list follow the order rifts were created.
	 */
	static final Map<String, PatrulhaFenda> FENDAS = new LinkedHashMap<>();
	/**
	 * Closed rifts, newest at index 0; encerrar trims the list to eight entries.
	 */
	static final List<PatrulhaFenda> HISTORICO = new ArrayList<>();
	/** Ultimo uso de cada ponto: alimenta o descanso dos lugares. */
	static final Map<String, Long> USO_PONTO = new HashMap<>();
	/** Fim do bonus de coleta por planeta. */
	static final Map<String, Long> BONUS_COLETA = new HashMap<>();
	/**
	 * Epoch millisecond of the next automatic attempt. Zero means nothing is scheduled, so the
	 * first tentarAbrir call only schedules and never opens.
	 */
	static long proxima;
	/**
	 * Counter folded into new rift ids by nova; it is saved and restored so ids keep advancing
	 * across restarts.
	 */
	static int seq;
	/**
	 * Dirty flag: set by any change to persisted state and cleared only by a successful salvar.
	 */
	private static boolean sujo;

	private static final Random RND = new Random();
	/**
	 * Time of the last membership check per player; membro reads it together with MEMBRO to serve
	 * cached answers.
	 */
	private static final Map<UUID, Long> MEMBRO_CACHE = new HashMap<>();
	private static final Map<UUID, Boolean> MEMBRO = new HashMap<>();

	private PatrulhaDiretor() {
	}

	/**
	 * A new FendaCiclo is built from the current rules on every call, so a config reload takes
	 * effect on the next second without keeping a stale instance.
	 */
	static FendaCiclo ciclo() {
		return new FendaCiclo(PatrulhaConfig.get().regras());
	}

	/**
	 * Lets other classes that change rift data request a save.
	 */
	static void marcar() {
		sujo = true;
	}

	// ===== O segundo: avanca tudo =====

	static void segundo(MinecraftServer srv, long agora) {
		// Global second counter; manterVivos and focos use it with modulo to run some checks only
		// every 2, 5 or 8 seconds.
		seg++;
		PatrulhaConfig cfg = PatrulhaConfig.get();
		FendaCiclo fc = ciclo();
		// a fenda que fica fora da borda cancela sem pagar.
		for (PatrulhaFenda f : new ArrayList<>(FENDAS.values())) {
			var nv = PatrulhaMundo.nivel(srv, f.dim);
			// A null level skips the border check, so a rift in an unavailable dimension is kept
			// rather than cancelled.
			if (nv != null && !PatrulhaMundo.dentroBorda(nv, f.x, f.z, 0)) {
				cancelar(srv, f, "fora_da_borda", agora);
				continue;
			}
			// Each rift is ticked inside its own try so one failing rift is logged and the rest,
			// plus the automatic opening, still run this second.
			try {
				tickFenda(srv, cfg, fc, f, agora);
			} catch (RuntimeException e) {
				MundoServico.LOG.error("[Patrulha] fenda {} falhou no tick", f.id, e);
			}
		}
		if (cfg.diretor.automatico) tentarAbrir(srv, cfg, fc, agora);
		// Collection bonuses whose end time has passed are dropped here, once per second.
		BONUS_COLETA.values().removeIf(fim -> fim < agora);
	}

	private static void tickFenda(MinecraftServer srv, PatrulhaConfig cfg, FendaCiclo fc, PatrulhaFenda f,
								  long agora) {
		// Eco rifts have no FendaCiclo state; they run on their own expiry clock in tickEco.
		if (f.ehEco()) { tickEco(srv, cfg, f, agora); return; }
		FendaCiclo.Fenda est = f.ciclo();
		// The phase is captured before fc.tick so a transition made by the clock can be detected
		// and handed to mudouFase.
		FendaCiclo.Fase antes = est.fase;
		fc.tick(est, agora);
		if (est.fase != antes) {
			f.de(est);
			// pulou direto para ENCERRADA: aplica a Consequencia que ficou para tras.
			if (pulouConsequencia(antes, est.fase))
				consequenciaAtrasada(srv, f, agora);
			mudouFase(srv, cfg, f, antes, est.fase, agora);
		}
		// With the level unavailable the clock still advanced above, but no world work happens
		// this second.
		ServerLevel lv = PatrulhaMundo.nivel(srv, f.dim);
		if (lv == null) return;
		switch (f.faseEnum()) {
			case ABERTA, ESCALADA -> {
				// Order matters: activity is counted, dead or stray entities are pruned, foci
				// progress, and only then are replacements spawned, so demanda sees the current
				// living count.
				atividade(srv, cfg, f, lv, agora);
				manterVivos(lv, f);
				focos(cfg, f, lv, agora);
				demanda(cfg, f, lv);
				// Completion is checked after this second's spawning and focus work, so a focus
				// finished this second can end the combat phase immediately.
				if (f.objetivosOk()) concluirObjetivos(srv, cfg, fc, f, agora);
			}
			case CHEFE -> {
				// In the boss phase only activity and the room run; no wave spawning or foci.
				atividade(srv, cfg, f, lv, agora);
				sala(srv, cfg, fc, f, lv, agora);
			}
			// SINAIS, CONSEQUENCIA and ENCERRADA need no world work; they only wait on the clock.
			default -> { }
		}
	}

	// ===== O sorteio =====

	private static void tentarAbrir(MinecraftServer srv, PatrulhaConfig cfg, FendaCiclo fc, long agora) {
		if (proxima == 0L) { agendar(cfg, agora); return; }
		if (agora < proxima) return;
		// The next attempt is scheduled before any early return below, so a skipped or failed
		// attempt waits a full new interval instead of retrying every second.
		agendar(cfg, agora);
		if (cfg.pontos.isEmpty()) return;
		long maiores = FENDAS.values().stream()
				.filter(f -> f.ativa() && "maior".equals(f.classe))
				.count();
		// com a agenda ocupada a tentativa e pulada, e o proximo sorteio
		// acontece no intervalo normal.
		if (BossesChave.ligada()) {
			// The agenda is asked about a one-millisecond window starting now; a non-empty owner
			// string means another event holds that slot and the attempt is dropped.
			long agoraMs = System.currentTimeMillis();
			String dono = AgendaEventos.livre(
					"patrulha",
					AgendaEventos.Prioridade.NORMAL,
					agoraMs, agoraMs + 1L);
			if (!dono.isEmpty()) {
				MundoServico.LOG.info("[Patrulha] Diretor: tentativa automática adiada pela agenda ({})", dono);
				return;
			}
		}
		// A major rift is chosen only when fewer than maxMaior are active and the roll beats
		// chanceMaior; with chanceMaior 0.2, about one attempt in five asks for a major.
		String classe = maiores < cfg.diretor.maxMaior && RND.nextDouble() < cfg.diretor.chanceMaior
				? "maior" : "menor";
		String r = abrir(srv, classe, null, null, false, agora);
		// A failed major attempt falls back once to a minor one, so a lack of major-capable points
		// does not waste the whole attempt.
		if (!r.startsWith("ok") && "maior".equals(classe))
			r = abrir(srv, "menor", null, null, false, agora);
		MundoServico.LOG.info("[Patrulha] Diretor: tentativa automática ({}) -> {}", classe, r);
	}

	private static void agendar(PatrulhaConfig cfg, long agora) {
		// Both bounds are at least one minute and the maximum is never below the minimum, so the
		// wait is always a valid range.
		int minMin = Math.max(1, cfg.diretor.intervaloMinMin);
		int maxMin = Math.max(minMin, cfg.diretor.intervaloMaxMin);
		double esperaMin = minMin + RND.nextDouble() * (maxMin - minMin);
		int hora = ZonedDateTime.now(PatrulhaContas.BRT).getHour();
		// Example: min 30, max 90 and a roll of 0.5 give 60 minutes; an hour weight of 2.0 halves
		// it to 30, so proxima is agora plus 1,800,000 ms. Weights under 0.1 count as 0.1, so a
		// wait grows at most tenfold. pesoHora is indexed by the hour 0 to 23 in
		// PatrulhaContas.BRT.
		esperaMin /= Math.max(0.1, cfg.diretor.pesoHora[hora]);
		proxima = agora + (long) (esperaMin * 60_000.0);
		sujo = true;
	}

	/**
	 * Abre uma fenda agora: sorteia o modelo, escolhe e mede o ponto. Sem lugar
	 * livre, nao cria fenda e devolve o motivo.
	 */
	static String abrir(MinecraftServer srv, String classe, String modeloId, String pontoId,
						boolean forcar, long agora) {
		PatrulhaConfig cfg = PatrulhaConfig.get();
		FendaCiclo fc = ciclo();
		PatrulhaConfig.Modelo m;
		// An explicit model overrides the classe argument with the model's own class.
		if (modeloId != null) {
			m = cfg.modelo(modeloId);
			if (m == null) return "modelo desconhecido: " + modeloId;
			classe = m.classe;
		} else {
			List<PatrulhaConfig.Modelo> da = new ArrayList<>();
			for (PatrulhaConfig.Modelo md : cfg.modelos)
				if (md.classe.equals(classe)) da.add(md);
			if (da.isEmpty()) return "nenhum modelo da classe " + classe;
			double total = 0;
			for (PatrulhaConfig.Modelo md : da) total += Math.max(0, md.peso);
			// Weighted roll, negative weights counting as zero. Example: weights 3 and 1 give
			// total 4; a roll of 3.2 minus 3 leaves 0.2, minus 1 goes below zero, so the second
			// model wins. When every weight is zero the roll is 0 and the first model wins at
			// once.
			double sorteio = RND.nextDouble() * total;
			// The last model is the default in case rounding leaves the roll just above zero after
			// the loop.
			m = da.get(da.size() - 1);
			for (PatrulhaConfig.Modelo md : da) {
				sorteio -= Math.max(0, md.peso);
				if (sorteio <= 0) { m = md; break; }
			}
		}
		FendaCiclo.Tipo tipo = "maior".equals(classe) ? FendaCiclo.Tipo.MAIOR : FendaCiclo.Tipo.MENOR;

		List<FendaCiclo.Fenda> ativas = new ArrayList<>();
		// Cycle states of all active rifts go to podeAbrir so it can judge the new rift against
		// what is already running.
		for (PatrulhaFenda f : FENDAS.values()) if (f.ativa()) ativas.add(f.ciclo());

		// A forced opening passes Integer.MAX_VALUE instead of the server-derived value and an
		// empty usage map, so podeAbrir sees no rest history for any point.
		int gasto = forcar ? Integer.MAX_VALUE : srv.m_6846_().m_11309_();
		Map<String, Long> uso = forcar ? Map.of() : USO_PONTO;
		List<PatrulhaConfig.Ponto> fila = new ArrayList<>();
		if (pontoId != null) {
			PatrulhaConfig.Ponto pf = cfg.ponto(pontoId);
			if (pf == null) return "ponto desconhecido: " + pontoId;
			fila.add(pf);
		} else {
			// With hot points today they are weighted toward the front of the queue; otherwise
			// every configured point is shuffled evenly.
			List<String> quentes = PatrulhaPontosQuentes.hoje();
			if (quentes.isEmpty()) {
				fila.addAll(cfg.pontos);
				Collections.shuffle(fila, RND);
			} else {
				fila.addAll(PatrulhaPontosQuentes.ordemComPeso(cfg.pontos,
						pq -> quentes.contains(pq.id), cfg.pontosQuentes.pesoDiretor, RND));
			}
		}
		// Each rejected point overwrites motivo, so the returned reason describes the last point
		// tried; this default only survives when the queue is empty.
		String motivo = "sem pontos (crie com /admmundo patrulha ponto adicionar)";
		int medidos = 0;
		for (PatrulhaConfig.Ponto pt : fila) {
			if (!pt.classes.isEmpty() && !pt.classes.contains(classe)) {
				motivo = "ponto não aceita " + classe;
				continue;
			}
			boolean ocupado = false;
			// Any rift in FENDAS holding the point blocks it, including one in Consequence; an Eco
			// uses a "#eco" suffix and so never matches here.
			for (PatrulhaFenda f : FENDAS.values()) if (f.ponto.equals(pt.id)) ocupado = true;
			if (ocupado) { motivo = "ponto_ocupado"; continue; }
			BlockPos pc = BlockPos.m_274561_(pt.x, pt.y, pt.z);
			// A non-empty fixo text means the point's position has its own refusal reason;
			// podeAbrir only gets a boolean, and when it answers "protegido" the more specific
			// fixo text is reported instead.
			String fixo = PatrulhaMundo.motivoPonto(pt.dim, pc);
			String razao = fc.podeAbrir(ativas, tipo, pt.id, !fixo.isEmpty(), gasto, uso, agora);
			if (razao != null) {
				motivo = "protegido".equals(razao) && !fixo.isEmpty() ? fixo : razao;
				continue;
			}
			// medir (chunk carrega), com teto de pontos medidos por abertura
			if (medidos >= 4) { motivo = "sem_lugar (4 pontos medidos nesta tentativa)"; break; }
			medidos++;
			PatrulhaLocal.Lugar lugar = PatrulhaMundo.lugarFenda(PatrulhaMundo.nivel(srv, pt.dim), pt, classe);
			if (!lugar.ok()) {
				motivo = "sem_lugar em " + pt.id + ": " + lugar.motivo();
				MundoServico.LOG.warn("[Patrulha] ponto {} ({} {} {} {}) pulado: {} no ponto e nos vizinhos até {} blocos",
						pt.id, pt.dim, (int) pt.x, (int) pt.y, (int) pt.z, lugar.motivo(),
						cfg.diretor.raioRealocar);
				continue;
			}
			// The found spot is compared on block coordinates; a different x or z means the rift
			// was moved to a neighbour within raioRealocar.
			if (lugar.x() != (int) Math.floor(pt.x) || lugar.z() != (int) Math.floor(pt.z))
				MundoServico.LOG.info("[Patrulha] ponto {} realocado para {} {} {} (o ponto do catálogo não cabe a fenda hoje)",
						pt.id, lugar.x(), lugar.y(), lugar.z());
			// The rift is stored, audited and announced before returning; the reply starts with
			// "ok " and the id, a format abrirContrato parses.
			PatrulhaFenda fenda = nova(cfg, m, pt, lugar, agora);
			FENDAS.put(fenda.id, fenda);
			sujo = true;
			var doc = new JsonObject();
			doc.addProperty("id", fenda.id);
			doc.addProperty("modelo", m.id);
			doc.addProperty("ponto", pt.id);
			doc.addProperty("forcada", forcar);
			MundoArquivos.auditar("patrulha", "abrir", doc);
			PatrulhaAvisos.sinais(srv, fenda);
			PatrulhaServico.estadoMudou();
			return "ok " + fenda.id + " (" + m.id + " em " + pt.id + ")";
		}
		return motivo;
	}

	private static PatrulhaFenda nova(PatrulhaConfig cfg, PatrulhaConfig.Modelo m, PatrulhaConfig.Ponto pt,
									  PatrulhaLocal.Lugar lugar, long agora) {
		PatrulhaFenda f = new PatrulhaFenda();
		// Id is "f", the seconds of agora modulo one million in base 36, then the counter modulo
		// 1296 in base 36. Example: agora 5,000,123,456 ms gives 5,000,123 s, modulo gives 123,
		// which is "3f"; with seq becoming 1 the id is "f3f1".
		f.id = "f" + Long.toString((agora / 1000) % 1_000_000, 36) + Integer.toString(++seq % 1296, 36);
		f.modelo = m.id;
		f.tipo = m.tipo;
		f.classe = m.classe;
		f.ponto = pt.id;
		f.dim = pt.dim;
		// Adding 0.5 centres the rift on the chosen block, while y stays the block's height.
		f.x = lugar.x() + 0.5;
		f.y = lugar.y();
		f.z = lugar.z() + 0.5;
		f.quente = PatrulhaPontosQuentes.quente(pt.id);
		// sem planeta no catalogo, usa o corpo do lugar do ponto
		f.planeta = pt.planeta != null && !pt.planeta.isBlank() ? pt.planeta
				: PatrulhaMundo.corpoDe(pt.dim, BlockPos.m_274561_(pt.x, pt.y, pt.z));
		// Every new rift starts in SINAIS with its phase clock set to now.
		f.fase = FendaCiclo.Fase.SINAIS.name();
		f.inicioFase = agora;
		f.criadoEm = agora;
		montarObjetivos(cfg, m, f);
		return f;
	}

	private static String nz(String s) { return s == null ? "" : s; }

	private static void montarObjetivos(PatrulhaConfig cfg, PatrulhaConfig.Modelo m, PatrulhaFenda f) {
		// The first henchman type is the base entity stored on kill objectives; demanda may still
		// pick randomly among the model's list when it spawns.
		String capangaBase = m.capangas.isEmpty() ? "dragonminez:saga_friezasoldier01" : m.capangas.get(0);
		switch (m.tipo) {
			case "cacada" -> {
				// Cacada: batedores primeiro e um alvo elite.
				obj(f, "batedores", "abate", "mundo.patrulha.obj.batedores", capangaBase,
						m.capangasN, 0);
				if (!m.elite.isBlank())
					obj(f, "alvo", "elite", "mundo.patrulha.obj.alvo", m.elite, 1, 0);
				if (m.focos > 0) obj(f, "focos", "foco", "mundo.patrulha.obj.focos", "", m.focos, 0);
			}
			case "substituicao" -> {
				// Substituicao: capangas e focos primeiro, elite depois.
				obj(f, "capangas", "abate", "mundo.patrulha.obj.capangas", capangaBase, m.capangasN, 0);
				if (m.focos > 0) obj(f, "focos", "foco", "mundo.patrulha.obj.focos", "", m.focos, 0);
				if (!m.elite.isBlank())
					obj(f, "elite", "elite", "mundo.patrulha.obj.elite", m.elite, Math.max(1, m.eliteN), 1);
			}
			default -> { // ondas
				// Waves are clamped to 1 to 3. Example: m.ondas 5 gives waves onda1 to onda3 with
				// orders 0, 1 and 2, and the elite gets order 3, after the last wave.
				int ondas = Math.max(1, Math.min(3, m.ondas));
				for (int i = 1; i <= ondas; i++)
					obj(f, "onda" + i, "abate", "mundo.patrulha.obj.onda" + i, capangaBase,
							m.capangasN, i - 1);
				if (m.focos > 0) obj(f, "focos", "foco", "mundo.patrulha.obj.focos", "", m.focos, 0);
				if (!m.elite.isBlank())
					obj(f, "elite", "elite", "mundo.patrulha.obj.elite", m.elite, Math.max(1, m.eliteN), ondas);
			}
		}
		// The boss objective uses order 99, behind every other stage; demanda never spawns it,
		// since the boss is created by sala.
		if (!m.chefe.isBlank())
			obj(f, "chefe", "chefe", "mundo.patrulha.obj.chefe", m.chefe, 1, 99);
	}

	private static PatrulhaFenda.Objetivo obj(PatrulhaFenda f, String id, String tipo, String chave,
											  String entidade, int alvo, int ordem) {
		PatrulhaFenda.Objetivo o = new PatrulhaFenda.Objetivo();
		o.id = id;
		o.tipo = tipo;
		o.chave = chave;
		o.entidade = entidade;
		// A target below one is raised to one, so no objective is created already complete.
		o.alvo = Math.max(1, alvo);
		o.ordem = ordem;
		f.objetivos.add(o);
		return o;
	}

	private static void criarFocos(ServerLevel lv, PatrulhaFenda f, int qtd, double raio) {
		f.focos.clear();
		// The ring's starting angle comes from the low byte of the id hash, between 0 and π, so
		// layouts differ between rifts but repeat for the same id. Example: three foci sit 120
		// degrees apart on a circle of the given radius.
		double passo = (f.id.hashCode() & 0xFF) / 255.0 * Math.PI;
		for (int i = 0; i < qtd; i++) {
			double a = passo + 2 * Math.PI * i / qtd;
			double fx = f.x + Math.cos(a) * raio;
			double fz = f.z + Math.sin(a) * raio;
			PatrulhaFenda.Foco foco = new PatrulhaFenda.Foco();
			// Sem chao medido, o foco fica na altura da fenda e e medido depois.
			Vec3 chao = PatrulhaMundo.chaoFoco(lv, fx, fz, f.y, sementeFoco(f, i));
			if (chao == null) {
				Vec3 s = PatrulhaMundo.chaoDentro(lv, fx, fz, f.y);
				foco.x = s.f_82479_;
				foco.y = f.y;
				foco.z = s.f_82481_;
			} else {
				foco.x = chao.f_82479_;
				foco.y = chao.f_82480_;
				foco.z = chao.f_82481_;
				foco.medido = true;
			}
			f.focos.add(foco);
		}
	}

	private static long sementeFoco(PatrulhaFenda f, int indice) {
		// The seed depends only on the id and index, so it is stable across restarts.
		return f.id.hashCode() * 31L + indice;
	}

	/** Mede focos ainda sem chao medido. */
	private static void medirFocos(PatrulhaFenda f, ServerLevel lv) {
		// An indexed loop is used because the index feeds the focus seed.
		for (int i = 0; i < f.focos.size(); i++) {
			PatrulhaFenda.Foco foco = f.focos.get(i);
			if (foco.feito || foco.medido) continue;
			Vec3 chao = PatrulhaMundo.chaoFoco(lv, foco.x, foco.z, f.y, sementeFoco(f, i));
			if (chao == null) continue; // chunk descarregado segue como candidato
			foco.x = chao.f_82479_;
			foco.y = chao.f_82480_;
			foco.z = chao.f_82481_;
			foco.medido = true;
			sujo = true;
			PatrulhaServico.estadoMudou();
		}
	}

	// ===== Mudanca de fase: tudo que nasce e morre aqui =====

	private static void mudouFase(MinecraftServer srv, PatrulhaConfig cfg, PatrulhaFenda f,
								  FendaCiclo.Fase antes, FendaCiclo.Fase depois, long agora) {
		// Each transition is audited with its from and to phases before the phase-specific work
		// runs.
		sujo = true;
		var doc = new JsonObject();
		doc.addProperty("id", f.id);
		doc.addProperty("de", antes.name());
		doc.addProperty("para", depois.name());
		MundoArquivos.auditar("patrulha", "fase", doc);
		ServerLevel lv = PatrulhaMundo.nivel(srv, f.dim);
		switch (depois) {
			case ABERTA -> {
				f.abertaEm = agora;
				PatrulhaFenda.Objetivo focos = f.objetivo("focos");
				// Foci exist only from ABERTA on and only when the model has a focus objective;
				// the target count becomes the number of foci, on a 9-block ring.
				if (focos != null && lv != null) criarFocos(lv, f, focos.alvo, 9.0);
				PatrulhaAvisos.abriu(srv, f);
			}
			case ESCALADA -> {
				PatrulhaConfig.Modelo m = cfg.modelo(f.modelo);
				// Without a model or a configured elite, a fixed elite entity id is used for the
				// reinforcements.
				String elite = m != null && !m.elite.isBlank() ? m.elite : "dragonminez:saga_friezasoldier03";
				int ondaMax = Math.min(f.ordemAtual(), 50);
				// The lookup keeps reinforcements from being added twice, for example when
				// ESCALADA is forced again.
				if (f.objetivo("reforcos") == null)
					obj(f, "reforcos", "elite", "mundo.patrulha.obj.reforcos", elite,
							"maior".equals(f.classe) ? 2 : 1, ondaMax == Integer.MAX_VALUE ? 0 : ondaMax);
				PatrulhaAvisos.fase(srv, f, "escalada");
			}
			case CHEFE -> {
				// Entering the boss phase removes remaining wave entities so only the boss fight
				// stays.
				limparVivos(srv, f);
				PatrulhaAvisos.fase(srv, f, "chefe");
			}
			case CONSEQUENCIA -> {
				limparVivos(srv, f);
				fecharSala(srv, f);
				// Recording the use here starts the point's rest from the moment the result is
				// known.
				USO_PONTO.put(f.ponto, agora);
				f.resultadoEm = String.valueOf(agora);
				PatrulhaPagamentos.pagarFenda(srv, f);
				if (f.vitoria && !f.planeta.isBlank())
					BONUS_COLETA.put(f.planeta, agora + cfg.ciclo.consequenciaMin * 60_000L);
				// The eco flag is set earlier, for example by forcarFase on a forced defeat; it
				// spawns the follow-up Eco rift.
				if (f.eco) criarEco(srv, cfg, f, agora);
				PatrulhaAvisos.resultado(srv, f);
			}
			// ENCERRADA removes the rift from FENDAS and moves it into the history.
			case ENCERRADA -> encerrar(srv, f, "fim");
			default -> { }
		}
		PatrulhaServico.estadoMudou();
	}

	/** A fase nova e ENCERRADA sem ter passado pela Consequência. */
	static boolean pulouConsequencia(FendaCiclo.Fase antes, FendaCiclo.Fase depois) {
		// Relies on the enum's declaration order. Example: ESCALADA to ENCERRADA is true;
		// CONSEQUENCIA to ENCERRADA is false because that phase already ran.
		return depois == FendaCiclo.Fase.ENCERRADA && antes.ordinal() < FendaCiclo.Fase.CONSEQUENCIA.ordinal();
	}

	/** Aplica a Consequência que ficou para trás: limpa as entidades, fecha a
	 *  sala, marca o uso do ponto e paga. Chamado com a fase já em ENCERRADA. */
	private static void consequenciaAtrasada(MinecraftServer srv, PatrulhaFenda f, long agora) {
		limparVivos(srv, f);
		fecharSala(srv, f);
		USO_PONTO.put(f.ponto, agora);
		// An earlier result time is kept; only a missing one is set to now.
		if (f.resultadoEm == null || f.resultadoEm.isBlank()) f.resultadoEm = String.valueOf(agora);
		// The paid flag is read before the call so the warning only fires when this call is the
		// first payment.
		boolean jaPagou = f.pago;
		PatrulhaPagamentos.pagarFenda(srv, f);
		if (!jaPagou)
			MundoServico.LOG.warn("[Patrulha] fenda {} passou da Consequência sem tique (Patrulha desligada ou servidor parado): pago agora, {} participantes",
					f.id, f.partes.size());
		sujo = true;
	}

	private static void concluirObjetivos(MinecraftServer srv, PatrulhaConfig cfg, FendaCiclo fc,
										  PatrulhaFenda f, long agora) {
		FendaCiclo.Fenda est = f.ciclo();
		FendaCiclo.Fase antes = est.fase;
		// Returns early until the cycle reports all objectives done; that call also updates the
		// cycle state est.
		if (!fc.objetivosConcluidos(est, agora)) return;
		// A rift without a boss is recorded as a boss victory right away, so it goes straight to
		// Consequence as a win.
		if (!f.temChefe()) fc.chefeResultado(est, true, agora);
		f.de(est);
		if (f.temChefe())
			mudouFase(srv, cfg, f, antes, FendaCiclo.Fase.CHEFE, agora);
		else
			mudouFase(srv, cfg, f, antes, FendaCiclo.Fase.CONSEQUENCIA, agora);
	}

	// ===== Encerramento =====

	static String forcarFase(MinecraftServer srv, String id, String alvo, long agora) {
		PatrulhaFenda f = FENDAS.get(id);
		if (f == null || f.ehEco()) return "fenda desconhecida (ou é um Eco): " + id;
		FendaCiclo.Fase nova;
		try {
			// Phase names are matched case-insensitively against the enum; an unknown name returns
			// the usage list.
			nova = FendaCiclo.Fase.valueOf(alvo.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return "fase: sinais|aberta|escalada|chefe|consequencia|encerrada";
		}
		FendaCiclo.Fase antes = f.faseEnum();
		if (nova == antes) return "já está em " + nova;
		// forçar ate a Consequencia sem passar pelo chefe conta como derrota, com Eco
		if (nova == FendaCiclo.Fase.CONSEQUENCIA && antes != FendaCiclo.Fase.CHEFE) {
			f.vitoria = false;
			f.eco = true;
		}
		// Phase and start time are set directly, so the new phase's clock starts now, and the
		// transition side effects then run through mudouFase.
		f.fase = nova.name();
		f.inicioFase = agora;
		mudouFase(srv, PatrulhaConfig.get(), f, antes, nova, agora);
		return "fenda " + id + ": " + antes + " -> " + nova;
	}

	static String concluir(MinecraftServer srv, String id, long agora) {
		PatrulhaFenda f = FENDAS.get(id);
		if (f == null) return "fenda desconhecida: " + id;
		for (PatrulhaFenda.Objetivo o : f.objetivos)
			if (!"chefe".equals(o.tipo)) o.feito = o.alvo;
		for (PatrulhaFenda.Foco fo : f.focos) fo.feito = true;
		limparVivos(srv, f);
		sujo = true;
		// a proxima volta do segundo vira a fase pela porta normal.
		return "objetivos de " + id + " concluídos (o próximo segundo decide a fase)";
	}

	static String chefeAdmin(MinecraftServer srv, String id, boolean vitoria, long agora) {
		PatrulhaFenda f = FENDAS.get(id);
		if (f == null || f.faseEnum() != FendaCiclo.Fase.CHEFE)
			return "a fenda não está na fase CHEFE";
		resultadoChefe(srv, f, vitoria, agora);
		return "chefe de " + id + ": " + (vitoria ? "vitória" : "derrota");
	}

	private static void resultadoChefe(MinecraftServer srv, PatrulhaFenda f, boolean vitoria, long agora) {
		FendaCiclo.Fenda est = f.ciclo();
		// When the cycle refuses the result, nothing changes and no transition runs.
		if (!ciclo().chefeResultado(est, vitoria, agora)) return;
		f.de(est);
		PatrulhaFenda.Objetivo ch = f.objetivo("chefe");
		// Only a victory fills the boss objective; a defeat leaves it open.
		if (ch != null && vitoria) ch.feito = ch.alvo;
		mudouFase(srv, PatrulhaConfig.get(), f, FendaCiclo.Fase.CHEFE, FendaCiclo.Fase.CONSEQUENCIA, agora);
	}

	static String encerrarAdmin(MinecraftServer srv, String id, String motivo) {
		PatrulhaFenda f = FENDAS.get(id);
		if (f == null) return "fenda desconhecida: " + id;
		// Closing from here skips payment and does not record point use, unlike the Consequence
		// path.
		encerrar(srv, f, "admin: " + motivo);
		return "fenda " + id + " encerrada (sem pagamento)";
	}

	static void encerrar(MinecraftServer srv, PatrulhaFenda f, String motivo) {
		limparVivos(srv, f);
		fecharSala(srv, f);
		f.encerrada = true;
		// The agenda reservation is released once and then cleared, so it is not released again.
		if (f.reserva != null && !f.reserva.isBlank()) {
			AgendaEventos.liberar(f.reserva);
			f.reserva = "";
		}
		FENDAS.remove(f.id);
		HISTORICO.add(0, f);
		while (HISTORICO.size() > 8) HISTORICO.remove(HISTORICO.size() - 1);
		// Every online player drops any tracking of the closed rift.
		for (ServerPlayer sp : srv.m_6846_().m_11314_())
			PatrulhaServico.esquecerRastreio(sp, f.id);
		var doc = new JsonObject();
		doc.addProperty("id", f.id);
		doc.addProperty("motivo", motivo);
		doc.addProperty("vitoria", f.vitoria);
		MundoArquivos.auditar("patrulha", "encerrar", doc);
		sujo = true;
		PatrulhaServico.estadoMudou();
	}

	// ===== O Eco da derrota =====

	private static void criarEco(MinecraftServer srv, PatrulhaConfig cfg, PatrulhaFenda f, long agora) {
		PatrulhaFenda eco = new PatrulhaFenda();
		// The Eco takes the parent id plus "e" and a "#eco" point, so it never blocks the parent's
		// point and can coexist with the parent still in Consequence.
		eco.id = f.id + "e";
		eco.ecoDe = f.id;
		eco.tipo = "eco";
		eco.classe = "menor";
		eco.modelo = f.modelo;
		eco.ponto = f.ponto + "#eco"; // a fenda-mae ainda segura o ponto
		eco.dim = f.dim;
		eco.x = f.x;
		eco.y = f.y;
		eco.z = f.z;
		eco.planeta = f.planeta;
		eco.quente = f.quente;
		// An Eco starts directly in ABERTA; it has no signals phase or boss.
		eco.fase = FendaCiclo.Fase.ABERTA.name();
		eco.inicioFase = agora;
		eco.criadoEm = agora;
		eco.eco = true;
		// Lifetime is ecoMin minutes but never less than five; with ecoMin 3 the Eco expires five
		// minutes after creation.
		eco.expiraEm = agora + Math.max(5, cfg.ciclo.ecoMin) * 60_000L;
		PatrulhaConfig.Modelo m = cfg.modelo(f.modelo);
		String capanga = m != null && !m.capangas.isEmpty() ? m.capangas.get(0) : "dragonminez:saga_friezasoldier01";
		// Fixed objectives: three repair foci and four kills, both in stage 0 so they run
		// together.
		obj(eco, "focos", "foco", "mundo.patrulha.obj.reparo", "", 3, 0);
		obj(eco, "ecos", "abate", "mundo.patrulha.obj.ecos", capanga, 4, 0);
		ServerLevel lv = PatrulhaMundo.nivel(srv, eco.dim);
		// Eco foci sit on a tighter 7-block ring than normal rifts.
		if (lv != null) criarFocos(lv, eco, 3, 7.0);
		FENDAS.put(eco.id, eco);
		var doc = new JsonObject();
		doc.addProperty("id", eco.id);
		doc.addProperty("de", f.id);
		MundoArquivos.auditar("patrulha", "eco", doc);
		PatrulhaAvisos.eco(srv, eco);
		sujo = true;
	}

	private static void tickEco(MinecraftServer srv, PatrulhaConfig cfg, PatrulhaFenda f, long agora) {
		// Expiry closes the Eco through encerrar, which pays nothing.
		if (agora >= f.expiraEm) {
			encerrar(srv, f, "eco_expirou");
			return;
		}
		ServerLevel lv = PatrulhaMundo.nivel(srv, f.dim);
		if (lv == null) return;
		atividade(srv, cfg, f, lv, agora);
		manterVivos(lv, f);
		focos(cfg, f, lv, agora);
		demanda(cfg, f, lv);
		// The pago check makes the reward happen once; payment, the result notice and closure all
		// run in the same second.
		if (f.objetivosOk() && !f.pago) {
			f.vitoria = true;
			PatrulhaPagamentos.pagarFenda(srv, f);
			PatrulhaAvisos.resultado(srv, f);
			encerrar(srv, f, "eco_reparado");
		}
	}

	// ===== Atividade, curadoria e spawn =====

	private static void atividade(MinecraftServer srv, PatrulhaConfig cfg, PatrulhaFenda f,
								  ServerLevel lv, long agora) {
		// The radius is squared to compare with squared distances without a square root.
		double raio = (double) cfg.diretor.raioAtividade * cfg.diretor.raioAtividade;
		for (ServerPlayer sp : lv.m_6907_()) {
			if (sp.m_5833_() || !sp.m_6084_()) continue;
			// Players inside this rift's boss room count even when they are out of range.
			boolean area = sp.m_20275_(f.x, f.y, f.z) <= raio || f.naSala.contains(sp.m_20148_());
			if (!area) continue;
			PatrulhaFenda.Parte p = f.parte(sp.m_20148_(), sp.m_36316_().getName());
			p.patrulha = membro(sp) && membroNaClasse(sp, f);
			// "ficou parado" se andou quase nada e virou quase nada desde o ultimo segundo
			boolean parado = p.temUltimo
					&& sp.m_20275_(p.ux, p.uy, p.uz) <= 0.16
					&& Math.abs(sp.m_146908_() - p.uyaw) <= 4.0f;
			p.ux = sp.m_20185_(); p.uy = sp.m_20186_(); p.uz = sp.m_20189_(); p.uyaw = sp.m_146908_();
			p.temUltimo = true;
			// One second of activity is added unless the player is idle; an idle player still
			// earns it for 20 s after the last damage, kill or focus signal.
			if (!parado || agora - p.sinalMs < 20_000L) p.ativoMs += 1000;
			if (f.naSala.contains(sp.m_20148_())) p.chefe = true;
		}
	}

	/** Membro da Patrulha: sem saga exigida, com Legado ou com a saga concluida.
	 *  O resultado fica 30 s em cache. */
	static boolean membro(ServerPlayer sp) {
		long agora = System.currentTimeMillis();
		Long t = MEMBRO_CACHE.get(sp.m_20148_());
		// Answers younger than 30 s come from the cache, so saga lookups run at most about twice a
		// minute per player.
		if (t != null && agora - t < 30_000)
			return MEMBRO.getOrDefault(sp.m_20148_(), false);
		boolean ok;
		String saga = PatrulhaConfig.get().carreira.requisitoSaga;
		// With no required saga every player qualifies; a Legacy stage of at least one also
		// qualifies without the saga check.
		if (saga == null || saga.isBlank()) ok = true;
		else if (LegadoServico.estagio(sp) >= 1) ok = true;
		else {
			StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, sp).orElse(null);
			var alvo = QuestRegistry.getSaga(saga);
			// A player without stats data is treated as not completing the saga.
			ok = stats != null && QuestAvailabilityChecker
					.isSagaCompleted(alvo, stats.getPlayerQuestData());
		}
		MEMBRO_CACHE.put(sp.m_20148_(), agora);
		MEMBRO.put(sp.m_20148_(), ok);
		return ok;
	}

	/** Na fenda maior, com a vantagem ligada, exige a patente minima configurada. */
	static boolean membroNaClasse(ServerPlayer sp, PatrulhaFenda f) {
		PatrulhaConfig cfg = PatrulhaConfig.get();
		// The rank requirement only applies to major, non-Eco rifts with both perk switches on;
		// every other case returns true.
		if (!cfg.vantagens.ligado || !cfg.vantagens.maiorPorPatente
				|| f.ehEco() || !"maior".equals(f.classe)) return true;
		String patente = cfg.carreira.patenteMaior == null || cfg.carreira.patenteMaior.isBlank()
				? "cadete" : cfg.carreira.patenteMaior;
		return PatrulhaContas.patenteMinima(sp.m_20148_(), patente);
	}

	/** Janela do ciclo normal (sinais + aberta + escalada) em milissegundos. */
	private static long janelaContratoMs(PatrulhaConfig cfg) {
		// Example: 5 signal, 20 open and 10 escalation minutes give 35 minutes, which is 2,100,000
		// ms; the max keeps the window at least one minute.
		return Math.max(1, cfg.ciclo.sinaisMin + cfg.ciclo.abertaMin + cfg.ciclo.escaladaMin) * 60_000L;
	}

	/** Motivo para recusar um contrato aqui e agora; vazio quando pode. */
	static String motivoContrato(long agora) {
		PatrulhaConfig cfg = PatrulhaConfig.get();
		List<String> quentes = PatrulhaPontosQuentes.hoje();
		if (quentes.isEmpty()) return "sem_ponto";
		long agoraMs = System.currentTimeMillis();
		try {
			// The agenda is asked about the whole contract window at minor priority; a non-empty
			// owner refuses with "agenda".
			if (!AgendaEventos.livre(
					"contrato_elite",
					AgendaEventos.Prioridade.MENOR,
					agoraMs, agoraMs + janelaContratoMs(cfg)).isEmpty())
				return "agenda";
		} catch (RuntimeException | LinkageError ignorada) {
			// agenda indisponivel: o contrato segue sem essa checagem.
		}
		// Only active minor rifts count toward maxMenor; Ecos and major rifts are excluded.
		long menores = FENDAS.values().stream()
				.filter(f -> f.ativa() && !"maior".equals(f.classe) && !f.ehEco())
				.count();
		if (menores >= cfg.diretor.maxMenor) return "ocupado";
		for (String pt : quentes) {
			boolean ocupado = false;
			for (PatrulhaFenda f : FENDAS.values())
				if (f.ponto.equals(pt) || f.ponto.equals(pt + "#eco")) ocupado = true;
			if (!ocupado && cfg.ponto(pt) != null) return "";
		}
		return "ocupado";
	}

	/** Abre a fenda do contrato num ponto quente livre, forcada (ignora o
	 *  descanso dos pontos). Só abre depois do motivoContrato vazio. */
	static String abrirContrato(MinecraftServer srv, ServerPlayer quem, long agora) {
		String motivo = motivoContrato(agora);
		if (!motivo.isEmpty()) return motivo;
		PatrulhaConfig cfg = PatrulhaConfig.get();
		// Shuffling a copy spreads contracts across hot points without reordering the list
		// returned by hoje.
		List<String> quentes = new ArrayList<>(PatrulhaPontosQuentes.hoje());
		Collections.shuffle(quentes, RND);
		for (String pt : quentes) {
			// Forced opening at a specific hot point, so point rest cannot block it; failures move
			// on to the next hot point.
			String r = abrir(srv, "menor", null, pt, true, agora);
			if (r.startsWith("ok ")) {
				// The reply looks like "ok <id> (model at point)": dropping "ok " and taking the
				// first word yields the id.
				PatrulhaFenda f = FENDAS.get(r.substring(3).split(" ")[0]);
				if (f == null) continue;
				f.origem = "contrato_elite:" + quem.m_20149_();
				f.quente = true;
				long agoraMs = System.currentTimeMillis();
				try {
					// The agenda slot is reserved after the rift exists; any agenda failure leaves
					// an empty reservation, and encerrar only releases non-blank ones.
					f.reserva = AgendaEventos.reservar(
							"contrato_elite",
							AgendaEventos.Prioridade.MENOR,
							agoraMs, agoraMs + janelaContratoMs(cfg),
							"Contrato de Elite " + f.id);
				} catch (RuntimeException | LinkageError ignorada) {
					f.reserva = "";
				}
				if (f.reserva == null) f.reserva = "";
				sujo = true;
				return "ok " + f.id;
			}
		}
		return "ocupado";
	}

	private static int vivosGlobal() {
		int n = 0;
		// Counts living entities across every rift, for the global cap in demanda.
		for (PatrulhaFenda f : FENDAS.values()) n += f.vivos.size();
		return n;
	}

	private static long seg; // segundo global (amortecer a curadoria)

	private static void manterVivos(ServerLevel lv, PatrulhaFenda f) {
		for (Iterator<UUID> it = f.vivos.iterator(); it.hasNext(); ) {
			UUID id = it.next();
			Entity e = lv.m_8791_(id);
			// Missing or dead entities are dropped from both the living set and the objective map,
			// which lets demanda replace them.
			if (e == null || !e.m_6084_()) {
				it.remove();
				f.objetivoDe.remove(id);
				continue;
			}
			double d = e.m_20275_(f.x, f.y, f.z);
			boolean alvo = id.equals(f.alvoCacada);
			// o alvo da cacada tem folga maior antes de voltar
			double lim = alvo ? 48.0 : 40.0;
			// longe demais ou (a cada 5 s) em area protegida: volta para perto da fenda
			if (d > lim * lim || (seg % 5L == 0L && PatrulhaMundo.protegido(f.dim, e.m_20183_()))) {
				// The return spot is a random offset of up to 4 blocks each way around the rift.
				Vec3 chegada = PatrulhaMundo.chaoDentro(lv, f.x + (lv.f_46441_.m_188500_() - 0.5) * 8,
						f.z + (lv.f_46441_.m_188500_() - 0.5) * 8, f.y);
				e.m_6021_(chegada.f_82479_, chegada.f_82480_, chegada.f_82481_);
				continue;
			}
			// o alvo sem inimigo muda o destino de passeio de vez em quando
			if (alvo && e instanceof Mob mob && mob.m_5448_() == null && seg % 8L == 0L) {
				double na = lv.f_46441_.m_188500_() * Math.PI * 2.0;
				double dd = 10.0 + lv.f_46441_.m_188500_() * 22.0;
				Vec3 alvoFuga = PatrulhaMundo.chaoDentro(lv, f.x + Math.cos(na) * dd,
						f.z + Math.sin(na) * dd, f.y);
				if (!PatrulhaMundo.protegido(f.dim, BlockPos.m_274446_(alvoFuga)))
					mob.m_21573_().m_26519_(alvoFuga.f_82479_, alvoFuga.f_82480_, alvoFuga.f_82481_, 1.0);
			}
		}
	}

	private static void demanda(PatrulhaConfig cfg, PatrulhaFenda f, ServerLevel lv) {
		double raio2 = (double) cfg.diretor.raioSpawn * cfg.diretor.raioSpawn;
		boolean algum = false;
		for (ServerPlayer sp : lv.m_6907_())
			if (!sp.m_5833_() && sp.m_6084_() && sp.m_20275_(f.x, f.y, f.z) <= raio2) { algum = true; break; }
		// Spawning only happens with a live, non-spectator player within raioSpawn and with the
		// rift's block position loaded.
		if (!algum) return;
		if (!lv.m_46805_(BlockPos.m_274561_(f.x, f.y, f.z))) return; // so spawna no carregado
		int onda = f.ordemAtual();
		// A shared budget of three spawn attempts per second per rift, spent across all objectives
		// of the current stage.
		int pendentes = 3; // ate 3 tentativas de spawn por segundo e por fenda
		PatrulhaConfig.Modelo m = cfg.modelo(f.modelo);
		double kv = m == null ? 1.0 : m.fatorVida;
		double kd = m == null ? 1.0 : m.fatorDano;
		// Eco enemies are weaker: with fatorVida 1.5 and fatorDano 1.0 an Eco gets 0.9 and 0.7.
		if (f.ehEco()) { kv *= 0.6; kd *= 0.7; }
		for (PatrulhaFenda.Objetivo o : f.objetivos) {
			if (pendentes <= 0) break;
			if (o.ok() || o.ordem != onda) continue;
			if (!"abate".equals(o.tipo) && !"elite".equals(o.tipo)) continue; // foco/chefe nao spawnam
			int vivos = 0;
			// Living entities already assigned to this objective are counted so they are not
			// spawned again.
			for (String chave : f.objetivoDe.values()) if (chave.equals(o.id)) vivos++;
			// Example: target 10, done 4, alive 3 leaves 3 to spawn, still limited by the budget
			// and both entity caps.
			int faltam = o.alvo - o.feito - vivos;
			while (faltam > 0 && pendentes > 0 && f.vivos.size() < cfg.diretor.entidadesPorFenda
					&& vivosGlobal() < cfg.diretor.entidadesGlobal) {
				String tipo = o.entidade;
				if ("abate".equals(o.tipo) && m != null && m.capangas.size() > 1)
					tipo = m.capangas.get(lv.f_46441_.m_188503_(m.capangas.size()));
				boolean eliteSpawn = "elite".equals(o.tipo);
				double ang = lv.f_46441_.m_188500_() * Math.PI * 2.0;
				// Elites appear 3 to 6 blocks from the rift centre, ordinary enemies 6 to 15.
				double dist = eliteSpawn ? 3.0 + lv.f_46441_.m_188500_() * 3.0
						: 6.0 + lv.f_46441_.m_188500_() * 9.0;
				double px = f.x + Math.cos(ang) * dist;
				double pz = f.z + Math.sin(ang) * dist;
				Vec3 posicao = PatrulhaMundo.chaoDentro(lv, px, pz, f.y);
				// A protected spot spends one attempt without spawning, so a mostly protected area
				// cannot loop forever.
				if (PatrulhaMundo.protegido(f.dim, BlockPos.m_274446_(posicao)))
					{ pendentes--; continue; }
				Mob e = PatrulhaMundo.nascer(lv, tipo, posicao, f, o.id,
						eliteSpawn ? "elite" : "normal", kv, kd);
				pendentes--;
				// A failed spawn stops this objective for the second; the attempt is already
				// spent.
				if (e == null) break;
				f.vivos.add(e.m_20148_());
				f.objetivoDe.put(e.m_20148_(), o.id);
				// The entity spawned for the "alvo" objective becomes the hunt target that
				// manterVivos treats specially.
				if ("alvo".equals(o.id)) f.alvoCacada = e.m_20148_();
				faltam--;
			}
		}
	}

	/** Remove as entidades vivas da fenda e zera o registro delas. */
	static void limparVivos(MinecraftServer srv, PatrulhaFenda f) {
		ServerLevel lv = PatrulhaMundo.nivel(srv, f.dim);
		// Entities are removed only when the level is available, but the records are cleared
		// either way.
		if (lv != null) for (UUID id : f.vivos) {
			Entity e = lv.m_8791_(id);
			if (e != null) e.m_146870_();
		}
		f.vivos.clear();
		f.objetivoDe.clear();
		f.alvoCacada = null;
	}

	private static void focos(PatrulhaConfig cfg, PatrulhaFenda f, ServerLevel lv, long agoraMs) {
		PatrulhaFenda.Objetivo o = f.objetivo("focos");
		// The lock reason is reset every second and set again only while a focus is actually
		// blocked.
		f.focoTrava = "";
		// Unmeasured foci are retried even before their stage is active, so their ground height is
		// ready when the stage starts.
		if (o != null && !o.ok()) medirFocos(f, lv);
		if (o == null || o.ok() || o.ordem != f.ordemAtual()) return;
		for (PatrulhaFenda.Foco foco : f.focos) {
			if (foco.feito) continue;
			ServerPlayer doChao = null, voando = null;
			for (ServerPlayer sp : lv.m_6907_()) {
				if (sp.m_5833_() || !sp.m_6084_()) continue;
				double dx = sp.m_20185_() - foco.x, dz = sp.m_20189_() - foco.z;
				// A player within 2.5 blocks horizontally captures a focus when within 3 blocks
				// vertically; one higher up only marks it as blocked by flying.
				if (dx * dx + dz * dz > (2.5) * (2.5)) continue;
				if (Math.abs(sp.m_20186_() - foco.y) < 3.0) { doChao = sp; break; }
				voando = sp;
			}
			if (doChao == null) {
				if (voando != null) {
					f.focoTrava = "voando";
					PatrulhaAvisos.focoTravado(voando, f, "voando", agoraMs);
				}
				// With nobody on the ground, progress drops by one every other second.
				if (foco.progresso > 0 && seg % 2L == 0) foco.progresso--; // solta devagar
				continue;
			}
			boolean inimigoPerto = false;
			for (UUID id : f.vivos) {
				Entity e = lv.m_8791_(id);
				// Any rift entity within 6 blocks (36 squared) stops progress this second but does
				// not reduce it.
				if (e != null && e.m_20275_(foco.x, foco.y, foco.z) < 36) { inimigoPerto = true; break; }
			}
			if (inimigoPerto) {
				f.focoTrava = "inimigo";
				PatrulhaAvisos.focoTravado(doChao, f, "inimigo", agoraMs);
				continue;
			}
			foco.progresso++;
			PatrulhaFenda.Parte p = f.parte(doChao.m_20148_(), doChao.m_36316_().getName());
			// Each second of capture adds half a support point and refreshes the activity signal
			// used in atividade.
			p.suporte += 0.5;
			p.sinalMs = agoraMs;
			// Seconds needed are focoSegundos with a floor of two; with focoSegundos 10 the focus
			// completes on its tenth uninterrupted second.
			if (foco.progresso >= Math.max(2, cfg.diretor.focoSegundos)) {
				foco.feito = true;
				// The objective count never goes above its target.
				o.feito = Math.min(o.alvo, o.feito + 1);
				p.objetivos += 3.0;
				p.focos++;
				PatrulhaContratos.progredir(doChao, "focos", 1);
				sujo = true;
				PatrulhaServico.estadoMudou();
			}
		}
	}

	// ===== A sala (modo chefe) =====

	private static void sala(MinecraftServer srv, PatrulhaConfig cfg, FendaCiclo fc, PatrulhaFenda f,
							 ServerLevel lv, long agora) {
		// cria a sala da fenda na primeira volta; sem sala, cancela sem pagar.
		if (f.instancia == null) {
			// The instance id includes the generation, so after a reload a rift in boss phase gets
			// a new room id instead of reusing the old one.
			String id = ("dmz_patrulha:" + f.id + "-" + f.geracao).toLowerCase(Locale.ROOT);
			if (!ChampionsInstanceService.exists(id)
					&& !ChampionsInstanceService.create(srv, id, f.dim, 36000, 1200)) {
				cancelar(srv, f, "sala_nao_criada", agora);
				return;
			}
			ChampionsInstanceService.forceChunk(srv, id, f.x, f.z);
			ChampionsInstanceService.setOpenWorldDeath(id, true);
			// The room is created once and then only checked; a room that disappears later cancels
			// the rift below.
			f.instancia = id;
		}
		boolean existe = ChampionsInstanceService.exists(f.instancia);
		if (!existe) {
			cancelar(srv, f, "sala_sumiu", agora);
			return;
		}
		double raioSala2 = (double) cfg.diretor.raioSala * cfg.diretor.raioSala;
		double raioSaida2 = (double) cfg.diretor.raioSaida * cfg.diretor.raioSaida;
		for (ServerPlayer sp : lv.m_6907_()) {
			if (sp.m_5833_() || !sp.m_6084_()) continue;
			double d = sp.m_20275_(f.x, f.y, f.z);
			// Players already placed in this instance by other means are added to the room list.
			if (!f.naSala.contains(sp.m_20148_()) && ChampionsInstanceService.isInstanced(sp)
					&& f.instancia.equals(ChampionsInstanceService.instanceId(sp)))
				f.naSala.add(sp.m_20148_());
			// Players enter within raioSala and leave beyond raioSaida; players already in another
			// instance or counted as a fusion ghost are not pulled in.
			if (existe && !f.naSala.contains(sp.m_20148_()) && d <= raioSala2
					&& !ChampionsInstanceService.isInstanced(sp) && !FusionGhostCompat.isGhost(sp)) {
				// quem chega perto entra na sala
				if (ChampionsInstanceService.join(sp, f.instancia, false)) {
					f.naSala.add(sp.m_20148_());
					PatrulhaAvisos.entrouSala(sp, f);
				}
			} else if (f.naSala.contains(sp.m_20148_()) && d > raioSaida2) {
				ChampionsInstanceService.leave(sp);
				f.naSala.remove(sp.m_20148_());
			}
		}
		// quem saiu do jogo, morreu ou mudou de mundo conta como saiu da sala
		f.naSala.removeIf(u -> {
			ServerPlayer sp = srv.m_6846_().m_11259_(u);
			return sp == null || !sp.m_6084_() || sp.m_9236_() != lv;
		});
		int naSala = f.naSala.size();
		// o chefe nasce quando o primeiro jogador entra; sem faixa, a vida cresce 25% por jogador extra
		if (!f.chefeNasceu && naSala > 0) {
			PatrulhaFenda.Objetivo o = f.objetivo("chefe");
			PatrulhaConfig.Modelo m = cfg.modelo(f.modelo);
			// Example: fatorVida 2, fatorChefe 1.5 and three players without a faixa give 2 × 1.5
			// × 1.5 = 4.5 times base health.
			double kv = (m == null ? 1.0 : m.fatorVida) * (m == null ? 1.0 : m.fatorChefe)
					* (PatrulhaMundo.comFaixa(f) ? 1.0 : (1.0 + 0.25 * Math.max(0, naSala - 1)));
			// The boss appears on the ground 4 blocks along x from the rift centre.
			Vec3 nascer = PatrulhaMundo.chaoDentro(lv, f.x + 4.0, f.z, f.y);
			Mob chefe = o == null ? null : PatrulhaMundo.nascer(lv, o.entidade, nascer, f,
					"chefe", "boss", kv, m == null ? 1.0 : m.fatorDano);
			if (chefe != null) {
				if (existe) ChampionsInstanceService.bind(chefe, f.instancia, true);
				f.chefe = chefe.m_20148_();
				f.chefeNasceu = true;
				f.salaVaziaDesde = 0L;
			} else if (o != null) {
				// o chefe configurado nao nasceu: a fenda cancela
				cancelar(srv, f, "chefe_nao_nasceu:" + o.entidade, agora);
				return;
			}
		}
		if (f.chefeNasceu) {
			Entity chefe = f.chefe == null ? null : lv.m_8791_(f.chefe);
			// A boss more than 48 blocks from the rift is teleported back one block above the
			// centre.
			if (chefe != null && chefe.m_20275_(f.x, f.y, f.z) > 48 * 48)
				chefe.m_6021_(f.x, f.y + 1.0, f.z);
			if (naSala == 0) {
				// The first empty second starts the timer; with salaVaziaSeg 60, an empty room for
				// over a minute ends the fight as a defeat.
				if (f.salaVaziaDesde == 0L) f.salaVaziaDesde = agora;
				else if (agora - f.salaVaziaDesde > cfg.diretor.salaVaziaSeg * 1000L)
					resultadoChefe(srv, f, false, agora); // sala vazia por tempo demais: derrota
			} else {
				f.salaVaziaDesde = 0L;
			}
		}
	}

	/** Fenda que nao pode continuar cancela sem pagar. */
	private static void cancelar(MinecraftServer srv, PatrulhaFenda f, String razao, long agora) {
		MundoServico.LOG.error("[Patrulha] fenda {} cancelada sem pagamento: {}", f.id, razao);
		// Marking as paid makes any later payment attempt for this rift see it as already settled.
		f.pago = true; // marcada como paga para nada pagar depois
		// The point still rests after a cancellation, the same as after a finished rift.
		USO_PONTO.put(f.ponto, agora);
		PatrulhaAvisos.cancelada(srv, f);
		encerrar(srv, f, "cancelada: " + razao);
	}

	/** Destroi a instancia da sala e zera o estado da sala e do chefe. */
	static void fecharSala(MinecraftServer srv, PatrulhaFenda f) {
		// Only an existing instance is destroyed; the fields are reset either way so a later boss
		// phase starts a fresh room.
		if (f.instancia != null && ChampionsInstanceService.exists(f.instancia))
			ChampionsInstanceService.destroy(srv, f.instancia);
		f.instancia = null;
		f.naSala.clear();
		f.chefeNasceu = false;
		f.chefe = null;
	}

	// ===== Guardas dos eventos em MundoServico =====

	static boolean aceitarEntrada(Entity e) {
		// Tag parts are rift id, generation and objective id or "chefe"; entities without a Patrol
		// tag are unaffected.
		String[] t = PatrulhaMundo.lerTag(e);
		if (t == null) return true; // nao e da Patrulha: segue a vida
		PatrulhaFenda f = FENDAS.get(t[0]);
		// tag velha (geracao antiga), fenda morta ou Patrulha desligada: nao entra
		if (f == null || !f.geracao.equals(t[1]) || !MundoServicoPonte.ligado()) return false;
		if ("chefe".equals(t[2]))
			return f.faseEnum() == FendaCiclo.Fase.CHEFE
					&& (f.chefe == null ? !f.chefeNasceu : e.m_20148_().equals(f.chefe));
		PatrulhaFenda.Objetivo o = f.objetivo(t[2]);
		// Objective entities are refused once their objective is complete or the rift is not in
		// combat.
		if (o == null || o.ok() || !f.combate()) return false;
		// entidade com tag de objetivo aberto passa a contar na fenda
		if (f.vivos.add(e.m_20148_())) f.objetivoDe.put(e.m_20148_(), o.id);
		return true;
	}

	static void morreu(MinecraftServer srv, LivingEntity morto, ServerPlayer quem, long agora) {
		String[] t = PatrulhaMundo.lerTag(morto);
		if (t == null) return;
		// A persistent flag on the entity makes each death count only once, even if the event
		// arrives twice.
		if (morto.getPersistentData().m_128471_("dmz_patrulha_morto")) return; // conta uma vez
		morto.getPersistentData().m_128379_("dmz_patrulha_morto", true);
		PatrulhaFenda f = FENDAS.get(t[0]);
		if (f == null || !f.geracao.equals(t[1])) return;
		f.vivos.remove(morto.m_20148_());
		f.objetivoDe.remove(morto.m_20148_()); // a curadoria repoe em ate 1s
		// so conta morte com jogador ou luta registrada no PlanetFightLedger
		boolean gameKill = quem != null || PlanetFightLedger.known(morto.m_20148_());
		if ("chefe".equals(t[2])) {
			if (!gameKill) {
				// chefe morto sem golpe de jogador: o chefe nasce de novo
				MundoServico.LOG.warn("[Patrulha] o chefe da fenda {} morreu sem golpe de jogador: nasce de novo", f.id);
				// Clearing the boss fields lets sala spawn a new boss on the next second while the
				// room is occupied.
				f.chefe = null;
				f.chefeNasceu = false;
				sujo = true;
				return;
			}
			if (quem != null) {
				PatrulhaFenda.Parte p = f.parte(quem.m_20148_(), quem.m_36316_().getName());
				p.objetivos += 6.0;
				p.sinalMs = agora;
			}
			// quem esta na sala na hora da morte tambem ganha a parte do chefe
			for (UUID u : f.naSala) {
				ServerPlayer sp = srv.m_6846_().m_11259_(u);
				if (sp != null) {
					PatrulhaFenda.Parte p = f.parte(u, sp.m_36316_().getName());
					p.objetivos += 3.0;
					p.chefe = true;
				}
			}
			// The boss kill ends the fight as a victory through the normal transition into
			// Consequence.
			resultadoChefe(srv, f, true, agora);
			return;
		}
		PatrulhaFenda.Objetivo o = f.objetivo(t[2]);
		if (o == null || o.ok()) return;
		if (!gameKill) {
			// morte sem jogador nao conta para o objetivo
			sujo = true;
			return;
		}
		// The count is capped at the target, so extra kills do not overflow it.
		o.feito = Math.min(o.alvo, o.feito + 1);
		if (quem != null) {
			PatrulhaFenda.Parte p = f.parte(quem.m_20148_(), quem.m_36316_().getName());
			// Elite kills are worth 3 objective points, ordinary kills 1.
			p.objetivos += "elite".equals(o.tipo) ? 3.0 : 1.0;
			p.abates++;
			p.sinalMs = agora;
			PatrulhaContratos.progredir(quem, "abates", 1);
		}
		sujo = true;
		PatrulhaServico.estadoMudou();
	}

	static void dano(LivingEntity alvo, ServerPlayer quem, double quanto, long agora) {
		// Zero, negative, NaN or infinite damage is ignored.
		if (quanto <= 0 || !Double.isFinite(quanto)) return;
		String[] t = PatrulhaMundo.lerTag(alvo);
		if (t == null) return;
		PatrulhaFenda f = FENDAS.get(t[0]);
		if (f == null) return;
		PatrulhaFenda.Parte p = f.parte(quem.m_20148_(), quem.m_36316_().getName());
		// o chefe vale 6x, o elite 3x e o inimigo de onda 1x
		PatrulhaFenda.Objetivo o = f.objetivo(t[2]);
		double k = "chefe".equals(t[2]) ? 6.0 : (o != null && "elite".equals(o.tipo) ? 3.0 : 1.0);
		// Each hit counts at most 1 before the weight, so one 250-damage hit on an elite adds 3.0.
		p.dano += Math.min(1.0, quanto) * k;
		p.sinalMs = agora;
	}

	// ===== Persistencia =====

	static final class Arquivo {
		/**
		 * The shape of diretor.json read and written with Gson; salvoEm and desligadaEm let
		 * carregar measure how long the clocks stood still.
		 */
		int versao = 1;
		long proxima;
		int seq;
		long salvoEm;
		long desligadaEm;
		java.util.List<PatrulhaFenda> fendas = new java.util.ArrayList<>();
		java.util.List<PatrulhaFenda> historico = new java.util.ArrayList<>();
		java.util.Map<String, Long> usoPonto = new java.util.LinkedHashMap<>();
		java.util.Map<String, Long> bonusColeta = new java.util.LinkedHashMap<>();
	}

	private static Path arquivo() {
		// Null when the data folder is not known yet; loading and saving then do nothing.
		return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("patrulha").resolve("diretor.json");
	}

	static void carregar() {
		// Everything is cleared first, so a missing or unreadable file leaves an empty director.
		FENDAS.clear();
		HISTORICO.clear();
		USO_PONTO.clear();
		BONUS_COLETA.clear();
		proxima = 0;
		seq = 0;
		desligadaDesde = 0;
		Path p = arquivo();
		String txt = p == null ? null : MundoArquivos.ler(p);
		if (txt == null) return;
		try {
			Arquivo a = GSON.fromJson(txt, Arquivo.class);
			if (a == null) return;
			// relogios empurrados pelo tempo parado. O marco da desligada substitui o
			// instante do salvamento quando veio antes dele.
			long fotografado = a.desligadaEm > 0 && (a.salvoEm <= 0 || a.desligadaEm < a.salvoEm)
					? a.desligadaEm : a.salvoEm;
			long parado = fotografado <= 0 ? 0
					: Math.max(0L, Math.min(System.currentTimeMillis() - fotografado, PAUSA_MAX_MS));
			proxima = a.proxima > 0 ? a.proxima + parado : 0;
			seq = a.seq;
			if (a.fendas != null) for (PatrulhaFenda f : a.fendas) {
				// Each loaded rift gets a new generation, so tags on entities from before the load
				// no longer match in aceitarEntrada or morreu.
				f.geracao = UUID.randomUUID().toString().substring(0, 8);
				f.inicioFase += parado;
				if (f.expiraEm > 0) f.expiraEm += parado;
				if (f.abertaEm > 0) f.abertaEm += parado;
				FENDAS.put(f.id, f);
			}
			// History entries are restored as they were, without shifting.
			if (a.historico != null) HISTORICO.addAll(a.historico);
			if (a.usoPonto != null) a.usoPonto.forEach((k, v) -> USO_PONTO.put(k, v + parado));
			if (a.bonusColeta != null) a.bonusColeta.forEach((k, v) -> BONUS_COLETA.put(k, v + parado));
		} catch (RuntimeException e) {
			MundoServico.LOG.error("[Patrulha] diretor.json ilegível (fica o backup .bak1)", e);
		}
		// Marked dirty so the next save rewrites the file with the shifted clocks.
		sujo = true;
	}

	static void salvar(boolean forcado) {
		// A clean state is only written when the save is forced.
		if (!sujo && !forcado) return;
		Path p = arquivo();
		if (p == null) return;
		Arquivo a = new Arquivo();
		a.proxima = proxima;
		a.seq = seq;
		a.salvoEm = System.currentTimeMillis();
		a.desligadaEm = desligadaDesde;
		a.fendas.addAll(FENDAS.values());
		a.historico.addAll(HISTORICO);
		a.usoPonto.putAll(USO_PONTO);
		a.bonusColeta.putAll(BONUS_COLETA);
		// The dirty flag is cleared only when the atomic write succeeds, so a failed write is
		// retried on the next save.
		if (MundoArquivos.escreverAtomico(p, GSON.toJson(a))) sujo = false;
	}

	// ===== Patrulha desligada ou servidor parado: os relogios esperam =====

	/** Maximo que uma pausa empurra os relogios (30 dias). */
	static final long PAUSA_MAX_MS = 30L * 24 * 60 * 60_000;

	/** Instante do ultimo desligamento; 0 quando ligada. */
	static long desligadaDesde;

	/** Guarda o marco do desligamento, se ainda nao houver um. */
	static void desligou(long agora) {
		// An existing marker is kept, so repeated shutdowns measure from the first one.
		if (desligadaDesde <= 0) desligadaDesde = agora;
		sujo = true;
	}

	/** Religa a Patrulha: empurra os relogios (fendas, proxima, descanso dos pontos,
	 *  bonus de coleta) pelo tempo parado e zera o marco. */
	static long religou(long agora) {
		// Example: off at 10:00 and back on at 10:45 gives 2,700,000 ms; a marker of zero means no
		// pause and nothing is shifted.
		long parada = desligadaDesde <= 0 ? 0
				: Math.max(0L, Math.min(agora - desligadaDesde, PAUSA_MAX_MS));
		desligadaDesde = 0;
		sujo = true;
		if (parada > 0) {
			empurrar(parada);
			MundoServico.LOG.info("[Patrulha] religada depois de {} min: {} fendas seguem de onde pararam",
					parada / 60_000, FENDAS.size());
		}
		return parada;
	}

	static void empurrar(long ms) {
		if (ms <= 0) return;
		// Phase starts and the optional expiry and open times move forward together, so each rift
		// resumes with the same time left.
		for (PatrulhaFenda f : FENDAS.values()) {
			f.inicioFase += ms;
			if (f.expiraEm > 0) f.expiraEm += ms;
			if (f.abertaEm > 0) f.abertaEm += ms;
		}
		if (proxima > 0) proxima += ms;
		// Point rest times and bonus ends move by the same amount, so rests and bonuses neither
		// expire nor shorten during the pause.
		USO_PONTO.replaceAll((k, v) -> v + ms);
		BONUS_COLETA.replaceAll((k, v) -> v + ms);
		sujo = true;
	}

	static void limparTudo(MinecraftServer srv) {
		// Entities and rooms are removed, but the rifts stay in FENDAS.
		for (PatrulhaFenda f : FENDAS.values()) {
			limparVivos(srv, f);
			fecharSala(srv, f);
		}
	}

	/** Interruptor da Patrulha no MundoConfig. */
	static final class MundoServicoPonte {
		static boolean ligado() {
			// The switch is read from MundoConfig under the key "patrulha" on every call, with no
			// caching.
			return MundoConfig.ligado("patrulha");
		}
	}
}
