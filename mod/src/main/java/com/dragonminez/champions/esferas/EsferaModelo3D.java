/*
 * Draws a GeckoLib-baked ball model as raw quads, either in the world or on a GUI screen. quads()
 * loads the baked model, flattens every cube of every bone into quads, centres them and scales
 * them to unit size. The result is cached against the model instance it came from. desenhar writes
 * those quads to a buffer through the current pose and normal matrices. noMundo, noMundoPedra and
 * naTela each push the pose, place, rotate and scale the model, call into the drawing methods,
 * then pop. desenharPedra and camada add stone and crack shells whose alpha fades by height. Each
 * drawing entry point returns false when no baked model is available.
 */
package com.dragonminez.champions.esferas;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

@OnlyIn(Dist.CLIENT)
public final class EsferaModelo3D {


    private EsferaModelo3D() {
    }

    static final ResourceLocation GEO = new ResourceLocation("dragonminez", "geo/block/dball.geo.json");

    static final ResourceLocation GEO_NAMEK = new ResourceLocation("dragonminez", "geo/block/dballnamek.geo.json");
    /**
     * Multiplies the diameter in noMundo and noMundoPedra whenever the Namek geometry is the one
     * being drawn; naTela does not apply it.
     */
    static final float ESCALA_NAMEK = 1.53F;


    /**
     * True only when a client level exists and its dimension id string is exactly
     * "dragonminez:namek".
     */
    static boolean emNamek(){
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && "dragonminez:namek".equals(mc.f_91073_.m_46472_().m_135782_().toString());
    }


    /**
     * Falls back to GEO when the Namek model is not in the baked cache. Because textura and escala
     * both compare against geo(), the texture and scale always match the model actually drawn.
     */
    static ResourceLocation geo(){
        return emNamek() && GeckoLibCache.getBakedModels().get(GEO_NAMEK) != null ? GEO_NAMEK : GEO;
    }

    static float escala(){
        return geo() == GEO_NAMEK ? ESCALA_NAMEK : 1.0F;
    }

    /**
     * xyz holds four vertices of three coordinates each (12 floats), and uv holds four pairs (8
     * floats), in the same vertex order.
     */
    record Quad(float[] xyz, float[] uv, Vector3f normal) {}
    static ResourceLocation textura(int estrelas) {
        // Clamps the star count to 1..7, so 0 uses texture 1 and 9 uses texture 7.
        int s = Math.max(1, Math.min(7, estrelas));
        return new ResourceLocation("dragonminez",
                "textures/block/custom/" + (geo() == GEO_NAMEK ? "dballnamekblock" : "dballblock") + s + ".png");
    }

    private static List<Quad> quads;
    /**
     * deQual is the model the cached quads were built from. The cache is rebuilt whenever geo()
     * resolves to a different baked instance, such as when switching between normal and Namek
     * geometry.
     */
    private static BakedGeoModel deQual;

    // Quads of the baked model, centred and normalised to unit size; cached per baked model instance.
    static List<Quad> quads() {
        BakedGeoModel m = GeckoLibCache.getBakedModels().get(geo());
        if (m == null) return null;
        if (m == deQual && quads != null) return quads;
        List<GeoQuad> brutos = new ArrayList<>();
        // Recurses through child bones, so quads from nested bones are included as well as
        // top-level ones.
        for (GeoBone b : m.topLevelBones()) juntar(b, brutos);

        // If no vertices are found, these extremes stay unchanged, d becomes negative infinity,
        // and the check below returns null.
        float mnx = Float.MAX_VALUE, mny = Float.MAX_VALUE, mnz = Float.MAX_VALUE;
        float mxx = -Float.MAX_VALUE, mxy = -Float.MAX_VALUE, mxz = -Float.MAX_VALUE;
        for (GeoQuad q : brutos) for (GeoVertex v : q.vertices()) {
            Vector3f p = v.position();
            mnx = Math.min(mnx, p.x()); mny = Math.min(mny, p.y()); mnz = Math.min(mnz, p.z());
            mxx = Math.max(mxx, p.x()); mxy = Math.max(mxy, p.y()); mxz = Math.max(mxz, p.z());
        }
        float cx = (mnx + mxx) / 2, cy = (mny + mxy) / 2, cz = (mnz + mxz) / 2;
        // d is the largest extent, so the longest side maps to length 1. For example, x spanning
        // 0..16 and y spanning 0..8 gives cx=8 and d=16, so a vertex at x=16 becomes 0.5.
        float d = Math.max(mxx - mnx, Math.max(mxy - mny, mxz - mnz));
        // Written as !(d > 0) so that a NaN extent is rejected as well as zero or negative
        // extents.
        if (!(d > 0)) return null;

        List<Quad> out = new ArrayList<>();
        for (GeoQuad q : brutos) {
            float[] xyz = new float[12], uv = new float[8];
            // Each quad is read as exactly four vertices, matching the fixed 12- and 8-element
            // arrays.
            for (int k = 0; k < 4; k++) {
                GeoVertex v = q.vertices()[k];
                xyz[k * 3] = (v.position().x() - cx) / d;
                xyz[k * 3 + 1] = (v.position().y() - cy) / d;
                xyz[k * 3 + 2] = (v.position().z() - cz) / d;
                uv[k * 2] = v.texU();
                uv[k * 2 + 1] = v.texV();
            }
            out.add(new Quad(xyz, uv, new Vector3f(q.normal())));
        }
        // The cache and its source model are stored only after a successful build, so a failed
        // build leaves the previous cache in place.
        quads = List.copyOf(out);
        deQual = m;
        return quads;
    }

