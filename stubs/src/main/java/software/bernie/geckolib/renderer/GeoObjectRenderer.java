// Stand-in for GeckoLib: the renderer of a GeckoLib object that is not an entity. Keeps its model and layers; draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoObjectRenderer<T extends GeoAnimatable> implements GeoRenderer<T> {
	protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
	protected final GeoModel<T> model;
	protected T animatable;
	protected Matrix4f objectRenderTranslations = new Matrix4f();
	protected float scaleWidth = 1;
	protected float scaleHeight = 1;

	public GeoObjectRenderer(GeoModel<T> model) {
		this.model = model;
	}

	@Override
	public GeoModel<T> getGeoModel() {
		return model;
	}

	@Override
	public T getAnimatable() {
		return animatable;
	}

	public GeoObjectRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
		renderLayers.add(renderLayer);
		return this;
	}

	public void render(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, RenderType renderType,
			VertexConsumer buffer, int packedLight) {
		// Only the animatable is recorded; GeckoLib's render draws the model and runs its layers
		// here.
		this.animatable = animatable;
	}
}
