package com.dragonminez.champions.divino.visual.logica;

import java.util.Arrays;

/**
 * Conta do HD em Java puro: estado, suavizacao, cor por texel e assamento da textura.
 */
public final class CorpoHdConta {

	private CorpoHdConta() {
	}

	/** Estado interpolado e constantes usados na cor. */
	public static final class Estado {
		public final float[] nivel = new float[4];
		public final float[] forca = new float[4];
		public final float[] seg = new float[4];
		public final float[] pulso = new float[4];
		/** RGB de fase por grupo, 3 por grupo. */
		public final float[] cor = new float[12];
		/** Indice de tom atual por grupo (0 = sem faixa). */
		public final int[] tom = new int[4];
		/** Cor apagada + alfa max (rgb 0..1, a). */
		public final float[] apagada = new float[4];
		/** Cor do clarao (rgb 0..1). */
		public final float[] clara = new float[4];
		public final float[] corFalha = new float[3];
		public float tempo;
		/** Frente da onda da faisca, -1 = sem onda. */
		public float onda = -1F;
		public float falha;
		/** Nucleos em repouso: cx, cy, raio (UV), pas. */
		public final float[] nucleo0 = new float[4];
		public final float[] nucleo1 = new float[4];
		public float giro0;
		public float giro1;
		public int grupoNucleo0;
		public int grupoNucleo1;
		/** Alvos de nivel, forca e falha. */
		public final float[] alvoNivel = new float[4];
		public final float[] alvoForca = new float[4];
		public float alvoFalha;

		public Estado copia() {
			// Every field must be copied here. paraAssar edits the copy, and a missed field would
			// leak the live value into the bake.
			Estado c = new Estado();
			System.arraycopy(nivel, 0, c.nivel, 0, 4);
			System.arraycopy(forca, 0, c.forca, 0, 4);
			System.arraycopy(seg, 0, c.seg, 0, 4);
			System.arraycopy(pulso, 0, c.pulso, 0, 4);
			System.arraycopy(cor, 0, c.cor, 0, 12);
			System.arraycopy(apagada, 0, c.apagada, 0, 4);
			System.arraycopy(clara, 0, c.clara, 0, 4);
			System.arraycopy(corFalha, 0, c.corFalha, 0, 3);
			System.arraycopy(tom, 0, c.tom, 0, 4);
			c.tempo = tempo;
			c.onda = onda;
			c.falha = falha;
			System.arraycopy(nucleo0, 0, c.nucleo0, 0, 4);
			System.arraycopy(nucleo1, 0, c.nucleo1, 0, 4);
			c.giro0 = giro0;
			c.giro1 = giro1;
			c.grupoNucleo0 = grupoNucleo0;
			c.grupoNucleo1 = grupoNucleo1;
			System.arraycopy(alvoNivel, 0, c.alvoNivel, 0, 4);
			System.arraycopy(alvoForca, 0, c.alvoForca, 0, 4);
			c.alvoFalha = alvoFalha;
			return c;
		}
	}

	/**
	 * Chave do estado que entra na textura assada, quantizada nos mesmos degraus de {@link #paraAssar}: nivel em
	 * quartos, forca inteira, tom e falha travada.
	 */
	public static long chaveAssada(Estado s) {
		long k = 0;
		for (int i = 0; i < 4; i++)
			k = k * 5 + Math.round(Math.max(0, Math.min(1, s.alvoNivel[i])) * 4);
		for (int i = 0; i < 4; i++)
			k = k * 3 + Math.round(Math.max(0, Math.min(2, s.alvoForca[i])));
		for (int i = 0; i < 4; i++)
			k = k * 4 + Math.max(0, Math.min(3, s.tom[i]));
		return k * 2 + (falhaAssada(s) ? 1 : 0);
	}

