/*
 * Draws the live event's scenery sets on the client and feeds palettes and timing to the sky,
 * post-processing, particle and actor renderers through the static hooks that ligar installs. For
 * each draw, an id is resolved to a concrete scenery, an EvCenarios.Ctx is built from the motor
 * sample and the script windows, and EvCenarios supplies the pieces. desenhar sends cubes and
 * discs through two shared vertex buffers with the custom shader and pattern atlas, or through
 * TravessiaFx primitives when that path is off. Sprites and ribbons are fogged on the CPU and
 * added to the caller's list. Palettes are kept in linear colour, blended by world state and
 * cached per frame.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios;
import com.dragonminez.champions.eventoaovivo.comum.EvFenda;
import com.dragonminez.champions.eventoaovivo.comum.EvFxBase;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

/**
 * Registered on the mod bus for the client only, so the shader registration and setup handlers run
 * during client loading.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EvCenariosRender {
	/**
	 * Set by the registration callback. It stays null when creation fails, and desenhar then uses
	 * the fallback primitives.
	 */
	static volatile ShaderInstance SHADER;

	private EvCenariosRender() {
	}

	/**
	 * Id under which atlas() registers the generated pattern image; it is bound as shader texture
	 * 0 while drawing.
	 */
	static final ResourceLocation ATLAS = new ResourceLocation("dragonminez", "evento/cenario_padroes");
	/**
	 * Never cleared here, so once the atlas exists it is not rebuilt.
	 */
	private static boolean atlasPronto;
	/**
	 * One flag shared by the atlas and drawing failures: only the first failure of either kind is
	 * logged.
	 */
	private static boolean avisou;
	/**
	 * Slices per disc; each slice emits eight vertices, four for each winding, so a disc costs 320
	 * vertices.
	 */
	static final int DISCO_LADOS = 40;
	/**
	 * Passed to the scenery as Ctx.polido; when false, cubo gets no rim light or ambient occlusion
	 * either.
	 */
	public static volatile boolean POLIDO = true;
	/**
	 * Reused on every draw: SOL takes cubes and solid discs, MAC takes translucent discs.
	 */
	private static final BufferBuilder SOL = new BufferBuilder(1 << 16);
	private static final BufferBuilder MAC = new BufferBuilder(1 << 13);


	@SubscribeEvent
	public static void shaders(RegisterShadersEvent e) {
		// Cleared first, so a reload whose shader fails leaves no stale instance behind.
		SHADER = null;
		try {
			// The shader is created with the same vertex format that desenhar uses for both
			// builders, so the two must stay in step.
			e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation("dragonminez", "ev_cenario"), DefaultVertexFormat.f_85820_), s -> SHADER = s);
		} catch (Exception | LinkageError f) {
			EvCliente.LOG.warn("[EventoAoVivo] o shader dos cen\u00e1rios falhou ({}): os s\u00f3lidos v\u00e3o pelo cubo sombreado", f.toString());
		}
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent e) {
		// enqueueWork defers ligar to Forge's work queue, so it runs there rather than inside the
		// parallel setup event.
		e.enqueueWork(EvCenariosRender::ligar);
	}


	/**
	 * Installs this class's functions into static hooks of the other client renderers. Until this
	 * runs, those hooks keep whatever they held before.
	 */
	static void ligar() {
		EvJanela.DESENHISTA = EvCenariosRender::destino;
		EvJanela.CARTAO = EvCenariosRender::cartao;
		EvPalcos.CENARIO = EvCenariosRender::palco;
		// Returns NaN without a sample; otherwise returns EvCenarios.gatoAbre for the 'gigante'
		// window's local time and duration.
		EvAtoresRender.GATO_ABRE = (S, c) -> {
			if (S == null) return Double.NaN;
			EvCenarios.Ctx k = ctxDe("gigante", S.tv, S);
			return EvCenarios.gatoAbre(k.tl, k.dur);
		};
		// Copies EvCenarios.Leviata into the actor-side record field by field, so a field added to
		// one type must be copied here too.
		EvAtoresRender.LEVIATA = (S, c) -> {
			if (S == null) return null;
			EvCenarios.Ctx k = ctxDe("abismo", S.tv, S);
			EvCenarios.Leviata L = EvCenarios.leviata(k.tl, k.dur);
			return new EvAtores.Leviata(L.passa(), L.olho(), L.raioOlho(), L.rumo(), L.cabeca(), L.abre());
		};
		// Sky colours are stored linear in Pal and converted back to sRGB, clamped at 1, for the
		// sky renderer.
		EvCeuRender.PALETA = c -> {
			EvCenariosRender.Pal p = EvCenariosRender.pal(c);
			return new double[][]{EvCenariosRender.srgb(p.ceu()[0]), EvCenariosRender.srgb(p.ceu()[1]), EvCenariosRender.srgb(p.ceu()[2])};
		};
		EvPos.GRADE = c -> EvCenariosRender.grade(EvCenariosRender.pal(c));
		// A missing part name or 'nenhum' yields null, meaning no particle field.
		EvFxRender.CAMPO_DE = c -> {
			Pal p = EvCenariosRender.pal(c);
			return p.part() == null || "nenhum".equals(p.part()) ? null : p.part();
		};
	}

	static void aquecer() {
		atlas();
	}

	/**
	 * Group 2 maps to 'ossos'; every other group value maps to 'doces'.
	 */
	static String escolha() {
		return EvCliente.grupoAgora() == 2 ? "ossos" : "doces";
	}

	/**
	 * 'escolhido' becomes the local side. 'zapping' becomes the current channel's id when there is
	 * a sample and a channel. Any other id, null included, is returned unchanged.
	 */
	static String resolver(String c, EvMotor.Amostra S) {
		if (c == null) return null;
		if ("escolhido".equals(c)) c = escolha();
		if ("zapping".equals(c) && S != null) {
			EvCenarios.CanalAgora k = canal(S);
			if (k != null) c = k.id();
		}
		return c;
	}

	/**
	 * The zapping section runs from the script's 'zapping' mark to its 'drop3' mark; without a
	 * script or either mark there is no channel.
	 */
	static EvCenarios.CanalAgora canal(EvMotor.Amostra S) {
		EvRoteiro R = EvCliente.roteiro();
		if (R == null) return null;
		double de = R.secaoDe("zapping"), ate = R.secaoDe("drop3");
		if (Double.isNaN(de) || Double.isNaN(ate)) return null;
		if (!EvVisual.reduzido()) return EvCenarios.canal(S.t, de, ate);
		// reduced visuals: each channel stays for two beats
		int nb = (int) Math.max(0d, Math.floor((S.t - de) / 0.42857142857142855 + 1e-06));
		int n = nb / 2;
		// Channels wrap through ZAPPING by modulo, so a long section starts the list again.
		EvCenarios.Canal c = EvCenarios.ZAPPING[n % EvCenarios.ZAPPING.length];
		return new EvCenarios.CanalAgora(n, c.id(), c.canal(), c.nome(), c.chave(), S.t - (de + 2 * n * 0.42857142857142855));
	}

	/**
	 * With a null input, the defaults of a fresh Mundo are returned.
	 */
	static EvCenarios.Mundo mundo(EvMotor.MundoS M) {
		EvCenarios.Mundo m = new EvCenarios.Mundo();
		if (M == null) return m;
		m.velas = M.velas; m.pista = M.pista; m.reiSobe = M.reiSobe; m.luaBoca = M.luaBoca;
		m.esferasVisivel = M.esfVisivel; m.planetasLuz = M.planetasLuz; m.dragaoOuro = M.dragOuro;
		m.giro = M.giro; m.inclina = M.inclina;
		return m;
	}

	/**
	 * Without a sample, tl is t itself and dur is 8 s. With one, world, interaction, rifts and
	 * setups are copied in. Zapping takes the channel's local time. Otherwise the script window
	 * sets tl relative to its start, and 'salao' and 'ceu' search windows without an id filter.
	 */
	static EvCenarios.Ctx ctxDe(String id, double t, EvMotor.Amostra S) {
		EvCenarios.Ctx c = new EvCenarios.Ctx();
		c.qual = EvVisual.qualidade();
		c.escolha = escolha();
		c.polido = POLIDO;
		if (S == null) { c.tl = t; c.dur = 8.0; return c; }
		EvRoteiro R0 = EvCliente.roteiro();
		EvRoteiro.Beat b40 = R0 == null ? null : R0.beat("B40");
		// reacende keeps the Ctx default unless the script has beat B40.
		if (b40 != null) c.reacende = b40.de();
		c.mundo = mundo(S.mundo);
		if (S.inter != null) c.inter = new EvCenarios.Inter(S.inter.id(), S.inter.tl(), S.inter.virou());
		c.fendas = new ArrayList<>();
		for (EvMotor.FendaS f : S.fendas) c.fendas.add(new EvCenarios.Fenda(f.id(), f.pos(), f.fase(), f.u()));
		c.setups = new ArrayList<>();
		for (EvMotor.SetupS s : S.setups) c.setups.add(new EvCenarios.Setup(s.id(), s.u(), s.tl()));
		// This path returns early, so zapping scenery gets no script window and no dance floor
		// data.
		if ("zapping".equals(S.cenario)) {
			EvCenarios.CanalAgora k = canal(S);
			if (k != null) { c.tl = k.tl(); c.dur = 8.0; c.zapping = true; return c; }
		}
		EvRoteiro R = EvCliente.roteiro();
		EvCenarios.Janela j = R == null ? null
				: EvCenarios.janela(R, S.t, !"salao".equals(id) && !"ceu".equals(id) ? id : null);
		// Example: t = 105 in a window starting at 100 that lasts 20 gives tl = 5 and dur = 20.
		if (j != null) { c.tl = t - j.de(); c.dur = j.dur(); }
		else { c.tl = t; c.dur = 8.0; }
		if ("salao".equals(id)) pista(c, S);
		return c;
	}

	/**
	 * Kept between frames: the gold tile's grid coordinates and the time until which it stays
	 * gold.
	 */
	private static double ouroAte = Double.NaN;
	private static int[] ouroIJ;

	/**
	 * Sets the active dance step and the gold tile for 'salao'. Without a script, the 'danca'
	 * interaction or a step of 0 or more, c is left untouched.
	 */
	static void pista(EvCenarios.Ctx c, EvMotor.Amostra S) {
		EvRoteiro R = EvCliente.roteiro();
		if (R == null) return;
		EvRoteiro.Inter d = R.inter("danca");
		if (d == null) return;
		// Without a turn point, the interaction's end is used as the turn.
		double t = S.t, virada = d.temVirada ? d.virada : d.ate;
		double tlDemo = Double.NaN;
		// A running 'demo_baile' setup supplies its local time; otherwise tlDemo stays NaN.
		for (EvMotor.SetupS s : S.setups) if ("demo_baile".equals(s.id())) { tlDemo = s.tl(); break; }
		int n = EvPalco.passoDaPista(R.batidas, d.de, virada, d.ate, t, tlDemo);
		if (n < 0) return;
		c.pistaJogo = EvPalco.pista(n);
		double[] passos = EvPalco.passosDanca(R.batidas, d.de, virada, d.ate);
		// Gold tiles are checked only from 0.5 s before the dance to 0.6 s after its end, and only
		// when step times exist.
		if (!(t >= d.de - 0.5 && t < d.ate + 0.6 && passos.length > 0)) return;
		Minecraft mc = Minecraft.m_91087_();
		// Picks whichever of step n and the step before it is closer to t. Example: with steps at
		// 10.0 and 10.5 and t = 10.1, k = n - 1.
		int k = n > 0 && Math.abs(passos[n - 1] - t) < Math.abs(passos[n] - t) ? n - 1 : n;
		// the local player landing on the lit tile close to the beat turns that tile gold for a moment
		if (mc.f_91074_ != null && EvCliente.naDimensaoDoEvento() && !EvCliente.espectador() && Math.abs(t - passos[k]) <= 0.15) {
			Vec3 o = EvVisual.origem(EvVisual.Quadro.EVENTO);
			Vec3 p = mc.f_91074_.m_20182_();
			double x = p.f_82479_ - o.f_82479_, z = p.f_82481_ - o.f_82481_;
			if (EvPalco.naLajeAcesa(k, x, z, 0.3)) {
				// Tiles are 2.4 apart around PISTA_CENTRO, so the index is the rounded offset; an
				// x offset of 5.0 gives 2.08, which rounds to 2. Only the 9 by 9 grid from -4 to 4
				// counts.
				int i = (int) Math.round((x - EvPalco.PISTA_CENTRO[0]) / 2.4);
				int j = (int) Math.round((z - EvPalco.PISTA_CENTRO[2]) / 2.4);
				if (Math.abs(i) <= 4 && Math.abs(j) <= 4) {
					ouroIJ = new int[]{i, j};
					// Gold lasts until 0.45 s after the step's beat time.
					ouroAte = passos[k] + 0.45;
				}
			}
		}
		// A gold tile set on an earlier frame is still reported until it expires, even after the
		// player steps off.
		if (ouroIJ != null && t < ouroAte) c.lajeOuro = ouroIJ;
	}

	/**
	 * ceu holds three sky colours and nevoaCor the fog colour, both linear. tinta multiplies
	 * scenery colour, part names the particle field, and grade and pos feed post-processing.
	 */
	record Pal(double[][] ceu, double[] nevoaCor, double nevoa, double[] tinta, double amb, EvCenarios.Grade grade,
	           String part, EvCenarios.Pos pos) {}

	/**
	 * BASE keeps one palette per id; PAL_CACHE keeps resolved palettes only for the frame number
	 * stored in palQuadro.
	 */
	private static final Map<String, Pal> BASE = new HashMap<>();
	private static long palQuadro = -1L;
	private static final Map<String, Pal> PAL_CACHE = new HashMap<>();
	/**
	 * AO_K is how far a box's base is darkened, and AO_LARG is the widest footprint that still
	 * gets it. RIM_K scales the rim term, and RIM_MAX is the longest box side that still gets a
	 * rim.
	 */
	static final double AO_K = 0.42;
	static final double AO_LARG = 48.0;
	static final double RIM_K = 0.26;
	static final double RIM_MAX = 24.0;

	/**
	 * The middle sky colour doubles as the fog colour. An unknown id falls back to 'salao', and an
	 * unknown 'salao' returns null, which is not cached.
	 */
	static Pal base(String id) {
		Pal p = BASE.get(id);
		if (p != null) return p;
		EvCenarios.Paleta q = EvCenarios.paleta(id);
		if (q == null) return id.equals("salao") ? null : base("salao");
		p = new Pal(new double[][]{lin(q.ceu()[0]), lin(q.ceu()[1]), lin(q.ceu()[2])}, lin(q.ceu()[1]), q.nevoa(),
				q.tinta() != null ? q.tinta() : new double[]{1.0, 1.0, 1.0}, q.amb(), q.grade(), q.part(), q.pos());
		BASE.put(id, p);
		return p;
	}

	// palettes are cached for the current frame only
	static Pal pal(String c) {
		// Read before the cache check because a miss resolves the id against this sample.
		EvMotor.Amostra S = EvCliente.amostra();
		if (EvVisual.quadro != palQuadro) {
			PAL_CACHE.clear();
			palQuadro = EvVisual.quadro;
		}
		String k = c == null ? "" : c;
		Pal p = PAL_CACHE.get(k);
		if (p == null) {
			p = paletaDe(resolver(c, S), S);
			PAL_CACHE.put(k, p);
		}
		return p;
	}

	/**
	 * Without a sample, only the static palette or 'salao' is used. 'pre', 'salao' and 'ceu' blend
	 * toward variants driven by world state, and other ids may be tinted by an opening rift.
	 */
	static Pal paletaDe(String c, EvMotor.Amostra S) {
		if (c == null) return base("salao");
		if (S == null) return EvCenarios.paleta(c) != null ? base(c) : base("salao");
		EvMotor.MundoS M = S.mundo;
		if ("pre".equals(c)) {
			// The blend weight is the larger of 1.6 times the rift opening and an eased ramp that
			// rises from t = -24 to full at t = -12 and holds until t = 0.5. Example: fAbre 0.25
			// gives 0.4.
			return misturar(base("pre"), base("pre_amaldicoado"),
					TfBase.clamp(Math.max((M.temFenda ? M.fAbre : 0.0) * 1.6,
							S.t < 0.5 ? TfBase.ease(TfBase.clamp((S.t + 24.0) / 12.0, 0.0, 1.0)) : 0.0), 0.0, 1.0));
		}
		if ("salao".equals(c)) {
			// A spin above 1 wins over the 'almas' interaction; giro 30 gives an even blend with
			// 'avesso'.
			if (M.giro > 1.0) return misturar(base("salao"), base("avesso"), TfBase.clamp(M.giro / 60.0, 0.0, 1.0));
			if (S.inter != null && "almas".equals(S.inter.id()))
				return misturar(base("salao"), base("salao_almas"), TfBase.clamp(S.inter.tl() / 6.0, 0.0, 1.0));
			return base("salao");
		}
		if ("ceu".equals(c)) {
			// A genki radius of 10 reaches the cap of 0.85. The gold blend follows dragOuro
			// directly, and NaN means none.
			double g = Double.isNaN(M.genkiRaio) ? 0.0 : TfBase.clamp(M.genkiRaio / 10.0, 0.0, 1.0) * 0.85;
			return misturar(misturar(base("ceu"), base("ceu_genki"), g), base("ceu_ouro"),
					Double.isNaN(M.dragOuro) ? 0.0 : M.dragOuro);
		}
		Pal p = EvCenarios.paleta(c) != null ? base(c) : base("salao");
		double meuLado = "ossos".equals(escolha()) ? 1.0 : -1.0;
		// the first opening rift on the player's side tints the palette towards its destination
		for (EvMotor.FendaS f : S.fendas) {
			// Skips rifts not in the 'abre' phase, rifts flagged tela, and rifts on the other
			// side; a side of NaN or 0 matches either.
			if (!"abre".equals(f.fase()) || f.tela()
					|| !Double.isNaN(f.lado()) && f.lado() != 0.0 && f.lado() != meuLado) continue;
			// During zapping the first matching rift still ends the loop but tints nothing.
			if (!"zapping".equals(S.cenario)) {
				String dest = "escolhido".equals(f.destino()) ? escolha() : f.destino();
				if (dest != null && EvCenarios.paleta(dest) != null && !dest.equals(c))
					p = misturar(p, base(dest), 0.35 * TfBase.ease(f.u()));
			}
			break;
		}
		return p;
	}

	/**
	 * Returns a when b is null or k is at most 0.001, and b when k is at least 0.999. The particle
	 * field and post settings cannot be blended, so they switch at k = 0.5.
	 */
	static Pal misturar(Pal a, Pal b, double k) {
		if (b == null || k <= 0.001) return a;
		if (k >= 0.999) return b;
		EvCenarios.Grade ga = a.grade, gb = b.grade;
		EvCenarios.Grade g = new EvCenarios.Grade(mixN(ga.exp(), gb.exp(), k), mixN(ga.sat(), gb.sat(), k),
				mixN(ga.contraste(), gb.contraste(), k), mixV(ga.sombra(), gb.sombra(), k),
				mixV(ga.luz(), gb.luz(), k), mixN(ga.bloom(), gb.bloom(), k), mixN(ga.vinheta(), gb.vinheta(), k),
				mixN(ga.grao(), gb.grao(), k));
		return new Pal(new double[][]{TfBase.V.lerp(a.ceu[0], b.ceu[0], k), TfBase.V.lerp(a.ceu[1], b.ceu[1], k),
				TfBase.V.lerp(a.ceu[2], b.ceu[2], k)}, TfBase.V.lerp(a.nevoaCor, b.nevoaCor, k),
				a.nevoa + (b.nevoa - a.nevoa) * k, TfBase.V.lerp(a.tinta, b.tinta, k), a.amb + (b.amb - a.amb) * k,
				g, k < 0.5 ? a.part : b.part, k < 0.5 ? a.pos : b.pos);
	}

	/**
	 * A NaN on one side takes the other side's value, so one missing setting does not spoil the
	 * blend; NaN on both sides stays NaN.
	 */
	static double mixN(double x, double y, double k) {
		double a = Double.isNaN(x) ? y : x;
		double b = Double.isNaN(y) ? x : y;
		return a + (b - a) * k;
	}

	/**
	 * A null side copies the other side, and null on both sides gives null.
	 */
	static double[] mixV(double[] x, double[] y, double k) {
		double[] a = x != null ? x : y;
		double[] b = y != null ? y : x;
		return a == null ? null : TfBase.V.lerp(a, b, k);
	}

	/**
	 * Unset grading values get defaults, and exposure is scaled by the default grade's exposure.
	 * pos is dereferenced, so it must be set.
	 */
	static EvPos.Grade grade(Pal p) {
		EvCenarios.Grade g = p.grade;
		EvCenarios.Pos q = p.pos;
		EvPos.Grade P0 = EvPos.Grade.PADRAO;
		return new EvPos.Grade(ou(g.bloom(), 0.8), ou(g.exp(), 1.0) * P0.exp(), ou(g.contraste(), 1.05),
				ou(g.sat(), 1.05), g.sombra() != null ? g.sombra() : new double[]{0.0, 0.0, 0.0},
				g.luz() != null ? g.luz() : new double[]{1.0, 1.0, 1.0}, ou(g.vinheta(), 0.35), ou(g.grao(), 0.035),
				q.pixel(), q.paleta8(), q.papel(), q.silhueta(), q.agua(), q.cores());
	}

	static double ou(double v, double p) {
		return Double.isNaN(v) ? p : v;
	}

	// sRGB -> linear
	static double lin1(double v) {
		return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
	}

	// linear -> sRGB
	static double srgb1(double v) {
		// Negatives are clamped to 0 before pow; 0.41667 is 1 / 2.4, the inverse of lin1's
		// exponent.
		v = Math.max(0.0, v);
		return v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 0.4166666666666667) - 0.055;
	}

	static double[] lin(double[] c) {
		return new double[]{lin1(c[0]), lin1(c[1]), lin1(c[2])};
	}

	static double[] srgb(double[] c) {
		return new double[]{Math.min(1.0, srgb1(c[0])), Math.min(1.0, srgb1(c[1])), Math.min(1.0, srgb1(c[2]))};
	}


	/**
	 * Scenery is drawn only in the EVENTO frame, with the palette's tint and rotation. The
	 * optional card is drawn with white tint and no rotation. Everything goes into the caller's
	 * list l.
	 */
	static void mundo(Minecraft mc, EvMotor.Amostra S, EvFxBase.Ctx c, Vec3 o, float pt, List<EvCenarios.Peca> cartao,
	                  List<TravessiaFx.Prim> l) {
		Vec3 camW = mc.f_91063_.m_109153_().m_90583_();
		double[] cam = {camW.f_82479_ - o.f_82479_, camW.f_82480_ - o.f_82480_, camW.f_82481_ - o.f_82481_};
		String id = EvVisual.quadroDoCtx() == EvVisual.Quadro.EVENTO ? resolver(S.cenario, S) : null;
		Pal p = pal(S.cenario);
		if (id != null && EvCenarios.existe(id)) {
			EvCenarios.Ctx k = ctxDe(id, S.tv, S);
			EvCenarios.Transformacao X = EvCenarios.transformacao(id, k.mundo);
			Giro G = Giro.de(X);
			// The camera is mapped into the scenery's unrotated space, so view-dependent pieces
			// and the 3-unit camera clearing agree with the rotation applied later in desenhar.
			k.olho = G == null ? cam : G.inverso(cam);
			List<EvCenarios.Peca> L = EvCenarios.livraCamera(EvCenarios.pecas(id, S.tv, k), G == null ? cam : G.inverso(cam), 3.0);
			desenhar(mc, L, cam, camW, EvVisual.vista, p, p.tinta, G, l);
		}
		if (cartao != null && !cartao.isEmpty()) desenhar(mc, cartao, cam, camW, EvVisual.vista, p, new double[]{1.0, 1.0, 1.0}, null, l);
	}

	/**
	 * The card sits at the mask's centre, with a radius equal to the mean distance of the mask
	 * points from it, facing the rift's jump-frame normal. Fewer than three points, or no pieces,
	 * give null.
	 */
	static List<EvCenarios.Peca> cartao(String destino, EvFenda.Mascara M) {
		if (M == null || M.pts() == null || M.pts().length < 3) return null;
		double[] centro = M.centro(); double raio = 0;
		for (double[] q : M.pts()) raio += TfBase.V.len(TfBase.V.sub(q, centro));
		raio /= M.pts().length;
		List<EvCenarios.Peca> out = new ArrayList<>();
		EvCenarios.cartao(out, resolver(destino, EvCliente.amostra()), centro, EvFenda.quadroSalto(M.f()).n, raio);
		return out.isEmpty() ? null : out;
	}

	/**
	 * Uses paletaDe directly, so this destination's own palette is used instead of the per-frame
	 * cached scene palette. Its primitives are drawn at once, at twice the pixel scale.
	 */
	static void destino(String destino, EvMotor.Amostra S, EvFxBase.Ctx ctx, double[] cam, Matrix4f vista, float pt) {
		String id = resolver(destino, S);
		if (id == null || !EvCenarios.existe(id)) return;
		Minecraft mc = Minecraft.m_91087_();
		Pal fundo = paletaDe(id, S);
		EvCenarios.Ctx k = ctxDe(id, S.tv, S);
		Giro G = Giro.de(EvCenarios.transformacao(id, k.mundo));
		k.olho = G == null ? cam : G.inverso(cam);
		List<EvCenarios.Peca> L = EvCenarios.livraCamera(EvCenarios.pecas(id, S.tv, k), G == null ? cam : G.inverso(cam), 3.0);
		List<TravessiaFx.Prim> l = new ArrayList<>();
		desenhar(mc, L, cam, mc.f_91063_.m_109153_().m_90583_(), vista, fundo, fundo.tinta, G, l);
		EvFxRender.desenhar(mc, l, cam, mc.f_91063_.m_109153_().m_90583_(), vista, EvVisual.porPx() * 2.0, true);
	}

	/**
	 * Only the tunnel ('anel') and backstage ('bastidor') stages have scenery. The ring follows
	 * the motor time when there is a sample; otherwise the stage's local time is used, with fixed
	 * durations of 8 and 7 s. No rotation or world state is applied.
	 */
	static void palco(EvPalcos.Palco palco, double tl, EvMotor.Amostra S, Vec3 o, Matrix4f vista, float pt) {
		String id = palco == EvPalcos.Palco.TUNEL ? "anel" : palco == EvPalcos.Palco.BASTIDOR ? "bastidor" : null;
		if (id == null) return;
		Minecraft mc = Minecraft.m_91087_();
		Vec3 camW = mc.f_91063_.m_109153_().m_90583_();
		double[] cam = {camW.f_82479_ - o.f_82479_, camW.f_82480_ - o.f_82480_, camW.f_82481_ - o.f_82481_};
		double t = "anel".equals(id) && S != null ? S.tv : tl;
		EvCenarios.Ctx k = new EvCenarios.Ctx();
		k.qual = EvVisual.qualidade();
		k.escolha = escolha();
		k.tl = t;
		k.dur = "anel".equals(id) ? 8.0 : 7.0;
		k.polido = POLIDO;
		k.olho = cam;
		Pal p = base(id);
		List<EvCenarios.Peca> L = EvCenarios.livraCamera(EvCenarios.pecas(id, t, k), cam, 3.0);
		List<TravessiaFx.Prim> l = new ArrayList<>();
		desenhar(mc, L, cam, camW, vista, p, p.tinta, null, l);
		EvFxRender.desenhar(mc, l, cam, camW, vista, EvVisual.porPx(), true);
	}


	// scenery rotation: tilt about X, then spin about Z around the pivot
	static final class Giro {
		final double[] pv; final double cz, sz, cx, sx;

		/**
		 * Angles arrive in degrees.
		 */
		private Giro(EvCenarios.Transformacao X) {
			this.pv = X.pivo();
			double z = Math.toRadians(X.rotZ()), x = Math.toRadians(X.rotX());
			cz = Math.cos(z); sz = Math.sin(z); cx = Math.cos(x); sx = Math.sin(x);
		}

		static Giro de(EvCenarios.Transformacao X) {
			// Returns null when both angles are under 1e-06 degrees; callers treat null as no
			// rotation.
			return X != null && (!(Math.abs(X.rotZ()) < 1e-06) || !(Math.abs(X.rotX()) < 1e-06)) ? new Giro(X) : null;
		}

		/**
		 * For directions the pivot does not matter: the X tilt acts on y and z, then the Z spin
		 * acts on x and y.
		 */
		double[] dir(double[] v) {
			double y1 = v[1] * cx - v[2] * sx;
			double z1 = v[1] * sx + v[2] * cx;
			return new double[] {v[0] * cz - y1 * sz, v[0] * sz + y1 * cz, z1};
		}

		/**
		 * The X tilt is taken about the origin; only the Z spin is taken about the pivot's x and
		 * y, and the pivot's z is unused.
		 */
		double[] p(double[] q) {
			double y1 = q[1] * cx - q[2] * sx;
			double z1 = q[1] * sx + q[2] * cx;
			double dx = q[0] - pv[0], dy = y1 - pv[1];
			return new double[] {pv[0] + dx * cz - dy * sz, pv[1] + dx * sz + dy * cz, z1};
		}

		/**
		 * Undoes p in reverse order. Example with no tilt, a 90 degree spin and the pivot at the
		 * origin: p maps (1,0,0) to (0,1,0), and this maps it back.
		 */
		double[] inverso(double[] w) {
			double dx = w[0] - pv[0], dy = w[1] - pv[1];
			double x = pv[0] + dx * cz + dy * sz;
			double y1 = pv[1] - dx * sz + dy * cz;
			double z1 = w[2];
			return new double[] {x, y1 * cx + z1 * sx, -y1 * sx + z1 * cx};
		}
	}


	/**
	 * Angles are in radians. The layout equals Rx * Ry * Rz, and its columns are the rotated local
	 * axes.
	 */
	static double[][] euler(double[] r) {
		double a = Math.cos(r[0]), b = Math.sin(r[0]), c = Math.cos(r[1]), d = Math.sin(r[1]), e = Math.cos(r[2]), f = Math.sin(r[2]);
		return new double[][] {
				{c*e, -c*f, d},
				{a*f + b*e*d, a*e - b*f*d, -b*c},
				{b*f - a*e*d, b*e + a*f*d, a*c}};
	}

	static double[] col(double[][] m, int j) { return new double[] {m[0][j], m[1][j], m[2][j]}; }


	/**
	 * Inverse of euler: y comes from m13, and x and z come from atan2. When |m13| is at least
	 * 0.9999999, z is fixed at 0 and x absorbs the combined turn.
	 */
	static double[] eulerDe(double[] ex, double[] ey, double[] ez) {
		double m11 = ex[0], m12 = ey[0], m13 = ez[0], m22 = ey[1], m23 = ez[1], m32 = ey[2], m33 = ez[2];
		double y = Math.asin(TfBase.clamp(m13, -1, 1)), x, z;
		if (Math.abs(m13) < 0.9999999) { x = Math.atan2(-m23, m33); z = Math.atan2(-m12, m11); }
		else { x = Math.atan2(m32, m22); z = 0; }
		return new double[] {x, y, z};
	}

	/**
	 * A name's position in TEX is its tile in the atlas; unknown or null names use tile 0.
	 */
	static int indice(String tex) {
		for (int i = 0; i < EvCenarios.TEX.length; i++) if (EvCenarios.TEX[i].equals(tex)) return i;
		return 0;
	}


	/**
	 * Cubes and discs use the shader only when it loaded, no shader pack is active and the atlas
	 * exists. Otherwise they become TravessiaFx primitives drawn before returning. Sprites and
	 * ribbons always go to l, and G rotates every position and direction.
	 */
	static void desenhar(Minecraft mc, List<EvCenarios.Peca> L, double[] cam, Vec3 camW, Matrix4f vista,
	                     Pal pal, double[] tinta, Giro G, List<TravessiaFx.Prim> l) {
		if (L.isEmpty()) return;
		boolean comShader = SHADER != null && !EvVisual.shaderPack() && atlas();
		List<TravessiaFx.Prim> reserva = comShader ? null : new ArrayList<>();
		BufferBuilder sol = null, mac = null;
		if (comShader) {
			sol = SOL;
			mac = MAC;
			if (sol.m_85732_()) sol.m_231175_().m_231200_();
			if (mac.m_85732_()) mac.m_231175_().m_231200_();
			// Both builders begin quads in the shader's vertex format; they are drawn or discarded
			// after the loop and closed again in finally.
			sol.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85820_);
			mac.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85820_);
		}
		int nSol = 0, nMac = 0;
		// Converted to sRGB because sprite and ribbon colours are mixed with it directly.
		double[] nevoaS = srgb(pal.nevoaCor());
		// no rim light or ambient occlusion under pixel, 8-colour or silhouette post effects
		boolean luzes = POLIDO
				&& (pal.pos() == null || !pal.pos().paleta8() && !(pal.pos().pixel() > 0.0) && !(pal.pos().silhueta() > 0.0));
		for (EvCenarios.Peca p : L) {
			switch (p.k) {
				case "cubo" -> {
					double[] c = G == null ? p.c : G.p(p.c);
					double[][] R = euler(p.rot);
					double[] ex = col(R, 0), ey = col(R, 1), ez = col(R, 2);
					if (G != null) { ex = G.dir(ex); ey = G.dir(ey); ez = G.dir(ez); }
					// Sides are floored at 1e-4, which keeps the divisions by size in cubo away
					// from zero.
					double[] tam = {Math.max(1e-4, p.tam[0]), Math.max(1e-4, p.tam[1]), Math.max(1e-4, p.tam[2])};
					if (comShader) {
						cubo(sol, vista, cam, c, new double[][] {ex, ey, ez}, tam, p.cor, p.luz, indice(p.tex),
								EvCenarios.TEX_T.getOrDefault(p.tex, 0d), luzes);
						nSol++;
					} else {
						// Linear colour times tint, plus 1.6 times the emission, clamped at 1 and
						// returned to sRGB. Example: linear 0.5, tint 1 and luz 0.25 give 0.5 +
						// 0.2 = 0.7.
						reserva.add(new TravessiaFx.Cubo(TravessiaFx.Lote.CUBO, c, tam, eulerDe(ex, ey, ez),
								srgb(clamp1(TfBase.V.add(mulV(lin(p.cor), tinta), TfBase.V.mul(lin(p.cor), 1.6 * p.luz)))), 1));
					}
				}
				case "disco" -> {
					double[] c = G == null ? p.c : G.p(p.c);
					double[] n = TfBase.V.norm(G == null ? p.n : G.dir(p.n));
					// Solid discs join the cubes in SOL at full alpha; the rest go to MAC with
					// their own alpha.
					boolean solido = "DISCO_SOLIDO".equals(p.lote);
					if (comShader) {
						disco(solido ? sol : mac, vista, cam, c, n, p.raio, p.cor, solido ? 1 : p.alfa, p.luz, solido);
						if (solido) nSol++; else nMac++;
					} else {
						// Same as cubes, except that the tinted part is scaled by 0.9.
						double[] cor = srgb(clamp1(TfBase.V.add(TfBase.V.mul(mulV(lin(p.cor), tinta), 0.9), TfBase.V.mul(lin(p.cor), 1.6 * p.luz))));
						reserva.add(new TravessiaFx.Disco(solido ? TravessiaFx.Lote.DISCO_SOLIDO : TravessiaFx.Lote.DISCO,
								c, n, p.raio, cor, solido ? 1 : p.alfa));
					}
				}
				case "sprite" -> {
					double[] c = G == null ? p.c : G.p(p.c);
					TravessiaFx.Lote lote = lote(p.lote, TravessiaFx.Lote.BRILHO);
					double f = nevoa(vista, cam, c, pal.nevoa());
					// HALO and PUFF sprites fade their colour toward the fog; other sprites fade
					// their alpha instead, and those below 0.004 are dropped.
					boolean normal = lote == TravessiaFx.Lote.HALO || lote == TravessiaFx.Lote.PUFF;
					double[] cor = normal && f > 0.002 ? TfBase.V.lerp(p.cor, nevoaS, f) : p.cor;
					double a = normal ? p.alfa : p.alfa * (1 - f);
					if (a > 0.004) l.add(new TravessiaFx.Sprite(lote, c, p.tamS, cor, a));
				}
				case "fita" -> {
					if (p.pts == null || p.pts.length < 2) break;
					TravessiaFx.Lote lote = lote(p.lote, TravessiaFx.Lote.GLOW);
					int n = p.pts.length;
					double[][] pts = new double[n][];
					double[] larg = new double[n];
					double[] alfa = new double[n];
					double fMed = 0;
					for (int i = 0; i < n; i++) {
						pts[i] = G == null ? p.pts[i] : G.p(p.pts[i]);
						larg[i] = p.larg;
						double f = nevoa(vista, cam, pts[i], pal.nevoa());
						fMed += f / n;
						double a = p.alfaPts != null ? p.alfaPts[i] : p.alfa;
						// SOMBRA ribbons keep their alpha and take the mean fog on their colour.
						// Other ribbons lose alpha per point and keep their colour.
						alfa[i] = lote == TravessiaFx.Lote.SOMBRA ? a : a * (1 - f);
					}
					double[] cor = lote == TravessiaFx.Lote.SOMBRA && fMed > 0.002 ? TfBase.V.lerp(p.cor, nevoaS, fMed) : p.cor;
					l.add(new TravessiaFx.Fita(lote, pts, larg, alfa, cor, false));
				}
				default -> {}
			}
		}
		// The fallback path ends here, and nothing was drawn from the shared builders.
		if (!comShader) {
			if (!reserva.isEmpty()) EvFxRender.desenhar(mc, reserva, cam, camW, vista, EvVisual.porPx(), true);
			return;
		}

		try {
			// The model-view stack is pushed here and popped in finally. Vertices are emitted
			// camera-relative, with vista passed in with each vertex.
			PoseStack mv = RenderSystem.getModelViewStack();
			mv.m_85836_();
			mv.m_166856_();
			RenderSystem.applyModelViewMatrix();
			try {
					ShaderInstance s = SHADER;
					RenderSystem.setShader(() -> s);
					RenderSystem.setShaderTexture(0, ATLAS);
					// The shader fogs cubes and discs itself, using the palette's tint, linear fog
					// colour and density.
					s.m_173356_("Tinta").m_5889_((float) tinta[0], (float) tinta[1], (float) tinta[2]);
					s.m_173356_("NevoaCor").m_5889_((float) pal.nevoaCor()[0], (float) pal.nevoaCor()[1], (float) pal.nevoaCor()[2]);
					s.m_173356_("NevoaDens").m_5985_((float) pal.nevoa());
					// Opaque pass: depth test and depth writes on, no blending, culling on.
					RenderSystem.enableDepthTest();
					RenderSystem.depthFunc(515);
					RenderSystem.depthMask(true);
					RenderSystem.disableBlend();
					RenderSystem.enableCull();
					if (nSol > 0) BufferUploader.m_231202_(sol.m_231175_());
					else sol.m_231175_().m_231200_();
					// translucent discs: blended, no depth writes
					RenderSystem.enableBlend();
					RenderSystem.defaultBlendFunc();
					RenderSystem.depthMask(false);
					if (nMac > 0) BufferUploader.m_231202_(mac.m_231175_());
					else mac.m_231175_().m_231200_();
				}
			finally {

				// Runs even after a failure: both builders are closed, depth writes, blending,
				// culling and the model-view stack are restored, and then GalacticDraw.restaurar
				// is called.
				if (SOL.m_85732_()) SOL.m_231175_().m_231200_();
				if (MAC.m_85732_()) MAC.m_231175_().m_231200_();
				RenderSystem.depthMask(true);
				RenderSystem.disableBlend();
				RenderSystem.enableCull();
				mv.m_85849_();
				RenderSystem.applyModelViewMatrix();
				GalacticDraw.restaurar();
			}
		} catch (RuntimeException f) {
			if (!avisou) EvCliente.LOG.error("[EventoAoVivo] os cen\u00e1rios do D falharam: {}", f.toString(), f);
			avisou = true;
		}
	}

	static double[] mulV(double[] a, double[] b) {
		return new double[]{a[0] * b[0], a[1] * b[1], a[2] * b[2]};
	}

	/**
	 * Only the upper bound is clamped; srgb1 clamps negatives later.
	 */
	static double[] clamp1(double[] c) {
		return new double[]{Math.min(1.0, c[0]), Math.min(1.0, c[1]), Math.min(1.0, c[2])};
	}

	/**
	 * Exact enum-constant match; null or unknown names give the default.
	 */
	static TravessiaFx.Lote lote(String nome, TravessiaFx.Lote padrao) {
		if (nome == null) return padrao;
		try {
			return TravessiaFx.Lote.valueOf(nome);
		} catch (IllegalArgumentException e) {
			return padrao;
		}
	}

	// exponential-squared fog over view-space depth
	static double nevoa(Matrix4f vista, double[] cam, double[] p, double dens) {
		// A non-positive or NaN density means no fog.
		if (!(dens > 0.0)) return 0.0;
		float x = (float) (p[0] - cam[0]);
		float y = (float) (p[1] - cam[1]);
		float z = (float) (p[2] - cam[2]);
		// Depth is minus the view-space z of the camera-relative point, taken from vista's third
		// row. Example: density 0.05 at depth 20 gives 1 - exp(-1) = 0.63.
		double prof = -(vista.m02() * x + vista.m12() * y + vista.m22() * z + vista.m32());
		return TfBase.clamp(1.0 - Math.exp(-dens * dens * prof * prof), 0.0, 1.0);
	}

	// vertex alpha carries face shading, the light UV carries texture index and emission
	static void cubo(BufferBuilder b, Matrix4f m, double[] cam, double[] c, double[][] eixos, double[] tam,
	                 double[] cor, double luz, int tex, double rep, boolean luzes) {
		// Six faces of four vertices each, camera-relative. Shading is 1.0 for a face pointing up,
		// 0.5 for one pointing down, and 0.8 * 0.75 = 0.6 for one along x.
		int r = cor8(cor[0]);
		int g = cor8(cor[1]);
		int bl = cor8(cor[2]);
		// Emission is stored in thousandths, clamped to 0..32767; luz 0.25 becomes 250.
		int luzQ = (int) Math.max(0L, Math.min(32767L, Math.round(luz * 1000.0)));
		double[] h = {tam[0] / 2.0, tam[1] / 2.0, tam[2] / 2.0};
		double[][] SIG = {{-1.0, -1.0}, {1.0, -1.0}, {1.0, 1.0}, {-1.0, 1.0}};
		// Half extents of the rotated box's axis-aligned bounds; yBase and alt give the vertical
		// span used for the AO gradient.
		double meiaAlt = h[0] * Math.abs(eixos[0][1]) + h[1] * Math.abs(eixos[1][1]) + h[2] * Math.abs(eixos[2][1]);
		double yBase = c[1] - meiaAlt;
		double alt = 2.0 * meiaAlt;
		double meiaX = h[0] * Math.abs(eixos[0][0]) + h[1] * Math.abs(eixos[1][0]) + h[2] * Math.abs(eixos[2][0]);
		double meiaZ = h[0] * Math.abs(eixos[0][2]) + h[1] * Math.abs(eixos[1][2]) + h[2] * Math.abs(eixos[2][2]);
		// AO applies only to boxes taller than 0.3 and no wider than AO_LARG. The rim applies only
		// to boxes whose longest side is at most RIM_MAX.
		boolean ao = luzes && alt > 0.3 && 2.0 * Math.max(meiaX, meiaZ) <= AO_LARG;
		boolean rimOk = luzes && Math.max(tam[0], Math.max(tam[1], tam[2])) <= RIM_MAX;
		for (int a = 0; a < 3; a++) {
			for (int s = 1; s >= -1; s -= 2) {
				// The edge axes swap with the sign, which reverses the corner order on the
				// opposite face so both faces of an axis wind outward.
				int e1 = s > 0 ? (a + 1) % 3 : (a + 2) % 3;
				int e2 = s > 0 ? (a + 2) % 3 : (a + 1) % 3;
				double[] nw = TfBase.V.mul(eixos[a], s);
				double f = nw[1] >= 0.0 ? 0.8 + 0.2 * nw[1] : 0.8 + 0.3 * nw[1];
				f *= 1.0 - 0.25 * Math.abs(nw[0]);
				int luzF = luzQ;
				if (rimOk) {
					double fx = c[0] + nw[0] * h[a] - cam[0];
					double fy = c[1] + nw[1] * h[a] - cam[1];
					double fz = c[2] + nw[2] * h[a] - cam[2];
					double d = Math.sqrt(fx * fx + fy * fy + fz * fz);
					// ndv measures how squarely the face centre faces the camera, and the rim is
					// added only for front faces. Example: ndv 0.5 on a side face gives 0.125 *
					// 0.825 = 0.103, and with RIM_K that adds 27 thousandths.
					double ndv = d > 1e-06 ? -(nw[0] * fx + nw[1] * fy + nw[2] * fz) / d : 1.0;
					if (ndv > 0.0) {
						double rim = Math.pow(1.0 - ndv, 3.0) * (0.65 + 0.35 * TfBase.clamp(nw[1] + 0.5, 0.0, 1.0));
						luzF = (int) Math.max(0L, Math.min(32767L, Math.round((luz + RIM_K * rim) * 1000.0)));
					}
				}
				double du = a == 0 ? tam[2] : tam[0];
				double dv = a == 1 ? tam[2] : tam[1];
				// The pattern repeats about once per rep units, at least once. A 5-unit face with
				// rep 2 gives floor(2.5 + 0.5) = 3 repeats.
				double ru = rep > 0.0 ? Math.max(1.0, Math.floor(du / rep + 0.5)) : 1.0;
				double rv = rep > 0.0 ? Math.max(1.0, Math.floor(dv / rep + 0.5)) : 1.0;
				for (double[] q : SIG) {
					double[] loc = new double[3];
					loc[a] = s * h[a];
					loc[e1] = q[0] * h[e1];
					loc[e2] = q[1] * h[e2];
					double[] w = {c[0] + eixos[0][0] * loc[0] + eixos[1][0] * loc[1] + eixos[2][0] * loc[2],
							c[1] + eixos[0][1] * loc[0] + eixos[1][1] * loc[1] + eixos[2][1] * loc[2],
							c[2] + eixos[0][2] * loc[0] + eixos[1][2] * loc[1] + eixos[2][2] * loc[2]};
					// Local coordinates divided by size lie in -0.5..0.5, so u and v span 0..1 per
					// repeat, with the sign chosen per face.
					double x = loc[0] / tam[0];
					double y = loc[1] / tam[1];
					double z = loc[2] / tam[2];
					double u;
					double v;
					if (a == 0) {
						u = s > 0 ? 0.5 - z : 0.5 + z;
						v = 0.5 + y;
					} else if (a == 1) {
						u = 0.5 + x;
						v = s > 0 ? 0.5 - z : 0.5 + z;
					} else {
						u = s > 0 ? 0.5 + x : 0.5 - x;
						v = 0.5 + y;
					}
					// Darkens by up to AO_K at the box's bottom, fading to nothing at its top.
					double fv = ao ? f * (1.0 - AO_K * (1.0 - TfBase.clamp((w[1] - yBase) / alt, 0.0, 1.0))) : f;
					b.m_252986_(m, (float) (w[0] - cam[0]), (float) (w[1] - cam[1]), (float) (w[2] - cam[2]))
							.m_6122_(r, g, bl, cor8(fv)).m_7421_((float) (u * ru), (float) (v * rv)).m_7120_(tex, luzF)
							.m_5752_();
				}
			}
		}
	}

	// each slice is a degenerate quad (centre, edge, edge, edge), emitted for both windings
	static void disco(BufferBuilder b, Matrix4f m, double[] cam, double[] c, double[] n, double raio, double[] cor,
	                  double alfa, double luz, boolean solido) {
		// Crosses with X when the normal is near vertical and with Y otherwise, so the cross
		// product never vanishes.
		double[] eu = TfBase.V.norm(Math.abs(n[1]) > 0.9 ? TfBase.V.cross(n, new double[]{1.0, 0.0, 0.0})
				: TfBase.V.cross(n, new double[]{0.0, 1.0, 0.0}));
		double[] ev = TfBase.V.cross(n, eu);
		int r = cor8(cor[0]);
		int g = cor8(cor[1]);
		int bl = cor8(cor[2]);
		int a8 = cor8(alfa);
		// The first light value is 100 for solid discs and 101 for translucent ones, in the slot
		// where cubes put their texture index.
		int modo = solido ? 100 : 101;
		int luzQ = (int) Math.max(0L, Math.min(32767L, Math.round(luz * 1000.0)));
		float cx = (float) (c[0] - cam[0]);
		float cy = (float) (c[1] - cam[1]);
		float cz = (float) (c[2] - cam[2]);
		for (int i = 0; i < DISCO_LADOS; i++) {
			double a0 = i * 2 * Math.PI / DISCO_LADOS;
			double a1 = (i + 1) * 2 * Math.PI / DISCO_LADOS;
			double c0 = Math.cos(a0);
			double s0 = Math.sin(a0);
			double c1 = Math.cos(a1);
			double s1 = Math.sin(a1);
			double[] p0 = {c[0] + raio * (eu[0] * c0 + ev[0] * s0), c[1] + raio * (eu[1] * c0 + ev[1] * s0),
					c[2] + raio * (eu[2] * c0 + ev[2] * s0)};
			double[] p1 = {c[0] + raio * (eu[0] * c1 + ev[0] * s1), c[1] + raio * (eu[1] * c1 + ev[1] * s1),
					c[2] + raio * (eu[2] * c1 + ev[2] * s1)};
			// The second pass swaps the edge vertices, so each slice shows from both sides with
			// culling on. The repeated B completes the four-vertex quad.
			for (int lado = 0; lado < 2; lado++) {
				double[] A = lado == 0 ? p0 : p1;
				double[] B = lado == 0 ? p1 : p0;
				double ua = lado == 0 ? c0 : c1;
				double va = lado == 0 ? s0 : s1;
				double ub = lado == 0 ? c1 : c0;
				double vb = lado == 0 ? s1 : s0;
				// The centre's UV is 0,0 and the rim's UV is the unit circle's cos and sin, so UV
				// length equals radial distance.
				b.m_252986_(m, cx, cy, cz).m_6122_(r, g, bl, a8).m_7421_(0.0F, 0.0F).m_7120_(modo, luzQ).m_5752_();
				b.m_252986_(m, (float) (A[0] - cam[0]), (float) (A[1] - cam[1]), (float) (A[2] - cam[2]))
						.m_6122_(r, g, bl, a8).m_7421_((float) ua, (float) va).m_7120_(modo, luzQ).m_5752_();
				b.m_252986_(m, (float) (B[0] - cam[0]), (float) (B[1] - cam[1]), (float) (B[2] - cam[2]))
						.m_6122_(r, g, bl, a8).m_7421_((float) ub, (float) vb).m_7120_(modo, luzQ).m_5752_();
				b.m_252986_(m, (float) (B[0] - cam[0]), (float) (B[1] - cam[1]), (float) (B[2] - cam[2]))
						.m_6122_(r, g, bl, a8).m_7421_((float) ub, (float) vb).m_7120_(modo, luzQ).m_5752_();
			}
		}
	}

	static int cor8(double v) {
		return (int) Math.max(0L, Math.min(255L, Math.round(v * 255.0)));
	}

	// builds the greyscale pattern atlas: one 16x16 tile per texture, stacked vertically
	static boolean atlas() {
		if (atlasPronto) return true;
		// Off the render thread this returns false, which sends the caller to the fallback path; a
		// later call retries.
		if (!RenderSystem.isOnRenderThread()) return false;
		try {
			int N = EvCenarios.TEX.length;
			NativeImage img = new NativeImage(16, 16 * N, false);
			for (int k = 0; k < N; k++) {
				double[] v = EvCenarios.padrao(EvCenarios.TEX[k]);
				for (int i = 0; i < 256; i++) {
					// Each pattern gives 256 values, scaled by 255 and laid out row by row in its
					// tile.
					int g = (int) Math.round(v[i] * 255.0);
					int x = i % 16;
					int y = i / 16;
					// Written as opaque grey with equal channels, so the channel byte order does
					// not matter.
					img.m_84988_(x, k * 16 + y, 0xff000000 | g << 16 | g << 8 | g);
				}
			}
			Minecraft.m_91087_().m_91097_().m_118495_(ATLAS, new DynamicTexture(img));
			atlasPronto = true;
		} catch (RuntimeException f) {
			if (!avisou) EvCliente.LOG.warn("[EventoAoVivo] o atlas dos padr\u00f5es falhou: {}", f.toString());
			avisou = true;
		}
		return atlasPronto;
	}
}
