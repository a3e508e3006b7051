// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;

/** The world renderer: its render targets exist; nothing is drawn. */
public class LevelRenderer implements AutoCloseable {
	private final Minecraft minecraft;
	/** The chunk sections around the camera; none are built. */
	private ViewArea f_109469_;
	/** The last full update of the visible sections, while it runs. */
	private java.util.concurrent.Future<?> f_194298_;
	/** Whether the visible sections need a full update. */
	private final java.util.concurrent.atomic.AtomicBoolean f_194299_ = new java.util.concurrent.atomic.AtomicBoolean();
	/** Where the camera was at the last section update: its position and section. */
	private double f_109419_;
	private double f_109421_;
	private int f_109422_;
	private int f_109424_;
	/** The camera position the last frustum was captured at, and the last position the sections were sorted for. */
	private double f_109425_;
	private double f_109427_;
	private double f_109445_;
	private double f_109447_;

	public LevelRenderer(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	/** The packed light at a position: full block and sky light. */
	public static int m_109541_(BlockGetter level, BlockPos pos) {
		return LightTexture.f_173040_;
	}

	public static void m_109646_(PoseStack pose, VertexConsumer consumer, AABB box, float r, float g, float b, float a) {
	}

	/** Whether the section holding a position is built: always, as nothing is built. */
	public boolean m_202430_(BlockPos pos) {
		return true;
	}

	public RenderTarget m_109818_() {
		return null;
	}

	public RenderTarget m_109828_() {
		return null;
	}

	@Override
	public void close() {
	}
}
