// Replacement for the core mod's API: the late glow layer used under a shader pack (plain stand-in: nothing is drawn).
package com.dbchampions.core.client.visual;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.fml.ModList;

/**
 * Under a shader pack (Iris or Oculus loaded) glows are written to a batch drawn after the world;
 * otherwise callers draw them in the ordinary buffers.
 */
public final class CamadaTardiaPack {
	private CamadaTardiaPack() {
	}

	public static boolean ativo() {
		return ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus");
	}

	/** A batch of one render type, up to {@code capacidade} bytes, drawn after the world. */
	public static final class Lote {
		private final int capacidade;
		private BufferBuilder buffer;

		public Lote(RenderType tipo, int capacidade) {
			this.capacidade = capacidade;
		}

		/** Where this frame's vertices go. */
		public VertexConsumer caneta() {
			if (buffer == null) buffer = new BufferBuilder(capacidade);
			return buffer;
		}

		/** Hands the frame's vertices over to be drawn after the world, and starts an empty batch. */
		public void depoisDoMundo() {
			buffer = null;
		}
	}
}
