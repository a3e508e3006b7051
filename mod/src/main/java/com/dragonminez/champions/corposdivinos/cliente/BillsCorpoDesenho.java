package com.dragonminez.champions.corposdivinos.cliente;

import com.dragonminez.champions.corposdivinos.BillsCorpoEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Render do Corpo de Bills: GeckoLib {@code master_beerus.geo.json}, com aura, camada de brilho e billboards
 * dos efeitos nos bones 'fx_*'.
 */
public class BillsCorpoDesenho extends GeoEntityRenderer<BillsCorpoEntity> {

    public static final ResourceLocation GEO = ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/master/master_beerus.geo.json");
    public static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/master/master_beerus.png");
    public static final ResourceLocation ANIM = ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/master/master_beerus.animation.json");

    /** Folha dos efeitos desenhados nos bones 'fx_*'. */
    public static final ResourceLocation FX = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/master/master_beerus_fx.png");

    /**
     * Recorte da folha (grade 4x2) e tamanho de cada efeito: {@code {coluna, linha, tamanho}}.
     */
    static final java.util.Map<String, float[]> SPRITES = java.util.Map.ofEntries(
            java.util.Map.entry("fx_hakai", new float[]{2f, 0f, 7.5f}),
            java.util.Map.entry("fx_dedo", new float[]{1f, 1f, 2.6f}),
            java.util.Map.entry("fx_sol", new float[]{0f, 0f, 24.0f}),
            java.util.Map.entry("fx_destruicao", new float[]{1f, 0f, 20.0f}),
            java.util.Map.entry("fx_orbe1", new float[]{0f, 1f, 4.6f}),
            java.util.Map.entry("fx_orbe2", new float[]{0f, 1f, 4.6f}),
            java.util.Map.entry("fx_orbe3", new float[]{0f, 1f, 4.6f}),
            java.util.Map.entry("fx_orbe4", new float[]{0f, 1f, 4.6f}),
            java.util.Map.entry("fx_orbe5", new float[]{0f, 1f, 4.6f}),
            java.util.Map.entry("fx_orbe6", new float[]{0f, 1f, 4.6f}));

    public BillsCorpoDesenho(EntityRendererProvider.Context ctx) {
        super(ctx, new Modelo());
        addRenderLayer(new Brilho(this));
        // Base shadow radius. The render multiplies it by the entity scale every frame.
        this.f_114477_ = 0.4f;
    }

    @Override
    public RenderType getRenderType(BillsCorpoEntity animatable, ResourceLocation texture, @org.jetbrains.annotations.Nullable MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_110452_(texture);
    }

    @Override
    public void m_7392_(BillsCorpoEntity e, float yaw, float pt, PoseStack mat, MultiBufferSource b, int luz) {
        // Escala da entidade: aplicada na pose e no raio da sombra.
        float s = e.m_6134_();
        this.f_114477_ = 0.4f * s;
        // Os efeitos seguem os bones 'fx_*': liga o tracking das matrizes para obter a posição no mundo.
        // Defensivo: se o modelo falhar, não derruba o render.
        software.bernie.geckolib.cache.object.BakedGeoModel model = null;
        // If the lookup throws before assignment, model stays null and no effects are drawn.
        try {
            model = getGeoModel().getBakedModel(getGeoModel().getModelResource(e));
            for (String fx : SPRITES.keySet()) {
                // Tracking must be on before the body render so the bones' world positions exist
                // when desenharFx reads them. Missing bones are skipped.
                model.getBone(fx).ifPresent(bone -> bone.setTrackingMatrices(true));
            }
        } catch (RuntimeException hud) {
            // sem modelo: os efeitos não são desenhados
        }
        MultiBufferSource comAura = BillsCorpoAura.antes(e, b, mat, pt, s);
        try {
            mat.m_85836_();
            mat.m_85841_(s, s, s);
            super.m_7392_(e, yaw, pt, mat, comAura, luz);
            mat.m_85849_();
        } finally {
            // Capture ends only when antes wrapped the buffer. It sits in finally so a failing
            // body render still ends it.
            if (comAura != b) {
                BillsCorpoAura.depois(e);
            }
        }
        // Os efeitos vão depois do corpo, no buffer original (fora da captura da aura).
        if (model != null) {
            // Drawn after the body and into b, not comAura, so the effects stay out of the aura
            // silhouette.
            desenharFx(e, model, mat, b);
        }
    }

    /** Camada de brilho; com a aura ativa, suspende a captura da silhueta enquanto desenha. */
    static final class Brilho extends AutoGlowingGeoLayer<BillsCorpoEntity> {

        Brilho(BillsCorpoDesenho renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack p, BillsCorpoEntity e, software.bernie.geckolib.cache.object.BakedGeoModel m,
                           RenderType t, MultiBufferSource b, VertexConsumer buf, float pt, int l, int ov) {
            if (!e.bandeira(16)) {
                super.render(p, e, m, t, b, buf, pt, l, ov);
                return;
            }
            // The glow pass would otherwise be captured into the aura silhouette. Capture resumes
            // in finally even if the render throws.
            com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi.suspenderCaptura();
            try {
                super.render(p, e, m, t, b, buf, pt, l, ov);
            } finally {
                com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi.retomarCaptura();
            }
        }
    }

