package com.dragonminez.champions.natal.chefes;

import com.dragonminez.champions.natal.comum.NatalCalendario;
import com.dragonminez.champions.natal.comum.NatalConfig;
import com.dragonminez.champions.natal.comum.NatalMarcadores;
import com.dragonminez.champions.natal.servidor.NatalServico;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * O serviço dos Chefes do Natal: lê a configuração, segue a agenda (generais e extras) e mantém
 * as lutas em andamento. Cada luta nasce depois da espera pedida, soma quem está na arena,
 * escolhe os golpes do chefe pelo relógio ({@link ChefesRelogio}), ajusta a vida ao ritmo da
 * luta e termina em vitória (vida zerada), recuo (tempo máximo ou arena vazia) ou cancelamento
 * (sem pagamento). Vitórias, recuos e as chaves já pagas ficam no {@link #REG}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NatalChefes {
	private NatalChefes() {}

	static final Logger LOG = LoggerFactory.getLogger("DMZ/NatalChefes");

	/** Pasta da configuração do Natal. */
	static Path pasta() {
		return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("natal");
	}

	/** Vitórias, recuos e chaves pagas. */
	public static final ChefesRegistro REG = new ChefesRegistro(pasta().resolve("chefes_registro.json"));

	private static volatile ChefesConfig config = new ChefesConfig();
	private static volatile MinecraftServer servidor;
	/** As lutas em andamento, pela chave. */
	private static final Map<String, Luta> LUTAS = new LinkedHashMap<>();
	private static int tiques;

	/** Uma luta. */
	static final class Luta {
		final String chave, chefe, arena, origem, agenda;
		final long criadaEm, nasceEm;
		final double vidaMult;
		long inicio;
		boolean viva;
		/** Golpes-base que a vida aguenta (ajustado pelo ritmo) e golpes já dados. */
		double total, golpes;
		double ajuste = 1.0;
		int fase = 1;
		int checagem;
		final Map<String, ChefesRegras.Parte> partes = new LinkedHashMap<>();
		final ChefesRelogio relogio = new ChefesRelogio();
		String forcado;
		long proximoGolpe;
		int ultimate;

		Luta(String chave, String chefe, String arena, String origem, String agenda, long agora, long nasceEm,
				double vidaMult) {
			this.chave = chave; this.chefe = chefe; this.arena = arena; this.origem = origem;
			this.agenda = agenda; this.criadaEm = agora; this.nasceEm = nasceEm; this.vidaMult = vidaMult;
		}

		double vida() {
			return total <= 0 ? 1.0 : Math.max(0.0, 1.0 - golpes / total);
		}
	}

	// ================= configuração e relógio =================

	public static ChefesConfig cfg() {
		return config;
	}

	public static MinecraftServer servidorAtual() {
		return servidor;
	}

	public static ZoneId zona() {
		return NatalServico.cfg().zona();
	}

	/** Os horários dos generais na configuração do Natal. */
	public static List<String> horariosNatal() {
		NatalConfig c = NatalServico.cfg();
		return c.pve == null || c.pve.generais == null ? List.of() : c.pve.generais.horarios;
	}

	/** O Natal está numa fase jogável (os generais entram na agenda). */
	public static boolean aberto() {
		try {
			return NatalCalendario.jogavel(NatalCalendario.fase(NatalServico.cfg(), NatalServico.agora(), null, 0L));
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Chave de pagamento de um slot da agenda. */
	public static String chaveLuta(ChefesAgenda.Slot slot) {
		return slot == null ? "" : slot.chave();
	}

	/** Relê chefes.json (grava o padrão se não existir). */
	public static String recarregar() {
		Path arq = pasta().resolve("chefes.json");
		try {
			Files.createDirectories(pasta());
			if (!Files.exists(arq)) {
				Files.writeString(arq, new ChefesConfig().json(), StandardCharsets.UTF_8);
			}
			config = ChefesConfig.ler(Files.readString(arq, StandardCharsets.UTF_8));
			return "configuração relida: " + config.chefes.size() + " chefe(s), " + config.extras.size() + " extra(s)";
		} catch (IOException | RuntimeException e) {
			LOG.error("[NatalChefes] chefes.json inválido; ficam os valores anteriores: {}", e.toString());
			return "falha ao ler chefes.json (ficam os valores anteriores): " + e.getMessage();
		}
	}

	@SubscribeEvent
	public static void iniciou(ServerStartedEvent e) {
		servidor = e.getServer();
		recarregar();
	}

	@SubscribeEvent
	public static void parou(ServerStoppedEvent e) {
		synchronized (LUTAS) {
			LUTAS.clear();
		}
		servidor = null;
	}

	// ================= lutas =================

	/**
	 * Cria uma luta de {@code chefe} que nasce em {@code segundos} na {@code arena} (vazia = a do
	 * chefe). {@code slot} é o da agenda (null para lutas avulsas) e {@code chave} a de pagamento
	 * (vazia = uma nova). Devolve o erro, ou null.
	 */
	public static String iniciar(MinecraftServer server, String chefe, double segundos, String arena, String origem,
			ChefesAgenda.Slot slot, String chave) {
		if (server == null) return "servidor indisponível";
		if (chefe == null || chefe.isBlank()) return "chefe vazio";
		ChefesConfig c = config;
		if (!c.ativo) return "os chefes estão desligados na configuração";
		if (!ChefesGolpes.existe(chefe)) return "chefe desconhecido: " + chefe;
		String k = chave != null && !chave.isEmpty() ? chave
				: slot != null ? chaveLuta(slot) : origem + "-" + REG.proximoSeq();
		if (REG.fechada(k)) return "essa luta já foi paga: " + k;
		long agora = System.currentTimeMillis();
		String ar = arena != null && !arena.isBlank() ? arena : c.chefe(chefe).arena;
		double mult = slot != null && slot.extra() != null ? slot.extra().vidaMult : 1.0;
		synchronized (LUTAS) {
			if (LUTAS.containsKey(k)) return "essa luta já está em andamento: " + k;
			for (Luta l : LUTAS.values()) {
				if (l.arena.equals(ar) && !ar.isEmpty()) return "a arena " + ar + " já está ocupada por " + l.chefe;
			}
			long espera = Math.round(Math.max(0.0, segundos) * 1000.0);
			LUTAS.put(k, new Luta(k, chefe, ar, origem == null ? "" : origem,
					slot == null ? "" : slot.agenda(), agora, agora + espera, mult));
		}
		LOG.info("[NatalChefes] {} nasce em {} s na arena {} ({}, chave {})", chefe, Math.round(segundos), ar, origem, k);
		return null;
	}

	/** Cancela pela chave ou pelo chefe (vazio = todas); sem pagamento. */
	public static String cancelar(MinecraftServer server, String chaveOuChefe) {
		List<Luta> fora = new ArrayList<>();
		synchronized (LUTAS) {
			for (Luta l : LUTAS.values()) {
				if (chaveOuChefe == null || chaveOuChefe.isEmpty() || l.chave.equals(chaveOuChefe)
						|| l.chefe.equals(chaveOuChefe)) fora.add(l);
			}
			for (Luta l : fora) LUTAS.remove(l.chave);
		}
		if (fora.isEmpty()) return "nenhuma luta com esse id";
		for (Luta l : fora) LOG.info("[NatalChefes] luta {} ({}) cancelada", l.chave, l.chefe);
		return null;
	}

	/** A luta viva mais antiga, para os comandos de teste. */
	private static Luta atual() {
		synchronized (LUTAS) {
			for (Luta l : LUTAS.values()) if (l.viva) return l;
			return LUTAS.isEmpty() ? null : LUTAS.values().iterator().next();
		}
	}

	/** Força o próximo golpe do chefe. */
	public static String forcar(String id) {
		Luta l = atual();
		if (l == null) return "nenhuma luta em andamento";
		ChefesGolpes.Def d = ChefesGolpes.golpe(config, l.chefe, id);
		if (d == null) return "golpe desconhecido para " + l.chefe + ": " + id;
		l.forcado = id;
		l.proximoGolpe = 0;
		return null;
	}

	/** Põe a vida do chefe na fração dada (teste). */
	public static String vida(double fracao) {
		Luta l = atual();
		if (l == null) return "nenhuma luta em andamento";
		if (!l.viva) return "o chefe ainda não nasceu";
		double f = Math.max(0.001, Math.min(1.0, fracao));
		l.golpes = l.total * (1.0 - f);
		return null;
	}

	/** Zera a vida do chefe: a luta termina como vitória. */
	public static String matar() {
		Luta l = atual();
		if (l == null) return "nenhuma luta em andamento";
		if (!l.viva) return "o chefe ainda não nasceu";
		l.golpes = l.total;
		terminar(l, true, System.currentTimeMillis());
		return null;
	}

	/** Soma golpes de teste a um jogador na luta atual (ele passa a participar). */
	public static String pontosTeste(ServerPlayer alvo, double golpes) {
		Luta l = atual();
		if (l == null) return "nenhuma luta em andamento";
		if (!l.viva) return "o chefe ainda não nasceu";
		ChefesRegras.Parte p = parte(l, alvo, System.currentTimeMillis());
		p.golpes += Math.max(0.0, golpes);
		l.golpes += Math.max(0.0, golpes);
		return null;
	}

	private static ChefesRegras.Parte parte(Luta l, ServerPlayer sp, long agora) {
		ChefesRegras.Parte p = l.partes.computeIfAbsent(sp.m_20148_().toString(), ChefesRegras.Parte::new);
		p.nome = sp.m_36316_().getName();
		try {
			p.ip = sp.m_9239_();
		} catch (RuntimeException semIp) {
			p.ip = "";
		}
		p.ultimoVisto = agora;
		return p;
	}

	// ================= consultas =================

	public static boolean emLuta(UUID jogador) {
		if (jogador == null) return false;
		String id = jogador.toString();
		synchronized (LUTAS) {
			for (Luta l : LUTAS.values()) if (l.viva && l.partes.containsKey(id)) return true;
		}
		return false;
	}

	public static int vitorias(String jogador) {
		return REG.vitorias(jogador);
	}

	public static int recuos(String jogador) {
		return REG.recuos(jogador);
	}

	/** O próximo slot da agenda. */
	public static ChefesAgenda.Slot proximo() {
		return ChefesAgenda.proximo(config, horariosNatal(), System.currentTimeMillis(), zona(), aberto());
	}

	/** As lutas em andamento. */
	public static JsonArray lutasJson() {
		JsonArray a = new JsonArray();
		long agora = System.currentTimeMillis();
		synchronized (LUTAS) {
			for (Luta l : LUTAS.values()) {
				JsonObject o = new JsonObject();
				o.addProperty("chave", l.chave);
				o.addProperty("chefe", l.chefe);
				o.addProperty("arena", l.arena);
				o.addProperty("origem", l.origem);
				o.addProperty("agenda", l.agenda);
				o.addProperty("viva", l.viva);
				o.addProperty("nasceEm", l.nasceEm);
				o.addProperty("vida", Math.round(l.vida() * 1000.0) / 1000.0);
				o.addProperty("fase", l.fase);
				o.addProperty("jogadores", l.partes.size());
				o.addProperty("segundos", l.viva ? (agora - l.inicio) / 1000 : 0);
				a.add(o);
			}
		}
		return a;
	}

	public static String status() {
		StringBuilder b = new StringBuilder();
		b.append(config.ativo ? "ligados" : "desligados").append(" · Natal ").append(aberto() ? "aberto" : "fechado");
		ChefesAgenda.Slot s = proximo();
		if (s != null) {
			b.append(" · próximo: ").append(s.chefe()).append(" em ")
					.append(java.time.Instant.ofEpochMilli(s.em()).atZone(zona()).toLocalDateTime().toString().replace('T', ' '));
		}
		long agora = System.currentTimeMillis();
		synchronized (LUTAS) {
			if (LUTAS.isEmpty()) b.append(" · nenhuma luta");
			for (Luta l : LUTAS.values()) {
				b.append(String.format(Locale.ROOT, "\n %s (%s): %s · vida %.1f%% · fase %d · %d jogador(es)",
						l.chefe, l.chave, l.viva ? "lutando há " + (agora - l.inicio) / 1000 + " s"
								: "nasce em " + Math.max(0, (l.nasceEm - agora) / 1000) + " s",
						l.vida() * 100, l.fase, l.partes.size()));
			}
		}
		return b.toString();
	}

	// ================= passo =================

	@SubscribeEvent
	public static void tique(TickEvent.ServerTickEvent e) {
		if (e.phase != TickEvent.Phase.END || servidor == null) return;
		// uma vez por segundo
		if (++tiques % 20 != 0) return;
		long agora = System.currentTimeMillis();
		try {
			agenda(agora);
			List<Luta> lutas;
			synchronized (LUTAS) {
				lutas = new ArrayList<>(LUTAS.values());
			}
			for (Luta l : lutas) passo(l, agora);
		} catch (RuntimeException | LinkageError falha) {
			LOG.error("[NatalChefes] passo falhou: {}", falha.toString());
		}
	}

	/** Abre as lutas dos slots que venceram (até um minuto de atraso). */
	static void agenda(long agora) {
		ChefesConfig c = config;
		if (!c.ativo) return;
		for (ChefesAgenda.Slot s : ChefesAgenda.devidos(c, horariosNatal(), agora, zona(), aberto(), 0)) {
			String k = chaveLuta(s);
			boolean existe;
			synchronized (LUTAS) {
				existe = LUTAS.containsKey(k);
			}
			if (existe || REG.fechada(k) || agora < s.em()) continue;
			String arena = s.extra() != null && !s.extra().arena.isEmpty() ? s.extra().arena : "";
			String er = iniciar(servidor, s.chefe(), 0, arena, s.agenda(), s, k);
			if (er != null) LOG.warn("[NatalChefes] o slot {} não abriu: {}", k, er);
		}
	}

	static void passo(Luta l, long agora) {
		ChefesConfig c = config;
		ChefesConfig.Luta cl = c.luta;
		NatalMarcadores.Arena arena = arena(l.arena);
		if (!l.viva) {
			if (agora < l.nasceEm) return;
			l.viva = true;
			l.inicio = agora;
			l.proximoGolpe = agora + cl.pausaMs;
		}
		// quem está na arena participa
		double raio = arena == null ? cl.raioLuta : Math.max(arena.raio(), cl.raioLuta);
		int presentes = 0;
		for (ServerPlayer sp : servidor.m_6846_().m_11314_()) {
			if (sp.m_5833_()) continue;
			boolean dentro = arena != null
					&& ChefesRegras.noCirculo(sp.m_20185_(), sp.m_20189_(), arena.x(), arena.z(), raio)
					&& Math.abs(sp.m_20186_() - arena.y()) < raio;
			if (!dentro) continue;
			ChefesRegras.Parte p = parte(l, sp, agora);
			p.presencaMs += 1000;
			if (!p.caido(agora)) p.dePeMs += 1000;
			p.atividade.amostra(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), sp.m_146909_(), agora);
			presentes++;
		}
		// vida: golpes-base por jogador, pela maior presença vista
		ChefesConfig.Chefe ch = c.chefe(l.chefe);
		double base = ch.golpesPorJogador * Math.max(1, l.partes.size()) * l.vidaMult;
		long decorrido = agora - l.inicio;
		if (cl.vidaAdaptativa && l.checagem < cl.checagens.size()
				&& decorrido >= cl.checagens.get(l.checagem) * 1000L) {
			l.checagem++;
			double passo = ChefesRegras.ajusteVida(1.0 - l.vida(), decorrido, cl.alvoMinSegundos * 1000L,
					cl.alvoMaxSegundos * 1000L, base * l.ajuste, cl.ajustePassoMin, cl.ajustePassoMax,
					base * cl.ajusteTotalMin, base * cl.ajusteTotalMax);
			l.ajuste *= passo;
		}
		double novoTotal = base * l.ajuste;
		if (novoTotal != l.total) {
			// mantém a fração da vida ao mudar o total
			double v = l.vida();
			l.total = novoTotal;
			l.golpes = novoTotal * (1.0 - v);
		}
		if (l.fase == 1 && l.vida() <= ch.fase2) l.fase = 2;
		// golpes do chefe
		if (!l.relogio.emCurso() && agora >= l.proximoGolpe) {
			ChefesGolpes.Def d = proximoGolpe(l, ch);
			if (d != null) {
				l.relogio.comecar(d, agora, l.fase);
				l.proximoGolpe = agora + Math.max(d.duracaoMs(), 0) + (l.fase == 2 ? cl.pausaFase2Ms : cl.pausaMs);
			}
		}
		l.relogio.vencidos(agora);
		// fim
		if (l.golpes >= l.total && l.total > 0) {
			terminar(l, true, agora);
		} else if (decorrido >= cl.duracaoMaxSegundos * 1000L) {
			terminar(l, false, agora);
		} else if (presentes == 0 && decorrido >= cl.vazioSegundos * 1000L
				&& l.partes.values().stream().allMatch(p -> agora - p.ultimoVisto >= cl.vazioSegundos * 1000L)) {
			terminar(l, false, agora);
		}
	}

	/** O golpe forçado, uma ultimate cujo limiar de vida passou, ou o próximo comum pelo peso. */
	static ChefesGolpes.Def proximoGolpe(Luta l, ChefesConfig.Chefe ch) {
		if (l.forcado != null) {
			ChefesGolpes.Def d = ChefesGolpes.golpe(config, l.chefe, l.forcado);
			l.forcado = null;
			if (d != null) return d;
		}
		if (l.ultimate < ch.ultimates.size() && l.vida() <= ch.ultimates.get(l.ultimate)) {
			ChefesGolpes.Def u = ChefesGolpes.ultimate(l.chefe, l.ultimate++);
			if (u != null) return u;
		}
		List<ChefesGolpes.Def> comuns = new ArrayList<>();
		for (ChefesGolpes.Def d : ChefesGolpes.comuns(l.chefe)) {
			if (!ch.desligados.contains(d.id())) comuns.add(ChefesGolpes.golpe(config, l.chefe, d.id()));
		}
		int pesos = 0;
		for (ChefesGolpes.Def d : comuns) pesos += Math.max(1, d.peso());
		if (pesos == 0) return null;
		int r = Math.floorMod((int) (System.nanoTime() ^ l.chave.hashCode()), pesos);
		for (ChefesGolpes.Def d : comuns) {
			r -= Math.max(1, d.peso());
			if (r < 0) return d;
		}
		return comuns.get(comuns.size() - 1);
	}

	/** Termina a luta: registra vitória ou recuo de quem levou medalha e fecha a chave. */
	static void terminar(Luta l, boolean vitoria, long agora) {
		synchronized (LUTAS) {
			if (LUTAS.remove(l.chave) == null) return;
		}
		ChefesConfig c = config;
		long dur = l.viva ? agora - l.inicio : 0;
		List<ChefesRegras.Resultado> res = ChefesRegras.resultados(l.partes, l.golpes, dur, vitoria, c.medalhas,
				c.luta.contasPorIp);
		int medalhas = 0;
		for (ChefesRegras.Resultado r : res) {
			if (!r.elegivel()) continue;
			medalhas++;
			REG.fechar(l.chave + "|" + r.uuid(), r.uuid(), vitoria, agora);
		}
		REG.fechar(l.chave, "", vitoria, agora);
		LOG.info("[NatalChefes] {} ({}) terminou em {}: {} jogador(es), {} com medalha", l.chefe, l.chave,
				vitoria ? "vitória" : "recuo", l.partes.size(), medalhas);
	}

	static NatalMarcadores.Arena arena(String id) {
		NatalMarcadores.Mapa m = NatalServico.mapa();
		if (m == null || m.arenas() == null || id == null) return null;
		for (NatalMarcadores.Arena a : m.arenas()) if (id.equals(a.id())) return a;
		return null;
	}
}
