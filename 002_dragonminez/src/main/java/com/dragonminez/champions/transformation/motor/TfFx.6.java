package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Efeitos por partículas/primitivas das transformações.
 * Cada efeito recebe a entrada JSON do efeito e o momento atual, e acrescenta as primitivas
 * {@link TravessiaFx.Prim} do instante à lista de saída.
 */
public final class TfFx {
	static final double[] CIMA = {0.0, 1.0, 0.0};
	static final double[] BRANCO = {1.0, 1.0, 1.0};
	static final double[] PRETO = {0.0, 0.0, 0.0};

	/**
	 * Contexto já resolvido pra uma cena, passado aos efeitos: a cena ancorada, a semente, o ciclo,
	 * o modo low, {@code reduzidas} (config que reduz claros/partículas), {@code ocultarClaroes}
	 * (config que esconde os claros), a luminância do corpo e a posição do olho em espaço de corpo.
	 */
	public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
		boolean ocultarClaroes, double luzCorpo, double[] olho) {
		/** Construtor curto: sem luz do corpo nem posição do olho. */
		public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes) {
			// NaN and null mean "not given". NaN compares false with every number, so any test on
			// luzCorpo is false when it is absent.
			this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
		}

		/** Construtor sem posição do olho. */
		public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes, double luzCorpo) {
			this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
		}
	}

	record Cresce(double max, double f) {}

	private static final JsonPrimitive ALVO_PELE = new JsonPrimitive("alvo.pele");

	record Prefixo(double[][] pts, double[] pos) {}

	record Casca(double[] C, double Rh, double Rv) {}

	/** Lista de doubles que cresce sob demanda. */
	static final class Lista {
		private double[] a = new double[8];
		private int n;

		void add(double v) {
			if (n == a.length) {
				// Capacity starts at 8, so doubling always grows the buffer: 8, 16, 32 and so on.
				a = Arrays.copyOf(a, n * 2);
			}
			a[n++] = v;
		}

		double[] array() {
			// Returns a copy trimmed to n, so later add calls do not change an array already
			// handed out.
			return Arrays.copyOf(a, n);
		}
	}

	static void cacos(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double vida = Math.max(0.2, par(e, "vida", 1.8));
		if (tl > vida) return;
		double s = escala(ctx);
		Casca K = cascaDe(par(e, "raio", 1.15), ctx);
		double[] C = K.C();
		boolean chao = ctx.cena.noChao();
		double arrasto = 1.2;
		double vel = par(e, "velocidade", 7.0) * s;
		double G = par(e, "gravidade", 15.0) * s;
		double brilho = par(e, "brilho", 0.7) * (1.0 - ease(tl / 0.35));
		// Tons escuro, claro e quente derivados da cor base.
		double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx));
		double[] escuro = TfBase.V.lerp(cor, PRETO, 0.45);
		double[] claro = TfBase.V.lerp(cor, BRANCO, 0.4);
		double[] quente = TfBase.V.lerp(cor, BRANCO, 0.7);
		// Pedaços no ar: já nascem cheios e somem no fim da vida.
		double kVida = envelope(tl, dur, 0.0, par(e, "sai", 0.15)) * (1.0 - ease((tl - (vida - 0.5)) / 0.5));
		double Ac = alfaDe(e, 1.0);
		double A = Ac * kVida;
		// Returning before seeding skips the whole burst, sparks included, once it is nearly
		// invisible.
		if (A <= 0.005) return;
		// Deslocamento com arrasto exponencial: (1 - e^(-arrasto·tl)) / arrasto, que satura com o tempo.
		double anda = (1.0 - Math.exp(-arrasto * tl)) / arrasto;
		// Each loop seeds with its own constant so the streams stay independent. The number and
		// order of draws per particle fix the look, so adding or reordering a draw reshuffles
		// every particle.
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 0xCAC05, e));
		double nC = nParticulas(par(e, "n", 48), ctx);
		for (int i = 0; i < nC; i++) {
			double ph = r.next() * Math.PI * 2;
			double sth = r.entre(-0.85, 0.95);
			double v = r.entre(0.55, 1.2) * vel;
			double vy = r.entre(0.5, 2.5) * s;
			boolean longo = r.next() < 0.5;
			double tam = r.entre(0.08, 0.22) * s;
			double comp = r.entre(0.7, 1.3);
			double giro = r.entre(8.0, 16.0);
			double fase = r.next() * Math.PI * 2;
			double tom = r.next();
			// sth stays within [-0.85, 0.95], so the root is always real and positive.
			double cth = Math.sqrt(1.0 - sth * sth);
			double[] d = {Math.sin(ph) * cth, sth * 0.8, Math.cos(ph) * cth};
			// Parte da casca, anda radialmente (com impulso pra cima) e cai pela gravidade.
			double[] p = {C[0] + Math.sin(ph) * cth * K.Rh() + d[0] * v * anda,
				C[1] + sth * K.Rv() + (d[1] * v + vy) * anda - 0.5 * G * tl * tl,
				C[2] + Math.cos(ph) * cth * K.Rh() + d[2] * v * anda};
			// Lasca fina: alongada ou larga conforme "longo"; encolhe com a vida.
			double esp = Math.max(0.025 * s, 0.22 * tam);
			double[] med = TfBase.V.mul(longo ? new double[]{0.4 * tam, esp, 1.9 * comp * tam}
				: new double[]{1.15 * tam, esp, 0.85 * comp * tam}, kVida);
			// No chão a lasca não atravessa o piso e perde o giro ao se aproximar dele.
			double alt = p[1] - 0.035;
			// w rises from 0 at the floor to 1 at 0.35·s above it and scales the spin.
			double w = chao ? clamp(alt / (0.35 * s), 0.0, 1.0) : 1.0;
			double gA = giro * anda;
			// Lifts the chip so half its height stays above the floor at 0.035.
			if (chao && alt < med[1] * 0.5) p[1] = 0.035 + med[1] * 0.5;
			double[] rot = {w * 0.5 * Math.sin(0.6 * gA + fase), ph + 0.35 * gA, w * 1.3 * Math.sin(gA + 0.7 * fase)};
			cubo(out, p, med, rot, TfBase.V.lerp(escuro, claro, tom), Ac);
			if (brilho > 0.01) {
				ponto(out, TravessiaFx.Lote.PONTOS, p, quente, Math.min(1.0, brilho * A), tam * 1.8);
			}
		}
		// Sparks exist only during the first 0.45 of the burst.
		if (tl > 0.45) return;
		// Estala: centelhas rápidas na hora.
		TfBase.Sorteio r2 = TfBase.sorteio(semente(ctx, 0xCAC06, e));
		double nf = nParticulas(par(e, "faiscas", 40), ctx);
		double af = 0.9 * A * (1.0 - ease(tl / 0.45));
		for (int i = 0; i < nf; i++) {
			double g = r2.next() * Math.PI * 2;
			double sy = r2.entre(-0.8, 0.95);
			double sp = r2.entre(6.0, 14.0) * s;
			double tam = r2.entre(0.05, 0.1) * s;
			double cy = Math.sqrt(1.0 - sy * sy);
			// Vertical offsets are scaled by Rv/Rh so the sparks follow the same flattened shell
			// as the chips.
			double d = K.Rh() + sp * 0.35 * eout(tl / 0.5);
			ponto(out, TravessiaFx.Lote.PONTOS,
				new double[]{C[0] + Math.sin(g) * cy * d, C[1] + sy * d * (K.Rv() / K.Rh()), C[2] + Math.cos(g) * cy * d},
				quente, af, tam);
		}
	}

	static void brasas(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double s = escala(ctx);
		double raio = par(e, "raio", 1.4) * s;
		double alt = par(e, "altura", 3.2) * s;
		double ciclo = Math.max(0.3, par(e, "ciclo", 2.4));
		// As brasas sobem das fontes de "origem" ("pes" ou pontos do corpo), uma fonte por brasa em rodízio.
		double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx));
		double[] quente = TfBase.V.lerp(cor, BRANCO, 0.6);
		double env = alfaDe(e, 1.0) * envelope(tl, dur, par(e, "ent", 0.6), par(e, "sai", 0.6));
		if (env <= 0.005) return;
		// Cada brasa tem fase própria sorteada, então nascem defasadas.
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 0xB4A5A5, e));
		// The default taxa of 1.0 gives 90 embers before the particle reduction.
		double nB = nParticulas(Math.floor(90 * par(e, "taxa", 1.0) + 0.5), ctx);
		// Fontes do corpo onde as brasas saem: round-robin entre os pontos do "origem".
		List<double[]> fontes = origensDasBrasas(parE(e, "origem", new JsonPrimitive("pes")), ctx);
		double balK = par(e, "balanco", 1.0);   // dança lateral (0 = trilha reta)
		double tk = Math.max(0.0, par(e, "tamanho", 1.0)); // tamanho geral (ponto e rastro seguem)
		for (int i = 0; i < nB; i++) {
			double g = r.next() * Math.PI * 2;
			double rr = Math.sqrt(r.next()) * raio;
			double ph = r.next();
			double vel = r.entre(0.7, 1.3);
			double tam = r.entre(0.06, 0.13) * s;
			double pisca = r.entre(8.0, 18.0);
			double bal = r.entre(0.1, 0.35) * s * balK;   // largura da dança na subida
			double fb = r.next() * Math.PI * 2;           // fase da dança
			double calor = r.next();                       // temperatura: manda no calor da cor
			// Fração do ciclo de subida, 0→1.
			double f = (tl * vel / ciclo + ph) % 1.0;
			// The flicker stays within [0.1, 1.0].
			double fl = 0.55 + 0.45 * Math.sin(pisca * tl + ph * Math.PI * 2);
			double abre = 1.0 + 0.3 * f; // a nuvem de brasas alarga na subida
			// Fonte da brasa em rodízio.
			double[] o = fontes.get(i % fontes.size());
			double x = o[0] + Math.cos(g) * rr * abre + bal * Math.sin(tl * 1.7 + fb);
			double z = o[2] + Math.sin(g) * rr * abre + bal * Math.cos(tl * 1.3 + fb);
			double y = o[1] + 0.05 * s + alt * f;
			// sin(π·f) is 0 at both ends of the climb, so each ember fades in at the source and
			// out at the top.
			double alfa = Math.min(1.0, 0.95 * Math.sin(Math.PI * f) * fl * env);
			// Brasa quase transparente não é desenhada.
			if (alfa <= 0.01) continue;
			double[] c = TfBase.V.lerp(cor, quente, calor * fl);
			double[] p = {x, y, z};
			ponto(out, TravessiaFx.Lote.PONTOS, p, c, alfa, tam * tk * (1.0 - 0.45 * f));
			// Rastro curto só nas brasas mais quentes; aponta pro lado de onde a brasa veio.
			if (calor > 0.75) {
				// A negative altura makes the embers descend, so the trail's tail flips to stay
				// behind the ember.
				fita(out, TravessiaFx.Lote.NUCLEO, new double[][]{{x, y - (alt < 0 ? -0.14 : 0.14) * s * vel * tk, z}, p}, 0.03 * s * tk, new double[]{0.0, 0.5 * alfa}, c);
			}
		}
	}

	/** Pontos de origem das brasas: "pes" é a origem do corpo; outro item (ou lista de itens) é
	 * resolvido por {@code pontosDoVapor}, usando o primeiro ponto de cada. Sem nada válido cai na origem. */
	static List<double[]> origensDasBrasas(JsonElement spec, Ctx ctx) {
		List<JsonElement> lista = new ArrayList<>();
		// An array whose first element is a number is taken as one origin, not as a list of
		// origins.
		if (spec.isJsonArray() && !TfJson.ehNumero(spec.getAsJsonArray().size() > 0 ? spec.getAsJsonArray().get(0) : null)) {
			for (JsonElement x : spec.getAsJsonArray()) lista.add(x); // lista de origens
		} else lista.add(spec); // um "origem" só
		List<double[]> res = new ArrayList<>();
		for (JsonElement item : lista) {
			if (TfJson.ehTexto(item) && item.getAsString().equals("pes")) {
				res.add(new double[]{0, 0, 0});
				continue;
			}
			// The item is wrapped in a one-element array because pontosDoVapor takes a list.
			JsonArray uma = new JsonArray();
			uma.add(item);
			List<double[][]> pv = pontosDoVapor(uma, ctx);
			for (double[][] q : pv) res.add(q[0]);
		}
		if (res.isEmpty()) res.add(new double[]{0, 0, 0});
		return res;
	}


	static void corrupcao(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double s = escala(ctx);
		double h = alturaCorpo(ctx);
		double u = fracao(tl, dur);
		Cresce cresce = crescimento(parE(e, "raio", n(3.2)), parE(e, "crescer", n(1.4)), tl, u);
		double Rm = cresce.max() * s;
		double f = cresce.f();
		double[] aura = auraAlvo(ctx);
		// Cor escura puxada levemente para a aura; o acento é a aura escurecida.
		double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(new double[]{0.05, 0.03, 0.05}, aura, 0.12));
		double[] acento = TfBase.V.lerp(aura, PRETO, 0.35); // aura escurecida
		double kAc = clamp(par(e, "brilho", 0.3), 0.0, 1.0); // intensidade do brilho dos veios
		double env = alfaDe(e, 1.0) * envelope(tl, dur, par(e, "ent", 0.3), par(e, "sai", 0.6));
		double alcance = Math.max(0.5 * s, Rm * 0.5 * f);
		boolean chao = ctx.cena.noChao();
		if (env <= 0.005) return;
		// Mancha escura no chão.
		if (chao) {
			disco(out, TravessiaFx.Lote.DISCO, new double[]{0, 0.022, 0}, CIMA, Math.max(0.05 * s, Rm * 0.8 * f), cor, 0.72 * env);
			// Veias: cada uma parte do centro e desvia aos poucos, revelada conforme o crescimento.
			TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 0xC0AA01, e));
			double nv = nElementos(par(e, "veias", 9), ctx); // estrutural
			for (int i = 0; i < nv; i++) {
				// i/nv is a double division, so veins are spread evenly around the circle, each
				// jittered by up to ±0.3 rad.
				double g0 = (i / nv) * Math.PI * 2 + r.entre(-0.3, 0.3);
				double Li = Rm * r.entre(0.7, 1.05);
				double ph = r.next() * Math.PI * 2;
				// Espinha dorsal: nasce do núcleo e desvia devagar (curvatura que decai).
				double[][] pts = new double[8][];
				pts[0] = new double[]{Math.cos(g0) * 0.3 * s, 0.035, Math.sin(g0) * 0.3 * s};
				double dir = g0, curva = 0;
				for (int k = 0; k < 7; k++) {
					// Curvature decays by 0.6 per step, so its size stays below 0.35/(1 − 0.6) =
					// 0.875 rad per step.
					curva = curva * 0.6 + r.entre(-0.35, 0.35);
					dir += curva;
					double[] p = pts[k];
					// Seven steps of Li/7 give a spine of total length Li.
					pts[k + 1] = new double[]{p[0] + Math.cos(dir) * Li / 7, 0.035, p[2] + Math.sin(dir) * Li / 7};
				}
				Prefixo q = prefixo(pts, f);
				// All random draws for this vein are already taken, so skipping a short prefix
				// does not shift later veins.
				if (q.pts().length < 2) continue;
				// Veia escura que afina até a ponta, com halo GLOW mais largo por baixo.
				int m = q.pts().length;
				double[] lv = new double[m], la = new double[m];
				for (int k = 0; k < m; k++) {
					double afina = 1.0 - 0.8 * q.pos()[k];
					lv[k] = 0.18 * s * afina; // raiz mais grossa que a ponta
					la[k] = 0.3 * s * afina + 0.04 * s; // GLOW mais grosso: o halo em volta do veio
				}
				if (kAc > 0.01) // brilho pulsante do veio
					fita(out, TravessiaFx.Lote.GLOW, q.pts(), la, kAc * 0.5 * (0.7 + 0.3 * Math.sin(tl * 3 + ph)) * env, acento);
				fita(out, TravessiaFx.Lote.SOMBRA, q.pts(), lv, 0.85 * env, cor);
			}
		}
		// Fios: sobem em espiral da base até o topo, fechando o raio conforme sobem.
		TfBase.Sorteio r2 = TfBase.sorteio(semente(ctx, 0xC0AA02, e));
		double nfi = nParticulas(par(e, "fios", 26), ctx);
		// Off the ground the threads start 0.6·s below the feet.
		double y0 = chao ? 0.035 : -0.6 * s;
		double topo = 1.1 * h;
		for (int i = 0; i < nfi; i++) {
			double g = r2.next() * Math.PI * 2;
			double ph = r2.next();
			double vel = r2.entre(0.7, 1.2);
			double radIni = r2.entre(0.35, 1.0) * alcance + 0.42 * s;
			double sent = r2.next() < 0.5 ? -1 : 1;
			// Each thread climbs once every 1.8/vel seconds, offset by ph.
			double fw = (tl * vel / 1.8 + ph) % 1.0; // progresso da subida do fio
			double yh = y0 + fw * (topo - y0);
			// Cada fio é uma fita que afina e some da ponta para trás.
			Lista lw = new Lista(), al = new Lista();
			List<double[]> pts = new ArrayList<>();
			for (int k = 0; k < 6; k++) {
				double y = yh - k * 0.2 * s; // segmentos descem a partir da ponta
				// Segments below the base are cut, so a thread just starting has fewer than six
				// points.
				if (y < y0) break;
				double q = (y - y0) / (topo - y0); // 0 = base, 1 = topo
				// q·1.6 reaches 1 at q = 0.625, and from there the radius stays at 0.42·s.
				double rad = radIni + (0.42 * s - radIni) * Math.min(1.0, q * 1.6); // converge pra 0.42·s até 62,5% da altura
				double ang = g + sent * (1.2 * (y - y0) / s + tl * 0.8);
				pts.add(new double[]{Math.cos(ang) * rad, y, Math.sin(ang) * rad});
				lw.add(0.11 * s * (1.0 - k / 6.0));
				al.add(0.75 * Math.sin(Math.PI * fw) * (1.0 - k / 6.0) * env);
			}
			fita(out, TravessiaFx.Lote.SOMBRA, pts.toArray(new double[0][]), lw.array(), al.array(), cor);
		}
		// Sopros escuros girando devagar em volta.
		TfBase.Sorteio r3 = TfBase.sorteio(semente(ctx, 0xC0AA03, e));
		double np = nParticulas(par(e, "puffs", 10), ctx);
		double[] cp = TfBase.V.lerp(cor, acento, 0.15);
		for (int i = 0; i < np; i++) {
			double g = r3.next() * Math.PI * 2;
			double d = r3.entre(0.4, 1.2) * Math.max(0.6 * s, alcance);
			double y = r3.entre(0.15, 0.6) * s + (chao ? 0 : -0.4 * s);
			double tam = r3.entre(0.8, 1.4) * s;
			double ph = r3.next() * Math.PI * 2;
			double ang = g + 0.25 * tl;
			sprite(out, TravessiaFx.Lote.PUFF, new double[]{Math.cos(ang) * d, y + 0.08 * s * Math.sin(tl * 1.1 + ph), Math.sin(ang) * d}, tam, cp, 0.45 * env);
		}
	}


	static void cubos(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double s = escala(ctx);
		double h = alturaCorpo(ctx);
		double u = fracao(tl, dur);
		// Os cubos saem de pontos no volume do corpo, orbitam em anel e voltam a ele (tempos em
		// fração da janela, escalonados por cubo). A cor padrão vem da pele; o acento, da aura.
		double raio = par(e, "raio", 1.7) * s;
		double giro = par(e, "giro", 2.2);
		double[] tams = vetorOu(parE(e, "tam", l(0.14, 0.3))); // [min, max] da aresta em escala
		// The floor of 0.01 keeps the divisor in ws above zero.
		double des = Math.max(0.01, par(e, "desmontar", 0.18));  // fim do desmonte (fração)
		// The cap of 0.99 keeps (1 − con) above zero, since it divides in wv.
		double con = clamp(par(e, "convergir", 0.62), 0.0, 0.99); // início da convergência (fração)
		double A = alfaDe(e, 1.0);
		double[] base = corDe(e.get("cor"), ctx, TfBase.cor(ALVO_PELE, ctx.cena, new double[]{0.85, 0.75, 0.6}));
		double[][] tons = {TfBase.V.lerp(base, PRETO, 0.25), base, TfBase.V.lerp(base, BRANCO, 0.25)};
		double[] acento = corDe(e.get("corAcento"), ctx, auraAlvo(ctx));
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 0xC0B05, e));
		double nQ = nParticulas(par(e, "n", 48), ctx);
		for (int i = 0; i < nQ; i++) {
			// Ponto no volume do corpo.
			double bx = r.entre(-0.22, 0.22) * h;            // largura
			double by = r.entre(0.08, 0.95) * h;             // altura sobre os pés
			double bz = r.entre(-0.07, 0.07) * h;            // profundidade
			double[] bp = {bx, by, bz};                      // ponto no corpo (= destino quando monta)
			double rad = raio * r.entre(0.7, 1.25);          // raio de explosão / órbita
			double yo = r.entre(0.15, 1.05) * h;             // altura da órbita
			double a0 = r.next() * Math.PI * 2;
			double sent = r.next() < 0.5 ? -1 : 1;
			double vg = r.entre(0.8, 1.2);
			double ph = r.next() * Math.PI * 2;
			double tam = r.entre(at(tams, 0), at(tams, 1)) * s;
			int tom = (int) Math.floor(r.next() * 3);        // sombra/base/luz
			double atraso = r.next();                        // cada cubo se desmonta e volta numa hora
			// Disassembly for a cube starts at atraso·des·0.6 and lasts des·0.4. With des = 0.18
			// every cube is out by u = 0.18.
			double ws = eout(clamp((u - atraso * des * 0.6) / (des * 0.4), 0, 1));
			// The return starts at con + atraso·(1 − con)·0.35 and lasts (1 − con)·0.65, so the
			// latest cube lands exactly at u = 1. With con = 0.62 the starts fall in 0.62 to
			// 0.753.
			double wv = ein(clamp((u - con - atraso * (1.0 - con) * 0.35) / ((1.0 - con) * 0.65), 0, 1));
			// Every draw for this cube comes before the skip, so hidden cubes do not shift the
			// others.
			if (ws <= 0 || wv >= 1) continue; // ainda no corpo, ou já voltou a ele
			double w = ws * (1 - wv);        // 0 = no corpo, 1 = em órbita no ar
			double ang = a0 + sent * giro * vg * tl;
			double yb = yo + 0.12 * s * Math.sin(1.3 * tl + ph);
			double[] p = TfBase.V.lerp(bp, new double[]{Math.sin(ang) * rad, yb, Math.cos(ang) * rad}, w);
			double tt = tam * (0.6 + 0.4 * w);               // encolhe perto do corpo
			double gp = sent * vg * tl;
			cubo(out, p, tt, new double[]{w * 0.5 * Math.sin(1.1 * tl + ph), w * (1.3 * gp + ph), w * (2.1 * gp + 0.5 * ph)}, tons[tom], A);
			// Rastro de acento enquanto o cubo está longe do corpo.
			if (w > 0.6) {
				double[][] pts = new double[5][];
				double[] al = new double[5];
				// kw goes from 0 at w = 0.6 to 1 at w = 1, so the trail fades in smoothly.
				double kw = (w - 0.6) / 0.4;
				for (int k = 0; k < 5; k++) {
					// Each trail point trails the cube by 0.12 rad against its spin direction.
					double ak = ang - sent * k * 0.12;
					pts[k] = TfBase.V.lerp(bp, new double[]{Math.sin(ak) * rad, yb, Math.cos(ak) * rad}, w);
					al[k] = 0.3 * A * kw * (1.0 - k / 5.0);
				}
				fita(out, TravessiaFx.Lote.GLOW, pts, 0.06 * s, al, acento);
			}
			// Faísca pontual conforme cada cubo encaixa de volta no corpo.
			if (wv > 0.85) {
				// The spark ramps from 0 at wv = 0.85 to full alpha A at wv = 1.
				ponto(out, TravessiaFx.Lote.PONTOS, p, TfBase.V.lerp(acento, BRANCO, 0.5), A * (wv - 0.85) / 0.15, tt * 1.5);
			}
		}
	}

}
