package com.dragonminez.champions.linhagem.client.momentos.objetos;

import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBarrierEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A barreira e os impactos nela. Estado por entidade: o cliente deriva brilho e
 * rachaduras a partir do HP da barreira.
 */
public final class LinhagemBarreiraArte {

	public static final String TECNICA = "linhagem_barreira";

	public static final int COR = 0x5CF0D8, COR2 = 0xFF3B3B;

	static final double LONGE = 24.0;

	/** Estado vivo por barreira, chave = id da entidade. */
	static final Map<Integer, BarreiraEstado> ESTADOS = new HashMap<>();
	private static boolean desligada;

	private LinhagemBarreiraArte() {}

	// =========================================================================
	// BARREIRA VIVA
	// =========================================================================

	public static boolean desenhar(KiBarrierEntity e, float parcial, PoseStack pose, MultiBufferSource buffers, int luz) {
		// Returning false tells the caller that nothing was drawn.
		if (desligada || e == null || !TECNICA.equals(e.getTechniqueId())) return false;
		try {
			LinhagemMalhas.Malha m = LinhagemMalhas.malha("barreira_hex");
			Minecraft mc = Minecraft.m_91087_();
			if (m == null || mc.f_91073_ == null) return false;
			Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
			double cx = e.m_20185_(), cy = e.m_20186_() + e.m_20206_() / 2.0, cz = e.m_20189_();
			// Compared squared against LONGE² to skip a square root. Beyond 24 blocks the state is
			// not updated either.
			if (cam.m_82531_(cx, cy, cz) > LONGE * LONGE) return false;

			float t = e.f_19797_ + parcial;
			float now = FightClock.now();
			// Pruning runs only past 8 entries and drops states unseen for more than 60 clock
			// units.
			if (ESTADOS.size() > 8) podar(now);
			BarreiraEstado s = ESTADOS.computeIfAbsent(e.m_19879_(), k -> new BarreiraEstado());

			// Floor of 0.5 keeps very small barriers visible and gives quebrar a nonzero divisor.
			float raio = Math.max(0.5f, e.getCurrentSize());
			Vec3 c = new Vec3(cx, cy, cz);
			Vec3 alvo = rumoDoGolpe(e, c, raio);
			// golpe novo na barreira: som de impacto ou de rachadura
			if (s.hp(e.getBarrierHp(), e.getBarrierMaxHp(), now, (float)alvo.f_82479_, (float)alvo.f_82480_, (float)alvo.f_82481_))
				Sons.tocar("barreira_hex", s.rach() > 0.05f ? "rachar" : "impacto", c);
			s.atualizar(now);
			s.x = cx; s.y = cy; s.z = cz; s.raio = raio; s.visto = now;

			// cresce com sobre-estalo nos primeiros ticks
			float ergue = Contas.sobra(t, 0f, 5f, 2.2f);
			// Example: at t = 0 the scale is 0.15·raio. It peaks near 1.13·raio around tick 2.7
			// and settles at raio from tick 5.
			float esc = raio * Math.max(0.001f, 0.15f + 0.85f * ergue);
			pose.m_85836_();
			pose.m_85837_(0.0, e.m_20206_() / 2.0, 0.0);
			pose.m_85841_(esc, esc, esc);
			// câmera em coordenadas locais da esfera unitária
			esfera(m, s, now, -1f, pose, buffers,
					new Vec3((cam.f_82479_ - cx) / esc, (cam.f_82480_ - cy) / esc, (cam.f_82481_ - cz) / esc),
					1f + 0.6f * Contas.pulso(t, 0f, 6f), true);
			pose.m_85849_();
			return true;
		} catch (RuntimeException | LinkageError erro) {
			// After any failure the barrier art stays off. Nothing in this class clears the flag.
			desligada = true;
			LinhagemObjetos.falhou(erro);
			return false;
		}
	}

