// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
	protected final EntityRenderDispatcher f_114476_;
	private final Font font;
	protected float f_114477_;

	protected EntityRenderer(EntityRendererProvider.Context context) {
		this.f_114476_ = context.m_174022_();
		this.font = context.m_174028_();
	}

	public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
		// Always true here and the frustum is ignored. The game tests the entity's bounding box
		// against the frustum.
		return true;
	}

	public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
		if (m_6512_(entity)) {
			m_7649_(entity, entity.m_5446_(), pose, buffers, packedLight);
		}
	}

	protected boolean m_6512_(T entity) {
		return false;
	}

	public abstract ResourceLocation m_5478_(T entity);

	/** How far from its position the entity is drawn: not at all, by default. */
	public net.minecraft.world.phys.Vec3 m_7860_(T entity, float partialTick) {
		return net.minecraft.world.phys.Vec3.f_82478_;
	}

	public Font m_114481_() {
		return font;
	}

	protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int packedLight) {
	}
}
