package com.dragonminez.champions.divino.visual.dragao;

/**
 * Animação procedural do dragão no client: entrada/saída, rugidos espontâneos,
 * olhadas pra câmera, suavização das bandeiras (Roda, Poder, Guarda), mola do
 * olhar e paleta iridescente da vida passiva.
 */
public final class DragaoDeusAnim {

	/** Como o dragão surge na tela. */
	public enum Entrada {
		/** Sobe pela trilha durante {@code entradaMs}. */
		COMPLETA,
		/** Materializa-se no próprio lugar durante {@code materializaMs}. */
		MATERIALIZA
	}

	/** Instante (ms) em que entrou e em que começou a sair (-1 = não saiu). */
	private long nasceu = Long.MIN_VALUE;
	private long saiu = -1;

	/** Início do rugido atual (longe no passado sem estourar na subtração) e do próximo espontâneo. */
	private long rugidoEm = Long.MIN_VALUE / 4;
	private long proximoRugido;

	/** Fim da olhada pra câmera atual e início da próxima. */
	private long olharCameraAte = -1;
	private long proximoOlharCamera;

	/** Último instante de atualização – pra integrar a mola com dt real. */
	private long ultimo = -1;

	private Entrada modo = Entrada.MATERIALIZA;
	private int rugidos;
	private int olhadas;
	private int orbesAntes = -1;
	private int bandeirasAntes = -1;

	/** Direção do olhar suavizada (mola) e sua velocidade. */
	private double lx, ly, lz = -1;
	private double vx, vy, vz;

	/** Bandeiras suavizadas no tempo. */
	private double roda;
	private double poder;
	private double guarda;

	/** True durante a vida passiva – ativa a paleta iridescente. */
	private boolean passiva;
	/** Orbes suavizados no tempo. */
	private double orbesSuave = -1;
	/** Paleta atual e a anterior, com a hora em que trocou — a onda da troca dura
	 *  {@code ondaMs}. */
	private int paleta = -1;
	private int paletaAntes;
	private long ondaDesde = Long.MIN_VALUE / 4;
	private int ondaMs = 900;

	public long ultimoDesenho = Long.MIN_VALUE / 4;

	/** Semente pra variar o comportamento entre dragões. */
	private final int semente;

	public DragaoDeusAnim(int semente) {
		this.semente = semente;
	}

	public void entrar(long agora, boolean completa, DragaoDeusDef def) {
		this.nasceu = agora;
		this.saiu = -1;
		this.modo = completa ? Entrada.COMPLETA : Entrada.MATERIALIZA;
		// Na entrada completa o rugido de chegada vem perto do fim da subida.
		if (completa) {
			// The arrival roar is scheduled at 80% of entradaMs. It is a future instant, not the
			// current time.
			this.rugidoEm = agora + (long) (def.entradaMs * 0.8);
		}
		this.proximoRugido = agora + intervalo(def, rugidos);
		this.proximoOlharCamera = agora + 4000 + (long) (DragaoDeusMalha.hash(semente * 13 + 5) * 6000);
		this.ultimo = -1;
	}

	public void sair(long agora) {
		// Only the first call counts, so repeated calls don't restart the exit.
		if (this.saiu < 0) this.saiu = agora;
	}

	public boolean saindo() { return saiu >= 0; }
	public boolean entrou() { return nasceu != Long.MIN_VALUE; }
	public boolean acabou(long agora, DragaoDeusDef def) { return saiu >= 0 && agora - saiu >= def.saidaMs; }
	public Entrada modo() { return modo; }
	/** Ainda subindo pela trilha na entrada completa. */
	public boolean subindo(long agora, DragaoDeusDef def) {
		return modo == Entrada.COMPLETA && agora - nasceu < def.entradaMs;
	}

	private long intervalo(DragaoDeusDef def, int indice) {
		double v = DragaoDeusMalha.hash(semente * 31 + indice * 7 + 1);
		return def.rugidoMin + (long) ((def.rugidoMax - def.rugidoMin) * v);
	}

	/** Avança o estado fora da vida passiva. */
	public void atualizar(long agora, DragaoDeusDef def, int orbes, int bandeiras, double[] olharCabeca,
						  double camX, double camY, double camZ) {
		atualizar(agora, def, orbes, bandeiras, olharCabeca, camX, camY, camZ, false);
	}

