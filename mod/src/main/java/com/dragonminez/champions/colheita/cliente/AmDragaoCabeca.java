package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmDragaoCalc;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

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
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Cabeça do dragão: modelo GeckoLib desenhado com o {@link GeoObjectRenderer}, com a
 * animação idle guiada pelo tempo da cena e a mandíbula (boca1/boca2) girada conforme
 * a abertura da boca.
 */
final class AmDragaoCabeca {
    private AmDragaoCabeca() {}

    /** Reusa o mesmo modelo do corpo. */
    static final ResourceLocation GEO = AmDragaoCorpo.GEO;
    static final ResourceLocation ANIM =
            new ResourceLocation("dragonminez", "animations/entity/skills/sp_dragonfist.animation.json");

    /** Altura do pivô da cabeça, em pixels do modelo. */
    static final double PIVO_Y = 14.5;
    /** Espessura da casca (contorno) da cabeça. */
    static final double CASCA = 0.4;

    /** Velocidade do ciclo idle em relação ao tempo da cena. */
    static final double IDLE = 0.7;

    /** Animável da cabeça: tique e abertura da boca são atribuídos antes de cada render. */
    static final class Boneco implements GeoAnimatable {
        double tique;   // tempo da animação em ticks
        double boca;    // abertura da mandíbula

