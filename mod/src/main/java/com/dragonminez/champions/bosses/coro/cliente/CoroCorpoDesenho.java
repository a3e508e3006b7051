package com.dragonminez.champions.bosses.coro.cliente;

import com.dragonminez.champions.bosses.coro.CoroCorpoEntity;
import com.dragonminez.champions.bosses.coro.CoroEntidades;
import com.dragonminez.champions.bossfight.client.BossGeoRenderer;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Desenha o corpo do Coro. */
public final class CoroCorpoDesenho extends BossGeoRenderer<CoroCorpoEntity> {

    // Estado POR FRAME do render em curso (o renderer é um só para todas as entidades).
    private float tom = 1f;
    private float brilho = 1f;
    /** 0 = sopro, 1 = normal, 2 = alvo; o critério de acender fica em {@code CoroFxCalc.acende}. */
    private int modo;
    /** Fração acesa, vinda da entidade. */
    private float acesas = 1f;
    /** Corte deste frame, calculado a partir de {@code acesas}. */
    private float corte = Float.MAX_VALUE;
    private float minY;
    private float maxY;

    /**
     * Ligado durante o pass de brilho quando o modo não é 0: aí
     * {@code renderCubesOfBone} filtra os cubos; fora dele fica o caminho original do GeckoLib.
     */
    private boolean noBrilho;

    /**
     * The model last measured. It is compared by identity, as is the cubos map, so a new baked
     * model instance forces a full re-measure.
     */
    private BakedGeoModel medido;
    /** centro Y + distância do centro de cada cubo ao "rosa" e ao "sino". */
    private final Map<GeoCube, float[]> cubos = new IdentityHashMap<>();

    public CoroCorpoDesenho(EntityRendererProvider.Context ctx) {
        super(ctx, new CoroCorpoModelo());
        addRenderLayer(new Janelas(this));
        // SEM sombra.
        f_114477_ = 0f;
    }

    /** Camada de brilho do corpo. */
    private static final class Janelas extends AutoGlowingGeoLayer<CoroCorpoEntity> {
        private final CoroCorpoDesenho dono;

        Janelas(CoroCorpoDesenho dono) {
            super(dono);
            this.dono = dono;
        }

        @Override
        protected RenderType getRenderType(CoroCorpoEntity entity) {
            return BossSemNevoa.tipo(super.getRenderType(entity));
        }

        @Override
        public void render(PoseStack poseStack, CoroCorpoEntity animatable, BakedGeoModel model,
                           RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            float b = dono.brilho;
            // Near-zero brightness skips the whole glow pass.
            if (b <= 0.01F) return;
            // This must run before reRender, because renderCubesOfBone reads cubos and corte
            // during it.
            dono.medir(model);
            // re-render manual com o tipo sem névoa, luz cheia e a cor do brilho.
            RenderType tipo = getRenderType(animatable);
            // Only the glow pass filters cubes, and mode 0 (sopro) draws them all. The finally
            // block clears the flag so an exception cannot leave the normal pass filtering.
            dono.noBrilho = dono.modo != 0;
            try {
                getRenderer().reRender(model, poseStack, bufferSource, animatable,
                        tipo, bufferSource.m_6299_(tipo), partialTick,
                        15728880, OverlayTexture.f_118083_,
                        b, b, b, 1f);
            } finally {
                dono.noBrilho = false;
            }
        }
    }

    /** Mede os cubos uma vez por modelo e recalcula o corte a cada frame. */
    private void medir(BakedGeoModel model) {
        if (model != medido) {
            cubos.clear();
            minY = Float.MAX_VALUE;
            maxY = -Float.MAX_VALUE;
            float[] rosa = ponto(model, "rosa", 0f);
            float[] sino = ponto(model, "sino", -180f);
            for (var dedo : model.topLevelBones()) medir(dedo, rosa, sino);
            // With no measured cubes, min is still above max. Collapsing both to 0 gives corte a
            // finite range.
            if (minY > maxY) { minY = 0f; maxY = 0f; }
            medido = model;
        }
        corte = CoroFxCalc.corte(acesas, minY, maxY);
    }

    /**
     * Quads/vértices guardam as posições BASE do json: o centro de cada cubo é a média
     * dos seus vértices.
     */
    private void medir(GeoBone dedo, float[] rosa, float[] sino) {
        for (GeoCube cubo : dedo.getCubes()) {
            float sx = 0, sy = 0, sz = 0;
            int n = 0;
            for (GeoQuad face : cubo.quads()) {
                if (face == null) continue;
                for (GeoVertex v : face.vertices()) {
                    sx += v.position().x();
                    sy += v.position().y();
                    sz += v.position().z();
                    n++;
                }
            }
            // Cubes with no vertices stay out of the map, so the glow pass always draws them (c ==
            // null).
            if (n == 0) continue;
            // A box has 6 quads of 4 vertices, and each corner is counted 3 times, so the mean of
            // the 24 points is still the box centre.
            float cx = sx / n, cy = sy / n, cz = sz / n;
            cubos.put(cubo, new float[]{cy, dist(cx, cy, cz, rosa), dist(cx, cy, cz, sino)});
            minY = Math.min(minY, cy);
            maxY = Math.max(maxY, cy);
        }
        for (GeoBone filho : dedo.getChildBones()) medir(filho, rosa, sino);
    }