	/** Falha travada que entra na textura assada: so sem onda ativa e com alvo acima de meio. */
	private static boolean falhaAssada(Estado s) {
		// The same rule is used by both the key and paraAssar, so they always agree.
		return s.onda < 0F && s.alvoFalha > 0.5F;
	}

	/**
	 * Copia do estado pronta pra assar: cor do tom, nivel em quartos, forca inteira, falha travada em 0 ou 1, sem
	 * onda e com o tempo zerado.
	 */
	public static Estado paraAssar(CorpoHdDef def, Estado estado) {
		// This works on a copy, so the live state that Suave keeps smoothing is not changed.
		Estado s = estado.copia();
		// A cor vem do tom guardado no estado.
		corDoTom(def, s);
		for (int i = 0; i < 4; i++) {
			float n = Math.max(0, Math.min(1, s.alvoNivel[i]));
			// Example: alvoNivel 0.6 gives round(2.4) = 2, so nivel is 0.5.
			s.nivel[i] = Math.round(n * 4) / 4F;
			s.forca[i] = Math.round(Math.max(0, Math.min(2, s.alvoForca[i])));
		}
		s.falha = falhaAssada(estado) ? 1F : 0F;
		s.onda = -1F;
		s.tempo = 0F;
		return s;
	}

	/** Constantes do def: cor, segmentos e pulso por grupo, cores apagada/clara/falha e nucleos em UV. */
	public static void constantes(CorpoHdDef def, Estado estado) {
		// Groups beyond def.grupos are left black.
		Arrays.fill(estado.cor, 0F);
		for (int i = 0; i < Math.min(4, def.grupos.size()); i++) {
			CorpoHdDef.Grupo g = def.grupos.get(i);
			estado.cor[i * 3] = ((g.cor() >> 16) & 0xFF) / 255F;
			estado.cor[i * 3 + 1] = ((g.cor() >> 8) & 0xFF) / 255F;
			estado.cor[i * 3 + 2] = (g.cor() & 0xFF) / 255F;
			estado.seg[i] = g.segmentos();
			estado.pulso[i] = (float) g.pulso();
		}
		rgb(def.apagada, estado.apagada);
		estado.apagada[3] = (float) def.apagadaAlfa;
		rgb(def.clara, estado.clara);
		estado.clara[3] = 1F;
		estado.corFalha[0] = ((def.corFalha >> 16) & 0xFF) / 255F;
		estado.corFalha[1] = ((def.corFalha >> 8) & 0xFF) / 255F;
		estado.corFalha[2] = (def.corFalha & 0xFF) / 255F;
		Arrays.fill(estado.nucleo0, 0F);
		Arrays.fill(estado.nucleo1, 0F);
		for (int i = 0; i < Math.min(2, def.nucleos.size()); i++) {
			CorpoHdDef.Nucleo n = def.nucleos.get(i);
			// Origem da face na textura de 64; centro e raio viram UV.
			int[] t = MarcaMapa.face(n.parte(), n.face());
			if (t == null)
				continue;
			float[] dst = i == 0 ? estado.nucleo0 : estado.nucleo1;
			// Example: face origin 16 and cx 4 give (16 + 4) / 64 = 0.3125.
			dst[0] = (float) (((double) t[0] + n.cx()) / 64.0);
			dst[1] = (float) (((double) t[1] + n.cy()) / 64.0);
			dst[2] = (float) (n.raio() / 64.0);
			dst[3] = n.pas();
			if (i == 0) {
				estado.giro0 = (float) n.giro();
				estado.grupoNucleo0 = n.grupo();
			} else {
				estado.giro1 = (float) n.giro();
				estado.grupoNucleo1 = n.grupo();
			}
		}
	}

	private static void rgb(int c, float[] out) {
		out[0] = ((c >> 16) & 0xFF) / 255F;
		out[1] = ((c >> 8) & 0xFF) / 255F;
		out[2] = (c & 0xFF) / 255F;
	}

