package com.dragonminez.champions.almas.cliente.fx.assinatura.guarda;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Alma do Guarda: a BARREIRA PERFEITA — uma casca de placas geodésicas em volta do autor que se
 * monta, estoura no choque e se desfaz; quando há alvo, aros saem ao encontro do golpe e um
 * carimbo hexagonal se abre nele.
 */
final class BarreiraPerfeita implements AlmaAssinatura {

	/** Azul da guarda. */
	private static final int AZUL = 0x4FE3FF;
	private static final int CLARO = 0xCFF8FF;
	private static final int FUNDO = 0x0B6C8C;

	private static final double RAIO = 1.66;
	private static final float CHOQUE = 7f; // o impacto na esfera
	private static final float GOLPE = 9f;

	@Override
	public String clipe(AlmaCenaInfo c) {
		return c.tipo() == 0 ? "almas.cell_perfeito_barreira" : null;
	}

	@Override
	public void aoMarco(Marco m, AlmaCenaInfo c, AlmaAssinaturaFx fx) {
		if (c.tipo() != 0) return;
		Vec3 a = c.alvo();
		if (m == Marco.IMPACTO) {
			if (a != null) fx.faiscas(a, c.soEfeito() ? 6 : 18, AZUL, 0.36f);
			if (!c.soEfeito() && c.autor() != null) fx.som("almas.chamado_guarda", c.autor().m_20182_(), 0.6f, 1.3f);
			fx.tranco(fx.reduzido() ? 0.10f : 0.25f);
		}
	}

	@Override
	public void luz(AlmaCenaInfo c, AlmaAssinaturaFx fx, float u, float pt) {
		if (c.tipo() != 0) return;
		Entity autor = c.autor();
		if (autor == null) return;
		Vec3 ct = autor.m_20318_(pt).m_82520_(0, autor.m_20206_() * 0.55, 0);
		Vec3 a = c.alvo();
		DsDesenho.Pincel l = fx.luz(), v = fx.veu();
		// Direção do centro da barreira ao alvo (sem alvo, a frente do autor).
		Vec3 para = a == null ? GuardaTraco.frente(ct, null, autor) : a.m_82546_(ct);
		Vec3 n = para.m_82556_() < 1.0e-4 ? GuardaTraco.frente(ct, null, autor) : para.m_82541_();
		int s = GuardaTraco.semente(c);

		if (!c.soEfeito()) casca(l, v, c, ct, n, u, s);
		if (a != null) {
			choque(l, v, ct, a, n, u);
			carimbo(l, v, a, n, u, s);
		} else if (u >= CHOQUE && u < 15f) {
			// Sem alvo: um aro que se abre a partir da esfera.
			float t = GuardaTraco.k(u, CHOQUE, 15f);
			GuardaTraco.aro(l, ct, GuardaTraco.eixos(n), RAIO + 3.0 * GuardaTraco.solta(t), RAIO + 3.3 * GuardaTraco.solta(t),
					6, 0, DsDesenho.argb(0.80f * (1f - t), AZUL), DsDesenho.argb(0f, AZUL));
		}
	}

	/** A casca: placas geodésicas que entram, pulsam com o choque e saem. */
	private static void casca(DsDesenho.Pincel l, DsDesenho.Pincel v, AlmaCenaInfo c,
							  Vec3 ct, Vec3 n, float u, int s) {
		if (u < 3f || u > c.dur()) return;
		Vec3 olho = l.camera();
		Vec3 peito = c.ondeDuplo().m_82520_(0, GuardaTraco.altura(c.corpo(), 1.9) * 0.72, 0); // de onde as placas saem
		float aperto = GuardaTraco.k(u, 6f, 7f);  // encolhe ao armar
		float solta = GuardaTraco.k(u, 7f, 8.2f); // estoura no impacto
		float volta = GuardaTraco.k(u, 8.2f, 12f); // volta ao tamanho
		// Raio do globo em função do tempo: encolhe -> estoura -> volta.
		double r = RAIO * (1.0 - 0.07 * aperto + 0.14 * solta - 0.07 * volta);

		for (int i = 0; i < GuardaGeodesia.CENTROS.length; i++) {
			double[] dir = GuardaGeodesia.CENTROS[i];
			Vec3 ds = new Vec3(dir[0], dir[1], dir[2]);
			// Cada placa entra e sai com atraso sorteado pela semente.
			double atraso = GuardaTraco.h(s, i) * 2.5;
			float vai = GuardaTraco.k(u, 3f + (float) atraso, 5.5f + (float) atraso);
			if (vai <= 0f) continue;
			float sai = GuardaTraco.k(u, 17f + (float) GuardaTraco.h(s, i + 100) * 3.5f,
					21f + (float) GuardaTraco.h(s, i + 100) * 3f);
			if (sai >= 1f) continue;
			Vec3 fim = ct.m_82549_(ds.m_82490_(r));                    // lugar da placa na esfera
			Vec3 ali = peito.m_165921_(fim, GuardaTraco.aperta(vai) * 0.35f + GuardaTraco.solta(vai) * 0.65f); // voa do peito até a esfera
			if (sai > 0f) ali = fim.m_82549_(ds.m_82490_(0.7 * sai)); // ao sair, afasta-se para fora
			double escala = (0.35 + 0.65 * vai) * (1.0 - sai * 0.80);
			double ang = Math.acos(Math.max(-1.0, Math.min(1.0, ds.m_82526_(n)))); // distância angular ao ponto
			float onda = (float) Math.max(0.0, 1.0 - Math.abs((u - CHOQUE) * 0.55 - ang) * 1.5);
			float tranca = (float) Math.max(0.0, 1.0 - Math.abs(u - (CHOQUE + 1f)) * 0.9f); // flash em toda a esfera no impacto
			double fr = ds.m_82526_(olho.m_82546_(fim).m_82541_());
			float frente = (float) (0.32 + 0.68 * Math.max(0.0, fr));
			float al = frente * (1f - sai) * (0.5f + 0.5f * vai); // placas de frente para a câmera mais fortes
			// Brilho: sobe enquanto a esfera se monta e acende com a onda e a trava do choque.
			float montando = 1f - GuardaTraco.k(u, 7f, 12f);
			float luz = Math.min(1f, 0.24f + 0.34f * montando + 0.76f * Math.max(onda, tranca));
			int aresta = DsDesenho.argb(al * luz, onda > 0.4f ? CLARO : AZUL); // mais clara na passagem da onda
			int dentro = DsDesenho.argb(al * luz * 0.25f, AZUL);
			int miolo = DsDesenho.argb(Math.min(0.22f, 0.03f + 0.17f * onda + 0.05f * tranca) * al,
					onda > 0.3f ? AZUL : FUNDO); // FUNDO no repouso; só a onda acende o miolo
			GuardaTraco.placa(v, l, ali, GuardaGeodesia.CANTOS[i], r, dir, escala,
					miolo, aresta, dentro);
		}
	}

