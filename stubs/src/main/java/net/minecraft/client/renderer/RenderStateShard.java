// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** A named piece of render state; setting it up or clearing it does nothing here. */
public abstract class RenderStateShard {
	protected final String f_110133_;
	private final Runnable setupState;
	private final Runnable clearState;

	/**
	 * Every built-in shard here has empty setup and clear; the game changes blend, depth, cull and
	 * similar state.
	 */
	protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency", () -> {}, () -> {});
	protected static final TransparencyStateShard f_110135_ = new TransparencyStateShard("additive_transparency", () -> {}, () -> {});
	protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", () -> {}, () -> {});
	protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
	protected static final ShaderStateShard f_173066_ = new ShaderStateShard();
	protected static final ShaderStateShard f_173073_ = new ShaderStateShard();
	protected static final ShaderStateShard f_173091_ = new ShaderStateShard();
	protected static final ShaderStateShard f_173104_ = new ShaderStateShard();
	protected static final ShaderStateShard f_173114_ = new ShaderStateShard();
	protected static final ShaderStateShard f_234323_ = new ShaderStateShard();
	protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
	protected static final LightmapStateShard f_110153_ = new LightmapStateShard(false);
	protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
	protected static final OverlayStateShard f_110155_ = new OverlayStateShard(false);
	protected static final CullStateShard f_110158_ = new CullStateShard(true);
	protected static final CullStateShard f_110110_ = new CullStateShard(false);
	protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);
	protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
	protected static final WriteMaskStateShard f_110116_ = new WriteMaskStateShard(false, true);
	protected static final LayeringStateShard f_110118_ = new LayeringStateShard("polygon_offset_layering", () -> {}, () -> {});
	protected static final LayeringStateShard f_110119_ = new LayeringStateShard("view_offset_z_layering", () -> {}, () -> {});

	public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
		this.f_110133_ = name;
		this.setupState = setupState;
		this.clearState = clearState;
	}

	public void m_110185_() {
		setupState.run();
	}

	public void m_110188_() {
		clearState.run();
	}

	@Override
	public String toString() {
		return f_110133_;
	}

	public static class TransparencyStateShard extends RenderStateShard {
		public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
			super(name, setupState, clearState);
		}
	}

	public static class ShaderStateShard extends RenderStateShard {
		public ShaderStateShard(Supplier<ShaderInstance> shader) {
			// The shader supplier is ignored here; the game sets it as the active shader on setup.
			super("shader", () -> {}, () -> {});
		}

		public ShaderStateShard() {
			super("shader", () -> {}, () -> {});
		}
	}

	public static class BooleanStateShard extends RenderStateShard {
		/**
		 * enabled is dropped here; the game keeps it and shows it in the name.
		 */
		public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
			super(name, setupState, clearState);
		}
	}

	public static class EmptyTextureStateShard extends RenderStateShard {
		public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
			super("texture", setupState, clearState);
		}

		/** The texture this shard binds: none. */
		protected Optional<ResourceLocation> m_142706_() {
			return Optional.empty();
		}

	}

	public static class TextureStateShard extends EmptyTextureStateShard {
		private final Optional<ResourceLocation> texture;

		public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
			super(() -> {}, () -> {});
			// blur and mipmap are ignored and nothing is bound; the game binds the texture with
			// those filters.
			this.texture = Optional.of(texture);
		}

		@Override
		protected Optional<ResourceLocation> m_142706_() {
			return texture;
		}

	}

	public static class MultiTextureStateShard extends EmptyTextureStateShard {
		private final Optional<ResourceLocation> first;

		MultiTextureStateShard(Optional<ResourceLocation> first) {
			super(() -> {}, () -> {});
			this.first = first;
		}

		@Override
		protected Optional<ResourceLocation> m_142706_() {
			return first;
		}

		public static Builder m_173127_() {
			return new Builder();
		}

		public static final class Builder {
			private ResourceLocation first;

			public Builder m_173132_(ResourceLocation texture, boolean blur, boolean mipmap) {
				// Only the first texture is kept; the game keeps every added texture.
				if (first == null) {
					first = texture;
				}
				return this;
			}

			public MultiTextureStateShard m_173131_() {
				return new MultiTextureStateShard(Optional.ofNullable(first));
			}
		}
	}

	public static class TexturingStateShard extends RenderStateShard {
		public TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
			super(name, setupState, clearState);
		}
	}

	public static class LightmapStateShard extends BooleanStateShard {
		public LightmapStateShard(boolean enabled) {
			super("lightmap", () -> {}, () -> {}, enabled);
		}
	}

	public static class OverlayStateShard extends BooleanStateShard {
		public OverlayStateShard(boolean enabled) {
			super("overlay", () -> {}, () -> {}, enabled);
		}
	}

	public static class CullStateShard extends BooleanStateShard {
		public CullStateShard(boolean enabled) {
			super("cull", () -> {}, () -> {}, enabled);
		}
	}

	public static class DepthTestStateShard extends RenderStateShard {
		public DepthTestStateShard(String name, int function) {
			// The comparison function is ignored here; the game applies it as the depth function.
			super("depth_test", () -> {}, () -> {});
		}
	}

	public static class WriteMaskStateShard extends RenderStateShard {
		public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
			super("write_mask_state", () -> {}, () -> {});
		}
	}

	public static class LayeringStateShard extends RenderStateShard {
		public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
			super(name, setupState, clearState);
		}
	}

	public static class LineStateShard extends RenderStateShard {
		public LineStateShard(java.util.OptionalDouble width) {
			super("line_width", () -> {}, () -> {});
		}

		LineStateShard(Optional<Double> width) {
			super("line_width", () -> {}, () -> {});
		}
	}
}
