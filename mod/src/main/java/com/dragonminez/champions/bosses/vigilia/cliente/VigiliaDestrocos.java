/*
 * Computes and draws the floating debris that orbits the Vigilia boss on the client. calcular runs
 * at most once per frame: it settles how many pieces show, staggers the entry of new ones, steps
 * one spring per piece to grow its scale and stores each piece's position and scaled fourth value
 * in ESFERA. desenhar then reads that shared state to draw each piece. It uses a GeckoLib model
 * when its resources exist, and falls back to plain shaded boxes when they don't. limpar and
 * invalidar reset the per-fight state and the model check.
 */
package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bosses.comum.anim.MolaCritica;
import com.dragonminez.champions.bosses.vigilia.VigiliaOlhar;
import com.dragonminez.champions.bosses.vigilia.VigiliaPose;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.GeckoLibUtil;

final class VigiliaDestrocos {

    private VigiliaDestrocos() {}

    static final int MAX = 16;
    private static final ResourceLocation GEO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/vigilia_destroco.geo.json");
    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/vigilia/destroco.png");
    private static final ResourceLocation TEX_BRILHO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/vigilia/destroco_glowmask.png");
    private static final ResourceLocation ANIM =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/vigilia.animation.json");
    private static final double VEZ_S = 0.09;
    private static final double MV_ENTRA = 0.22;

    /**
     * Filled by calcular, indexed by debris slot: three position values from VigiliaOlhar.destroco
     * and a fourth value multiplied by that slot's clamped scale; only the first quantos rows are
     * current.
     */
    static final double[][] ESFERA = new double[MAX][4];
    static int quantos;
    private static final MolaCritica[] escala = new MolaCritica[MAX];
    private static final long[] entraEm = new long[MAX];
    /**
     * Count from the previous calcular; -1 after limpar means the next count appears at full scale
     * with no entry animation.
     */
    private static int vistos = -1;
    /**
     * Frame id of the last calcular, so repeated calls in one frame reuse ESFERA.
     */
    private static long quadro = -1L;
    private static final double[] tmp4 = new double[4];

    private static final float ESCALA = 1.0f;
    static {
        for (int i = 0; i < MAX; i++) escala[i] = new MolaCritica();
    }

    /**
     * Resets the count so the next calcular treats whatever debris exists as already present, not
     * as entering.
     */
    static void limpar() {
        vistos = -1;
        quantos = 0;
        for (MolaCritica m : escala) m.esquecer();
    }

    static void calcular(VigiliaEstadoCliente st, double tempo) {
        long id = BossQuadro.id();
        if (id == quadro) return;
        quadro = id;

        if (!st.temCfg) { quantos = 0; return; }

        // A NaN time hides all debris, and the count is capped at MAX because every per-slot array
        // has MAX entries.
        int n = Double.isNaN(tempo) ? 0 : Math.min(MAX, st.quantosDestrocos());

        long agora = BossQuadro.nanos();
        double dt = BossQuadro.dt();
        if (vistos < 0) {
            // First sighting: pieces snap to full size instead of growing in.
            for (int i = 0; i < n; i++) escala[i].por(1.0);
        } else if (n > vistos) {
            // new debris enter one after another, VEZ_S seconds apart
            for (int i = vistos; i < n; i++) {
                escala[i].por(0.0);
                // Example: vistos=2, n=5 gives slot 2 entering now, slot 3 after 0.09 s and slot 4
                // after 0.18 s.
                entraEm[i] = agora + (long) ((i - vistos) * VEZ_S * 1e9);
            }
        } else if (n < vistos) {
            // Removed slots drop their spring state, so if they come back they grow in again from
            // zero.
            for (int i = n; i < vistos; i++) escala[i].esquecer();
        }
        vistos = n;
        quantos = n;

        for (int i = 0; i < n; i++) {
            VigiliaOlhar.destroco(st.orbita, i, tempo, st.semente, st.px, st.py, st.pz, tmp4);
            // Before its entry time a slot keeps its spring value (0 for a new slot) rather than
            // advancing toward 1.
            double alvo = agora >= entraEm[i] ? escala[i].passo(1.0, MV_ENTRA, dt) : escala[i].x;
            // Clamps to [0,1] and snaps values above 0.999 to exactly 1, so a settled spring gives
            // full size.
            double k = alvo > 0.999 ? 1.0 : (alvo < 0.0 ? 0.0 : alvo);
            ESFERA[i][0] = tmp4[0];
            ESFERA[i][1] = tmp4[1];
            ESFERA[i][2] = tmp4[2];
            ESFERA[i][3] = tmp4[3] * k;
        }
    }