    private static void juntar(GeoBone b, List<GeoQuad> out) {
        for (GeoCube c : b.getCubes()) for (GeoQuad q : c.quads()) if (q != null) out.add(q);
        for (GeoBone f : b.getChildBones()) juntar(f, out);
    }

    /**
     * Returns false without drawing when quads() is null. Otherwise every vertex goes through the
     * pose matrix, and each quad's normal goes through the normal matrix once.
     */
    public static boolean desenhar(PoseStack ps, MultiBufferSource buf, int estrelas,
                                   float r, float g, float b, float a, int luz) {
        List<Quad> qs = quads();
        if (qs == null) return false;
        // Any alpha below 0.999 selects the first render type, the same one the stone layers use
        // for their per-vertex fading.
        RenderType tipo = a < 0.999F
                ? RenderType.m_110473_(textura(estrelas))
                : RenderType.m_110458_(textura(estrelas));
        VertexConsumer vc = buf.m_6299_(tipo);
        Matrix4f pose = ps.m_85850_().m_252922_();
        Matrix3f normal = ps.m_85850_().m_252943_();
        for (Quad q : qs) {
            // Transforms a copy, because JOML transform writes its result into the vector it is
            // given and would otherwise change the cached normal.
            Vector3f n = normal.transform(new Vector3f(q.normal()));
            for (int k = 0; k < 4; k++) {
                Vector4f p = pose.transform(new Vector4f(q.xyz()[k * 3], q.xyz()[k * 3 + 1], q.xyz()[k * 3 + 2], 1.0F));
                vc.m_5954_(p.x(), p.y(), p.z(), r, g, b, a, q.uv()[k * 2], q.uv()[k * 2 + 1],
                        OverlayTexture.f_118083_, luz, n.x(), n.y(), n.z());
            }
        }
        return true;
    }

    /**
     * Returns the yaw in degrees that faces from the ball toward the eye in the XZ plane, plus
     * 180. A 25-degree sine sway is added on top, with its phase offset by the star count. With
     * the eye straight along +z, atan2(0,1)=0, so the result is 180 plus the sway.
     */
    public static float viradaPara(Vec3 bola, Vec3 olho, double t, int estrelas) {
        double dx = olho.f_82479_ - bola.f_82479_, dz = olho.f_82481_ - bola.f_82481_;
        return (float) (Math.toDegrees(Math.atan2(dx, dz)) + 180.0 + Math.sin(t * 1.1 + estrelas) * 25.0);
    }

    static ResourceLocation texturaPedra(int estrelas) {
        return new ResourceLocation("dragonminez",
                "textures/esferas/dballpedra" + Math.max(1, Math.min(7, estrelas)) + ".png");
    }
    static final ResourceLocation RACHADURAS = new ResourceLocation("dragonminez", "textures/esferas/dballrachaduras.png");

    public static boolean desenharPedra(PoseStack ps, MultiBufferSource buf, int estrelas,
                                        float frente, float rachas, int luz) {
        List<Quad> qs = quads();
        if (qs == null) return false;
        ps.m_85836_();
        // The 1.012 scale sets the stone shell just outside the ball surface. The crack layer then
        // scales by a further 1.01, about 1.022 in total.
        ps.m_85841_(1.012F, 1.012F, 1.012F);
        camada(ps, buf.m_6299_(RenderType.m_110473_(texturaPedra(estrelas))), qs, frente, 1.0F, luz);
        if (rachas > 0.01F) {
            ps.m_85841_(1.01F, 1.01F, 1.01F);
            // The crack front falls as rachas grows; for example, rachas 0.5 gives a front at
            // -0.1, with maximum alpha 0.9.
            camada(ps, buf.m_6299_(RenderType.m_110473_(RACHADURAS)), qs, 0.5F - rachas * 1.2F, 0.9F, luz);
        }
        ps.m_85849_();
        return true;
    }

