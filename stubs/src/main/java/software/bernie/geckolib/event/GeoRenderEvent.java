// Stand-in for GeckoLib: the events GeckoLib renderers post on the Forge bus.
package software.bernie.geckolib.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public interface GeoRenderEvent {
	GeoRenderer<?> getRenderer();

	/** Events of entity renderers. */
	abstract class Entity extends Event implements GeoRenderEvent {
		private final GeoEntityRenderer<?> renderer;
		private final net.minecraft.world.entity.Entity entity;

		public Entity(GeoEntityRenderer<?> renderer, net.minecraft.world.entity.Entity entity) {
			this.renderer = renderer;
			this.entity = entity;
		}

		@Override
		public GeoEntityRenderer<?> getRenderer() {
			return renderer;
		}

		public net.minecraft.world.entity.Entity getEntity() {
			return entity;
		}

		/** Posted before the entity is drawn; cancelling it skips the drawing. */
		@Cancelable
		public static class Pre extends Entity {
			private final PoseStack poseStack;
			private final BakedGeoModel model;
			private final float partialTick;

			/**
			 * The buffer source and packed light are dropped here; GeckoLib's Pre event keeps them
			 * and returns them from getters.
			 */
			public Pre(GeoEntityRenderer<?> renderer, net.minecraft.world.entity.Entity entity, PoseStack poseStack,
					BakedGeoModel model, MultiBufferSource bufferSource, float partialTick, int packedLight) {
				super(renderer, entity);
				this.poseStack = poseStack;
				this.model = model;
				this.partialTick = partialTick;
			}

			public PoseStack getPoseStack() {
				return poseStack;
			}

			public BakedGeoModel getModel() {
				return model;
			}

			public float getPartialTick() {
				return partialTick;
			}
		}

		/** Posted after the entity is drawn. */
		public static class Post extends Entity {
			private final BakedGeoModel model;

			/**
			 * The pose stack and partial tick are dropped, unlike GeckoLib's Post event, which
			 * offers getters for them.
			 */
			public Post(GeoEntityRenderer<?> renderer, net.minecraft.world.entity.Entity entity, PoseStack poseStack,
					BakedGeoModel model, float partialTick) {
				super(renderer, entity);
				this.model = model;
			}

			public BakedGeoModel getModel() {
				return model;
			}
		}

		/** Posted once per renderer so listeners can add layers to it. */
		public static class CompileRenderLayers extends Entity {
			public CompileRenderLayers(GeoEntityRenderer<?> renderer) {
				super(renderer, null);
			}
		}
	}
}
