package com.dragonminez.champions.almas.cliente.fx.assinatura.guarda;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Kikoho do Tenshinhan — um triângulo de luz que nasce entre as mãos e dispara.
 *
 *  <ol>
 *    <li>1–5.6: o triângulo cresce entre as mãos, com faíscas puxadas pra dentro.</li>
 *    <li>5.6–7: o triângulo se aperta antes do disparo.</li>
 *    <li>7: sai o <b>FEIXE</b> até o alvo (ou, sem alvo, um aro que avança à frente).</li>
 *    <li>9–15: <b>O CHOQUE</b> no alvo — anéis que escalam e somem e um clarão; fora do modo só-efeito,
 *        fica uma marca queimada no chão.</li>
 *    <li>14–18: o feixe apaga.</li>
 *  </ol> */
final class Kikoho implements AlmaAssinatura {
	private static final int LARANJA = 0xD9620C;
	private static final int OURO = 0xF7B84A;
	private static final int CLARO = 0xFFE3A6;
	private static final int MIOLO = 0xFFF1D0;
	private static final int QUEIMADO = 0x2B1A0C;

	private static final float DISPARO = 7.0F;
	private static final float GOLPE = 9.0F;
	private static final float APAGA = 14.0F;
	private static final float FIM = 18.0F;

	/**
	 * Only tipo 0 has a clip. Any other tipo gets null.
	 */
	@Override public String clipe(AlmaCenaInfo c) { return c.tipo() == 0 ? "almas.tenshinhan_kikoho" : null; }

	/** Ponto entre as mãos, à frente do corpo na altura do peito. */
	private static Vec3 maos(AlmaCenaInfo c, Vec3 f) {
		// With no body, a height of 1.9 is used. The point sits at 0.71 of the height and 0.72
		// along f.
		return c.ondeDuplo().m_82520_(0, GuardaTraco.altura(c.corpo(), 1.9) * 0.71, 0).m_82549_(f.m_82490_(0.72));
	}

	@Override
	public void aoMarco(AlmaAssinatura.Marco m, AlmaCenaInfo c, AlmaAssinaturaFx fx) {
		// Same guard as in luz: nothing happens for another tipo or a missing ondeDuplo.
		if (c.tipo() != 0 || c.ondeDuplo() == null) return;
		Vec3 a = c.alvo();
		if (m == AlmaAssinatura.Marco.DISPARO) {
			Vec3 f = GuardaTraco.frente(c.ondeDuplo(), a, c.autor());
			fx.faiscas(maos(c, f), c.soEfeito() ? 3 : 8, OURO, 0.20F);
		} else if (m == AlmaAssinatura.Marco.IMPACTO && a != null) {
			fx.faiscas(a, c.soEfeito() ? 8 : 26, OURO, 0.42F);
			if (!c.soEfeito()) fx.som("almas.chamado_assalto", a, 0.75F, 0.82F);
			fx.tranco(fx.reduzido() ? 0.15F : 0.35F);
		}
	}