	/** O choque: aros hexagonais que saem da esfera ao encontro do golpe, estreitando. */
	private static void choque(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 ct, Vec3 a, Vec3 n, float u) {
		Vec3[] e = GuardaTraco.eixos(n);
		double dist = a.m_82546_(ct).m_82553_();
		for (int i = 0; i < 3; i++) {
			float de = CHOQUE + i * 0.35f;
			float t = GuardaTraco.k(u, de, de + 2f);
			if (t <= 0f || t >= 1f) continue;
			double x = RAIO + (dist - RAIO) * t * t;              // sai ao encontro do golpe
			double r = 1.35 - 0.50 * t;                           // estreita como uma trava
			float al = (0.55f + 0.45f * t) * (i == 0 ? 1f : 0.7f);
			GuardaTraco.aro(v, ct.m_82549_(n.m_82490_(x)), e, r * 0.8, r, 6, u * 0.2,
					DsDesenho.argb(0.35f * al, FUNDO), DsDesenho.argb(0.20f * al, FUNDO));
			GuardaTraco.aro(l, ct.m_82549_(n.m_82490_(x)), e, r * 0.88, r, 6, u * 0.2,
					DsDesenho.argb(0.80f * al, DsDesenho.mix(AZUL, CLARO, 0.4f)),
					DsDesenho.argb(0.25f * al, AZUL));
		}
	}

	/** O carimbo do choque no alvo: hexágono que se abre e some. */
	private static void carimbo(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 a, Vec3 n, float u, int s) {
		Vec3[] e = GuardaTraco.eixos(n);
		Vec3 onde = a.m_82546_(n.m_82490_(0.5)); // entranhado no corpo
		double rot = GuardaTraco.h(s, 300) * Math.PI;
		for (int i = 0; i < 2; i++) {
			float t = GuardaTraco.k(u, 9f + i, 15f + i);
			if (t <= 0f || t >= 1f) continue;
			double r = 0.5 + 1.6 * GuardaTraco.solta(t);
			double esp = 0.34 * (1f - t) + 0.08;
			float sai = (1f - t) * (i == 0 ? 1f : 0.6f);
			// Corpo leve e borda azul.
			GuardaTraco.cheio(v, onde, e, r, 6, rot, DsDesenho.argb(0.20f * sai * sai, AZUL),
					DsDesenho.argb(0.04f * sai, AZUL));
			GuardaTraco.aro(v, onde, e, r - esp, r + esp * 0.5, 6, rot,
					DsDesenho.argb(0.40f * sai, FUNDO), DsDesenho.argb(0f, FUNDO));
			GuardaTraco.aro(l, onde, e, r - esp, r + esp * 0.5, 6, rot,
					DsDesenho.argb(0.8f * sai, DsDesenho.mix(AZUL, CLARO, 0.35f)),
					DsDesenho.argb(0f, AZUL));
			if (i == 0) { // 6 raios saltando dos cantos
				for (int j = 0; j < 6; j++) {
					double ang = rot + (Math.PI * 2 * j) / 6;
					Vec3 de = GuardaTraco.ponto(onde, e, r, ang);
					Vec3 para = GuardaTraco.ponto(onde, e, r + 0.8 * sai, ang);
					l.fita(new Vec3[]{de, para}, new float[]{0.12f * sai, 0.01f},
							new int[]{DsDesenho.argb(sai, CLARO), DsDesenho.argb(0f, AZUL)}, true);
				}
			}
		}
	}
}
