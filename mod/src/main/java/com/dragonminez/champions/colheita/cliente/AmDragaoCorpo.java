/*
 * Builds a bendable body mesh from selected bones of a GeckoLib baked model and draws it each
 * frame along a spine curve supplied by AmDragaoCalc. montar and montarDe flatten the model into
 * static per-vertex arrays, replacing each vertex's height with a distance along the spine and
 * grouping vertices into rows that share that distance. calcular places every row on a spine frame
 * in view space and fills PV and NV, which desenhar, casca and aura all read, so calcular must run
 * first in each frame. desenhar uses the registered body program when materialProprio allows it
 * and a flat-coloured fallback otherwise; the outline shell and aura are drawn only on the program
 * path.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmDragaoCalc;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * All state is static and shared, and the scratch arrays further down are reused without locking,
 * so calls into this class must not overlap.
 */
final class AmDragaoCorpo {

	private AmDragaoCorpo() {
	}

	static final String MOD = "dragonminez";
	static final ResourceLocation GEO = new ResourceLocation(MOD, "geo/entity/skills/sp_dragonfist.geo.json");
	static final ResourceLocation TEX = new ResourceLocation(MOD, "textures/entity/skills/sp_dragonfist.png");
	static final ResourceLocation GLOW = new ResourceLocation(MOD, "textures/entity/skills/sp_dragonfist_glowmask.png");
	static final ResourceLocation TEX4 = new ResourceLocation(MOD, "textures/amanhecer/dragao/punho_x4.png");
	static final ResourceLocation GLOW4 = new ResourceLocation(MOD, "textures/amanhecer/dragao/punho_x4_glowmask.png");

	/**
	 * Only bones named here contribute quads; a listed bone is still found under an unlisted
	 * parent, since montarDe descends into every child.
	 */
	static final Set<String> OSSOS = Set.of(
			"bone41", "bone2", "bone3", "bone4", "bone5", "bone6", "bone7",
			"bone8", "bone9", "bone10", "bone11", "bone12", "bone13",
			"bone14", "bone15", "bone16", "cauda_ponta");
	/**
	 * A tall quad is cut into this many strips, giving more rows so it can follow the spine's
	 * bend, at a cost of four vertices per strip.
	 */
	static final int TIRAS = 5;

	/**
	 * Distance each shell vertex is pushed out along its view-space normal in casca.
	 */
	static final double CASCA = 0.55;
	static final double[] COR_CASCA = {0.055, 0.012, 0.02};
	/**
	 * The z component of SOL_THREE and ECLIPSE_THREE is negated before being mapped through
	 * AmDragao.dir and vista.
	 */
	static final double[] SOL_THREE = {-0.25, 0.92, -0.30};
	static final double[] ECLIPSE_THREE = {0.0, 0.75, -0.66};

	/**
	 * AURA_E is the base push-out of aura vertices, scaled from 0.75 to 1.1 by row curvature;
	 * AURA_LINGUA is added on top, weighted by the squared positive half of a travelling sine
	 * wave.
	 */
	static final double AURA_E = 1.8;
	static final double AURA_LINGUA = 1.6;

	/**
	 * Set by the shader registration event and read by render code; null means not registered, and
	 * every method that uses these checks first.
	 */
	static volatile ShaderInstance SHADER;
	static volatile ShaderInstance SHADER_AURA;

	/** Quantos vértices do corpo estão carregados (diagnóstico). */
	static int vertices() {
		// Equals nV once montarDe has run.
		return vx.length;
	}

	/**
	 * False without the body program or when bit 0x40 of AmDragao.auditDesligar is set; otherwise
	 * the program is used unless a shader pack is active, and if that check itself fails the
	 * program is used anyway.
	 */
	static boolean materialProprio() {
		if (SHADER == null || (AmDragao.auditDesligar & 0x40) != 0) {
			return false;
		}
		try {
			return !IrisCompat.isShaderPackInUse();
		} catch (RuntimeException | LinkageError e) {
			return true;
		}
	}

	/**
	 * The baked model the arrays were last built from; montar compares by identity, so clearing
	 * this forces a rebuild even for the same model.
	 */
	static BakedGeoModel modelo;

	/**
	 * Four entries per output quad, in quad order: x and z in model pixels (height is replaced by
	 * spine distance), texture coordinates, a blended local normal, the distance in eighths as a
	 * short, and the row index into linhaD.
	 */
	static float[] vx = new float[0];
	static float[] vz = new float[0];
	static float[] vu = new float[0];
	static float[] vv = new float[0];
	static float[] nx = new float[0];
	static float[] ny = new float[0];
	static float[] nz = new float[0];
	static short[] vd8 = new short[0];
	static int[] vLinha = new int[0];

	/**
	 * Face normal of each output quad, one entry per quad rather than per vertex.
	 */
	static float[] fx = new float[0];
	static float[] fy = new float[0];
	static float[] fz = new float[0];

