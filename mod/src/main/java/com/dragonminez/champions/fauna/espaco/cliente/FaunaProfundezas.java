package com.dragonminez.champions.fauna.espaco.cliente;

import com.dragonminez.champions.cosmos.client.SpaceAtmosphereApi;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A escuridão das profundezas: no espaço, escurece a atmosfera conforme a
 * altura do jogador, pelos degraus configurados, e aplica também a escuridão
 * mandada pelo servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FaunaProfundezas {
	private FaunaProfundezas() {}

	static final String FONTE = "fauna_profundezas";
	static final String FONTE_SERVIDOR = "fauna_profundezas_servidor";
	private static float ultimo = -1f;

	@SubscribeEvent
	public static void tique(TickEvent.ClientTickEvent e) {
		// Runs once per tick, only at the end phase.
		if (e.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		// Stays 0 without player or world, when drawing is off, or outside space.
		float alvo = 0f;
		try {
			if (mc.f_91074_ != null && mc.f_91073_ != null && FaunaDesenho.ativo() && FaunaPasse.noEspaco(mc)) {
				alvo = degrau(mc.f_91074_.m_20186_(), DesenhoParametros.profundezas());
			}
		} catch (RuntimeException | LinkageError ignorada) {
			alvo = 0f;
		}
		// Pushes only on change; ultimo starting at -1 forces the first send.
		if (alvo != ultimo) { ultimo = alvo; SpaceAtmosphereApi.setExternalDarkness(FONTE, alvo); }
	}

	/** O maior valor entre os degraus cujo y-limite fica acima de {@code y},
	 *  limitado a [0, 1]; 0 sem degraus ou com y não finito. */
	static float degrau(double y, float[][] degraus) {
		float k = 0f;
		if (degraus != null && Double.isFinite(y)) {
			for (float[] g : degraus) {
				if (g != null && g.length >= 2 && y < g[0]) k = Math.max(k, g[1]);
			}
		}
		return Math.max(0f, Math.min(1f, k));
	}

	static void doServidor(float a) {
		// Kept under its own source so it never overwrites the height-based value; non-finite
		// input becomes 0.
		SpaceAtmosphereApi.setExternalDarkness(FONTE_SERVIDOR,
				Float.isFinite(a) ? Math.max(0f, Math.min(1f, a)) : 0f);
	}

	static void limpar() {
		// Reset so the next tick sends its value again after the clear.
		ultimo = -1f;
		SpaceAtmosphereApi.clearExternalDarkness(FONTE);
		SpaceAtmosphereApi.clearExternalDarkness(FONTE_SERVIDOR);
	}
}
