package com.dragonminez.champions.almas.cliente.fx.assinatura.caca;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.almas.cliente.hud.AlmaArte;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A DUPLA do Caça: a lâmina do herói e a da alma vão ao alvo em forma de HÉLICE (girando em torno da
 * linha origem→alvo, em sentidos contrários) sob um CERCO âmbar que se fecha no chão do alvo. O alvo
 * é marcado por um XIS na cor da alma, os aros do pouso apertam em volta dele e, no fechamento, uma
 * onda âmbar se abre a partir do alvo.
 */
final class DuplaCaca implements AlmaAssinatura {

	private static final int OURO = 0xE7B64A;
	private static final int OURO_CLARO = 0xFFE9A8;
	private static final int TINTA = 0x120C04;

	private static final float U_FECHA = 19f;
	private static final float CURVA = 3.2f;

	@Override
	public void luz(AlmaCenaInfo c, AlmaAssinaturaFx fx, float u, float parcial) {
		if (c.tipo() != 3) return;
		Vec3 a = c.alvo();
		Entity autor = c.autor();
		if (a == null || autor == null || c.ondeDuplo() == null) return;
		Vec3 chao = new Vec3(a.f_82479_, a.f_82480_ - 1.0, a.f_82481_);
		int corAlma = corDaAlma(c);
		// Origens 1,1 acima do autor e do duplo.
		Vec3 deAutor = autor.m_20182_().m_82520_(0, 1.1, 0);
		Vec3 deAlma = c.ondeDuplo().m_82520_(0, 1.1, 0);

		cerco(c, fx, chao, u);
		lamina(c, fx, deAutor, a, 1.0, OURO, OURO_CLARO, u);   // a lâmina do herói
		lamina(c, fx, deAlma, a, -1.0, corAlma, 0xFFFFFF, u); // a da alma, em sentido contrário

		// Xis aceso no alvo.
		if (u >= 9f && u <= 15f) xis(fx, a, (u - 9f) / 6f, corAlma);

		// Pouso: o cerco tensiona.
		aros(fx, chao, u);

		// Onda âmbar que se abre no alvo no fechamento.
		if (u >= 19f && u <= 23f) {
			float t = (u - 19f) / 4f;
			var tela = CacaDesenho.tela(fx.luz(), a);
			CacaDesenho.onda(fx, a, tela[2], 0.4 + 3.4 * CacaDesenho.saindo(t), 0.2,
					OURO, 0.95f * (1f - t), 56);
		}
	}

	private static int corDaAlma(AlmaCenaInfo c) {
		return AlmaArte.cor(c.raridade()) & 0xFFFFFF;
	}

	/** Uma lâmina EM HÉLICE: parte do ponto do seu dono e vai ao alvo girando em torno da
	 *  linha origem→alvo, num funil que aperta na chegada. */
	private static void lamina(AlmaCenaInfo c, AlmaAssinaturaFx fx, Vec3 de, Vec3 a,
							   double sentido, int cor, int miolo, float u) {
		if (u < 1f || u > 11f) return;
		float cabeca = CacaDesenho.entrando(CacaDesenho.fracao(u, 1f, 9f));
		float cauda = CacaDesenho.entrando(CacaDesenho.fracao(u, 4f, 11f));
		if (cabeca - cauda < 0.005f) return;
		int n = c.soEfeito() ? 8 : 26;
		Vec3[] pts = new Vec3[n];
		float[] w = new float[n];
		for (int i = 0; i < n; i++) {
			float t = i / (float) (n - 1);
			float s = cauda + (cabeca - cauda) * t;
			pts[i] = helice(de, a, s, sentido);
			w[i] = 0.06f + 0.42f * t; // afina na cauda, engrossa na cabeça
		}
		CacaDesenho.fita(fx, pts, w, cor, miolo, 0.95f);
	}

	/** Ponto da hélice em s∈[0,1] em torno da linha de→a: o raio nasce e some nas pontas e
	 *  aperta perto do alvo (1-0,35s). Não desce abaixo do piso. */
	private static Vec3 helice(Vec3 de, Vec3 a, float s, double sentido) {
		Vec3 eixo = a.m_82546_(de);
		Vec3 h = new Vec3(eixo.f_82479_, 0, eixo.f_82481_);
		Vec3 lado = CacaDesenho.direita(h.m_82556_() < 1e-3 ? new Vec3(0, 0, 1) : h.m_82541_());
		double r = 3.2 * Math.sin(Math.PI * Math.pow(s, 0.8)) * (1.0 - 0.35 * s); // aperta na chegada
		double ang = sentido * s * CURVA * Math.PI; // fases contrárias -> duas hélices entrelaçadas
		Vec3 p = de.m_165921_(a, s)
				.m_82549_(lado.m_82490_(Math.cos(ang) * r * sentido))
				.m_82520_(0, Math.sin(ang) * r * 0.55 + 0.40 * Math.sin(Math.PI * s), 0);
		double piso = Math.min(de.f_82480_, a.f_82480_) - 0.55;
		return p.f_82480_ < piso ? new Vec3(p.f_82479_, piso, p.f_82481_) : p;
	}

