package com.dragonminez.champions.bosses.coro.cliente;

import com.dragonminez.champions.bosses.comum.anim.AnimMat;
import com.dragonminez.champions.bosses.coro.CoroinhaEntity;
import com.dragonminez.champions.bossfight.client.BossGeoRenderer;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderer do Coroinha: o tom do corpo escurece com o silencio, o yaw e filtrado,
 * a pose pode vir da trilha de cena e uma luz ambar em aneis e desenhada voltada a camera.
 */
public final class CoroinhaDesenho extends BossGeoRenderer<CoroinhaEntity> {

    /** Filtro do giro: meia-vida (s) e velocidade maxima (graus/s). */
    private static final double GIRO_MEIA_VIDA = 0.16, GIRO_MAX = 200.0;
    /** Tom atual do corpo, calculado no {@code m_7392_} a partir do silencio e
     *  aplicado em {@code getRenderColor}. */
    private float tom = 0.82f;
    /** Yaw filtrado do quadro atual, usado em {@code applyRotations}. */
    private float yawDoQuadro;
    public static final float ESCALA_VISTA = 1.6f;
    /** Pose da trilha (x, y, z, yaw), reusada a cada quadro. */
    private final double[] pose = new double[4];

    /** Cores ambar da luz. */
    private static final int AMB = 0xFFB547, AMB2 = 0xFFE3A0;

    public CoroinhaDesenho(final EntityRendererProvider.Context context) {
        super(context, new Modelo());
        // Camada de brilho, tambem sem nevoa.
        addRenderLayer(new AutoGlowingGeoLayer<CoroinhaEntity>(this) {
            @Override
            protected RenderType getRenderType(final CoroinhaEntity e) {
                // The glow layer drops fog too, like the body.
                return BossSemNevoa.tipo(super.getRenderType(e));
            }
        });
        withScale(0.98461545f);
        // Sem sombra.
        f_114477_ = 0f;
    }

    /** Modelo GeckoLib do Coroinha. */
    static final class Modelo extends GeoModel<CoroinhaEntity> {
        private static final ResourceLocation GEO = id("geo/entity/coroinha.geo.json");
        private static final ResourceLocation TEX = id("textures/entity/coro/coro.png");
        private static final ResourceLocation ANIM = id("animations/entity/coroinha.animation.json");

        private static ResourceLocation id(String path) {
            return ResourceLocation.fromNamespaceAndPath("dragonminez", path);
        }

        @Override public ResourceLocation getModelResource(final CoroinhaEntity e) { return GEO; }
        @Override public ResourceLocation getTextureResource(final CoroinhaEntity e) { return TEX; }
        @Override public ResourceLocation getAnimationResource(final CoroinhaEntity e) { return ANIM; }
    }

    @Override
    public void m_7392_(final CoroinhaEntity e, final float yaw, final float ptt, final PoseStack pose,
                        final MultiBufferSource buffer, final int light) {
        // O corpo escurece com o silencio.
        tom = 0.82f - 0.28f * CoroCliente.silencio();
        // Na trilha de cena, posicao e yaw vem dela.
        final boolean em = e.trilha.em(BossQuadro.segundos(), this.pose);
        final double feed = em ? this.pose[3] : e.m_5675_(ptt);
        // The filter steps once per rendered frame using the frame dt, and the result is wrapped
        // to degrees.
        yawDoQuadro = (float) AnimMat.enrolarGraus(
                e.giro.passoGraus(feed, GIRO_MEIA_VIDA, BossQuadro.dt(), GIRO_MAX));
        // Push and pop sit in try/finally, so an exception from the super render still leaves the
        // stack balanced.
        pose.m_85836_();
        try {
            if (em) {
                // Desloca da posicao interpolada para a pose da trilha.
                final double cx = e.f_19854_ + (e.m_20185_() - e.f_19854_) * ptt;
                final double cy = e.f_19855_ + (e.m_20186_() - e.f_19855_) * ptt;
                final double cz = e.f_19856_ + (e.m_20189_() - e.f_19856_) * ptt;
                // The stack already sits at the interpolated position, so only the difference to
                // the trail pose is applied.
                pose.m_85837_(this.pose[0] - cx, this.pose[1] - cy, this.pose[2] - cz);
            }
            // Always full-bright, whatever light was passed in.
            super.m_7392_(e, yawDoQuadro, ptt, pose, buffer, 0xF000F0);
        } finally {
            pose.m_85849_();
        }
        // A luz ancora na pose da trilha ou na posicao interpolada.
        final double vx = e.f_19854_ + (e.m_20185_() - e.f_19854_) * ptt;
        final double vy = e.f_19855_ + (e.m_20186_() - e.f_19855_) * ptt;
        final double vz = e.f_19856_ + (e.m_20189_() - e.f_19856_) * ptt;
        luz(e, pose, buffer,
                em ? this.pose[0] : vx, em ? this.pose[1] : vy, em ? this.pose[2] : vz,
                vx, vy, vz);
    }

