package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Objects;

import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.client.event.ViewportEvent;

/**
 * A neblina das cenas do evento: as distâncias vêm da densidade de névoa da paleta do cenário
 * ([EvCenariosRender.pal]) e a cor vem do céu dessa paleta. Também oferece escopos de desenho que
 * trocam a neblina do shader e restauram o estado anterior no fim.
 */
public final class EvNeblina {
	private EvNeblina() {}

	/** Sentinela de "sem neblina": o maior float finito. */
	static final float SEM = 3.4028235E38f;
	/** Onde a neblina do cenário COMEÇA, dividido pela densidade da paleta. */
	static final double K_INICIO = 0.175;
	/** Onde a neblina do cenário FECHA, dividido pela densidade da paleta. */
	static final double K_FIM = 1.87;
	/** Fator que afasta a neblina da cena na camada do herói. */
	static final float HEROI_X = 2.5f;
	static final float HEROI_INICIO = 60f;      // piso do início da neblina do herói
	static final float HEROI_FIM = 420f;        // piso do fim da neblina do herói

	/** A neblina de um cenário — `(SEM, SEM)` quando não há neblina. */
	public record Cena(float inicio, float fim, float[] cor) {
		/** Sem neblina nenhuma (mesmo sentinela que [#SEM]). */
		public boolean nenhuma() { return inicio >= Float.MAX_VALUE; }
	}

	/** Cor padrão da neblina quando não há paleta: azul-noite. */
	static final float[] PADRAO = { 0.16f, 0.10f, 0.24f };

	private static long quadroCache = -1;
	private static String cenaCache;
	private static Cena cache;

	/** A neblina da paleta do cenário: distâncias pela densidade de névoa, cor pelo céu. Sem paleta →
	 *  sem neblina e cor padrão. Cacheada por quadro. */
	public static Cena cena(String c) {
		long q = EvVisual.quadro;
		// The cache key is the frame number plus the scene name. Objects.equals also matches a
		// null name.
		if (q == quadroCache && cache != null && Objects.equals(c, cenaCache)) return cache;
		Cena r;
		try {
			EvCenariosRender.Pal p = EvCenariosRender.pal(c);
			// Each Cena gets its own copy, so changing its color never alters the default.
			if (p == null) r = new Cena(SEM, SEM, PADRAO.clone());
			else {
				double[] h = EvCenariosRender.srgb(p.ceu()[1]);
				float[] cor = { (float) h[0], (float) h[1], (float) h[2] };
				double d = p.nevoa();
				// The negated form also treats a NaN density as no fog.
				if (!(d > 1e-5)) r = new Cena(SEM, SEM, cor); // densidade nula: sem neblina, mas com a cor da paleta
				else r = new Cena((float) (K_INICIO / d), (float) (K_FIM / d), cor);
			}
		} catch (RuntimeException | LinkageError f) {
			// a neblina NUNCA derruba a renderização: sem cor conhecida, cai no padrão
			r = new Cena(SEM, SEM, PADRAO.clone());
		}
		// Fallback results are cached too, so a failing palette is retried only on the next frame.
		quadroCache = q; cenaCache = c; cache = r;
		return r;
	}

	/** A neblina do quadro atual, ou null fora do evento (ou fora da dimensão dele). */
	public static Cena agora() {
		if (!EvCliente.ativo() || !EvCliente.naDimensaoDoEvento()) return null;
		EvMotor.Amostra S = EvCliente.amostra();
		if (S == null) return null;
		EvVisual.Quadro q = EvVisual.quadro();
		return cena(q == EvVisual.Quadro.REAL ? "real" : S.cenario);
	}

	/** A cor da neblina do quadro atual, ou a padrão fora do evento. */
	static float[] corBase() {
		try {
			Cena c = agora();
			// Returns the shared PADRAO array itself, not a copy.
			return c != null ? c.cor() : PADRAO;
		} catch (RuntimeException | LinkageError f) { return PADRAO; }
	}

	/** Aplica a neblina da cena ao terreno no quadro do evento. Devolve se aplicou. */
	static boolean aplicar(ViewportEvent.RenderFog e) {
		if (e.getMode() != FogRenderer.FogMode.FOG_TERRAIN
				|| e.getType() != FogType.NONE) return false;
		if (!EvCliente.ativo() || !EvCliente.naDimensaoDoEvento() || EvVisual.quadro() != EvVisual.Quadro.EVENTO) return false;
		EvMotor.Amostra S = EvCliente.amostra();
		if (S == null) return false;
		Cena c = cena(S.cenario);
		e.setNearPlaneDistance(c.inicio());
		e.setFarPlaneDistance(c.nenhuma() ? SEM : c.fim());
		e.setFogShape(FogShape.SPHERE);
		// cancelar é o que faz os valores acima valerem
		e.setCanceled(true);
		return true;
	}

