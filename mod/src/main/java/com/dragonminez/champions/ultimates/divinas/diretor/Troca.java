package com.dragonminez.champions.ultimates.divinas.diretor;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * A troca entre planos: a forma como uma câmera passa para a outra ao longo de alguns ticks.
 *
 * <p>Cada modo é uma função de <b>cobertura</b> ({@link #cobre}): o quanto do mundo novo já cobre um
 * ponto, de 0 a 1, dado o progresso da troca e o {@link #eixo} dela. A troca pode levar ainda uma
 * {@link #borda} colorida e uma {@link Curva} de progresso.</p>
 *
 * <p>{@link #calma} devolve a versão neutra da mesma troca: sempre uma fusão curta.</p>
 */
public final class Troca {

	/** Teto de duração de uma troca, em ticks. */
	public static final int MAX_TICKS = 60;

	/** Duração da fusão que substitui o corte seco em {@link #calma}. */
	static final int FUSAO_DO_CORTE = 4;

	/** Teto da fusão que substitui os outros modos em {@link #calma}. */
	static final int FUSAO_REDUZIDA = 8;

	public enum Modo {
		/** corte seco - nada no meio, o plano novo entra por inteiro */
		CORTE,
		/** fusão - o plano velho dissolve no novo */
		FUSAO,
		/** cortina - o quadro divide ao meio e as metades abrem */
		CORTINA,
		/** limpador - uma borda varre a tela e apaga o mundo antigo */
		VARRE,
		/** íris - o mundo novo abre a partir do eixo da troca */
		IRIS
	}

	final Modo modo;
	final int ticks;
	final Vec3 eixo;
	/**
	 * Not final: com sets it after construction and returns the same instance, and every call in
	 * this class applies it only to a freshly built Troca.
	 */
	private Ponto centro;
	final Curva curva;
	final double borda;
	final int corBorda;

	private Troca(final Modo modo, final int ticks, final Vec3 eixo, final Curva curva, final double borda, final int corBorda) {
		this.modo = modo;
		// CORTE always gets 0 ticks. Every other mode is clamped to 1..MAX_TICKS, so 0 or -5
		// becomes 1 and 200 becomes 60.
		this.ticks = modo == Modo.CORTE ? 0 : Math.max(1, Math.min(MAX_TICKS, ticks));
		this.eixo = eixo;
		this.curva = curva;
		this.borda = borda;
		this.corBorda = corBorda;
	}

	/** Corte seco: a troca acontece entre um tick e o outro, como num corte de edição. */
	public static Troca corte() {
		// The axis is never read for CORTE or FUSAO, because their coverage ignores it.
		return new Troca(Modo.CORTE, 0, new Vec3(1, 0, 0), Curva.LINEAR, 0, 0);
	}

	/** Fusão: o plano velho dissolve no novo ao longo de {@code ticks}. */
	public static Troca fusao(final int ticks) {
		return new Troca(Modo.FUSAO, ticks, new Vec3(1, 0, 0), Curva.SUAVE, 0, 0);
	}

	/** Cortina: o quadro divide ao longo do ângulo dado e as metades abrem. */
	public static Troca cortina(final int ticks, final double angulo) {
		// The axis is the given angle turned by 90 degrees, at zero elevation.
		return new Troca(Modo.CORTINA, ticks, direcao(angulo + 90, 0), Curva.SUAVE, 0, 0);
	}

	/** Limpador: uma borda atravessa a tela na direção dada e o plano novo a segue. */
	public static Troca varre(final int ticks, final double azimute, final double elevacao) {
		return new Troca(Modo.VARRE, ticks, direcao(azimute, elevacao), Curva.SUAVE, 0, 0);
	}

	/** Íris: o mundo novo aparece num círculo que cresce a partir da direção dada. */
	public static Troca iris(final int ticks, final double azimute, final double elevacao) {
		return new Troca(Modo.IRIS, ticks, direcao(azimute, elevacao), Curva.SUAVE, 0, 0);
	}

	/** Íris que nasce no ponto dado. */
	public static Troca iris(final int ticks, final Ponto em) {
		return iris(ticks, 0, 0).com(Objects.requireNonNull(em));
	}

	Ponto centro() {
		return this.centro;
	}

	private Troca com(final Ponto centro) {
		this.centro = centro;
		return this;
	}

	/** Uma banda colorida na borda da troca; {@code largura} em graus, limitada a 0..12. */
	public Troca borda(final int cor, final double largura) {
		// The width is stored in radians, so 12 degrees is about 0.209. The colour keeps only its
		// low 24 bits, which drops any alpha byte.
		return new Troca(this.modo, this.ticks, this.eixo, this.curva, Math.toRadians(Roteiro.lim(largura, 0, 12)), cor & 0xFFFFFF).com(this.centro);
	}

	/** A mesma troca com outra curva de progresso; {@code null} vira {@link Curva#SUAVE}. */
	public Troca curva(final Curva curva) {
		return new Troca(this.modo, this.ticks, this.eixo, curva == null ? Curva.SUAVE : curva, this.borda, this.corBorda)
				.com(this.centro);
	}

	public Modo modo() {
		return this.modo;
	}

	public int ticks() {
		return this.ticks;
	}

	/**
	 * A versão neutra desta troca: corte seco vira uma fusão de {@link #FUSAO_DO_CORTE} ticks, fusão
	 * fica como está, e os outros modos viram fusão de no máximo {@link #FUSAO_REDUZIDA} ticks.
	 */
	Troca calma() {
		if (this.modo == Modo.CORTE) {
			return fusao(FUSAO_DO_CORTE);
		}

		// FUSAO returns this same instance. Other modes shrink to at most 8 ticks, so an IRIS of
		// 30 becomes a fusion of 8 and one of 5 stays at 5.
		return this.modo == Modo.FUSAO ? this : fusao(Math.min(FUSAO_REDUZIDA, this.ticks));
	}

	/** Direção a partir de ângulo horizontal e elevação, em graus. */
	public static Vec3 direcao(final double azimute, final double elevacao) {
		final double azi = Math.toRadians(azimute);
		final double ele = Math.toRadians(Roteiro.lim(elevacao, -90, 90));
		final double horiz = Math.cos(ele);

		// Unit length: azimuth 0 with elevation 0 gives (1, 0, 0), and elevation 90 gives (0, 1,
		// 0). Only elevation is clamped; azimuth wraps through the trig functions.
		return new Vec3(Math.cos(azi) * horiz, Math.sin(ele), Math.sin(azi) * horiz);
	}

	/**
	 * Cobertura do mundo novo sobre a direção {@code deQuem} no progresso {@code p} (0 a 1), medida
	 * contra o {@code eixo} da troca.
	 */
	public static double cobre(final Modo modo, final Vec3 deQuem, final double p, final Vec3 eixo) {
		// At or past either end the answer is 0 or 1 for every mode, and the axis is not
		// consulted.
		if (p <= 0) {
			return 0;
		}

		if (p >= 1) {
			return 1;
		}

		final double d = eixo.m_82526_(deQuem);

		// The 1.02 and 2.04 factors carry each threshold slightly past ±1. VARRE's runs from -1.02
		// at p=0, through 0 at p=0.5, to 1.02 at p=1, so a d within -1..1 is covered before p
		// reaches 1.
		return switch (modo) {
			// o mundo novo entra por inteiro
			case CORTE -> 1;
			// dissolve uniforme
			case FUSAO -> p;
			// a faixa em torno do divisor abre para os dois lados
			case CORTINA -> Math.abs(d) < p * 1.02 ? 1.0 : 0.0;
			// a borda avança do lado oposto ao eixo
			case VARRE -> d < p * 2.04 - 1.02 ? 1.0 : 0.0;
			// o círculo nasce no eixo e cresce
			case IRIS -> d > 1.02 - p * 2.04 ? 1.0 : 0.0;
		};
	}
}
