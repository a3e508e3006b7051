// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

/** Holds a renderer per entity type (as registered) and the camera; renders nothing of its own. */
public class EntityRenderDispatcher {
	private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
	public Camera f_114358_ = new Camera();
	public Entity f_114359_;
	private Quaternionf cameraOrientation = new Quaternionf();

	/** The renderer of the items in the player's hands: the game renderer's. */
	public net.minecraft.client.renderer.ItemInHandRenderer m_234586_() {
		return net.minecraft.client.Minecraft.m_91087_().f_91063_.f_109055_;
	}

	public void register(EntityType<?> type, EntityRenderer<?> renderer) {
		renderers.put(type, renderer);
	}

	@SuppressWarnings("unchecked")
	public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
		return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
	}

	public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
		EntityRenderer<? super E> renderer = m_114382_(entity);
		if (renderer != null) {
			pose.m_85836_();
			pose.m_85837_(x, y, z);
			renderer.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
			pose.m_85849_();
		}
	}

	public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
		m_114384_(entity, x, y, z, yaw, partialTick, pose, buffers, packedLight);
	}

	public <E extends Entity> int m_114394_(E entity, float partialTick) {
		return 15728880;
	}

	/** Squared distance from the camera to an entity. */
	public double m_114471_(Entity entity) {
		return f_114358_.m_90583_().m_82557_(entity.m_20182_());
	}

	public Quaternionf m_253208_() {
		return cameraOrientation;
	}

	public void m_252923_(Quaternionf orientation) {
		this.cameraOrientation = orientation;
	}

	public void m_114468_(boolean shouldRenderShadow) {
	}
}
