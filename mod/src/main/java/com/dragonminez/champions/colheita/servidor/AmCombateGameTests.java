package com.dragonminez.champions.colheita.servidor;

import static com.dragonminez.champions.colheita.servidor.AmanhecerGameTests.bloco;
import static com.dragonminez.champions.colheita.servidor.AmanhecerGameTests.lutaEmCurso;
import static com.dragonminez.champions.colheita.servidor.AmanhecerGameTests.rodar;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.comum.AmCombateCalc;
import com.dragonminez.champions.colheita.rede.AmanhecerC2S;
import com.dragonminez.champions.colheita.servidor.AmanhecerGameTests.Cena;
import com.dragonminez.champions.colheita.servidor.ColheitaChefes.Etapa;
import com.dragonminez.champions.colheita.servidor.ColheitaChefes.Luta;
import com.dragonminez.champions.colheita.servidor.ColheitaChefes.Parte;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * These are game tests for the salva, the desvie, the Rei's Punho and the aurora marcos. The tests
 * live in NS and use the "empty" template without a class-name prefix.
 */
@GameTestHolder(AmCombateGameTests.NS)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AmCombateGameTests {

	static final String NS = "dragonminez_amanhecer";

	private AmCombateGameTests() {}

	@SubscribeEvent
	public static void registrar(RegisterGameTestsEvent e) {
		// This registers the class so its @GameTest methods are collected.
		e.register(AmCombateGameTests.class);
	}

	/**
	 * O show que os testes usam: as cenas, os sobrepostos do roteiro e os do combate
	 * (cb_salva_*, cb_agora_*, cb_rei_punho_* e cb_aurora_*).
	 */
	static AmShow showCombate() {
		JsonObject raiz = new JsonObject();
		raiz.addProperty("id", "amanhecer_teste_combate");
		raiz.addProperty("versao", 2);
		raiz.addProperty("hash", "teste_combate");
		JsonObject bs = new JsonObject();
		bloco(bs, "abertura", "cena", 160, -1, 60);
		bloco(bs, "guardiao1", "jogo", -1, 240, 0);
		bloco(bs, "batida1", "cena", 34, -1, 0);
		bloco(bs, "guardiao2", "jogo", -1, 240, 0);
		bloco(bs, "furia", "cena", 88, -1, 0);
		bloco(bs, "aurora", "jogo", -1, 420, 0);
		bloco(bs, "amanhecer", "cena", 118, -1, 0);
		bloco(bs, "viagem", "cena", 120, -1, 0);
		bloco(bs, "geada", "cena", 52, -1, 0);
		// Marcos: a corrente III e o aurora_25 duram 9 s; os outros, 8 s.
		for (String o : new String[]{"luta1_75", "luta1_50", "luta1_25", "luta2_75",
				"luta2_50", "luta2_25", "aurora_25", "corrente3", "aurora_75"}) {
			// auroraMarcos depends on these lengths, since it waits 12.5 s and 13 s to see them
			// end.
			boolean aurora = o.equals("corrente3") || o.equals("aurora_25");
			bloco(bs, o, "sobreposto", aurora ? 9 : 8, -1, 0);
		}
		// Os baldes da salva (a comum e a do Rei), com e sem o sufixo _q.
		for (int b : AmCombate.BALDES) {
			for (String q : new String[]{"", "_q"}) {
				// Every bucket in BALDES exists with and without _q, so whatever bucket balde
				// picks in salvaJanela has a block.
				bloco(bs, "cb_salva_" + b + q, "sobreposto", 3.2, -1, 0);
				bloco(bs, "cb_salva_rei_" + b + q, "sobreposto", 4.2, -1, 0);
			}
		}
		bloco(bs, "cb_agora_1", "sobreposto", 4.0, -1, 0);
		bloco(bs, "cb_agora_2", "sobreposto", 4.0, -1, 0);
		for (int i = 1; i <= 3; i++) {
			JsonObject b = bloco(bs, "cb_rei_punho_" + i, "sobreposto", 6.2, -1, 0);
			JsonArray ev = new JsonArray();
			JsonObject g = new JsonObject();
			g.addProperty("t", 0);
			g.addProperty("tipo", "golpe_rei");
			g.addProperty("golpe", "punho_gigante");
			// The impact comes 1.8 s into the overlay, and reiIntervencao checks the server golpe
			// against this value.
			g.addProperty("em", 1.8);
			g.addProperty("raio", 9);
			g.addProperty("dur", 3);
			JsonArray pos = new JsonArray();
			// This is the anchor that the ESTADO check in reiIntervencao expects.
			pos.add("cb_punho");
			pos.add(0);
			pos.add(0);
			pos.add(0);
			g.add("pos", pos);
			ev.add(g);
			b.add("eventos", ev);
		}
		bloco(bs, "cb_aurora_33", "sobreposto", 7, -1, 0);
		bloco(bs, "cb_aurora_66", "sobreposto", 7, -1, 0);
		raiz.add("blocos", bs);
		return AmShow.ler(new StringReader(raiz.toString()), false);
	}

	/** Liga o show dos testes, adia as aberturas automáticas e limpa o estado do combate. */
	static Cena preparar(Cena c) {
		AmShow.usar(showCombate());
		AmCombateConfig k = AmanhecerConfig.get().combate;
		// 9999 s keeps automatic salvas and Rei interventions outside the test's lifetime. The
		// tests assert exact counts, such as salvasResolvidas == 1, and read AmCombate.janela as
		// the window they forced.
		k.salva.primeiraSegundos = 9999;
		k.salva.primeiraAuroraSegundos = 9999;
		k.rei.primeiraSegundos = 9999;
		k.marcos.ativo = true;
		// The counters are static and the tests compare them with absolute values, so every run
		// relies on this reset.
		AmCombate.limpar();
		return c;
	}

	/** Aperta o botão e diz se entrou (pelos contadores de apertos e esquivas). */
	static boolean apertar(Cena c, ServerPlayer p, int tipo, String id, long carimbo) {
		// Type 1 presses and type 2 dodges raise different counters. Summing both lets one helper
		// serve salvas and threats.
		long antes = AmCombate.apertos + AmCombate.esquivas;
		AmCombate.recebido(p, new AmanhecerC2S(tipo, id, carimbo));
		return AmCombate.apertos + AmCombate.esquivas > antes;
	}

	/** Avança a cena até o carimbo e aperta. */
	static boolean apertarEm(Cena c, ServerPlayer p, int tipo, String id, long carimbo) {
		while (c.ms < carimbo) c.tique();
		// Ticking until c.ms reaches the stamp keeps the press from counting as one stamped in the
		// future.
		return apertar(c, p, tipo, id, carimbo);
	}

	/** Força o bloco, espera a luta subir e desarma os golpes do guardião. */
	static Luta luta(Cena c, String bloco) {
		String r = AmanhecerServico.forcar(c.s, bloco);
		c.h.m_246336_(r.isEmpty(), "forcar " + bloco + ": " + r);
		c.por(4);
		Luta l = lutaEmCurso(c);
		c.h.m_246336_(l != null && l.boss != null && l.etapa == Etapa.LUTA,
				"o guardião não subiu: " + (l == null ? "sem luta" : l.etapa));
		// Limpa o golpe em curso e as ameaças do combate.
		l.golpe = "";
		l.impactos.clear();
		l.proximoGolpe = Long.MAX_VALUE;
		AmCombate.AMEACAS.clear();
		AmCombate.CHAVES.clear();
		AmCombate.DECIDIDO.clear();
		return l;
	}

	/** Põe os jogadores em volta do ponto, num círculo. */
	static List<ServerPlayer> juntar(Cena c, Vec3 centro, double raio) {
		List<ServerPlayer> r = new ArrayList<>();
		// Players are spread evenly around the circle. With 10 players and radius 6, they stand
		// 36° apart, each 6 blocks from the centre.
		int n = c.jog.size();
		int i = 0;
		for (ServerPlayer jogador : c.jog) {
			ServerPlayer p = c.online(jogador.m_20148_());
			double a = i++ * Math.PI * 2 / n;
			p.m_8999_(c.evento, centro.f_82479_ + Math.cos(a) * raio, centro.f_82480_,
					centro.f_82481_ + Math.sin(a) * raio, 0, 0);
			r.add(p);
		}
		return r;
	}

	static BigDecimal vidaExata(Luta l) {
		return ChampionsExactHealthService.current(l.boss);
	}

	/** Soma o golpe mais forte de cada um (mínimo 1), vezes mult. */
	static double esperado(List<ServerPlayer> ps, double mult) {
		double s = 0;
		// A player's hit is floored at 1. For example, hits of 0.5 and 12 with mult 2 give (1 +
		// 12) × 2 = 26.
		for (ServerPlayer p : ps) s += PercentHpGuard.strongestHit(p).max(java.math.BigDecimal.ONE).doubleValue() * mult;
		return s;
	}

	/** Sobe o tempo em tiques até a janela resolver e aplicar (ou até o limite). */
	static void ateAplicar(Cena c, AmCombate.Janela j, double limite) {
		// Seconds are turned into ms. The loop stops at the deadline even if the window never
		// applies, so callers have to assert afterwards.
		long fim = c.ms + Math.round(limite * 1000);
		while ((!j.resolvida || !j.aplicada) && c.ms < fim) c.tique();
	}

	// ---------- A SALVA ----------

	@GameTest(templateNamespace = NS, template = "empty", batch = "pd_janela", timeoutTicks = 400)
	public static void salvaJanela(GameTestHelper h) {
		rodar(h, 10, true, c -> {
			preparar(c);
			Luta l = luta(c, "guardiao1");
			List<ServerPlayer> ps = juntar(c, l.arena, 6.0);

			h.m_246336_(AmCombate.forcarSalva(c.s).isEmpty(), "a salva não abriu");
			AmCombate.Janela j = AmCombate.janela;
			h.m_246336_(j != null && j.plateia == 10 && j.meta == AmCombateCalc.meta(10, 0.4, 2),
					"a plateia/meta da janela: " + (j == null ? "-" : j.plateia + "/" + j.meta));
			h.m_246336_(j.ate - j.de == Math.round(AmanhecerConfig.get().combate.salva.janelaSegundos * 1000),
					"a duração da janela");

			// Antes de abrir: não conta.
			h.m_246336_(!apertar(c, ps.get(0), 1, j.id, j.de - 600), "um aperto antes da janela entrou");
			// Seis apertos dentro da janela.
			for (int i = 0; i < 6; i++)
				h.m_246336_(apertarEm(c, ps.get(i), 1, j.id, j.de + 200 + i * 100),
						"o aperto " + i + " não entrou");
			// A mesma pessoa de novo: conta uma vez só.
			h.m_246336_(!apertarEm(c, ps.get(0), 1, j.id, j.de + 900)
							&& !apertarEm(c, ps.get(1), 1, j.id, j.de + 950),
					"um aperto repetido contou de novo");
			// Carimbo do futuro e id errado: não entram.
			h.m_246336_(!apertar(c, ps.get(8), 1, j.id, c.ms + 600), "um carimbo do futuro entrou");
			h.m_246336_(!apertar(c, ps.get(7), 1, "s999", c.ms), "um aperto com o id errado entrou");
			// Longe da arena: não entra.
			ServerPlayer longe = ps.get(9);
			// This puts the player 80 blocks along x from the arena, outside the area.
			longe.m_8999_(c.evento, l.arena.f_82479_ + 80, l.arena.f_82480_, l.arena.f_82481_, 0, 0);
			h.m_246336_(!apertar(c, longe, 1, j.id, c.ms), "um aperto de fora da área entrou");

			h.m_246336_(j.part.size() == 6, "participantes: " + j.part.size());

			// A folga: fechar a janela não a resolve no mesmo passo.
			while (j.fechandoPasso < 0 && c.ms < j.ate + 5000) c.tique();
			h.m_246336_(!j.resolvida, "resolveu no mesmo passo em que fechou (os pacotes de um engasgo ficariam de fora)");
			// Aperto atrasado pela rede, carimbado dentro da janela: entra.
			h.m_246336_(apertar(c, ps.get(6), 1, j.id, j.ate - 50),
					"o aperto atrasado pela rede (carimbo na janela) não entrou");
			// E, acabada a folga, resolve.
			while (!j.resolvida && c.ms < j.ate + 5000) c.tique();
			h.m_246336_(j.resolvida && j.part.size() == 7 && AmCombate.salvasResolvidas == 1,
					"a resolução: " + j.resolvida + " n=" + j.part.size()
							+ " resolvidas=" + AmCombate.salvasResolvidas);
			long atraso = j.resolvidaMs - j.ate;
			// The delay must be at least the configured grace in ms and at most 1200 ms.
			h.m_246336_(atraso >= Math.round(AmanhecerConfig.get().combate.salva.folgaSegundos * 1000)
							&& atraso <= 1200,
					"a resolução saiu " + atraso + " ms depois do fim");
			// Depois de resolver: nada.
			h.m_246336_(!apertar(c, ps.get(7), 1, j.id, j.ate - 10), "um aperto depois da resolução entrou");

			// O visual do balde segue o número de participantes.
			String vis = "cb_salva_" + AmCombateCalc.balde(7, AmCombate.BALDES) + "_q";
			h.m_246336_(AmCombate.VIVOS.containsKey(vis), "o visual " + vis + " não foi disparado: "
					+ AmCombate.VIVOS.keySet());
			// O ESTADO leva o sobreposto ao vivo e a âncora, mas o disco não.
			JsonObject est = AmanhecerServico.estadoJson(c.s, c.d(), c.ms);
			h.m_246336_(est.getAsJsonObject("sobrepostos").has(vis)
							&& est.getAsJsonObject("ancoras").has("cb_alvo"),
					"o ESTADO não leva o sobreposto ao vivo/a âncora");
			h.m_246336_(!c.d().sobrepostos.containsKey(vis), "o sobreposto ao vivo foi para o disco");
		});
	}

	/**
	 * Abre uma salva com seis apertos e confere que o dano cai uma vez só; com engasgo,
	 * um tique longo passa do fim da janela e metade dos apertos chega depois dele.
	 */
	static void danoUmaVez(Cena c, long passo, boolean engasgo) {
		GameTestHelper h = c.h;
		preparar(c);
		Luta l = luta(c, "guardiao1");
		List<ServerPlayer> ps = juntar(c, l.arena, 6.0);
		// Fixa o passo do tique.
		c.passo = passo;
		BigDecimal max = ChampionsExactHealthService.maximum(l.boss);
		BigDecimal v0 = vidaExata(l);
		// This is a per-player baseline, so the check below sees only the hits the salva added.
		double[] golpes0 = new double[6];
		for (int i = 0; i < 6; i++) {
			Parte pa = l.partes.get(ps.get(i).m_20148_());
			golpes0[i] = pa == null ? 0 : pa.golpes;
		}

		h.m_246336_(AmCombate.forcarSalva(c.s).isEmpty(), "a salva não abriu");
		AmCombate.Janela j = AmCombate.janela;
		// Os três primeiros apertos dentro da janela.
		for (int i = 0; i < 3; i++) apertarEm(c, ps.get(i), 1, j.id, j.de + 150 + i * 120);
		if (engasgo) {
			// Um tique longo passa do fim da janela; os outros três chegam depois,
			// com carimbo dentro dela.
			while (c.ms < j.ate - 150) c.tique();
			// One 2000 ms tick jumps from 150 ms before the end of the window to 1850 ms after it.
			// The three presses below are stamped ate-220, ate-160 and ate-100, all inside the
			// window, so they must still count although they arrive after the close.
			c.tique(2000);
			h.m_246336_(!j.resolvida, "a 7 TPS a janela resolveu no tique do engasgo (antes dos pacotes segurados)");
			for (int i = 3; i < 6; i++)
				h.m_246336_(apertar(c, ps.get(i), 1, j.id, j.ate - 400 + i * 60),
						"o aperto segurado pelo engasgo (" + i + ") não entrou");
		} else {
			// Os outros três antes do fecho.
			for (int i = 3; i < 6; i++) apertarEm(c, ps.get(i), 1, j.id, j.de + 150 + i * 120);
		}
		h.m_246336_(j.part.size() == 6, "participantes: " + j.part.size());

		// Resolve e aplica.
		ateAplicar(c, j, 8);
		h.m_246336_(j.resolvida && j.aplicada && AmCombate.danosAplicados == 1,
				"o dano não caiu uma vez: resolvida " + j.resolvida + ", aplicada " + j.aplicada
						+ ", danos " + AmCombate.danosAplicados);

		// O dano bate com a conta dos golpes de quem apertou.
		BigDecimal v1 = vidaExata(l);
		double k = AmanhecerConfig.get().combate.salva.golpesPorParticipante;
		// r[0] is what the life must lose, and k × r[1] is what each participant's ficha must
		// gain, going by the checks below.
		double[] r = AmCombateCalc.dano(esperado(ps.subList(0, 6), k),
				v0.doubleValue(), max.doubleValue(), AmanhecerConfig.get().combate.salva.tetoFracaoVida,
				AmanhecerConfig.get().combate.salva.pisoFracaoVida);
		double caiu = v0.subtract(v1).doubleValue();
		// The life is an exact BigDecimal and the expectation a double, hence the 0.001 tolerance.
		h.m_246336_(Math.abs(caiu - r[0]) < 0.001, "a vida caiu " + caiu + ", esperado " + r[0]);
		// Os golpes da salva entram na ficha de cada participante.
		for (int i = 0; i < 6; i++) {
			Parte pa = l.partes.get(ps.get(i).m_20148_());
			h.m_246336_(pa != null && Math.abs(pa.golpes - golpes0[i] - k * r[1]) < 1e-6,
					"a ficha do participante " + i + " não ganhou os golpes da salva: "
							+ (pa == null ? "-" : pa.golpes - golpes0[i]));
		}
		// A guarda quebrou e o chefe ficou atordoado.
		h.m_246336_(j.quebra && l.atordoadoAte > System.currentTimeMillis(),
				"a guarda não quebrou: quebra " + j.quebra);

		// E não repete: nem aplicando de novo, nem pelos pendentes, nem com outros tiques.
		AmCombate.aplicar(c.s, c.d(), j, c.ms);
		AmCombate.pendentes(c.s, c.d(), c.ms + 60_000);
		c.por(2);
		h.m_246336_(vidaExata(l).compareTo(v1) == 0 && AmCombate.danosAplicados == 1
						&& AmCombate.salvasResolvidas == 1,
				"o dano repetiu");
	}

	@GameTest(templateNamespace = NS, template = "empty", batch = "pd_dano20", timeoutTicks = 400)
	public static void salvaDanoUmaVez(GameTestHelper h) { rodar(h, 10, true, c -> danoUmaVez(c, 50, false)); }

	// ---------- O MESMO, A 7 TPS ----------

	@GameTest(templateNamespace = NS, template = "empty", batch = "pd_dano7", timeoutTicks = 400)
	public static void salva7tpsEngasgo(GameTestHelper h) {
		// Passo de 143 ms, com engasgo no fim da janela.
		rodar(h, 10, true, c -> danoUmaVez(c, 143, true));
	}

	// ---------- O DESVIE ----------

	@GameTest(templateNamespace = NS, template = "empty", batch = "pd_desvie", timeoutTicks = 400)
	public static void desvieGuardiao(GameTestHelper h) {
		rodar(h, 6, true, c -> {
			preparar(c);
			Luta l = luta(c, "guardiao1");
			Vec3 centro = l.arena.m_82520_(5, 0, 0);
			// A radius of 1.2 keeps every player within 2.4 blocks of a. That is inside the
			// radius-4 circle warned at a's position, so both a and b must be targets.
			List<ServerPlayer> ps = juntar(c, centro, 1.2);
			ServerPlayer a = ps.get(0);
			ServerPlayer b = ps.get(1);
			// Provoca um golpe de marca à mão e confere que virou ameaça (QTE).
			l.golpe = "marca";
			l.golpeT0 = System.currentTimeMillis();
			Vec3 x = a.m_20182_();
			ColheitaChefes.aviso(l, "circulo", x, Vec3.f_82478_, 4, 48, -3896065, 0, 0, "colheita_marca_0");
			h.m_246336_(AmCombate.AMEACAS.size() == 1, "a marca não virou ameaça: " + AmCombate.AMEACAS.size());
			AmCombate.Ameaca am = AmCombate.AMEACAS.values().iterator().next();
			h.m_246336_(am.alvos.contains(a.m_20148_()) && am.alvos.contains(b.m_20148_()),
					"a ameaça não pegou quem está no círculo");
			long jan = am.ate - am.de;
			h.m_246336_(Math.abs(jan - 2250) <= 60, "a janela da QTE da marca: " + jan + " ms");
			// Um aviso igual no mesmo golpe não cria outra ameaça.
			ColheitaChefes.aviso(l, "circulo", x, Vec3.f_82478_, 4, 40, -3896065, 0, 0, "colheita_marca_0");
			h.m_246336_(AmCombate.AMEACAS.size() == 1, "a renovação da marca criou outra ameaça");

			// Pulou antes: não vale. Pulou na janela: vale.
			h.m_246336_(!apertar(c, b, 2, am.id, am.de - 600), "um pulo antes da QTE desviou");
			h.m_246336_(apertarEm(c, a, 2, am.id, am.de + 300), "o pulo na QTE não desviou");
			h.m_246336_(!apertar(c, a, 2, am.id, am.de + 400), "o pulo repetido contou de novo");
			// O desvio vale só para quem pulou.
			h.m_246336_(AmCombate.esquivou(l, a) && !AmCombate.esquivou(l, b),
					"o desvio não vale só para quem pulou");

			// O ferir respeita o desvio: só quem pulou esquiva.
			java.util.List<Object[]> vistos = new java.util.ArrayList<>();
			// This records every combat event and is reset to null right after, so later code
			// records nothing. o[0] is the event name and o[2] the player's UUID.
			AmCombate.OBSERVADOR = o -> vistos.add(o);
			ColheitaChefes.ferir(l, a, 1);
			ColheitaChefes.ferir(l, b, 1);
			AmCombate.OBSERVADOR = null;
			long esquivas = vistos.stream().filter(o -> "esquivou".equals(o[0])).count();
			h.m_246336_(esquivas == 1
							&& vistos.stream().anyMatch(o -> "esquivou".equals(o[0]) && a.m_20148_().equals(o[2])),
					"o ferir não respeitou o desvio: " + esquivas);

			// Um golpe curto (a ceifa) e o giro não viram QTE.
			l.golpe = "ceifa";
			l.golpeT0 = System.currentTimeMillis() + 7;
			AmCombate.DECIDIDO.clear();
			AmCombate.alterna = 0;
			int antes = AmCombate.AMEACAS.size();
			ColheitaChefes.aviso(l, "cone", l.arena, l.arena.m_82520_(9, 0, 0), 9, 7, -4944641, 130, 3, "colheita_ceifador_ceifa");
			h.m_246336_(AmCombate.AMEACAS.size() == antes, "um golpe de 0,35 s virou QTE");
			l.golpe = "giro";
			l.golpeT0 = System.currentTimeMillis() + 13;
			ColheitaChefes.aviso(l, "circulo", l.arena, Vec3.f_82478_, 7.5, 30, -30165, 0, 0, "colheita_lorde_giro");
			h.m_246336_(AmCombate.AMEACAS.size() == antes, "o giro (nunca) virou QTE");

			// Uma segunda marca, com outra chave, vira outra ameaça.
			l.golpe = "marca";
			l.golpeT0 = System.currentTimeMillis() + 29;
			ColheitaChefes.aviso(l, "circulo", x, Vec3.f_82478_, 4, 12, -3896065, 0, 0, "colheita_marca_1");
			AmCombate.Ameaca am2 = null;
			for (AmCombate.Ameaca q : AmCombate.AMEACAS.values()) if (q != am) am2 = q;
			h.m_246336_(am2 != null, "a 2ª marca não virou ameaça");
			// Um pulo que chega depois do impacto não vale.
			c.tique(am2.em - c.ms + 200);
			h.m_246336_(!apertar(c, b, 2, am2.id, am2.ate - 50), "um pulo que chegou depois do impacto desviou");
		});
	}

	// ---------- O DESVIE DO PUNHO DO REI ----------

	@GameTest(templateNamespace = NS, template = "empty", batch = "pd_desvie_rei", timeoutTicks = 400)
	public static void desvieRei(GameTestHelper h) {
		rodar(h, 6, true, c -> {
			preparar(c);
			String r = AmanhecerServico.forcar(c.s, "aurora");
			h.m_246336_(r.isEmpty(), r);
			c.por(3);
			// With no scheduled Punho or night, the only golpe in play is the one armed by hand.
			AmanhecerServico.proximoPunho = Long.MAX_VALUE;
			AmanhecerServico.proximaNoite = Long.MAX_VALUE;
			Vec3 arena = AmanhecerLugares.arenaAurora();
			// Os jogadores juntos, dentro do raio do Punho.
			List<ServerPlayer> ps = juntar(c, arena.m_82520_(4, 0, 0), 1.5);
			ServerPlayer a = ps.get(0);
			ServerPlayer b = ps.get(1);

			// Arma o Punho à mão, com impacto em 1,4 s.
			AmanhecerServico.Golpe g = new AmanhecerServico.Golpe(
					a.m_20182_(), c.ms + 1400, 6, "punho");
			AmanhecerServico.GOLPES.add(g);
			// This is cleared so that, afterwards, presence in SOPRO marks exactly who took the
			// Punho.
			AmanhecerServico.SOPRO.clear();
			long fim = c.ms + 1000;
			while (AmCombate.AMEACAS.isEmpty() && c.ms < fim) c.tique();
			AmCombate.Ameaca am = AmCombate.AMEACAS.values().iterator().next();
			h.m_246336_(am.rei && am.golpe == g && am.alvos.contains(a.m_20148_())
							&& am.alvos.contains(b.m_20148_()) && !am.roteiro,
					"a ameaça do Punho: " + am.alvos.size());

			h.m_246336_(apertar(c, a, 2, am.id, c.ms), "o pulo no Punho não desviou");
			while (AmanhecerServico.GOLPES.contains(g) && c.ms < g.em() + 2000) c.tique();
			h.m_246336_(!AmanhecerServico.GOLPES.contains(g), "o Punho não resolveu");
			// Quem pulou escapou; o outro levou o Punho.
			h.m_246336_(!AmanhecerServico.SOPRO.containsKey(a.m_20148_())
							&& AmanhecerServico.SOPRO.containsKey(b.m_20148_()),
					"o desvio do Punho: quem pulou perdeu a luz ou quem não pulou ficou com ela");
		});
	}

	// ---------- O REI MANDA O SEU PUNHO ----------

	@GameTest(templateNamespace = NS, template = "empty", batch = "pd_rei", timeoutTicks = 500)
	public static void reiIntervencao(GameTestHelper h) {
		rodar(h, 6, true, c -> {
			preparar(c);
			Luta l = luta(c, "guardiao2");
			juntar(c, l.arena, 5.0);

			// Adianta o relógio do Rei para agora.
			AmCombate.proximoRei = c.ms;
			long fim = c.ms + 2000;
			while (AmCombate.intervencoes == 0 && c.ms < fim) c.tique();
			h.m_246336_(AmCombate.intervencoes == 1, "a intervenção do Rei não saiu no relógio");
			// O golpe foi armado e o sobreposto do punho disparou.
			AmanhecerServico.Golpe g = null;
			for (AmanhecerServico.Golpe x : AmanhecerServico.GOLPES) if ("punho_rei".equals(x.tipo())) g = x;
			h.m_246336_(g != null, "o golpe do punho do Rei não foi armado");
			String vivo = AmCombate.VIVOS.keySet().stream()
					.filter(k -> k.startsWith("cb_rei_punho_")).findFirst().orElse(null);
			h.m_246336_(vivo != null, "o sobreposto do punho não foi disparado: " + AmCombate.VIVOS.keySet());
			// O impacto cai 1,8 s depois do início do sobreposto.
			long em = AmCombate.VIVOS.get(vivo)[0] + 1800;
			h.m_246336_(Math.abs(g.em() - em) <= 1,
					"o impacto do servidor não é o do sobreposto: " + (g.em() - em));
			// O ESTADO leva o sobreposto e a âncora.
			JsonObject est = AmanhecerServico.estadoJson(c.s, c.d(), c.ms);
			h.m_246336_(est.getAsJsonObject("sobrepostos").has(vivo)
							&& est.getAsJsonObject("ancoras").has("cb_punho"),
					"o ESTADO não leva o punho/a âncora");
			// O punho do roteiro vira ameaça.
			h.m_246336_(AmCombate.AMEACAS.values().stream().anyMatch(a -> a.rei && a.roteiro),
					"o punho não virou ameaça (a QTE do sobreposto)");

			// O punho resolve.
			AmanhecerServico.Golpe gg = g;
			while (AmanhecerServico.GOLPES.contains(gg) && c.ms < gg.em() + 2000) c.tique();
			h.m_246336_(!AmanhecerServico.GOLPES.contains(gg), "o punho do Rei não resolveu");

			// Com um sobreposto do roteiro no ar, a intervenção espera ele acabar.
			AmanhecerServico.disparar(c.s, c.d(), "luta2_75", c.ms);
			AmCombate.proximoRei = c.ms;
			// luta2_75 lasts 8 s. After 5 s the intervention must still be waiting, and after 14 s
			// in total it must have gone out.
			c.por(5);
			h.m_246336_(AmCombate.intervencoes == 1, "a intervenção saiu por cima do sobreposto do roteiro");
			c.por(9);
			h.m_246336_(AmCombate.intervencoes == 2,
					"a intervenção não saiu depois do sobreposto: " + AmCombate.intervencoes);
		});
	}

	// ---------- OS MARCOS DA AURORA ----------

	@GameTest(templateNamespace = NS, template = "empty", batch = "pd_marcos", timeoutTicks = 600)
	public static void auroraMarcos(GameTestHelper h) {
		rodar(h, 4, true, c -> {
			preparar(c);
			String r = AmanhecerServico.forcar(c.s, "aurora");
			h.m_246336_(r.isEmpty(), r);
			c.por(2);
			AmanhecerServico.proximoPunho = Long.MAX_VALUE;
			AmanhecerServico.proximaNoite = Long.MAX_VALUE;
			AmanhecerDados d = c.d();
			// Passa do 33% de uma vez.
			d.metaLumes = 100_000;
			d.lumes = 34_000;
			// 34 000 of 100 000 is 34%, past both 25% and 33%. The 9 s aurora_25 has to come first
			// and hold the 33% back.
			c.por(1.5); // o aurora_25 entra e o 33% espera
			h.m_246336_(d.sobrepostos.containsKey("aurora_25") && AmCombate.marcosN == 0,
					"o 33% saiu por cima do aurora_25 (marcos " + AmCombate.marcosN + ")");
			// 1.5 + 11 = 12.5 s, which is past the 9 s of aurora_25.
			c.por(11); // o aurora_25 acaba e o 33% sai
			h.m_246336_(AmCombate.marcosN == 1 && AmCombate.VIVOS.containsKey("cb_aurora_33"),
					"o 33% não saiu depois do sobreposto: " + AmCombate.marcosN);
			// O 33% sai afastado do aurora_25.
			long t33 = AmCombate.VIVOS.get("cb_aurora_33")[0];
			h.m_246336_(t33 - d.sobrepostos.get("aurora_25")
							>= Math.round(AmanhecerConfig.get().combate.marcos.afastarSegundos * 1000),
					"o 33% colado no 25%");
			// O 33% não repete.
			c.por(2);
			h.m_246336_(AmCombate.marcosN == 1, "o 33% saiu duas vezes");
			// O 66% espera a corrente III acabar.
			d.lumes = 70_000;
			c.por(3);
			h.m_246336_(d.sobrepostos.containsKey("corrente3") && AmCombate.marcosN == 1,
					"o 66% saiu por cima da corrente III");
			// 3 + 10 = 13 s, which is past the 9 s of corrente3.
			c.por(10); // a corrente III acaba e o 66% sai
			h.m_246336_(AmCombate.marcosN == 2 && AmCombate.VIVOS.containsKey("cb_aurora_66"),
					"o 66% não saiu: " + AmCombate.marcosN);
			c.por(3);
			h.m_246336_(AmCombate.marcosN == 2, "um marco repetiu");
		});
	}

	// ---------- O AGORA! NO ATORDOADO ----------

	@GameTest(templateNamespace = NS, template = "empty", batch = "pd_agora", timeoutTicks = 400)
	public static void agoraNoAtordoado(GameTestHelper h) {
		rodar(h, 10, true, c -> {
			preparar(c);
			Luta l = luta(c, "guardiao1");
			List<ServerPlayer> ps = juntar(c, l.arena, 6.0);
			BigDecimal max = ChampionsExactHealthService.maximum(l.boss);
			BigDecimal v0 = vidaExata(l);

			// O atordoamento do guardião abre o AGORA!.
			ColheitaChefes.atordoar(c.s, l, System.currentTimeMillis());
			// This waits up to 1.5 s for the stun to open a window with context agora.
			long fim = c.ms + 1500;
			while (AmCombate.janela == null && c.ms < fim) c.tique();
			AmCombate.Janela j = AmCombate.janela;
			h.m_246336_(j != null && "agora".equals(j.ctx),
					"o atordoamento não abriu o AGORA!: " + (j == null ? "-" : j.ctx));
			h.m_246336_(AmCombate.VIVOS.containsKey("cb_agora_1"),
					"o sobreposto do Agora! não saiu");
			for (int i = 0; i < 6; i++)
				h.m_246336_(apertarEm(c, ps.get(i), 1, j.id, j.de + 100 + i * 80),
						"o aperto " + i + " do Agora! não entrou");
			// Encurta o atordoamento; a quebra deve estendê-lo.
			l.atordoadoAte = System.currentTimeMillis() + 600;
			ateAplicar(c, j, 8);

			h.m_246336_(j.aplicada && j.quebra, "o Agora! não aplicou/quebrou");
			AmCombateConfig.Salva k = AmanhecerConfig.get().combate.salva;
			double[] r = AmCombateCalc.dano(
					esperado(ps.subList(0, 6), k.golpesPorParticipante * k.multAgora),
					v0.doubleValue(), max.doubleValue(), k.tetoFracaoVida, k.pisoFracaoVida);
			double caiu = v0.subtract(vidaExata(l)).doubleValue();
			h.m_246336_(Math.abs(caiu - r[0]) < 0.001, "o dano do Agora! " + caiu + ", esperado "
					+ r[0] + " (× multAgora)");
			// A quebra estendeu o atordoamento.
			h.m_246336_(l.atordoadoAte >= System.currentTimeMillis() + 1200,
					"a quebra não estendeu o atordoamento: resta "
							+ (l.atordoadoAte - System.currentTimeMillis()) + " ms");
		});
	}
}
