package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.eventoaovivo.comum.EvAcoes;
import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.comum.EvRelogioCalc;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.common.stats.StatsData;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Testes do sync: a fila de ações, a bancada do relógio, os medidores com engasgo, a chegada, o voo forçado, a pré-carga e as sessões inteiras. */
@GameTestHolder("dragonminez_showsync")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EvSyncGameTests {

	private EvSyncGameTests() {}

	@SubscribeEvent
	public static void registrar(RegisterGameTestsEvent e) {
		e.register(EvSyncGameTests.class);
	}

	static void log(String s) {
		EvLog.info("[showsync] {}", s);
		System.out.println("[showsync] " + s);
	}

	// =====================================================================================================
	// 1) Fila de ações — quem depende de horário de tique não pode pular nem repetir
	// =====================================================================================================

	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_acoes", timeoutTicks = 40)
	public static void acoes(GameTestHelper h) {
		// The times are out of order and two are equal. Actions run by time and then by index: 1,
		// 2, 3 (1 s, 2 s, 2 s), then 4 (3 s), then 0 (5 s).
		EvAcoes a = new EvAcoes(new double[]{5.0, 1.0, 2.0, 2.0, 3.0});
		List<Integer> ordem = new ArrayList<>();
		List<Double> atrasos = new ArrayList<>();
		// Cedo: nada roda.
		a.vencer(0.5, (i, at) -> { ordem.add(i); return true; });
		h.m_246336_(ordem.isEmpty(), "rodou antes da hora: " + ordem);
		// Tique normal: anda uma por uma, na ordem.
		a.vencer(2.0, (i, at) -> { ordem.add(i); atrasos.add(at); return true; });
		h.m_246336_(ordem.equals(List.of(1, 2, 3)), "a ordem até 2 s: " + ordem);
		// Mesmo horário outra vez: nada roda duas vezes.
		a.vencer(2.0, (i, at) -> { ordem.add(i); return true; });
		h.m_246336_(ordem.size() == 3, "rodou duas vezes: " + ordem);
		ordem.clear();
		atrasos.clear();
		// Engasgo: o que venceu sai de uma vez, em ordem, com o atraso de cada um; o atrasado demais é pulado.
		a.vencer(6.4, (i, at) -> { ordem.add(i); atrasos.add(at); return at < 2.0; });
		h.m_246336_(ordem.equals(List.of(4, 0)), "o engasgo pulou ou trocou a ordem: " + ordem);
		h.m_246336_(Math.abs(atrasos.get(0) - 3.4) < 1e-9 && Math.abs(atrasos.get(1) - 1.4) < 1e-9,
				"atrasos errados: " + atrasos);
		// Contagem: 4 feitas, 1 pulada, 2 em atraso.
		h.m_246336_(a.feitas == 4 && a.puladas == 1 && a.atrasadas == 2,
				"contagem: feitas " + a.feitas + " puladas " + a.puladas + " atrasadas " + a.atrasadas);
		// Fim: nunca roda além do fim do show.
		a.vencer(100.0, (i, at) -> { ordem.add(-1); return true; });
		h.m_246336_(ordem.size() == 2, "rodou de novo depois do fim");

		// Começar no meio não pode rodar as ações do passado.
		EvAcoes b = new EvAcoes(new double[]{1.0, 2.0, 3.0, 4.0});
		// Actions at or before 2.5 s (1.0 and 2.0) are treated as already past, so running to 3.0
		// only fires the one at 3.0.
		b.comecarEm(2.5);
		List<Integer> l = new ArrayList<>();
		b.vencer(3.0, (i, at) -> { l.add(i); return true; });
		h.m_246336_(l.equals(List.of(2)), "o começo no meio tocou o passado: " + l);

		// Voltar o relógio tem de rearmar as ações do trecho que voltou.
		b.voltarPara(1.5);
		b.vencer(4.0, (i, at) -> { l.add(i); return true; });
		h.m_246336_(l.equals(List.of(2, 1, 2, 3)),
				"voltar não rearmou o futuro, ou tocou duas vezes: " + l);
		// De novo no mesmo relógio: nada.
		b.vencer(4.0, (i, at) -> { l.add(i); return true; });
		h.m_246336_(l.size() == 4, "rodou de novo sem o relógio voltar: " + l);
		log("acoes OK (ordem, sem duplicatas, engasgo de 4,4 s recuperado, começo no meio, volta)");
		h.m_177412_();
	}

	// =====================================================================================================
	// 2) Bancada: o relógio de antes contra o novo
	// =====================================================================================================

	/** Cliente simulado: o relógio de antes ou o novo. */
	static final class SimRelogio {
		final boolean novo;
		List<EvRelogioCalc.Amostra> am = new ArrayList<>();
		double aplicado, alvo;
		boolean sinc;
		int feitos, cong;
		SimRelogio(boolean novo) { this.novo = novo; }
		void pong(EvRelogioCalc.Amostra a) {
			// Once synced, the new clock drops samples that EvRelogioCalc judges congested. cong
			// counts consecutive drops and goes back to 0 on the next accepted sample.
			if (novo && sinc && EvRelogioCalc.congestionada(am, a, cong)) { cong++; return; }
			cong = 0;
			// This builds a new list on every sample, so a list handed to EvRelogioCalc earlier is
			// never changed afterwards.
			am = new ArrayList<>(am);
			am.add(a);
			while (am.size() > (novo ? 16 : 8)) am.remove(0);
			alvo = EvRelogioCalc.melhor(am);
			// The first sample is applied at once. During the first 8 pings later samples also
			// snap, but the new clock snaps only forward, so it never goes back in time.
			if (!sinc) { aplicado = alvo; sinc = true; }
			else if (feitos <= 8 && (!novo || alvo >= aplicado)) aplicado = alvo;
		}
		void passo(double dt, boolean cruzou) {
			if (!sinc) return;
			// cruzou tells the step that a script cut was crossed this frame. Each clock uses its
			// own step function.
			aplicado = novo ? EvRelogioCalc.passo131(aplicado, alvo, dt, cruzou)
					: EvRelogioCalc.passo(aplicado, alvo, dt, cruzou);
		}
	}

	/** Simula um show com rajadas de atraso e devolve p50, p95, erro máximo, voltas, saltos e reseeks. */
	static double[] simular(boolean novo, long semente, double[] cortes) {
		return simular(novo, semente, cortes, 5.0);
	}
	static double[] simular(boolean novo, long semente, double[] cortes, double duracao) {
		Random r = new Random(semente);
		SimRelogio c = new SimRelogio(novo);
		// This constant lead must be cancelled by the offset. With real = 0, up and down at 40 ms
		// each: rtt = 80 and offset = 40 + 40 − 3080 = −3000.
		double ADIANTADO = 3000.0; // o cliente começa 3 s na frente do show
		// Duas rajadas fixas (2 s e 330 s) e três em horário sorteado: (início em s, atraso extra em ms).
		double[][] rajadas = new double[5][];
		// The bursts are drawn first from the seed. Both clocks run with the same seed, so they
		// meet the same bursts.
		rajadas[0] = new double[]{2.0, 1500 + r.nextDouble() * 2500};
		rajadas[1] = new double[]{330.0, 1500 + r.nextDouble() * 2500};
		for (int i = 2; i < 5; i++) {
			// The three drawn bursts start between 20 s and 380 s and add 1 to 3 s of delay.
			rajadas[i] = new double[]{20 + r.nextDouble() * 360, 1000 + r.nextDouble() * 2000};
		}
		// pings no ar: (chegada no relógio do cliente, envio, hora do servidor ao responder)
		List<double[]> voando = new ArrayList<>();
		// Pings start 60 s before the show so the clock is already synced. Errors are counted only
		// from real = 0.
		double proxPing = -60000;
		double tAnt = Double.NaN, erroMax = 0, voltas = 0, saltos = 0, reseeks = 0, alvoAnt = Double.NaN;
		List<Double> erros = new ArrayList<>();
		// This is one frame at 60 fps, about 16.67 ms.
		double dt = 1000.0 / 60.0;
		for (double real = -60000; real < 400000; real += dt) {
			double cli = real + ADIANTADO;
			if (real >= proxPing) {
				// Each leg takes 10 to 70 ms before any burst.
				double sobe = 40 + (r.nextDouble() * 2 - 1) * 30;
				double desce = 40 + (r.nextDouble() * 2 - 1) * 30;
				// a volta do ping atrasa durante cada rajada, e a rajada some nos últimos 5 s
				for (double[] rj : rajadas) {
					double u = real / 1000.0 - rj[0];
					// Delay is full until 5 s before the burst ends, then fades linearly to zero.
					// With a 5 s burst it fades from the start. With 16 s it stays full for 11 s.
					if (u >= 0 && u < duracao) desce += rj[1] * (u < duracao - 5 ? 1.0 : (duracao - u) / 5.0);
				}
				// About 3% of pings are lost and never answer, but they still count in feitos and
				// in the ping interval.
				if (r.nextDouble() > 0.03) voando.add(new double[]{cli + sobe + desce, cli, real + sobe});
				c.feitos++;
				proxPing = real + EvRelogioCalc.intervaloPing(c.feitos, real / 1000.0);
			}
			// The loop walks backwards so remove(i) does not skip the next pong.
			for (int i = voando.size() - 1; i >= 0; i--) {
				double[] v = voando.get(i);
				if (v[0] <= cli) {
					voando.remove(i);
					double rtt = v[0] - v[1];
					c.pong(new EvRelogioCalc.Amostra(rtt, v[2] + rtt / 2.0 - v[0]));
				}
			}
			// This is the show time the client would show, in seconds.
			double tv = (cli + c.aplicado) / 1000.0;
			// cruzar um corte do roteiro neste quadro avisa o passo
			boolean cruzou = !Double.isNaN(tAnt) && EvRelogioCalc.cruzouCorte(cortes, tAnt, tv);
			c.passo(dt, cruzou);
			tv = (cli + c.aplicado) / 1000.0;
			if (real >= 0) {
				double e = Math.abs(tv - real / 1000.0) * 1000.0;
				erros.add(e);
				erroMax = Math.max(erroMax, e);
				// Any step back of more than 1 µs counts as going backwards.
				if (!Double.isNaN(tAnt) && tv < tAnt - 1e-6) voltas++;
				// A jump is a frame whose advance differs from dt by more than 200 ms.
				if (!Double.isNaN(tAnt) && Math.abs((tv - tAnt) - dt / 1000.0) > 0.2) saltos++;
				// a música reseeka quando o ALVO anda muito de um quadro para o outro, não o aplicado
				double alvoT = (cli + c.alvo) / 1000.0;
				if (!Double.isNaN(alvoAnt) && Math.abs((alvoT - alvoAnt) - dt / 1000.0) > 0.4) reseeks++;
				alvoAnt = alvoT;
			}
			tAnt = tv;
		}
		erros.sort(Double::compare);
		// p50 is the element at size/2. p95 is the element at (int)(size × 0.95) of the sorted
		// errors.
		return new double[]{erros.get(erros.size() / 2), erros.get((int) (erros.size() * 0.95)), erroMax,
				voltas, saltos, reseeks};
	}

	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_relogio", timeoutTicks = 400)
	public static void relogio(GameTestHelper h) {
		EvRoteiro R = EvGameTests.roteiro(h);
		// LIGADO is a global switch shared with other tests. It is flipped for each run and
		// restored in finally.
		boolean antes = EvSync.LIGADO;
		try {
			double piorVoltaN = 0;
			int N = 20;
			// Rajadas de 5 s e de 16 s: em ambas o p95 do relógio novo não pode piorar.
			for (double dur : new double[]{5.0, 16.0}) {
				double[] somaV = new double[6], somaN = new double[6];
				for (int k = 0; k < N; k++) {
					EvSync.LIGADO = false;
					double[] v = simular(false, 1000 + k, R.cortes, dur);
					EvSync.LIGADO = true;
					double[] n = simular(true, 1000 + k, R.cortes, dur);
					// Each column becomes the mean over N shows.
					for (int i = 0; i < 6; i++) { somaV[i] += v[i] / N; somaN[i] += n[i] / N; }
					piorVoltaN = Math.max(piorVoltaN, n[3]);
				}
				log(String.format(Locale.ROOT,
						"relogio rajadas %.0fs ANTES  erro p50 %.0f ms, p95 %.0f ms, max %.0f ms, voltas %.1f, saltos>200ms %.1f, reseeks da musica %.1f (média de %d shows)",
						dur, somaV[0], somaV[1], somaV[2], somaV[3], somaV[4], somaV[5], N));
				log(String.format(Locale.ROOT,
						"relogio rajadas %.0fs DEPOIS erro p50 %.0f ms, p95 %.0f ms, max %.0f ms, voltas %.1f, saltos>200ms %.1f, reseeks da musica %.1f (média de %d shows)",
						dur, somaN[0], somaN[1], somaN[2], somaN[3], somaN[4], somaN[5], N));
				h.m_246336_(somaN[1] <= somaV[1] + 1.0, "o p95 piorou"); // 1 ms de folga para a sorte
			}
			h.m_246336_(piorVoltaN == 0, "o relógio novo andou para trás");
		} finally {
			EvSync.LIGADO = antes;
		}
		h.m_177412_();
	}

	// =====================================================================================================
	// 3) Medidores com engasgo no meio
	// =====================================================================================================

	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_medidores", timeoutTicks = 100)
	public static void medidores(GameTestHelper h) {
		EvRoteiro R = EvGameTests.roteiro(h);
		boolean antes = EvSync.LIGADO;
		try {
		double[] r = new double[8];
		// r[modo * 4 + engasgo * 2]: fração do agarra segurada; r[... + 1]: energia da Genki
		for (int modo = 0; modo < 2; modo++) {                   // 0 sem sync, 1 com sync
			EvSync.LIGADO = modo == 1;
			for (int engasgo = 0; engasgo < 2; engasgo++) {
				EvMedidores M = new EvMedidores(R, UUID.randomUUID());
				EvParticipante p = new EvParticipante(UUID.randomUUID(), "segura", 0, 0);
				// Both buttons start held. In the loop bit 2 is always on, and bit 1 only while t
				// < kiAte.
				p.botoes = 3;
				var ps = List.of(p);
				EvRoteiro.Inter ag = R.inter("agarra"), gk = R.inter("genki");
				// The ki button is held only in the first 35% of the Genki window.
				double kiAte = gk.de + (gk.ate - gk.de) * 0.35;
				// Segura nas janelas do agarra e da Genki; com engasgo, o tique pula 2 s no meio de cada janela.
				for (double[] jan : new double[][]{{ag.de - 1, ag.ate + 1}, {gk.de - 1, gk.ate + 1}}) {
					// For the grab, the 2 s hiccup falls in the middle of the window. For the
					// Genki it falls 15% in, so it lands while ki is still held.
					double meio = jan[0] == ag.de - 1 ? (jan[0] + jan[1]) / 2.0 : gk.de + (gk.ate - gk.de) * 0.15;
					boolean parou = false;
					// The test ticks at 7 ticks per simulated second.
					for (double t = jan[0]; t <= jan[1]; t += 1.0 / 7.0) {
						// The 2 s jump happens once per window, only in the hiccup case.
						if (engasgo == 1 && !parou && t >= meio) { parou = true; t += 2.0; }
						p.ultimoInput = t;
						p.botoes = 2 | (t < kiAte ? 1 : 0);
						M.tick(t, ps);
					}
				}
				// This is the fraction of the grab window spent defending. With sync on, the
				// hiccup case must match the smooth case within 0.02.
				r[modo * 4 + engasgo * 2] = p.defesaSeg / (ag.ate - ag.de);   // quanto do agarra ele segurou
				r[modo * 4 + engasgo * 2 + 1] = M.energia;                    // a genki inteira
			}
		}
		log(String.format(Locale.ROOT,
				"medidores ANTES  segurou %.0f%% (sem engasgo %.0f%%), energia Genki %.3f (sem engasgo %.3f)",
				100 * r[2], 100 * r[0], r[3], r[1]));
		log(String.format(Locale.ROOT,
				"medidores DEPOIS segurou %.0f%% (sem engasgo %.0f%%), energia Genki %.3f (sem engasgo %.3f)",
				100 * r[6], 100 * r[4], r[7], r[5]));
		// Com sync, o engasgo de 2 s tem de empatar com o caso sem engasgo.
		h.m_246336_(Math.abs(r[6] - r[4]) < 0.02, "o engasgo ainda tira tempo segurado: " + r[6] + " × " + r[4]);
		h.m_246336_(Math.abs(r[7] - r[5]) < 0.01, "o engasgo ainda tira energia da Genki: " + r[7] + " × " + r[5]);
		} finally {
			EvSync.LIGADO = antes;
		}
		h.m_177412_();
	}

	// =====================================================================================================
	// 4) O acerto julgado na chegada
	// =====================================================================================================

	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_chegada", timeoutTicks = 100)
	public static void chegada(GameTestHelper h) {
		EvRoteiro R = EvGameTests.roteiro(h);
		EvMedidores M = new EvMedidores(R, UUID.randomUUID());
		// Alma bem parada no palco, 2 s depois do almas abrir.
		double t = R.inter("almas").de + 2.0;
		M.tick(t, List.of());
		EvParticipante x = new EvParticipante(UUID.randomUUID(), "teste", 0, 0);
		x.rttMs = 120;
		double[] alma = M.posAlma(0, 3, 0, t);
		for (int i = 0; i < 30; i++)
			x.historico.anotar(t - 1.0 + i * 0.05, alma[0] + 1.0, alma[1] - 1.0, alma[2]);
		var a = new EvPacotes.EvAcertoC2S(
				UUID.randomUUID(), 1, (int) (t * 1000), (byte) 0, 3, (short) 0);
		// Julgado no tique depois de um engasgo de 2 s: dá TEMPO...
		var noTick = EvValidacao.validar(M, x, a, t + 2.06);
		// This is a second participant with the same history, so the second judgement sees nothing
		// the first may have stored on x.
		EvParticipante y = new EvParticipante(UUID.randomUUID(), "teste2", 1, 0);
		y.rttMs = 120;
		for (int i = 0; i < 30; i++)
			y.historico.anotar(t - 1.0 + i * 0.05, alma[0] + 1.0, alma[1] - 1.0, alma[2]);
		// ...julgado na chegada, 60 ms depois da batida, o mesmo pacote acerta.
		var naChegada = EvValidacao.validar(M, y, a, t + 0.06);
		log("chegada: julgado no tique depois do engasgo = " + noTick + " (1.3); julgado na chegada = "
				+ naChegada + " (1.3.1)");
		h.m_246336_(noTick == EvValidacao.Resultado.TEMPO, "o caso de antes deveria dar TEMPO: " + noTick);
		h.m_246336_(naChegada == EvValidacao.Resultado.ACEITO, "julgado na chegada deveria passar: " + naChegada);
		h.m_177412_();
	}

	// =====================================================================================================
	// 5) Voo forçado: liga o voo do DMZ no trecho da serpente e devolve no fim
	// =====================================================================================================

	/**
	 * Prende o voo na serpente, religa quando desligado, mantém o retrato de antes quando o jogador sai e
	 * volta, solta no fim da janela de voo e recupera no login.
	 */
	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_voo", timeoutTicks = 600)
	public static void vooForcado(GameTestHelper h) {
		MinecraftServer s = h.m_177100_().m_7654_();
		EvRoteiro R = EvGameTests.roteiro(h);
		EvSync.LIGADO = true;
		EvSync.VOO_FORCADO = true;
		long base = System.currentTimeMillis();
		// The server clock is pinned. The test starts at ini with the clock at base, so base + k
		// ms stands for show time ini + k/1000.
		EvRelogioServidor.fixar(base);
		var p = EvGameTests.jogadorDeTeste(h);
		UUID id = p.m_20148_();
		GameProfile gp = p.m_36316_();
		// Retrato do voo antes do show.
		StatsData d0 = EvJuntar.dados(p);
		// This records the player's flight before the show. The release at the end must give back
		// exactly this.
		boolean tinha = d0 != null && d0.getSkills().hasSkill("fly");
		int nivel0 = d0 == null ? 0 : d0.getSkills().getSkillLevel("fly");
		// Começa meio segundo dentro da serpente.
		double ini = R.inter("serpente").de + 0.5;
		String e = EvAgenda.teste(s, ini, Set.of(id));
		h.m_246336_(e.isEmpty(), "o teste não começou: " + e);
		EvRelogioServidor.fixar(base + 2000L);
		h.m_177306_(10, () -> {
			ServerPlayer a = EvRerunGameTests.online(s, id);
			h.m_246336_(a != null && EvDimensao.noEvento(a), "não chegou ao palco");
			StatsData d = EvJuntar.dados(a);
			h.m_246336_(EvVooForcado.preso(a), "a serpente não prendeu o voo");
			// O voo do DMZ tem de estar ligado.
			h.m_246336_(d.getSkills().isSkillActive("fly") && d.getSkills().getSkillLevel("fly") >= 1,
					"o voo do DMZ não ligou (nível " + d.getSkills().getSkillLevel("fly") + ")");

			// Desligado à força, o voo volta no ciclo seguinte.
			d.getSkills().setSkillActive("fly", false);
			h.m_177306_(3, () -> {
				h.m_246336_(d.getSkills().isSkillActive("fly"), "o voo desligado não voltou");
				// O jogador sai no meio do trecho e volta.
				s.m_6846_().m_11286_(a);
				h.m_177306_(5, () -> {
					EvRerunGameTests.entrarCom(h, gp, h.m_177100_(), h.m_177227_(new Vec3(2.5, 2.0, 2.5)));
					// Voltar dentro do trecho prende o voo de novo sem trocar o retrato de antes.
					h.m_177306_(3, () -> EvRelogioServidor.fixar(base + 5000L));
					h.m_177306_(15, () -> {
						ServerPlayer c = EvRerunGameTests.online(s, id);
						EvVooForcado.Antes snap = EvVooForcado.antes(c);
						h.m_246336_(EvDimensao.noEvento(c) && EvVooForcado.preso(c),
								"a volta dentro do trecho não prendeu o voo de novo");
						h.m_246336_(snap != null && snap.existia() == tinha && snap.nivel() == nivel0,
								"o retrato de antes foi trocado na volta: " + snap);
						// Depois do fim da janela de voo, solta e devolve o voo.
						double fim = EvSync.janelaDeVoo(R, ini + 1.0)[1];
						// This puts the clock one second after fim. For example, ini 100.5 and fim
						// 130 give base + 30500 ms.
						EvRelogioServidor.fixar(base + (long) ((fim - ini + 1.0) * 1000));
						h.m_177306_(5, () -> {
							try {
								StatsData dc = EvJuntar.dados(c);
								h.m_277053_(EvVooForcado.preso(c), "o fim do trecho não soltou");
								h.m_246336_(dc.getSkills().getSkillLevel("fly") == nivel0
										&& dc.getSkills().hasSkill("fly") == tinha,
										"o voo emprestado ficou: nível " + dc.getSkills().getSkillLevel("fly"));
								h.m_277053_(EvJuntar.raiz(c)
										.m_128441_("VooForcado"), "o retrato ficou no jogador");
								// Recuperação do login: prende de novo e o login devolve o voo.
								EvVooForcado.prender(c, UUID.randomUUID());
								EvVooForcado.recuperar(c);
								h.m_246336_(dc.getSkills().getSkillLevel("fly") == nivel0 && !EvVooForcado.preso(c),
										"a recuperação do login não devolveu");
								log("vooForcado OK (prendeu, religou, voltou da queda com o mesmo retrato, soltou no fim "
										+ String.format(Locale.ROOT, "%.1f", fim) + " s, recuperou no login); "
										+ EvVooForcado.diagnostico());
							} finally {
								EvRerunGameTests.limpar(h, id);
							}
							h.m_177412_();
						});
					});
				});
			});
		});
	}

	// =====================================================================================================
	// 6) Pré-carga da dimensão: distribuir o pico de carregar chunks
	// =====================================================================================================

	/**
	 * Compara a pré-carga distribuída em tiques com forçar todos os chunks do palco e do destino num
	 * tique só.
	 */
	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_precarga", timeoutTicks = 600)
	public static void precarga(GameTestHelper h) {
		MinecraftServer s = h.m_177100_().m_7654_();
		EvGameTests.roteiro(h);
		EvSync.LIGADO = true;
		// The start is 300 s ahead, so the preload runs as during the countdown.
		long t0 = System.currentTimeMillis() + 300_000L;
		// Começa do zero: fila nova e versão da praça zerada.
		EvPreCarga.limpar();
		EvDados.de(s).pracaVersao = 0;
		boolean semDestino = EvConfig.get().destino == null;
		int[] tiques = {0};
		long[] antesNs = {0};
		h.m_177423_(() -> {
			// −1 marks the measurement as done, so later ticks do nothing.
			if (tiques[0] < 0) return;
			EvPreCarga.tick(s, t0, -300);
			tiques[0]++;
			int[] pr = EvPreCarga.progresso();
			// This waits until the queue exists (total > 0) and is fully loaded.
			if (pr[1] <= 0 || pr[0] < pr[1]) return;
			int total = pr[1];
			int n = tiques[0];
			tiques[0] = -1;
			try {
				// O de antes: forçar os chunks do palco e do destino num tique só, medido.
				EvDestino.soltar(s, null);
				EvDestino d = new EvDestino(EvConfig.get());
				List<ChunkPos> area = new ArrayList<>(EvDimensao.chunksDoPalco());
				area.addAll(d.areaDeChunks());
				long a = System.nanoTime();
				EvDestino.forcar(s, EvDimensao.nivel(s), EvDimensao.chunksDoPalco());
				EvDestino.forcar(s, d.nivel(s), d.areaDeChunks());
				antesNs[0] = System.nanoTime() - a;
				log(String.format(Locale.ROOT,
						"precarga: %d chunks em %d tiques (%d por tique), pior tique da pré-carga %.1f ms; praça %s; o PREP de antes forçava os %d num tique só: %.1f ms",
						total, n, 4,
						EvPreCarga.piorTiqueNs / 1_000_000.0,
						semDestino ? (EvPreCarga.pracaMs + " ms (gerada na contagem, não no PREP)") : "com destino",
						area.size(), antesNs[0] / 1_000_000.0));
				// Sem destino, a praça provisória tem de estar pronta.
				h.m_246336_(!semDestino || EvPraca.pronta(s), "a praça provisória não foi gerada na pré-carga");
				// A fila anda 4 chunks por tique.
				h.m_246336_(n <= total / 4 + 3,
						"a fila não andou no ritmo: " + n + " tiques para " + total);
			} finally {
				EvDestino.soltar(s, null);
				EvPreCarga.limpar();
			}
			h.m_177412_();
		});
	}

	// =====================================================================================================
	// 7) Sessão inteira, antes × depois: 20/12/7 tps, queda de 2 s, 8 participantes a 150 ms
	// =====================================================================================================

	// Controle do tique dos testes: limita o tps e, com engasgo, para a thread.
	private static volatile int lagTps;
	private static volatile double engasgoEm = Double.NaN;
	private static volatile double engasgoSeg = 2.0;
	private static volatile long inicioTiqueNs;
	private static boolean ouvindo;
	private static volatile boolean vivo;
	/** Tira os jogadores e as sessões de teste da sessão em curso, se ela parar sem chegar ao fim. */
	private static volatile Runnable limpeza;

	/** Registra uma vez o ouvinte que limita o tps do servidor enquanto lagTps for positivo. */
	static void ouvir() {
		// The listener is never removed. It stays registered for the rest of the run and is turned
		// off by setting lagTps to 0.
		if (ouvindo) return;
		ouvindo = true;
		MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
			// START only records when the tick began. END sleeps whatever is left of the 1/tps
			// budget.
			if (e.phase == TickEvent.Phase.START) { inicioTiqueNs = System.nanoTime(); return; }
			int tps = lagTps;
			if (tps <= 0) return;
			// A session that stopped ticking (timeout or error) no longer throttles the server, and its
			// test players and sessions are removed.
			if (!vivo) {
				lagTps = 0; engasgoEm = Double.NaN; EvSync.LIGADO = true; EvSync.VOO_FORCADO = true;
				Runnable l = limpeza;
				limpeza = null;
				if (l != null) l.run();
				return;
			}
			vivo = false;
			// At 7 tps the budget is about 142.9 ms, so a 20 ms tick sleeps about 122.9 ms.
			long dorme = 1_000_000_000L / tps - (System.nanoTime() - inicioTiqueNs);
			if (dorme > 0)
				try { Thread.sleep(dorme / 1_000_000L, (int) (dorme % 1_000_000L)); } catch (InterruptedException x) { Thread.currentThread().interrupt(); }
		});
	}

	/**
	 * Uma sessão inteira com 8 jogadores de teste, o sync ligado ou não, o servidor limitado a {@code tps}
	 * e, se pedido, um engasgo de 2 s no meio. Conta os tiques da janela de voo com o voo desligado e quem
	 * ficou preso depois do fim.
	 */
	static void sessao(GameTestHelper h, boolean ligado, int tps, boolean engasgo, String nome) {
		ouvir();
		MinecraftServer s = h.m_177100_().m_7654_();
		EvRoteiro R = EvGameTests.roteiro(h);
		EvRelogioServidor.fixar(null);
		EvSync.LIGADO = ligado;
		EvSync.VOO_FORCADO = ligado;
		// 8 jogadores de teste, RTT 150 ms.
		List<ServerPlayer> ps = new ArrayList<>();
		Set<UUID> ids = new HashSet<>();
		for (int i = 0; i < 8; i++) {
			ServerPlayer p = EvGameTests.jogadorDeTeste(h);
			ps.add(p);
			ids.add(p.m_20148_());
		}
		// The session starts at show time 129 s. The hiccup, if asked for, comes at 136.5 s.
		String e = EvAgenda.teste(s, 129.0, ids);
		if (!e.isEmpty()) {
			for (ServerPlayer p : ps) EvRerunGameTests.limpar(h, p.m_20148_());
			EvSync.LIGADO = true;
			EvSync.VOO_FORCADO = true;
		}
		h.m_246336_(e.isEmpty(), "o teste não começou: " + e);
		EvSessao x = EvRerunGameTests.sessaoDe(ps.get(0).m_20148_());
		limpeza = () -> { for (ServerPlayer p : ps) EvRerunGameTests.limpar(h, p.m_20148_()); };
		vivo = true;
		lagTps = tps;
		engasgoEm = engasgo ? 136.5 : Double.NaN;
		EvRoteiro.Inter serp = R.inter("serpente"), voto = R.inter("voto");
		double[] janela = EvSync.janelaDeVoo(R, serp.de + 0.1);
		int[] vooFora = {0}, vooTiques = {0};
		boolean[] parou = {false}, fim = {false};
		Random acaso = new Random(77);
		h.m_177423_(() -> {
			vivo = true;
			if (fim[0]) return;
			double t = x.t();
			// Engasgo de 2 s do servidor, uma vez só.
			if (!parou[0] && !Double.isNaN(engasgoEm) && t >= engasgoEm) {
				parou[0] = true;
				// The hiccup stops the server thread itself, so every participant sees the same
				// gap.
				try { Thread.sleep((long) (engasgoSeg * 1000)); } catch (InterruptedException x1) {}
			}
			for (int i = 0; i < ps.size(); i++) {
				ServerPlayer p = EvRerunGameTests.online(s, ps.get(i).m_20148_());
				EvParticipante q = x.participante(ps.get(i).m_20148_());
				if (p == null || q == null) continue;
				q.rttMs = 150;
				q.ultimoInput = t;
				if (!q.noPalco || !EvDimensao.noEvento(p)) continue;
				// Cada um segue a posição do seu tempo: meio RTT e até um tique atrás.
				double tc = t - q.rttMs / 2000.0 - acaso.nextDouble() * (tps > 0 ? 1.0 / tps : 0.05);
				double[] pal = null;
				if (tc >= serp.de && tc < serp.ate) {
					double[] c = EvPalco.serpente(tc, serp.temVirada ? serp.virada : serp.ate);
					// The eight players sit π/4 apart on a circle of radius 6.6 that turns 0.8
					// rad/s. Their heights spread from −3.5 to +3.5.
					double ang = i * Math.PI / 4 + tc * 0.8;
					pal = new double[]{c[0] + 6.6 * Math.cos(ang), c[1] + 6.6 * Math.sin(ang),
							EvPalco.MULTIDAO[2] + (i - 3.5)};
				} else if (tc >= voto.de && tc < voto.ate) {
					// In the vote, even and odd players move to opposite sides and reach ±14 after
					// 3 s.
					double lado = (i % 2 == 0) ? -1 : 1, u = Math.min(1, (tc - voto.de) / 3.0);
					pal = new double[]{lado * 14 * u, 16 + (i - 3.5) * 0.8,
							EvPalco.MULTIDAO[2] - 8};
				}
				if (pal != null) {
					Vec3 w = EvDimensao.mundo(pal);
					p.m_6034_(w.f_82479_, w.f_82480_, w.f_82481_);
				}
				// Conta os tiques da janela de voo, com folga nas bordas, em que o voo está desligado.
				if (janela != null && t >= janela[0] + 0.3 && t < janela[1] - 0.3) {
					vooTiques[0]++;
					StatsData d = EvJuntar.dados(p);
					if (d == null || !d.getSkills().isSkillActive("fly")) vooFora[0]++;
				}
			}
			// The session ends 0.6 s after the vote window closes.
			if (t >= voto.ate + 0.6) {
				fim[0] = true;
				// Throttling and the hiccup are turned off, and the sync switches are set back on,
				// so later tests run at full speed.
				lagTps = 0;
				engasgoEm = Double.NaN;
				limpeza = null;
				// Fim: ninguém pode ficar preso no voo.
				int presos = 0;
				for (ServerPlayer p : ps) if (EvVooForcado.preso(p)) presos++;
				log(String.format(Locale.ROOT,
						"sessao %s sync=%s tps=%d engasgo=%s · tiques %d, passo médio %.0f ms, maior lacuna %.2f s · limites: empurrou %d, teleportou %d, tolerou %d · jogos sem teleporte %d · voo desligado em %d de %d tiques-jogador da janela · presos depois do fim %d",
						nome, ligado ? "ON" : "OFF", tps, engasgo ? "2s" : "-", x.tiques,
						x.tiques == 0 ? 0.0 : 1000.0 * x.somaPassos / x.tiques, x.maiorLacuna,
						x.limitesEmpurrou, x.limitesTeleportou, x.limitesTolerou, x.jogosSemTeleporte,
						vooFora[0], vooTiques[0], presos));
				// Only synced sessions can fail. They may lose flight in at most 8 player-ticks
				// and must leave no one caught. Sessions without sync are only logged.
				boolean ok = !ligado || (vooFora[0] <= 8 && presos == 0);
				for (ServerPlayer p : ps) EvRerunGameTests.limpar(h, p.m_20148_());
				EvSync.LIGADO = true;
				EvSync.VOO_FORCADO = true;
				if (ok) h.m_177412_(); else h.m_177284_("o voo forçado falhou: desligado " + vooFora[0] + ", presos " + presos);
			}
		});
	}

	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_s20a", timeoutTicks = 2400)
	public static void sessao20Antes(GameTestHelper h) { sessao(h, false, 20, false, "20tps"); }
	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_s20d", timeoutTicks = 2400)
	public static void sessao20Depois(GameTestHelper h) { sessao(h, true, 20, false, "20tps"); }
	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_s12a", timeoutTicks = 2400)
	public static void sessao12Antes(GameTestHelper h) { sessao(h, false, 12, false, "12tps"); }
	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_s12d", timeoutTicks = 2400)
	public static void sessao12Depois(GameTestHelper h) { sessao(h, true, 12, false, "12tps"); }
	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_s7a", timeoutTicks = 2400)
	public static void sessao7Antes(GameTestHelper h) { sessao(h, false, 7, false, "7tps"); }
	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_s7d", timeoutTicks = 2400)
	public static void sessao7Depois(GameTestHelper h) { sessao(h, true, 7, false, "7tps"); }
	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_s7ea", timeoutTicks = 2400)
	public static void sessao7EngasgoAntes(GameTestHelper h) { sessao(h, false, 7, true, "7tps+2s"); }
	@GameTest(templateNamespace = "dragonminez_showsync", template = "empty", batch = "ss_s7ed", timeoutTicks = 2400)
	public static void sessao7EngasgoDepois(GameTestHelper h) { sessao(h, true, 7, true, "7tps+2s"); }
}
