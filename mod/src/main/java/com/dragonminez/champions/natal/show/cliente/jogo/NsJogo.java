package com.dragonminez.champions.natal.show.cliente.jogo;

import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.colheita.cliente.AmHud;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.natal.show.comum.NsBalde;
import com.dragonminez.champions.natal.show.comum.NsLascas;
import com.dragonminez.client.util.KeyBinds;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Jogo interativo do show no cliente: le as teclas, envia acertos/espacos/
 * segura ao servidor e guarda o estado local do HUD e do som.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NsJogo {
	private NsJogo() {
	}

	/** Limite de apertos por segundo de cada tecla (um balde por tecla). */
	public static final double ATAQUES_POR_S = 4.0;
	public static final double ESPACOS_POR_S = 4.0;
	/** Apertos para encher a barrinha do gelo (100%). */
	public static final int GELO_APERTOS = 12;

	/**
	 * There is one bucket per key, shared by the micro-game, the main mechanics and (for space)
	 * QTE. The combined rate is capped at 4 per second.
	 */
	static NsBalde baldeAtaque = new NsBalde(ATAQUES_POR_S);
	static NsBalde baldeEspaco = new NsBalde(ESPACOS_POR_S);
	static boolean ataqueAntes;
	static boolean puloAntes;
	static boolean dentro; // dentro do circulo da fogueira
	static boolean segurando; // dentro do circulo E segurando a tecla de ki
	static String instancia = ""; // bloco@blocoMs
	static int geloApertos; // apertos de espaco no gelo nesta instancia
	static long ultimoSegura; // ultimo envio de segura (1/s)
	static double ultimaLascaT = -99.0; // clock p/ o flash de combo
	static boolean ultimaLascaOuro;
	static int lascasPegas; // contagem visivel (HUD)
	static long microUltimo; // status bar do micro (flash 600ms)

	/** true por 600ms depois que o jogador agiu no micro-jogo. */
	public static boolean microFazendo() {
		// Starts at 0, so this is false until the first micro action.
		return System.currentTimeMillis() - microUltimo < 600L;
	}

	/** fase nt.fase da onda (qual HUD/mecanica vale agora); null fora. */
	public static String fase() {
		return !AmCliente.ativo() || AmCliente.amanhecer() || !"jogo".equals(AmCliente.modo())
				? null : AmCliente.estadoTexto("nt.fase");
	}

	/** mecanica atual (nt.mecanica); null fora do jogo. */
	public static String mecanica() {
		return !AmCliente.ativo() || AmCliente.amanhecer() || !"jogo".equals(AmCliente.modo())
				? null : AmCliente.estadoTexto("nt.mecanica");
	}

	/** progresso (0-1) da status bar do gelo: cada espaco enche
	 * 1/{@link #GELO_APERTOS}. */
	public static double geloProprio() {
		// Capped at 1. For example, 18 presses still gives 1.0.
		return Math.min(1.0, geloApertos / (double) GELO_APERTOS);
	}

	/** jogador dentro do circulo da fogueira neste tick. */
	public static boolean dentroDoCirculo() {
		return dentro;
	}

	/** segurando o ki DENTRO do circulo da fogueira (a tecla real de charge). */
	public static boolean segurando() {
		return segurando;
	}

	/** T da ultima lasca minha (-99 = nunca). */
	public static double ultimaLascaT() {
		return ultimaLascaT;
	}

	public static boolean ultimaLascaOuro() {
		return ultimaLascaOuro;
	}

	public static int lascasPegas() {
		return lascasPegas;
	}

	/** posicao (x, y, z) + raio atuais do circulo da fogueira (estado anc/raio). */
	public static double[] circulo() {
		// These defaults are used when the state has no valid fogueira entry or reading it throws.
		String anc = "alt_circulo_fogueira";
		double raio = 12.0;
		try {
			JsonObject e = com.dragonminez.champions.natal.show.cliente.NatalShowCliente.estadoCru();
			if (e.has("fogueira") && e.get("fogueira").isJsonObject()) {
				JsonObject f = e.getAsJsonObject("fogueira");
				if (f.has("anc") && f.get("anc").isJsonPrimitive()) anc = f.get("anc").getAsString();
				if (f.has("raio") && f.get("raio").isJsonPrimitive()) raio = f.get("raio").getAsDouble();
			}
		} catch (RuntimeException ignored) {
		}
		Vec3 c = AmCliente.mundo(AmCliente.ancora(anc));
		// Layout is {x, y, z, raio}.
		return new double[]{c.f_82479_, c.f_82480_, c.f_82481_, raio};
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent ev) {
		// Runs only at the END phase, so each client tick is processed once.
		if (ev.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		// estado fisico das teclas; so conta sem GUI aberta.
		boolean ataque = mc.f_91066_ != null && mc.f_91066_.f_92096_.m_90857_() && mc.f_91080_ == null;
		boolean pulo = mc.f_91066_ != null && mc.f_91066_.f_92089_.m_90857_() && mc.f_91080_ == null;
		// Edge detection: a press counts only on the tick the key goes down. The previous state is
		// stored before the early return, so a key already held when the game starts does not
		// count as a press.
		boolean atq = ataque && !ataqueAntes; // desce = 1 ataque
		boolean lct = pulo && !puloAntes; // desce = 1 espaco
		ataqueAntes = ataque;
		puloAntes = pulo;
		if (mc.f_91074_ == null || !AmCliente.ativo() || AmCliente.amanhecer()) {
			zerar();
			return;
		}
		String chaveBloco = AmCliente.bloco() + "@" + AmCliente.blocoMs();
		// When the block key changes, the per-instance counters and lascas reset. The buckets and
		// ultimoSegura carry over.
		if (!chaveBloco.equals(instancia)) {
			instancia = chaveBloco;
			geloApertos = 0;
			lascasPegas = 0;
			ultimaLascaT = -99.0;
			NsLascas.limpar();
		}
		String mec = mecanica();
		// Both flags are cleared every tick, so they read false on any tick where the fogueira
		// branch does not run.
		dentro = false;
		segurando = false;
		long agora = System.currentTimeMillis();
		String bloco = AmCliente.bloco();
		// micro-jogo (evento nt_micro): pode consumir o ataque e/ou o pulo.
		int mtecla = micro(mc, agora, bloco, atq, lct);
		if ((mtecla & 1) != 0) atq = false; // tecla consumida pelo micro nao conta de novo
		if ((mtecla & 2) != 0) lct = false;
		String fase = fase();
		if (mec == null && fase == null) return;
		// tipo do ataque pela mecanica e pela fase atuais
		String arma = com.dragonminez.champions.natal.show.comum.NsFases.tipoDoAtaque(
				com.dragonminez.champions.natal.show.cliente.hud.NsHudCalc.acertoDe(mec), fase);
		// ataque de cristal so conta mirando algum cristal ativo
		if ("cristal".equals(arma) && atq && !mirandoCristal(mc)) arma = null;
		// If the bucket refuses, the press is dropped silently and nothing is queued for later.
		if (arma != null && atq && baldeAtaque.gastar(agora))
			com.dragonminez.champions.natal.show.cliente.NatalShowCliente.acerto(arma);
		if ("gelo".equals(mec) && lct && baldeEspaco.gastar(agora)) {
			geloApertos++;
			com.dragonminez.champions.natal.show.cliente.NatalShowCliente.espaco(bloco);
			// tic da barra: o pitch sobe conforme enche
			com.dragonminez.champions.colheita.cliente.AmSom.agora(
					"dragonminez:amanhecer_geada_trinca", 0.6f,
					0.9f + 0.5f * (float) geloProprio());
		}
		if ("fogueira".equals(mec) || "fogueira".equals(fase)) {
			double[] c = circulo();
			double dx = mc.f_91074_.m_20185_() - c[0];
			double dz = mc.f_91074_.m_20189_() - c[2];
			// Horizontal distance is checked against the radius. Height only needs to be within 12
			// blocks of the anchor.
			dentro = dx * dx + dz * dz <= c[3] * c[3]
					&& Math.abs(mc.f_91074_.m_20186_() - c[1]) < 12.0;
			// "segurando" = a tecla de ki FISICA. Envio: 1/s enquanto dentro.
			boolean tecla;
			// Any runtime or linkage failure while reading the ki key counts as not held.
			try {
				tecla = KeyBinds.isPhysicallyDown(KeyBinds.KI_CHARGE)
						&& mc.f_91080_ == null;
			} catch (RuntimeException | LinkageError e) {
				tecla = false;
			}
			segurando = dentro && tecla;
			// ultimoSegura is shared with the micro "segura" action, so the two together send at
			// most one segura per second.
			if (segurando && agora - ultimoSegura >= 1000L) {
				ultimoSegura = agora;
				com.dragonminez.champions.natal.show.cliente.NatalShowCliente.segura(bloco);
				if ("fogueira".equals(fase))
					com.dragonminez.champions.natal.show.cliente.NatalShowCliente.acerto("fogueira");
			}
		}
		// lascas da prova: contato por (x,z) relativo a ponte_coroa no show
		if ("prova".equals(mec)) lascas(mc, AmCliente.tBloco());
	}

	/** micro-jogo: segue o ultimo evento nt_micro ativo. {@code segura} envia
	 * 1/s enquanto a tecla de ki esta presa; {@code espaco} e {@code acerto}
	 * consomem a tecla de pulo/ataque.
	 * Retorna bits: 1 = ataque consumido, 2 = pulo consumido. */
	static int micro(Minecraft mc, long agora, String bloco, boolean atq, boolean lct) {
		if (!NsChaves.ligado("micro")) return 0;
		java.util.List<AmCliente.EvAtivo> evs = AmCliente.eventos("nt_micro", 0.0);
		if (evs.isEmpty()) return 0;
		// Only the most recent active event decides the action.
		switch (evs.get(evs.size() - 1).e().str("acao", "")) {
			case "segura" -> { // igual a fogueira: 1/s enquanto a tecla esta presa
				boolean t;
				try {
					t = KeyBinds.isPhysicallyDown(KeyBinds.KI_CHARGE)
							&& mc.f_91080_ == null;
				} catch (RuntimeException | LinkageError e) {
					t = false;
				}
				if (t) {
					microUltimo = agora; // flash 600ms na status bar
					if (agora - ultimoSegura >= 1000L) {
						ultimoSegura = agora;
						com.dragonminez.champions.natal.show.cliente.NatalShowCliente
								.segura(bloco);
					}
				}
				return 0;
			}
			case "espaco" -> { // CONSOME: 1 pulo = 1 aperto contado
				if (lct && baldeEspaco.gastar(agora)) {
					microUltimo = agora;
					com.dragonminez.champions.natal.show.cliente.NatalShowCliente
							.espaco(bloco);
				}
				// The press is reported as consumed even when the bucket refused it, so a
				// rate-limited jump is not passed on to the gelo mechanic.
				return lct ? 2 : 0;
			}
			case "acerto" -> { // CONSOME: 1 clique = 1 golpe
				if (atq && baldeAtaque.gastar(agora)) {
					microUltimo = agora;
					com.dragonminez.champions.natal.show.cliente.NatalShowCliente
							.acerto("micro");
				}
				// Same as espaco: a refused click is still consumed.
				return atq ? 1 : 0;
			}
			default -> {
				return 0;
			}
		}
	}

	/** o olhar mira algum cristal ativo do bloco (NsFases.miraCristal)? */
	static boolean mirandoCristal(Minecraft mc) {
		Vec3 o = mc.f_91074_.m_146892_();
		Vec3 d = mc.f_91074_.m_20154_();
		for (AmCliente.EvAtivo ev : AmCliente.eventos("nt_cristal", 0.0)) {
			Vec3 p = AmCliente.posMundo(ev.e(), "pos");
			if (p != null && com.dragonminez.champions.natal.show.comum.NsFases.miraCristal(
					o.f_82479_, o.f_82480_, o.f_82481_, d.f_82479_, d.f_82480_, d.f_82481_,
					p.f_82479_, p.f_82480_, p.f_82481_,
					3.8, 6.0, 0.906)) return true;
		}
		return false;
	}

	/** pega as lascas vivas que o jogador encostou (plano do show). */
	static void lascas(Minecraft mc, double t) {
		double[] jog = AmCliente.show(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(),
				mc.f_91074_.m_20189_());
		double[] coroa = AmCliente.ancora("ponte_coroa");
		double rx = jog[0] - coroa[0];
		double ry = jog[1] - coroa[1];
		double rz = jog[2] - coroa[2];
		// fora da ponte nao pega lasca
		if (Math.abs(ry) > 3.0 || Math.abs(rx) > 10.5 || rz < -34.0 || rz > 17.0) return;
		for (NsLascas.Lasca l : NsLascas.vivas(AmCliente.blocoMs(), t, NsProva.plano())) {
			double dx = rx - l.x();
			double dz = rz - l.z();
			// Pickup radius is 1.6, compared squared (2.56) to avoid a square root.
			if (dx * dx + dz * dz > 1.6 * 1.6) continue;
			// The lasca is marked before counting, so each id counts once even if the player stays
			// on it.
			if (NsLascas.pega(l.id())) continue;
			NsLascas.pegar(l.id());
			lascasPegas++;
			ultimaLascaT = t;
			ultimaLascaOuro = l.ouro();
			// animacao e som saem na hora; o acerto vai ao servidor
			NsLascas.pegou(l.x(), l.z(), t, l.ouro());
			com.dragonminez.champions.natal.show.cliente.NatalShowCliente
					.acerto(l.ouro() ? "lasca_ouro" : "lasca");
			com.dragonminez.champions.colheita.cliente.AmSom.agora(
					"dragonminez:amanhecer_geada_brilho", l.ouro() ? 1.0f : 0.6f,
					l.ouro() ? 1.7f : 1.25f);
		}
	}

	static void zerar() {
		// Returns early once reset, so the no-game path does not clear NsLascas and NsProva on
		// every tick.
		if (instancia.isEmpty()) return;
		instancia = "";
		geloApertos = 0;
		lascasPegas = 0;
		ultimaLascaT = -99.0;
		dentro = false;
		segurando = false;
		microUltimo = 0L;
		NsLascas.limpar();
		NsProva.limpar();
	}

	/** aperto de QTE: ignorado no gelo; passa pelo balde de espaco. Na fase
	 * "esquiva" vira acerto de esquiva, senao um espaco do bloco. */
	static void qte(com.dragonminez.champions.colheita.amanhecer.AmShow.Evento ev, int n) {
		// In gelo the QTE press returns before touching the bucket, so it uses up no space token.
		if ("gelo".equals(mecanica())) return;
		long agora = System.currentTimeMillis();
		if (!baldeEspaco.gastar(agora)) return;
		if ("esquiva".equals(fase()))
			com.dragonminez.champions.natal.show.cliente.NatalShowCliente
					.acerto("esquiva");
		else com.dragonminez.champions.natal.show.cliente.NatalShowCliente
				.espaco(AmCliente.bloco());
	}

	/** Registra o aperto de QTE do AmHud no setup do cliente. */
	@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Setup {
		private Setup() {
		}

		@SubscribeEvent
		public static void setupNsJogo(FMLClientSetupEvent ev) {
			// The hook is set only at client setup. Until then, QTE_APERTO does not point to qte.
			AmHud.QTE_APERTO = NsJogo::qte;
		}
	}
}
