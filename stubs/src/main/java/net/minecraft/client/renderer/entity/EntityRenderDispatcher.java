// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

/** Holds a renderer per entity type (as registered) and the camera; renders nothing of its own. */
public class EntityRenderDispatcher implements net.minecraft.server.packs.resources.ResourceManagerReloadListener {
	private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
	public Camera f_114358_ = new Camera();
	public Entity f_114359_;
	private Quaternionf cameraOrientation = new Quaternionf();
	private boolean shouldRenderShadow = true;

	/** The client's resource reload: the context entity renderers are made with. */
	@Override
	public void m_6213_(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
		EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, net.minecraft.client.Minecraft.m_91087_().m_91291_(),
				net.minecraft.client.Minecraft.m_91087_().m_91289_(), m_234586_(), resourceManager,
				net.minecraft.client.Minecraft.m_91087_().m_167973_(), net.minecraft.client.Minecraft.m_91087_().f_91062_);
	}

	/** Whether the entity is drawn this frame: its renderer decides (in view of the frustum). */
	public <E extends Entity> boolean m_114397_(E entity, net.minecraft.client.renderer.culling.Frustum frustum, double x, double y, double z) {
		EntityRenderer<? super E> renderer = m_114382_(entity);
		return renderer != null && renderer.m_5523_(entity, frustum, x, y, z);
	}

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
			if (shouldRenderShadow && renderer.f_114477_ > 0.0F && !entity.m_20145_()) {
				float strength = (float) (1.0D - m_114471_(entity) / 256.0D);
				if (strength > 0.0F) m_114457_(pose, buffers, entity, strength, partialTick, entity.m_9236_(), Math.min(renderer.f_114477_, 32.0F));
			}
			pose.m_85849_();
		}
	}

	public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
		m_114384_(entity, x, y, z, yaw, partialTick, pose, buffers, packedLight);
	}

	public <E extends Entity> int m_114394_(E entity, float partialTick) {
		return LightTexture.f_173040_;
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

	/** Draws the entity's shadow on the ground below it: nothing is drawn. */
	private static void m_114457_(PoseStack pose, MultiBufferSource buffers, Entity entity, float strength, float partialTick,
			net.minecraft.world.level.LevelReader level, float radius) {
	}

	public void m_114468_(boolean shouldRenderShadow) {
		this.shouldRenderShadow = shouldRenderShadow;
	}
}