    /**
     * Clamped scale from the spring's current value, the same clamp calcular applies; desenhar
     * uses it to size and skip pieces.
     */
    static double escala(int idx) {
        double k = escala[idx].x;
        return k > 0.999 ? 1.0 : (k < 0.0 ? 0.0 : k);
    }

    /**
     * Model-less animatable shared by every piece; it registers no animation controllers and
     * derives its tick from boss time at 20 ticks per second.
     */
    private static final class Pedra implements GeoAnimatable {
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object object) {
            return BossQuadro.segundos() * 20.0;
        }
    }

    private static final class Modelo extends GeoModel<Pedra> {
        @Override
        public ResourceLocation getModelResource(Pedra objeto) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(Pedra objeto) {
            return TEX;
        }

        @Override
        public ResourceLocation getAnimationResource(Pedra objeto) {
            return ANIM;
        }
    }

    private static final Pedra PEDRA = new Pedra();
    private static Modelo modelo;
    private static GeoObjectRenderer<Pedra> desenho;

    private static boolean temModelo;
    private static boolean temBrilho;
    /**
     * Long.MIN_VALUE marks "never checked", so the first modeloPronto call checks right away.
     */
    private static long conferidoEm = Long.MIN_VALUE;

    /**
     * Forces modeloPronto to look up the resources again on its next call and rebuild the
     * renderer.
     */
    static void invalidar() {
        conferidoEm = Long.MIN_VALUE;
        temModelo = false;
        desenho = null;
    }

    // looks for the model resources at most once every 3 seconds until they are found
    private static boolean modeloPronto(Minecraft mc) {
        if (temModelo) return true;
        long agora = BossQuadro.nanos();
        if (conferidoEm != Long.MIN_VALUE && agora - conferidoEm < 3_000_000_000L) return false;
        conferidoEm = agora;
        ResourceManager rec = mc.m_91098_();
        // The model needs both the geometry and the base texture; the glow mask is optional and
        // only adds the glowing layer.
        temModelo = rec.m_213713_(GEO).isPresent() && rec.m_213713_(TEX).isPresent();
        if (temModelo) {
            temBrilho = rec.m_213713_(TEX_BRILHO).isPresent();
            modelo = new Modelo();
            desenho = new GeoObjectRenderer<Pedra>(modelo) {
                @Override
                public RenderType getRenderType(Pedra animatable, ResourceLocation texture,
                                                MultiBufferSource bufferSource, float partialTick) {
                    // Render types go through BossSemNevoa.tipo, both for the base pass and for
                    // the glow layer.
                    return BossSemNevoa.tipo(super.getRenderType(animatable, texture, bufferSource, partialTick));
                }
            };
            if (temBrilho) {
                desenho.addRenderLayer(new AutoGlowingGeoLayer<Pedra>(desenho) {
                    @Override
                    protected RenderType getRenderType(Pedra animatable) {
                        return BossSemNevoa.tipo(super.getRenderType(animatable));
                    }
                });
            }
        }
        return temModelo;
    }

    /**
     * Fallback stone shape: each row is a box given as min corner then max corner
     * (x0,y0,z0,x1,y1,z1).
     */
    private static final float[][] BLOCOS = {
            {-4.5f, -1.6f, -2.5f,   4.5f, 1.6f, 2.5f},
            {-2.6f,  1.6f, -1.8f,   1.4f, 3.0f, 1.6f},
            {-1.0f, -3.0f, -2.0f,   3.4f, -1.6f, 1.2f},
    };

    /**
     * Draws every visible piece around the camera and flushes the buffer. It returns the number of
     * box vertices written, which stays 0 for pieces drawn with the model.
     */
    static int desenhar(PoseStack pose, Vec3 cam, MultiBufferSource.BufferSource buffer,
                        VigiliaEstadoCliente st, double tempo) {
        if (quantos == 0) return 0;
        boolean modelo = modeloPronto(Minecraft.m_91087_());

        int verts = 0;
        BakedGeoModel modeloAssado = null;
        if (modelo) {
            try {
                modeloAssado = VigiliaDestrocos.modelo.getBakedModel(GEO);
            } catch (RuntimeException e) {
                // A failing bake makes this frame use the box fallback for all pieces.
                modelo = false;
            }
        }
        for (int i = 0; i < quantos; i++) {
            double k = escala(i);
            // Pieces still almost invisible while growing in are skipped.
            if (k < 0.01) continue;
            double[] e = ESFERA[i];
            double s0 = VigiliaPose.hs(i, 11, st.semente);
            double s1 = VigiliaPose.hs(i, 12, st.semente);
            double s2 = VigiliaPose.hs(i, 13, st.semente);
            // Yaw is a seeded start angle plus a spin of 6 to 15 degrees per second whose
            // direction comes from s2. Example: s0=0.5, s1=0, s2=0.2, tempo=2 gives 180 - 12 = 168
            // degrees.
            float gx = (float) (360.0 * s0 + (6.0 + 9.0 * s1) * (s2 < 0.5 ? -1 : 1) * tempo);
            // Tilts wobble up to 14 degrees on X and 11 on Z, with a seeded rate and phase, so
            // pieces do not sway in step.
            float balx = (float) (14.0 * Math.sin(tempo * (0.13 + 0.10 * s0) + 6.28 * s1));
            float balz = (float) (11.0 * Math.sin(tempo * (0.11 + 0.08 * s2) + 6.28 * s0));

            pose.m_85836_();
            // Translates relative to the camera because the pose stack is camera-origin.
            pose.m_85837_(e[0] - cam.f_82479_, e[1] - cam.f_82480_, e[2] - cam.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(gx % 360.0f));
            pose.m_252781_(Axis.f_252529_.m_252977_(balx));
            pose.m_252781_(Axis.f_252403_.m_252977_(balz));
            float esc = (float) k * ESCALA;
            pose.m_85841_(esc, esc, esc);

            if (modelo) {
                // show only one of the three bone variants "v0".."v2"
                int variante = (int) (VigiliaPose.hs(i, 14, st.semente) * 3) % 3;
                for (int p = 0; p < 3; p++) {
                    boolean oculto = p != variante;
                    modeloAssado.getBone("v" + p).ifPresent(g -> g.setHidden(oculto));
                }
                // Offsets the model before rendering; it is drawn at full-bright packed light.
                pose.m_252880_(-0.5f, -0.51f, -0.5f);
                desenho.render(pose, PEDRA, buffer, null, null, 0xF000F0);
            } else {
                verts += pedra(pose, buffer, i, st.semente);
            }
            pose.m_85849_();
        }
        // Ends the batch so the collected geometry is drawn now, before the caller moves on.
        buffer.m_109911_();
        return verts;
    }

    // fallback stone made of plain boxes when the GeckoLib model is unavailable
    private static int pedra(PoseStack pose, MultiBufferSource buffer, int idx, int semente) {
        VertexConsumer vc = buffer.m_6299_(BossSemNevoa.tipo(
                RenderType.m_110458_(VigiliaTexturas.BRANCO)));
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        // Per-piece base brightness: 0.30 plus up to 0.08 times the seeded hash.
        float b = 0.30f + 0.08f * (float) VigiliaPose.hs(idx, 15, semente);
        int verts = 0;
        for (float[] c : BLOCOS) {
            float x0 = c[0], y0 = c[1], z0 = c[2], x1 = c[3], y1 = c[4], z1 = c[5];
            // Faces are fixed-shaded instead of lit: top 1.25×, bottom 0.55×, Z sides 0.90× and X
            // sides 0.72× the base.
            face(vc, m, n, b * 1.25f, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
            face(vc, m, n, b * 0.55f, 0, -1, 0, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
            face(vc, m, n, b * 0.90f, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
            face(vc, m, n, b * 0.90f, 0, 0, 1, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1);
            face(vc, m, n, b * 0.72f, -1, 0, 0, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0);
            face(vc, m, n, b * 0.72f, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
            // Six faces of four vertices each give 24 per box, so 72 per stone.
            verts += 24;
        }
        return verts;
    }

    private static void face(VertexConsumer vc, Matrix4f m, Matrix3f n, float b,
                             float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        // Tints the brightness slightly warm by lowering green and blue. Every vertex samples the
        // texture centre with no overlay, at full-bright light, and carries the face normal
        // transformed by n.
        float r = b;
        float g = b * 0.94f;
        float bl = b * 0.82f;
        vc.m_252986_(m, ax, ay, az).m_85950_(r, g, bl, 1f).m_7421_(0.5f, 0.5f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(n, nx, ny, nz).m_5752_();
        vc.m_252986_(m, bx, by, bz).m_85950_(r, g, bl, 1f).m_7421_(0.5f, 0.5f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(n, nx, ny, nz).m_5752_();
        vc.m_252986_(m, cx, cy, cz).m_85950_(r, g, bl, 1f).m_7421_(0.5f, 0.5f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(n, nx, ny, nz).m_5752_();
        vc.m_252986_(m, dx, dy, dz).m_85950_(r, g, bl, 1f).m_7421_(0.5f, 0.5f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(n, nx, ny, nz).m_5752_();
    }
}