	/** Cor de cada grupo a partir do tom guardado no estado, preso a faixa de tons do grupo. */
	public static void corDoTom(CorpoHdDef def, Estado estado) {
		for (int i = 0; i < Math.min(4, def.grupos.size()); i++) {
			CorpoHdDef.Grupo g = def.grupos.get(i);
			if (g.tons() == null)
				continue;
			// The index is clamped to the group's tone range, so any tom stored in the state is
			// valid here.
			int c = g.tons()[Math.max(0, Math.min(g.tons().length - 1, estado.tom[i]))];
			estado.cor[i * 3] = ((c >> 16) & 0xFF) / 255F;
			estado.cor[i * 3 + 1] = ((c >> 8) & 0xFF) / 255F;
			estado.cor[i * 3 + 2] = (c & 0xFF) / 255F;
		}
	}

	/**
	 * Nivel e forca alvo por grupo a partir dos estados crus (ou do neutro). Devolve 1 se a falha esta ativa,
	 * senao 0.
	 */
	public static float alvos(CorpoHdDef def, int[] estadoCru, float[] nivel, float[] forca) {
		// A null estadoCru falls back to def.neutro.
		int[] est = def.estados.deCrus(estadoCru != null ? estadoCru : def.neutro, null);
		for (int i = 0; i < 4; i++) {
			nivel[i] = 0F;
			forca[i] = 0F;
		}
		for (int i = 0; i < Math.min(4, def.grupos.size()); i++) {
			CorpoHdDef.Grupo g = def.grupos.get(i);
			// A group with no state is always full, at normal force.
			if (g.estado() < 0) {
				nivel[i] = 1F;
				forca[i] = 1F;
				continue;
			}
			// max is at least 1, so a zero max never divides by zero. Example: v 3 with max 4
			// gives nivel 0.75.
			int max = Math.max(1, def.estados.defs().get(g.estado()).max());
			int v = est[g.estado()];
			nivel[i] = Math.min(1F, (float) v / max);
			// Reaching sobrecarga doubles the force. A sobrecarga of 0 or less turns this off.
			forca[i] = v <= 0 ? 0F : (g.sobrecarga() > 0 && v >= g.sobrecarga() ? 2F : 1F);
		}
		// A negative def.falha turns the failure off.
		return def.falha < 0 || est[def.falha] <= 0 ? 0F : 1F;
	}

	/**
	 * Aproxima nivel, forca, falha e cor do alvo por exponenciais e dispara a onda do pico na borda de subida.
	 */
	public static final class Suave {
		public final float[] nivel = new float[4];
		public final float[] forca = new float[4];
		public float falha;
		/**
		 * Starting at MIN_VALUE / 4 keeps relogioMs - ondaDesde from overflowing, and makes idade
		 * so large that no wave shows before the first peak.
		 */
		public long ondaDesde = Long.MIN_VALUE / 4;
		/** Ultimo instante visto; salto maior que 2s reancora direto no alvo. */
		public long visto = Long.MIN_VALUE / 4;
		/** Pico no passo anterior; a borda de 0 pra >0 dispara a onda. */
		private boolean picoAntes;
		private boolean primeiro = true;
		private final float[] alvoNivel = new float[4];
		private final float[] alvoForca = new float[4];
		private final float[] corAgora = new float[12];