    /**
     * Billboards dos efeitos na posição de mundo de cada bone 'fx_*' visível, com recorte e tamanho de
     * {@link #SPRITES} escalados pela escala do bone e da entidade, em luz máxima.
     */
    private void desenharFx(BillsCorpoEntity e, software.bernie.geckolib.cache.object.BakedGeoModel model,
                            PoseStack mat, MultiBufferSource b) {
        net.minecraft.world.phys.Vec3 cam = e.m_20182_();
        float s = e.m_6134_();
        VertexConsumer buf = null;
        for (java.util.Map.Entry<String, float[]> entrada : SPRITES.entrySet()) {
            software.bernie.geckolib.cache.object.GeoBone fx = model.getBone(entrada.getKey()).orElse(null);
            if (fx == null || fx.isHidden()) continue;
            // bone encolhido pela animação: nada a desenhar
            float scaleFx = Math.max(fx.getScaleX(), fx.getScaleY());
            if (scaleFx < 0.01f) continue;
            Vector3d p = fx.getWorldPosition();
            // A zero position is treated as not yet tracked and skipped.
            if (p == null || (p.x == 0 && p.y == 0 && p.z == 0)) continue;
            // The buffer is fetched lazily, only if at least one effect is drawn.
            if (buf == null) buf = b.m_6299_(RenderType.m_234338_(FX));
            float[] spr = entrada.getValue();
            // Sizes are in 1/16 units, halved for the quad's half-size. Example: fx_sol 24 at bone
            // and entity scale 1 gives W = 24/16*0.5 = 0.75, a quad 1.5 wide.
            float W = spr[2] * scaleFx * s / 16f * 0.5f; // /2 pro half-size
            mat.m_85836_();
            mat.m_85837_((p.x - cam.f_82479_) * s, (p.y - cam.f_82480_) * s, (p.z - cam.f_82481_) * s);
            mat.m_252781_(this.f_114476_.m_253208_()); // billboard
            Matrix4f pm = mat.m_85850_().m_252922_();
            Matrix3f nm = mat.m_85850_().m_252943_();
            // The 4x2 grid gives cells 0.25 wide and 0.5 tall. Example: fx_destruicao (1,0) covers
            // u 0.25–0.5, v 0–0.5.
            float u0 = spr[0] * 0.25f, v0 = spr[1] * 0.5f, u1 = u0 + 0.25f, v1 = v0 + 0.5f;
            int L = 15728880; // luz máxima (0xF000F0)
            // The bottom corners take v1 so the sprite stands upright. Corners go bottom-left,
            // bottom-right, top-right, top-left.
            buf.m_252986_(pm, -W, -W, 0f).m_6122_(255, 255, 255, 255).m_7421_(u0, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(L).m_252939_(nm, 0f, 0f, 1f).m_5752_();
            buf.m_252986_(pm, W, -W, 0f).m_6122_(255, 255, 255, 255).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(L).m_252939_(nm, 0f, 0f, 1f).m_5752_();
            buf.m_252986_(pm, W, W, 0f).m_6122_(255, 255, 255, 255).m_7421_(u1, v0).m_86008_(OverlayTexture.f_118083_).m_85969_(L).m_252939_(nm, 0f, 0f, 1f).m_5752_();
            buf.m_252986_(pm, -W, W, 0f).m_6122_(255, 255, 255, 255).m_7421_(u0, v0).m_86008_(OverlayTexture.f_118083_).m_85969_(L).m_252939_(nm, 0f, 0f, 1f).m_5752_();
            mat.m_85849_();
        }
    }

    /** Culling com a caixa da entidade ampliada, para caber os efeitos e a aura. */
    @Override
    public boolean m_5523_(BillsCorpoEntity e, Frustum cam, double cx, double cy, double cz) {
        if (!e.m_6000_(cx, cy, cz)) {
            return false;
        }
        // At least 1, so scales below 1 never shrink the margin. Example: scale 2 gives 7.6
        // horizontally and 8.4 upward.
        double g = Math.max(1.0, e.m_6134_());
        return cam.m_113029_(e.m_20191_().m_82377_(3.8 * g, 0.0, 3.8 * g).m_82363_(0.0, 4.2 * g, 0.0));
    }

    public static final class Modelo extends GeoModel<BillsCorpoEntity> {

        @Override
        public ResourceLocation getModelResource(BillsCorpoEntity animatable) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(BillsCorpoEntity animatable) {
            return TEX;
        }

        @Override
        public ResourceLocation getAnimationResource(BillsCorpoEntity animatable) {
            return ANIM;
        }

        /**
         * Cabeça segue o olhar da entidade, com limites, enquanto ela não está dormindo.
         */
        @Override
        public void setCustomAnimations(BillsCorpoEntity animatable, long instanceId, software.bernie.geckolib.core.animation.AnimationState<BillsCorpoEntity> animationState) {
            CoreGeoBone head = this.getAnimationProcessor().getBone("head");
            // While dormindo, or without a head bone, the animation's own head pose is kept.
            if (head == null || animatable.dormindo()) {
                return;
            }
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData == null) {
                return;
            }
            // Offsets are added to the rest pose. Pitch is clamped to ±30° and applied at 80%, at
            // most 24°. Yaw is clamped to ±50° at 75%, at most 37.5°.
            head.setRotX(head.getInitialSnapshot().getRotX() + Mth.m_14036_(entityData.headPitch(), -30.0f, 30.0f) * ((float) Math.PI / 180F) * 0.8f);
            head.setRotY(head.getInitialSnapshot().getRotY() + Mth.m_14036_(Mth.m_14177_(entityData.netHeadYaw()), -50.0f, 50.0f) * ((float) Math.PI / 180F) * 0.75f);
        }
    }
}