	static int nV;
	/**
	 * Each row's spine distance, a multiple of 1/8, in first-seen order.
	 */
	static double[] linhaD = new double[0];

	@Mod.EventBusSubscriber(modid = MOD, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Shaders {

		private Shaders() {
		}

		@SubscribeEvent
		public static void registrarAmDragaoCorpo(RegisterShadersEvent e) {
			// Dropping modelo makes the next montar rebuild the arrays rather than keep ones built
			// before this registration.
			AmPalcoGl.registrar(e, "am_dg_corpo", DefaultVertexFormat.f_85812_, s -> SHADER = s);
			AmPalcoGl.registrar(e, "am_dg_aura", DefaultVertexFormat.f_85812_, s -> SHADER_AURA = s);
			modelo = null;
		}
	}

	static final class Tipos {

		private Tipos() {
		}

		/**
		 * Setup applies a default BlendMode and turns blending off; teardown is empty, so blending
		 * stays off for whatever draws next until something turns it back on.
		 */
		static final RenderStateShard.TransparencyStateShard SEM_MISTURA = new RenderStateShard.TransparencyStateShard(
				"dmz_am_dg_opaco", () -> {
					new BlendMode().m_85526_();
					RenderSystem.disableBlend();
				}, () -> {
				});

		/**
		 * SHADER is read at draw time, so a re-registered program is picked up without recreating
		 * render types.
		 */
		static final RenderStateShard.ShaderStateShard PROGRAMA = new RenderStateShard.ShaderStateShard(() -> SHADER);

		/**
		 * Keyed by body texture alone; an entry keeps the glow texture passed on its first call,
		 * which matches tex and glow below since both choose from q.cfg.textura().
		 */
		private static final Map<ResourceLocation, RenderType> CACHE = new HashMap<>();

		/**
		 * Builds a quad-mode render type with the body program, body and glow textures bound as
		 * two samplers, no blending, no face culling, and both colour and depth writes.
		 */
		static RenderType corpo(ResourceLocation tex, ResourceLocation glow) {
			return CACHE.computeIfAbsent(tex, k -> RenderType.m_173215_(
					"dmz_am_dg_corpo", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 4096, true, false,
					RenderType.CompositeState.m_110628_()
							.m_173292_(PROGRAMA)
							.m_173290_(RenderStateShard.MultiTextureStateShard.m_173127_()
									.m_173132_(tex, false, false)
									.m_173132_(glow, false, false)
									.m_173131_())
							.m_110685_(SEM_MISTURA)
							.m_110661_(new RenderStateShard.CullStateShard(false))
							.m_110687_(new RenderStateShard.WriteMaskStateShard(true, true))
							.m_110691_(false)));
		}

		static void soltar() {
			CACHE.clear();
		}
	}

	/**
	 * False when GeckoLib's cache fails or holds no model for GEO, so desenhar draws nothing; the
	 * arrays are rebuilt only when the baked model object differs from the one last used.
	 */
	static boolean montar() {
		BakedGeoModel m;
		try {
			m = GeckoLibCache.getBakedModels().get(GEO);
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
		if (m == null) {
			return false;
		}
		if (m == modelo) {
			return true;
		}
		montarDe(m);
		return true;
	}

	static void montarDe(BakedGeoModel m) {
		// Depth-first walk using the list as a stack; children are pushed before the name test, so
		// unlisted bones are still descended.
		List<float[]> L = new ArrayList<>();
		List<GeoBone> pilha = new ArrayList<>(m.topLevelBones());
		while (!pilha.isEmpty()) {
			GeoBone b = pilha.remove(pilha.size() - 1);
			pilha.addAll(b.getChildBones());
			if (!OSSOS.contains(b.getName())) {
				continue;
			}
			for (GeoCube c : b.getCubes()) {
				for (GeoQuad q : c.quads()) {
					if (q == null || q.vertices().length != 4) {
						continue;
					}
					GeoVertex[] v = q.vertices();
					// A quad is packed as four (x, y, z, u, v) groups at stride 5 plus its normal
					// at 20..22; positions are scaled by 16, so 0.5 becomes 8.
					float[] p = new float[23];
					for (int i = 0; i < 4; i++) {
						Vector3f pos = v[i].position();
						p[i * 5] = pos.x() * 16f;
						p[i * 5 + 1] = pos.y() * 16f;
						p[i * 5 + 2] = pos.z() * 16f;
						p[i * 5 + 3] = v[i].texU();
						p[i * 5 + 4] = v[i].texV();
					}
					Vector3f n = q.normal();
					p[20] = n.x();
					p[21] = n.y();
					p[22] = n.z();
					// skip degenerate quads
					double ax = p[5] - p[0], ay = p[6] - p[1], az = p[7] - p[2];
					double bx = p[15] - p[0], by = p[16] - p[1], bz = p[17] - p[2];
					double cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
					// The cross product of edges corner 0 to 1 and corner 0 to 3 is the quad's
					// area vector; under 1e-4 the corners are collinear or coincide.
					if (Math.sqrt(cx * cx + cy * cy + cz * cz) < 1e-4) {
						continue;
					}
					L.add(p);
				}
			}
		}

		// quads spanning height are cut into TIRAS strips along their vertical edges
		List<float[]> Q = new ArrayList<>();
		for (float[] p : L) {
			int trilho;
			// trilho 1 when edges 0-3 and 1-2 both rise more than 0.5 in y, trilho 2 when edges
			// 0-1 and 3-2 do; otherwise the quad is copied unchanged as one segment.
			if (Math.abs(p[1] - p[16]) > 0.5 && Math.abs(p[6] - p[11]) > 0.5) {
				trilho = 1;
			} else if (Math.abs(p[1] - p[6]) > 0.5 && Math.abs(p[16] - p[11]) > 0.5) {
				trilho = 2;
			} else {
				trilho = 0;
			}
			int segs = (trilho == 0) ? 1 : TIRAS;
			for (int s = 0; s < segs; s++) {
				// Strip s takes both tall edges at u0 = s/5 and u1 = (s+1)/5, interpolating
				// position and UV alike; for s = 2 with corner 0 at y 0 and corner 3 at y 10,
				// trilho 1 gives strip corners at y 4 and y 6.
				float u0 = (float) s / segs;
				float u1 = (float) (s + 1) / segs;
				float[] o = new float[23];
				// Each row names the two source corners to interpolate and whether to use u0 or
				// u1; with u0 = 0 and u1 = 1 both tables reproduce corners 0 to 3 in order, so the
				// winding is kept.
				int[][] des = (trilho == 2)
						? new int[][]{{0, 1, 0}, {0, 1, 1}, {3, 2, 1}, {3, 2, 0}}
						: new int[][]{{0, 3, 0}, {1, 2, 0}, {1, 2, 1}, {0, 3, 1}};
				for (int i = 0; i < 4; i++) {
					int ia = des[i][0];
					int ib = des[i][1];
					// k is ignored for trilho 0, where corners are copied straight.
					float k = (trilho == 0) ? -1f : (des[i][2] == 0 ? u0 : u1);
					for (int c = 0; c < 5; c++) {
						o[i * 5 + c] = (trilho == 0)
								? p[i * 5 + c]
								: p[ia * 5 + c] + (p[ib * 5 + c] - p[ia * 5 + c]) * k;
					}
				}
				o[20] = p[20];
				o[21] = p[21];
				o[22] = p[22];
				Q.add(o);
			}
		}

		int n = Q.size() * 4;
		vx = new float[n];
		vz = new float[n];
		vu = new float[n];
		vv = new float[n];
		nx = new float[n];
		ny = new float[n];
		nz = new float[n];
		vd8 = new short[n];
		vLinha = new int[n];
		fx = new float[Q.size()];
		fy = new float[Q.size()];
		fz = new float[Q.size()];
		Map<Long, Integer> linhas = new HashMap<>();
		List<Double> ds = new ArrayList<>();
		int i = 0;
		int qi = 0;
		for (float[] o : Q) {
			float px0 = o[20], py0 = o[21], pz0 = o[22];
			fx[qi] = px0;
			fy[qi] = py0;
			fz[qi] = pz0;
			qi++;
			for (int c = 0; c < 4; c++) {
				float x = o[c * 5];
				float y = o[c * 5 + 1];
				float z = o[c * 5 + 2];
				vx[i] = x;
				vz[i] = z;
				vu[i] = o[c * 5 + 3];
				vv[i] = o[c * 5 + 4];
				// Height becomes a spine distance d quantised to eighths: for d = 12.34,
				// round(98.72) = 99, so vd8 is 99 and the row's linhaD value is 12.375.
				double d = AmDragaoCalc.dPxDeY(y);
				// vd8 is clamped to 0..32000 to fit a short, but the row key below is not, so
				// linhaD keeps the unclamped distance.
				vd8[i] = (short) Math.max(0L, Math.min(32000L, Math.round(d * 8)));
				long kk = Math.round(d * 8);
				// Vertices whose distances round to the same eighth share one row and therefore
				// one spine frame in calcular.
				Integer li = linhas.get(kk);
				if (li == null) {
					li = ds.size();
					linhas.put(kk, li);
					ds.add(kk / 8.0);
				}
				vLinha[i] = li;
				// Normals point radially out from the local y axis; side faces get a purely
				// horizontal radial normal, while faces with |normal y| above 0.7 blend 35% radial
				// with 65% face normal. For x 3, z 4 and face normal (0, 1, 0): (0.21, 0.65,
				// 0.28), normalised to about (0.284, 0.881, 0.379).
				double rr = Math.hypot(x, z);
				// On the axis x and z are near zero, so rr = 1 keeps the radial part near zero
				// instead of dividing by zero.
				if (rr < 1e-6) {
					rr = 1;
				}
				double kN = Math.abs(py0) > 0.7 ? 0.35 : 1.0;
				double ax = (x / rr) * kN + px0 * (1 - kN);
				double ay = py0 * (1 - kN);
				double az = (z / rr) * kN + pz0 * (1 - kN);
				double l = Math.sqrt(ax * ax + ay * ay + az * az);
				// If the blend cancels out, l = 1 leaves a near-zero normal rather than NaN.
				if (l < 1e-9) {
					l = 1;
				}
				nx[i] = (float) (ax / l);
				ny[i] = (float) (ay / l);
				nz[i] = (float) (az / l);
				i++;
			}
		}
		nV = n;

		linhaD = new double[ds.size()];
		for (int j = 0; j < linhaD.length; j++) {
			linhaD[j] = ds.get(j);
		}
		// Q_ holds 13 doubles per row and PV and NV three floats per vertex, sized here so
		// calcular allocates nothing.
		Q_ = new double[linhaD.length * 13];
		PV = new float[n * 3];
		NV = new float[n * 3];
		// Set last, so montar counts the mesh as built only after every array has been replaced.
		modelo = m;
	}

	static double[] Q_ = new double[0];
	static float[] PV = new float[0];
	static float[] NV = new float[0];

	/**
	 * Scratch shared by calcular; overlapping calls would overwrite each other's values.
	 */
	private static final double[] W = new double[3];
	private static final double[] F = new double[3];
	private static final double[] C = new double[3];
	private static final double[] R = new double[3];
	private static final double[] V3 = new double[3];
	private static final AmDragaoCalc.Quadro QQ = new AmDragaoCalc.Quadro();

	/**
	 * Multiplies v by the upper-left 3x3 of ColheitaDraw.vista, so translation is ignored.
	 */
	static void vista(double[] v, double[] o) {
		Matrix4f m = ColheitaDraw.vista;
		double x = v[0], y = v[1], z = v[2];
		o[0] = m.m00() * x + m.m10() * y + m.m20() * z;
		o[1] = m.m01() * x + m.m11() * y + m.m21() * z;
		o[2] = m.m02() * x + m.m12() * y + m.m22() * z;
	}

	/**
	 * calcular depends only on this mapping from spine space to view space, so it runs unchanged
	 * with any implementation; desenhar goes through MapaJogo.
	 */
	interface Mapa {
		void ponto(double x, double y, double z, double[] o);

		void dir(double x, double y, double z, double[] o);

		void vista(double[] v, double[] o);
	}

	static final class MapaJogo implements Mapa {
		/**
		 * Must be set before use; calcular(Quadro) sets it on each call.
		 */
		AmDragao.Quadro q;

		@Override
		public void ponto(double x, double y, double z, double[] o) {
			AmDragao.rel(q, x, y, z, o);
		}

		@Override
		public void dir(double x, double y, double z, double[] o) {
			AmDragao.dir(x, y, z, o);
		}

		@Override
		public void vista(double[] v, double[] o) {
			AmDragaoCorpo.vista(v, o);
		}
	}

	private static final MapaJogo JOGO = new MapaJogo();

	static void calcular(AmDragao.Quadro q) {
		JOGO.q = q;
		calcular(q.M, q.E, JOGO);
	}

	/**
	 * First pass builds one spine frame and section scale per row at distance linhaD[r] times M.k;
	 * second pass places every vertex from its row's frame.
	 */
	static void calcular(AmDragaoCalc M, AmDragaoCalc.Espinha E, Mapa mp) {
		double k = M.k;
		for (int r = 0; r < linhaD.length; r++) {
			double d = linhaD[r] * k;
			M.quadro(E, d, QQ);
			double gs = M.escalaSecao(E, d);

			// per row: origin, right, forward, up (view space) and section scale
			int j = r * 13;
			mp.ponto(QQ.P[0], QQ.P[1], QQ.P[2], W);
			mp.vista(W, V3);
			Q_[j] = V3[0];
			Q_[j + 1] = V3[1];
			Q_[j + 2] = V3[2];
			mp.dir(QQ.F[0], QQ.F[1], QQ.F[2], F);
			mp.dir(QQ.C[0], QQ.C[1], QQ.C[2], C);
			// Right is F cross C, taken in world space before mapping to view.
			R[0] = F[1] * C[2] - F[2] * C[1];
			R[1] = F[2] * C[0] - F[0] * C[2];
			R[2] = F[0] * C[1] - F[1] * C[0];
			mp.vista(R, V3);
			Q_[j + 3] = V3[0];
			Q_[j + 4] = V3[1];
			Q_[j + 5] = V3[2];
			mp.vista(F, V3);
			Q_[j + 6] = V3[0];
			Q_[j + 7] = V3[1];
			Q_[j + 8] = V3[2];
			mp.vista(C, V3);
			Q_[j + 9] = V3[0];
			Q_[j + 10] = V3[1];
			Q_[j + 11] = V3[2];
			Q_[j + 12] = gs;
		}

		for (int i = 0; i < nV; i++) {
			int j = vLinha[i] * 13;
			double gs = Q_[j + 12];
			// Local x runs along right and local z along C, both scaled by M.k and the row's
			// section scale; x 2, k 1.5, gs 0.8 puts the vertex 2.4 units along right from the row
			// origin.
			double x = vx[i] * k * gs, z = vz[i] * k * gs;
			PV[i * 3] = (float) (Q_[j] + Q_[j + 3] * x + Q_[j + 9] * z);
			PV[i * 3 + 1] = (float) (Q_[j + 1] + Q_[j + 4] * x + Q_[j + 10] * z);
			PV[i * 3 + 2] = (float) (Q_[j + 2] + Q_[j + 5] * x + Q_[j + 11] * z);
			// Local normal x maps to right, y to F and z to C, with no scaling, so results stay
			// unit length only if those axes are orthonormal.
			double nxi = nx[i], nyi = ny[i], nzi = nz[i];
			NV[i * 3] = (float) (Q_[j + 3] * nxi + Q_[j + 6] * nyi + Q_[j + 9] * nzi);
			NV[i * 3 + 1] = (float) (Q_[j + 4] * nxi + Q_[j + 7] * nyi + Q_[j + 10] * nzi);
			NV[i * 3 + 2] = (float) (Q_[j + 5] * nxi + Q_[j + 8] * nyi + Q_[j + 11] * nzi);
		}
	}

	static void uniformes(AmDragao.Quadro q) {
		uniformes(q, false);
	}

	/**
	 * cabeca raises the third Dg value by 0.8 times AmDragaoFx.kOlho only when q.pol is also set.
	 */
	static void uniformes(AmDragao.Quadro q, boolean cabeca) {
		ShaderInstance s = SHADER;
		if (s == null) {
			return;
		}
		double[] L = {SOL_THREE[0], SOL_THREE[1], -SOL_THREE[2]};
		double[] Lw = new double[3];
		double[] Lv = new double[3];
		AmDragao.dir(L[0], L[1], L[2], Lw);
		vista(Lw, Lv);
		AmPalcoGl.u(s, "SolVista", (float) Lv[0], (float) Lv[1], (float) Lv[2]);

		double[] ap = q.M.apertos;
		double t = q.t;
		// Each squeeze time tk opens a pulse 0.42 before tk lasting 1.3 × 0.42, and a later
		// apertos entry wins where they overlap; at t = tk, x = 1.0 and Pulsos is 226 − 174.02 ≈
		// 51.98, while with no active pulse it is 226.
		double pulsoU = -1;
		for (double tk : ap) {
			double x = (t - (tk - 0.42)) / 0.42;
			if (x >= 0 && x < 1.3) {
				pulsoU = x;
			}
		}
		// Reads apertos[0] and apertos[11], so apertos needs at least 12 entries.
		boolean emJanela = t >= ap[0] - 0.5 && t < ap[11] + 0.3;
		AmPalcoGl.u(s, "Dg", (float) t, 1f,
				(float) (1.5 + (cabeca && q.pol ? 0.8 * AmDragaoFx.kOlho(q) : 0)),
				emJanela ? 1f : 0f);
		AmPalcoGl.u(s, "Pulsos",
				emJanela ? (float) (226.0 - AmDragaoCalc.clamp(pulsoU, 0, 1.3) * 226.0 * 0.77) : -99f,
				-99f, -99f);
		AmPalcoGl.u(s, "Exposicao", 1.45f);

		double[] E3 = {ECLIPSE_THREE[0], ECLIPSE_THREE[1], -ECLIPSE_THREE[2]};
		double[] Ew = new double[3];
		double[] Ev = new double[3];
		AmDragao.dir(E3[0], E3[1], E3[2], Ew);
		vista(Ew, Ev);
		AmPalcoGl.u(s, "EclipseVista", (float) Ev[0], (float) Ev[1], (float) Ev[2]);
		AmPalcoGl.u(s, "Vfx", q.pol ? 1f : 0f, q.pol ? (float) AmDragaoFx.flare(q) : 0f, 0.75f, 0.7f);
		// Queima sends eaten length divided by M.k, plus a flag that is 1 only with q.pol from
		// T.CRAVA on.
		AmPalcoGl.u(s, "Queima", (float) (q.M.comido(t) / q.M.k), q.pol && t >= q.M.T.CRAVA ? 1f : 0f);
		// Zeroed so the body pass never sees aura values; aura writes its own afterwards.
		AmPalcoGl.u(s, "Aura", 0f, 0f, 0f, 0f);
	}

	static ResourceLocation tex(AmDragao.Quadro q) {
		return q.cfg.textura() ? TEX4 : TEX;
	}

	static ResourceLocation glow(AmDragao.Quadro q) {
		return q.cfg.textura() ? GLOW4 : GLOW;
	}

	static void desenhar(AmDragao.Quadro q, MultiBufferSource.BufferSource buffers) {
		// Nothing is drawn until the model is baked and holds at least one listed quad.
		if (!montar() || nV == 0) {
			return;
		}
		// Must run before either path, since both, the shell and the aura read PV and NV.
		calcular(q);
		boolean proprio = materialProprio();
		if (proprio) {
			uniformes(q);
			RenderType rt = Tipos.corpo(tex(q), glow(q));
			VertexConsumer vc = buffers.m_6299_(rt);
			for (int i = 0; i < nV; i++) {
				// Vertex colour is white; vd8 and 1 go in the call where the fallback passes a
				// packed light value.
				vc.m_5483_(PV[i * 3], PV[i * 3 + 1], PV[i * 3 + 2])
						.m_85950_(1f, 1f, 1f, 1f)
						.m_7421_(vu[i], vv[i])
						.m_86008_(OverlayTexture.f_118083_)
						.m_7120_(vd8[i], 1)
						.m_5601_(NV[i * 3], NV[i * 3 + 1], NV[i * 3 + 2])
						.m_5752_();
			}
			// Flushed here so the body is drawn before the shell and aura, which are uploaded
			// directly rather than through buffers.
			buffers.m_109912_(rt);
		} else {
			// fallback without the custom shader: stepped toon shading baked into vertex colour
			double[] L = {SOL_THREE[0], SOL_THREE[1], -SOL_THREE[2]};
			double[] Lw = new double[3];
			double[] Lv = new double[3];
			AmDragao.dir(L[0], L[1], L[2], Lw);
			vista(Lw, Lv);
			// Dividing by |Lv| leaves nl dependent only on direction; for unit normals it maps the
			// dot product from -1..1 to 0..1.
			double ll = Math.sqrt(Lv[0] * Lv[0] + Lv[1] * Lv[1] + Lv[2] * Lv[2]);
			// The fallback always uses TEX, whichever texture q.cfg selects, with a fixed packed
			// light value.
			RenderType rt = RenderType.m_110458_(TEX);
			VertexConsumer vc = buffers.m_6299_(rt);
			for (int i = 0; i < nV; i++) {
				double nl = (NV[i * 3] * Lv[0] + NV[i * 3 + 1] * Lv[1] + NV[i * 3 + 2] * Lv[2]) / ll * 0.5 + 0.5;
				// nl above 0.80, 0.58 and 0.36 gives bands 1.0, 0.76 and 0.52; anything lower
				// gives 0.34.
				double d = nl > 0.80 ? 1.0 : nl > 0.58 ? 0.76 : nl > 0.36 ? 0.52 : 0.34;

				// Each channel is a base plus d times a weight, multiplied by 1.05, square-rooted
				// and capped at 1: d = 1 gives about (1, 0.972, 0.794), d = 0.34 about (0.833,
				// 0.641, 0.499).
				float r = (float) Math.min(1, Math.sqrt((0.46 + 0.5900000000000001 * d) * 1.05));
				float g = (float) Math.min(1, Math.sqrt((0.13 + 0.77 * d) * 1.05));
				float b = (float) Math.min(1, Math.sqrt((0.05 + 0.5499999999999999 * d) * 1.05));
				vc.m_5483_(PV[i * 3], PV[i * 3 + 1], PV[i * 3 + 2])
						.m_85950_(r, g, b, 1f)
						.m_7421_(vu[i], vv[i])
						.m_86008_(OverlayTexture.f_118083_)
						.m_85969_(0xF000F0)
						.m_5601_(NV[i * 3], NV[i * 3 + 1], NV[i * 3 + 2])
						.m_5752_();
			}
			buffers.m_109912_(rt);
		}
		// Bit 4 of AmDragao.auditDesligar turns the shell off even when q.cfg.contorno() is on.
		if (proprio && q.cfg.contorno() && (AmDragao.auditDesligar & 4) == 0) {
			casca(q);
		}
		if (proprio && q.pol && q.cfg.fx() && SHADER_AURA != null) {
			aura(q);
		}
	}

	static float[] curvaLinha = new float[0];
	private static final AmDragaoCalc.Quadro QA = new AmDragaoCalc.Quadro();
	private static final AmDragaoCalc.Quadro QB = new AmDragaoCalc.Quadro();

	/**
	 * Per row, compares forward vectors 10 units behind (not below 0) and 10 ahead; the difference
	 * length over 0.7, capped at 1, is the bend. Unit forwards 40 degrees apart differ by about
	 * 0.684, giving about 0.977, and straight stretches give 0.
	 */
	static void curvas(AmDragao.Quadro q) {
		// Reallocated only when the row count changes.
		if (curvaLinha.length != linhaD.length) {
			curvaLinha = new float[linhaD.length];
		}
		double k = q.M.k;
		for (int r = 0; r < linhaD.length; r++) {
			double d = linhaD[r] * k;
			q.M.quadro(q.E, Math.max(0, d - 10), QA);
			q.M.quadro(q.E, d + 10, QB);
			double dx = QB.F[0] - QA.F[0], dy = QB.F[1] - QA.F[1], dz = QB.F[2] - QA.F[2];
			curvaLinha[r] = (float) AmDragaoCalc.clamp(
					Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.7, 0, 1);
		}
	}

	/**
	 * Product of a ramp-in from T.ROMPE, a fade-out from T.CRAVA to T.SOME, and a level of 0.55
	 * plus up to 0.30 from a pulse decaying over 0.35 after each squeeze time plus 0.20 between
	 * T.RUGE − 0.4 and T.PINO + 0.3; the level peaks at 1.05, then 80% with q.reduzido.
	 */
	static double forcaAura(AmDragao.Quadro q) {
		AmDragaoCalc.Tempos T = q.M.T;
		double t = q.t;
		double fora = t >= T.CRAVA
				? AmDragaoCalc.clamp((t - T.CRAVA) / (T.SOME - T.CRAVA), 0, 1)
				: 0;
		double pulso = 0;
		for (double tk : q.M.apertos) {
			// The strongest overlapping pulse is taken, not the sum.
			double x = (t - tk) / 0.35;
			if (x >= 0 && x < 1) {
				pulso = Math.max(pulso, 1 - x);
			}
		}
		double k = AmDragaoCalc.ss((t - T.ROMPE) / 0.35) * (1 - fora)
				* (0.55 + 0.30 * pulso + (t >= T.RUGE - 0.4 && t < T.PINO + 0.3 ? 0.20 : 0));
		return q.reduzido ? k * 0.80 : k;
	}

	static void aura(AmDragao.Quadro q) {
		double kA = forcaAura(q);
		// Strength at or below 0.01 skips the pass before any geometry is built.
		if (kA <= 0.01) {
			return;
		}
		curvas(q);
		double t = q.t;
		BufferBuilder bb = Tesselator.m_85913_().m_85915_();
		bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
		for (int i = 0; i < nV; i++) {
			float cv = curvaLinha[vLinha[i]];

			// A wave travels along the body over time, with phase set by distance and normal; only
			// its positive half, squared, lengthens the push. cv 1 and u 1 give e = 1.8 × 1.1 +
			// 1.6 = 3.58, and a straight row at a trough gives 1.35. Alpha is the row's curvature,
			// so straight rows get zero alpha.
			double co = Math.sin(vd8[i] / 8.0 * 0.31 - t * 11 + nx[i] * 2 + ny[i] * 3);
			double u = Math.max(0, co);
			double e = AURA_E * (0.75 + 0.35 * cv) + AURA_LINGUA * u * u;
			bb.m_5483_(
							(float) (PV[i * 3] + NV[i * 3] * e),
							(float) (PV[i * 3 + 1] + NV[i * 3 + 1] * e),
							(float) (PV[i * 3 + 2] + NV[i * 3 + 2] * e))
					.m_85950_(1f, 1f, 1f, cv)
					.m_7421_(vu[i], vv[i])
					.m_86008_(OverlayTexture.f_118083_)
					.m_7120_(vd8[i], 1)
					.m_5601_(NV[i * 3], NV[i * 3 + 1], NV[i * 3 + 2])
					.m_5752_();
		}
		BufferBuilder.RenderedBuffer rb = bb.m_231175_();
		ShaderInstance s = SHADER_AURA;
		// The built buffer is released when there is no aura program, so it is not left pending.
		if (s == null) {
			rb.m_231200_();
			return;
		}
		// temporarily point SHADER at the aura program so uniformes() fills it
		ShaderInstance c0 = SHADER;
		try {
			// The finally restores SHADER even if uniformes throws, so the body program is never
			// left swapped.
			SHADER = s;
			uniformes(q);
		} finally {
			SHADER = c0;
		}
		// Replaces the zeroed Aura values uniformes just wrote: on, strength, time, and the eaten
		// fraction from T.CRAVA on, else -1.
		AmPalcoGl.u(s, "Aura", 1f, (float) kA, (float) t,
				t >= q.M.T.CRAVA ? (float) (q.M.comido(t) / q.M.k) : -1f);
		RenderSystem.setShader(() -> s);
		RenderSystem.setShaderTexture(0, tex(q));
		RenderSystem.setShaderTexture(1, glow(q));
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(GL11.GL_LEQUAL);
		// Depth is tested but not written, so the aura hides nothing drawn after it; culling is
		// off so both sides of each quad show.
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		try {
			BufferUploader.m_231202_(rb);
		} finally {
			// Aura is reset so the program keeps no leftover strength, then depth writes come back
			// and blending is left off with the usual alpha function set.
			AmPalcoGl.u(s, "Aura", 0f, 0f, 0f, 0f);
			RenderSystem.depthMask(true);
			new BlendMode().m_85526_();
			RenderSystem.disableBlend();
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
					GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		}
	}

	/**
	 * Inverted-hull outline: each vertex moves CASCA along its normal, and quads are wound so that
	 * desenharCasca, culling front faces, keeps only the far side of the shell around the body.
	 */
	static void casca(AmDragao.Quadro q) {
		BufferBuilder bb = Tesselator.m_85913_().m_85915_();
		bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
		final float e = (float) CASCA;
		float[] w = new float[12];
		int[] ord = new int[4];
		for (int qd = 0; qd * 4 < nV; qd++) {
			int i0 = qd * 4;
			for (int c = 0; c < 4; c++) {
				int i = i0 + c;
				w[c * 3] = PV[i * 3] + NV[i * 3] * e;
				w[c * 3 + 1] = PV[i * 3 + 1] + NV[i * 3 + 1] * e;
				w[c * 3 + 2] = PV[i * 3 + 2] + NV[i * 3 + 2] * e;
			}
			// reverse winding where the face normal disagrees with the summed vertex normals
			float sx = NV[i0 * 3] + NV[i0 * 3 + 3] + NV[i0 * 3 + 6] + NV[i0 * 3 + 9];
			float sy = NV[i0 * 3 + 1] + NV[i0 * 3 + 4] + NV[i0 * 3 + 7] + NV[i0 * 3 + 10];
			float sz = NV[i0 * 3 + 2] + NV[i0 * 3 + 5] + NV[i0 * 3 + 8] + NV[i0 * 3 + 11];
			float ax = w[3] - w[0], ay = w[4] - w[1], az = w[5] - w[2];
			float bx = w[6] - w[0], by = w[7] - w[1], bz = w[8] - w[2];
			// Reversing to 3, 2, 1, 0 flips the winding while keeping a valid quad.
			boolean inverte = ((ay * bz - az * by) * sx + (az * bx - ax * bz) * sy
					+ (ax * by - ay * bx) * sz) < 0;
			for (int c = 0; c < 4; c++) {
				ord[c] = inverte ? (3 - c) : c;
			}
			for (int c = 0; c < 4; c++) {
				int k = ord[c];
				int i = i0 + k;
				bb.m_5483_(w[k * 3], w[k * 3 + 1], w[k * 3 + 2])
						.m_85950_(1f, 1f, 1f, 1f)
						.m_7421_(vu[i], vv[i])
						.m_86008_(OverlayTexture.f_118083_)
						.m_7120_(0, 0)
						.m_5601_(NV[i * 3], NV[i * 3 + 1], NV[i * 3 + 2])
						.m_5752_();
			}
		}
		desenharCasca(bb.m_231175_(), tex(q), glow(q));
	}

	static void desenharCasca(BufferBuilder.RenderedBuffer rb, ResourceLocation tex, ResourceLocation glow) {
		ShaderInstance s = SHADER;
		if (s == null) {
			rb.m_231200_();
			return;
		}
		float[] cor = new float[3];
		// Shell colour is COR_CASCA passed through AmPalcoRuido.tela with 1.45, the same value
		// uniformes sends as Exposicao.
		AmPalcoRuido.tela(COR_CASCA[0], COR_CASCA[1], COR_CASCA[2], 1.45, cor);
		RenderSystem.setShader(() -> s);
		RenderSystem.setShaderTexture(0, tex);
		RenderSystem.setShaderTexture(1, glow);
		AmPalcoGl.u(s, "Casca", 1f, cor[0], cor[1], cor[2]);
		new BlendMode().m_85526_();
		RenderSystem.disableBlend();
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(GL11.GL_LEQUAL);
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		// Culling front faces leaves only the hull's back side, and the polygon offset pushes it
		// behind the body in depth so it shows past the silhouette instead of fighting with the
		// body surface.
		GL11.glCullFace(GL11.GL_FRONT);
		RenderSystem.polygonOffset(2f, 6f);
		RenderSystem.enablePolygonOffset();
		try {
			BufferUploader.m_231202_(rb);
		} finally {
			// Cull face, offset and the Casca flag are restored even on failure, since SHADER is
			// the same program the body pass uses.
			RenderSystem.disablePolygonOffset();
			RenderSystem.polygonOffset(0f, 0f);
			GL11.glCullFace(GL11.GL_BACK);
			RenderSystem.disableCull();
			AmPalcoGl.u(s, "Casca", 0f, 0f, 0f, 0f);
		}
	}

	/**
	 * The next montar rebuilds the arrays and the next corpo call recreates its render type.
	 */
	static void soltar() {
		modelo = null;
		Tipos.soltar();
	}
}