	/** Pinta a neblina com a cor da cena no quadro do evento. Devolve se pintou. */
	static boolean cor(ViewportEvent.ComputeFogColor e) {
		if (!EvCliente.ativo() || !EvCliente.naDimensaoDoEvento() || EvVisual.quadro() != EvVisual.Quadro.EVENTO) return false;
		EvMotor.Amostra S = EvCliente.amostra();
		if (S == null) return false;
		float[] cor = cena(S.cenario).cor();
		e.setRed(cor[0]); e.setGreen(cor[1]); e.setBlue(cor[2]);
		return true;
	}

	/**
	 * Executa o desenho com a neblina do shader entre [inicio] e [fim] e depois devolve o estado
	 * (start/end/forma/cor) exatamente como estava.
	 */
	public static void comNeblina(float inicio, float fim, Runnable desenho) {
		float s = RenderSystem.getShaderFogStart();
		float f = RenderSystem.getShaderFogEnd();
		FogShape sh = RenderSystem.getShaderFogShape();
		// Copied before the set calls below, so the restore uses the color from before.
		float[] cor = RenderSystem.getShaderFogColor().clone();
		try {
			RenderSystem.setShaderFogStart(inicio);
			RenderSystem.setShaderFogEnd(fim);
			desenho.run();
		} finally {
			RenderSystem.setShaderFogStart(s);
			RenderSystem.setShaderFogEnd(f);
			RenderSystem.setShaderFogShape(sh);
			// If the saved color has no alpha, it is restored as opaque.
			RenderSystem.setShaderFogColor(cor[0], cor[1], cor[2], cor.length > 3 ? cor[3] : 1f);
		}
	}

	/** Desenha sem neblina. */
	public static void semNeblina(Runnable desenho) {
		comNeblina(SEM, SEM, desenho);
	}

	/** Desenha sem neblina, esvaziando o buffer antes e depois pra que a geometria saia com esse estado. */
	public static void semNeblina(MultiBufferSource.BufferSource buf, Runnable desenho) {
		// Flushing first ensures geometry queued earlier is drawn with the old fog, not this one.
		buf.m_109911_();
		comNeblina(SEM, SEM, () -> {
			desenho.run();
			// Flushing inside ensures this geometry is drawn before the fog state is restored.
			buf.m_109911_();
		});
	}

	/** Desenha entre [inicio] e [fim] com a neblina exibindo [cor] em forma esférica e restaura cor e
	 *  forma anteriores no fim. */
	static void comNeblinaCor(float inicio, float fim, float[] cor, Runnable desenho) {
		float[] antes = RenderSystem.getShaderFogColor().clone();
		FogShape sh = RenderSystem.getShaderFogShape();
		try {
			RenderSystem.setShaderFogColor(cor[0], cor[1], cor[2], 1f);
			RenderSystem.setShaderFogShape(FogShape.SPHERE);
			// Nested order: comNeblina restores start and end, and the finally below restores
			// color and shape.
			comNeblina(inicio, fim, desenho);
		} finally {
			RenderSystem.setShaderFogColor(antes[0], antes[1], antes[2], antes.length > 3 ? antes[3] : 1f);
			RenderSystem.setShaderFogShape(sh);
		}
	}

	/** Como [#daCena], mas com a neblina da cena afastada por [#HEROI_X] (com pisos
	 *  [#HEROI_INICIO]/[#HEROI_FIM]); sem neblina na cena, desenha sem neblina. */
	public static void heroi(MultiBufferSource.BufferSource buf, Runnable desenho) {
		Cena c = agora();
		buf.m_109911_();
		if (c == null || c.nenhuma()) {
			comNeblina(SEM, SEM, () -> { desenho.run(); buf.m_109911_(); });
			return;
		}
		// Example: a scene from 17.5 to 187 becomes max(60, 43.75) = 60 to max(420, 467.5) =
		// 467.5.
		comNeblinaCor(Math.max(HEROI_INICIO, c.inicio() * HEROI_X),
				Math.max(HEROI_FIM, c.fim() * HEROI_X), c.cor(), () -> { desenho.run(); buf.m_109911_(); });
	}

	/** Desenha com a neblina da cena atual ([#agora]), distâncias e cor; fora do evento desenha com o
	 *  estado de neblina que já estiver no shader. */
	public static void daCena(MultiBufferSource.BufferSource buf, Runnable desenho) {
		Cena c = agora();
		buf.m_109911_();
		if (c == null) {
			desenho.run();
			buf.m_109911_();
			return;
		}
		// A scene without fog still passes the SEM sentinel as its end, but its color is still
		// applied.
		comNeblinaCor(c.inicio(), c.nenhuma() ? SEM : c.fim(), c.cor(), () -> { desenho.run(); buf.m_109911_(); });
	}
}
