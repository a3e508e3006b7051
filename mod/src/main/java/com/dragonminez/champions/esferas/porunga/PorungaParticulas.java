package com.dragonminez.champions.esferas.porunga;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.cliente.AmPalcoGl;
import com.dragonminez.champions.dragon.invocacao.InvocacaoShaders;
import com.dragonminez.champions.dragon.invocacao.InvocacaoTexturas;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Partículas relativas ao centro, todas simuladas juntas. */
public final class PorungaParticulas {

	private PorungaParticulas() {}

	static final int POEIRA = 0;   // brota do chão e varre em giro
	static final int FAISCA = 1;   // faísca que sobe ou é sugada pro centro
	static final int PONTO = 2;    // pontos flutuando perto do dragão e da câmera
	static final int LASCA = 3;    // pedaço da casca saltando
	static final int BRASA = 4;    // rastro da lasca, cai e apaga
	static final int ESCORRE = 5;  // escorre da ponta na despedida
	static final int FUMACA = 6;   // solta pela brasa, cresce e some
	static final int TIPOS = 7;

	static final int[] TETO = {380, 360, 320, 70, 260, 260, 90};
	/**
	 * The caps in TETO add up to 1740, below MAX. The MAX check only matters if the caps are
	 * raised.
	 */
	private static final int MAX = 1800;

	// Estado das partículas em arrays paralelos.
	private static final float[] PX = new float[MAX];
	private static final float[] PY = new float[MAX];
	private static final float[] PZ = new float[MAX];
	private static final float[] VX = new float[MAX];
	private static final float[] VY = new float[MAX];
	private static final float[] VZ = new float[MAX];
	private static final float[] IDADE = new float[MAX];
	private static final float[] VIDA = new float[MAX];
	private static final float[] TAM = new float[MAX];
	private static final float[] GIRO = new float[MAX];
	private static final float[] SEMENTE = new float[MAX];
	private static final int[] TIPO = new int[MAX];
	private static int vivas;
	/* Quantas vivas por tipo. */
	private static final int[] CONTA = new int[TIPOS];

	private static long sorteio = 0x9E3779B97F4A7C15L;
	/** Fator de taxa/teto: 0.25 no modo reduzido. */
	private static float reducao = 1f;
	private static float acumulado;

	/**
	 * Only counts are reset. Array contents past vivas are never read.
	 */
	static void limpar() {
		vivas = 0;
		Arrays.fill(CONTA, 0);
	}

	static int vivas() {
		return vivas;
	}

	static int conta(int tipo) {
		return CONTA[tipo];
	}

	/**
	 * This is a 64-bit xorshift. The state must stay nonzero, since zero would repeat forever. The
	 * top 24 bits divided by 2^24 give a float in [0, 1).
	 */
	private static float rnd() {
		sorteio ^= sorteio << 13;
		sorteio ^= sorteio >>> 7;
		sorteio ^= sorteio << 17;
		return (sorteio >>> 40) / (float) (1 << 24);
	}

	private static int nova(int t, float x, float y, float z, float vx, float vy, float vz,
							float vida, float tam) {
		// The per-type cap scales with reducao. In reduced mode LASCA allows 70 * 0.25 = 17.5, so
		// 18 can be alive. A result of -1 means nothing was created.
		if (vivas >= MAX || CONTA[t] >= TETO[t] * reducao) return -1;
		int i = vivas++;
		PX[i] = x;
		PY[i] = y;
		PZ[i] = z;
		VX[i] = vx;
		VY[i] = vy;
		VZ[i] = vz;
		IDADE[i] = 0f;
		VIDA[i] = vida;
		TAM[i] = tam;
		GIRO[i] = rnd() * 6.283f;
		SEMENTE[i] = rnd();
		TIPO[i] = t;
		CONTA[t]++;
		return i;
	}