	/** O xis no alvo: duas faixas cruzadas voltadas para a câmera (contorno escuro, miolo âmbar e
	 *  fio claro), com um anel na cor da alma. */
	private static void xis(AlmaAssinaturaFx fx, Vec3 a, float t, int corAlma) {
		Vec3 p = CacaDesenho.naFrente(fx.luz(), a, 0.8); // um pouco à frente do alvo, do lado de quem vê
		double lg = Math.pow(CacaDesenho.longe(fx.luz(), a), 0.8);
		var tl = CacaDesenho.tela(fx.luz(), p);
		double abre = CacaDesenho.saindo(CacaDesenho.fracao(t, 0f, 0.25f));
		double comp = 2.7 * abre * lg;                          // meio comprimento de cada faixa
		double fica = 1f - t * t * t;
		for (int s = -1; s <= 1; s += 2) {
			double ang = Math.toRadians(45.0) * s;
			Vec3 eixo = tl[1].m_82490_(Math.cos(ang)).m_82549_(tl[0].m_82490_(Math.sin(ang)));   // ao longo da faixa
			Vec3 fora = tl[0].m_82490_(Math.cos(ang)).m_82546_(tl[1].m_82490_(Math.sin(ang))); // para as bordas
			float alfa = (float) fica;
			final int N = 9;
			Vec3[] pts = new Vec3[N];
			float[] w = new float[N], w2 = new float[N], w3 = new float[N];
			int[] c0 = new int[N], c1 = new int[N], c2 = new int[N];
			for (int i = 0; i < N; i++) {
				double q = (i / (double) (N - 1)) * 2.0 - 1.0;          // -1..1 ao longo da faixa
				Vec3 centro = p.m_82549_(eixo.m_82490_(q * comp));
				Vec3 qp = centro.m_82549_(fora.m_82490_((1.0 - q * q) * 0.28 * s * lg)); // arco da faixa, proporcional
				pts[i] = qp;
				float seio = (float) Math.sin((q + 1.0) * Math.PI / 2.0); // 0 nas pontas -> 1 no meio
				w[i] = (float) lg * 0.78f * seio * (1f - t * 0.5f) + 0.01f;
				w2[i] = w[i] * 0.62f;   // miolo âmbar
				w3[i] = w[i] * 0.20f;   // fio claro por dentro
				c0[i] = DsDesenho.argb(0.9f * alfa, TINTA);
				c1[i] = DsDesenho.argb(alfa, OURO);
				c2[i] = DsDesenho.argb(alfa, OURO_CLARO);
			}
			fx.veu().fita(pts, w, c0, false);   // contorno escuro
			fx.veu().fita(pts, w2, c1, false);  // âmbar
			fx.veu().fita(pts, w3, c2, false);  // fio claro
		}
		fx.veu().anel(p, tl[2], 0.45 + comp * 0.45, 0.6 + comp * 0.5,
				DsDesenho.argb((1f - t) * 0.9f, corAlma), DsDesenho.argb(0f, corAlma), 40);
	}

	/** O CERCO âmbar: um anel no chão que aperta em volta do alvo. */
	private static void cerco(AlmaCenaInfo c, AlmaAssinaturaFx fx, Vec3 chao, float u) {
		if (u < 3f || u > 21f) return;
		float entra = CacaDesenho.saindo(CacaDesenho.fracao(u, 3f, 9f));
		float sai = 1f - CacaDesenho.fracao(u, 18f, 21f);
		double r = 4.2 - 1.5 * entra; // menor = mais justo no alvo
		Vec3 p = chao.m_82520_(0, 0.07, 0);
		fx.veu().anel(p, CacaDesenho.CIMA, r - 0.09, r,
				DsDesenho.argb(0.9f * entra * sai, OURO), DsDesenho.argb(0.9f * entra * sai, OURO), 72);
		fx.luz().anel(p, CacaDesenho.CIMA, r, r + 0.30,
				DsDesenho.argb(0.45f * entra * sai, OURO), DsDesenho.argb(0f, OURO), 72);
		if (c.soEfeito()) return;
		// 12 marcas âmbar na borda, girando devagar.
		for (int i = 0; i < 12; i++) {
			double ang = i * Math.PI / 6 + u * 0.06;
			Vec3 d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
			Vec3 tan = new Vec3(-d.f_82481_, 0, d.f_82479_).m_82490_(0.06);
			Vec3 a0 = p.m_82549_(d.m_82490_(r - 0.10));
			Vec3 a1 = p.m_82549_(d.m_82490_(r - 0.50));
			int cc = DsDesenho.argb(0.95f * entra * sai, OURO_CLARO);
			fx.veu().quad(a0.m_82549_(tan), a0.m_82546_(tan), a1.m_82546_(tan), a1.m_82549_(tan), cc, cc, cc, cc);
		}
	}

	/** Os aros do pouso: o cerco TENSIONA — largo e aberto, contrai, fecha-se fino (o alvo preso dentro). */
	private static void aros(AlmaAssinaturaFx fx, Vec3 chao, float u) {
		if (u < 9f || u > 19f) return;
		float fecha = CacaDesenho.saindo(CacaDesenho.fracao(u, 9f, 12f));
		float aperta = CacaDesenho.entrando(CacaDesenho.fracao(u, 17f, 19f));
		for (int i = 0; i < 3; i++) {
			double r = (2.1 - 1.4 * fecha + 0.05 * Math.sin(u * 0.9 + i)) * (1 - 0.6 * aperta);
			Vec3 p = chao.m_82520_(0, 0.45 + 0.60 * i, 0);
			CacaDesenho.onda(fx, p, CacaDesenho.CIMA, r, 0.13, OURO, 0.95f, 40);
		}
	}
}
