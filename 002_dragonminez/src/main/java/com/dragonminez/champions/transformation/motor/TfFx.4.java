package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

public final class TfFx {

	/** Contexto de uma confecção. */
	public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
		boolean ocultarClaroes, double luzCorpo, double[] olho) {
		public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes) {
			this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
		}
		/** Ctx com luz do corpo, sem olho. */
		public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
				boolean ocultarClaroes, double luzCorpo) {
			this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
		}
	}

	// Ângulo de ouro: espalha os pontos sem concentrar em faixas
	static final double OURO = Math.PI * (3.0 - Math.sqrt(5.0));
	/**
	 * These arrays are shared by every call and every result list, so nothing may write into them.
	 */
	static final double[] CIMA = {0, 1, 0};
	static final double[] BRANCO = {1, 1, 1};
	static final double[] PRETO = {0, 0, 0};

	private static final JsonPrimitive ALVO_PELE = new JsonPrimitive("alvo.pele");

	/** Pontos padrão do vapor. */
	private static final JsonArray PONTOS_VAPOR = umTexto("furos");

	record LinhaCasca(double th, double amp, double fase) {}

	record Fenda(double[][] pts, double f, Prefixo q) {}

	record Prefixo(double[][] pts, double[] pos) {}

	record Cortes(int i, double[] baixo, double[] cima) {}
	/**
	 * Ki convergindo: grãos que nascem ao redor do alvo e espiralam até ele,
	 * com rastro opcional e um brilho pulsando no centro.
	 */
	static void kiConvergindo(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double s = escala(ctx);
		double raio = par(e, "raio", 3.2) * s;
		double ciclo = Math.max(0.2, par(e, "ciclo", 1.3));
		double[] alvo = pontoAlvo(parE(e, "alvo", new JsonPrimitive("peito")), ctx);
		double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx));
		double env = alfaDe(e, 1.0) * envelope(tl, dur, par(e, "ent", 0.5), par(e, "sai", 0.4));
		boolean rastro = parV(e, "rastro", true);
		if (env <= 0.005) return;

		// All grains draw from one sequence, so adding or reordering a draw shifts every later
		// grain.
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 4922378, e));
		double nK = nParticulas(par(e, "n", 70), ctx);
		// nK is a double, so a fractional count rounds up. For example, 70.4 runs 71 grains.
		for (int i = 0; i < nK; i++) {
			double g = r.next() * Math.PI * 2, el = r.entre(-0.55, 0.75), ph = r.next(), rr = r.entre(0.7, 1.15);
			double tam = r.entre(0.05, 0.11) * s, tom = r.next(), curva = r.entre(-1, 1);
			double f = ((tl / ciclo) + ph) % 1.0; // progresso radial 0 (borda) → 1 (centro)
			// surge na borda, some perto do centro
			double alfa = 0.85 * ease(f / 0.25) * (1 - ease((f - 0.85) / 0.15)) * env;
			if (alfa <= 0.01) continue;
			double[] p = graoKi(alvo, g, el, curva, raio * rr, f);
			// cor clareada rumo ao branco
			double[] c = TfBase.V.lerp(cor, BRANCO, 0.3 + 0.4 * tom);
			ponto(out, TravessiaFx.Lote.PONTOS, p, c, alfa, tam);
			// rastro curto atrás do grão
			if (rastro && f > 0.06)
				fita(out, TravessiaFx.Lote.NUCLEO,
					new double[][] { graoKi(alvo, g, el, curva, raio * rr, f - 0.06), p },
					0.035 * s, new double[] { 0, 0.6 * alfa }, c);
		}
		// brilho pulsando no centro enquanto converge
		sprite(out, TravessiaFx.Lote.BRILHO, alvo, 1.1 * s * (0.85 + 0.15 * Math.sin(tl * 6)),
				TfBase.V.lerp(cor, BRANCO, 0.4), 0.35 * env);
	}

	static double[] graoKi(double[] alvo, double g, double el, double curva, double d0, double f) {
		// Distance falls as 1-f², so the grain speeds up near the target. At f=0.5 it is still at
		// 0.75·d0. The twist also grows with f², up to 0.9·curva rad.
		double d = d0 * (1 - f * f), gg = g + curva * 0.9 * f * f, ce = Math.cos(el);
		return new double[] { alvo[0] + Math.cos(gg) * ce * d, alvo[1] + Math.sin(el) * d,
			alvo[2] + Math.sin(gg) * ce * d };
	}

	/**
	 * Vapor: pufes que nascem em vários pontos, sobem e vão se abrindo. Pontos
	 * nomeados: furos/cabeca/boca/ombros/maos/costas/corpo.
	 */
	static void vapor(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		// Returning here also keeps the division by taxa in nasce from seeing zero.
		double taxa = par(e, "taxa", 7) * fatorParticulas(ctx);
		if (taxa <= 0) return;
		double s = escala(ctx);
		// The 0.2 floor keeps k = a/vida finite. ciclo in kiConvergindo uses the same rule.
		double vida = Math.max(0.2, par(e, "vida", 1.4));
		double vel = par(e, "velocidade", 2.2) * s, sobe = par(e, "subida", 0.9) * s;
		List<double[][]> lista = pontosDoVapor(parE(e, "pontos", PONTOS_VAPOR), ctx);
		double[] tams = vetorOu(parE(e, "tam", l(0.25, 1.1)));
		double[] base = corDe(e.get("cor"), ctx, TfBase.V.lerp(
				TfBase.cor(ALVO_PELE, ctx.cena, new double[] { 0.95, 0.6, 0.75 }), BRANCO, 0.55));
		double A = alfaDe(e, 0.62) * envelope(tl, dur, par(e, "ent", 0.2), par(e, "sai", 0.35));
		int sem = semente(ctx, 8032481, e);
		if (A <= 0.005) return;
		for (int q = 0; q < lista.size(); q++) {
			double[] p0 = lista.get(q)[0], d = lista.get(q)[1];
			// Puff j is born somewhere in the slot [j/taxa, (j+1)/taxa). Only slots from the last
			// vida seconds can still be alive, and the extra -1 covers that random offset. With
			// taxa=7, vida=1.4 and tl=2.0 the window is j = 3..14.
			long j0 = (long) Math.max(0, Math.floor((tl - vida) * taxa) - 1), j1 = (long) Math.floor(tl * taxa);
			for (long j = j0; j <= j1; j++) {
				// Each (q, j) pair gets its own seed, so a puff draws the same numbers on every
				// frame. Keep the order of the draws below fixed, or every puff changes between
				// frames.
				TfBase.Sorteio r = sorteioItem(sem, q, (int) j);
				double nasce = (j + r.next()) / taxa;
				double dx = r.entre(-1, 1), dz = r.entre(-1, 1), tv = r.entre(0.8, 1.2), tom = r.next();
				double a = tl - nasce;
				// Puffs born after dur are skipped, but those already born keep aging until vida
				// ends.
				if (a < 0 || a > vida || nasce > dur) continue;
				double k = a / vida;
				// jato inicial que perde força no ar, depois só vai subindo e abrindo
				double jato = vel * (1 - Math.exp(-4 * a)) / 4;
				double deriva = 0.35 * s * a;
				double[] p = TfBase.V.add(TfBase.V.add(p0, TfBase.V.mul(d, jato)),
						new double[] { dx * deriva, sobe * a, dz * deriva });
				// Size goes from tams[0] to tams[1] over the puff's life, scaled per puff by tv.
				sprite(out, TravessiaFx.Lote.PUFF, p, (at(tams, 0) + (at(tams, 1) - at(tams, 0)) * eout(k)) * s * tv,
						TfBase.V.lerp(base, BRANCO, tom * 0.3),
						A * ease(a / 0.12) * (1 - ease((k - 0.45) / 0.55)));
			}
		}
	}

	/** Expande os pontos do vapor em [pos, direção]. */
	static List<double[][]> pontosDoVapor(JsonElement lista, Ctx ctx) {
		double s = escala(ctx), h = alturaCorpo(ctx);
		TransformacaoCenas.Ancoras an = ctx.cena.ancoras();
		double[] olhos = an != null ? an.olhos() : null;
		double[] maoD = an != null ? an.maoD() : null, maoE = an != null ? an.maoE() : null;
		List<double[][]> res = new ArrayList<>();
		// A missing or non-array list yields no points, and vapor then emits nothing.
		if (lista == null || !lista.isJsonArray()) {
			return res;
		}
		for (JsonElement q : lista.getAsJsonArray()) {
			// forma inline [x,y(,z)]: escala aplicada, direção para cima
			if (q.isJsonArray()) {
				res.add(new double[][] { TfBase.V.mul(vec3(q), s), CIMA });
				continue;
			}
			// Entries that are not text become "", which matches no case. They are skipped
			// silently, like unknown names.
			String nome = TfJson.ehTexto(q) ? q.getAsString() : "";
			switch (nome) {
				case "furos" -> {
					// Named points are fractions of the body height h. furos is the top point plus
					// two points angled outward and upward.
					res.add(new double[][] { new double[] { 0, h, -0.02 * h }, CIMA });
					res.add(new double[][] { new double[] { 0.135 * h, 0.9 * h, -0.01 * h },
							TfBase.V.norm(new double[] { 1, 0.7, 0 }) });
					res.add(new double[][] { new double[] { -0.135 * h, 0.9 * h, -0.01 * h },
							TfBase.V.norm(new double[] { -1, 0.7, 0 }) });
				}
				case "cabeca" -> res.add(new double[][] { new double[] { 0, h, 0 }, CIMA });
				// With an eye anchor, the mouth sits just below and in front of it. Otherwise it
				// uses a fixed fraction of h.
				case "boca" -> res.add(new double[][] { olhos != null
						? TfBase.V.add(olhos, new double[] { 0, -0.08 * h, 0.03 * h })
						: new double[] { 0, 0.8 * h, 0.14 * h }, TfBase.V.norm(new double[] { 0, 0.25, 1 }) });
				case "ombros" -> {
					res.add(new double[][] { new double[] { 0.19 * h, 0.76 * h, 0 }, TfBase.V.norm(new double[] { 0.5, 1, 0 }) });
					res.add(new double[][] { new double[] { -0.19 * h, 0.76 * h, 0 }, TfBase.V.norm(new double[] { -0.5, 1, 0 }) });
				}
				case "maos" -> {
					// usa as âncoras das mãos quando existem
					res.add(new double[][] { maoD != null ? maoD : new double[] { 0.19 * h, 0.34 * h, 0 },
							TfBase.V.norm(new double[] { 0.3, 1, 0 }) });
					res.add(new double[][] { maoE != null ? maoE : new double[] { -0.19 * h, 0.34 * h, 0 },
							TfBase.V.norm(new double[] { -0.3, 1, 0 }) });
				}
				case "costas" -> res.add(new double[][] { new double[] { 0, 0.6 * h, -0.1 * h },
						TfBase.V.norm(new double[] { 0, 0.5, -1 }) });
				case "corpo" -> {
					// pontos na frente, atrás e nos flancos do tronco
					res.add(new double[][] { new double[] { 0.07 * h, 0.62 * h, 0.08 * h }, TfBase.V.norm(new double[] { 0, 0.3, 1 }) });
					res.add(new double[][] { new double[] { -0.07 * h, 0.62 * h, 0.08 * h }, TfBase.V.norm(new double[] { 0, 0.3, 1 }) });
					res.add(new double[][] { new double[] { 0.07 * h, 0.6 * h, -0.08 * h }, TfBase.V.norm(new double[] { 0, 0.3, -1 }) });
					res.add(new double[][] { new double[] { -0.07 * h, 0.6 * h, -0.08 * h }, TfBase.V.norm(new double[] { 0, 0.3, -1 }) });
					res.add(new double[][] { new double[] { 0.14 * h, 0.5 * h, 0 }, TfBase.V.norm(new double[] { 1, 0.3, 0 }) });
					res.add(new double[][] { new double[] { -0.14 * h, 0.5 * h, 0 }, TfBase.V.norm(new double[] { -1, 0.3, 0 }) });
				}
			}
		}
		return res;
	}

	/**
	 * Fumaça: puffs girando ao redor do corpo, metade num miolo espalhado em
	 * altura pelo ângulo de ouro e metade numa camada externa. O volume (curva
	 * 0..1) faz ela crescer a partir do corpo até envolvê-lo.
	 */
	static void fumaca(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double u = fracao(tl, dur);
		double vol = clamp(parU(e, "volume", l(0, 0, 0.2, 1, 0.75, 1, 1, 0), u), 0, 1);
		if (vol <= 0.005) return;
		double s = escala(ctx), h = alturaCorpo(ctx);
		double raio = par(e, "raio", 1.3) * s, alt = par(e, "altura", 1.15) * h;
		double giro = par(e, "giro", 0.5);
		double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(auraAlvo(ctx), new double[] { 0.86, 0.86, 0.89 }, 0.7));
		double[] embaixo = TfBase.V.lerp(cor, PRETO, 0.3), emcima = TfBase.V.lerp(cor, BRANCO, 0.25);
		double n0 = par(e, "n", 38);
		// quantidade adaptativa; com menos puffs, cada um cresce (até 1.5×)
		double nF = nParticulas(n0, ctx);
		// nm is the number of even indices, which is the size of the core.
		double nm = Math.ceil(nF / 2.0);
		// Fewer puffs are compensated by area. With n0=38 and nF=19 the factor is √2 ≈ 1.41, and
		// smaller nF hits the 1.5 cap. max(1, nF) avoids dividing by zero.
		double cresce = Math.min(1.5, Math.sqrt(n0 / Math.max(1, nF)));
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 15790282, e));
		// índices pares formam o miolo, ímpares a camada externa
		for (int i = 0; i < nF; i++) {
			boolean miolo = (i % 2) == 0;
			// Even indices give k = 0..nm-1. Each k takes its own height slice, so the core has no
			// gaps.
			int k = i >> 1; // 0..nm-1 → (k+r)/nm é a altura do miolo, sem buraco
			double y0 = miolo ? (k + r.next()) / nm : r.next();
			// o miolo afina perto do topo
			double rad0 = miolo
					? r.entre(0.44, 0.58) * (1 - 0.6 * ease((y0 - 0.8) / 0.2))
					: r.entre(0.7, 1.05);
			rad0 *= raio;
			double a0 = miolo ? k * OURO + r.entre(-0.25, 0.25) : r.next() * Math.PI * 2;
			double tam0 = (miolo ? r.entre(1.8, 2.6) : r.entre(1.1, 1.8)) * s;
			double ph = r.next() * Math.PI * 2, tom = r.next();
			// Outer puffs turn slower. At rad0=raio they move at 0.6·giro.
			double ang = a0 + giro * tl * (1 - 0.4 * rad0 / raio);
			double rad = rad0 * (0.55 + 0.45 * vol) + 0.15 * s * Math.sin(tl * 1.3 + ph);
			double y = (0.04 + 0.96 * y0) * alt * (0.85 + 0.15 * vol) + 0.1 * s * Math.sin(tl * 0.9 + ph);
			double tam = tam0 * (0.35 + 0.65 * vol) * (1 + 0.06 * Math.sin(tl * 2 + ph))
					* cresce;
			sprite(out, TravessiaFx.Lote.PUFF, new double[] { Math.cos(ang) * rad, y, Math.sin(ang) * rad }, tam,
					TfBase.V.lerp(embaixo, emcima, clamp(y0 + (tom - 0.5) * 0.3, 0, 1)),
					(miolo ? 0.95 : 0.85) * ease(vol * 1.5));
		}
	}

	static final double CASULO_JUNTA = 0.020;

	static final double CASULO_BOJO = 0.010;
	static final double CASULO_MEMBRANA = -0.012;

	static final double CASULO_BROTA = 0.035, CASULO_TOM = 0.12;

	static final double CASULO_GIRO = 0.2, CASULO_TORTO = 0.42, CASULO_LARGURA = 0.34, CASULO_DESNIVEL = 0.22,
			CASULO_ONDA = 0.2;

	static final double CASULO_DESENCONTRO = 0.5;

	static final double CASULO_ERGUE = 0.05;

	static final double CASULO_FORA = 1.03;

	static final double CASULO_VIDRO = 0.72, CASULO_ENERGIA = 0.70, CASULO_MATERIA = 0.10;

	static final double CASULO_BRILHO_ENERGIA = 0.05;

	static final double CASULO_FACETA = 0.65, CASULO_LUZ_JUNTA = 0.28, CASULO_LARG_JUNTA = 0.06;

	/** Onda da casca: soma de dois senos, normalizada para ficar em [-1, 1]. */
	static double ondaCasca(double ph, double f) {
		// 1.45 is the sum of the two amplitudes, which is the largest value the sum can reach.
		return (Math.sin(2 * ph + f) + 0.45 * Math.sin(5 * ph + 1.7 * f)) / 1.45;
	}

	static final double[] CASULO_ESCORRE = {0.16, 0.30};
}
