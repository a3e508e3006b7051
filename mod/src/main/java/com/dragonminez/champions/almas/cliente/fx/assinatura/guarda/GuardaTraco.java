package com.dragonminez.champions.almas.cliente.fx.assinatura.guarda;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Primitivas compartilhadas pelas assinaturas da Guarda: fitas entre pontos, anéis e discos em qualquer
 *  orientação, placas radiais e os ajudantes de tempo da curva. */
final class GuardaTraco {
	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private GuardaTraco() {}

	static final Vec3 CIMA = new Vec3(0, 1, 0);

	/** Progresso 0–1 de {@code u} entre {@code de} e {@code ate} — todo evento vive no seu próprio trecho. */
	static float k(float u, float de, float ate) {
		// If de equals ate, one of these two returns always fires, so the division below never
		// divides by zero.
		if (u <= de) return 0f;
		if (u >= ate) return 1f;
		// For example, k(8, 7, 9) = 0.5.
		return (u - de) / (ate - de);
	}

	/** Curva que estoura rápido e assenta no fim — o crescimento "ease-out" de bolas e ondas. */
	static float solta(float t) { return 1f - (1f - t) * (1f - t); }
	/** Curva que cresce devagar e dispara no fim. */
	static float aperta(float t) { return t * t; }

	/** Número determinístico barato 0–1 por semente e índice. É o que torna o "aleatório" da cena
	 *  repetível quadro a quadro. */
	static double h(int semente, int i) {
		// Int multiplication wraps on overflow in Java, so every semente and i gives a defined
		// result.
		int x = semente * 31 + i * 0x9E3779B1;
		x ^= x >>> 15; x *= 0x85EBCA77; x ^= x >>> 13; x *= 0xC2B2AE3D; x ^= x >>> 16;
		// Keeps the low 24 bits and divides by 2^24, so the result is in [0, 1) and never reaches
		// 1.
		return (x & 0xFFFFFF) / (double) 0x1000000;
	}

	/** Semente da cena: a identidade do objeto {@link AlmaCenaInfo}, estável pelo tempo de vida da cena. */
	static int semente(AlmaCenaInfo c) { return System.identityHashCode(c); }

	/** Altura real do corpo; sem entidade, usa {@code padrao}. */
	static double altura(Entity e, double padrao) { return e == null ? padrao : e.m_20206_(); }

	/** Frente horizontal do autor em direção ao alvo. Sem alvo, cai no olhar do autor. */
	static Vec3 frente(Vec3 de, Vec3 para, Entity autor) {
		if (para != null) {
			Vec3 d = new Vec3(para.f_82479_ - de.f_82479_, 0, para.f_82481_ - de.f_82481_);
			// If de and para nearly coincide horizontally, the direction falls back to where the
			// author is looking.
			if (d.m_82556_() > 0.05) return d.m_82541_();
		}
		Vec3 v = autor == null ? new Vec3(1, 0, 0) : autor.m_20154_();
		Vec3 p = new Vec3(v.f_82479_, 0, v.f_82481_);
		// A look straight up or down leaves almost nothing horizontal, so it falls back to +X.
		return p.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : p.m_82541_();
	}

	/** Dois eixos ortonormais que formam o plano de um disco contra {@code n}. */
	static Vec3[] eixos(Vec3 n) {
		// A reference nearly parallel to a near-vertical n would give a degenerate axis, so +X is
		// used instead.
		Vec3 a = Math.abs(n.f_82480_) < 0.95 ? CIMA : new Vec3(1, 0, 0);
		Vec3 e1 = n.m_82537_(a).m_82541_();
		return new Vec3[]{e1, e1.m_82537_(n).m_82541_()};
	}

	/** Ponto de um disco: raio {@code r}, ângulo {@code ang} contra os eixos dados. */
	static Vec3 ponto(Vec3 c, Vec3[] e, double r, double ang) {
		return c.m_82549_(e[0].m_82490_(Math.cos(ang) * r)).m_82549_(e[1].m_82490_(Math.sin(ang) * r));
	}

