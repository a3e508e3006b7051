/*
 * Renders a night scene around a dial-like disc with twelve Roman numerals, a brass rim, stacked
 * hubs, gears, candles, a rotating blade and two swinging or attached spheroids, plus dust, light
 * shafts and flames. preparar builds the meshes a few at a time across calls, following PASSOS,
 * and stores them in malhas. desenhar then draws the sky, an optional "sol" realm, the king, the
 * candle actor and the disc, calls mundo for the dial, the parts and the lights, and finally
 * places effects along the blade. The geometry in pecas, face and luzes is pure and is driven by
 * tau, the grey blend from cinza and named curves. liberar empties malhas and resets the step
 * counter, so preparation starts again from the first group.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

public final class AmNoiteRelogio extends AmReino {

	@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Shaders {
		private Shaders() {}

		/**
		 * Each call stores the loaded shader in its static field through the callback.
		 */
		@SubscribeEvent
		public static void registrarAmNoiteRelogio(RegisterShadersEvent e) {
			AmPalcoGl.registrar(e, "am_noite_ceu_relogio", DefaultVertexFormat.f_85811_, s -> AmNoiteRelogio.CEU = s);
			AmPalcoGl.registrar(e, "am_noite_mostrador", DefaultVertexFormat.f_85811_, s -> AmNoiteRelogio.FACE = s);
			AmPalcoGl.registrar(e, "am_noite_latao", DefaultVertexFormat.f_85811_, s -> AmNoiteRelogio.LATAO = s);
			AmPalcoGl.registrar(e, "am_noite_lamina", DefaultVertexFormat.f_85811_, s -> AmNoiteRelogio.LAMINA = s);
			AmPalcoGl.registrar(e, "am_noite_abobora", DefaultVertexFormat.f_85811_, s -> AmNoiteRelogio.ABOBORA = s);
			AmPalcoGl.registrar(e, "am_noite_numeral", DefaultVertexFormat.f_85811_, s -> AmNoiteRelogio.NUMERAL = s);
		}
	}

	/**
	 * Each field is null until its shader is registered, and every draw path here checks for null
	 * before using one. volatile makes a value stored by the registration callback visible to
	 * later reads on any thread.
	 */
	static volatile ShaderInstance CEU, FACE, LATAO, LAMINA, ABOBORA, NUMERAL;
	/**
	 * Looks up a named curve value and falls back to the given default; q::curva is passed in this
	 * form.
	 */
	public interface Curvas {

		double v(String nome, double padrao);
	}

	/**
	 * Holds the uploaded meshes keyed by the names in PASSOS. preparar fills it and liberar
	 * empties it, and mundo skips any part whose key is missing.
	 */
	final Map<String, AmPalcoGl.Malha> malhas = new HashMap<>();
	/**
	 * Index of the next PASSOS group that preparar will build.
	 */
	int passo;
	/**
	 * These three batches are reused each frame and cleared at the start of desenharLuzes.
	 */
	final AmNoiteLoteTela lLuz = new AmNoiteLoteTela();
	final AmNoiteLoteTela lRisco = new AmNoiteLoteTela();
	final AmNoiteLoteTela lChama = new AmNoiteLoteTela();
	final List<Peca> lista = new ArrayList<>();

	/**
	 * Rows are {gear mesh digit, distance from the centre, angle in radians, spin rate per tau}.
	 * For example, row 1 sits at about (70.8, 27.5) from the centre on the second layer and spins
	 * at -0.46 rad per tau.
	 */
	static final double[][] PERTO = {
			{0, 150, 0.0, 0.32}, {1, 76, 1.2, -0.46}, {2, 188, 2.1, 0.22}, {3, 118, 3.0, -0.60},
			{0, 196, 3.9, -0.30}, {1, 140, 4.5, 0.44}, {2, 86, 5.3, -0.20}, {3, 176, 5.9, 0.62},
			{0, 128, 0.7, 0.30}};

	/**
	 * Rows are {radius, teeth, windows} passed to roda for the "eng" meshes. Row 0 gives a
	 * 92-radius gear with 22 teeth and 8 windows.
	 */
	static final double[][] G0 = {
			{92, 22, 8}, {64, 16, 6}, {128, 28, 10}, {48, 12, 5}};

	/**
	 * Rows are {gear radius, distance, angle, height above the dial, spin rate about local Z}. The
	 * tooth count is round(radius/12), so the 520 row gets 43 teeth.
	 */
	static final double[][] LONGE = {
			{520, 980, 0.55, 420, 0.05}, {380, 1120, -0.80, 260, -0.08}, {620, 1240, 2.20, 340, 0.04},
			{340, 900, 3.50, 140, -0.09}, {460, 1060, -2.20, 180, 0.06}};

	/**
	 * Rows are {top radius, bottom radius, height, offset above the dial}. Row 0 is an 8-high hub,
	 * 72 wide at the bottom and 66 at the top, centred 4 above the dial.
	 */
	static final double[][] CUBO = {
			{66, 72, 8, 4}, {50, 58, 12, 14}, {32, 40, 10, 25}, {20, 24, 8, 34}};

	/**
	 * Seven groups, one built per preparar call. Each name is both a case in construir and a key
	 * in malhas.
	 */
	static final String[][] PASSOS = {
			{"mostrador"}, {"aro", "cubo0", "cubo1", "cubo2", "cubo3", "vela", "haste"},
			{"horas", "lamina"}, {"abob19", "abob92"},
			{"eng0", "eng1", "eng2", "eng3"}, {"longe0", "longe1", "longe2"},
			{"longe3", "longe4", "numerais"}};

	/**
	 * These values index the shader array in mundo, which must list its shaders in this same
	 * order.
	 */
	static final int LATAO_S = 0, LAMINA_S = 1, ABOBORA_S = 2, NUMERAL_S = 3;

	/**
	 * pecas passes these values for Peca.normal as literals: 0 for most parts, 1 for the candles
	 * and 2 for the numerals.
	 */
	static final double N_VISTA = 0, N_LOCAL = 1, N_MUNDO = 2;

	@Override

	public String id() {

		return "relogio";
	}

	static AmNoiteDados dados() {

		return AmNoitePalma.dados();
	}

	/**
	 * Takes x and z from relCentro, with z negated, and y from relXii.
	 */
	static double[] Cw(AmNoiteDados d) {

		return new double[]{d.relCentro[0], d.relXii[1], -d.relCentro[2]};
	}

	/**
	 * The dial plane lies 3.9 below the relXii height.
	 */
	static double YF(AmNoiteDados d) {

		return d.relXii[1] - 3.9;
	}

	/**
	 * Each call builds one group, so seven calls complete the scene and the last of them returns
	 * true. Any later call returns true at once without doing work. The last group also makes sure
	 * the glow, flame and streak textures exist. A null from construir leaves that name out of
	 * malhas.
	 */
	@Override
	public boolean preparar() {
		if (passo >= PASSOS.length) return true;
		if (passo == PASSOS.length - 1) { AmPalcoLote.BRILHO(); AmPalcoGl.textura("noite_chama", 64, 128, true, false, CHAMA); AmPalcoGl.textura("noite_risco", 16, 128, true, false, RISCO); }
		AmNoiteDados D = dados();
		for (String n : PASSOS[passo]) {
			AmPalcoGl.MalhaB b = construir(n, D);
			if (b != null) malhas.put(n, b.enviar("noite_rel_" + n));
		}
		passo++;
		return passo >= PASSOS.length;
	}

	@Override
	public double exposicao(AmPalcoQuadro q) {

		return 1.6125;
	}

	@Override
	public double[] fundo(AmPalcoQuadro q) {

		return new double[]{0.004, 0.004, 0.002};
	}

	/**
	 * The curve is clamped to [0,1]. With no curve the value is 0, and the scene uses it as a grey
	 * blend weight.
	 */
	static double cinza(AmPalcoQuadro q) {

		return AmPalcoRuido.clamp(q.curva("pos.parado", 0.0), 0.0, 1.0);
	}

	@Override
	public double[][] luzCorpos(AmPalcoQuadro q) {

		// At cin=1, k=0.45, so the second row becomes {0.324, 0.279, 0.117}. The first row stays
		// constant.
		double k = 1.0 - .55 * cinza(q);
		return new double[][]{{0.15, 0.85, -0.5}, {0.72 * k, 0.62 * k, 0.26 * k}, {0.30 * k, 0.28 * k, 0.17 * k}};
	}

	@Override
	public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
		AmNoiteDados d = dados();
		// tau follows q.est when it is present and falls back to the frame time q.t otherwise.
		double tau = q.est == null ? q.t : q.est.tau;
		double cin = cinza(q);
		ShaderInstance s = CEU;
		if (s != null) {
			// tau is wrapped to 3600 so the float passed to the shader stays small.
			AmPalcoGl.u(s, "Ceu", (float) (tau % 3600.0), (float) cin, 0f, 0f);
			AmPalcoCeu.desenhar(q, s);
		}
		// The "sol" realm is drawn only when bit 0x10 is clear and cedeAbre is set, starting 0.05
		// before that time. Its preparar runs every frame until it reports ready. Failures are
		// reported, and the render state is restored either way.
		if ((AmNoite.auditDesligar & 0x10) == 0 && !Double.isNaN(d.cedeAbre) && q.t >= d.cedeAbre - 0.05) {
			AmReino nr = AmPalco.reino("sol");
			try {
				if (nr instanceof AmNoiteSol ns && ns.preparar()) ns.mundo(q, buffers, false);
			} catch (RuntimeException | LinkageError e) { AmPalco.falhou("noite_queda_sol", e); }
			AmPalco.restaurarEstado(q);
		}
		AmNoiteRei.desenhar(q, buffers, q.ator("rei"), null);
		AmPalco.restaurarEstado(q);
		AmMotor.AtorS vela = q.ator("vela_xii");
		// The candle actor is skipped when its visibility is 0.02 or less.
		if (vela != null && vela.vis > .02) {
			try { q.ator(buffers, vela); buffers.m_109911_(); } catch (RuntimeException | LinkageError e) { AmPalco.falhou("noite_vela", e); }
			AmPalco.restaurarEstado(q);
		}
		double vk = AmPalcoRuido.clamp(q.curva("noite.relogio.vela", 0), 0, 1);
		double ck = 1 - .75 * cin;
		// With cin=0 and vk=0 the colour is {0.78, 0.70, 0.42}. With cin=1 it becomes {0.495,
		// 0.475, 0.485}, almost grey.
		AmNoiteDisco.desenhar(q, new double[]{0.78 * ck + .30 * cin + .25 * vk, 0.70 * ck + .30 * cin + .16 * vk, 0.42 * ck + .38 * cin});
		AmPalco.restaurarEstado(q);
		mundo(q, buffers, true);
		double[] off = q.doShow(new double[]{0, 0, 0});
		double ang = angulo(q::curva);
		double[] cen = Cw(d);
		AmNoiteFx.desenhar(q, new AmNoiteFx.Alvo() {
			@Override
			public double[] de(String id, AmShow.Evento e) { return parada(0, 1, new AmMotor.Mulberry(7L)); }
			@Override
			public double[] parada(int i, int n, AmMotor.Mulberry rng) {
				// Points lie in the blade's local frame: x is -23.2, z is about 258±19 and the
				// height is 1.4 to 9.9 above relXii. They are turned with the same rotateY
				// convention as the blade matrix in pecas, so they follow the blade angle.
				double zz = 258 + (rng.proximo() - 0.5) * 38, altura = 1.4 + rng.proximo() * 8.5, xl = -23.2;
				double sn = Math.sin(ang), cs = Math.cos(ang);
				return new double[]{cen[0] + xl * cs + zz * sn + off[0], d.relXii[1] + altura + off[1], cen[2] - xl * sn + zz * cs + off[2]};
			}
		});
	}

	static double angulo(Curvas c) {

		// The curve is in degrees and its sign is flipped. The default -44 gives about +0.768 rad.
		return -c.v("noite.relogio.minuto", -44.0) * Math.PI / 180.0;
	}

	void mundo(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers, boolean dono) {
		AmNoiteDados d = dados();
		double t = q.t;
		double tau = q.est == null ? t : q.est.tau;
		// Grey is applied only when dono is true; otherwise cin is 0.
		double cin = dono ? cinza(q) : 0.0;
		double[] off = q.doShow(new double[]{0, 0, 0});
		// The camera is moved back by the show offset, while mvCp moves the geometry forward by
		// the same offset. Both therefore work in the coordinates built around Cw.
		double[] cam = {q.cam[0] - off[0], q.cam[1] - off[1], q.cam[2] - off[2]};

		Matrix4f mvCp = new Matrix4f(q.mv).translate((float) off[0], (float) off[1], (float) off[2]);

		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(true);
		ShaderInstance faceSh = FACE;
		AmPalcoGl.Malha face = malhas.get("mostrador");
		if (faceSh != null && face != null) {
			// The dial mesh is built in world coordinates, so it is drawn with no model matrix.
			float[][] uniformes = face(d, tau, cin, q::curva, cam);
			AmPalcoGl.opaco(faceSh);
			AmPalcoGl.u(faceSh, "Cam", uniformes[0]);
			AmPalcoGl.u(faceSh, "Centro", uniformes[1]);
			AmPalcoGl.u(faceSh, "Face", uniformes[2]);
			AmPalcoGl.u(faceSh, "Face2", uniformes[3]);
			AmPalcoGl.u(faceSh, "Exposicao", new float[]{(float) q.exposicao});
			AmPalcoGl.desenhar(face, faceSh, mvCp, q.proj);
		}

		// The list is cleared and refilled every frame.
		lista.clear();
		pecas(d, tau, cin, q::curva, lista);
		ShaderInstance[] shaders = {LATAO, LAMINA, ABOBORA, NUMERAL};
		for (Peca peca : lista) {
			ShaderInstance sh = shaders[peca.shader];
			AmPalcoGl.Malha malha = malhas.get(peca.malha);
			if (sh == null || malha == null) continue;
			AmPalcoGl.opaco(sh);
			AmPalcoGl.u(sh, "Modelo", peca.modelo);
			AmPalcoGl.u(sh, "Peca", (float) peca.baixo, (float) peca.cin, (float) peca.racha, (float) peca.normal);
			AmPalcoGl.u(sh, "Exposicao", new float[]{(float) q.exposicao});
			AmPalcoGl.desenhar(malha, sh, mvCp, q.proj);
		}
		desenharLuzes(q, d, cam, tau, cin, off);
		AmPalco.restaurarEstado(q);
	}

	public record Peca(String malha, int shader, Matrix4f modelo, double baixo, double cin, double racha, double normal) {}

	public interface Luzes {
		void po(double x, double y, double z, double tam, double r, double g, double b, double a);
		void facho(double x, double y, double z, double larg, double alonga, double r, double g, double b, double a);
		void chama(double x, double y, double z, double tam, double r, double g, double b, double a);
	}

	/**
	 * Appends 36 parts in a fixed order. Every matrix places a mesh built at the origin, except
	 * the numerals, whose mesh is already in world coordinates.
	 */
	static void pecas(AmNoiteDados d, double tau, double cin, Curvas curvas, List<Peca> out) {
		double[] cen = Cw(d);
		double yMostrador = YF(d);
		double raio = d.relRaio;
		float cx = (float) cen[0], cz = (float) cen[2];
		out.add(new Peca("aro", LATAO_S, new Matrix4f().translate(cx, (float) (yMostrador - 15), cz), 0.7, cin, 0, 0));
		for (int i = 0; i < CUBO.length; i++)
			out.add(new Peca("cubo" + i, LATAO_S, new Matrix4f().translate(cx, (float) (yMostrador + CUBO[i][3]), cz), 1, cin, 0, 0));
		out.add(new Peca("horas", LATAO_S, new Matrix4f().translate(cx, (float) (yMostrador + 9.5), cz), 0.72, cin, 0, 0));
		// Candles stand at positions 1 to 11 in 30° steps, leaving position 0 empty, on a circle
		// of radius raio-30. At i=3 the candle sits at x = centre-(raio-30).
		for (int i = 1; i <= 11; i++) {
			double a = i * Math.PI / 6.0;
			out.add(new Peca("vela", LATAO_S, new Matrix4f().translate((float) (cen[0] - Math.sin(a) * (raio - 30)), (float) (yMostrador + 12), (float) (cen[2] + Math.cos(a) * (raio - 30))), 0.30, cin, 0, 1));
		}
		for (int i = 0; i < PERTO.length; i++) {
			double[] g = PERTO[i];
			// The rows fall on three layers, 16, 29 and 42 below the dial. baixo falls from 0.30
			// for the first row to 0.204 for the ninth.
			Matrix4f m = new Matrix4f().translate((float) (cen[0] + Math.sin(g[2]) * g[1]), (float) (yMostrador - 16 - (i % 3) * 13), (float) (cen[2] + Math.cos(g[2]) * g[1])).rotateY((float) (tau * g[3]));
			out.add(new Peca("eng" + (int) g[0], LATAO_S, m, 0.30 - i * 0.012, cin, 0, 0));
		}
		for (int i = 0; i < LONGE.length; i++) {
			double[] g = LONGE[i];
			// Tilts each wheel by 1.4507964 rad, which is 0.12 short of a quarter turn, then spins
			// it about its own Z by g[4] rad per tau.
			Matrix4f m = new Matrix4f().translate((float) (cen[0] + Math.sin(g[2]) * g[1]), (float) (yMostrador + g[3]), (float) (cen[2] + Math.cos(g[2]) * g[1])).rotateX(1.4507964F).rotateZ((float) (g[4] * tau));
			out.add(new Peca("longe" + i, LATAO_S, m, 0.035, cin, 0, 0));
		}
		out.add(new Peca("numerais", NUMERAL_S, new Matrix4f(), 1.0, cin, 0, 2.0));
		double ang = angulo(curvas);
		double alt = curvas.v("noite.relogio.lamina.alt", 0.0);
		double racha = AmPalcoRuido.clamp(curvas.v("noite.relogio.lamina.racha", 0.0), 0, 1);
		// The blade turns by the minute angle and rises by the curve value alt. abob19 is derived
		// from mL, so it moves with the blade.
		Matrix4f mL = new Matrix4f().translate(cx, (float) (d.relXii[1] + 0.2 + alt), cz).rotateY((float) ang);
		out.add(new Peca("lamina", LAMINA_S, mL, 1.0, cin, racha, 0.0));
		out.add(new Peca("abob19", ABOBORA_S, new Matrix4f(mL).translate(0, 5, -78), 1.0, cin, 0, 0));
		// The pivot is 1420 above the dial and 520 back along -z. It swings ±0.22 rad about Z with
		// a period of 4.21052 in tau, and the rod and the large sphere hang from it.
		Matrix4f mP = new Matrix4f().translate(cx, (float) (yMostrador + 1420.0), (float) (cen[2] - 520)).rotateZ((float) (0.22 * Math.sin(tau * 2.0 * Math.PI / 4.21052)));
		out.add(new Peca("haste", LATAO_S, new Matrix4f(mP).translate(0, -595, 0), 0.26, cin, 0, 0));
		out.add(new Peca("abob92", ABOBORA_S, new Matrix4f(mP).translate(0, -1262, 0), 1.0, cin, 0, 0));
	}

	/**
	 * Returns four uniform vectors: the camera, the dial centre, {tau mod 3600, cin, racha, cede},
	 * and {fresta, relRaioXii, 0, 0}. cede is clamped to [0,1.4], while the other curves are
	 * clamped to [0,1].
	 */
	static float[][] face(AmNoiteDados d, double tau, double cin, Curvas curvas, double[] camCp) {

		double[] cen = Cw(d);
		return new float[][]{
				{(float) camCp[0], (float) camCp[1], (float) camCp[2]},
				{(float) cen[0], (float) YF(d), (float) cen[2]},
				{(float) (tau % 3600.0), (float) cin, (float) AmPalcoRuido.clamp(curvas.v("noite.relogio.racha", 0.0), 0, 1), (float) AmPalcoRuido.clamp(curvas.v("noite.relogio.cede", 0.0), 0, 1.4)},
				{(float) AmPalcoRuido.clamp(curvas.v("noite.relogio.fresta", 0.0), 0, 1), (float) d.relRaioXii, 0, 0}
		};
	}

	static void luzes(AmNoiteDados d, double[] camCp, double tau, double cin, int nPo, Luzes out) {
		double[] cen = Cw(d);
		double yMostrador = YF(d);
		double raio = d.relRaio;

		for (int i = 0; i < nPo; i++) {
			// Each dust mote is seeded from its index, so it drifts the same way every frame.
			AmMotor.Mulberry rng = new AmMotor.Mulberry(2017 + i * 37L);
			double len = 170 + rng.proximo() * 180;
			double x = camCp[0] + ((rng.proximo() * len + tau * (1.2 + rng.proximo() * 1.4)) % len) - len / 2;
			double y = camCp[1] + ((rng.proximo() * len + tau * (0.5 + rng.proximo() * 0.8)) % len) - len / 2;
			// Java % keeps the sign of the dividend, so adding len and taking % again maps
			// negative values into [0,len). With len=200 and -30 the result is 170, an offset of
			// 70 from the camera.
			double z = camCp[2] + (((rng.proximo() * len - tau * (0.6 + rng.proximo())) % len + len) % len) - len / 2;
			double mix = 1 - 0.8 * cin;
			out.po(x, y, z, 0.42 + rng.proximo() * 0.6, 0.95 * mix + 0.45 * (1 - mix), 0.85 * mix + 0.42 * (1 - mix), 0.30 * mix + 0.50 * (1 - mix), 0.5);
		}

		double kc = 1 - cin;
		for (int i = 0; i < 12; i++) {
			AmMotor.Mulberry rng = new AmMotor.Mulberry(250 + i * 11L);
			double a = rng.proximo() * 6.283, r = 92 + rng.proximo() * 110;
			double x = cen[0] + Math.sin(a) * r, z = cen[2] + Math.cos(a) * r, h = 170 + rng.proximo() * 150;
			// The brightness pulses between 0.03 and 0.08, scaled by 1-cin, so the shafts vanish
			// at cin=1. Each shaft's base sits 60 below the dial.
			double k = (0.03 + 0.05 * (0.5 + 0.5 * Math.sin(tau * 0.5 + i))) * kc;
			out.facho(x, yMostrador - 60 + h / 2, z, 14 + rng.proximo() * 16, h / 18.0,
					1.30 * k, 1.08 * k, 0.32 * k, 1.0);
		}

		for (int i = 1; i <= 11; i++) {
			double a = i * Math.PI / 6.0;
			// Uses the same positions as the candle parts, but 30 above the dial instead of 12.
			double x = cen[0] - Math.sin(a) * (raio - 30), z = cen[2] + Math.cos(a) * (raio - 30);
			double pulso = 1.0 + 0.10 * Math.sin(tau * 9.0 + i);
			// The colour is (0.72, 0.30, 1.50) at cin=0 and (0.588, 0.50, 0.80) at cin=1.
			out.chama(x, yMostrador + 30, z, 13.0 * pulso, 0.72 * (1 - 0.6 * cin) + 0.30 * cin, 0.30 + 0.20 * cin, 1.50 - 0.70 * cin, 0.95);
		}
	}

	void desenharLuzes(AmPalcoQuadro q, AmNoiteDados d, double[] camCp, double tau, double cin, double[] off) {
		lLuz.limpar();
		lLuz.textura(AmPalcoLote.BRILHO());
		lRisco.limpar();
		// Called with the same arguments as in preparar.
		lRisco.textura(AmPalcoGl.textura("noite_risco", 16, 128, true, false, RISCO));
		lChama.limpar();
		lChama.textura(AmPalcoGl.textura("noite_chama", 64, 128, true, false, CHAMA));
		Matrix4f mv = q.mv;
		// In JOML, m10 and m11 are the view x and y of the world up axis. ax and ay hold that
		// screen direction normalised, and b is perpendicular to it. The 1e-5 avoids dividing by
		// zero when looking straight up or down.
		double ux = mv.m10(), uy = mv.m11();
		double ul = Math.hypot(ux, uy) + 1e-5, ax = ux / ul, ay = uy / ul, bx = ay, by = -ax;
		// Rows 0 and 1 of the view rotation give the view's x and y axes in world space. Adding
		// them turns screen offsets into world offsets, so each shaft faces the camera and
		// stretches along on-screen up.
		double[] eixoX = {mv.m00(), mv.m10(), mv.m20()}, eixoY = {mv.m01(), mv.m11(), mv.m21()};
		int nPo = q.pedir(150);
		luzes(d, camCp, tau, cin, nPo, new Luzes() {
			@Override public void po(double x, double y, double z, double tam, double r, double g, double b, double a) { lLuz.sprite(q, x + off[0], y + off[1], z + off[2], tam, r, g, b, a); }
			@Override public void facho(double x, double y, double z, double larg, double alonga, double r, double g, double b, double a) {
				double hw = larg * .5, hl = larg * alonga * .5;
				double[][] pts = new double[4][], sinais = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
				for (int k = 0; k < 4; k++) {
					double dx = bx * hw * sinais[k][0] + ax * hl * sinais[k][1], dy = by * hw * sinais[k][0] + ay * hl * sinais[k][1];
					pts[k] = new double[]{x + off[0] + eixoX[0] * dx + eixoY[0] * dy, y + off[1] + eixoX[1] * dx + eixoY[1] * dy, z + off[2] + eixoX[2] * dx + eixoY[2] * dy};
				}
				lRisco.quad(q, pts[0], pts[1], pts[2], pts[3], r, g, b, a);
			}
			@Override public void chama(double x, double y, double z, double tam, double r, double g, double b, double a) { lChama.sprite(q, x + off[0], y + off[1], z + off[2], tam, r, g, b, a); }
		});
		RenderSystem.enableDepthTest();
		lRisco.desenhar(q);
		lLuz.desenhar(q);
		lChama.desenhar(q);
		RenderSystem.depthMask(true);
	}

	/**
	 * Makes a 64×128 white sprite whose shape is carried only in alpha. uu runs from -1 to 1
	 * across, vv runs from about 1 down to 0 over the rows, and the body narrows as vv grows, with
	 * its lower 12% pinched. Alpha is quantised to 1/255 before sr.
	 */
	static final AmPalcoGl.Pintura CHAMA = (x, y, u, v, cor) -> {
		double uu = (x + .5) / 64.0 * 2 - 1, vv = 1 - (y + .5) / 128.0;
		double larg = 0.95 * Math.pow(Math.max(0, 1 - vv), 0.55) * (0.75 + 0.25 * Math.sin(vv * 9 + uu * 3)) * (vv < .12 ? 0.6 + 3.3 * vv : 1);
		double a = AmPalcoRuido.clamp(1 - Math.abs(uu) / Math.max(.02, larg), 0, 1);
		a = Math.pow(a, 1.4) * AmPalcoRuido.clamp(vv * 6.0, 0, 1) * AmPalcoRuido.clamp((1 - vv) * 1.6, 0, 1);
		a = Math.round(255 * a) / 255.0;
		cor[0] = cor[1] = cor[2] = 1; cor[3] = AmPalcoLote.sr(a);
	};

	static final AmPalcoGl.Pintura RISCO = (x, y, u, v, cor) -> {
		// Measures how much of the pixel column [x,x+1] is covered by the band [4.8,11.2]: 0.2 for
		// x=4 and x=11, 1 for x=5 to 10, and 0 elsewhere. The vertical ramp peaks at 0.9 at 70% of
		// the height.
		double cob = AmPalcoRuido.clamp(Math.min(x + 1, 11.2) - Math.max(x, 4.8), 0, 1);
		double cy = (y + .5) / 128.0;
		double a = cob * (cy < .7 ? 0.9 * cy / .7 : 0.9 * (1 - cy) / .3);
		a = Math.round(255 * a) / 255.0;
		cor[0] = cor[1] = cor[2] = 1; cor[3] = AmPalcoLote.sr(a);
	};

	/**
	 * Returns an unuploaded mesh. The dial and the numerals are built in world coordinates; every
	 * other mesh is built around the origin. The cubo, eng and longe indices are read from one
	 * character, so those tables can index at most ten rows. Unknown names return null.
	 */
	static AmPalcoGl.MalhaB construir(String nome, AmNoiteDados d) {
		double[] cen = Cw(d);
		double raio = d.relRaio;
		switch (nome) {
			case "mostrador":
				return new AmPalcoGl.MalhaB().anel(cen[0], YF(d), cen[2], 0, raio, 180, 14);
			case "aro":
				return new AmPalcoGl.MalhaB().torno(0, 0, 0, new double[][]{{raio + 7, -17}, {raio + 2, 17}}, 120);
			case "vela": {
				AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
				cilindro(b, 3.4, 4.2, 24.0, 0, 8);
				return b;
			}
			case "haste":
				return new AmPalcoGl.MalhaB().caixa(0, 0, 0, 4.5, 595, 4.5);
			case "horas":
				return horas();
			case "lamina":
				return lamina();
			case "abob19":
				return abobora(19.0);
			case "abob92":
				return abobora(92.0);
			case "numerais":
				return numerais(cen, YF(d), d.relRaioXii);
			default:
				if (nome.startsWith("cubo")) {
					double[] cubo = CUBO[nome.charAt(4) - '0'];
					AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
					cilindro(b, cubo[0], cubo[1], cubo[2], 0, 32);
					return b;
				}
				if (nome.startsWith("eng")) {
					double[] g = G0[nome.charAt(3) - '0'];
					return roda(g[0], (int) g[1], (int) g[2], 7.0);
				}
				if (nome.startsWith("longe")) {
					double rg = LONGE[nome.charAt(5) - '0'][0];
					return roda(rg, (int) Math.round(rg / 12.0), 9, 26.0);
				}
				return null;
		}
	}

	static void cilindro(AmPalcoGl.MalhaB b, double r0, double r1, double h, double y, int seg) {

		// The profile runs from radius r1 at the bottom to r0 at the top, and the two rings cap
		// the ends.
		b.torno(0, y, 0, new double[][]{{r1, -h / 2}, {r0, h / 2}}, seg);
		b.anel(0, y + h / 2, 0, 0, r0, seg, 1);
		b.anel(0, y - h / 2, 0, 0, r1, seg, 1);
	}

	static AmPalcoGl.MalhaB roda(double raio, int dentes, int janelas, double alt) {
		AmNoiteForma.Contorno contorno = new AmNoiteForma.Contorno();
		// Tooth roots lie at 0.9R and tips at 1.01R. With R=92 that gives roots at 82.8 and tips
		// at 92.92.
		double dt = 6.28318 / dentes, r0 = raio * 0.9, h = raio * 0.11;
		for (int i = 0; i < dentes; i++) {
			double a = i * dt;
			double[][] pts = {{a - dt * .50, r0}, {a - dt * .28, r0}, {a - dt * .16, r0 + h},
					{a + dt * .16, r0 + h}, {a + dt * .28, r0}, {a + dt * .50, r0}};
			for (double[] p : pts) contorno.ponto(StrictMath.cos(p[0]) * p[1], StrictMath.sin(p[0]) * p[1]);
		}
		List<AmNoiteForma.Contorno> furos = new ArrayList<>();
		// Each window spans 0.30R to 0.75R over its slot angle, minus 14% at each end, with eight
		// samples per arc.
		double raioExt = raio * .75, raioInt = raio * .30, da = 6.28318 / janelas;
		for (int j = 0; j < janelas; j++) {
			AmNoiteForma.Contorno furo = new AmNoiteForma.Contorno();
			double a0 = j * da + da * .14, a1 = (j + 1) * da - da * .14;
			int n = 7;
			for (int k = 0; k <= n; k++) { double a = a0 + (a1 - a0) * k / n; furo.ponto(StrictMath.cos(a) * raioExt, StrictMath.sin(a) * raioExt); }
			for (int k = n; k >= 0; k--) { double a = a0 + (a1 - a0) * k / n; furo.ponto(StrictMath.cos(a) * raioInt, StrictMath.sin(a) * raioInt); }
			furos.add(furo);
		}
		List<double[]> tri = AmNoiteForma.extrudar(contorno, furos, alt, null);
		double cs = Math.cos(-Math.PI / 2), sn = Math.sin(-Math.PI / 2);
		AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
		for (double[] t : tri) {
			double[][] vs = new double[3][];
			for (int k = 0; k < 3; k++) {
				double x = t[k * 3], y = t[k * 3 + 1], z = t[k * 3 + 2];
				// A quarter turn about X puts the extrusion depth into y, shifted down by alt/2.
				vs[k] = new double[]{x, cs * y - sn * z - alt / 2, sn * y + cs * z};
			}
			triPlano(b, vs[0], vs[1], vs[2], null);
		}
		return b;
	}

	static void triPlano(AmPalcoGl.MalhaB malha, double[] pa, double[] pb, double[] pc, double[] uv) {
		// The flat normal is (c−b)×(a−b). Triangles whose squared normal is below 1e-18 are
		// dropped. A null uv writes zeros.
		double cbx = pc[0] - pb[0], cby = pc[1] - pb[1], cbz = pc[2] - pb[2], abx = pa[0] - pb[0], aby = pa[1] - pb[1], abz = pa[2] - pb[2];
		double nx = cby * abz - cbz * aby, ny = cbz * abx - cbx * abz, nz = cbx * aby - cby * abx;
		if (nx * nx + ny * ny + nz * nz < 1e-18) return;
		malha.v(pa[0], pa[1], pa[2], uv == null ? 0 : uv[0], uv == null ? 0 : uv[1], nx, ny, nz);
		malha.v(pb[0], pb[1], pb[2], uv == null ? 0 : uv[2], uv == null ? 0 : uv[3], nx, ny, nz);
		malha.v(pc[0], pc[1], pc[2], uv == null ? 0 : uv[4], uv == null ? 0 : uv[5], nx, ny, nz);
		// o triângulo vira um quad degenerado repetindo o último vértice
		malha.v(pc[0], pc[1], pc[2], uv == null ? 0 : uv[4], uv == null ? 0 : uv[5], nx, ny, nz);
	}

	static AmPalcoGl.MalhaB horas() {
		AmNoiteForma.Contorno contorno = new AmNoiteForma.Contorno();
		// The outline is mirror-symmetric, 32 wide at most and spanning y from -30 to 196.
		for (double[] p : new double[][]{
				{-5, -30}, {-12, 0}, {-7, 90}, {-16, 128}, {-5, 170}, {0, 196}, {5, 170}, {16, 128}, {7, 90}, {12, 0}, {5, -30}})
			contorno.ponto(p[0], p[1]);
		return deitar(AmNoiteForma.extrudar(contorno, null, 4.0, null));
	}

	static AmPalcoGl.MalhaB lamina() {
		AmNoiteForma.Contorno contorno = new AmNoiteForma.Contorno();
		int N = 30; double zA = -72, zB = 320;
		// The left edge is 20 wide and tapers to 0 between z=262 and z=320. At z=291 the width is
		// about 12.3.
		for (int i = 0; i <= N; i++) { double u = i / (double) N, z = zA + (zB - zA) * u, w = 20.0 * StrictMath.pow(1 - AmPalcoRuido.clamp((z - 262) / 58.0, 0, 1), 0.7); contorno.ponto(-w, z); }
		for (int i = N; i >= 0; i--) { double u = i / (double) N, z = zA + (zB - zA) * u;
			double base = 14.0 * StrictMath.pow(1 - AmPalcoRuido.clamp((z - 262) / 58.0, 0, 1), 0.8);
			// Adds positive half-waves of height 4.4 to the right edge between z=10 and z=240.
			double bump = z > 10 && z < 240 ? 4.4 * Math.max(0, StrictMath.sin(z * 0.125)) : 0;
			contorno.ponto(base + bump, z); }
		AmNoiteForma.Contorno furo = new AmNoiteForma.Contorno();
		// Places a 5.5-radius hole at the origin. k=12 repeats the first point.
		double delta = Math.PI * 2; for (int k = 0; k <= 12; k++) { double a = k / 12.0 * delta; furo.ponto(5.5 * StrictMath.cos(a), 5.5 * StrictMath.sin(a)); }
		return deitar(AmNoiteForma.extrudar(contorno, List.of(furo), 11.0, new AmNoiteForma.Chanfro(0.5, 0.8, 1)));
	}

	static AmPalcoGl.MalhaB deitar(List<double[]> tri) {

		// Because cos(π/2) is effectively 0, each vertex (x,y,z) becomes (x,z,y). The outline
		// plane becomes XZ and the extrusion runs along Y.
		double cs = Math.cos(Math.PI / 2), sn = Math.sin(Math.PI / 2);
		AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
		for (double[] t : tri) {
			double[][] vs = new double[3][];
			for (int k = 0; k < 3; k++) {
				double x = t[k * 3], y = t[k * 3 + 1], z = t[k * 3 + 2];
				vs[k] = new double[]{x, -(cs * y - sn * z), sn * y + cs * z};
			}
			triPlano(b, vs[0], vs[1], vs[2], null);
		}
		return b;
	}

	static AmPalcoGl.MalhaB abobora(double r) {
		// Samples a 24×16 grid into a sphere of radius r, with y squashed to 0.84. |cos 5a| gives
		// ten bulges of up to 7% around the axis. Slots 10 and 11 receive u and v.
		return new AmPalcoGl.MalhaB().grade(24, 16, (u, v, cor) -> {
			double lon = u * Math.PI * 2, lat = Math.PI / 2 - v * Math.PI;
			double x = Math.cos(lat) * Math.cos(lon) * r, y = Math.sin(lat) * r, z = -Math.cos(lat) * Math.sin(lon) * r;
			double a = Math.atan2(z, x), gm = 1 + 0.07 * Math.abs(Math.cos(a * 5.0));
			cor[0] = x * gm;
			cor[1] = y * .84;
			cor[2] = z * gm; cor[10] = u; cor[11] = v;
		});
	}

	static AmPalcoGl.MalhaB numerais(double[] cen, double yMostrador, double raioXii) {
		String[] ROM = {"XII", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI"};
		AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
		for (int i = 0; i < 12; i++) {
			double a = i * Math.PI / 6.0;
			// Numeral i is rotated by -i·30°, with XII at angle 0. Its glyph is pushed out to
			// radius raioXii-6.
			for (double[] gl : glifo(ROM[i]))
				barra(b, cen, yMostrador, -a, gl[0], gl[1] + raioXii - 6, gl[2], gl[3], gl[4]);
		}
		return b;
	}

	static List<double[]> glifo(String s) {
		double altura = 46.0, espessura = 7.5, largura = 0;
		for (char c : s.toCharArray()) largura += (c == 'I' ? 13 : 30);
		largura += (s.length() - 1) * 4;
		double x = -largura / 2;
		List<double[]> partes = new ArrayList<>();
		for (char c : s.toCharArray()) {
			double larg = c == 'I' ? 13 : 30;
			if (c == 'I') {
				partes.add(new double[]{x + larg / 2, 0, espessura, altura, 0});
				partes.add(new double[]{x + larg / 2, altura / 2 - 1.6, larg, 3.2, 0});
				partes.add(new double[]{x + larg / 2, -altura / 2 + 1.6, larg, 3.2, 0});
			} else if (c == 'V') {
				double ang = Math.atan2(larg / 2, altura);
				partes.add(new double[]{x + larg * .27, 0, espessura, altura * 1.06, -ang});
				partes.add(new double[]{x + larg * .73, 0, espessura * .62, altura * 1.06, ang});
				partes.add(new double[]{x + larg * .20, altura / 2 - 1.6, larg * .52, 3.2, 0});
				partes.add(new double[]{x + larg * .82, altura / 2 - 1.6, larg * .36, 3.2, 0});
			} else {
				double ang = Math.atan2(larg * .8, altura);
				partes.add(new double[]{x + larg / 2, 0, espessura, altura * 1.16, ang});
				partes.add(new double[]{x + larg / 2, 0, espessura * .62, altura * 1.16, -ang});
				partes.add(new double[]{x + larg * .22, altura / 2 - 1.6, larg * .44, 3.2, 0});
				partes.add(new double[]{x + larg * .78, altura / 2 - 1.6, larg * .44, 3.2, 0});
				partes.add(new double[]{x + larg * .22, -altura / 2 + 1.6, larg * .44, 3.2, 0});
				partes.add(new double[]{x + larg * .78, -altura / 2 + 1.6, larg * .44, 3.2, 0});
			}
			x += larg + 4;
		}
		return partes;
	}

	static void barra(AmPalcoGl.MalhaB malha, double[] cen, double yMostrador, double a, double gx, double gz, double sx, double sz, double ang) {
		double ca = Math.cos(a), sa = Math.sin(a), cg = Math.cos(a + ang), sg = Math.sin(a + ang);
		// Rotates the glyph offset by a about Y, then rotates the stroke by a+ang.
		double px = gx * ca + gz * sa, pz = -gx * sa + gz * ca;
		// Each box spans 0.1 to 2.7 above the dial plane.
		double cx = cen[0] + px, cy = yMostrador + 1.4, cz = cen[2] + pz, h = 1.3;
		double[][] cantos = {{-.5, .5}, {.5, .5}, {.5, -.5}, {-.5, -.5}};
		double[][] topo = new double[4][], base = new double[4][];
		for (int k = 0; k < 4; k++) {
			double lx = cantos[k][0] * sx, lz = cantos[k][1] * sz, wx = lx * cg + lz * sg, wz = -lx * sg + lz * cg;
			topo[k] = AmPalcoGl.p(cx + wx, cy + h, cz + wz);
			base[k] = AmPalcoGl.p(cx + wx, cy - h, cz + wz);
		}

		malha.quad(topo[3], topo[2], topo[1], topo[0],
				new double[]{cantos[3][0], cantos[3][1], cantos[2][0], cantos[2][1], cantos[1][0], cantos[1][1], cantos[0][0], cantos[0][1]}, AmPalcoGl.p(0, 1, 0));
		malha.quad(base[0], base[1], base[2], base[3],
				new double[]{cantos[0][0], cantos[0][1], cantos[1][0], cantos[1][1], cantos[2][0], cantos[2][1], cantos[3][0], cantos[3][1]}, AmPalcoGl.p(0, -1, 0));
		for (int k = 0; k < 4; k++) {
			int k2 = (k + 1) % 4;
			malha.quad(base[k], base[k2], topo[k2], topo[k],
					new double[]{cantos[k][0], cantos[k][1], cantos[k2][0], cantos[k2][1], cantos[k2][0], cantos[k2][1], cantos[k][0], cantos[k][1]}, null);
		}
	}

	@Override

	public void liberar() {

		// Resets passo so the next preparar rebuilds every group from the first.
		malhas.clear();
		passo = 0;
		AmNoiteDisco.liberar();
	}
}
