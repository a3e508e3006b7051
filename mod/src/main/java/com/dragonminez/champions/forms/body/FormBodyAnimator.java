/*
 * Writes the active form's pose, proportions, tail sway and horn scale onto GeckoLib bones each
 * frame, going through FormBoneMemory. Each entity has a Troca, stored in a weak-keyed map. A
 * Troca blends from the pose seen at the moment of a switch to the new entry over TICKS_TROCA
 * ticks, using smoothstep easing. Only world drawing uses these blends, while GUI drawing uses a
 * fixed Troca. limpar drops every Troca when the table is replaced.
 */
package com.dragonminez.champions.forms.body;

import com.dragonminez.champions.forms.DemonHeadStyle;
import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

public final class FormBodyAnimator {

	static final float GRAU = (float) Math.PI / 180f;

	static final float TICKS_TROCA = 5f;

	private FormBodyAnimator() {
	}

	/**
	 * These scratch buffers are shared by every call and overwritten on each one, which assumes
	 * the calls are not concurrent.
	 */
	private static final float[] POSE = new float[6];

	private static final float[] CAUDA_DE = new float[3];

	private static final float[] CAUDA_PARA = new float[3];

	public static void aplicar(Entity entidade, AnimationProcessor<?> proc, float parcial, boolean cadaver, boolean cena) {
		if (entidade == null || proc == null) return;

		FormBodyTable t = ChampionsFormBodies.tabela();
		if (t.total() == 0) return;

		FormBoneMemory.comecarQuadro();

		com.dragonminez.common.stats.character.Character c = ChampionsFormBodies.personagem(entidade);
		FormBodyTable.Entrada e = c == null ? null : ChampionsFormBodies.ativa(c);
		// In a scene or for a corpse the target is null, so bones blend back to neutral. The horn
		// scale below still uses e.
		FormBodyTable.Entrada alvo = cena || cadaver ? null : e;

		// This clock is counted in ticks, including the partial tick, and it drives both the blend
		// weight and the tail sway.
		float relogio = entidade.f_19797_ + parcial;

		Troca tr = desenhoDoMundo() ? troca(entidade, alvo, relogio) : Troca.fixa(alvo);
		float k = tr.peso(relogio);

		for (String nome : t.ossosDePose()) {
			CoreGeoBone b = proc.getBone(nome);
			if (b == null) continue;
			float[] p = tr.pose(nome, k, POSE);
			// Pose values are stored in degrees; GRAU converts them to radians.
			FormBoneMemory.rotacao(b, p[0] * GRAU, p[1] * GRAU, p[2] * GRAU);
			FormBoneMemory.escala(b, p[3], p[4], p[5]);
		}

		// A corpse's tail uses clock 0, so its sway stays fixed.
		float relogioCauda = cadaver ? 0f : relogio;
		// Bones tail1 to tail5 are handled, and segment s reads rotX[s-1].
		for (int s = 1; s <= 5; s++) {
			CoreGeoBone b = proc.getBone("tail" + s);
			if (b == null) continue;
			FormBoneMemory.rotacaoMisturada(b, caudaAbsoluta(tr.caudaDe, s, relogioCauda, CAUDA_DE), caudaAbsoluta(tr.caudaPara, s, relogioCauda, CAUDA_PARA), k);
		}

		// The horn scale is set directly on the bone and does not go through FormBoneMemory.
		if (e != null && e.temEscalaChifre()) {
			for (String nome : DemonHeadStyle.HORNS) {
				CoreGeoBone b = proc.getBone(nome);
				if (b != null) b.setScaleY(e.escalaChifre());
			}
		}
	}

	public static void antesDoAditivo() {
		FormBoneMemory.antesDoAditivo();
	}

	public static void fimDoQuadro() {
		FormBoneMemory.fimDoQuadro();
	}

	public static void limpar() {
		TROCAS.clear();
	}

	/**
	 * x comes from the tail's table and is NaN when the table is shorter than s. y is a sine sway
	 * with a phase offset of 0.55 per segment, so the segments wave in turn. At clock 0 and s=1, y
	 * is sin(-0.55)·0.10·balanco, about -0.052·balanco.
	 */
	static float[] rotacaoCauda(FormBodyTable.Cauda cauda, int s, float relogio) {
		float[] v = cauda.rotX();
		float x = s - 1 < v.length ? v[s - 1] : Float.NaN;
		float y = (float) Math.sin(relogio * 0.065f - s * 0.55f) * 0.10f * cauda.balanco();
		return new float[] { x, y };
	}