    private static float dist(float x, float y, float z, float[] p) {
        float dx = x - p[0], dy = y - p[1], dz = z - p[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Pivô do osso em blocos, com deslocamento em Y; sem o osso, um ponto muito abaixo. */
    private static float[] ponto(BakedGeoModel model, String nome, float deslocY) {
        // Pivots are divided by 16 to match vertex units. For example, sino at pivot Y 200 becomes
        // (200 - 180) / 16 = 1.25. A missing bone lands at -1e6, so every distance to it is huge.
        return model.getBone(nome)
                .map(b -> new float[]{b.getPivotX() / 16f,
                        (b.getPivotY() + deslocY) / 16f, b.getPivotZ() / 16f})
                .orElse(new float[]{0f, -1e6f, 0f});
    }

    /** No pass de brilho, desenha só os cubos aprovados por {@code CoroFxCalc.acende} (os não medidos sempre). */
    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        if (!noBrilho) {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            return;
        }
        if (bone.isHidden()) return;
        for (GeoCube cubo : bone.getCubes()) {
            float[] c = cubos.get(cubo);
            if (c == null || CoroFxCalc.acende(modo, c[0], corte, c[1], c[2])) {
                // Push and pop around each cube so that renderCube's transforms never carry into
                // the next cube.
                poseStack.m_85836_();
                renderCube(poseStack, cubo, buffer, packedLight, packedOverlay, red, green, blue, alpha);
                poseStack.m_85849_();
            }
        }
    }

    @Override
    public void m_7392_(CoroCorpoEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        CoroFx.corpoVisto(entity);
        entity.manterSecao();
        float hp = CoroCliente.silencio();
        byte estado = entity.estado();
        // Bit 4 (alvo) wins over bit 2 (sopro) when choosing the mode.
        boolean alvo = (estado & 4) != 0;
        boolean sopro = (estado & 2) != 0;
        // O silêncio escurece o tom e apaga parte do brilho.
        this.tom = 0.82f - 0.28f * hp;
        this.modo = alvo ? 2 : (sopro ? 0 : 1);
        this.acesas = entity.acesas();
        // With hp 0 this is 1.0 in pure sopro and 0.8 otherwise. With hp 1 it is multiplied by
        // 0.45, giving 0.45 or 0.36.
        this.brilho = (sopro && !alvo ? 1.0f : 0.8f) * (1f - 0.55f * hp);

        // Leva o desenho da posição da entidade até a raiz do corpo.
        Vec3 at = entity.m_20318_(partialTick);
        Vector3f v = entity.raiz();
        float yaw = entity.yawCorpo() * ((float) Math.PI / 180f);
        poseStack.m_85836_();
        // The pose starts at the interpolated entity position, so this offset places the root in
        // world terms.
        poseStack.m_85837_(v.x - at.f_82479_, v.y - at.f_82480_, v.z - at.f_82481_);
        // Base ortonormal a partir do yaw do corpo.
        Vector3f fx = new Vector3f((float) Math.sin(yaw), 0f, -(float) Math.cos(yaw));
        Vector3f up = new Vector3f(0f, 1f, 0f).cross(fx).normalize();
        Vector3f side = new Vector3f(fx).cross(up);
        Matrix3f fsl = new Matrix3f(up, side, fx);
        poseStack.m_85850_().m_252922_().mul(new Matrix4f(fsl));
        poseStack.m_85850_().m_252943_().mul(fsl);
        float eq = 1.4545455f;
        poseStack.m_85841_(eq, eq, eq);
        try {
            // Light is forced to full regardless of packedLight. The finally block below always
            // pops the push above.
            super.m_7392_(entity, 0f, partialTick, poseStack, bufferSource, 15728880);
        } finally {
            poseStack.m_85849_();
        }
    }

    @Override
    public Color getRenderColor(CoroCorpoEntity animatable, float partialTick, int packedLight) {
        return Color.ofRGBA(tom, tom, tom, 1f);
    }

    /**
     * Left empty on purpose, because the basis built in m_7392_ is the only rotation; the super
     * call also gets yaw 0.
     */
    @Override
    protected void applyRotations(CoroCorpoEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
    }

    @Override
    public boolean m_6512_(CoroCorpoEntity entity) {
        return false;
    }

    @Override
    public RenderType getRenderType(CoroCorpoEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // The main pass uses the same no-fog wrapper as the glow layer.
        return BossSemNevoa.tipo(RenderType.m_110458_(texture));
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registro {
        private Registro() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(CoroEntidades.CORPO, CoroCorpoDesenho::new);
            event.registerEntityRenderer(CoroEntidades.COROINHA, CoroinhaDesenho::new);
        }
    }
}
