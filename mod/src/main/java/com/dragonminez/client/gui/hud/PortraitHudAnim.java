package com.dragonminez.client.gui.hud;

/**
 * Estado de animação do retrato do HUD.
 * Tudo avança pelo tempo de relógio passado a cada chamada; aqui ficam só os instantes dos
 * eventos e os temas "de ⇄ para".
 */
public final class PortraitHudAnim {
	/** Duração do splash, em segundos. */
	public static final double INTRO = 0.75;
	/**
	 * current, flash, battlePower, bpFlash, kiGlow and battlePowerText use literal values equal to
	 * these constants, not the constants themselves.
	 */
	public static final double CROSS = 0.35;
	public static final double FLASH = 0.6;
	public static final double BP_ROLL = 0.6;
	public static final double BP_GLOW = 1.1;
	public static final double PIP = 0.5;
	public static final double BP_TAU = 0.28;
	public static final double BP_HOLD = 0.45;
	public static final double BP_SNAP = 0.0005;
	public static final double BP_TEXT_HZ = 8.0;
	public static final double GLOW_DOWN = 0.3;
	public static final float GLOW_UP = 0.7F;
	private double opened = Double.NaN;
	/**
	 * A far-past instant, so the crossfade counts as finished and flash() returns -1.
	 */
	private double changed = -1e9;
	private double bpAt = -1e9;
	private double pipAt = -1e9;
	private PortraitHudTheme from;
	private PortraitHudTheme to;

	/**
	 * Progresso do splash em [0,1]; vale 1 antes do primeiro {@link #reset}.
	 */
	public float intro(double now) {
		return Double.isNaN(opened) ? 1f : (float) Math.max(0, Math.min(1, (now - opened) / INTRO));
	}

	/**
	 * Registra a troca de forma/estado e devolve o tema a pintar neste frame, cruzando as
	 * cores do tema anterior para o novo.
	 */
	public PortraitHudTheme theme(PortraitHudTheme to, double changed) {
		if (this.to == null) { this.to = to; this.from = to; return to; } // primeira vez: sem rolagem
		if (!this.to.key().equals(to.key())) {
			// Starting from the blended colors means a switch during a crossfade continues from
			// what was on screen, with no jump.
			this.from = current(changed);
			this.changed = changed;
		}
		this.to = to;
		return current(changed);
	}

	private PortraitHudTheme current(double now) {
		float t = (float) ((now - changed) / 0.35);                       // 0,35 s, Smoothstep
		if (t >= 1) return to;
		t = t * t * (3 - 2 * t);
		return PortraitHudTheme.lerp(from, to, t);
	}

	/** Progresso do flash de transformação (0→1). {@code <0} quando não há flash. */
	public float flash(double now) {
		double t = (now - changed) / 0.6;                                 // 0,6 s, linear
		// Returns -1 outside the open interval (0, 1), so the flash shows only during the 0.6 s
		// after a change.
		return t <= 0 || t >= 1 ? -1 : (float) t;
	}

	/**
	 * Poder exibido, alvo e instante do último frame: o número persegue o alvo em vez de
	 * trocar de uma vez.
	 */
	private double bpFrom = Double.NaN, bpTo = Double.NaN, bpLast = Double.NaN;
	private double bpBelow = Double.NaN;
	private double bpTextAt = -1e9;
	private float glow;
	private boolean bpUp;

	/** Valor a pintar naquele instante; cada chamada é um frame com seu próprio {@code now}. */
	public double battlePower(double target, double now) {
		// A non-finite target clears the state and passes through unchanged. The next finite value
		// then snaps without animation.
		if (Double.isNaN(target) || Double.isInfinite(target)) {
			bpTo = bpFrom = bpLast = Double.NaN;
			return target;
		}
		if (Double.isNaN(bpTo) || Double.isNaN(bpLast)) {
			bpTo = bpFrom = target;
			bpLast = now;
			bpBelow = Double.NaN;
			return target;
		}
		double dt = Math.max(0, Math.min(0.25, now - bpLast)); // recomeço/lag não pode saltar a mola
		bpLast = now;
		double shown = bpFrom;
		if (target >= shown) {
			bpBelow = Double.NaN;
			// Subidas menores que 0,05% não disparam o clarão.
			if (target > shown * 1.0005 + 1e-9) { bpAt = now; bpUp = true; }
			shown = follow(shown, target, dt, 0.28);
		} else {
			// Records when the drop began. Any frame at or above the shown value clears it,
			// restarting the 0.45 s wait.
			if (Double.isNaN(bpBelow)) bpBelow = now;
			// Queda breve não mexe no número; só uma queda que dura 0,45 s é seguida.
			if (now - bpBelow >= 0.45) {
				bpAt = now;
				bpUp = false;
				shown = follow(shown, target, dt, 0.28);
			}
		}
		bpFrom = shown;
		bpTo = target;
		return shown;
	}

