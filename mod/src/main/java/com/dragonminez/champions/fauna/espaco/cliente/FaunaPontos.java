/*
 * Hides the bones of a body's unlit points around a model render, adjusts species-specific bones
 * (the "raio" bone of vidraceiro, the "casco" shell of ermitao) and draws pulsing halos at lit
 * points. Bit i of an int marks point i as lit. For the entity, FORCADOS can override that int.
 * apagar must be paired with devolver, passing the same guarda array and the count apagar
 * returned, so each hidden bone gets its saved flags back.
 */
package com.dragonminez.champions.fauna.espaco.cliente;

import com.dragonminez.champions.fauna.espaco.entidade.CorpoDef;
import com.dragonminez.champions.fauna.espaco.entidade.Corpos;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.Orientacao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * O auxiliar dos <b>pontos</b> da fauna: esconde os ossos dos pontos apagados
 * pelos bits do momento, ajusta ossos próprios de algumas espécies e desenha
 * halos pulsantes nos pontos acesos.
 */
final class FaunaPontos {
	private FaunaPontos() {}

	/**
	 * Per-entity override of the lit bits, keyed by the entity's m_19879_ value; when present it
	 * replaces pontosAcesos.
	 */
	static final Map<Integer, Integer> FORCADOS = new HashMap<>();
	static final int ERMITAO_SEM_CASA = 2;

	static boolean aceso(int bits, int i) {
		// Only indices 0 to 30 are checked, so the shift never reaches the sign bit; later points
		// always count as off. Example: bits 5 (binary 101) lights points 0 and 2.
		return i >= 0 && i < 31 && (bits & (1 << i)) != 0;
	}

	static CorpoDef corpoDe(Object obj) {
		try {
			if (obj instanceof FaunaEspacoEntity e) return e.corpo();
			if (obj instanceof FaunaCorpos.Corpo c && c.pontos >= 0) return Corpos.de(c.especie);
			return null;
		} catch (RuntimeException | LinkageError e) {
			return null;
		}
	}

	static int bitsDe(Object obj) {
		if (obj instanceof FaunaEspacoEntity e) {
			Integer forcado = FORCADOS.get(e.m_19879_());
			return forcado != null ? forcado : e.pontosAcesos();
		}
		if (obj instanceof FaunaCorpos.Corpo c) return c.pontos;
		return -1;
	}

	static float pulso(long ms, int i) {
		// 1.2 cycles per second, with each point offset by 1.7 radians so they don't pulse
		// together; the result stays in [0.62, 1.0].
		double t = (ms / 1000.0) * 1.2 * Math.PI * 2.0 + i * 1.7;
		return (float) (0.81 + 0.19 * Math.sin(t));
	}

	static int apagar(Object animatable, BakedGeoModel modelo, Object[] guarda) {
		if (modelo == null) return 0;
		CorpoDef corpo = corpoDe(animatable);
		if (corpo == null || corpo.pontos().isEmpty()) return 0;
		int bits = bitsDe(animatable);
		if (bits < 0) return 0;
		int n = 0;
		List<CorpoDef.Ponto> pts = corpo.pontos();
		// guarda holds three slots per hidden bone, so a 9-slot array hides at most 3 bones.
		for (int i = 0; i < pts.size() && n * 3 + 2 < guarda.length; i++) {
			if (aceso(bits, i)) continue;
			GeoBone b = modelo.getBone(pts.get(i).osso()).orElse(null);
			if (b == null) continue;
			guarda[n * 3] = b;
			guarda[n * 3 + 1] = b.isHidden();
			guarda[n * 3 + 2] = b.isHidingChildren();
			b.setHidden(true);
			n++;
		}
		return n;
	}

	static void devolver(Object[] guarda, int n) {
		for (int i = 0; i < n; i++) {
			GeoBone b = (GeoBone) guarda[i * 3];
			b.setHidden((Boolean) guarda[i * 3 + 1]);
			b.setChildrenHidden((Boolean) guarda[i * 3 + 2]);
			// Clears the slot so the array does not keep the bone referenced.
			guarda[i * 3] = null; // não prende o osso
		}
	}

	static void ajustarModelo(Object animatable, BakedGeoModel modelo) {
		if (modelo == null) return;
		String esp = animatable instanceof FaunaEspacoEntity e ? e.especie()
				: animatable instanceof FaunaCorpos.Corpo c ? c.especie : null;
		if ("vidraceiro".equals(esp)) {
			modelo.getBone("raio").ifPresent(b -> {
				if (!b.isHidden()) b.setHidden(true);
			});
			// Vidraceiro returns early and never reaches the ermitao shell check.
			return;
		}
		casco(animatable, modelo);
	}

	static void casco(Object animatable, BakedGeoModel modelo) {
		if (modelo == null) return;
		boolean semCasa;
		if (animatable instanceof FaunaEspacoEntity e) {
			if (!"ermitao".equals(e.especie())) return;
			semCasa = e.estado() == ERMITAO_SEM_CASA;
		} else if (animatable instanceof FaunaCorpos.Corpo c) {
			if (!"ermitao".equals(c.especie)) return;
			semCasa = c.estado == ERMITAO_SEM_CASA;
		} else return;
		modelo.getBone("casco").ifPresent(b -> {
			if (b.isHidden() != semCasa) b.setHidden(semCasa);
		});
	}

	static void halos(Object obj, double[] centro, float yawCorpo, float pitch,
					  float escala, float[] cor, long ms) {
		if (obj instanceof FaunaEspacoEntity e && !e.m_6084_()) return;
		CorpoDef corpo = corpoDe(obj);
		if (corpo == null || corpo.pontos().isEmpty()) return;
		int bits = bitsDe(obj);
		// Zero means no lit points, and a negative value means unknown, so nothing is drawn in
		// either case.
		if (bits <= 0) return;
		List<CorpoDef.Ponto> pts = corpo.pontos();
		for (int i = 0; i < pts.size(); i++) {
			if (!aceso(bits, i)) continue;
			CorpoDef.Ponto p = pts.get(i);
			double[] w = Orientacao
					.paraMundo(p.x() * escala, p.y() * escala, p.z() * escala, yawCorpo, pitch);
			FaunaRegrasFx.halo(centro[0] + w[0], centro[1] + w[1], centro[2] + w[2],
					cor, p.tamanho() * escala, pulso(ms, i));
		}
	}

	static float[] rgb(int argb) {
		// Alpha is dropped. Example: 0xFF8000 becomes about [1.0, 0.502, 0.0].
		return new float[]{((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f};
	}
}
