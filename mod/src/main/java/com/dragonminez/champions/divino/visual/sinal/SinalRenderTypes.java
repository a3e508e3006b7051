/*
 * Builds the custom RenderTypes that the 3D dragon uses for its light and background passes.
 * Extending RenderType gives access to its protected state shards and its factory. Each static
 * function turns a texture into a RenderType, and the three package methods are the entry points.
 */
package com.dragonminez.champions.divino.visual.sinal;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

final class SinalRenderTypes extends RenderType {

	/**
	 * Only forwards to RenderType; no instance is created here.
	 */
	private SinalRenderTypes(String nome, VertexFormat formato, VertexFormat.Mode modo, int buffer,
			boolean delineia, boolean translucido, Runnable abrir, Runnable fechar) {
		super(nome, formato, modo, buffer, delineia, translucido, abrir, fechar);
	}

// Luz emissiva translúcida, uma por textura.
	private static final Function<ResourceLocation, RenderType> LUZ =
			Util.m_143827_(textura -> {
				// The state is built around the texture passed in, with the same chain as
				// LUZ_NA_ORDEM.
				RenderType.CompositeState estado = RenderType.CompositeState.m_110628_()
						.m_173292_(f_234323_)
						.m_173290_(new RenderStateShard.TextureStateShard(textura, true, false))
						.m_110685_(f_110139_)
						.m_110661_(f_110110_)
						.m_110687_(f_110115_)
						.m_110677_(f_110154_)
						.m_110691_(false);
				// Both final flags are true here; LUZ_NA_ORDEM differs only in the last flag and
				// in its name.
				return m_173215_("entity_translucent_emissive_divino_sinal", DefaultVertexFormat.f_85812_,
						VertexFormat.Mode.QUADS, 256, true, true, estado);
			});

// Igual à LUZ, mas sem ordenar os quads no envio.
	private static final Function<ResourceLocation, RenderType> LUZ_NA_ORDEM =
			Util.m_143827_(textura -> {
				RenderType.CompositeState estado = RenderType.CompositeState.m_110628_()
						.m_173292_(f_234323_)
						.m_173290_(new RenderStateShard.TextureStateShard(textura, true, false))
						.m_110685_(f_110139_)
						.m_110661_(f_110110_)
						.m_110687_(f_110115_)
						.m_110677_(f_110154_)
						.m_110691_(false);
				// The separate name keeps this type apart from LUZ, and the final false is the
				// only other difference.
				return m_173215_("entity_translucent_emissive_divino_sinal_ordem", DefaultVertexFormat.f_85812_,
						VertexFormat.Mode.QUADS, 256, true, false, estado);
			});

// Fundo translúcido do dragão, uma por textura.
	private static final Function<ResourceLocation, RenderType> FUNDO =
			Util.m_143827_(textura -> {
				// Unlike the light types, this chain uses different shader, transparency and write
				// shards and adds one more shard.
				RenderType.CompositeState estado = RenderType.CompositeState.m_110628_()
						.m_173292_(f_173114_)
						.m_173290_(new RenderStateShard.TextureStateShard(textura, true, false))
						.m_110685_(f_110134_)
						.m_110661_(f_110110_)
						.m_110671_(f_110152_)
						.m_110677_(f_110154_)
						.m_110687_(f_110116_)
						.m_110691_(false);
				// Both flags are false, unlike the light types.
				return m_173215_("entity_translucent_emissive_divino_sinal_fundo", DefaultVertexFormat.f_85812_,
						VertexFormat.Mode.QUADS, 256, false, false, estado);
			});

	static RenderType luz(ResourceLocation textura) {
		return LUZ.apply(textura);
	}

	static RenderType luzNaOrdem(ResourceLocation textura) {
		return LUZ_NA_ORDEM.apply(textura);
	}

	/**
	 * DragaoDeusDesenho.carregar passes the dragon's main texture here and its light texture to
	 * luz.
	 */
	static RenderType fundo(ResourceLocation textura) {
		return FUNDO.apply(textura);
	}
}
