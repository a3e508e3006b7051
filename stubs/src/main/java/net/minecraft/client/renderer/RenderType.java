// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** A render type: its name, vertex format, mode and state; the factories hand back one instance per name and texture. */
public abstract class RenderType extends RenderStateShard {
	private static final Map<String, RenderType> CACHE = new HashMap<>();
	private final VertexFormat format;
	private final VertexFormat.Mode mode;
	private final int bufferSize;
	private final boolean affectsCrumbling;

	public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
		super(name, setupState, clearState);
		this.format = format;
		this.mode = mode;
		this.bufferSize = bufferSize;
		this.affectsCrumbling = affectsCrumbling;
	}

	private static RenderType of(String name) {
		// Every type made here shares one vertex format, QUADS mode and a buffer size of 256, with
		// an empty composite state. In the game, each type has its own format, mode and size, and
		// lines use LINES mode.
		return CACHE.computeIfAbsent(name, n -> m_173215_(n, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, CompositeState.m_110628_().m_110691_(false)));
	}

	private static RenderType of(String name, ResourceLocation texture) {
		return of(name + "[" + texture + "]");
	}

	public static CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
		return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
	}

	public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
		return m_173215_(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
	}

	/**
	 * The u and v offsets are ignored, so each texture gets one cached type. The game builds a new
	 * type per call that scrolls the texture by those offsets.
	 */
	public static RenderType m_110436_(ResourceLocation texture, float u, float v) {
		return of("energy_swirl", texture);
	}

	public static RenderType m_110451_() {
		return of("solid");
	}

	public static RenderType m_110463_() {
		return of("cutout");
	}

	public static RenderType m_110466_() {
		return of("translucent");
	}

	public static RenderType m_110502_() {
		return of("lightning");
	}

	public static RenderType m_110503_() {
		return of("tripwire");
	}

	public static RenderType m_110504_() {
		return of("lines");
	}

	/** The layers chunks are drawn in, in drawing order. */
	public static List<RenderType> m_110506_() {
		return List.of(m_110451_(), of("cutoutMipped"), m_110463_(), m_110466_(), m_110503_());
	}

	public static RenderType m_269058_() {
		return of("textBackground");
	}

	public static RenderType m_269166_() {
		return of("debugQuads");
	}

	public static RenderType m_285907_() {
		return of("gui");
	}

	public static RenderType m_286086_() {
		return of("guiOverlay");
	}

	public static RenderType m_110458_(ResourceLocation texture) {
		return of("entityCutoutNoCull", texture);
	}

	public static RenderType m_110488_(ResourceLocation texture) {
		return of("eyes", texture);
	}

	public static RenderType m_234338_(ResourceLocation texture) {
		return of("entityTranslucentEmissive", texture);
	}

	public static RenderType m_110473_(ResourceLocation texture) {
		return of("entityTranslucent", texture);
	}

	public static RenderType m_110446_(ResourceLocation texture) {
		return of("entityCutout", texture);
	}

	public static RenderType m_110497_(ResourceLocation texture) {
		return of("text", texture);
	}

	public static RenderType m_110452_(ResourceLocation texture) {
		return of("entitySolid", texture);
	}

	public static RenderType m_110470_(ResourceLocation texture) {
		return of("entityShadow", texture);
	}

	/**
	 * The flag is ignored here, so both of its values give the same type. In the game, it picks
	 * between two distinct types.
	 */
	public static RenderType m_110460_(ResourceLocation texture, boolean flag) {
		return of("entityCutoutNoCull", texture);
	}

	public static RenderType m_234335_(ResourceLocation texture, boolean flag) {
		return of("entityTranslucent", texture);
	}

	public static RenderType gui() {
		return m_285907_();
	}

	public static RenderType lightning() {
		return m_110502_();
	}

	public static RenderType entityTranslucent(ResourceLocation texture) {
		return m_110473_(texture);
	}

	public static RenderType text(ResourceLocation texture) {
		return m_110497_(texture);
	}

	public VertexFormat m_110508_() {
		return format;
	}

	public VertexFormat.Mode m_173186_() {
		return mode;
	}

	public int m_110507_() {
		return bufferSize;
	}

	public boolean m_110405_() {
		return affectsCrumbling;
	}

	/**
	 * The sorting is ignored, and setup and clear run back to back with no upload between them.
	 * The game sorts the quads and draws the buffer with the type's shader.
	 */
	public void m_276775_(BufferBuilder buffer, VertexSorting sorting) {
		BufferBuilder.RenderedBuffer rendered = buffer.m_231175_();
		m_110185_();
		m_110188_();
		rendered.m_231200_();
	}

	public static final class CompositeRenderType extends RenderType {
		private final CompositeState state;

		CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
			// Setup and clear are empty, so the composite state is never applied. The game's
			// composite type runs each shard's setup and clear.
			super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
			this.state = state;
		}

		public CompositeState state() {
			return state;
		}
	}

	public static final class CompositeState {
		CompositeState(Map<String, RenderStateShard> shards, boolean outline) {
		}

		public static CompositeStateBuilder m_110628_() {
			return new CompositeStateBuilder();
		}

		public static class CompositeStateBuilder {
			private final Map<String, RenderStateShard> shards = new HashMap<>();

			private CompositeStateBuilder put(String key, RenderStateShard shard) {
				shards.put(key, shard);
				return this;
			}

			public CompositeStateBuilder m_173290_(RenderStateShard.EmptyTextureStateShard shard) {
				return put("texture", shard);
			}

			public CompositeStateBuilder m_173292_(RenderStateShard.ShaderStateShard shard) {
				return put("shader", shard);
			}

			public CompositeStateBuilder m_110685_(RenderStateShard.TransparencyStateShard shard) {
				return put("transparency", shard);
			}

			public CompositeStateBuilder m_110663_(RenderStateShard.DepthTestStateShard shard) {
				return put("depthTest", shard);
			}

			public CompositeStateBuilder m_110661_(RenderStateShard.CullStateShard shard) {
				return put("cull", shard);
			}

			public CompositeStateBuilder m_110671_(RenderStateShard.LightmapStateShard shard) {
				return put("lightmap", shard);
			}

			public CompositeStateBuilder m_110677_(RenderStateShard.OverlayStateShard shard) {
				return put("overlay", shard);
			}

			public CompositeStateBuilder m_110669_(RenderStateShard.LayeringStateShard shard) {
				return put("layering", shard);
			}

			public CompositeStateBuilder m_110683_(RenderStateShard.TexturingStateShard shard) {
				return put("texturing", shard);
			}

			public CompositeStateBuilder m_110687_(RenderStateShard.WriteMaskStateShard shard) {
				return put("writeMask", shard);
			}

			public CompositeState m_110691_(boolean outline) {
				return new CompositeState(new HashMap<>(shards), outline);
			}

		}
	}
}