		/** Um passo: alvos, cor do tom, suavizacao e onda do pico, escritos em {@code estado}. */
		public void passo(CorpoHdDef def, int[] estadoCru, boolean agora, long relogioMs, Estado estado) {
			float falhaAlvo = alvos(def, agora ? estadoCru : null, alvoNivel, alvoForca);
			boolean pico = agora && estadoCru != null && def.pico >= 0
					&& def.estados.deCrus(estadoCru, null)[def.pico] > 0;
			// Primeiro passo ou salto maior que 2s: dt negativo reancora direto no alvo.
			double dt = primeiro || relogioMs - visto > 2000 ? -1 : Math.max(0, (relogioMs - visto) / 1000D);
			// Sem sinal ativo usa o neutro.
			int[] est = def.estados.deCrus(agora && estadoCru != null ? estadoCru : def.neutro, null);
			// Cor do tom aproxima com constante de 0.25s.
			float ka = dt < 0 ? 1F : (float) (1 - Math.exp(-dt / 0.25));
			for (int i = 0; i < Math.min(4, def.grupos.size()); i++) {
				CorpoHdDef.Grupo g = def.grupos.get(i);
				if (g.tons() == null) {
					estado.tom[i] = 0;
					continue;
				}
				int t = g.tom(est);
				int cor = g.tons()[t];
				estado.tom[i] = t;
				float rr = ((cor >> 16) & 0xFF) / 255F, gg = ((cor >> 8) & 0xFF) / 255F, bb = (cor & 0xFF) / 255F;
				corAgora[i * 3] += (rr - corAgora[i * 3]) * ka;
				corAgora[i * 3 + 1] += (gg - corAgora[i * 3 + 1]) * ka;
				corAgora[i * 3 + 2] += (bb - corAgora[i * 3 + 2]) * ka;
				estado.cor[i * 3] = corAgora[i * 3];
				estado.cor[i * 3 + 1] = corAgora[i * 3 + 1];
				estado.cor[i * 3 + 2] = corAgora[i * 3 + 2];
				// Pulso por faixa; lista curta fica presa na ultima.
				if (g.pulsos() != null)
					estado.pulso[i] = (float) g.pulsos()[Math.min(g.pulsos().length - 1, t)];
			}
			if (dt < 0) {
				System.arraycopy(alvoNivel, 0, nivel, 0, 4);
				System.arraycopy(alvoForca, 0, forca, 0, 4);
				falha = falhaAlvo;
				// On reanchor picoAntes copies the current peak, so a peak already held when the
				// clock jumps does not fire a wave.
				picoAntes = pico;
			} else {
				// Aproxima do alvo por exponenciais.
				float kn = (float) (1 - Math.exp(-dt / 0.18));
				float kf = (float) (1 - Math.exp(-dt / 0.12));
				// Falha sobe rapido e desce devagar.
				float kfa = (float) (1 - Math.exp(-dt / (falhaAlvo > falha ? 0.15 : 0.4)));
				for (int i = 0; i < 4; i++) {
					nivel[i] += (alvoNivel[i] - nivel[i]) * kn;
					forca[i] += (alvoForca[i] - forca[i]) * kf;
				}
				falha += (falhaAlvo - falha) * kfa;
				// Dispara a onda na borda de subida do pico.
				if (pico && !picoAntes)
					ondaDesde = relogioMs;
				picoAntes = pico;
			}
			primeiro = false;
			visto = relogioMs;
			System.arraycopy(nivel, 0, estado.nivel, 0, 4);
			System.arraycopy(forca, 0, estado.forca, 0, 4);
			System.arraycopy(alvoNivel, 0, estado.alvoNivel, 0, 4);
			System.arraycopy(alvoForca, 0, estado.alvoForca, 0, 4);
			estado.alvoFalha = falhaAlvo;
			// A frente da onda varre 0..1.25 durante picoMs.
			long idade = relogioMs - ondaDesde;
			// Example: with picoMs 500 and idade 250, onda = 0.5 * 1.25 = 0.625. If picoMs is 0 or
			// less, there is never a wave.
			estado.onda = idade >= 0 && idade < def.picoMs ? (float) ((double) idade / def.picoMs * 1.25) : -1F;
			// Durante a onda a falha fica zerada.
			estado.falha = estado.onda >= 0F ? 0F : falha;
			// Relogio em segundos, modulo 10min.
			estado.tempo = (float) ((relogioMs % 600000L) / 1000D);
		}
	}

	/** smoothstep do GLSL. */
	static double suave(double a, double b, double x) {
		double t = Math.max(0D, Math.min(1D, (x - a) / (b - a)));
		return t * t * (3D - 2D * t);
	}