	@Override
	public void luz(AlmaCenaInfo c, AlmaAssinaturaFx fx, float u, float pt) {
		if (c.tipo() != 0 || c.ondeDuplo() == null) return;
		Entity autor = c.autor();
		Vec3 a = c.alvo();
		Vec3 f = GuardaTraco.frente(c.ondeDuplo(), a, autor);
		Vec3 m = maos(c, f);
		// Eixo do raio: aponta pro alvo se houver; se não, reta à frente.
		Vec3 d = a == null ? f.m_82490_(5.0) : a.m_82546_(m);
		// A target sitting at the hands gives an almost zero d, so the normal falls back to f and
		// eixos still gets a usable direction.
		Vec3 n = d.m_82556_() < 1.0E-4 ? f : d.m_82541_();
		Vec3[] e = GuardaTraco.eixos(n);
		DsDesenho.Pincel l = fx.luz();
		DsDesenho.Pincel v = fx.veu();
		int s = GuardaTraco.semente(c);

		triangulo(l, v, m, e, u);
		// The beam needs a target. The advancing ring below only runs without one.
		if (u >= DISPARO && a != null) feixe(l, v, m, d, n, e, u, c.soEfeito());
		if (u >= DISPARO && a == null && u < FIM) {
			float t = GuardaTraco.k(u, DISPARO, FIM);
			// At t = 0.5, solta is 0.75, so the square ring sits 4 ahead with radii 1.55 to 1.975
			// and alpha 0.45.
			GuardaTraco.aro(l, m.m_82549_(f.m_82490_(1.0 + 4.0 * GuardaTraco.solta(t))), e, 0.2 + 1.8 * GuardaTraco.solta(t), 0.4 + 2.1 * GuardaTraco.solta(t), 4, Math.PI / 4, DsDesenho.argb(0.9F * (1.0F - t), OURO), DsDesenho.argb(0.0F, OURO));
		}
		if (u >= GOLPE && a != null) {
			choque(l, v, a, e, u);
			// The burnt ground mark is skipped in soEfeito mode.
			if (!c.soEfeito()) marca(l, v, a, f, u, s);
		}
	}

	/** O triângulo: nasce, cresce, se aperta e fica aceso até apagar. */
	private static void triangulo(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 m, Vec3[] e, float u) {
		// Drawn only for u from 1 through APAGA.
		if (u < 1.0F || u > APAGA) return;
		float t = GuardaTraco.k(u, 1.0F, 5.6F);
		float vai = GuardaTraco.solta(t);
		// Contração logo antes do disparo.
		float aperto = GuardaTraco.k(u, 5.6F, 7.0F);
		float some = 1.0F - GuardaTraco.k(u, 10.0F, APAGA);
		// At u = 5.6, r = 0.48. At u = 7, it squeezes to 0.48 × 0.58 ≈ 0.278, and then the line
		// below resets it to 0.30, growing to 0.40 by u = 8.
		double r = (0.14 + 0.34 * vai) * (1 - 0.42 * aperto * aperto);
		if (u >= DISPARO) r = 0.30 + 0.10 * GuardaTraco.k(u, DISPARO, 8.0F);
		// Fades in over u 1 to 2 and fades out over u 10 to 14 through some.
		float a = Math.min(1.0F, u - 1.0F) * some;
		// O triângulo vibra enquanto carrega.
		double rot = Math.PI / 2;
		float tremor = 0.9F + 0.1F * (float) Math.sin(u * 2.3);
		GuardaTraco.cheio(v, m, e, r, 3, rot, DsDesenho.argb(0.5F * a * tremor, LARANJA), DsDesenho.argb(0.32F * a * tremor, LARANJA));
		GuardaTraco.cheio(l, m, e, r * 0.92, 3, rot, DsDesenho.argb(0.55F * a * tremor, CLARO), DsDesenho.argb(0.12F * a, OURO));
		GuardaTraco.aro(l, m, e, r * 0.90, r * 1.14, 3, rot, DsDesenho.argb(a, CLARO), DsDesenho.argb(0.85F * a, OURO));
		GuardaTraco.aro(l, m, e, r * 1.14, r * 1.42, 3, rot, DsDesenho.argb(0.4F * a, OURO), DsDesenho.argb(0.0F, OURO));
		// Faíscas puxadas pra dentro até o disparo
		if (u < DISPARO) {
			for (int i = 0; i < 3; i++) {
				double ang = rot + 2 * Math.PI * i / 3;
				// Each spark cycles q from 0 to 1, offset by a third so the three are staggered.
				// Alpha grows with q as the spark closes in on the edge r.
				float q = (u * 0.42F + i * 0.33F) % 1.0F;
				Vec3 de = GuardaTraco.ponto(m, e, 0.95 * (1 - q) + r, ang);
				Vec3 para = GuardaTraco.ponto(m, e, 0.75 * (1 - q) + r * 0.90, ang);
				l.fita(new Vec3[]{de, para}, new float[]{0.015F, 0.060F}, new int[]{DsDesenho.argb(0, OURO), DsDesenho.argb(0.9F * a * q, CLARO)}, true);
			}
		}
		l.brilho(m, 0.20 + 0.50 * vai, DsDesenho.argb(0.55F * a * tremor, OURO));
	}

