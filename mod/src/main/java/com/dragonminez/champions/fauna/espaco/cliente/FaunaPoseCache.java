package com.dragonminez.champions.fauna.espaco.cliente;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * A memória de pose dos ossos por dono: guarda rotação, posição, escala e
 * ocultação de cada osso de um modelo e repõe tudo depois.
 */
final class FaunaPoseCache {
	private FaunaPoseCache() {}

	/**
	 * 3 rotation, 3 position, 3 scale and 2 hidden flags per bone.
	 */
	private static final int N = 11;       // valores guardados por osso
	/**
	 * Weak keys let an owner that is no longer referenced drop out of the map.
	 */
	private static final Map<Object, Pose> POSES = new java.util.WeakHashMap<>(); // dono → modelo, rotação, posição, escala, oculto, oculta os filhos

	private record Pose(BakedGeoModel modelo, float[] v) {}

	/** Guarda a pose atual dos ossos deste modelo para o dono. Reaproveita o
	 *  vetor anterior quando o modelo e o tamanho são os mesmos. */
	static void guardar(Object dono, BakedGeoModel modelo) {
		if (dono == null || modelo == null) return;
		List<GeoBone> ossos = ossos(modelo);
		Pose p = POSES.get(dono);
		// The array is reused only for the same model instance and bone count, otherwise indices
		// would not line up.
		float[] v = p != null && p.modelo() == modelo && p.v().length == ossos.size() * N
				? p.v() : new float[ossos.size() * N];
		for (int i = 0; i < ossos.size(); i++) {
			GeoBone b = ossos.get(i);
			int o = i * N;
			v[o] = b.getRotX(); v[o + 1] = b.getRotY(); v[o + 2] = b.getRotZ();
			v[o + 3] = b.getPosX(); v[o + 4] = b.getPosY(); v[o + 5] = b.getPosZ();
			v[o + 6] = b.getScaleX(); v[o + 7] = b.getScaleY(); v[o + 8] = b.getScaleZ();
			// Flags are stored as 1 or 0 so the whole pose fits one float array.
			v[o + 9] = b.isHidden() ? 1f : 0f;
			v[o + 10] = b.isHidingChildren() ? 1f : 0f;
		}
		POSES.put(dono, new Pose(modelo, v));
	}

	/** Repõe a pose guardada deste modelo para o dono. Devolve {@code false} se
	 *  não há pose guardada para este modelo ou se ela não casa com os ossos. */
	static boolean restaurar(Object dono, BakedGeoModel modelo) {
		Pose p = dono == null ? null : POSES.get(dono);
		// Compared by identity, so a pose is never applied to another model instance.
		if (p == null || p.modelo() != modelo) return false;
		List<GeoBone> ossos = ossos(modelo);
		float[] v = p.v();
		// A length mismatch means the bone count changed since saving; nothing is written then.
		if (v.length != ossos.size() * N) return false;
		for (int i = 0; i < ossos.size(); i++) {
			GeoBone b = ossos.get(i);
			int o = i * N;
			b.setRotX(v[o]); b.setRotY(v[o + 1]); b.setRotZ(v[o + 2]);
			b.setPosX(v[o + 3]); b.setPosY(v[o + 4]); b.setPosZ(v[o + 5]);
			b.setScaleX(v[o + 6]); b.setScaleY(v[o + 7]); b.setScaleZ(v[o + 8]);
			b.setHidden(v[o + 9] != 0f);
			b.setChildrenHidden(v[o + 10] != 0f);
		}
		return true;
	}

	static void esquecer(Object dono) { POSES.remove(dono); }

	/** Esquece as poses de todos os donos. */
	static void limpar() {
		POSES.clear();
	}

	// A ordem dos ossos de cada modelo, calculada uma vez: os ossos de topo e,
	// depois de cada um, os seus filhos.
	private static final Map<BakedGeoModel, List<GeoBone>> ORDEM = new java.util.WeakHashMap<>();

	/**
	 * guardar and restaurar both index bones through this one cached depth-first order, so slot i
	 * is always the same bone for a given model.
	 */
	private static List<GeoBone> ossos(BakedGeoModel m) {
		return ORDEM.computeIfAbsent(m, k -> {
			List<GeoBone> out = new ArrayList<>();
			for (GeoBone b : k.topLevelBones()) junta(b, out);
			return out;
		});
	}

	private static void junta(GeoBone b, List<GeoBone> out) {
		out.add(b);
		for (GeoBone f : b.getChildBones()) junta(f, out);
	}
}
