package com.dragonminez.champions.fauna.espaco;

import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Fatores de rastreio da fauna espacial por porte, lidos da se\u00e7\u00e3o {@code rede} da config:
 * cada fator \u00e9 o alcance base dividido pelo alcance do porte (1.0 quando n\u00e3o passa da base).
 */
public final class FaunaEspacoRastreio {
	private FaunaEspacoRastreio() {}

	/**
	 * These defaults equal what reler computes from the default config: 48/128 = 0.375 and 48/512
	 * = 0.09375.
	 */
	private static volatile double fatorMedia = 0.375;
	private static volatile double fatorPassivo = 0.09375;
	private static volatile double fatorGrande = 0.09375;

	static {
		// Registered on first use of the class. Server start also calls reler directly, so the
		// factors do not wait for a reload.
		FaunaEspacoConfig.aoRecarregar(FaunaEspacoRastreio::reler);
	}

	public static void reler() {
		// Base is at least 1, and a division only happens when alcance is above base, so the
		// divisor is always greater than 1.
		double base = Math.max(1.0, FaunaEspacoConfig.numero("rede", "rastreio_base", 48.0));
		fatorMedia = fator(base, FaunaEspacoConfig.numero("rede", "rastreio_media", 128.0));
		fatorPassivo = fator(base, FaunaEspacoConfig.numero("rede", "rastreio_passivo", 512.0));
		fatorGrande = fator(base, FaunaEspacoConfig.numero("rede", "rastreio_grande", 512.0));
	}

	private static double fator(double base, double alcance) {
		// Never above 1.0: a range at or below base, including zero or negative values, leaves
		// deltas unscaled.
		return alcance <= base ? 1.0 : base / alcance;
	}

	/**
	 * Escala o delta pelo fator do porte da esp\u00e9cie. Com a chave desligada, ou fora da fauna,
	 * o delta volta intacto.
	 */
	public static Vec3 delta(Entity corpo, Vec3 delta) {
		if (!FaunaEspacoChave.ligada() || corpo == null || delta == null) return delta;
		EspecieDef d = FaunaEspacoEntidades.especie(corpo.m_6095_());
		if (d == null) return delta;
		double f = switch (d.porte()) {
			case MEDIA -> fatorMedia;
			case PASSIVO -> fatorPassivo;
			case GRANDE -> fatorGrande;
			// A porte outside the three listed keeps the delta unscaled.
			default -> 1.0;
		};
		// Returns the same instance when there is nothing to scale.
		return f >= 1.0 ? delta : delta.m_82490_(f);
	}
}