    /** Luz em dois aneis concentricos voltados para a camera, acima da ancora
     *  ({@code ax, ay, az}); os vertices ficam relativos a posicao da entidade
     *  ({@code cx, cy, cz}). O centro tem alfa e a borda do anel some. */
    private static void luz(final CoroinhaEntity e, final PoseStack pm,
                            final MultiBufferSource buffer,
                            final double ax, final double ay, final double az,
                            final double cx, final double cy, final double cz) {
        // altura da luz acima da ancora
        final double topo = 5.720000314712525;
        final double lx = ax, ly = ay + topo, lz = az;
        final Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        final VertexConsumer v = buffer.m_6299_(BossSemNevoa.tipo(DsDesenho.luz()));
        final Matrix4f mat = pm.m_85850_().m_252922_();
        final double fx0 = cam.f_82479_ - lx, fy0 = cam.f_82480_ - ly, fz0 = cam.f_82481_ - lz;
        final double fodo = Math.sqrt(fx0 * fx0 + fy0 * fy0 + fz0 * fz0);
        // With the camera at the light centre there is no facing direction, so nothing is drawn.
        if (fodo <= 1.0E-6) return;
        final double fwx = fx0 / fodo, fwy = fy0 / fodo, fwz = fz0 / fodo;
        // up × forward with up = (0, 1, 0). Looking straight up or down this is zero, so world X
        // is used instead.
        double rx = fwz, rz = -fwx; // up x frente
        final double rl = Math.sqrt(rx * rx + rz * rz);
        if (rl < 1.0E-6) { rx = 1.0; rz = 0.0; } else { rx /= rl; rz /= rl; }
        final double ux = fwy * rz, uy = fwz * rx - fwx * rz, uz = -fwy * rx; // frente x direita
        for (int camada = 0; camada < 2; camada++) {
            // Outer ring: 6.0 blocks at alpha 0.42 (107). Inner ring: 2.6 blocks at alpha 0.60
            // (153).
            final double raio = camada == 0 ? 6.0 : 2.6;
            final int ext = camada == 0 ? argb(0.42f, AMB) : argb(0.60f, AMB2);
            // Edge colour has alpha 0, so each ring fades out to its rim.
            final int cen = (camada == 0 ? AMB : AMB2) & 0xFFFFFF;
            for (int i = 0; i < 12; i++) { // ring
                final double a0 = 2 * Math.PI * i / 12.0, a1 = 2 * Math.PI * (i + 1) / 12.0;
                final double ex0 = lx + (rx * Math.cos(a0) + ux * Math.sin(a0)) * raio,
                        ey0 = ly + uy * Math.sin(a0) * raio,
                        ez0 = lz + (rz * Math.cos(a0) + uz * Math.sin(a0)) * raio;
                final double ex1 = lx + (rx * Math.cos(a1) + ux * Math.sin(a1)) * raio,
                        ey1 = ly + uy * Math.sin(a1) * raio,
                        ez1 = lz + (rz * Math.cos(a1) + uz * Math.sin(a1)) * raio;
                v(v, mat, lx - cx, ly - cy, lz - cz, ext);
                v(v, mat, ex0 - cx, ey0 - cy, ez0 - cz, cen);
                v(v, mat, ex1 - cx, ey1 - cy, ez1 - cz, cen);
                // The fourth vertex repeats the third, so each four-vertex slice covers one
                // triangle.
                v(v, mat, ex1 - cx, ey1 - cy, ez1 - cz, cen);
            }
        }
    }

    private static int argb(final float a, final int rgb) {
        // Alpha is clamped to [0, 1] before being packed.
        return (Math.round(Math.max(0f, Math.min(1f, a)) * 255f) << 24) | (rgb & 0x00FFFFFF);
    }

    private static void v(final VertexConsumer v, final Matrix4f m,
                          final double x, final double y, final double z, final int argb) {
        v.m_252986_(m, (float) x, (float) y, (float) z)
                .m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                .m_5752_();
    }

    @Override
    protected void applyRotations(final CoroinhaEntity e, final PoseStack pose,
                                  final float age, final float yaw, final float ptt) {
        // Usa o yaw ja filtrado no m_7392_ no lugar do recebido.
        super.applyRotations(e, pose, age, yawDoQuadro, ptt);
    }

    @Override
    public Color getRenderColor(final CoroinhaEntity e, final float ptt, final int packed) {
        // Tom calculado no m_7392_.
        return Color.ofRGBA(tom, tom, tom, 1f);
    }

    @Override
    public boolean m_6512_(final CoroinhaEntity e) {
        return false;
    }

    @Override
    public RenderType getRenderType(final CoroinhaEntity e, final ResourceLocation location,
                                    final MultiBufferSource buffer, final float ptt) {
        // Body render type also drops fog.
        return BossSemNevoa.tipo(RenderType.m_110458_(location));
    }
}
