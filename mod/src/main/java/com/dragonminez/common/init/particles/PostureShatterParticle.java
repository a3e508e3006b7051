/*
 * Client particle for the shatter burst of a posture break, drawn in one of three modes chosen
 * once in the constructor. In soft mode ImpactoFxSoftCliente has claimed the effect and nothing is
 * drawn here. In nova mode each frame goes to QuebraPosturaNovaCliente with a floor height and two
 * flags. Otherwise PostureShatterGeometry quads are built and uploaded here with additive
 * blending. The clamped scale sizes the bounding box and the drawing, and the constructor also
 * fires the camera feedback.
 */
package com.dragonminez.common.init.particles;

import com.dragonminez.champions.fight.client.ImpactoFxSoftCliente;
import com.dragonminez.champions.multidao.client.MultidaoFx;
import com.dragonminez.client.render.effects.PostureBreakCameraFeedback;
import com.dragonminez.client.render.effects.PostureShatterGeometry;
import com.dragonminez.client.render.effects.QuebraPosturaNovaCliente;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/** Estilhaços da quebra de postura. */
public final class PostureShatterParticle extends Particle {
	private final float scale;
	private final boolean overBodies, nova, leve, soft;
	private final double chaoY;

	public PostureShatterParticle(ClientLevel world, double x, double y, double z, double size) {
		super(world, x, y, z);
		this.f_107225_ = 24;
		this.f_107219_ = false;
		this.f_107226_ = 0f;
		this.f_107215_ = 0; this.f_107216_ = 0; this.f_107217_ = 0;
		// Non-finite or non-positive sizes fall back to 1, and the rest are clamped to 1..3, so
		// size 5 gives scale 3 and a box half-width of 3.2 × 3 = 9.6.
		this.scale = (float) (Double.isFinite(size) && size > 0 ? Math.max(1.0, Math.min(3.0, size)) : 1.0);
		double r = 3.2 * scale;
		this.m_107259_(new AABB(x - r, y - r, z - r, x + r, y + r, z + r));
		// Computed once for the whole life: when true, the default path turns off the depth test,
		// and nova receives it as a flag.
		this.overBodies = PostureBreakCameraFeedback.inSight(world, x, y, z);
		PostureBreakCameraFeedback.trigger(x, y, z, scale);
		// Modo suave: a partícula fica a cargo do ImpactoFxSoftCliente e nada é desenhado aqui.
		this.soft = ImpactoFxSoftCliente.quebraPosturaSuave()
				&& ImpactoFxSoftCliente.particula("quebra", x, y, z, 1, 1, 1, scale);
		// Soft mode wins, so nova needs both soft off and QUEBRA_POSTURA equal to "nova".
		this.nova = !soft && "nova".equals(ImpactoFxSoftCliente.QUEBRA_POSTURA);
		// Procura o topo do primeiro bloco sólido logo abaixo do ponto da quebra (até 3 blocos).
		double chao = Double.NaN;
		if (nova) {
			// Nova uses 40 in place of 24 and a tighter box of 3 × scale.
			f_107225_ = 40;
			double max = 3.0f * scale;
			this.m_107259_(new AABB(x - max, y - max, z - max, x + max, y + max, z + max));
			BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
			for (int d = 0; d <= 3; d++) {
				// d runs 0..3, so the origin block and the three below it are checked, stopping at
				// the first non-empty shape.
				bp.m_122169_(Math.floor(x), Math.floor(y) - d, Math.floor(z));
				VoxelShape shape = world.m_8055_(bp).m_60812_(world, bp);
				if (!shape.m_83281_()) {
					double topo = bp.m_123342_() + shape.m_83297_(Direction.Axis.Y);
					// Só vale como chão se o topo estiver até 2.2 blocos abaixo da origem.
					if (topo <= y && (y - topo) <= 2.2) chao = topo;
					break;
				}
			}
		}
		// NaN means no floor was found, and it is always NaN when nova is off.
		this.chaoY = chao;
		// Versão leve com multidão ou qualidade cinemática LOW.
		this.leve = nova && (MultidaoFx.multidao()
				|| "LOW".equals(ConfigManager.getUserConfig().getCinematicQuality()));
	}

	@Override public ParticleRenderType m_7556_() { return ParticleRenderType.f_107433_; }

	@Override
	public void m_5744_(VertexConsumer vc, Camera camera, float pt) {
		if (soft) return;
		if (nova) {
			QuebraPosturaNovaCliente.render(
				camera, f_107212_, f_107213_, f_107214_, scale, f_107224_ + pt, chaoY, overBodies, leve);
			return;
		}
		Vec3 cam = camera.m_90583_();
		PoseStack ps = new PoseStack();
		// The pose is offset from the camera position, then turned by the camera rotation, then
		// scaled evenly.
		ps.m_85837_(f_107212_ - cam.f_82479_, f_107213_ - cam.f_82480_, f_107214_ - cam.f_82481_);
		ps.m_252781_(camera.m_253121_());
		ps.m_85841_(scale, scale, scale);
		Matrix4f mat = ps.m_85850_().m_252922_();
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		RenderSystem.setShader(GameRenderer::m_172811_);
		RenderSystem.enableBlend();
		// Additive blending with depth writes off, so overlapping shards brighten instead of
		// hiding each other.
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		RenderSystem.disableCull();
		RenderSystem.depthMask(false);
		if (overBodies) RenderSystem.disableDepthTest();
		// The finally block restores GL state even if drawing throws, and it turns the depth test
		// back on whether or not it was disabled.
		try {
			b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			boolean low = "LOW".equals(ConfigManager.getUserConfig().getCinematicQuality());
			// Each callback quad becomes four vertices with per-corner colours, and progress is
			// (f_107224_ + pt) / f_107225_, e.g. 12.5 / 24 ≈ 0.52.
			PostureShatterGeometry.draw((ax, ay, bx, by, cx, cy, dx, dy, ca, cb, cc, cd) -> {
				vertex(b, mat, ax, ay, ca);
				vertex(b, mat, bx, by, cb);
				vertex(b, mat, cx, cy, cc);
				vertex(b, mat, dx, dy, cd);
			}, (f_107224_ + pt) / (float) f_107225_, low);
			BufferUploader.m_231202_(b.m_231175_());
		} finally {
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(true);
			RenderSystem.enableCull();
			RenderSystem.defaultBlendFunc();
		}
	}

	private static void vertex(BufferBuilder b, Matrix4f m, double x, double y, int c) {
		// c is packed ARGB, and >>> keeps alpha in 0..255, so 0x80FF0000 gives red 255, green 0,
		// blue 0, alpha 128.
		b.m_252986_(m, (float) x, (float) y, 0).m_6122_((c >> 16) & 255, (c >> 8) & 255, c & 255, c >>> 24).m_5752_();
	}
}