	/**
	 * Pra onde veio o golpe: a entidade viva ou projétil de ki mais perto da
	 * barreira; senão o olhar do dono; senão +Z.
	 */
	static Vec3 rumoDoGolpe(KiBarrierEntity e, Vec3 c, float raio) {
		Entity dono = e.m_19749_();
		Entity melhor = null;
		// Only candidates within raio + 3 of the center are considered. Distance is measured to
		// each candidate's mid-height.
		double md = (raio + 3.0f) * (raio + 3.0f);
		for (Entity o : Minecraft.m_91087_().f_91073_.m_45933_(e, e.m_20191_().m_82400_(raio + 3.0f))) {
			if (o == dono || o instanceof KiBarrierEntity) continue;
			boolean vale = (o instanceof LivingEntity le && le.m_6084_()) || o instanceof AbstractKiProjectile;
			double d = o.m_20182_().m_82520_(0, o.m_20206_() / 2f, 0).m_82557_(c);
			if (vale && d < md) { md = d; melhor = o; }
		}
		Vec3 d = melhor != null ? melhor.m_20182_().m_82520_(0, melhor.m_20206_() / 2f, 0).m_82546_(c)
				: dono != null ? dono.m_20154_() : new Vec3(0, 0, 1);
		// A zero-length direction would not normalize, so it falls back to +Z.
		return d.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : d.m_82541_();
	}

	/** Barreira vista há pouco mais perto do dono (até 3 blocos). */
	static BarreiraEstado doDono(Entity dono) {
		if (dono == null || dono.m_9236_() == null) return null;
		BarreiraEstado melhor = null;
		double md = 3.0 * 3.0;
		for (Map.Entry<Integer, BarreiraEstado> en : ESTADOS.entrySet()) {
			BarreiraEstado s = en.getValue();
			double d = dono.m_20182_().m_82520_(0, dono.m_20206_() / 2f, 0).m_82531_(s.x, s.y, s.z);
			if (d < md && FightClock.now() - s.visto < 20f) { md = d; melhor = s; }
		}
		return melhor;
	}

	/**
	 * Time units are those of FightClock.now(), the same clock written to visto.
	 */
	static void podar(float now) {
		ESTADOS.values().removeIf(s -> now - s.visto > 60f);
	}

	// =========================================================================
	// RENDER DA ESFERA (viva e a do impacto compartilham)
	// =========================================================================

	/**
	 * Esfera de facetas na casca da barreira, em espaço unitário. {@code quebra}&lt;0
	 * = inteira, &ge;0 = estilhaçando. {@code camLocal} em coords unitárias pro
	 * contorno; {@code forca} multiplica o brilho do miolo.
	 */
	static void esfera(LinhagemMalhas.Malha m, BarreiraEstado s, float t, float quebra,
					   PoseStack pose, MultiBufferSource buffers, Vec3 camLocal, float forca, boolean rachaduras) {
		LinhagemMalhas.Celula[] cel = m.celulas;
		int n = cel.length;

		// Brightness and crack state are computed once per cell here, because the colour lambdas
		// below run once per vertex and look them up by cell index.
		float[] brilho = new float[n];
		boolean[] rachada = new boolean[n];
		for (int k = 0; k < n; k++) {
			brilho[k] = s.brilho(cel[k].c(), k, t);
			rachada[k] = BarreiraEstado.rachada(k, s.rach());
		}
		LinhagemMalhas.Parte mold = m.parte("moldura"), mio = m.parte("miolo");
		float[] pm = quebra >= 0f ? quebrar(mold, cel, quebra, s.raio) : null;
		float[] pi = quebra >= 0f ? quebrar(mio, cel, quebra, s.raio) : null;
		PoseStack.Pose p = pose.m_85850_();

		// MOLDURA — corpo emissivo cheio, avermelhado nas células rachadas
		VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(LinhagemMalhas.textura("linhagem_malha_branca")));
		MalhaDraw.desenhar(mold, pm, p, vc, i -> {
			int k = (int) mold.extra()[i];
			int c = mix(COR, 0xFFFFFF, Contas.clamp(brilho[k] * 0.75f, 0f, 1f));
			if (rachada[k]) c = mix(c, COR2, 0.45f);
			return 0xFF000000 | escala(c, Math.min(1f, mold.tom()[i] * 1.15f));
		}, 1f, 0f, 0xF000F0);