	static double fract(double x) {
		return x - Math.floor(x);
	}

	/** Hash sem seno. */
	static double acaso(double x, double y) {
		return fract(x * 0.7548776662 + y * 0.569840291);
	}

	/** Cor final de um texel com escala 1. Poe em {@code out} (RGBA). */
	public static void cor(double intensidade, double nivel, double forca, double mascara, double u, double v, double borda, Estado estado,
	        float[] out) {
		cor(intensidade, nivel, forca, mascara, u, v, borda, 1D, estado, out);
	}

	/** Cor final de um texel: tinta do grupo, brasa e nucleos compostos em over. Poe em {@code out} (RGBA). */
	public static void cor(double intensidade, double nivel, double forca, double mascara, double u, double v, double borda, double escala,
	        Estado estado, float[] out) {
		double tintaR = 0, tintaG = 0, tintaB = 0, tintaA = 0;
		double brasaR = 0, brasaG = 0, brasaB = 0, brasaA = 0;
		int g = CorpoHdCampo.grupoDe(forca * 255D);
		// Conforme a escala cresce de 1.5 a 6, a intensidade passa a seguir a mascara.
		double amorte = intensidade + (Math.min(1D, mascara * 1.3) - intensidade) * suave(1.5, 6D, escala);
		if (g >= 0 && (amorte > 0.002 || mascara > 0.002)) {
			double nv = estado.nivel[g], fz = estado.forca[g], pas = estado.seg[g];
			double cR = estado.cor[g * 3], cG = estado.cor[g * 3 + 1], cB = estado.cor[g * 3 + 2];
			double dh = nivel;
			// The level edge is soft, 1/40 wide. Example: nv 0.5 and dh 0.49 give 0.4 + 0.5 = 0.9.
			// Full falha empties the fill.
			double preenc = Math.max(0, Math.min(1, (nv - dh) * 40.0 + 0.5)) * Math.min(1, fz) * (1D - estado.falha);
			double anel = 1;
			if (pas > 0.5) {
				// Distance in dh from the nearest segment boundary. Texels closer than about 0.004
				// turn transparent, which draws the gaps between segments.
				double lat = Math.abs(fract(dh * pas + 0.5) - 0.5) / pas;
				anel = suave(0.004, 0.016, lat);
			}
			double varre = Math.exp(-Math.pow((fract(dh * 3D - estado.tempo * estado.pulso[g] * (0.6 + 0.6 * nv)) - 0.5) * 7D, 2D));
			// Only an overload (forca above 1) whitens the tint and lights the random sparks.
			double secar = Math.max(0, Math.min(1, fz - 1));
			double brilho = secar * (acaso(Math.floor(dh * 60), Math.floor(estado.tempo * 18)) > 0.86 ? 1 : 0);
			double branco = Math.min(1, 0.30 * varre + 0.55 * secar + 0.60 * brilho);
			double tR = lerp(cR, estado.clara[0], branco), tG = lerp(cG, estado.clara[1], branco), tB = lerp(cB, estado.clara[2], branco);
			double ganho = 0.80 + 0.30 * varre + 0.35 * secar;
			tintaR = lerp(estado.apagada[0], tR * ganho, preenc);
			tintaG = lerp(estado.apagada[1], tG * ganho, preenc);
			tintaB = lerp(estado.apagada[2], tB * ganho, preenc);
			tintaA = amorte * lerp(estado.apagada[3], 1, preenc) * anel;
			double flash = mascara * preenc * (0.50 + 0.25 * varre + 0.45 * secar + 0.35 * brilho);
			brasaR = tR;
			brasaG = tG;
			brasaB = tB;
			brasaA = flash;
			if (estado.onda >= 0F) {
				double onda = Math.min(1,
						Math.exp(-Math.pow((nivel - estado.onda) * 8D, 2D)) + 0.25 * Math.max(0, Math.min(1, (estado.onda - nivel) * 3D))
								* Math.max(0, 1 - estado.onda * 0.7));
				tintaR = lerp(tintaR, estado.clara[0], onda);
				tintaG = lerp(tintaG, estado.clara[1], onda);
				tintaB = lerp(tintaB, estado.clara[2], onda);
				tintaA = Math.max(tintaA, amorte * onda);
				brasaR = lerp(brasaR, estado.clara[0], onda);
				brasaG = lerp(brasaG, estado.clara[1], onda);
				brasaB = lerp(brasaB, estado.clara[2], onda);
				brasaA = Math.max(brasaA, mascara * onda * 0.9);
			}
		}
		// Varios nucleos: fica a cobertura dominante.
		double nR = 0, nG = 0, nB = 0, nA = 0;
		for (int i = 0; i < 2; i++) {
			float[] nv = i == 0 ? estado.nucleo0 : estado.nucleo1;
			if (nv[3] <= 0F || nv[2] <= 0F)
				continue;
			int gn = i == 0 ? estado.grupoNucleo0 : estado.grupoNucleo1;
			// Here nucleo writes into out as scratch space. The values are copied into nR..nA
			// before the next call overwrites them, and out is written in full at the end.
			float[] res = nucleo(u, v, borda, nv, i == 0 ? estado.giro0 : estado.giro1, gn, estado, out);
			if (res[3] > nA) {
				nR = res[0];
				nG = res[1];
				nB = res[2];
				nA = res[3];
			}
		}
		// {@code over} straight: tinta por baixo, brasa por cima, nucleo por cima de tudo.
		double camR = brasaR, camG = brasaG, camB = brasaB, camA = Math.min(1, brasaA);
		double oldA = tintaA + camA * (1 - tintaA);
		// The threshold avoids dividing by zero alpha. When nothing is covered, the brasa color
		// stands unchanged.
		if (oldA > 1e-6) {
			camR = (tintaR * tintaA + brasaR * camA * (1 - tintaA)) / oldA;
			camG = (tintaG * tintaA + brasaG * camA * (1 - tintaA)) / oldA;
			camB = (tintaB * tintaA + brasaB * camA * (1 - tintaA)) / oldA;
		}
		double outA = nA + oldA * (1 - nA);
		if (outA > 1e-6) {
			out[0] = (float) Math.min(1, (nR * nA + camR * oldA * (1 - nA)) / outA);
			out[1] = (float) Math.min(1, (nG * nA + camG * oldA * (1 - nA)) / outA);
			out[2] = (float) Math.min(1, (nB * nA + camB * oldA * (1 - nA)) / outA);
		} else {
			out[0] = 0F;
			out[1] = 0F;
			out[2] = 0F;
		}
		out[3] = (float) Math.min(1, outA);
	}

