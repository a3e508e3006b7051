// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

@FunctionalInterface
public interface MultiBufferSource {
	static BufferSource m_109898_(BufferBuilder builder) {
		return m_109900_(new HashMap<>(), builder);
	}

	static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixedBuffers, BufferBuilder builder) {
		return new BufferSource(builder, fixedBuffers);
	}

	VertexConsumer m_6299_(RenderType type);

	default VertexConsumer getBuffer(RenderType type) {
		return m_6299_(type);
	}

	/** Hands out a builder per render type; ending a batch empties the builder. */
	class BufferSource implements MultiBufferSource {
		protected final BufferBuilder f_109904_;
		protected final Map<RenderType, BufferBuilder> f_109905_;

		protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
			this.f_109904_ = builder;
			this.f_109905_ = fixedBuffers;
		}

		@Override
		public VertexConsumer m_6299_(RenderType type) {
			// Unlike the game, switching types on the shared builder does not end the earlier
			// type's batch first.
			BufferBuilder b = f_109905_.getOrDefault(type, f_109904_);
			if (!b.m_85732_()) {
				b.m_166779_(type.m_173186_(), type.m_110508_());
			}
			return b;
		}

		public void m_109911_() {
			for (RenderType type : f_109905_.keySet()) {
				m_109912_(type);
			}
			if (f_109904_.m_85732_()) {
				f_109904_.m_231175_();
			}
		}

		public void endBatch() {
			m_109911_();
		}

		public void m_109912_(RenderType type) {
			BufferBuilder b = f_109905_.getOrDefault(type, f_109904_);
			if (b.m_85732_()) {
				type.m_276775_(b, com.mojang.blaze3d.systems.RenderSystem.getVertexSorting());
			}
		}

		public void endBatch(RenderType type) {
			m_109912_(type);
		}

	}
}