	/** Pedaço da casca saltando, com rastro de brasa. */
	static void lasca(float x, float y, float z, float nx, float ny, float nz, boolean grande) {
		float v = 3f + 2.6f * rnd();
		int i = nova(LASCA, x + nx * 0.3f, y + ny * 0.3f, z + nz * 0.3f, nx * v + (rnd() - 0.5f) * 1.8f,
				ny * v + 1.2f + rnd() * 1.2f, nz * v + (rnd() - 0.5f) * 1.8f, 0.5f + 0.2f * rnd(),
				(grande ? 2.6f : 1.8f) + 1.1f * rnd());
		if (i < 0) return;
		// Rastro de brasa, queimando e apagando já no ar.
		for (int k = 0, n = grande ? 5 : 3; k < n; k++) {
			nova(BRASA, x, y, z, nx * v * 0.6f + (rnd() - 0.5f) * 2.4f, ny * v * 0.6f + rnd() * 2f,
					nz * v * 0.6f + (rnd() - 0.5f) * 2.4f, 0.7f + 0.6f * rnd(), 0.14f + 0.12f * rnd());
		}
	}

	static void passo(float dt, PorungaEstado.Estado e, boolean reduzido, Vec3 cam, Vec3 centro) {
		// reducao is set before the dt check, so caps follow the current mode even on a
		// zero-length step.
		reducao = reduzido ? 0.25f : 1f;
		if (dt <= 0f) return;
		// Capping dt at 0.1 keeps every damping factor positive. The strongest is 1 - 2.8 * 0.1 =
		// 0.72, so a long frame cannot flip velocities.
		dt = Math.min(dt, 0.1f);
		float t = e.t();

		float pz0 = e.adeus() ? 0.3f
				: Math.max(0.25f * e.escuro(), 0f)
				+ (t > 12.35f && t < 14.35f ? 1.2f : 0f)
				+ (t > 25.653f && t < 27.453f ? 1.3f : 0f)
				+ (t > 41.584f && t < 43.584f ? 1.4f : 0f);

		/* Pó do chão: nasce na área do círculo, varre em giro e sobe. */
		int pz = Math.round(rate(70f * pz0, dt));
		for (int i = 0; i < pz; i++) {
			float a = rnd() * 6.283f;
			// The square root spreads births evenly over the area of the ring, not bunched at the
			// inner edge.
			float r = 3.5f + 26f * (float) Math.sqrt(rnd());
			float tang = 2.4f + 3f * Math.min(1f, pz0);
			// Nessas janelas o pó é soprado pra fora.
			float rad = (t > 12.35f && t < 13.75f)
					|| (t > 25.653f && t < 26.853f)
					|| (t > 41.584f && t < 42.984f)
					? 9f : 0.8f;
			float cx = (float) Math.cos(a);
			float sz = (float) Math.sin(a);
			// Velocity is tangential (-sin, cos) times tang, plus radial (cos, sin) times rad.
			nova(POEIRA, cx * r, 0.1f + rnd() * 0.5f, sz * r, -sz * tang + cx * rad, 0.15f + rnd() * 0.35f,
					cx * tang + sz * rad, 2f + 2f * rnd(), 0.7f + 1.3f * rnd());
		}

		// Ponta do corpo: faíscas subindo, ou escorrendo na despedida.
		if (PorungaCorpo.pontaVista && e.forma() > 0f && e.forma() < 1f) {
			float[] p = PorungaCorpo.PONTA;
			int pf = Math.round(rate(e.adeus() ? 70f : 110f, dt));
			for (int i = 0; i < pf; i++) {
				float a = rnd() * 6.283f;
				float r = 1.5f + 4.5f * rnd();
				float x = p[0] + (float) Math.cos(a) * r;
				float z = p[2] + (float) Math.sin(a) * r;
				float y = p[1] + (rnd() - 0.5f) * 3f;
				if (e.adeus()) {
					nova(ESCORRE, x, y, z, -x * 0.8f, -6f - 4f * rnd(), -z * 0.8f,
							1f + 0.6f * rnd(), 0.18f + 0.16f * rnd());
				} else {
					nova(FAISCA, x, y, z, -(float) Math.sin(a) * 3f, 1.5f + 3f * rnd(),
							(float) Math.cos(a) * 3f, 1.2f + 1.4f * rnd(), 0.1f + 0.12f * rnd());
				}
			}
		}

		// Carga: faíscas sugadas pra perto do centro.
		float carga = !e.adeus() && !PorungaFx.antigo ? PorungaEstado.carga(t) : 0f;
		float aperta = e.adeus() ? 0f : PorungaEstado.contrai(t);
		if (carga > 0.02f && t < 12.35f) {
			// Contraindo, nascem mais perto e chegam mais depressa.
			int pc = Math.round(rate(95f * carga + 160f * aperta, dt));
			for (int i = 0; i < pc; i++) {
				float a = rnd() * 6.283f;
				float r = aperta > 0.05f ? 3f + 7f * rnd() : 5f + 11f * rnd();
				float y = 0.3f + rnd() * 4.5f;
				float vida = aperta > 0.05f ? 0.32f : 0.9f + 0.4f * rnd();
				// Chega a esse raio do centro no fim da vida.
				float alvo = 1.35f;
				// Velocity is chosen so that, ignoring the spark wobble, the spark ends its life
				// at radius alvo and height 1.1625. For example, r = 10 and vida = 0.32 gives an
				// inward speed of (10 - 1.35) / 0.32 ≈ 27 per second.
				float vx = -(float) Math.cos(a) * (r - alvo) / vida;
				float vz = -(float) Math.sin(a) * (r - alvo) / vida;
				nova(FAISCA, (float) Math.cos(a) * r, y, (float) Math.sin(a) * r,
						vx, (1.1625f - y) / vida, vz, vida, 0.1f + 0.1f * rnd());
			}
		}

		// Explosão: poeira atirada pra fora, faíscas voando ao alto.
		if (!e.adeus() && !PorungaFx.antigo && t >= 12.35f
				&& t - dt < 12.35f && t < 12.75f) {
			int np = Math.round(150f * reducao);
			int nf = Math.round(70f * reducao);
			for (int i = 0; i < np; i++) {
				float a = rnd() * 6.283f;
				float r = 2.2f + 2.5f * rnd();
				float v = 15f + 12f * rnd();
				int p = nova(POEIRA, (float) Math.cos(a) * r, 0.15f + rnd() * 0.6f, (float) Math.sin(a) * r,
						(float) Math.cos(a) * v, 0.6f + 1.8f * rnd(), (float) Math.sin(a) * v,
						1.2f + 1.3f * rnd(), 1f + 1.6f * rnd());
				// Normal seeds are in [0, 1), so 2 cannot occur by chance. The integration tests
				// for > 1.5.
				if (p >= 0)
					SEMENTE[p] = 2f; // marca pra frear mais depressa na integração
			}
			for (int i = 0; i < nf; i++) {
				float a = rnd() * 6.283f;
				float r = 0.5f + 2.2f * rnd();
				nova(FAISCA, (float) Math.cos(a) * r, 1f + rnd() * 2f, (float) Math.sin(a) * r,
						(float) Math.cos(a) * (2f + 5f * rnd()), 12f + 22f * rnd(),
						(float) Math.sin(a) * (2f + 5f * rnd()), 0.6f + 0.8f * rnd(), 0.12f + 0.14f * rnd());
			}
		}

		// Pontos flutuando enquanto o dragão ainda não se revelou.
		float luz = !e.adeus() && e.forma() > 0f
				? 1f - Math.max(0f, Math.min(1f, e.revela() * 0.8f)) : 0f;
		if (luz > 0.02f) {
			int pp = Math.round(rate(110f * luz, dt));
			for (int i = 0; i < pp; i++) {
				// Metade perto dos pontos do corpo (se válidos), o resto ao redor da câmera.
				int b = (int) (rnd() * 6f);
				float bx, by, bz;
				// b is 0 to 5 because rnd() < 1. Picks with an invalid point fall back to the
				// camera branch, so more than half can land there.
				if (!(rnd() < 0.5f) && PorungaCorpo.PONTO_OK[b]) {
					float[] c = PorungaCorpo.PONTOS[b];
					bx = c[0] + (rnd() - 0.5f) * 18f;
					by = c[1] + (rnd() - 0.5f) * 12f;
					bz = c[2] + (rnd() - 0.5f) * 18f;
				} else {
					// Positions are stored relative to centro, so the camera offset is taken from
					// it.
					bx = (float) (cam.f_82479_ - centro.f_82479_) + (rnd() - 0.5f) * 30f;
					by = (float) (cam.f_82480_ - centro.f_82480_) + (rnd() - 0.5f) * 18f;
					bz = (float) (cam.f_82481_ - centro.f_82481_) + (rnd() - 0.5f) * 30f;
				}
				nova(PONTO, bx, by, bz, (rnd() - 0.5f) * 0.35f, 0.1f + rnd() * 0.3f,
						(rnd() - 0.5f) * 0.35f, 2.5f + 2f * rnd(), 0.07f + 0.1f * rnd());
			}
		}

		// ---- Integração ----
		for (int i = 0; i < vivas; i++) {
			IDADE[i] += dt;
			switch (TIPO[i]) {
				case POEIRA -> {
					// Poeira da explosão (semente marcada) freia mais depressa.
					float fr = SEMENTE[i] > 1.5f ? 2.8f : 0.5f;
					VX[i] *= 1f - fr * dt;
					VZ[i] *= 1f - fr * dt;
					VY[i] += 0.08f * dt;
				}
				case FAISCA -> {
					VX[i] += (float) Math.sin(IDADE[i] * 2.3f + SEMENTE[i] * 9f) * 0.8f * dt;
					VZ[i] += (float) Math.cos(IDADE[i] * 2.1f + SEMENTE[i] * 7f) * 0.8f * dt;
				}
				case LASCA -> {
					VX[i] *= 1f - 2.2f * dt;
					VY[i] = VY[i] * (1f - 2.2f * dt) - 1.6f * dt;
					VZ[i] *= 1f - 2.2f * dt;
				}
				case BRASA -> {
					VY[i] -= 5.5f * dt;
					VX[i] *= 1f - 0.8f * dt;
					VZ[i] *= 1f - 0.8f * dt;
					// ~30% soltam um torrão de fumaça da trilha.
					if (IDADE[i] > VIDA[i] * 0.7f && SEMENTE[i] < 0.3f) {
						nova(FUMACA, PX[i], PY[i], PZ[i], 0f, 0.6f, 0f, 0.9f, 0.5f);
						SEMENTE[i] = 1f;
					}
				}
				case ESCORRE -> {
					// Puxada pro eixo central enquanto cai.
					float k = Math.min(1f, 2.5f * dt);
					VX[i] += (-PX[i] * 2f - VX[i]) * k;
					VZ[i] += (-PZ[i] * 2f - VZ[i]) * k;
					if (PY[i] < 1.6f) {
						VY[i] = 0f;
						// Jumping to 80% of life lands in the fade tail of env(u, 0.1, 0.3). Alpha
						// starts near 0.29 and reaches zero when the particle is removed.
						IDADE[i] = Math.max(IDADE[i], VIDA[i] * 0.8f); // pinga no chão e some
					}
				}
				default -> {}
			}
			PX[i] += VX[i] * dt;
			PY[i] += VY[i] * dt;
			PZ[i] += VZ[i] * dt;
		}

		// ---- Remoção compacta ----
		for (int i = 0; i < vivas; ) {
			if (IDADE[i] >= VIDA[i]) {
				CONTA[TIPO[i]]--;
				int u = --vivas;
				PX[i] = PX[u];
				PY[i] = PY[u];
				PZ[i] = PZ[u];
				VX[i] = VX[u];
				VY[i] = VY[u];
				VZ[i] = VZ[u];
				IDADE[i] = IDADE[u];
				VIDA[i] = VIDA[u];
				TAM[i] = TAM[u];
				GIRO[i] = GIRO[u];
				SEMENTE[i] = SEMENTE[u];
				TIPO[i] = TIPO[u];
			} else i++;
		}
	}

