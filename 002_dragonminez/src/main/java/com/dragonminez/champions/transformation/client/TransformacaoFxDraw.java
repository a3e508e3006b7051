package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.client.TravessiaFxDraw;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.motor.TfBase.V;
import com.dragonminez.champions.transformation.motor.TfRegras;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Primitivas de desenho dos efeitos da transformação: cubos, discos sólidos, placas e vidros. As
 * texturas de {@link #CUBO} e {@link #DISCO_SOLIDO} são geradas em código. Cubos, discos e placas são
 * acumulados em {@link BufferBuilder}s e descarregados em {@link #desenhar()}, um draw call por
 * textura; os vértices são emitidos já transformados pela matriz da vista.
 *
 * <p>A iluminação é a do bloco: cada vértice recebe a luz packed do mundo lida por {@link #luz}.
 */
public final class TransformacaoFxDraw {
	private TransformacaoFxDraw() {}

	/** Cubo (cada face cobre a textura inteira). */
	public static final ResourceLocation CUBO = ResourceLocation.fromNamespaceAndPath("dragonminez", "transformacao/cubo");
	/** Disco sólido cheio (UV mapeada no quadrado unitário). */
	public static final ResourceLocation DISCO_SOLIDO = ResourceLocation.fromNamespaceAndPath("dragonminez", "transformacao/disco_solido");

	/** Limite da fração do raio usada pelo disco sólido. */
	private static final double RAIO_TEXTURA = 0.9921875; // 127/128

	private static final BufferBuilder cubos = new BufferBuilder(1 << 14);
	private static final BufferBuilder discos = new BufferBuilder(1 << 12);
	/** Matriz da vista do frame atual, ou {@code null} fora de um frame. */
	private static Matrix4f matriz;
	private static float nx, ny, nz;
	private static int nCubos, nDiscos;

	/** Inicia um frame, capturando a matriz da vista e reiniciando os construtores. */
	public static void comecar(Matrix4f vista) {
		// A builder left building by a frame that never reached desenhar is ended and discarded,
		// since begin would fail while it is still building.
		if (cubos.m_85732_()) cubos.m_231175_().m_231200_();
		if (discos.m_85732_()) discos.m_231175_().m_231200_();
		cubos.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
		discos.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
		matriz = vista;
		nCubos = nDiscos = 0;
		// Eixo y levado pela rotação da vista, usado como normal comum a todos os vértices.
		Vector3f cima = new Matrix3f(vista).transform(new Vector3f(0f, 1f, 0f));
		nx = cima.x;
		ny = cima.y;
		nz = cima.z;
	}

	/**
	 * Luz packed do mundo num ponto: o máximo de bloco e de céu entre o bloco do ponto e o de cima.
	 * Sem mundo, luz plena.
	 */
	public static int luz(BlockAndTintGetter mundo, double x, double y, double z) {
		// 15728880 packs block and sky light 15, which is full brightness.
		if (mundo == null) return 15728880;
		BlockPos posicao = BlockPos.m_274561_(x, y, z);
		int luzBaixo = LevelRenderer.m_109541_(mundo, posicao);
		int luzCima = LevelRenderer.m_109541_(mundo, posicao.m_7494_());
		return LightTexture.m_109885_(Math.max(LightTexture.m_109883_(luzBaixo), LightTexture.m_109883_(luzCima)), Math.max(LightTexture.m_109894_(luzBaixo), LightTexture.m_109894_(luzCima)));
	}

	/**
	 * Adiciona a caixa orientada {@code q} tingida por {@code cor}; cada face é sombreada por
	 * {@link TfRegras#luzFace} da sua normal. Ignorada quando {@code alfa} é quase nulo.
	 */
	public static void cubo(TfRegras.Caixa q, double[] cor, double alfa, int luz) {
		// The negated test also rejects a NaN alpha. Adding is ignored outside a frame, when
		// matriz is null.
		if (matriz == null || !(alfa > 3e-3)) return;
		double[] c = q.centro();
		// The box axes are full edge vectors, so halving them gives the offsets from the center to
		// each face.
		double[] hx = V.mul(q.x(), 0.5), hy = V.mul(q.y(), 0.5), hz = V.mul(q.z(), 0.5);
		// In each call u×v points along n as long as x, y and z are right-handed, so all six faces
		// wind the same way; that is why the -x, -y and -z faces swap u and v.
		face(c, hx, hy, hz, cor, luz); // +x
		face(c, V.mul(hx, -1.0), hz, hy, cor, luz); // -x
		face(c, hy, hz, hx, cor, luz); // +y
		face(c, V.mul(hy, -1.0), hx, hz, cor, luz); // -y
		face(c, hz, hx, hy, cor, luz); // +z
		face(c, V.mul(hz, -1.0), hy, hx, cor, luz); // -z
		nCubos++;
	}

	/**
	 * Shading comes only from the vertex color, because every vertex shares one normal (see
	 * comecar).
	 */
	private static void face(double[] c, double[] n, double[] u, double[] v, double[] cor, int luzMundo) {
		double luz = TfRegras.luzFace(V.norm(n));
		float r = (float) Math.min(1.0, Math.max(0.0, cor[0] * luz));
		float g = (float) Math.min(1.0, Math.max(0.0, cor[1] * luz));
		float b = (float) Math.min(1.0, Math.max(0.0, cor[2] * luz));
		double[] f = V.add(c, n);
		// Corners go counter-clockwise seen from the n side, with UV covering the whole texture.
		vertice(cubos, V.sub(V.sub(f, u), v), 0f, 0f, r, g, b, luzMundo);
		vertice(cubos, V.sub(V.add(f, u), v), 1f, 0f, r, g, b, luzMundo);
		vertice(cubos, V.add(V.add(f, u), v), 1f, 1f, r, g, b, luzMundo);
		vertice(cubos, V.add(V.sub(f, u), v), 0f, 1f, r, g, b, luzMundo);
	}

	/**
	 * Disco sólido centrado em {@code c}, orientado por {@code nrm} e tingido por {@code cor}. Só aparece
	 * com {@code alfa} acima de 0,5; o raio visível cresce com {@code alfa} até {@code raio}.
	 */
	public static void discoSolido(double[] c, double[] nrm, double raio, double[] cor, double alfa, int luz) {
		if (matriz == null || alfa <= 0.5) return;
		double a = Math.min(1.0, alfa);
		// Fração do raio, limitada a RAIO_TEXTURA.
		double kr = Math.min(RAIO_TEXTURA, (1.0 - 0.5 / a) / 0.45);
		double R = raio * kr;
		// This also skips a NaN or negative raio.
		if (!(R > 1e-5)) return;
		double[] n = V.norm(nrm);
		// The reference axis is swapped when n is near vertical, so the cross product never
		// collapses to zero.
		double[] u = V.norm(Math.abs(n[1]) > 0.9 ? V.cross(n, new double[]{1, 0, 0}) : V.cross(n, new double[]{0, 1, 0}));
		double[] v = V.cross(n, u);
		float r = (float) cor[0], g = (float) cor[1], b = (float) cor[2];
		double[][] cantos = {{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}};
		for (double[] q : cantos) vertice(discos, V.add(c, V.add(V.mul(u, q[0] * R), V.mul(v, q[1] * R))), (float) q[2], (float) q[3], r, g, b, luz);
		nDiscos++;
	}

	/**
	 * Malha da placa em espaço local: vértices de 10 valores {@code x,y,z, nx,ny,nz, r,g,b,e}, onde
	 * {@code e} é a fração de energia. Preenchida por {@link TfRegras#malhaPlaca}; cresce sob demanda.
	 */
	private static double[] malha = new double[1 << 12];
	private static TravessiaFxDraw.Rel relLido;

	/**
	 * The mesh buffer is shared by every plate and by construirVidros, so each call overwrites the
	 * previous result. When it grows, it at least doubles, so repeated growth stays rare.
	 */
	private static int malhaDe(TravessiaFx.Placa q) {
		int n = TfRegras.tamanhoMalhaPlaca(q);
		if (malha.length < n) malha = new double[Math.max(n, malha.length * 2)];
		return TfRegras.malhaPlaca(q, malha);
	}

	/** Intensidade do clareamento das bordas da placa. */
	private static final double PLACA_BOOST = 0.7;

	/**
	 * Malha da placa transportada pelo relativo {@code rel} e tingida: as bordas voltadas à câmera
	 * clareiam rumo à cor de luz da placa. Vértices com energia a partir de 0,5 usam luz plena.
	 */
	public static void placa(TravessiaFx.Placa q, TravessiaFxDraw.Rel rel, int luzMundo) {
		if (matriz == null) return;
		int n = malhaDe(q);
		double[] L = q.luz();
		lerRel(rel);
		double[] A = REL_A;
		double[] T = REL_T;
		double[] P = PL_P;
		double[] N = PL_N;
		double[] O = PL_O;
		double bl = TfRegras.bordaDoLote(q.lote());
		// Cor de luz da placa mesclada ao branco.
		double lc0 = L[0] + (1.0 - L[0]) * 0.65, lc1 = L[1] + (1.0 - L[1]) * 0.65, lc2 = L[2] + (1.0 - L[2]) * 0.65;
		for (int o = 0; o < n; o += 10) {
			double mx = malha[o], my = malha[o + 1], mz = malha[o + 2];
			double qx = malha[o + 3], qy = malha[o + 4], qz = malha[o + 5];
			// REL_A holds the transported unit axes as columns, so P = A·m + T applies rel as an
			// affine map.
			P[0] = A[0] * mx + A[3] * my + A[6] * mz + T[0];
			P[1] = A[1] * mx + A[4] * my + A[7] * mz + T[1];
			P[2] = A[2] * mx + A[5] * my + A[8] * mz + T[2];
			N[0] = A[0] * qx + A[3] * qy + A[6] * qz;
			N[1] = A[1] * qx + A[4] * qy + A[7] * qz;
			N[2] = A[2] * qx + A[5] * qy + A[8] * qz;
			// The eye sits at the origin of the transported space, so O points from the vertex
			// toward the camera. A vertex at the origin uses +z instead of dividing by zero.
			double l = Math.sqrt(P[0] * P[0] + P[1] * P[1] + P[2] * P[2]);
			if (l > 1e-9) {
				O[0] = -P[0] / l;
				O[1] = -P[1] / l;
				O[2] = -P[2] / l;
			} else {
				O[0] = 0;
				O[1] = 0;
				O[2] = 1;
			}
			double e = malha[o + 9];
			// Clareamento de borda, atenuado pela energia.
			double k = PLACA_BOOST * TfRegras.bordaPlaca(N, O) * bl * (1.0 - 0.5 * e);
			double r = malha[o + 6] + (lc0 - malha[o + 6]) * k;
			double g = malha[o + 7] + (lc1 - malha[o + 7]) * k;
			double b = malha[o + 8] + (lc2 - malha[o + 8]) * k;
			// UV 0.5,0.5 samples the center of the cube texture, which is pure white, so the plate
			// shows only its vertex color.
			vertice(cubos, P, 0.5f, 0.5f, (float) Math.min(1.0, Math.max(0.0, r)), (float) Math.min(1.0, Math.max(0.0, g)), (float) Math.min(1.0, Math.max(0.0, b)), e >= 0.5 ? 15728880 : luzMundo);
		}
		// Plates share the cube buffer and texture; the count only makes desenhar issue the draw.
		if (n > 0) nCubos++;
	}

	private static final double[] REL_A = new double[9];
	private static final double[] REL_T = new double[3];
	private static final double[] PL_P = new double[3];
	private static final double[] PL_N = new double[3];
	private static final double[] PL_O = new double[3];

	private static void lerRel(TravessiaFxDraw.Rel rel) {
		// rel is read again only when a different instance arrives; a repeated one keeps the
		// cached matrix.
		if (rel == relLido) return;
		double[] x = rel.dir(new double[]{1, 0, 0});
		double[] y = rel.dir(new double[]{0, 1, 0});
		double[] z = rel.dir(new double[]{0, 0, 1});
		double[] t = rel.ponto(new double[]{0, 0, 0});
		System.arraycopy(x, 0, REL_A, 0, 3);
		System.arraycopy(y, 0, REL_A, 3, 3);
		System.arraycopy(z, 0, REL_A, 6, 3);
		System.arraycopy(t, 0, REL_T, 0, 3);
		relLido = rel;
	}

	/**
	 * Placas desenhadas como vidro translúcido. Os quads voltados à câmera e os de costas vão em buffers
	 * separados; os de costas são desenhados primeiro.
	 */
	private static final BufferBuilder vidroTras = new BufferBuilder(1 << 14);
	private static final BufferBuilder vidroFrente = new BufferBuilder(1 << 14);
	private static boolean texturas;

	public static void vidros(List<TravessiaFx.Placa> lista, Matrix4f vista, TravessiaFxDraw.Rel rel) {
		if (lista.isEmpty()) return;
		int[] contas = construirVidros(lista, vista, rel);
		int nTras = contas[0], nFrente = contas[1];
		try {
			RenderSystem.setShader(GameRenderer::m_172811_);
			GalacticDraw.normal();
			// Back-facing quads are uploaded first, so the front layer blends over them.
			BufferBuilder.RenderedBuffer bTras = vidroTras.m_231175_();
			if (nTras > 0) BufferUploader.m_231202_(bTras);
			else bTras.m_231200_();
			BufferBuilder.RenderedBuffer bFrente = vidroFrente.m_231175_();
			if (nFrente > 0) BufferUploader.m_231202_(bFrente);
			else bFrente.m_231200_();
		} finally {
			// This runs if a draw threw, so the builders are never left building.
			if (vidroTras.m_85732_()) vidroTras.m_231175_().m_231200_();
			if (vidroFrente.m_85732_()) vidroFrente.m_231175_().m_231200_();
			GalacticDraw.restaurar();
		}
	}

	/**
	 * Preenche os buffers de vidro de trás e da frente sem desenhar e devolve as contas de quads
	 * {@code {tras, frente}}.
	 */
	public static int[] construirVidros(List<TravessiaFx.Placa> lista, Matrix4f vista, TravessiaFxDraw.Rel rel) {
		if (vidroTras.m_85732_()) vidroTras.m_231175_().m_231200_();
		if (vidroFrente.m_85732_()) vidroFrente.m_231175_().m_231200_();
		vidroTras.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		vidroFrente.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		int nTras = 0, nFrente = 0;
		double[][] p = new double[4][];
		float[] cr = new float[4], cg = new float[4], cb = new float[4], ca = new float[4];
		double[] arg = new double[3];
		double[] argN = new double[3];
		double[] argC = new double[3];
		double[] olho = new double[3];
		for (TravessiaFx.Placa q : lista) {
			int n = malhaDe(q);
			double[] L = q.luz();
			// Stride 40 is one quad of four 10-value vertices, so the mesh length is expected to
			// be a multiple of 40.
			for (int o = 0; o < n; o += 40) {
				double frente = 0.0;
				for (int v = 0; v < 4; v++) {
					int x = o + v * 10;
					arg[0] = malha[x];
					arg[1] = malha[x + 1];
					arg[2] = malha[x + 2];
					double[] pv = p[v] = rel.ponto(arg);
					argN[0] = malha[x + 3];
					argN[1] = malha[x + 4];
					argN[2] = malha[x + 5];
					double[] nn = rel.dir(argN);
					double l = Math.sqrt(pv[0] * pv[0] + pv[1] * pv[1] + pv[2] * pv[2]);
					if (l > 1e-9) {
						olho[0] = -pv[0] / l;
						olho[1] = -pv[1] / l;
						olho[2] = -pv[2] / l;
					} else {
						olho[0] = 0;
						olho[1] = 0;
						olho[2] = 1;
					}
					double b = TfRegras.bordaPlaca(nn, olho);
					argC[0] = malha[x + 6];
					argC[1] = malha[x + 7];
					argC[2] = malha[x + 8];
					double[] c = TfRegras.corFinalPlaca(argC, L, malha[x + 9], b);
					cr[v] = (float) Math.min(1.0, Math.max(0.0, c[0]));
					cg[v] = (float) Math.min(1.0, Math.max(0.0, c[1]));
					cb[v] = (float) Math.min(1.0, Math.max(0.0, c[2]));
					ca[v] = (float) Math.min(1.0, Math.max(0.0, TfRegras.alfaPlaca(q.lote(), q.alfa(), b)));
					// The summed facing over the four corners decides the side. A sum above zero
					// means the quad faces the camera.
					frente += V.dot(nn, olho);
				}
				BufferBuilder bb = frente > 0.0 ? vidroFrente : vidroTras;
				// Vértice sem UV: só posição e cor.
				for (int v = 0; v < 4; v++) {
					bb.m_252986_(vista, (float) p[v][0], (float) p[v][1], (float) p[v][2]).m_85950_(cr[v], cg[v], cb[v], ca[v]).m_5752_();
				}
				if (frente > 0.0) nFrente++;
				else nTras++;
			}
		}
		return new int[]{nTras, nFrente};
	}

	/** Vértice: posição, cor opaca, UV, overlay, luz e normal comum. */
	private static void vertice(BufferBuilder b, double[] p, float u, float v, float r, float g, float bl, int luz) {
		b.m_252986_(matriz, (float) p[0], (float) p[1], (float) p[2]).m_85950_(r, g, bl, 1f).m_7421_(u, v)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_5601_(nx, ny, nz).m_5752_();
	}

	/** Descarrega cubos e discos acumulados no frame, um draw call por textura, e encerra o frame. */
	public static void desenhar() {
		if (matriz == null) return;
		garantirTexturas();
		// Clearing matriz before drawing ends the frame, so additions made after this point are
		// ignored until comecar.
		matriz = null;
		try {
			if (nCubos > 0) RenderType.m_110458_(CUBO).m_276775_(cubos, VertexSorting.f_276450_);
			else cubos.m_231175_().m_231200_();
			if (nDiscos > 0) RenderType.m_110458_(DISCO_SOLIDO).m_276775_(discos, VertexSorting.f_276450_);
			else discos.m_231175_().m_231200_();
		} finally {
			// This discards whatever a failed draw left unfinished.
			if (cubos.m_85732_()) cubos.m_231175_().m_231200_();
			if (discos.m_85732_()) discos.m_231175_().m_231200_();
			GalacticDraw.restaurar();
		}
	}

	/** Registra as texturas antecipadamente, antes do primeiro desenho. */
	public static void aquecer() {
		garantirTexturas();
	}

	/** Registra uma única vez as texturas geradas de {@link #CUBO} e {@link #DISCO_SOLIDO}. */
	private static void garantirTexturas() {
		if (texturas) return;
		// The flag is set before registering, so registration is tried only once.
		texturas = true;
		TextureManager tm = Minecraft.m_91087_().m_91097_();
		DynamicTexture cubo = new DynamicTexture(bordaDoCubo(64));
		cubo.m_117960_(true, false);
		tm.m_118495_(CUBO, cubo);
		tm.m_118495_(DISCO_SOLIDO, new DynamicTexture(circuloDuro(128)));
	}

	/** Moldura do cubo: cinza 0,82 na borda, subindo suavemente até branco a 9% do lado. */
	private static NativeImage bordaDoCubo(int n) {
		NativeImage img = new NativeImage(n, n, false);
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				double u = (x + 0.5) / n, v = (y + 0.5) / n;
				// Distância à borda mais próxima.
				double e = Math.min(Math.min(u, 1.0 - u), Math.min(v, 1.0 - v));
				// For a 64-pixel side, the edge pixel has e = 0.5/64 ≈ 0.0078 and t ≈ 0.087,
				// giving k ≈ 0.824, which is gray 210. Pixels from about 6 in are 255.
				double t = Math.max(0.0, Math.min(1.0, e / 0.09)); // 0 na borda, 1 a partir de 9% do lado
				// Degrau hermite 0.82→1.00.
				double k = 0.82 + 0.18 * t * t * (3.0 - 2.0 * t);
				int g = (int) Math.round(k * 255.0);
				img.m_84988_(x, y, 0xFF000000 | g << 16 | g << 8 | g);
			}
		}
		return img;
	}

	/** Disco cheio: branco dentro do raio inscrito, transparente fora. */
	private static NativeImage circuloDuro(int n) {
		NativeImage img = new NativeImage(n, n, false);
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++) {
				// Distance from the pixel center to the image center, scaled so the inscribed
				// circle is 1.
				double d = Math.hypot((x + 0.5) / n * 2.0 - 1.0, (y + 0.5) / n * 2.0 - 1.0);
				img.m_84988_(x, y, d <= 1.0 ? 0xFFFFFFFF : 0x00FFFFFF);
			}
		return img;
	}
}
