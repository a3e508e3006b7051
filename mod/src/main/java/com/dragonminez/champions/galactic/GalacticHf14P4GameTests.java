package com.dragonminez.champions.galactic;

import com.dragonminez.champions.colheita.servidor.AmanhecerDados;
import com.dragonminez.champions.colheita.servidor.AmanhecerLugares;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.dragonminez.champions.eventoaovivo.api.ChampionsEventoAoVivoApi;
import com.dragonminez.champions.eventoaovivo.servidor.EvAgenda;
import com.dragonminez.champions.eventoaovivo.servidor.EvConfig;
import com.dragonminez.champions.eventoaovivo.servidor.EvRelogioServidor;
import com.google.gson.Gson;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** HF14 P4 — os bloqueios da invasão durante o show ao vivo. */
@GameTestHolder("dragonminez_invasao_hf14")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GalacticHf14P4GameTests {
	private GalacticHf14P4GameTests() {}

	@SubscribeEvent
	public static void registrar(RegisterGameTestsEvent e) {
		e.register(GalacticHf14P4GameTests.class);
	}

	private static AmanhecerDados dados(GameTestHelper h) {
		return AmanhecerDados.de(h.m_177100_().m_7654_());
	}

	/** Manual: o teste manda na etapa do amanhecer. */
	private static void etapa(GameTestHelper h, String etapa, long t0) {
		// Each call sets the manual flag again. semShow is the only place here that clears it, so
		// every test that calls this must reach semShow in a finally block.
		AmanhecerServico.MANUAL = true;
		AmanhecerDados d = dados(h);
		d.etapa = etapa;
		d.t0Ms = t0;
		// The stage starts at the moment of the call, and T0 is given relative to it. For example,
		// agora + 1_740_000 puts T0 29 minutes ahead.
		d.etapaInicioMs = AmanhecerServico.agora();
	}

	private static void semShow(GameTestHelper h) {
		AmanhecerDados d = dados(h);
		d.etapa = "";
		d.t0Ms = 0L;
		d.etapaInicioMs = 0L;
		AmanhecerServico.MANUAL = false;
		// This also drops the test place set by noMapa, so a map from one test never carries into
		// the next.
		AmanhecerLugares.teste = null;
	}

	private static String abre(GameTestHelper h, String id) {
		Vec3 c = GalacticHf14Teste.centro(h);
		// Registration must return exactly "OK". Start only has to begin with "OK", so it may
		// carry extra text.
		String ok = GalacticService.register(GalacticHf14Teste.definicao(id, 60, 1, 40.0, false));
		h.m_246336_("OK".equals(ok), ok);
		return GalacticService.start(id, h.m_177100_().m_46472_().m_135782_().toString(), c.f_82479_, c.f_82480_, c.f_82481_);
	}

	private static void abreEFecha(GameTestHelper h, String id) {
		String r = abre(h, id);
		h.m_246336_(r.startsWith("OK"), "devia abrir: " + r);
		GalacticService.stop("cancelled");
	}

	private static void recusa(GameTestHelper h, String id, String caso) {
		String r = abre(h, id);
		// A wrongly opened invasion is stopped before the assertion, so a failing case never
		// leaves one running for the next id.
		if (r.startsWith("OK")) GalacticService.stop("cancelled");
		h.m_246336_("EVENT_BLOCKED".equals(r), caso + ": devia recusar, veio " + r);
	}

	/**
	 * Longe do T0 a invasão abre; perto dele e durante o show é recusada;
	 * no epílogo volta a abrir.
	 */
	@GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p4a", timeoutTicks = 100)
	public static void p4_amanhecerRecusaNaJanelaENoShow(GameTestHelper h) {
		GalacticHf14Teste.preparar(h);
		try {
			semShow(h);
			abreEFecha(h, "hf14_p4a0");
			// Every stage below is timed from this one instant. This keeps the gaps exact even if
			// the test runs slowly.
			long agora = AmanhecerServico.agora();
			// a seis horas do T0: abre
			etapa(h, "AGENDADO", agora + 21_600_000L);
			abreEFecha(h, "hf14_p4a1");
			// a 29 min do T0: barrado
			etapa(h, "AGENDADO", agora + 1_740_000L);
			recusa(h, "hf14_p4a2", "a 29 min do T0");
			// na convocação e na abertura: a invasão não abre
			etapa(h, "CONVOCACAO", agora + 240_000L);
			recusa(h, "hf14_p4a3", "na convocação");
			// Here T0 is 5 s in the past: the show has just begun.
			etapa(h, "ABERTURA", agora - 5_000L);
			recusa(h, "hf14_p4a4", "na abertura");
			// na luta e na geada: show acontecendo
			etapa(h, "GUARDIAO1", agora - 300_000L);
			recusa(h, "hf14_p4a5", "na luta do guardião");
			etapa(h, "GEADA", agora - 1_800_000L);
			recusa(h, "hf14_p4a6", "na geada");
			// T0 was 3_600_000 ms (1 h) ago. From this stage on the invasion may open again.
			etapa(h, "EPILOGO", agora - 3_600_000L);
			// no epílogo a invasão volta a abrir
			abreEFecha(h, "hf14_p4a7");
		} finally {
			semShow(h);
			GalacticHf14Teste.limpar(h);
		}
		h.m_177412_();
	}

	/**
	 * A invasão rodando quando o show chega é encerrada como cancelada e
	 * não deixa invasores na área.
	 */
	@GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p4b", timeoutTicks = 200)
	public static void p4_rodandoEEncerradaSemDebuffAntesDasProtecoes(GameTestHelper h) {
		GalacticHf14Teste.preparar(h);
		semShow(h);
		String r = abre(h, "hf14_p4b");
		h.m_246336_(r.startsWith("OK"), r);
		GalacticInvasion inv = GalacticService.current();
		// The invasion must still be running after 30 ticks with no show. It then has to end
		// within the 200-tick timeout once convocation is set with T0 90 s ahead.
		h.m_177425_().m_177546_(30, () -> {
					try {
						h.m_246336_(!inv.ended(), "sem show ela segue");
					} catch (RuntimeException ex) {
						semShow(h);
						GalacticHf14Teste.limpar(h);
						throw ex;
					}
				})
				// a convocação começa a 90 s do T0
				.m_177562_(() -> etapa(h, "CONVOCACAO", AmanhecerServico.agora() + 90_000L))
				// a invasão rodando tem de encerrar
				.m_177552_(() -> h.m_246336_(inv.ended(), "a invasão rodando devia sair na T−95 s"))
				.m_177562_(() -> {
					try {
						h.m_246336_("cancelled".equals(inv.result()), "esperava cancelled: " + inv.result());
						// The 64.0 radius matches the show area radius used in noMapa.
						h.m_246336_(GalacticHf14Teste.unidades(h.m_177100_(), null, GalacticHf14Teste.centro(h), 64.0).isEmpty(),
								"sobrou invasor");
					} finally {
						// Cleanup sits in the last step because the sequence runs after this method
						// has returned.
						semShow(h);
						GalacticHf14Teste.limpar(h);
					}
				})
				.m_177543_();
	}

	/**
	 * Com o evento ao vivo em contagem a invasão não abre; cancelado o
	 * evento, volta a abrir.
	 */
	@GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p4c", timeoutTicks = 100)
	public static void p4_eventoAoVivoRecusaNaContagem(GameTestHelper h) {
		GalacticHf14Teste.preparar(h);
		semShow(h);
		h.m_246336_(EvAgenda.roteiro() != null, "sem o roteiro do evento ao vivo");
		// The event is cancelled only if agendar returned. A throw before that leaves nothing to
		// cancel.
		boolean agendou = false;
		try {
			abreEFecha(h, "hf14_p4c0");
			// a 20 min do T0 a invasão tem de recusar
			String e = ChampionsEventoAoVivoApi.agendar(EvRelogioServidor.agoraMs() + 1_200_000L, "UTC");
			agendou = true;
			// agendar reports a missing script in its returned text, not by throwing.
			h.m_246336_(!e.contains("sem roteiro"), e);
			recusa(h, "hf14_p4c1", "na contagem do evento");
		} finally {
			if (agendou) ChampionsEventoAoVivoApi.cancelar();
			GalacticHf14Teste.limpar(h);
		}
		// cancelado o evento, a invasão volta a abrir
		abreEFecha(h, "hf14_p4c2");
		h.m_177412_();
	}

	/** Diz se o CommandEvent da linha foi cancelado por algum ouvinte. */
	private static boolean cancelado(MinecraftServer s, ServerPlayer p, String linha) {
		CommandSourceStack src = p.m_20203_();
		// EventBus.post returns true when a listener cancelled the event. The line is parsed with
		// the player's own source, so the listeners see that player.
		return MinecraftForge.EVENT_BUS.post(new CommandEvent(
				s.m_129892_().m_82094_().parse(linha, src)));
	}

	/**
	 * Com uma config antiga, cuja lista de bloqueados não traz os comandos
	 * da invasão, eles seguem barrados em sessão de show.
	 */
	@GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p4d", timeoutTicks = 100)
	public static void p4_comandoBloqueadoComConfigAntiga(GameTestHelper h) {
		GalacticHf14Teste.preparar(h);
		MinecraftServer s = h.m_177100_().m_7654_();
		ServerPlayer p = GalacticHf14Teste.jogador(h, "Hf14C", GalacticHf14Teste.centro(h));
		// The current config is kept so the finally block can put it back.
		EvConfig antes = EvConfig.get();
		try {
			// fora de show, o comando passa
			h.m_277053_(cancelado(s, p, "invasaogalactica ir"), "fora de show o comando passa");
			// config antiga: a lista só traz os comandos de TP
			EvConfig.definir(new Gson().fromJson(
					"{\"ativo\":true,\"comandosBloqueados\":[\"spawn\",\"home\",\"tp\"]}", EvConfig.class));
			// The clock is pinned for the session, and fixar(null) in the finally block releases
			// it.
			EvRelogioServidor.fixar(System.currentTimeMillis());
			// um show de teste com o jogador na lista
			String e = EvAgenda.teste(s, 10.0, Set.of(p.m_20148_()));
			h.m_246336_(e.isEmpty(), "o teste do show não começou: " + e);
			// a invasão, os aliases e o status: tudo barrado
			for (String c : new String[]{ "invasaogalactica ir", "invasaog", "galactica status" })
				h.m_246336_(cancelado(s, p, c), "/" + c + " passou com a config antiga, em sessão de show");
			// a lista antiga continua a valer
			h.m_246336_(cancelado(s, p, "spawn"), "a lista antiga parou de valer");
			// fechado o teste do show, o comando volta a passar
			EvAgenda.cancelarTeste(s, p.m_20148_());
			h.m_277053_(cancelado(s, p, "invasaogalactica ir"), "o bloqueio ficou depois da sessão");
		} finally {
			// This runs again here so that a failure before the first call still closes the test
			// session.
			EvAgenda.cancelarTeste(s, p.m_20148_());
			EvRelogioServidor.fixar(null);
			EvConfig.definir(antes);
			GalacticHf14Teste.limpar(h);
		}
		h.m_177412_();
	}

	/** Põe o lugar do amanhecer nesta dimensão, com a área centrada no teste. */
	private static void noMapa(GameTestHelper h) {
		AmanhecerLugares.Teste t = new AmanhecerLugares.Teste();
		t.dimEvento = h.m_177100_().m_46472_().m_135782_().toString();
		t.areaCentro = GalacticHf14Teste.centro(h);
		// 64.0 is the radius checked around the centre, so a player placed at the centre is inside
		// the area.
		t.areaRaio = 64.0;
		AmanhecerLugares.teste = t;
	}

	/**
	 * Durante o show os comandos da invasão são barrados em todo alias;
	 * os outros passam.
	 */
	@GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p4e", timeoutTicks = 100)
	public static void p4_comandoBloqueadoNoAmanhecer(GameTestHelper h) {
		GalacticHf14Teste.preparar(h);
		MinecraftServer s = h.m_177100_().m_7654_();
		ServerPlayer p = GalacticHf14Teste.jogador(h, "Hf14A", GalacticHf14Teste.centro(h));
		try {
			noMapa(h);
			// agendado a uma hora: o comando passa
			etapa(h, "AGENDADO", AmanhecerServico.agora() + 3_600_000L);
			h.m_277053_(cancelado(s, p, "invasaogalactica"), "antes da convocação o comando passa");
			// na luta do guardião: barrado em todo alias
			etapa(h, "GUARDIAO1", AmanhecerServico.agora() - 60_000L);
			for (String c : new String[]{ "invasaogalactica ir", "invasaog", "galactica" })
				h.m_246336_(cancelado(s, p, c), "/" + c + " passou no show");
			// "spawn" is only blocked in p4d because that test's config lists it. Here it must
			// pass.
			h.m_277053_(cancelado(s, p, "spawn"), "outro comando não é desta frente");
		} finally {
			semShow(h);
			GalacticHf14Teste.limpar(h);
		}
		h.m_177412_();
	}

	/**
	 * Quem está no show não se teleporta para a invasão; sem show o
	 * teleporte vale.
	 */
	@GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p4f", timeoutTicks = 100)
	public static void p4_teleporteRecusaQuemEstaNoShow(GameTestHelper h) {
		GalacticHf14Teste.preparar(h);
		ServerPlayer p = GalacticHf14Teste.jogador(h, "Hf14T", GalacticHf14Teste.centro(h));
		try {
			semShow(h);
			String r = abre(h, "hf14_p4f");
			h.m_246336_(r.startsWith("OK"), r);
			h.m_246336_("OK".equals(GalacticService.teleportResult(p)), "sem show o teleporte vale");
			// o show chega, e o jogador está dentro dos 64 m
			noMapa(h);
			etapa(h, "GUARDIAO1", AmanhecerServico.agora() - 60_000L);
			String t = GalacticService.teleportResult(p);
			h.m_246336_("EVENT_BLOCKED".equals(t), "quem está no show não vai: " + t);
		} finally {
			semShow(h);
			GalacticHf14Teste.limpar(h);
		}
		h.m_177412_();
	}

	/**
	 * Com a chave "show" desligada, a invasão abre e teleporta mesmo
	 * durante o show.
	 */
	@GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p4g", timeoutTicks = 100)
	public static void p4_chaveDesligadaVoltaAoAntigo(GameTestHelper h) {
		GalacticHf14Teste.preparar(h);
		// The key is switched off before the show stage is set, so both the open and the teleport
		// see it off.
		GalacticHf14Teste.desligar("show");
		ServerPlayer p = GalacticHf14Teste.jogador(h, "Hf14O", GalacticHf14Teste.centro(h));
		try {
			noMapa(h);
			etapa(h, "GUARDIAO1", AmanhecerServico.agora() - 60_000L);
			String r = abre(h, "hf14_p4g");
			h.m_246336_(r.startsWith("OK"), "com a chave desligada abre: " + r);
			h.m_246336_("OK".equals(GalacticService.teleportResult(p)),
					"com a chave desligada o teleporte vale");
			GalacticService.stop("cancelled");
		} finally {
			semShow(h);
			GalacticHf14Teste.limpar(h);
		}
		h.m_177412_();
	}
}
