/*
 * Draws the client-side world effects of the Executor boss and keeps the state they need between
 * frames. On client setup it registers an instance as a MundoFxRender extra, routes channel-3 boss
 * messages to aoFx and hooks limpar to the boss clear event. aoFx parses each message into an Fx
 * record and then does one of three things: stores it in ATIVOS, replaces or removes earlier
 * records of the same kind, or updates the static fall and mask state. Each frame, desenhar finds
 * the live Executor entity in the current level and poses its body. It then draws the arrival
 * rift, the teleport streaks, the falling ring and each stored effect, dropping records once they
 * are past their time.
 */
package com.dragonminez.champions.bosses.executor.cliente;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxCliente;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.executor.ExecutorCoreo;
import com.dragonminez.champions.bosses.executor.ExecutorQueda;
import com.dragonminez.champions.bosses.executor.ExecutorVazioEntity;
import com.dragonminez.champions.bosses.executor.anim.CenaPonte;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bossfight.client.BossQuadro;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registered on the mod event bus for the client only, so subida runs during client setup.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ExecutorFx implements MundoFxRender.Extra {

	/**
	 * RGB triples read by index 0 to 2 in the draw calls, used as the main glow, bright core and
	 * dark veil colours.
	 */
	static final double[] VAZ = FxMat.hexL(0xA78BFF), CLARO = FxMat.hexL(0xE2DAFF), FUNDO = FxMat.hexL(0x07050F);

	/**
	 * Scale passed with model coordinates to ExecutorCorpoCliente.ponto: three sixteenths of a
	 * block per unit.
	 */
	static final double PX = 3.0 / 16.0;

	/**
	 * One received effect: the packet's kind, position, radius, strength and timing, plus its
	 * extra string split on ';' into positional fields that num and txt read.
	 */
	static final class Fx {
		final String tipo;
		final String extra;
		final double x, y, z;
		final float raio, forca;
		final long ini, dur;
		final String[] partes;

		Fx(BossFxVisao v, long ini) {
			this.tipo = v.fx;
			this.extra = v.extra == null ? "" : v.extra;
			this.x = v.x;
			this.y = v.y;
			this.z = v.z;
			this.raio = v.raio;
			this.forca = v.forca;
			this.ini = ini;
			// A negative duration becomes 0, which u treats as timeless.
			this.dur = Math.max(0, v.duracaoMs);
			// An empty extra splits into one empty part, so num(0, d) falls back to d and txt(0)
			// is empty.
			this.partes = extra.split(";");
		}

		/**
		 * Fraction of the duration elapsed, not clamped: ini 1000, dur 2000 and agora 2500 give
		 * 0.75, and the value keeps growing past 1, which desenhar uses to expire records at 1.25.
		 * A zero duration fixes it at 0.5.
		 */
		double u(long agora) {
			return dur <= 0 ? 0.5 : (double) (agora - ini) / dur;
		}

		/**
		 * Radius of the ring this one replaced, captured by aoFx. The value -1 means there was
		 * none, so raioAgora returns raio at once and cerco fades the ring in.
		 */
		double raioAntes = -1;

		/**
		 * Parses field i as a double and returns def when the field is absent or not a number.
		 * With extra "2;voo;0.1", num(0, -1) is 2 and num(5, 7) is 7.
		 */
		double num(int i, double def) {
			if (i >= partes.length) {
				return def;
			}
			try {
				return Double.parseDouble(partes[i].trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/**
		 * Trimmed field i, or empty when the field is absent.
		 */
		String txt(int i) {
			return i < partes.length ? partes[i].trim() : "";
		}

		/**
		 * Radius blended from raioAntes toward raio over the first 800 ms after ini, so a
		 * replacing ring grows or shrinks from the old size instead of jumping.
		 */
		double raioAgora(long agora) {
			double t = FxMat.su(FxMat.sat((agora - ini) / 800.0));
			return raioAntes < 0 ? raio : FxMat.lerp(raioAntes, raio, t);
		}
	}

	/**
	 * Stored effects in arrival order. The copy-on-write list lets aoFx add and remove while
	 * desenhar iterates, and lets desenhar remove inside its own for-each, since each iterator
	 * walks a snapshot.
	 */
	private static final List<Fx> ATIVOS = new CopyOnWriteArrayList<>();
	/**
	 * Mask state set from executor_mascara messages: lascas is held in 0 to 3, and mascaraPartida
	 * is true when the extra contains "quebrada".
	 */
	static volatile int lascas;
	static volatile boolean mascaraPartida;
	static final boolean[] FORA = new boolean[3];

	/**
	 * Start time and length of the current fall in agora() milliseconds; a quedaIni of -1 means no
	 * fall is running.
	 */
	static volatile long quedaIni = -1, quedaDur;

	/**
	 * enqueueWork defers the registration so it runs on the main thread rather than on the
	 * parallel setup thread.
	 */
	@SubscribeEvent
	public static void subida(FMLClientSetupEvent event) {
		event.enqueueWork(() -> {
			MundoFxRender.extra(new ExecutorFx());
			BossesCliente.aoReceber(3, ExecutorFx::aoFx);
			BossesCliente.aoLimpar(ExecutorFx::limpar);
		});
	}

	static long agora() {
		return MundoFxCliente.agoraMs();
	}

	/**
	 * Handles one channel-3 message. The cheap substring test skips JSON parsing for messages that
	 * cannot be Executor effects. Unparsable or non-executor messages are dropped. Cases that
	 * return only change state; the other cases leave the switch and append the new record.
	 */
	static void aoFx(String json) {
		if (json == null || !json.contains("executor_")) {
			return;
		}
		BossFxVisao v = ler(json);
		if (v == null || v.fx == null || !v.fx.startsWith("executor_")) {
			return;
		}
		Fx f = new Fx(v, agora());
		switch (v.fx) {
			case "executor_lamina" -> {
				// Blade index from field 0. Anything outside 0 to 2, including a missing field
				// read as -1, is ignored.
				int idx = (int) f.num(0, -1);
				if (idx < 0 || idx > 2) {
					return;
				}

				// Keeps at most one record per blade, then forwards the new state to
				// ExecutorLaminas.
				ATIVOS.removeIf(o -> o.tipo.equals("executor_lamina") && (int) o.num(0, -1) == idx);
				String en = f.txt(1);
				ExecutorLaminas.aoEstado(idx, en, f.x, f.y, f.z, f.dur);

				// Orbiting blades are not stored, so laminaSolta finds no record for that index
				// and returns null.
				if (en.equals("orbita")) {
					return;
				}
			}

			// Only the newest sentence is kept; executor_sentenca_fim removes it when its field-0
			// key matches.
			case "executor_sentenca" ->
					ATIVOS.removeIf(o -> o.tipo.equals("executor_sentenca"));
			case "executor_sentenca_fim" -> {
				ATIVOS.removeIf(o -> o.tipo.equals("executor_sentenca") && o.txt(0).equals(f.txt(0)));
				return;
			}
			case "executor_cerco" -> {
				// Captures the outgoing ring's radius at the new ring's start time so raioAgora
				// can blend from it. With several old rings, the last one in the list wins.
				for (Fx o : ATIVOS)
					if (o.tipo.equals("executor_cerco")) {
						f.raioAntes = o.raioAgora(f.ini);
					}
				ATIVOS.removeIf(o -> o.tipo.equals("executor_cerco"));
			}
			case "executor_cerco_fim" -> {
				ATIVOS.removeIf(o -> o.tipo.equals("executor_cerco"));
				return;
			}
			// One wheel at a time.
			case "executor_roda" ->
					ATIVOS.removeIf(o -> o.tipo.equals(v.fx));
			// Stains are keyed by field 0, so several can coexist while a repeated key replaces
			// its predecessor.
			case "executor_mancha" ->
					ATIVOS.removeIf(o -> o.tipo.equals("executor_mancha") && o.txt(0).equals(f.txt(0)));
			case "executor_mancha_fim" -> {
				ATIVOS.removeIf(o -> o.tipo.equals("executor_mancha") && o.txt(0).equals(f.txt(0)));
				return;
			}

			// The fall is kept in statics rather than in ATIVOS. A duration below 1 ms becomes 1,
			// so the stored length is never zero.
			case "executor_queda" -> {
				quedaIni = f.ini;
				quedaDur = Math.max(1, f.dur);
				return;
			}
			case "executor_mascara" -> {
				// Strength is rounded and held to 0..3; for example, forca 2.6 gives 3 and -1
				// gives 0.
				lascas = Math.max(0, Math.min(3, Math.round(v.forca)));
				mascaraPartida = f.extra.contains("quebrada");
				return;
			}
			// Threads leave ATIVOS only here, keyed by field 0, or through limpar.
			case "executor_fio_fim" -> {
				ATIVOS.removeIf(o -> o.tipo.equals("executor_fio") && o.txt(0).equals(f.txt(0)));
				return;
			}
			// Other executor kinds, such as talho, ceu and fio, are stored as they are.
			default -> {
			}
		}
		ATIVOS.add(f);
	}

	/**
	 * Parse failures from BossesRede.ler become null so aoFx can drop the message.
	 */
	private static BossFxVisao ler(String s) {
		try {
			return BossesRede.ler(s, BossFxVisao.class);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Loose-blade pose for blade idx. It holds the position, fields 2 to 4 of the extra (defaults
	 * 0, 1, 0), a flight value from FxMat.sat of u when the state is "voo" and 1 otherwise, and a
	 * flight flag of 1 or 0. Returns null when the blade is orbiting or has no record.
	 */
	public static double[] laminaSolta(int idx, long agora) {
		for (Fx f : ATIVOS) {
			if (!f.tipo.equals("executor_lamina") || (int) f.num(0, -1) != idx) {
				continue;
			}
			String en = f.txt(1);
			if (en.equals("orbita")) {
				return null;
			}
			boolean voo = en.equals("voo");

			return new double[]{f.x, f.y, f.z, f.num(2, 0), f.num(3, 1), f.num(4, 0),
					voo ? FxMat.sat(f.u(agora)) : 1, voo ? 1 : 0};
		}
		return null;
	}

	/**
	 * First Executor entity in the client list whose m_213877_ is false and whose m_9236_ is the
	 * client's current level. Returns null with no level or no match.
	 */
	static ExecutorVazioEntity corpoVivo() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) {
			return null;
		}
		for (ExecutorVazioEntity e : ExecutorVazioEntity.vivosNoCliente()) {
			if (!e.m_213877_() && e.m_9236_() == mc.f_91073_) {
				return e;
			}
		}
		return null;
	}

	/**
	 * True while the live Executor's arrival is playing, signalled by chegadaT not being NaN. As
	 * in desenhar, the body is posed with the current partial tick before chegadaT is read.
	 */
	static boolean chegando() {
		ExecutorVazioEntity ex = corpoVivo();
		if (ex == null) {
			return false;
		}
		ExecutorCorpoCliente c = ExecutorCorpoCliente.de(ex);
		c.quadro(ex, Minecraft.m_91087_().m_91296_());
		return !Double.isNaN(c.chegadaT());
	}

	/**
	 * Resets every stored effect and static value, including the blade state held by
	 * ExecutorLaminas. Called on the boss clear event, when no level is loaded, and when stale
	 * records have run out.
	 */
	static void limpar() {
		ATIVOS.clear();
		lascas = 0;
		mascaraPartida = false;
		FORA[0] = FORA[1] = FORA[2] = false;
		quedaIni = -1;
		quedaDur = 0;
		ExecutorLaminas.limpar();
	}

	/**
	 * Fall progress from ExecutorQueda, or -1 when no fall is running. quedaIni is read once into
	 * a local so a concurrent reset cannot change it between the test and the call.
	 */
	public static double quedaU(long agora) {
		long ini = quedaIni;
		return ini < 0 ? -1 :
				ExecutorQueda.progresso(ini, quedaDur, agora);
	}

	/**
	 * Reports activity only while the boss client is active and there is something to draw: a
	 * stored effect, a running fall or a live Executor.
	 */
	@Override
	public boolean ativo(String dim) {
		return BossesCliente.ativo() && (!ATIVOS.isEmpty() || quedaIni >= 0
				|| !ExecutorVazioEntity.vivosNoCliente().isEmpty());
	}

	/**
	 * Brush of the frame being drawn, set at the top of desenhar. Every helper below draws through
	 * it, so they must run only inside desenhar.
	 */
	private PincelFx P;
	/**
	 * Frame time in seconds within the current hour; it drives flicker, pulses and rotation.
	 */
	private double tv;

	/**
	 * The lens outline has 24 segments, and so 25 rows of points.
	 */
	private static final int LENTE_N = 24;

	/**
	 * Per-frame drawing, in a fixed order: teleport streaks, arrival, fall, then each stored
	 * record.
	 */
	@Override
	public void desenhar(PincelFx p, String dimQualquer, long agora, float pt) {
		this.P = p;
		Minecraft mc = Minecraft.m_91087_();

		// Without a level nothing can be drawn, and any stale state is dropped.
		if (mc.f_91073_ == null) {
			limpar();

			return;
		}

		// Same search as corpoVivo, written inline so the found entity and its posed body are
		// reused below.
		ExecutorVazioEntity ex = null;
		for (ExecutorVazioEntity e : ExecutorVazioEntity.vivosNoCliente()) {
			if (!e.m_213877_() && e.m_9236_() == mc.f_91073_) {
				ex = e;
				break;
			}
		}
		ExecutorCorpoCliente co = ex == null ? null : ExecutorCorpoCliente.de(ex);
		if (co != null) {
			co.quadro(ex, pt);
		}
		// rasgando marks an arrival in progress, which is still drawn while CenaPonte hides the
		// boss.
		boolean rasgando = co != null && !Double.isNaN(co.chegadaT());

		if (CenaPonte.bossOculto() && !rasgando) {
			return;
		}

		// With the boss gone, everything is cleared once every stored record has run more than 2 s
		// beyond its duration. A record with dur 0 qualifies 2 s after ini.
		if (ex == null && !ATIVOS.isEmpty() && ATIVOS.stream().allMatch(o -> agora - o.ini > o.dur + 2000)) {
			limpar();
			return;
		}
		long agia = agora();

		// Taking the time modulo one hour keeps tv small, so sin arguments stay precise; agia
		// 3,601,500 gives a tv of 1.5.
		tv = agia % 3_600_000L / 1000.0;

		// nev is the strongest sky pulse: sin(pi*u) over each executor_ceu record's lifetime,
		// peaking at 1 at mid-life. It feeds talho's width and alpha.
		double nev = 0.0;
		for (Fx f : ATIVOS) {
			if (f.tipo.equals("executor_ceu")) {
				double u = f.u(agia);
				if (u >= 0 && u <= 1) {
					nev = Math.max(nev, Math.sin(Math.PI * u));
				}
			}
		}

		// Anchor points on the body model in PX-scaled units. laminaMao feeds the blade and fio
		// threads, and pePeito is where the sentence thread starts.
		double[] laminaMao = ex == null ? null : ponto(ex, pt, 0, 80, -6);
		double[] pePeito = ex == null ? null : ponto(ex, pt, 0, 106, -13);

		// Teleport streaks are handled whenever a body exists; passo itself checks their timing.
		if (ex != null) {
			passo(ExecutorCorpoCliente.de(ex));
		}

		if (rasgando) {
			chegada(co);
		}

		// When the fall is not visible, its state is reset once it has finished, or once the
		// Executor is gone after the fall started.
		double quedaU = quedaU(agia);
		if (ExecutorQueda.visivel(BossesCliente.ativo(), ex != null, quedaU)) {
			queda(ex, pt, quedaU);
		}

		else if (quedaU >= 1 || (quedaU >= 0 && ex == null)) {
			quedaIni = -1;
			quedaDur = 0;
		}

		// Records past 1.25 of their duration are removed here, except fio threads, which last
		// until executor_fio_fim or limpar.
		for (Fx f : ATIVOS) {
			double u = f.u(agia);

			if (f.dur > 0 && u > 1.25 && !f.tipo.equals("executor_fio")) {
				ATIVOS.remove(f);
				continue;
			}
			switch (f.tipo) {
				case "executor_talho" -> talho(f, u, nev);
				case "executor_lamina" -> lamina(f, u, laminaMao);
				case "executor_sentenca" -> sentenca(f, agia, pePeito, mc);
				case "executor_cerco" -> cerco(f, agia);
				case "executor_mancha" -> mancha(f, u);
				case "executor_roda" -> roda(f, u, ex, pt);
				case "executor_fio" -> fioApagado(f, laminaMao, mc);
				default -> {
				}
			}
		}

	}

	/**
	 * Poses the body at partial tick pt, then maps model point (fx, fy, fz) through
	 * ExecutorCorpoCliente.ponto with scale PX into a new array.
	 */
	static double[] ponto(ExecutorVazioEntity e, float pt, double fx, double fy, double fz) {
		ExecutorCorpoCliente c = ExecutorCorpoCliente.de(e);
		c.quadro(e, pt);
		double[] o = new double[3];
		c.ponto(fx, fy, fz, PX, o);
		return o;
	}

	/**
	 * Teleport streaks timed in BossQuadro seconds. For 0.45 s after the body vanished, a fading
	 * column h = 23 high marks the old spot. For 0.5 s after it reappeared, a flash column and a
	 * widening floor ring mark the new spot.
	 */
	private void passo(ExecutorCorpoCliente c) {

		double tm = BossQuadro.segundos();
		double h = 23.0;

		double dSai = tm - c.sumiuQuando();
		double dEnt = tm - c.surgiuQuando();
		double[] velho = c.sumiuEm();
		double[] novo = c.surgiuEm();

		if (dSai >= 0 && dSai < 0.45) {
			double f = 1.0 - FxMat.ss(0.05, 0.45, dSai);
			risco(new double[]{velho[0], velho[1], velho[2]},
					new double[]{velho[0], velho[1] + h * (1.0 - 0.6 * FxMat.ss(0, 0.45, dSai)), velho[2]},
					0.16 + 0.2 * f, 0.9 * f, CLARO);
		}
		if (dEnt >= 0 && dEnt < 0.5) {
			double flash = FxMat.ss(0, 0.06, dEnt) * (1.0 - FxMat.ss(0.12, 0.5, dEnt));
			risco(new double[]{novo[0], novo[1], novo[2]}, new double[]{novo[0], novo[1] + h, novo[2]},
					0.14 + 0.3 * flash, 0.95 * flash, CLARO);
			anel(novo[0], novo[1] + 0.15, novo[2], EX, EZ, 1.2 + 9.0 * FxMat.eout(FxMat.sat(dEnt / 0.5)),
					0.22, 0.7 * (1.0 - FxMat.sat(dEnt / 0.5)), VAZ, 64);

			// Joins the old and new positions at height 9 only when the reappearance came less
			// than 1.5 s after the vanish, since dSai - dEnt equals that gap.
			if (dSai >= 0 && dSai - dEnt < 1.5) {
				risco(new double[]{velho[0], velho[1] + 9, velho[2]}, new double[]{novo[0], novo[1] + 9, novo[2]},
						0.10, 0.55 * (1.0 - FxMat.ss(0, 0.3, dEnt)), VAZ);
			}
		}
	}

	/**
	 * Index list that malhaSolida uses over lenteMalha. Segment i uses vertices 2i to 2i+3, so i =
	 * 0 gives triangles 0,1,2 and 1,3,2.
	 */
	private static final int[] LENTE_TRI = new int[LENTE_N * 6];
	static {
		// two triangles per segment of the lens strip
		for (int i = 0; i < LENTE_N; i++) {
			int b = i * 2, t = i * 6;
			LENTE_TRI[t] = b;
			LENTE_TRI[t + 1] = b + 1;
			LENTE_TRI[t + 2] = b + 2;
			LENTE_TRI[t + 3] = b + 1;
			LENTE_TRI[t + 4] = b + 3;
			LENTE_TRI[t + 5] = b + 2;
		}
	}

	/**
	 * Rows of edge points, with the left point at the even index and the right at the odd one,
	 * matching LENTE_TRI. lenteBorda holds the same kind of points ordered as one loop: up the
	 * left edge, then down the right.
	 */
	private final double[][] lenteMalha = new double[(LENTE_N + 1) * 2][3];
	private final double[][] lenteBorda = new double[(LENTE_N + 1) * 2][3];
	/**
	 * The back copy of the lens sits LENTE_FUNDO blocks behind the front one and is
	 * LENTE_FUNDO_ESCALA times larger; LENTE_BASE lowers the whole lens relative to the body.
	 */
	private static final double LENTE_FUNDO = 7.2;

	private static final double LENTE_FUNDO_ESCALA = 1.25;

	private static final double LENTE_BASE = -2.5;

	/**
	 * Scratch buffers reused each frame for the veil spine, its widths and an eye position.
	 */
	private final double[][] veuPts = new double[LENTE_N + 1][3];
	private final double[] veuLarg = new double[LENTE_N + 1];
	private static final double[] OLHO = new double[3];

	static final double[] OUTRO_LADO = FxMat.hexL(0x231646);

	private static final double[] EX = {1, 0, 0}, EZ = {0, 0, 1};

	/**
	 * Arrival rift. The strengths lente and risco come from ExecutorCoreo for arrival time ct. The
	 * lens stands 3 blocks behind the body along its yaw, with (cyw, syw) as the sideways axis and
	 * (fx2, fz2) as forward. Drawing order: ground lines, blade beams, eye glows, then either a
	 * thin slit or the full lens.
	 */
	private void chegada(ExecutorCorpoCliente c) {

		double ct = c.chegadaT();
		double lente = ExecutorCoreo.chegadaLente(ct);
		double risco = ExecutorCoreo.chegadaRisco(ct);
		double rad = Math.toRadians(c.yaw());
		double cyw = Math.cos(rad), syw = Math.sin(rad);
		double fx2 = -Math.sin(rad), fz2 = Math.cos(rad);

		double LENTE_ALTURA = 27.0;
		double LENTE_RAIO = 6.5 * lente;
		double cx = c.x() + fx2 * -3.0;
		double cy = c.y() + LENTE_BASE;
		double cz = c.z() + fz2 * -3.0;

		// A line joins each pair of neighbouring blades (0-1, 1-2 and 2-0) once both are planted.
		// It fades in over 0.25 s after the later of their two plant times.
		for (int i = 0; i < 3; i++) {
			ExecutorLaminas.Solta a = ExecutorLaminas.atual(i);
			ExecutorLaminas.Solta b = ExecutorLaminas.atual((i + 1) % 3);
			if (a == null || b == null || !a.estado.equals("cravada") || !b.estado.equals("cravada")) {
				continue;
			}
			double seg = FxMat.ss(0, 0.25, ct - Math.max(ExecutorCoreo.CHEGADA_CRAVA_S[i],
					ExecutorCoreo.CHEGADA_CRAVA_S[(i + 1) % 3]));
			risco(new double[]{a.pos[0], c.y() + 0.25, a.pos[2]},
					new double[]{b.pos[0], c.y() + 0.25, b.pos[2]}, 0.07, 0.55 * seg, VAZ);
		}

		for (int i = 0; i < 3; i++) {
			ExecutorLaminas.Solta s = ExecutorLaminas.atual(i);
			if (s == null) {
				continue;
			}
			// Planted or falling blades glow fully, returning ones at half strength, and any other
			// state not at all.
			double k = s.estado.equals("cravada") || s.estado.equals("cai") ? 1.0
					: s.estado.equals("volta") ? 0.5 : 0.0;
			if (k <= 0) {
				continue;
			}
			double[] pos = s.pos, dir = s.dir;
			double brilho = 0.85 + 0.15 * Math.sin(tv * 5.0 + i * 2.1);

			// The beam runs from 11.04 blocks ahead of the blade along dir to 4.7 blocks behind
			// it, sampled at 11 points; the sin envelopes taper both ends.
			double[] a = {pos[0] + dir[0] * 12.0 * 0.92, pos[1] + dir[1] * 12.0 * 0.92, pos[2] + dir[2] * 12.0 * 0.92};
			double[] b = {pos[0] - dir[0] * 4.7, pos[1] - dir[1] * 4.7, pos[2] - dir[2] * 4.7};
			int STEPS = 10;
			double[][] polyL = new double[STEPS + 1][];
			for (int z = 0; z <= STEPS; z++) {
				double t = z / (double) STEPS;
				polyL[z] = new double[]{FxMat.lerp(a[0], b[0], t), FxMat.lerp(a[1], b[1], t),
						FxMat.lerp(a[2], b[2], t)};
			}
			P.glow(polyL, STEPS + 1, t -> 3.4,
					t -> 0.42 * k * brilho * Math.sin(Math.PI * (0.08 + 0.84 * t / STEPS)), VAZ[0], VAZ[1], VAZ[2], false);
			P.nucleo(polyL, STEPS + 1, t -> 0.14,
					t -> 0.80 * k * Math.sin(Math.PI * (0.05 + 0.90 * t / STEPS)), CLARO[0], CLARO[1], CLARO[2], false, false);
		}

		double oa = ExecutorCoreo.chegadaOlhosClarao(ct);
		if (oa > 0.003) {
			for (int i = 0; i < 2; i++) {
				if (c.olho(i, OLHO)) {
					P.sprite(OLHO[0] + fx2 * 0.4, OLHO[1], OLHO[2] + fz2 * 0.4, 3.2 + 2.0 * oa, 1.2 + 0.6 * oa, 0, VAZ[0], VAZ[1], VAZ[2], 0.9 * oa);
					P.ponto(OLHO[0] + fx2 * 0.45, OLHO[1], OLHO[2] + fz2 * 0.45, CLARO[0], CLARO[1], CLARO[2], oa, 0.9);
				}
			}
		}
		// Nothing further is drawn until the rift itself has visible strength.
		if (risco <= 0.003) {
			return;
		}

		double yTopo = cy + LENTE_ALTURA;
		double altRisco = ExecutorCoreo.chegadaRiscoAlem(ct);

		// Before the lens opens, the rift is a vertical slit centred halfway up the lens plus the
		// height above it. With altRisco 0 and b2 0 it spans cy + 13.5 plus or minus 0.675, never
		// starting below c.y().
		if (lente < 0.02) {
			double b2 = FxMat.ss(1.0, 1.16, ct);
			double y0 = cy + (LENTE_ALTURA + altRisco) * 0.5;
			double hb = (LENTE_ALTURA + altRisco) * 0.5 * Math.max(0.05, b2);
			risco(new double[]{cx, Math.max(c.y(), y0 - hb), cz}, new double[]{cx, y0 + hb, cz},
					0.16 + 0.05 * Math.sin(tv * 31.0), risco, CLARO);
			return;
		}

		if (altRisco > 0.3) {
			risco(new double[]{cx, yTopo, cz}, new double[]{cx, yTopo + altRisco, cz}, 0.16,
					risco * Math.min(1.0, altRisco / 4.0), CLARO);
		}

		double pulso2 = 0.85 + 0.15 * Math.sin(tv * 9.0);

		double fcx = cx - fx2 * LENTE_FUNDO;
		double fcz = cz - fz2 * LENTE_FUNDO;

		double RF = LENTE_RAIO * LENTE_FUNDO_ESCALA, HF = LENTE_ALTURA * LENTE_FUNDO_ESCALA;
		// Back face: the half-width is RF*(1 - t*t)^0.8 for t from -1 to 1, so it is zero at both
		// tips and RF at the middle row (i = 12). It rises from 3 below cy through a height of HF.
		for (int i = 0; i <= LENTE_N; i++) {
			double t = (double) i / LENTE_N * 2.0 - 1.0;
			double r = RF * Math.pow(Math.max(0.0, 1.0 - t * t), 0.8);
			double y = cy - 3.0 + HF * 0.5 * (1.0 + t);
			double[] A = lenteMalha[i * 2], B = lenteMalha[i * 2 + 1];
			A[0] = fcx - cyw * r;
			A[1] = y;
			A[2] = fcz - syw * r;
			B[0] = fcx + cyw * r;
			B[1] = y;
			B[2] = fcz + syw * r;
		}

		P.malhaSolida(lenteMalha, LENTE_TRI, OUTRO_LADO[0], OUTRO_LADO[1], OUTRO_LADO[2]);

		// Seventy star points are scattered by hash1 inside the back face's outline at 0.92 of its
		// width. Rows narrower than 0.3 are skipped, and each star is nudged 0.08 forward to sit
		// in front of the mesh.
		for (int i = 0; i < 70; i++) {
			double hx = FxMat.hash1(i * 3 + 1, 7.0) * 2.0 - 1.0;
			double hz = FxMat.hash1(i * 3 + 2, 7.0) * 2.0 - 1.0;
			double den = Math.pow(Math.max(0.0, 1.0 - hz * hz), 0.8);
			double ex2 = RF * den * 0.92;
			if (ex2 < 0.3) {
				continue;
			}
			double tw = 0.55 + 0.45 * Math.sin(tv * (1.3 + 2.2 * FxMat.hash1(i * 3 + 3, 7.0)) + i);
			P.ponto(fcx + cyw * hx * ex2 + fx2 * 0.08, cy - 3.0 + HF * 0.5 * (1.0 + hz),
					fcz + syw * hx * ex2 + fz2 * 0.08, CLARO[0], CLARO[1], CLARO[2], 0.95 * risco * tw, 0.14 + 0.20 * FxMat.hash1(i * 7 + 5, 7.0));
		}

		// Front lens with the same profile at LENTE_RAIO, which scales with lente. Left points
		// fill lenteBorda from the start and right points from the end, so the array closes as one
		// loop.
		for (int i = 0; i <= LENTE_N; i++) {
			double t = (double) i / LENTE_N * 2.0 - 1.0;
			double r = LENTE_RAIO * Math.pow(Math.max(0.0, 1.0 - t * t), 0.8);
			double y = cy + LENTE_ALTURA * 0.5 * (1.0 + t);

			veuPts[i][0] = cx;
			veuPts[i][1] = y;
			veuPts[i][2] = cz;
			veuLarg[i] = 2.10 * r;

			double[] A = lenteBorda[i], B = lenteBorda[2 * LENTE_N + 1 - i];
			A[0] = cx - cyw * r;
			A[1] = y;
			A[2] = cz - syw * r;
			B[0] = cx + cyw * r;
			B[1] = y;
			B[2] = cz + syw * r;
		}

		// Veil opacity follows lente but stops at 0.22.
		double velo = 0.22 * Math.min(1.0, lente);

		P.veu(veuPts, LENTE_N + 1, t -> veuLarg[t], t -> velo, FUNDO[0], FUNDO[1], FUNDO[2]);

		P.glow(lenteBorda, lenteBorda.length, t -> 2.4, t -> 0.40 * risco * pulso2, VAZ[0], VAZ[1], VAZ[2], true);
		P.nucleo(lenteBorda, lenteBorda.length, t -> 0.22, t -> risco, CLARO[0], CLARO[1], CLARO[2], true, false);
	}

	/**
	 * Straight beam sampled at 13 points. It is drawn as a glow six times raio wide at 45% alpha
	 * plus a thin core whose colour is moved halfway to white. An alpha at or below 0.003 draws
	 * nothing.
	 */
	private void risco(double[] de, double[] ate, double raio, double a, double[] cor) {
		if (a <= 0.003) {
			return;
		}
		int N = 12;
		double[][] b = new double[N + 1][];
		for (int i = 0; i <= N; i++) {
			double t = (double) i / N;
			b[i] = new double[]{FxMat.lerp(de[0], ate[0], t), FxMat.lerp(de[1], ate[1], t),
					FxMat.lerp(de[2], ate[2], t)};
		}
		P.glow(b, b.length, t -> raio * 6.0, t -> 0.45 * a, cor[0], cor[1], cor[2], false);
		P.nucleo(b, b.length, t -> raio, t -> a, Math.min(1, cor[0] * 0.5 + 0.5),
				Math.min(1, cor[1] * 0.5 + 0.5), Math.min(1, cor[2] * 0.5 + 0.5), false, false);
	}

	/**
	 * Ring of radius raio in the plane spanned by e1 and e2; EX and EZ give a horizontal ring. The
	 * point count is meioFFF divided by P.passo(), at least 12: 64 with passo 2 gives 32, and with
	 * passo 8 gives 12.
	 */
	private void anel(double cx, double cy, double cz, double[] e1, double[] e2, double raio, double espessura,
					  double a, double[] cor, int meioFFF) {
		if (a <= 0.003 || raio <= 0.01) {
			return;
		}
		int N = Math.max(12, meioFFF / P.passo());
		double[][] b = new double[N][];
		for (int i = 0; i < N; i++) {
			double ang = (double) i / N * Math.PI * 2;
			double cs = Math.cos(ang) * raio, sn = Math.sin(ang) * raio;
			b[i] = new double[]{cx + e1[0] * cs + e2[0] * sn, cy + e1[1] * cs + e2[1] * sn,
					cz + e1[2] * cs + e2[2] * sn};
		}
		P.glow(b, b.length, t -> espessura * 6.0, t -> 0.42 * a, cor[0], cor[1], cor[2], true);
		P.nucleo(b, b.length, t -> espessura, t -> a, Math.min(1, cor[0] * 0.5 + 0.5),
				Math.min(1, cor[1] * 0.5 + 0.5), Math.min(1, cor[2] * 0.5 + 0.5), true, false);
	}

	/**
	 * Wavy thread between two points. per is dir crossed with (0.2, 1, 0.1), so the wiggle is
	 * perpendicular to the thread. The offset sin(pi u) * sin(19u + 5t) * 0.12 is zero at both
	 * ends, keeping them anchored while t animates the wave.
	 */
	private void fio(double[] de, double[] ate, double a, double t, double[] cor) {
		if (a <= 0.003) {
			return;
		}
		int N = 18;
		double[] dir = FxMat.norm(ate[0] - de[0], ate[1] - de[1], ate[2] - de[2]);

		double[] per = FxMat.norm(dir[1] * 0.1 - dir[2] * 1, dir[2] * 0.2 - dir[0] * 0.1,
				dir[0] * 1 - dir[1] * 0.2);
		double[][] b = new double[N + 1][];
		for (int i = 0; i <= N; i++) {
			double u = (double) i / N;
			double ru = Math.sin(u * Math.PI) * Math.sin(u * 19.0 + t * 5.0) * 0.12;
			b[i] = new double[]{FxMat.lerp(de[0], ate[0], u) + per[0] * ru,
					FxMat.lerp(de[1], ate[1], u) + per[1] * ru,
					FxMat.lerp(de[2], ate[2], u) + per[2] * ru};
		}
		P.glow(b, b.length, u -> 0.5, u -> 0.4 * a, cor[0], cor[1], cor[2], false);
		P.nucleo(b, b.length, u -> 0.10, u -> a, cor[0] * 0.5 + 0.5, cor[1] * 0.5 + 0.5, cor[2] * 0.5 + 0.5,
				false, false);
	}

	/**
	 * Slash from the record's position to the end point in fields 0 to 2; missing fields repeat
	 * the start. Width is a quarter of raio, or 0.3 with no radius, at least 0.12, then widened by
	 * nev: raio 2 and nev 1 give 0.5 * 2.6 = 1.3. ini % 97 offsets each slash's flicker phase.
	 */
	private void talho(Fx f, double u, double nev) {
		double[] o = {f.x, f.y, f.z}, en = {f.num(0, f.x), f.num(1, f.y), f.num(2, f.z)};
		double a = FxMat.ss(0, 0.04, u) * (1.0 - FxMat.ss(0.85, 1, u));

		double flick = 0.85 + 0.15 * Math.sin(tv * 23.0 + (f.ini % 97));
		risco(o, en, Math.max(0.12, f.raio > 0 ? f.raio * 0.25 : 0.3) * (1.0 + 1.6 * nev),
				Math.min(1.0, a * flick + 0.45 * nev), VAZ);
	}

	/**
	 * Blade marker at the live position from ExecutorLaminas, or at the packet position when none
	 * is known. The state adds a decoration: a fading trail from the launch point during the first
	 * 0.6 of flight, a thread to the hand while planted, a pulsing ring while recharging, and a
	 * fading, expanding ring when broken.
	 */
	private void lamina(Fx f, double u, double[] maoEx) {
		String en = f.txt(1);
		double[] p = ExecutorLaminas.posicao((int) f.num(0, -1));
		double[] cen = p != null ? new double[]{p[0], p[1], p[2]} : new double[]{f.x, f.y, f.z};
		double brilho = 0.8 + 0.2 * Math.sin(tv * 6.0 + f.num(0, 0));

		P.ponto(cen[0], cen[1], cen[2], CLARO[0], CLARO[1], CLARO[2], 0.9, 0.9 * brilho);
		P.sprite(cen[0], cen[1], cen[2], 3.2 * brilho, 3.2 * brilho, 0, VAZ[0], VAZ[1], VAZ[2], 0.38);

		switch (en) {
			case "voo" -> {
				double[] de = ExecutorLaminas.partida((int) f.num(0, -1));
				if (de != null && u < 0.6) {
					risco(de, cen, 0.18, 0.6 * (1.0 - u / 0.6), VAZ);
				}
			}
			case "cravada" -> {
				if (maoEx != null) {
					fio(cen, maoEx, 0.55, tv + f.num(0, 0) * 2.0, VAZ);
				}
			}
			case "recarga" ->
					anel(cen[0], cen[1] + 0.15, cen[2], EX, EZ, 1.6 + Math.sin(tv * 3.0) * 0.2,
							0.12, 0.35, VAZ, 32);
			case "quebrada" -> {
				if (u < 1) {
					anel(cen[0], cen[1] + 0.15, cen[2], EX, EZ, 2.0 + 10.0 * FxMat.eout(u),
							0.30, 0.8 * (1.0 - u), CLARO, 64);
				}
			}
			default -> {
			}
		}
	}

	/**
	 * Sentence on the entity whose id is field 0. Times are in seconds, with the sentence length
	 * taken from field 1 in ms or else from the record duration. A thread from pePeito and a
	 * 6-block beam starting 9 blocks above the target's 0.6-height point both fade with a. The
	 * beam is lowered by 3 times an ss term over dur - 0.6 to dur.
	 */
	private void sentenca(Fx f, long agora, double[] maoEx, Minecraft mc) {
		Entity alvo = mc.f_91073_.m_6815_((int) f.num(0, -1));
		if (alvo == null) {
			return;
		}
		double t = (agora - f.ini) / 1000.0, dur = f.num(1, f.dur) / 1000.0;
		double a = FxMat.ss(0, 0.3, t) * (1.0 - FxMat.ss(dur + 0.1, dur + 0.4, t));

		double[] p = {alvo.m_20185_(), alvo.m_20186_() + alvo.m_20206_() * 0.6, alvo.m_20189_()};
		if (maoEx != null) {
			fio(maoEx, p, 0.75 * a, tv, VAZ);
		}

		double ey = p[1] + 9.0 - 3.0 * FxMat.ss(dur - 0.6, dur, t);
		double pisca = FxMat.ss(dur - 1.2, dur - 0.35, t);
		risco(new double[]{p[0], ey + 6.0, p[2]}, new double[]{p[0], ey, p[2]}, 0.22 + 0.20 * pisca,
				a * (0.7 + 0.3 * pisca), VAZ);
	}

	/**
	 * Enclosing ring plus rising bars. A first ring fades in over 800 ms, while one that replaced
	 * another starts at full alpha as its radius blends. Of max(24, 96 / passo) slots, only those
	 * whose hash1 value is at least 0.55 get a bar. Each bar climbs 22 blocks per cycle and fades
	 * as it rises.
	 */
	private void cerco(Fx f, long agora) {
		double r = f.raioAgora(agora), a = f.raioAntes < 0 ? FxMat.ss(0, 800, agora - f.ini) : 1;
		anel(f.x, f.y + 0.4, f.z, EX, EZ, r, 0.5, 0.9 * a, VAZ, 160);
		int grades = Math.max(24, 96 / P.passo());
		for (int i = 0; i < grades; i++) {
			double h = FxMat.hash1(i, 3.0);
			double ang = (double) i / grades * Math.PI * 2;
			if (h < 0.55) {
				continue;
			}

			double talV = 0.12 + 0.20 * h, fase = (tv * talV + h * 7.0) % 1.0;
			double gx = f.x + Math.cos(ang) * r, gz = f.z + Math.sin(ang) * r;
			double gy = f.y + fase * 22.0;
			risco(new double[]{gx, gy, gz}, new double[]{gx, gy + 2.5 + 3.0 * h, gz}, 0.08,
					0.5 * a * (1.0 - fase), VAZ);
		}
	}

	/**
	 * Dark stain: a veil on a circle of half the radius, plus a rim ring at the full radius. A
	 * stain with no duration stays at full strength until its executor_mancha_fim arrives.
	 */
	private void mancha(Fx f, double u) {
		double a = f.dur <= 0 ? 1 : FxMat.ss(0, 0.05, u) * (1.0 - FxMat.ss(0.95, 1, u));
		double r = f.raio;
		int N = Math.max(16, 48 / P.passo());
		double[][] b = new double[N][];
		for (int i = 0; i < N; i++) {
			double ang = (double) i / N * Math.PI * 2;
			b[i] = new double[]{f.x + Math.cos(ang) * r * 0.5, f.y + 0.1, f.z + Math.sin(ang) * r * 0.5};
		}

		P.veu(b, b.length, t -> r, t -> 0.55 * a, FUNDO[0], FUNDO[1], FUNDO[2]);
		anel(f.x, f.y + 0.12, f.z, EX, EZ, r, 0.20, 0.6 * a, VAZ, 96);
	}

	/**
	 * Three spokes 120 degrees apart spin at 2.4 rad/s around axis e, taken from fields 0 to 2
	 * (default straight up). A fourth field re-centres the wheel on the body origin raised by that
	 * amount. Spokes run from sub to r2: raio 5 and forca 7 give an r2 of 5 and a sub of 4, and a
	 * raio below 2 is lifted to 2.
	 */
	private void roda(Fx f, double u, ExecutorVazioEntity ex, float pt) {
		double a = FxMat.ss(0, 0.06, u) * (1.0 - FxMat.ss(0.94, 1, u));

		double[] c = {f.x, f.y, f.z};
		double[] e = FxMat.norm(f.num(0, 0), f.num(1, 1), f.num(2, 0));
		double axisY = f.num(3, Double.NaN);
		if (ex != null && !Double.isNaN(axisY)) {

			double[] origem = ponto(ex, pt, 0, 0, 0);
			c[0] = origem[0];
			c[1] = origem[1] + axisY;
			c[2] = origem[2];
		}

		// ux lies in the horizontal plane, perpendicular to e. A near-vertical e would make that
		// vector vanish, so the X axis is used instead.
		double[] ux = Math.abs(e[1]) < 0.9 ? FxMat.norm(-e[2], 0, e[0]) : new double[]{1, 0, 0};
		double[] uy = FxMat.cruz(e, ux);
		double r2 = Math.max(2.0f, f.raio);
		double sub = Math.max(0.0, Math.min(r2 - 1.0, f.forca));

		for (int k = 0; k < 3; k++) {
			double ang = tv * 2.4 + k * Math.PI * 2 / 3.0;
			double cs = Math.cos(ang), sn = Math.sin(ang);
			risco(new double[]{c[0] + (ux[0] * cs + uy[0] * sn) * sub, c[1] + (ux[1] * cs + uy[1] * sn) * sub,
							c[2] + (ux[2] * cs + uy[2] * sn) * sub},
					new double[]{c[0] + (ux[0] * cs + uy[0] * sn) * r2, c[1] + (ux[1] * cs + uy[1] * sn) * r2,
							c[2] + (ux[2] * cs + uy[2] * sn) * r2},
					0.30, 0.85 * a, VAZ);
		}
	}

	/**
	 * Falling ring at height alt, from ExecutorQueda.corte, on the body; skipped outside 0 to 128.
	 * The radius swells mid-fall: alt 64 gives (3.2 + 4.8) * 0.99375 = 7.95. Ten motes rise 2.4
	 * blocks around the rim and fade as they climb.
	 */
	private void queda(ExecutorVazioEntity ex, float pt, double u) {

		double alt = ExecutorQueda.corte(u);
		if (alt < 0 || alt > 128) {
			return;
		}
		double[] o = ponto(ex, pt, 0, alt, 0);
		double tam = Math.max(0.6, 0.9937499999999999);
		double raio = (3.2 + 4.8 * Math.sin(Math.PI * Math.min(1.0, alt / 128.0))) * tam;
		anel(o[0], o[1], o[2], EX, EZ, raio, 0.22, 0.75, VAZ, 72);
		anel(o[0], o[1], o[2], EX, EZ, raio * 0.96, 0.08, 0.6, CLARO, 72);

		for (int i = 0; i < 10; i++) {
			double h = FxMat.hash1(i, 11.0);
			double ang = h * Math.PI * 2 + tv * 0.4;
			double fase = (tv * (0.6 + h) + h * 3.0) % 1.0;
			P.ponto(o[0] + Math.cos(ang) * raio * 0.9, o[1] + fase * 2.4,
					o[2] + Math.sin(ang) * raio * 0.9, CLARO[0], CLARO[1], CLARO[2], 0.55 * (1.0 - fase), 0.35);
		}
	}

	/**
	 * Thread from the target's 0.8-height point to the hand. It is skipped if the target or the
	 * hand is missing, or if the target's m_213877_ is true. The entity id shifts the wave phase
	 * so that threads differ.
	 */
	private void fioApagado(Fx f, double[] maoEx, Minecraft mc) {
		Entity alvo = mc.f_91073_.m_6815_((int) f.num(0, -1));
		if (alvo == null || maoEx == null || alvo.m_213877_()) {
			return;
		}
		fio(new double[]{alvo.m_20185_(), alvo.m_20186_() + alvo.m_20206_() * 0.8, alvo.m_20189_()},
				maoEx, 0.5, tv + alvo.m_19879_() * 0.37, VAZ);
	}
}
