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