	/** Avança o estado com base nos orbes e bandeiras atuais. {@code olharCabeca} é a
	 *  direção alvo do olhar (null = frente, -Z) e {@code camX/camY/camZ} a posição da
	 *  câmera no espaço da cabeça, usada nas olhadas pra câmera. */
	public void atualizar(long agora, DragaoDeusDef def, int orbes, int bandeiras, double[] olharCabeca,
						  double camX, double camY, double camZ, boolean passiva) {
		// Rigidez da mola do olhar.
		final double STIFF = 6.0;

		boolean primeira = ultimo < 0;
		// dt real entre frames (clamp pra evitar salto ao abrir/minimizar mundo).
		double dt = primeira ? 0 : Math.max(0, Math.min(0.1, (agora - ultimo) / 1000.0));
		ultimo = agora;

		// Paleta do iridescente: alvo pelo orbe, transição suavizada no tempo. Só com o passivo.
		this.passiva = passiva;
		ondaMs = def.ondaPaletaMs;
		// Leaving the passive life clears all palette state, so re-entering starts fresh without a
		// wave.
		if (!passiva) { orbesSuave = -1; paleta = -1; ondaDesde = Long.MIN_VALUE / 4; }
		else {
			// Exponential smoothing with rate 3.5/s is frame-rate independent. After 1 s it covers
			// about 97% of the gap.
			orbesSuave = (orbesSuave < 0 || primeira)
					? orbes
					: orbesSuave + (orbes - orbesSuave) * (1.0 - Math.exp(-3.5 * dt));
			// A paleta só troca depois que a onda anterior terminou.
			int alvo = def.paletaDe(orbes);
			// The first passive frame sets both palettes to the same value, so no transition wave
			// plays.
			if (paleta < 0) {
				paleta = alvo;
				paletaAntes = alvo;
			} else if (agora - ondaDesde >= ondaMs && alvo != paleta) {
				paletaAntes = paleta;
				paleta = alvo;
				ondaDesde = agora;
			}
		}

		// Eventos espontâneos.
		boolean intenso = saiu >= 0 || subindo(agora, def);
		// The check agora >= rugidoEm matters because a complete entry schedules the arrival roar
		// in the future. Without it, the negative difference would count as roaring right away.
		boolean rugindo = agora - rugidoEm < def.rugidoMs && agora >= rugidoEm;
		if (!intenso && !rugindo) {
			// Rugido ao chegar a 7 orbes ou ao ativar Roda/Poder.
			boolean gatilho = false;
			if (orbesAntes >= 0 && orbes >= 7 && orbesAntes < 7) gatilho = true;
			if (bandeirasAntes >= 0) {
				if (((bandeiras & 1) != 0 && (bandeirasAntes & 1) == 0) ||
						((bandeiras & 2) != 0 && (bandeirasAntes & 2) == 0)) gatilho = true;
			}
			// A trigger only starts a roar if the last one ended more than 1.5 s ago. Otherwise it
			// falls through to the scheduled spontaneous roar.
			if (gatilho && agora - rugidoEm > def.rugidoMs + 1500) {
				comecarRugido(agora, def);
			} else if (agora >= proximoRugido) {
				comecarRugido(agora, def);
			}
		}
		// While leaving or climbing, the previous values stay frozen. A 7-orb crossing or flag
		// change during that time then fires once the phase ends. The first call always records
		// them.
		if (orbesAntes < 0 || !intenso) {
			orbesAntes = orbes;
			bandeirasAntes = bandeiras;
		}

		// Suaviza as bandeiras – evita pop quando a Roda/Poder cai. Dt real também.
		double ks = primeira ? 1 : (1.0 - Math.exp(-6.0 * dt));
		double ks2 = primeira ? 1 : (1.0 - Math.exp(-4.0 * dt));
		roda += (((bandeiras & 1) != 0 ? 1 : 0) - roda) * ks;
		poder += (((bandeiras & 2) != 0 ? 1 : 0) - poder) * ks;
		guarda += (((bandeiras & 4) != 0 ? 1 : 0) - guarda) * ks2;

		// Alvo do olhar, normalizado (vetor nulo = frente).
		double ox = olharCabeca != null ? olharCabeca[0] : 0;
		double oy = olharCabeca != null ? olharCabeca[1] : 0;
		double oz = olharCabeca != null ? olharCabeca[2] : -1;
		double om = Math.sqrt(ox * ox + oy * oy + oz * oz);
		// A zero or null target falls back to looking straight ahead (-Z).
		if (om < 1e-6) { ox = 0; oy = 0; oz = -1; om = 1; }
		ox /= om; oy /= om; oz /= om;

		// Olhadas pra câmera (mais frequentes com a Roda ativa).
		if (agora >= proximoOlharCamera && !intenso && !rugindo) {
			olharCameraAte = agora + 1900;
			int ciclo = roda > 0.5 ? 5000 : 10000;
			proximoOlharCamera = agora + ciclo + (long) (DragaoDeusMalha.hash(semente * 17 + olhadas * 3) * 6000);
			olhadas++;
		}
		if (agora < olharCameraAte && !rugindo) {
			// Câmera em espaço-norm: a frente é -Z, então -vz = cos(olhar) com a frente.
			double vxC = camX - def.lado * 0.7, vyC = camY - def.alturaCabeca, vzC = camZ;
			double mC = Math.sqrt(vxC * vxC + vyC * vyC + vzC * vzC);
			// The camera must be 0.5 to 24 units away. The cosine of its angle to the forward -Z
			// direction must also be above -0.3, which rejects positions roughly behind the head.
			if (mC > 0.5 && mC < 24.0 && -vzC / mC > -0.3) {
				// The weight ramps up over the first 300 ms and down over the last 300 ms of the
				// 1900 ms glance. At 150 ms in, it is 0.5.
				double peso = Math.min(1, Math.min((olharCameraAte - agora) / 300.0, (agora - (olharCameraAte - 1900)) / 300.0));
				ox = lerp(ox, vxC / mC, peso);
				oy = lerp(oy, vyC / mC, peso);
				oz = lerp(oz, vzC / mC, peso);
			}
		}
		limitar(ox, oy, oz); // LIM[0..2] = direção alvo (limitada)
		double tx = LIM[0], ty = LIM[1], tz = LIM[2];
		if (primeira) { lx = tx; ly = ty; lz = tz; vx = vy = vz = 0; }
		else if (dt > 0) {
			// Mola de 2ª ordem amortecida, em subpassos de no máximo 16ms.
			double wn = STIFF, step = 0.016;
			// The explicit Euler step needs a small h. With dt = 0.1 the loop runs n = ceil(6.25)
			// = 7 substeps of about 0.0143 s.
			int n = (int) Math.ceil(dt / step);
			double h = dt / n;
			for (int s = 0; s < n; s++) {
				// The damping term 2·wn makes the spring critically damped, so the gaze settles
				// without overshoot.
				vx += (wn * wn * (tx - lx) - 2 * wn * vx) * h;
				vy += (wn * wn * (ty - ly) - 2 * wn * vy) * h;
				vz += (wn * wn * (tz - lz) - 2 * wn * vz) * h;
				lx += vx * h; ly += vy * h; lz += vz * h;
			}
			// Integration lets the vector drift off unit length, so it is renormalized here.
			double m = Math.sqrt(lx * lx + ly * ly + lz * lz);
			if (m > 1e-6) { lx /= m; ly /= m; lz /= m; }
		}
	}

