package com.dragonminez.client.init.blocks.renderer;

import com.dbchampions.core.common.CoreBlocks;
import com.dbchampions.core.common.blockentity.DragonAltarBlockEntity;
import com.dragonminez.champions.dragon.ManagedDragonPresentation;
import com.dragonminez.client.init.blocks.model.DragonAltarModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntityType;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Dos capas: tallado (bones) y glow; las esferas se dibujan con su propia pose encima. */
public class DragonAltarRenderer implements BlockEntityRenderer<DragonAltarBlockEntity> {
	/**
	 * There is one animatable per block entity so animation state survives between frames. Entries
	 * whose block entity has been removed or unloaded are dropped on the next render.
	 */
	private final Map<DragonAltarBlockEntity, DragonAltarAnimatable> altars = new WeakHashMap<>();
	private final Geo geo = new Geo();

	public DragonAltarRenderer(BlockEntityRendererProvider.Context context) {}

	public static void register() {
		BlockEntityRenderers.m_173590_((BlockEntityType) CoreBlocks.DRAGON_ALTAR_BE.get(), DragonAltarRenderer::new);
	}

	@Override
	public void m_6922_(DragonAltarBlockEntity altar, float partialTick, PoseStack poseStack,
											 MultiBufferSource buffers, int packedLight, int packedOverlay) {
		this.altars.keySet().removeIf(be -> be.m_58901_());
		DragonAltarAnimatable animatable = this.altars
				.computeIfAbsent(altar, DragonAltarAnimatable::new);
		poseStack.m_85836_();
		poseStack.m_85837_(0, -0.51, 0); // Lower the model by 0.51 blocks.
		this.geo.render(poseStack, animatable, buffers, null, null, packedLight);
		poseStack.m_85849_();
	}

	@Override
	public boolean m_5932_(DragonAltarBlockEntity altar) {
		return true; // Bones outside the block bounds would otherwise be frustum-culled.
	}

	@Override
	public int m_142163_() {
		return 96;
	}

	/** Capa de brillo: vuelve a dibujar el modelo con la máscara de glow a luz máxima. */
	private static final class Glow extends GeoRenderLayer<DragonAltarAnimatable> {
		Glow(GeoRenderer<DragonAltarAnimatable> renderer) {
			super(renderer);
		}

		@Override
		public void render(PoseStack poseStack, DragonAltarAnimatable animatable, BakedGeoModel model,
					RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer,
					float partialTick, int packedLight, int packedOverlay) {
			DragonAltarBlockEntity altar = animatable.altar();
			// Without a level there is no game time to drive the pulse, so the glow is skipped for
			// that frame.
			if (altar.m_58904_() == null) return;
			// The ready pulse swings between 0.30 and 1.0, with a period of about 35 ticks (2π /
			// 0.18). The idle glow is 0.15 with no balls and 0.50 with all 7.
			long now = altar.m_58904_().m_46467_();
			// Altar listo: pulso; si no, brillo residual según el número de esferas.
			float intensity = altar.ready(now)
					? 0.65F + 0.35F * (float) Math.sin((now + partialTick) * 0.18)
					: 0.15F + 0.05F * altar.count();
			// Durante la invocación, la intensidad la fija la presentación del dragón.
			float summoning = ManagedDragonPresentation.altarGlow(altar.m_58899_());
			// A negative value means no summoning is in progress. Zero or more overrides the ready
			// or idle glow, so 0 turns the mask fully dark.
			if (summoning >= 0)
				intensity = summoning;
			RenderType glow = RenderType.m_110488_(DragonAltarModel.glow(animatable));
			// The mask is drawn at full-bright light, so only the intensity, passed as an equal
			// RGB tint, controls how bright it shows.
			getRenderer().reRender(model, poseStack, buffers, animatable, glow,
                    buffers.m_6299_(glow), partialTick, 15728880, OverlayTexture.f_118083_, intensity, intensity, intensity, 1F);
		}
	}

	private static final class Geo extends GeoObjectRenderer<DragonAltarAnimatable> {
		Geo() {
			super(new DragonAltarModel());
			addRenderLayer(new Glow(this));
		}

		@Override
		public void preRender(PoseStack poseStack, DragonAltarAnimatable animatable, BakedGeoModel model,
						MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
						float partialTick, int packedLight, int packedOverlay,
						float red, float green, float blue, float alpha) {
			super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
					partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// The glow re-render returns before the hiding loop, so it uses the hidden flags the
			// main pass already set on the same baked model.
			if (isReRender) {
				// Glow layer: offset applied directly on the pose stack.
				poseStack.m_252880_(-0.5F, -0.51F, -0.5F);
				return;
			}
			// Stars 1 to 7 map to the bones "esfera_1" to "esfera_7". A bone missing from the
			// model is simply skipped.
			for (int star = 1; star <= 7; star++) { // Oculta las esferas que no deben verse en el altar.
				boolean visible = animatable.ballVisible(star);
				model.getBone("esfera_" + star).ifPresent(bone -> bone.setHidden(!visible));
			}
		}

		@Override
		public void renderRecursively(PoseStack poseStack, DragonAltarAnimatable animatable, GeoBone bone,
						RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
						boolean isReRender, float partialTick, int packedLight, int packedOverlay,
						float red, float green, float blue, float alpha) {
			String name = bone.getName();
			// Only bone names of exactly 8 characters ("esfera_" plus one digit) are looked up.
			// The digit minus '1' gives the ball index, 0 to 6 for stars 1 to 7. A null pose draws
			// the bone as ordinary carving.
			ManagedDragonPresentation.BallPose pose = name.startsWith("esfera_") && name.length() == 8
					? ManagedDragonPresentation.ballPose(animatable.altar().m_58899_(),
							name.charAt(7) - '1') : null;
			if (pose == null) { // Tallado del altar
				super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
						isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
				return;
			}
			// Esfera: centro en su sitio del aro + desplazamiento, rotación y escala de la pose.
			double a = (name.charAt(7) - '1') * Math.PI * 2 / 7;
			float cx = (float) (Math.cos(a) * 1.35F);
			float cy = 1.1625F;
			float cz = (float) (Math.sin(a) * 1.35F);
			poseStack.m_85836_();
			poseStack.m_252880_(cx + pose.dx(), cy + pose.dy(), cz + pose.dz());
			poseStack.m_252781_(Axis.f_252436_.m_252961_(pose.yaw()));
			poseStack.m_252781_(Axis.f_252529_.m_252961_(pose.pitch()));
			poseStack.m_85841_(pose.scale(), pose.scale(), pose.scale());
			// Translating back after rotating and scaling makes the pose pivot around the ball's
			// ring position instead of the model origin.
			poseStack.m_252880_(-cx, -cy, -cz);
			// Oscurece el color según el grado de petrificación.
			float k = pose.stone();
			// At stone 1 the colour is scaled to 0.70 red, 0.78 green and 0.90 blue, a bluish
			// grey. At stone 0 it is unchanged.
			super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
					isReRender, partialTick, packedLight, packedOverlay,
					red * (1F - 0.30F * k), green * (1F - 0.22F * k), blue * (1F - 0.10F * k), alpha);
			// This pop pairs with the push above, so one ball's pose never carries over to the
			// next bone.
			poseStack.m_85849_();
		}
	}
}