	/**
	 * Aproxima o valor exibido do alvo com decaimento exponencial independente do FPS; com
	 * ambos positivos, interpola em escala logarítmica. Perto o bastante do alvo, encaixa nele,
	 * e nunca passa dele.
	 */
	static double follow(double shown, double target, double dt, double relaxation) {
		// With dt equal to relaxation (0.28 s), fraction is 1 - e^-1, about 0.63. Going from 100
		// toward 10000 in log scale, this gives 100^1.63, about 1,830.
		double fraction = 1 - Math.exp(-dt / relaxation);
		double next;
		if (shown > 0 && target > 0) {
			double a = Math.log(shown), b = Math.log(target), t = a + (b - a) * fraction;
			next = Math.exp(t);
		} else next = shown + (target - shown) * fraction;
		// Snaps within 0.05% of the target, so the approach ends instead of creeping forever.
		if (Math.abs(target - next) <= Math.abs(target) * 5e-4) next = target;
		// The result is clamped between shown and target, so it never moves backward or
		// overshoots.
		return target >= shown ? Math.min(target, Math.max(shown, next))
				: Math.max(target, Math.min(shown, next));
	}

	/** Intensidade do clarão do poder (1,1 s), de 1 a 0. */
	public float bpFlash(double now) {
		double t = (now - bpAt) / 1.1;
		// Quadratic falloff: about 0.75 at the halfway point.
		return t < 0 || t >= 1 ? 0 : (float) (1 - t * t);
	}

	public boolean bpUp() { return bpUp; }

	/** Último texto do poder entregue. */
	private String bpText;

	/**
	 * Texto do poder a mostrar. Com {@code reduced}, troca no máximo 8 vezes por segundo.
	 */
	public String battlePowerText(String live, boolean reduced, double now) {
		if (live == null) return bpText = null;
		// now < bpTextAt accepts a clock that went backwards, instead of freezing the text.
		if (bpText == null || !reduced || now - bpTextAt >= 0.125 || now < bpTextAt) {
			bpText = live;
			bpTextAt = now;
		}
		return bpText;
	}

	/** Instante do último frame do brilho de Ki. */
	private double glowAt = Double.NaN;

	public float kiGlow(boolean full, float ki, double now) {
		float current = Float.isFinite(ki) ? Math.max(0, Math.min(1, ki)) : 0; // leitura ruim é vazia, não cheia
		// Below 30% Ki there is no glow. Otherwise the target is 45% of Ki, for example 0.6 gives
		// 0.27. A full reading goes to 1.
		float target = full ? 1f : current > 0.3f ? 0.45f * current : 0;
		double dt = Double.isNaN(glowAt) ? 0 : Math.max(0, Math.min(0.25, now - glowAt));
		glowAt = now;
		// Sobe a 0,7 por segundo; desce com decaimento exponencial de 0,3 s.
		if (glow < target) glow = Math.min(target, glow + (float) dt * 0.7f);
		else glow = target + (glow - target) * (float) Math.exp(-dt / 0.30);
		return glow;
	}

	private int pips = -1;

	/**
	 * Pulso (1→0 em 0,5 s) quando a contagem de pips cresce; perder pips não pulsa.
	 *
	 * @param fraction fração de passiva em [0,1], negativa se não houver
	 * @param now      instante em segundos
	 */
	public float passivePulse(float fraction, double now) {
		// The small 0.001 nudge keeps float rounding just below a whole pip from dropping that
		// pip. The count is capped at 5, and no passive maps to -1.
		int filled = fraction < 0 ? -1 : Math.min(5, (int) Math.floor(Math.max(0, Math.min(1, fraction)) * 5 + 0.001f));
		// pips < 0 means there was no earlier reading, so the first sample never pulses.
		if (pips >= 0 && filled > pips) pipAt = now;
		pips = filled;
		double t = (now - pipAt) / 0.5;
		return t < 0 || t >= 1 ? 0 : (float) (1 - t);
	}

	/**
	 * Fração de passiva por raça a partir dos contadores brutos; {@code -1} quando a raça não
	 * tem passiva ou faltam dados.
	 */
	public static float passive(String race, int[] raw) {
		if (race == null || raw == null) return -1f;
		return switch (race) {
			case "saiyan" -> frac(raw, 1, 9);
			case "grays" -> frac(raw, 0, 5);
			case "sphinxian" -> frac(raw, 1, 5);
			case "namekian" -> frac(raw, 0, 7);
			case "frostdemon" -> frac(raw, 0, 4);
			case "demon" -> frac(raw, 0, 3);
			case "majin" -> frac(raw, 0, 5);
			case "bioandroid" -> sum(raw, 3, 9);
			case "android" -> sum(raw, 3, 12);
			// Each of the low six bits of raw[0] is one sixth.
			case "human" -> raw.length > 0 ? Math.min(1, Integer.bitCount(raw[0] & 0b111111) / 6f) : -1f;
			default -> -1f;
		};
	}

	private static float frac(int[] v, int i, int max) {
		return i < v.length ? Math.max(0, Math.min(1, v[i] / (float) max)) : -1f;
	}

	private static float sum(int[] v, int from, int max) {
		// Adds the first `from` entries, counting negatives as 0. It needs at least that many
		// entries.
		if (v.length < from) return -1f;
		int sum = 0;
		for (int i = 0; i < from; i++) sum += Math.max(0, v[i]);
		return Math.max(0, Math.min(1, sum / (float) max));
	}

	public void reset(double now) {
		this.opened = now;
		this.to = null;
		this.from = null;
		this.changed = -1e9;
		this.bpTo = Double.NaN;
		this.bpFrom = Double.NaN;
		this.pipAt = -1e9;
		this.bpAt = -1e9;
		this.pips = -1;
		this.glowAt = Double.NaN;
		this.bpBelow = Double.NaN;

		this.bpLast = Double.NaN;
		this.bpText = null;
		this.bpTextAt = -1e9;
		this.glow = 0;
	}
}
