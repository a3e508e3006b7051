package com.dragonminez.champions.npc.beerus.cliente;

import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.npc.beerus.BeerusEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.client.renderer.MultiBufferSource;

public final class BeerusAuraPonte {

	/** A paleta de aura usada pelo Beerus. */
	public static final String PALETA = "deus_destruicao";

	private BeerusAuraPonte() {}

	/** Altura repassada à variante de {@code envolver} que recebe um float extra. */
	public static float ALTURA = 2.4f;

	/** Variante de {@code envolver} encontrada: 0 = quatro args, 1 = + boolean, 2 = + float (altura). */
	private static int extra;

	private static boolean procurado;
	private static Method envolver, terminar, definir;

	/**
	 * The lookup runs only once. procurado is set before the try, so a failed lookup is not
	 * retried.
	 */
	private static void procurar() {
		if (procurado) return;
		procurado = true;
		try {
			Class<?> cap = Class.forName("com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaCaptura");
			Class<?> api = Class.forName("com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi");
			// procura por reflexão as variantes estáticas de envolver/terminar; a de altura (float) tem preferência
			for (Method m : cap.getMethods()) {
				if (!Modifier.isStatic(m.getModifiers())) continue;
				Class<?>[] tipos = m.getParameterTypes();
				// The first parameter must accept a BeerusEntity, or invoke would fail with the
				// entity.
				if (tipos.length == 0 || !tipos[0].isAssignableFrom(BeerusEntity.class)) continue;
				if ("envolver".equals(m.getName()) && (tipos.length == 4
						|| tipos.length == 5 && (tipos[4] == boolean.class || tipos[4] == float.class))
						&& tipos[1] == MultiBufferSource.class && tipos[2] == PoseStack.class && tipos[3] == float.class
						&& MultiBufferSource.class.isAssignableFrom(m.getReturnType())) {
					// 0 = quatro args, 1 = + boolean, 2 = + float
					int modo = tipos.length == 4 ? 0 : tipos[4] == boolean.class ? 1 : 2;
					// The float variant replaces any earlier match whatever order getMethods
					// returns. Otherwise the first match found stays.
					if (envolver == null || modo == 2) { envolver = m; extra = modo; }
				} else if ("terminar".equals(m.getName()) && tipos.length == 1) {
					terminar = m;
				}
			}
			definir = api.getMethod("definir", int.class, String.class, float.class, float.class, String.class);
			// Both methods are kept or neither is, so a capture is never opened without a way to
			// close it.
			if (envolver == null || terminar == null) { envolver = null; terminar = null; }
		} catch (ReflectiveOperationException | LinkageError semPatch) {
			// LinkageError covers the classes being absent at runtime. Every feature stays off.
			definir = null; terminar = null; envolver = null;
		}
	}

	/** {@code true} quando a captura de aura foi encontrada e pode ser usada. */
	public static boolean disponivel() {
		procurar();
		return envolver != null && definir != null;
	}

	/**
	 * Registra a paleta com a intensidade da aura do Beerus e envolve os buffers do corpo na captura da aura.
	 * Sem aura ou sem a captura, devolve os buffers originais.
	 */
	public static MultiBufferSource envolver(BeerusEntity e, MultiBufferSource buffers, PoseStack pose, float partial) {
		float intensidade = e.getAura();
		// Zero or negative aura leaves the buffers untouched and skips the lookup.
		if (intensidade <= 0f || !disponivel()) return buffers;
		try {
			definir.invoke(null, e.m_19879_(), PALETA, intensidade, 0f, null);
			Object r = switch (extra) {
				case 1 -> envolver.invoke(null, e, buffers, pose, partial, false);
				case 2 -> envolver.invoke(null, e, buffers, pose, partial, ALTURA);
				default -> envolver.invoke(null, e, buffers, pose, partial);
			};
			// Any result that is not a MultiBufferSource falls back to the original buffers.
			return r instanceof MultiBufferSource m ? m : buffers;
		} catch (ReflectiveOperationException | RuntimeException erro) {
			// One failed call turns the capture off for the rest of the session. procurado stays
			// true, so it is never looked up again.
			envolver = null;
			return buffers;
		}
	}

	/** Encerra a captura aberta por {@link #envolver}; chamado em qualquer saída do desenho. */
	public static void terminar(BeerusEntity e) {
		// Same aura test as envolver, so terminar only runs when a capture may have been opened.
		if (e.getAura() <= 0f || terminar == null) return;
		try {
			terminar.invoke(null, e);
		} catch (ReflectiveOperationException | RuntimeException erro) {
			// falha ignorada
		}
	}

	/** Desenha fora da captura da aura; sem a API, desenha direto. */
	public static void foraDaAura(Runnable desenho) {
		try {
			AuraSilhuetaApi.foraDaCaptura(desenho);
		} catch (LinkageError semApi) {
			// LinkageError means the API class is absent, so the drawing runs directly.
			desenho.run();
		}
	}
}