    // Per-vertex alpha fades in along the vertical axis around the "frente" height.
    private static void camada(PoseStack ps, VertexConsumer vc, List<Quad> qs, float frente, float alfaMax, int luz) {
        Matrix4f pose = ps.m_85850_().m_252922_();
        Matrix3f normal = ps.m_85850_().m_252943_();
        for (Quad q : qs) {
            Vector3f n = normal.transform(new Vector3f(q.normal()));
            for (int k = 0; k < 4; k++) {
                float y = q.xyz()[k * 3 + 1];
                // Alpha is clamp((y - frente)/0.18 + 0.5) times alfaMax. It is 0 at or below
                // frente-0.09 and full at or above frente+0.09. With frente 0 and y 0.05, alpha is
                // about 0.78.
                float a = Math.max(0.0F, Math.min(1.0F, (y - frente) / 0.18F + 0.5F)) * alfaMax;
                Vector4f p = pose.transform(new Vector4f(q.xyz()[k * 3], y, q.xyz()[k * 3 + 2], 1.0F));
                vc.m_5954_(p.x(), p.y(), p.z(), 1, 1, 1, a, q.uv()[k * 2], q.uv()[k * 2 + 1],
                        OverlayTexture.f_118083_, luz, n.x(), n.y(), n.z());
            }
        }
    }


    public static boolean noMundoPedra(PoseStack ps, MultiBufferSource buf, int estrelas,
                                       double diametro, float giroGraus,
                                       float pedra, float rachas, float achata) {
        if (quads() == null) return false;
        ps.m_85836_();
        ps.m_252781_(Axis.f_252436_.m_252977_(giroGraus));
        ps.m_252781_(Axis.f_252529_.m_252977_(-12.0F));
        float d = (float) diametro * escala();
        // achata trades width for height. A value of 1 keeps the ball round, while 0.8 gives 1.2d
        // across and 0.8d tall.
        ps.m_85841_(d * (2.0F - achata), d * achata, d * (2.0F - achata));

        // The base ball darkens from full brightness at pedra 0 down to 0.55 at pedra 1.
        float apaga = 1.0F - 0.45F * pedra;
        // A fully stone ball uses packed light of block 12 and sky 15. Otherwise it uses
        // 240<<16|240, which is block and sky both at maximum.
        int luz = pedra >= 0.999F ? LightTexture.m_109885_(12, 15) : (240 << 16 | 240);
        // The coloured ball is skipped once stone is complete, since the opaque shell would hide
        // it.
        if (pedra < 0.999F) desenhar(ps, buf, estrelas, apaga, apaga, apaga, 1.0F, (240 << 16 | 240));

        // The front starts at 0.62, above the unit model's top of 0.5, so nothing shows at pedra
        // 0. At pedra 1 it reaches -0.68, so the stone covers the ball from the top downward.
        float frente = 0.62F - pedra * 1.3F;
        if (pedra > 0.001F) {
            // When fully stone, frente -2 makes every vertex fully opaque whatever the fade
            // formula gives.
            desenharPedra(ps, buf, estrelas, pedra >= 0.999F ? -2.0F : frente, rachas, luz);
        }
        ps.m_85849_();
        return true;
    }

    /**
     * Unlike noMundoPedra, there is no early model check here. The result of desenhar is returned
     * after the pose has been popped.
     */
    public static boolean noMundo(PoseStack ps, MultiBufferSource buf, int estrelas,
                                  double diametro, float giroGraus,
                                  float r, float g, float b, float a) {
        ps.m_85836_();
        ps.m_252781_(Axis.f_252436_.m_252977_(giroGraus));
        ps.m_252781_(Axis.f_252529_.m_252977_(-12.0F));
        float dn = (float) diametro * escala();
        ps.m_85841_(dn, dn, dn);
        boolean ok = desenhar(ps, buf, estrelas, r, g, b, a, (240 << 16 | 240));
        ps.m_85849_();
        return ok;
    }


    public static boolean naTela(GuiGraphics gg, float cx, float cy, float tam,
                                 int estrelas, float giroGraus, float alfa) {
        if (quads() == null) return false;
        // Flushes pending GUI draws before the ball is drawn, and again afterwards so the ball is
        // submitted before the lighting setup changes back.
        gg.m_280262_();
        PoseStack ps = gg.m_280168_();
        ps.m_85836_();
        // After scaling by tam, the model's depth spans 150+0.5·tam to 150+1.5·tam.
        ps.m_252880_(cx, cy, 150 + tam);
        // The negative y scale flips the model, because screen y grows downward.
        ps.m_85841_(tam, -tam, tam);
        ps.m_252781_(Axis.f_252529_.m_252977_(-18.0F));
        ps.m_252781_(Axis.f_252436_.m_252977_(giroGraus));
        Lighting.m_84930_();
        RenderSystem.enableDepthTest();
        boolean ok = desenhar(ps, gg.m_280091_(), estrelas, 1, 1, 1, alfa, (240 << 16 | 240));
        gg.m_280262_();
        Lighting.m_84931_();
        ps.m_85849_();
        return ok;
    }
}