		// rachaduras por cima da moldura, só com a barreira inteira
		if (rachaduras && quebra < 0f && s.rach() > 0.01f) rachaduras(m, s.rach(), p, vc);

		// MIOLO translúcido, com intensidade pelo ângulo entre normal e câmera
		VertexConsumer luz = buffers.m_6299_(RenderType.m_110488_(LinhagemMalhas.textura("linhagem_malha_branca")));
		// Uses the same positions that are drawn, so the view angle follows the shattered pieces.
		float[] P = pi == null ? mio.pos() : pi;
		float[] N = mio.nor();
		MalhaDraw.desenhar(mio, pi, p, luz, i -> {
			int k = (int) mio.extra()[i];
			double vx = camLocal.f_82479_ - P[i * 3], vy = camLocal.f_82480_ - P[i * 3 + 1], vz = camLocal.f_82481_ - P[i * 3 + 2];
			// The 1e-6 avoids dividing by zero when the camera sits on a vertex.
			double l = Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-6;
			float ndv = (float)((N[i * 3] * vx + N[i * 3 + 1] * vy + N[i * 3 + 2] * vz) / l);
			float a = BarreiraEstado.miolo(brilho[k], ndv, rachada[k]) * forca;
			return 0xFF000000 | escala(mix(COR, 0xFFFFFF, Contas.clamp(brilho[k] * 0.5f, 0f, 1f)), Math.min(1f, a));
		}, 1f, 0f, 0xF000F0);
	}

	/**
	 * Posições pós-estilhaço: cada célula inteira gira no SEU eixo e voa pra fora com
	 * gravidade. {@code raio} = tamanho real da barreira (velocidade escala com ele).
	 */
	static float[] quebrar(LinhagemMalhas.Parte pt, LinhagemMalhas.Celula[] cel, float quebra, float raio) {
		// quebra is in ticks. The 16-tick shatter reaches u = 0.8, and the pieces shrink between
		// ticks 4.4 and 11.
		float u = quebra / 20f;
		float enc = 1f - BarreiraEstado.smoothstep(0.22f, 0.55f, u);
		float r = Math.max(0.5f, raio);
		float[] P = pt.pos();
		float[] out = new float[P.length];
		for (int i = 0; i < P.length / 3; i++) {
			LinhagemMalhas.Celula c = cel[(int) pt.extra()[i]];
			float[] cc = c.c(), e = c.eixo();
			Contas.girar((P[i * 3] - cc[0]) * enc, (P[i * 3 + 1] - cc[1]) * enc, (P[i * 3 + 2] - cc[2]) * enc,
					e[0], e[1], e[2], (float)Math.toRadians(c.giro()) * u, out, i * 3);
			// Dividing by r keeps world speed independent of size, since the pose is scaled by
			// raio.
			out[i * 3] += cc[0] * (1f + c.vel() * u / r);
			// Example: the fall is 6u² blocks, so 1.5 blocks at tick 10 for any radius.
			out[i * 3 + 1] += cc[1] * (1f + c.vel() * u / r) - 6f * u * u / r;
			out[i * 3 + 2] += cc[2] * (1f + c.vel() * u / r);
		}
		return out;
	}

	/** Traços vermelhos das rachaduras, com espessura gradiente por segmento. */
	private static void rachaduras(LinhagemMalhas.Malha m, float rach, PoseStack.Pose p, VertexConsumer vc) {
		float[] q = new float[12];
		for (LinhagemMalhas.Rachadura r : m.rachaduras) {
			float[][] pts = r.pontos();
			for (int k = 0; k + 1 < pts.length; k++) {
				// segmento ainda não alcançado pelo nível de rachadura atual: para aqui
				if (r.limiar()[k + 1] > rach) break;
				float[] a = pts[k], b = pts[k + 1];
				Vec3 va = new Vec3(a[0], a[1], a[2]), vb = new Vec3(b[0], b[1], b[2]);
				Vec3 tg = vb.m_82546_(va).m_82541_();
				Vec3 mm = va.m_82549_(vb).m_82541_();
				Vec3 w = tg.m_82537_(mm).m_82541_();       // perpendicular na superfície
				// metade da espessura do segmento k: larga no começo, fina na ponta
				float larg = 0.012f * (1f - (float)k / pts.length * 0.6f);
				int o = 0;
				// Scaling by 1.006 lifts the strip just outside the unit sphere so it sits above
				// the frame.
				for (Vec3 v : new Vec3[]{
						va.m_82490_(1.006).m_82549_(w.m_82490_(-larg)), va.m_82490_(1.006).m_82549_(w.m_82490_(larg)),
						vb.m_82490_(1.006).m_82549_(w.m_82490_(larg)), vb.m_82490_(1.006).m_82549_(w.m_82490_(-larg))}) {
					q[o++] = (float)v.f_82479_; q[o++] = (float)v.f_82480_; q[o++] = (float)v.f_82481_;
				}
				for (int i = 0; i < 4; i++) vc.m_252986_(p.m_252922_(), q[i * 3], q[i * 3 + 1], q[i * 3 + 2])
						.m_6122_(255, 59, 59, 255).m_7421_(0.5f, 0.5f)
						.m_86008_(OverlayTexture.f_118083_)
						.m_85969_(0xF000F0).m_252939_(p.m_252943_(), (float)mm.f_82479_, (float)mm.f_82480_, (float)mm.f_82481_).m_5752_();
			}
		}
	}

	// =========================================================================
	// ESTILHAÇO SOLTO
	// =========================================================================

	/**
	 * Quebra uma barreira em {@code centro}: toca o som, solta o objeto do hex e
	 * desenha a esfera estilhaçando por 16 ticks.
	 */
	public static void estilhacar(Vec3 centro, float raio, float rach) {
		LinhagemMalhas.Malha m = LinhagemMalhas.malha("barreira_hex");
		if (m == null || centro == null) return;
		BarreiraEstado s = new BarreiraEstado();
		s.raio = raio; s.rachar(rach); s.rach = rach;
		float t0 = FightClock.now();
		Sons.tocar("estilhacos_hex", "quebra", centro);
		LinhagemObjetos.criar("linhagem_hex", "perfeita", t0).em(() -> centro, () -> new Vec3(0, 0, 1), true)
				.esc(raio / 4f).soltar();
		LinhagemObjetos.desenho((pose, cam, buffers, now, parcial, solida) -> {
			float u = now - t0;
			// After 16 ticks this drawing returns false.
			if (u > 16f) return false;
			s.tPerf = u < 3f ? t0 : -1f;
			pose.m_85836_();
			pose.m_85837_(centro.f_82479_ - cam.f_82479_, centro.f_82480_ - cam.f_82480_, centro.f_82481_ - cam.f_82481_);
			pose.m_85841_(raio, raio, raio);
			// Math.max keeps quebra at or above 0, so esfera always takes the shattering path.
			if (solida) esfera(m, s, now, Math.max(0f, u), pose, buffers,
					cam.m_82546_(centro).m_82490_(1.0f / raio), 1f + 0.8f * Contas.pulso(u, 0f, 4f), false);
			pose.m_85849_();
			return true;
		});
	}

	// =========================================================================
	// cores
	// =========================================================================

	static int mix(int a, int b, float t) {
		// t is expected in 0..1 and alpha is dropped. Example: mix(COR, white, 0.5) = 0xAEF8EC.
		int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
		int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
		int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
		return r << 16 | g << 8 | bl;
	}

	/** Escala cada canal RGB por {@code k}. */
	static int escala(int c, float k) {
		// Alpha is dropped, which is why callers OR in 0xFF000000.
		return MalhaDraw.c(((c >> 16) & 0xFF) / 255f * k) << 16
				| MalhaDraw.c(((c >> 8) & 0xFF) / 255f * k) << 8
				| MalhaDraw.c((c & 0xFF) / 255f * k);
	}
}