	// dirX/dirY/dirZ da direção limitada — buffer reutilizado (sem lixo por frame).
	private final double[] LIM = new double[3];

	/** Clamp de cada eixo (≤80° horizontal, ≤45° vertical). Resultado em {@link #LIM}. */
	private void limitar(double bx, double by, double bz) {
		// Yaw is 0 straight ahead along -Z. The input may be non-unit after the glance lerp, so by
		// is clamped before asin. The rebuilt output is always unit length.
		double yaw = Math.atan2(bx, -bz);
		double pitch = Math.asin(Math.max(-1, Math.min(1, by)));
		double yaw2 = Math.max(Math.toRadians(-80), Math.min(Math.toRadians(80), yaw));
		double pitch2 = Math.max(Math.toRadians(-45), Math.min(Math.toRadians(45), pitch));
		double cp = Math.cos(pitch2);
		LIM[0] = Math.sin(yaw2) * cp;
		LIM[1] = Math.sin(pitch2);
		LIM[2] = -Math.cos(yaw2) * cp;
	}

	private void comecarRugido(long agora, DragaoDeusDef def) {
		this.rugidoEm = agora;
		this.rugidos++;
		// The next roar is measured from this roar's start. Adding rugidoMs puts the random gap
		// after the roar ends.
		long resto = def.rugidoMs + intervalo(def, this.rugidos);
		this.proximoRugido = agora + resto;
	}