	/** Anel entre raios {@code r0} e {@code r1}, recortado em {@code lados} quadriláteros. */
	static void aro(DsDesenho.Pincel p, Vec3 c, Vec3[] e, double r0, double r1, int lados, double rot, int c0, int c1) {
		for (int i = 0; i < lados; i++) {
			// Each angle is computed from i rather than accumulated, so the last side ends exactly
			// at rot + 2π and closes the ring.
			double a0 = rot + (Math.PI * 2 * i) / lados;
			double a1 = rot + (Math.PI * 2 * (i + 1)) / lados;
			// c0 colours the inner radius r0 and c1 the outer radius r1.
			p.quad(ponto(c, e, r0, a0), ponto(c, e, r1, a0), ponto(c, e, r1, a1), ponto(c, e, r0, a1),
					c0, c1, c1, c0);
		}
	}

	/** Disco cheio em leque — cor {@code cc} no centro, {@code cb} na borda. */
	static void cheio(DsDesenho.Pincel p, Vec3 c, Vec3[] e, double r, int lados, double rot, int cc, int cb) {
		for (int i = 0; i < lados; i++) {
			double a0 = rot + (Math.PI * 2 * i) / lados;
			double a1 = rot + (Math.PI * 2 * (i + 1)) / lados;
			p.tri(c, ponto(c, e, r, a0), ponto(c, e, r, a1), cc, cb, cb);
		}
	}

	/** Fita entre {@code de} e {@code para} que passa da largura e cor da cauda às da ponta, com o meio
	 *  misturado e no alfa maior das duas pontas. */
	static void risco(DsDesenho.Pincel p, Vec3 de, Vec3 para, float largCauda, float largPonta, int corCauda, int corPonta, boolean macia) {
		Vec3 meio = de.m_165921_(para, 0.5);
		// The larger of the two alpha bytes is OR'd over the mixed colour's top byte.
		p.fita(new Vec3[]{de, meio, para}, new float[]{largCauda, (largCauda + largPonta) * 0.5F, largPonta},
				new int[]{corCauda, DsDesenho.mix(corCauda, corPonta, 0.5F) | (Math.max(corCauda >>> 24, corPonta >>> 24) << 24), corPonta}, macia);
	}

	/** Placa radial: contorno externo a 95% e interno a 84% dos cantos, deslocados por {@code dir}; o corpo
	 *  opcional vai no véu e a aresta entre os dois contornos na luz. */
	static void placa(DsDesenho.Pincel veu, DsDesenho.Pincel luz, Vec3 centro, double[][] cantos, double raio, double[] dir, double escala, int miolo, int aresta, int aresta2) {
		int n = cantos.length;
		Vec3[] fora = new Vec3[n];
		Vec3[] dentro = new Vec3[n];
		for (int i = 0; i < n; i++) {
			// Corners are shifted by dir before scaling. With corner (1,0,0), dir 0, raio 2 and
			// escala 1, dx is 2, the outer point sits at 1.9 and the inner at 1.68.
			double dx = (cantos[i][0] - dir[0]) * raio * escala;
			double dy = (cantos[i][1] - dir[1]) * raio * escala;
			double dz = (cantos[i][2] - dir[2]) * raio * escala;
			fora[i] = centro.m_82520_(dx * 0.95, dy * 0.95, dz * 0.95);
			dentro[i] = centro.m_82520_(dx * 0.84, dy * 0.84, dz * 0.84);
		}
		for (int i = 0; i < n; i++) {
			// j wraps to 0 to close the outline. Empty cantos draws nothing.
			int j = (i + 1) % n;
			// The body is skipped when veu is null or miolo's alpha byte is zero.
			if (veu != null && (miolo >>> 24) != 0) // corpo da placa chapado a partir do centro
				veu.tri(centro, fora[i], fora[j], miolo, miolo, miolo);
			luz.quad(fora[i], dentro[i], dentro[j], fora[j], aresta, aresta2, aresta2, aresta);
		}
	}
}