	/**
	 * Cor de um nucleo no ponto (u, v): halo, umbra, rosacea, anel, anel hexagonal e centro, compostos em camadas
	 * com a cor de fase do grupo. Poe em {@code out} (RGBA) e o devolve.
	 */
	static float[] nucleo(double u, double v, double borda, float[] nv, double giro, int grupo, Estado estado, float[] out) {
		out[0] = 0F;
		out[1] = 0F;
		out[2] = 0F;
		out[3] = 0F;
		double t = (u - nv[0]) / nv[2];
		double s = (v - nv[1]) / nv[2];
		double r = Math.sqrt(t * t + s * s);
		// Beyond 1.6 radii the result is transparent. This limit matches perto.
		if (r > 1.6)
			return out;
		// Edge width is measured in nucleus radii. The floor keeps the smoothstep edges from
		// collapsing into a division by zero.
		double aa = Math.max(borda / nv[2], 0.0001);
		// A group outside 0..3 uses a fixed default color and gain 1.
		double ganho = grupo >= 0 && grupo < 4 ? Math.min(2D, Math.max(0.35, estado.forca[grupo] + 0.35)) : 1D;
		double cR = grupo >= 0 && grupo < 4 ? estado.cor[grupo * 3] : 1D;
		double cG = grupo >= 0 && grupo < 4 ? estado.cor[grupo * 3 + 1] : 0.7;
		double cB = grupo >= 0 && grupo < 4 ? estado.cor[grupo * 3 + 2] : 0.3;
		// Com falha o nucleo pisca e puxa pra corFalha.
		double pf = estado.falha;
		// During a failure the nucleus flickers about 11 times per second between 100% and 64%.
		double pulso = pf > 0 ? 0.55 + 0.45 * (acaso(Math.floor(estado.tempo * 11), 0) > 0.35 ? 1 : 0.2) : 1D;
		double ftR = lerp(cR, estado.corFalha[0], pf), ftG = lerp(cG, estado.corFalha[1], pf), ftB = lerp(cB, estado.corFalha[2], pf);
		// Anel em hexagono.
		double axT = Math.abs(t), axS = Math.abs(s);
		// Distance to the hexagon side, using cos 30 and sin 30. Taking the max with |s| closes
		// the hexagon. The ring sits at 0.93 with a half-width of 0.065.
		double lado = axT * 0.866025 + axS * 0.5, trav = axS;
		double anel = 1 - suave(0.065 - aa, 0.065 + aa, Math.abs(Math.max(lado, trav) - 0.93));
		// Anel circular fino em r = 0.70.
		double anelD = 1 - suave(0.035 - aa, 0.035 + aa, Math.abs(r - 0.70));
		double ang = Math.atan2(s, t);
		// Giro da rosacea, parado durante a falha.
		double girado = ang - giro * estado.tempo * (1 - pf);
		// Rosacea: raios pelo angulo, contidos entre r 0.16 e 0.68.
		double ray = suave(0.30, 0.62, Math.cos(nv[3] * girado + 3.2 * r)) * suave(0.16, 0.24, r) * (1 - suave(0.60, 0.68, r));
		// Centro pequeno.
		double centro = 1 - suave(0.12 - aa, 0.12 + aa, r);
		double halo = (0.55 + 0.45 * Math.exp(-r * r * 2.2)) * (1 - suave(0.70 - aa, 0.72 + aa, r));
		// Umbra so por fora do anel.
		double umbra = r <= 0.93 ? 0 : Math.exp(-Math.pow((r - 0.93) / 0.22, 2D));
		// Camadas compostas em over, de baixo pra cima.
		double pesoTotal = ganho * pulso;
		double accR = 0, accG = 0, accB = 0, accA = 0;
		double[] pes = {halo * 0.92 * Math.min(1D, pesoTotal), umbra * 0.55 * Math.min(1D, pesoTotal),
				ray * 0.82, anelD * 0.85, anel, centro * (1 - pf * 0.6)};
		double[][] cor = {{lerp(ftR, estado.clara[0], 0.35), lerp(ftG, estado.clara[1], 0.35), lerp(ftB, estado.clara[2], 0.35)},
				{ftR, ftG, ftB},
				{ftR * 0.3, ftG * 0.3, ftB * 0.3},
				{ftR * 0.85, ftG * 0.85, ftB * 0.85},
				{lerp(ftR, estado.clara[0], 0.25 * Math.min(1D, pesoTotal)), lerp(ftG, estado.clara[1], 0.25 * Math.min(1D, pesoTotal)),
						lerp(ftB, estado.clara[2], 0.25 * Math.min(1D, pesoTotal))},
				{estado.clara[0], estado.clara[1], estado.clara[2]}};
		for (int i = 0; i < pes.length; i++) {
			double p = Math.max(0D, Math.min(1D, pes[i]));
			if (p <= 0)
				continue;
			// o >= p > 0, so the division is always defined.
			double o = p + accA * (1 - p);
			accR = (cor[i][0] * p + accR * accA * (1 - p)) / o;
			accG = (cor[i][1] * p + accG * accA * (1 - p)) / o;
			accB = (cor[i][2] * p + accB * accA * (1 - p)) / o;
			accA = o;
		}
		// Peso acima de 1 realca a cor.
		double boost = 0.85 + 0.25 * Math.min(1D, Math.max(0D, pesoTotal - 1D));
		out[0] = (float) Math.min(1, accR * boost);
		out[1] = (float) Math.min(1, accG * boost);
		out[2] = (float) Math.min(1, accB * boost);
		out[3] = (float) Math.min(1, accA * pulso);
		return out;
	}