        /**
         * Keyed by bone identity. It outlives frames until soltar drops the puppet.
         */
        final Map<GeoBone, float[]> base = new IdentityHashMap<>();
        private final RawAnimation raw = RawAnimation.begin().thenLoop("idle");
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar c) {
            c.add(new AnimationController<Boneco>(this, "dragao", 0, s -> s.setAndContinue(raw)) {
                @Override
                protected double adjustTick(double tick) {
                    // Read before the super call so the reset state seen on entry decides the
                    // branch.
                    boolean zerando = this.shouldResetTick;
                    double normal = super.adjustTick(tick);
                    // Fora de reset e transição, o tick do clipe vem do tique do boneco.
                    if (zerando || currentAnimation == null
                            || this.getAnimationState() == AnimationController.State.TRANSITIONING) return normal;
                    Animation an = currentAnimation.animation();
                    // Outside a reset or transition, the clip tick comes from the puppet's tique,
                    // not the controller's own clock.
                    return AmReinoModelos.tiqueDoClipe(Boneco.this.tique, an.length(),
                            an.loopType() == Animation.LoopType.LOOP);
                }
            });
        }
        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
        @Override public double getTick(Object obj) { return tique; }
    }

    static final class Modelo extends GeoModel<Boneco> {
        @Override public ResourceLocation getModelResource(Boneco b) { return GEO; }
        @Override public ResourceLocation getTextureResource(Boneco b) { return AmDragaoCorpo.TEX; }
        @Override public ResourceLocation getAnimationResource(Boneco b) { return ANIM; }
    }

    /** GeoObjectRenderer da cabeça: cor branca fixa, tipo de render definido por cena,
     *  normais lisas por vértice e passe opcional de casca inflada. */
    static final class Renderizador extends GeoObjectRenderer<Boneco> {
        RenderType tipo;          // definido por cena em desenhar
        float casca;              // > 0 ⇒ infla vértices pra fora do centro do cubo
        final Map<GeoQuad, float[]> lisas = new IdentityHashMap<>();
        BakedGeoModel lisasDe;

        Renderizador() { super(new Modelo()); }

        @Override public Color getRenderColor(Boneco a, float pt, int lp) { return Color.WHITE; }
        @Override public RenderType getRenderType(Boneco a, ResourceLocation t, MultiBufferSource b, float pt) {
            return tipo;
        }

        /** O preparo do render só roda no primeiro passe; re-renders reusam a pose já montada. */
        @Override
        public void preRender(PoseStack poseStack, Boneco a, BakedGeoModel m, MultiBufferSource b,
                              VertexConsumer vc, boolean reRender, float pt, int lp, int ov, float r, float g, float bl, float al) {
            // The casca pass arrives as a re-render and reuses the pose prepared by the first
            // pass.
            if (!reRender) super.preRender(poseStack, a, m, b, vc, false, pt, lp, ov, r, g, bl, al);
        }

        @Override
        public void renderRecursively(PoseStack poseStack, Boneco a, GeoBone bone, RenderType renderType,
                                      MultiBufferSource b, VertexConsumer vc, boolean reRender, float pt, int lp, int ov,
                                      float r, float g, float bl, float al) {
            String n = bone.getName();
            // Returning here also skips every child of a body bone.
            if (AmDragaoCorpo.OSSOS.contains(n)) return; // ossos do corpo não entram na cabeça
            // root, dragon and head draw their cubes and children without their own bone
            // transform. Every other bone takes the normal path.
            if (!"root".equals(n) && !"dragon".equals(n) && !"head".equals(n)) {
                // A boca só é ajustada no primeiro passe, fora do passe da casca.
                if (!reRender && casca <= 0.0F) {
                    ajustar(a, bone);
                }
                super.renderRecursively(poseStack, a, bone, renderType, b, vc, reRender, pt, lp, ov, r, g, bl, al);
                return;
            }
            // root, dragon e head: cubos e filhos sem as transformações do próprio osso.
            poseStack.m_85836_();
            this.renderCubesOfBone(poseStack, bone, vc, lp, ov, r, g, bl, al);
            this.renderChildBones(poseStack, a, bone, renderType, b, vc, reRender, pt, lp, ov, r, g, bl, al);
            poseStack.m_85849_();
        }

        /** Gira a mandíbula pela abertura da boca: se o osso ainda tem a rotação do último
         *  ajuste, volta à rotação base antes de aplicar a nova abertura. */
        static void ajustar(Boneco b, GeoBone osso) {
            String n = osso.getName();
            if (!"boca1".equals(n) && !"boca2".equals(n)) return;
            float[] m = b.base.get(osso);
            float rx = osso.getRotX();
            // The map holds the bone's base rotation and the last rotation written here. If rotX
            // still equals that last value, nothing reset the bone since the previous frame, so it
            // goes back to the base first; otherwise each frame would add the opening again.
            if (m != null && rx == m[1]) { rx = m[0]; osso.setRotX(rx); } // base da pose
            // Example: boca = 1 turns boca2 by -(-38°), so rotX grows by about 0.663 rad, and
            // turns boca1 by -12°, about 0.209 rad. At boca = 0 both stay at the base.
            double graus = "boca2".equals(n) ? -38.0 * b.boca : 12.0 * b.boca;
            osso.setRotX(osso.getRotX() - (float) Math.toRadians(graus));
            if (m == null) { m = new float[2]; b.base.put(osso, m); }
            m[0] = rx; m[1] = osso.getRotX();
        }

        /** Desenha o cubo com as normais lisas de {@link #alisar}, ou a casca quando casca > 0. */
        @Override
        public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer vc, int lp, int ov, float r, float g, float bl, float al) {
            RenderUtils.translateToPivotPoint(poseStack, cube);
            RenderUtils.rotateMatrixAroundCube(poseStack, cube);
            RenderUtils.translateAwayFromPivotPoint(poseStack, cube);

            Matrix4f pose = new Matrix4f(poseStack.m_85850_().m_252922_());
            Matrix3f nm = poseStack.m_85850_().m_252943_();

            if (casca > 0.0F) { cascaDoCubo(cube, pose, nm, vc, r, g, bl, al); return; }

            for (GeoQuad q : cube.quads()) {
                if (q == null) continue;
                float[] L = lisas.get(q);
                GeoVertex[] vs = q.vertices();
                Vector3f nq = nm.transform(new Vector3f(q.normal()));
                RenderUtils.fixInvertedFlatCube(cube, nq);
                for (int i = 0; i < vs.length; i++) {
                    Vector3f p = vs[i].position();
                    Vector4f w = pose.transform(new Vector4f(p.x(), p.y(), p.z(), 1.0F));
                    // lisas holds 12 floats, only for quads with exactly 4 vertices. Other quads
                    // and any extra vertices use the flat face normal.
                    Vector3f nn = (L != null && i < 4)
                            ? nm.transform(new Vector3f(L[i * 3], L[i * 3 + 1], L[i * 3 + 2]))
                            : nq;
                    vc.m_5954_(w.x, w.y, w.z, r, g, bl, al,
                            vs[i].texU(), vs[i].texV(), ov, lp, nn.x, nn.y, nn.z);
                }
            }
        }

        /** Casca: cada vértice é empurrado, eixo a eixo, pra fora do centro do cubo
         *  (ou pela normal da face quando está no centro daquele eixo). */
        void cascaDoCubo(GeoCube cube, Matrix4f pose, Matrix3f nm, VertexConsumer vc,
                         float r, float g, float bl, float al) {
            // The centre is the mean of every quad's vertices. A cube with no quads has n = 0 and
            // draws nothing.
            float cx = 0, cy = 0, cz = 0; int n = 0;
            for (GeoQuad q : cube.quads()) {
                if (q == null) continue;
                for (GeoVertex v : q.vertices()) { Vector3f p = v.position();
                    cx += p.x(); cy += p.y(); cz += p.z(); n++; }
            }
            if (n == 0) return;
            cx /= n; cy /= n; cz /= n;
            for (GeoQuad q : cube.quads()) {
                if (q == null || q.vertices().length < 3) continue;
                GeoVertex[] vs = q.vertices();
                Vector3f qn = q.normal();
                Vector4f[] w = new Vector4f[vs.length];
                for (int i = 0; i < vs.length; i++) {
                    Vector3f p = vs[i].position();
                    w[i] = pose.transform(new Vector4f(
                            p.x() + infla(p.x() - cx, qn.x()),
                            p.y() + infla(p.y() - cy, qn.y()),
                            p.z() + infla(p.z() - cz, qn.z()), 1.0F));
                }
                Vector3f nn = nm.transform(new Vector3f(qn));
                // Se a normal calculada pelos vértices inflados se opõe à normal do quad,
                // os vértices saem em ordem inversa.
                float ax = w[1].x - w[0].x, ay = w[1].y - w[0].y, az = w[1].z - w[0].z;
                float bx = w[2].x - w[0].x, by = w[2].y - w[0].y, bz = w[2].z - w[0].z;
                // Sign of the dot product of (w1-w0)×(w2-w0) with the transformed face normal. A
                // negative value means the inflated quad faces the other way, so its vertices are
                // emitted in reverse.
                boolean inverte = ((ay * bz - az * by) * nn.x
                        + (az * bx - ax * bz) * nn.y + (ax * by - ay * bx) * nn.z) < 0;
                for (int i = 0; i < w.length; i++) {
                    int k = inverte ? w.length - 1 - i : i;
                    Vector4f v = w[k];
                    vc.m_5954_(v.x, v.y, v.z, r, g, bl, al, vs[k].texU(), vs[k].texV(),
                            OverlayTexture.f_118083_, 0, nn.x, nn.y, nn.z);
                }
            }
        }

        float infla(float d, float normal) {
            // A vertex off-centre on an axis moves casca away from the centre on that axis. With
            // casca 0.1 and d = -0.5 the offset is -0.1. A vertex within 1e-5 of the centre
            // follows the face normal's component instead.
            return Math.abs(d) > 1.0e-5F ? Math.signum(d) * casca : normal * casca;
        }

        /** Normal lisa por vértice, por modelo: soma das normais dos quads do osso que
         *  compartilham a posição, misturada 25% normal da face / 75% normal somada. */
        void alisar(BakedGeoModel m) {
            // Results are cached by model identity and recomputed only when a different baked
            // model arrives.
            if (m == lisasDe) return;
            lisas.clear();
            ArrayDeque<GeoBone> pilha = new ArrayDeque<>(m.topLevelBones());
            while (!pilha.isEmpty()) {
                GeoBone b = pilha.pop();
                // Children are pushed before the OSSOS check, so children of a skipped bone are
                // still smoothed.
                pilha.addAll(b.getChildBones());
                if (AmDragaoCorpo.OSSOS.contains(b.getName())) continue;
                // Sums are per bone, so a position shared with another bone does not mix in that
                // bone's normals.
                Map<Long, float[]> soma = new HashMap<>();
                for (GeoCube c : b.getCubes()) for (GeoQuad q : c.quads()) {
                    if (q == null) continue;
                    for (GeoVertex v : q.vertices()) {
                        float[] s = soma.computeIfAbsent(chave(v.position()), k -> new float[3]);
                        s[0] += q.normal().x(); s[1] += q.normal().y(); s[2] += q.normal().z();
                    }
                }
                for (GeoCube c : b.getCubes()) for (GeoQuad q : c.quads()) {
                    if (q == null || q.vertices().length != 4) continue;
                    float[] L = new float[12];
                    for (int i = 0; i < 4; i++) {
                        float[] s = soma.get(chave(q.vertices()[i].position()));
                        double len = s == null ? 0 : Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
                        double x = q.normal().x(), y = q.normal().y(), z = q.normal().z();
                        // Opposite normals can cancel to near zero at a position. Then the face
                        // normal is kept as it is.
                        if (len > 0.001) {
                            x = x * 0.25 + (s[0] / len) * 0.75;
                            y = y * 0.25 + (s[1] / len) * 0.75;
                            z = z * 0.25 + (s[2] / len) * 0.75;
                        }
                        double k = Math.sqrt(x * x + y * y + z * z);
                        // Falls back to 1 so a zero-length blend does not divide by zero.
                        if (k < 1e-6) k = 1;
                        L[i * 3] = (float) (x / k);
                        L[i * 3 + 1] = (float) (y / k);
                        L[i * 3 + 2] = (float) (z / k);
                    }
                    lisas.put(q, L);
                }
            }
            lisasDe = m;
        }

        /** Chave de posição quantizada em 1/64, 21 bits por eixo. */
        static long chave(Vector3f p) {
            // Quantised to 1/64, so positions closer than about 1/128 share a key and their
            // normals are summed together. Each axis is masked to 21 bits, so keys are distinct
            // only while coordinates on an axis span less than 32768 units.
            long x = Math.round(p.x() * 64f), y = Math.round(p.y() * 64f), z = Math.round(p.z() * 64f);
            return (x & 0x1FFFFFL) | ((y & 0x1FFFFFL) << 21) | ((z & 0x1FFFFFL) << 42);
        }
    }

    private static Renderizador renderizador;
    private static Boneco boneco;

    static Renderizador renderizador() {
        if (renderizador == null) renderizador = new Renderizador();
        return renderizador;
    }

    /** Descarta renderizador e boneco; são recriados no próximo uso. */
    static void soltar() {
        renderizador = null;
        boneco = null;
    }

    // Vetores reutilizados por pose().
    private static final double[] W = new double[3], F = new double[3], C = new double[3];

    /** PoseStack da cabeça: vista, posição relativa, base (F × C, C, -F), escala 16·k e
     *  desvio do pivô; {@code comCentro} ainda desloca o modelo pro centro. */
    static PoseStack pose(AmDragao.Quadro q, boolean comCentro) {
        AmDragaoCalc.Cabeca c = q.c;
        AmDragao.rel(q, c.P[0], c.P[1], c.P[2], W);
        AmDragao.dir(c.F[0], c.F[1], c.F[2], F);
        AmDragao.dir(c.C[0], c.C[1], c.C[2], C);
        // F×C is used as it is. The basis is orthonormal only if F and C are unit length and
        // perpendicular, and it degenerates if they are parallel.
        double ax = F[1] * C[2] - F[2] * C[1], ay = F[2] * C[0] - F[0] * C[2], az = F[0] * C[1] - F[1] * C[0];
        Matrix3f B = new Matrix3f((float) ax, (float) ay, (float) az,
                (float) C[0], (float) C[1], (float) C[2],
                (float) -F[0], (float) -F[1], (float) -F[2]);
        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(ColheitaDraw.vista);
        ps.m_85850_().m_252943_().set(new Matrix3f(ColheitaDraw.vista));
        ps.m_85837_(W[0], W[1], W[2]);
        ps.m_85850_().m_252922_().mul(new Matrix4f().set(B));
        ps.m_85850_().m_252943_().mul(B);
        float s = (float) (16.0 * q.M.k);
        ps.m_85841_(s, s, s);
        ps.m_85837_(0, -PIVO_Y / 16.0, 0);
        // Only the main render shifts the model. The casca pass builds its pose without this
        // offset.
        if (comCentro) ps.m_85837_(-0.5, -0.51, -0.5);
        return ps;
    }

    /** Desenha a cabeça na cena e, com material próprio e contorno ligado, a casca. */
    static void desenhar(AmDragao.Quadro q, MultiBufferSource.BufferSource buffers) {
        // O modelo pode ainda não estar carregado no cache do GeckoLib.
        BakedGeoModel m;
        // If the lookup throws or finds no model, this frame draws no head.
        try { m = GeckoLibCache.getBakedModels().get(GEO); }
        catch (RuntimeException | LinkageError e) { return; }
        if (m == null) return;

        if (boneco == null) boneco = new Boneco();
        Boneco b = boneco;
        // Twenty ticks per unit of q.t, slowed by IDLE. For example, t = 2 gives 28 ticks.
        b.tique = q.t * IDLE * 20.0;
        b.boca = q.c.boca;
        Renderizador r = renderizador();
        r.alisar(m);

        boolean proprio = AmDragaoCorpo.materialProprio();
        if (proprio) AmDragaoCorpo.uniformes(q, true);
        r.tipo = proprio ? AmDragaoCorpo.Tipos.corpo(AmDragaoCorpo.tex(q), AmDragaoCorpo.glow(q))
                : RenderType.m_110458_(AmDragaoCorpo.TEX);
        // Main pass without inflation. It also lets ajustar run, since the mouth is only adjusted
        // when casca ≤ 0.
        r.casca = 0.0F;
        r.render(pose(q, true), b, buffers, null, null, proprio ? 0 : 0x00F000F0);
        buffers.m_109912_(r.tipo);

        // The shell is drawn only with the own material, with contorno on, and with bit 4 of
        // auditDesligar clear.
        if (proprio && q.cfg.contorno() && (AmDragao.auditDesligar & 4) == 0) casca(q, r, b, m, buffers);
    }

    /** Casca inflada: re-renderiza o modelo num buffer próprio e o entrega ao corpo pra desenhar. */
    static void casca(AmDragao.Quadro q, Renderizador r, Boneco b, BakedGeoModel m,
                      MultiBufferSource.BufferSource buffers) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        // Espessura em unidades do modelo, compensando a escala 16·k da pose.
        r.casca = (float) (CASCA / Math.max(1.0e-4, 16.0 * q.M.k) / Math.sqrt(3));
        try {
            r.reRender(m, pose(q, false), buffers, b, r.tipo, bb, 0, 0, OverlayTexture.f_118083_, 1, 1, 1, 1);
        } finally {
            r.casca = 0.0F;
        }
        AmDragaoCorpo.desenharCasca(bb.m_231175_(), AmDragaoCorpo.tex(q), AmDragaoCorpo.glow(q));
    }
}