	/** O feixe até o alvo: corpo de fatias ondulantes e anéis no eixo, núcleo claro e fade ao fim.
	 *  {@code lenta} tira as fatias de corpo e os anéis, deixando só o núcleo. */
	private static void feixe(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 m, Vec3 d, Vec3 n, Vec3[] e, float u, boolean lenta) {
		if (u > FIM) return;
		float vai = GuardaTraco.k(u, DISPARO, GOLPE);
		// Width scales with sai, but alpha uses sqrt(sai), so the beam thins before it dims.
		float sai = 1.0F - GuardaTraco.k(u, APAGA, FIM);
		float pulso = 1.0F + 0.09F * (float) Math.sin(u * 3.1);
		// At u = 8, vai = 0.5 and solta = 0.75, so w ≈ 0.3225 before pulso.
		double w = (0.12 + 0.27 * GuardaTraco.solta(vai)) * sai * pulso;
		// The tip travels from the hands to the target between DISPARO and GOLPE.
		Vec3 ponta = m.m_82549_(d.m_82490_(vai));
		float a = (float) Math.sqrt(sai);

		if (!lenta) {
			// Corpo de 10 fatias quadradas que alargam rumo à ponta.
			int fatias = 10;
			Vec3[] ant = canto(m, e, w * 0.55);
			for (int t = 1; t <= fatias; t++) {
				float q0 = (float) (t - 1) / fatias, q1 = (float) t / fatias;
				Vec3[] prox = canto(m.m_82549_(d.m_82490_(vai * q1)), e, w * (0.55 + 0.45 * q1));
				int a0 = fatiaAlfa(q0, u, a), a1 = fatiaAlfa(q1, u, a);
				for (int i = 0; i < 4; i++) {
					// & 3 wraps the four corners like % 4.
					int j = (i + 1) & 3;
					// fatiaAlfa returns at most 128, so shifting it by 24 stays inside the alpha
					// byte. The light layer below uses a third of it.
					v.quad(ant[i], prox[i], prox[j], ant[j], (a0 << 24) | LARANJA, (a1 << 24) | LARANJA, (a1 << 24) | LARANJA, (a0 << 24) | LARANJA);
					l.quad(ant[i], prox[i], prox[j], ant[j], ((a0 / 3) << 24) | OURO, ((a1 / 3) << 24) | OURO, ((a1 / 3) << 24) | OURO, ((a0 / 3) << 24) | OURO);
					Vec3 ma = ant[i];
					Vec3 mb = prox[i];
					l.fita(new Vec3[]{ma, mb}, new float[]{0.050F, 0.050F}, new int[]{DsDesenho.argb(0.8F * a, CLARO), DsDesenho.argb(0.8F * a, CLARO)}, true);
				}
				ant = prox;
			}
			// Anéis correndo no eixo
			for (int i = 0; i < 4; i++) {
				float q = ((u - DISPARO) * 0.34F + i * 0.25F) % 1.0F;
				// Rings past the current tip are skipped so they never run ahead of the beam.
				if (q > vai) continue;
				Vec3 c = m.m_82549_(d.m_82490_(q));
				// w·√2 is the corner distance of a square slice with half-width w, so the
				// π/4-rotated square ring wraps the slice.
				double r = w * Math.sqrt(2) * (1.25 + 0.5 * q);
				// sin(qπ) is zero at both ends of the beam, so rings fade in and out.
				float aq = (float) Math.sin(q * Math.PI) * a;
				GuardaTraco.aro(v, c, e, r, r * 1.30, 4, Math.PI / 4, DsDesenho.argb(0.5F * aq, LARANJA), DsDesenho.argb(0, LARANJA));
				GuardaTraco.aro(l, c, e, r, r * 1.30, 4, Math.PI / 4, DsDesenho.argb(0.8F * aq, CLARO), DsDesenho.argb(0, OURO));
			}
		}
		// Núcleo claro
		l.fita(new Vec3[]{m, m.m_165921_(ponta, 0.5), ponta}, new float[]{(float) w * 1.1F, (float) w * 1.6F, (float) w * 1.5F}, new int[]{DsDesenho.argb(0.8F * a, CLARO), DsDesenho.argb(0.85F * a, MIOLO), DsDesenho.argb(0.85F * a, CLARO)}, true);
		// Brilho na ponta enquanto o feixe ainda avança
		if (vai < 1.0F) l.brilho(ponta, 0.5 + w, DsDesenho.argb(0.8F, OURO));
	}