	/**
	 * There is one shared accumulator for every emitter, so a fractional remainder carries into
	 * whichever call comes next. At 70 per second and dt 0.016, 1.12 yields 1 particle and 0.12 is
	 * kept.
	 */
	private static float rate(float porSegundo, float dt) {
		acumulado += porSegundo * dt * reducao;
		float n = (float) Math.floor(acumulado);
		acumulado -= n;
		return n;
	}

	/** Contador de diagnóstico: quads emitidos na última chamada de desenhar. */
	static int desenhadas;

	/**
	 * Desenha as partículas em duas levas: alfa (poeira e fumaça) e aditiva (o resto),
	 * cada uma num mesh só.
	 */
	static void desenhar(Matrix4f vista, Vec3 cam, Vec3 centro, PorungaEstado.Estado e) {
		desenhadas = 0;
		if (vivas == 0) return;

		ShaderInstance s = InvocacaoShaders.SPRITE;
		if (s == null)
			return;

		Matrix3f giro = new Matrix3f(vista); // alinha os quads com a câmera
		Vector3f p = new Vector3f();
		Vector3f vel = new Vector3f();
		// Particles live relative to centro. Adding this offset makes them camera-relative before
		// the view rotation.
		float ox = (float) (centro.f_82479_ - cam.f_82479_);
		float oy = (float) (centro.f_82480_ - cam.f_82480_);
		float oz = (float) (centro.f_82481_ - cam.f_82481_);

		PoseStack mvs = RenderSystem.getModelViewStack();
		mvs.m_85836_();
		// The stack is pushed and reset, and the finally block pops and reapplies it. This holds
		// even if drawing throws.
		mvs.m_166856_(); // matriz limpa: o mesh já vem em coordenadas de visão
		RenderSystem.applyModelViewMatrix();
		try {
			RenderSystem.setShaderTexture(0, InvocacaoTexturas.atlas().id());
			RenderSystem.enableDepthTest();
			// Depth is tested but not written, so unsorted particles never hide one another.
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();

			// Duas levas: alfa (poeira/fumaça) e aditivo (o resto) — o blend é por upload.
			for (int lote = 0; lote < 2; lote++) {
				BufferBuilder bb = Tesselator.m_85913_().m_85915_();
				bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
				int nl = 0;
				for (int i = 0; i < vivas; i++) {
					int tp = TIPO[i];
					boolean alfa = tp == POEIRA || tp == FUMACA;
					if (alfa == (lote == 0)) {

						// Age never reaches life here after passo removes the expired, so u stays
						// below 1.
						float u = IDADE[i] / VIDA[i];
						float tam = TAM[i];
						int cel;
						float r, g, b, a;

						switch (tp) {
							case POEIRA -> {
								cel = 0;
								float dd = (float) Math.sqrt(PX[i] * PX[i] + PZ[i] * PZ[i]);
								float luz = Math.max(0f, 1f - dd / 18f) * Math.max(e.nevoa(), e.pulso());
								r = 0.36f + 0.20f * luz;
								g = 0.46f + 0.40f * luz;
								b = 0.42f + 0.20f * luz;
								a = 0.40f * env(u, 0.15f, 0.60f)
										* (1f - 0.3f * e.escuro() + 0.6f * luz);
								tam *= 1f + 0.6f * u;
							}
							case FAISCA -> {
								cel = 1;
								r = 0.7f + 0.2f * SEMENTE[i];
								g = 1f;
								b = 0.62f;
								a = env(u, 0.1f, 0.4f) * (0.65f + 0.35f * (float) Math.sin(IDADE[i] * 13f + SEMENTE[i] * 20f));
							}
							case PONTO -> {
								cel = 5;
								r = 0.6f;
								g = 1f;
								b = 0.7f;
								a = env(u, 0.2f, 0.6f) * (0.5f + 0.45f * (float) Math.sin(IDADE[i] * 9f + SEMENTE[i] * 30f));
							}
							case LASCA -> {
								cel = 4;
								r = 0.82f - 0.4f * u;
								g = 1f - 0.3f * 0.5f * u;
								b = 0.66f - 0.6f * 0.5f * u;
								a = env(u, 0.04f, 0.35f) * 0.95f;
								tam *= 1f - 0.6f * u; // esfria e encolhe, como a brasa
							}
							case BRASA -> {
								cel = 1;
								r = 0.5f + 0.3f * (1f - u);
								g = 1f;
								b = 0.45f + 0.2f * (1f - u);
								a = env(u, 0.02f, 0.45f) * 0.95f;
								tam *= 1f - 0.5f * u;
							}
							case ESCORRE -> {
								cel = 5;
								r = 0.62f;
								g = 1f;
								b = 0.72f;
								a = env(u, 0.1f, 0.3f) * 0.85f;
							}
							case FUMACA -> {
								cel = 6;
								r = 0.30f;
								g = 0.48f;
								b = 0.42f;
								a = 0.28f * env(u, 0.10f, 0.5f);
								tam *= 1f + u;
							}
							default -> {
								continue;
							}
						}
						if (a <= 0.004f)
							continue;

						p.set(PX[i] + ox, PY[i] + oy, PZ[i] + oz);
						giro.transform(p);
						// View space looks down -z. Anything behind the camera, or closer than
						// 0.3, is skipped.
						if (p.z > -0.3f)
							continue;

						float d = -p.z;
						// Some suave perto da câmera; a poeira começa a sumir mais longe.
						a *= tp == POEIRA
								? Math.min(1f, Math.max(0f, (d - 1.5f) / 5.5f))
								: Math.min(1f, Math.max(0f, (d - 0.8f) / 3f));
						if (a <= 0.004f)
							continue;

						float[] c = InvocacaoTexturas.celula(cel);
						float ang = GIRO[i] + (tp == FAISCA || tp == BRASA
								? IDADE[i] * 3f : tp == LASCA ? IDADE[i] * (4f + 4f * SEMENTE[i]) : 0f);
						float cs = (float) Math.cos(ang) * tam * 0.5f;
						float sn = (float) Math.sin(ang) * tam * 0.5f;

						if (tp == POEIRA) {
							// Billboard esticado na direção da velocidade: vira rastro na
							// varrida e fica quase quadrado quando parado.
							vel.set(VX[i], VY[i], VZ[i]);
							giro.transform(vel);
							// Only the screen-plane part of the velocity is used. estica ranges
							// from 1.2 at rest to 3.4.
							float vl = (float) Math.sqrt(vel.x * vel.x + vel.y * vel.y);
							float dx = vl > 0.001f ? vel.x / vl : 1f;
							float dy = vl > 0.001f ? vel.y / vl : 0f;
							float estica = 1.2f + Math.min(2.2f, vl * 0.45f);
							float ax = dx * tam * 0.5f * estica;   // eixo maior
							float ay = dy * tam * 0.5f * estica;
							float bx = -dy * tam * 0.25f;          // eixo menor
							float by = dx * tam * 0.25f;
							bb.m_5483_(p.x - ax - bx, p.y - ay - by, p.z).m_85950_(r, g, b, a)
									.m_7421_(c[0], c[3]).m_5752_();
							bb.m_5483_(p.x + ax - bx, p.y + ay - by, p.z).m_85950_(r, g, b, a)
									.m_7421_(c[2], c[3]).m_5752_();
							bb.m_5483_(p.x + ax + bx, p.y + ay + by, p.z).m_85950_(r, g, b, a)
									.m_7421_(c[2], c[1]).m_5752_();
							bb.m_5483_(p.x - ax + bx, p.y - ay + by, p.z).m_85950_(r, g, b, a)
									.m_7421_(c[0], c[1]).m_5752_();
							nl++;
							continue;
						}
						bb.m_5483_(p.x - cs + sn, p.y - sn - cs, p.z).m_85950_(r, g, b, a)
								.m_7421_(c[0], c[3]).m_5752_();
						bb.m_5483_(p.x + cs + sn, p.y + sn - cs, p.z).m_85950_(r, g, b, a)
								.m_7421_(c[2], c[3]).m_5752_();
						bb.m_5483_(p.x + cs - sn, p.y + sn + cs, p.z).m_85950_(r, g, b, a)
								.m_7421_(c[2], c[1]).m_5752_();
						bb.m_5483_(p.x - cs - sn, p.y - sn + cs, p.z).m_85950_(r, g, b, a)
								.m_7421_(c[0], c[1]).m_5752_();
						nl++;
					}
				}

				// Lote vazio: o buffer é descartado em vez de enviado.
				BufferBuilder.RenderedBuffer malha = bb.m_231175_();
				if (nl == 0) {
					malha.m_231200_();
					continue;
				}
				desenhadas += nl;

				// Blend por leva; o shader vai sempre com Modo 0.
				if (lote == 0) AmPalcoGl.alfa(s); else AmPalcoGl.aditivo(s);
				RenderSystem.setShader(() -> s);
				AmPalcoGl.u(s, "Modo", new float[] {0f});
				BufferUploader.m_231202_(malha);
			}
		} finally {
			mvs.m_85849_();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.depthMask(true);
			RenderSystem.enableCull();
			// Devolve o blend ao padrão do vanilla.
			RenderSystem.defaultBlendFunc();
			// These are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA.
			RenderSystem.blendFunc(770, 771);
			ChampionsBlend.restoreVanillaCache();
			RenderSystem.enableDepthTest();
		}
	}

	/** Envelope: sobe até u=entra, sustenta e cai a zero depois de u=sai. */
	private static float env(float u, float entra, float sai) {
		// The floor on entra avoids dividing by zero. For env(u, 0.15, 0.6), u = 0.075 gives 0.5,
		// and u = 0.8 gives 1 - 0.2 / 0.4 = 0.5.
		float a = Math.min(1f, u / Math.max(0.001f, entra));
		float b = u > sai ? Math.max(0f, 1f - (u - sai) / (1f - sai)) : 1f;
		return a * b;
	}
}