	/**
	 * Fills all three axes with NaN when there is no tail; z is always NaN.
	 */
	private static float[] caudaAbsoluta(FormBodyTable.Cauda cauda, int s, float relogio, float[] out) {
		if (cauda == null) {
			out[0] = out[1] = out[2] = Float.NaN;
			return out;
		}
		float[] r = rotacaoCauda(cauda, s, relogio);
		out[0] = r[0];
		out[1] = r[1];
		out[2] = Float.NaN;
		return out;
	}

	/**
	 * Any failure while reading the matrix counts as world drawing.
	 */
	private static boolean desenhoDoMundo() {
		try {
			// A perspective projection (m33 near 0) means the world is being drawn rather than a GUI.
			return Math.abs(RenderSystem.getProjectionMatrix().m33()) < 0.5f;
		} catch (RuntimeException | LinkageError erro) {
			return true;
		}
	}

	private static final Map<Object, Troca> TROCAS = new MapMaker().weakKeys().makeMap();

	/**
	 * The first time a body is seen, its Troca is fixed on the target with no blend. Later, an
	 * entry that is a different object (compared by reference) starts a new blend.
	 */
	static Troca troca(Object corpo, FormBodyTable.Entrada alvo, float relogio) {
		Troca tr = TROCAS.get(corpo);
		if (tr == null) {
			TROCAS.put(corpo, tr = Troca.fixa(alvo));
			return tr;
		}
		if (tr.alvo != alvo) tr.mudar(alvo, relogio);
		return tr;
	}

	static final class Troca {
		FormBodyTable.Entrada alvo;
		/**
		 * An infinitely old start makes peso return 1 at once.
		 */
		float inicio = Float.NEGATIVE_INFINITY;
		Map<String, float[]> de = Map.of();
		FormBodyTable.Cauda caudaDe, caudaPara;

		static Troca fixa(FormBodyTable.Entrada alvo) {
			Troca tr = new Troca();
			tr.alvo = alvo;
			tr.caudaDe = tr.caudaPara = alvo == null ? null : alvo.cauda();
			return tr;
		}

		/**
		 * u is the elapsed time over 5 ticks. A u of 1 or more, or NaN, gives 1, and so does u
		 * below -1, a large backward jump of the clock. A u from -1 to 0 gives 0. For example, 1
		 * tick gives u 0.2 and a weight of 0.04·2.6 = 0.104.
		 */
		float peso(float relogio) {
			float u = (relogio - inicio) / TICKS_TROCA;
			if (!(u < 1f) || u < -1f) return 1f;
			if (u <= 0f) return 0f;
			return u * u * (3f - 2f * u);
		}

		/**
		 * Fills six values: rotation x, y, z in degrees, then scale x, y, z. A bone missing from
		 * either side uses rotation 0 and scale 1.
		 */
		float[] pose(String osso, float k, float[] out) {
			float[] a = de.get(osso);
			float[] r = alvo == null ? null : alvo.postura().get(osso);
			float[] s = alvo == null ? null : alvo.proporcao().get(osso);
			for (int i = 0; i < 3; i++) {
				out[i] = mistura(a == null ? 0f : a[i], r == null ? 0f : r[i], k);
				out[3 + i] = mistura(a == null ? 1f : a[3 + i], s == null ? 1f : s[i], k);
			}
			return out;
		}

		/**
		 * Snapshots the current blended pose of every bone involved into de, so a switch during a
		 * blend continues from what is shown and does not jump. The tail cannot blend partway, so
		 * once the blend is half done the old target's tail becomes the new start.
		 */
		void mudar(FormBodyTable.Entrada novo, float relogio) {
			float k = peso(relogio);
			Set<String> ossos = new HashSet<>(de.keySet());
			if (alvo != null) {
				ossos.addAll(alvo.postura().keySet());
				ossos.addAll(alvo.proporcao().keySet());
			}
			Map<String, float[]> agora = new HashMap<>();
			for (String o : ossos)
				agora.put(o, pose(o, k, new float[6]));
			de = agora;

			if (k >= 0.5f) caudaDe = caudaPara;
			caudaPara = novo == null ? null : novo.cauda();
			alvo = novo;
			inicio = relogio;
		}
	}

	/**
	 * Clamps at both ends; for example, k 0.25 between 0 and 40 gives 10.
	 */
	static float mistura(float a, float b, float k) {
		return k >= 1f ? b : k <= 0f ? a : a + (b - a) * k;
	}
}