	/** Alfa da fatia: ondas que rolam ao longo do feixe. */
	private static int fatiaAlfa(float q, float u, float a) {
		float onda = 0.72F + 0.28F * (float) Math.sin(q * 15.0 - u * 2.6);
		// With a = 1, the value ranges from round(91.8) = 92 up to 128.
		return Math.round(127.5F * a * onda);
	}

	/** Canto da fatia do feixe: quadrado de meia-largura {@code w}, perpendicular ao eixo do raio. */
	private static Vec3[] canto(Vec3 c, Vec3[] e, double w) {
		// Corners go around in order (+,+), (−,+), (−,−), (+,−), so each pair of neighbours forms
		// one side.
		return new Vec3[]{c.m_82549_(e[0].m_82490_(w)).m_82549_(e[1].m_82490_(w)), c.m_82549_(e[0].m_82490_(-w)).m_82549_(e[1].m_82490_(w)), c.m_82549_(e[0].m_82490_(-w)).m_82549_(e[1].m_82490_(-w)), c.m_82549_(e[0].m_82490_(w)).m_82549_(e[1].m_82490_(-w))};
	}

	/** O choque: 2 anéis que escalam e somem + clarão no alvo. */
	private static void choque(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 a, Vec3[] e, float u) {
		for (int i = 0; i < 2; i++) {
			// The second ring starts 1.2 later. Both last 6 time units.
			float t = GuardaTraco.k(u, GOLPE + i * 1.2F, 15.0F + i * 1.2F);
			if (t <= 0 || t >= 1) continue;
			// At t = 1, r = 1.8·√2 ≈ 2.55.
			double r = (0.5 + 1.3 * GuardaTraco.solta(t)) * Math.sqrt(2);
			double esp = 0.5 * (1-t) + 0.12;
			float sai = (1.0F - t) * (i == 0 ? 1.0F : 0.6F);
			GuardaTraco.aro(v, a, e, r - esp, r + esp * 0.6, 4, Math.PI / 4, DsDesenho.argb(0.6F * sai, LARANJA), DsDesenho.argb(0, LARANJA));
			GuardaTraco.aro(l, a, e, r - esp, r + esp * 0.6, 4, Math.PI / 4, DsDesenho.argb(0.6F * sai, OURO), DsDesenho.argb(0, OURO));
		}
		// Clarão que cresce e apaga
		float t = GuardaTraco.k(u, GOLPE, 14.0F);
		if (t < 1.0F) l.brilho(a, 0.70 + 0.90 * GuardaTraco.solta(t), DsDesenho.argb(0.6F * (1 - t), OURO));
	}

