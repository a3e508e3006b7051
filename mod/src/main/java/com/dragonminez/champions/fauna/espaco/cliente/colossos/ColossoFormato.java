package com.dragonminez.champions.fauna.espaco.cliente.colossos;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

/**
 * O formato do vértice do colosso. Parte do padrão do bloco (posição, cor, UV,
 * normal, preenchimento) e acrescenta, a partir do byte 28, dois elementos:
 *
 *   GLOW  4 × UBYTE   (genérico, índice 0)
 *   FACE  4 × USHORT  (UV, índice 3)
 *
 * Ao todo, 40 bytes por vértice.
 */
public final class ColossoFormato {
	private ColossoFormato() {}

	/**
	 * Four unsigned bytes, bytes 28 to 31.
	 */
	public static final VertexFormatElement GLOW =
		new VertexFormatElement(0, VertexFormatElement.Type.UBYTE, VertexFormatElement.Usage.GENERIC, 4);
	/**
	 * Four unsigned shorts, bytes 32 to 39.
	 */
	public static final VertexFormatElement FACE =
		new VertexFormatElement(3, VertexFormatElement.Type.USHORT, VertexFormatElement.Usage.UV, 4);

	/**
	 * Entry order sets the byte layout; the first five add up to the 28 bytes of the block format.
	 */
	public static final VertexFormat FORMATO = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
		.put("Position", DefaultVertexFormat.f_85804_)
		.put("Color", DefaultVertexFormat.f_85805_)
		.put("UV0", DefaultVertexFormat.f_85806_)
		.put("Normal", DefaultVertexFormat.f_85809_)
		.put("Padding", DefaultVertexFormat.f_85810_)
		.put("Glow", GLOW)
		.put("UV3", FACE)
		.build());

	static {
		// The mesh writes exactly 40 bytes per vertex, so any other size fails at class load
		// instead of corrupting buffers.
		if (FORMATO.m_86020_() != 40) {
			throw new IllegalStateException("fauna_colosso: vértice com " + FORMATO.m_86020_()
				+ " bytes, a malha escreve 40");
		}
	}
}