	static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}

	/**
	 * Assa a textura do patch: {@code origem} e a pele resolvida em {@code skin x skin}; devolve
	 * {@code [texDim x texDim]} ja com o efeito composto, amostrando a origem de forma bilinear.
	 */
	public static int[] assar(int[] origem, int skin, int texDim, Estado estado) {
		int[] result = new int[texDim * texDim];
		float[] hd = new float[4];
		double[] rgba = new double[4];
		for (int y = 0; y < texDim; y++) {
			for (int x = 0; x < texDim; x++) {
				double u = (x + 0.5) / texDim;
				double v = (y + 0.5) / texDim;
				amostra(origem, skin, u, v, rgba);
				// Fora do patch e longe dos nucleos fica transparente.
				if (rgba[0] < 0.002 && rgba[3] < 0.002 && !perto(estado, u, v))
					continue;
				cor(rgba[0], rgba[1], rgba[2], rgba[3], u, v, 1D / texDim, estado, hd);
				double a = hd[3];
				if (a < 0.02)
					continue;
				// Alfa minimo no que fica aceso.
				if (a < 0.10)
					a = 0.10;
				// hd channels are already capped at 1 in cor, so each packed ARGB byte stays at
				// 255 or below.
				result[y * texDim + x] = ((int) Math.round(a * 255) << 24)
						| (Math.round(hd[0] * 255) << 16) | (Math.round(hd[1] * 255) << 8) | Math.round(hd[2] * 255);
			}
		}
		return result;
	}

	/** O ponto esta a menos de 1.6 raios de algum nucleo aceso? */
	private static boolean perto(Estado e, double u, double v) {
		for (int i = 0; i < 2; i++) {
			float[] n = i == 0 ? e.nucleo0 : e.nucleo1;
			if (n[3] <= 0F)
				continue;
			double t = (u - n[0]) / n[2], s = (v - n[1]) / n[2];
			if (t * t + s * s < 1.6 * 1.6)
				return true;
		}
		return false;
	}

	/** Amostragem bilinear com a borda presa; poe RGBA 0..1 em {@code rgba}. */
	public static void amostra(int[] origem, int skin, double u, double vv, double[] rgba) {
		// The -0.5 aligns to pixel centers. origem must hold skin * skin pixels.
		double fx = u * skin - 0.5, fy = vv * skin - 0.5;
		int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
		double tx = fx - x0, ty = fy - y0;
		rgba[0] = rgba[1] = rgba[2] = rgba[3] = 0;
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < 2; i++) {
				// Edge clamping repeats the border pixels. The four weights always sum to 1.
				int sx = Math.max(0, Math.min(skin - 1, x0 + i));
				int sy = Math.max(0, Math.min(skin - 1, y0 + j));
				int p = origem[sy * skin + sx];
				double w = (i == 0 ? 1 - tx : tx) * (j == 0 ? 1 - ty : ty);
				rgba[0] += w * ((p >> 16) & 0xFF) / 255D;
				rgba[1] += w * ((p >> 8) & 0xFF) / 255D;
				rgba[2] += w * (p & 0xFF) / 255D;
				// The unsigned shift reads alpha as 0..255 even when the top bit is set.
				rgba[3] += w * (p >>> 24) / 255D;
			}
	}
}