	/** Marca queimada no chão sob o alvo: um quadrado escuro com borda em brasa, riscos saindo dos cantos
	 *  e faíscas subindo. */
	private static void marca(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 a, Vec3 f, float u, int s) {
		double y = GuardaChao.y(a, 3);
		if (Double.isNaN(y)) return; // sem chão sob o alvo, não há marca
		Vec3 c = new Vec3(a.f_82479_, y + 0.06, a.f_82481_);
		float abre = GuardaTraco.solta(GuardaTraco.k(u, GOLPE, 11.5F));
		// The mark fades over u 20 to 24, after the beam's FIM of 18.
		float sai = 1.0F - GuardaTraco.k(u, 20.0F, 24.0F);
		double r = 1.5 * abre;
		// Marca alinhada à frente de quem atacou
		Vec3 lado = f.m_82537_(GuardaTraco.CIMA).m_82541_();
		Vec3[] e = {f, lado};
		double rot = Math.PI / 4;
		GuardaTraco.cheio(v, c, e, r, 4, rot, DsDesenho.argb(0.66F * sai, QUEIMADO), DsDesenho.argb(0.5F * sai, QUEIMADO));
		// Borda em brasa que esfria aos poucos
		float brasa = (1.0F - GuardaTraco.k(u, GOLPE + 1, GOLPE + 13)) * sai;
		GuardaTraco.aro(l, c, e, r * 0.86, r, 4, rot, DsDesenho.argb(0.90F * brasa, OURO), DsDesenho.argb(0.95F * brasa, CLARO));
		GuardaTraco.aro(l, c, e, r, r * 1.2, 4, rot, DsDesenho.argb(0.45F * brasa, LARANJA), DsDesenho.argb(0, LARANJA));
		// Riscos saindo dos cantos (2 por canto, com desvio)
		for (int i = 0; i < 8; i++) {
			// i % 4 picks a corner, and each corner gets two strokes, each shifted by up to ±0.35
			// rad through h.
			double ang = rot + Math.PI / 2 * (i % 4) + (GuardaTraco.h(s, i) - 0.5) * 0.7;
			Vec3 de = c.m_82549_(f.m_82490_(Math.cos(ang) * r * 0.95)).m_82549_(lado.m_82490_(Math.sin(ang) * r * 0.95)).m_82520_(0, 0.01, 0);
			// Each property reads h at its own index band (+10, +30, +50, +70, +90), so the values
			// don't repeat across properties.
			double comp = (0.25 + 0.50 * GuardaTraco.h(s, i + 10)) * abre;
			Vec3 dir = f.m_82490_(Math.cos(ang)).m_82549_(lado.m_82490_(Math.sin(ang)));
			Vec3 para = de.m_82549_(dir.m_82490_(comp));
			// Risco = 1 quad que afina até a ponta
			Vec3 ladoRisco = dir.m_82537_(GuardaTraco.CIMA).m_82541_().m_82490_(0.035);
			int base = DsDesenho.argb(0.80F * sai, QUEIMADO), fim = DsDesenho.argb(0, QUEIMADO);
			// para appears twice, so the quad closes to a point at the tip.
			v.quad(de.m_82549_(ladoRisco), de.m_82546_(ladoRisco), para, para, base, base, fim, fim);
			l.quad(de.m_82549_(ladoRisco.m_82490_(0.4)), de.m_82546_(ladoRisco.m_82490_(0.4)), para, para, DsDesenho.argb(0.7F * brasa, OURO), DsDesenho.argb(0.7F * brasa, OURO), DsDesenho.argb(0, OURO), DsDesenho.argb(0, OURO));
		}
		// Faíscas subindo da marca
		for (int i = 0; i < 14; i++) {
			// Each spark starts somewhere from u 9 to 13 and ends from 16 to 24, both set by the
			// seed.
			float vida = GuardaTraco.k(u, GOLPE + (float) GuardaTraco.h(s, i + 30) * 4.0F, 16.0F + (float) GuardaTraco.h(s, i + 30) * 8.0F);
			if (vida <= 0 || vida >= 1) continue;
			double ang = GuardaTraco.h(s, i + 50) * Math.PI * 2, rr = r * (0.30 + 0.75 * GuardaTraco.h(s, i + 70));
			Vec3 p = c.m_82520_(Math.cos(ang) * rr, 0.05 + vida * (0.6 + 1.3 * GuardaTraco.h(s, i + 90)), Math.sin(ang) * rr);
			// Every third spark uses CLARO and the rest use OURO.
			l.faisca(p, GuardaTraco.CIMA, 0.14, 0.035, DsDesenho.argb(1 - vida, i % 3 == 0 ? CLARO : OURO));
		}
	}
}