	private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
	private static double suave(double a, double b, double t) { return com.dragonminez.champions.divino.visual.dragao.DragaoDeusMalha.suave(a, b, t); }
	/** Cúbica ease-in-out em [0,1]. */
	private static double ease(double t) {
		double x = Math.max(0, Math.min(1, t));
		// For example, ease(0.25) = 0.0625 and ease(0.5) = 0.5.
		return x < 0.5 ? 4 * x * x * x : 1 - Math.pow(-2 * x + 2, 3) / 2;
	}

	/** Preenche o quadro do frame com o estado atual. */
	public void preencher(long agora, DragaoDeusDef def, DragaoDeusMalha m,
						  int orbes, DragaoDeusMalha.Quadro q) {
		q.orbes = orbes;
		q.roda = roda; q.poder = poder; q.guarda = guarda;
		q.olharX = lx; q.olharY = ly; q.olharZ = lz;
		q.velX = vx; q.velY = vy; q.velZ = vz;
		q.semente = semente;
		q.cabecaNaTrilha = 0;
		q.pesoOlhar = 1;
		q.entrada = -1;
		q.materializa = 1;
		q.saida = -1;
		long e = agora - nasceu;
		if (modo == Entrada.COMPLETA && e < def.entradaMs) {
			double alpha = (double) e / def.entradaMs;
			// The climb starts at 4% of the entry and reaches the end of the trail at 82%. ease
			// clamps the values outside that span.
			double t = ease((alpha - 0.04) / 0.78);
			q.cabecaNaTrilha = -m.percursoEntrada() * (1 - t);
			q.pesoOlhar = suave(0.7, 0.96, alpha);
			q.entrada = alpha;
		} else if (modo == Entrada.MATERIALIZA && e < def.materializaMs) {
			q.materializa = Math.max(0, (double) e / def.materializaMs);
		}
		if (saiu >= 0) {
			double alpha = Math.min(1, (double) (agora - saiu) / def.saidaMs);
			q.saida = alpha;
			q.cabecaNaTrilha = Math.max(q.cabecaNaTrilha,
					m.percursoSaida() * 0.75 * alpha * alpha * (3 - 2 * alpha) * alpha);
			// Taking the minimum keeps any lower weight already set by the entry.
			q.pesoOlhar = Math.min(q.pesoOlhar, 1 - suave(0, 0.25, alpha)); // olhar solta na despedida
		}
		long r = agora - rugidoEm;
		// Tempo do rugido normalizado para 2,2s, qualquer que seja rugidoMs.
		q.rugido = (r >= 0 && r < def.rugidoMs) ? (r / 1000.0) * (2200.0 / def.rugidoMs) : -1;
		// Iridescente (vida passiva): orbes suavizados, paleta e onda. Fora dela: sem
		// onda e paleta 0.
		q.passiva = passiva;
		// Math.max turns the -1 "unset" marker into 0.
		q.orbesSuave = passiva ? Math.max(0, orbesSuave) : orbes;
		q.paleta = passiva ? Math.max(0, paleta) : 0;
		q.paletaAntes = passiva ? Math.max(0, paletaAntes) : 0;
		long do_ = agora - ondaDesde;
		// The wave runs from 0 to 1 over ondaMs, and only while the two palettes differ. Otherwise
		// it is -1.
		q.ondaPaleta = passiva && do_ >= 0 && do_ < ondaMs && q.paleta != q.paletaAntes
				? (double) do_ / ondaMs : -1;
	}

}
