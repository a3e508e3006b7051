package com.dragonminez.champions.desafios.visual.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Os pincéis do modo visão: tipos de render próprios em posição + cor (quads) e um buffer
 *  imediato só desta classe, descarregado por {@link #fechar()}. */
@OnlyIn(Dist.CLIENT)
public final class DsDesenho {

    private DsDesenho() {}

    /** Subclasse só para alcançar as fábricas e estados protegidos de {@link RenderType}. */
    private static final class Tipos extends RenderType {
        private Tipos() {
            // This constructor is never called. The class exists only so the static fields can
            // reach RenderType's protected factories and states.
            super("dsv", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    256, false, true, () -> {}, () -> {});
        }

        static final RenderType LUZ = m_173215_("dsv_luz", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                65536, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173091_)
                        .m_110685_(f_110136_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));
        /**
         * VEU and LUZ differ in two of their states. Together with CHAO_VEU and CHAO_LUZ, they are
         * flushed separately by fechar().
         */
        static final RenderType VEU = m_173215_("dsv_veu", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                65536, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173104_)
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));
        // os tipos de chão repetem véu e luz com um estado de camada a mais
        static final RenderType CHAO_VEU = m_173215_("dsv_chao_veu", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 65536, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173104_)
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110669_(f_110119_)
                        .m_110691_(false));
        static final RenderType CHAO_LUZ = m_173215_("dsv_chao_luz", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 65536, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173091_)
                        .m_110685_(f_110136_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110669_(f_110119_)
                        .m_110691_(false));
        // sem estado de transparência
        static final RenderType SOLIDO = m_173215_("dsv_solido", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 16384, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173104_)
                        .m_110661_(f_110110_)
                        .m_110691_(false));
    }

    /** Os tipos dos pincéis, para outros desenharem no mesmo buffer. */
    public static RenderType luz() { return Tipos.LUZ; }
    public static RenderType veu() { return Tipos.VEU; }
    public static RenderType chaoVeu() { return Tipos.CHAO_VEU; }
    public static RenderType chaoLuz() { return Tipos.CHAO_LUZ; }
    public static RenderType solido() { return Tipos.SOLIDO; }

    /**
     * Each type has its own builder, so all five can be filled at the same time. Any other type
     * shares the 256-byte fallback builder.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            Tipos.LUZ, new BufferBuilder(65536),
            Tipos.VEU, new BufferBuilder(65536),
            Tipos.CHAO_VEU, new BufferBuilder(65536),
            Tipos.CHAO_LUZ, new BufferBuilder(65536),
            Tipos.SOLIDO, new BufferBuilder(16384)),
            new BufferBuilder(256));

    public static MultiBufferSource.BufferSource buffers() {
        return BUFFERS;
    }

    /** Descarrega os tipos nesta ordem: sólido primeiro, luz por último. */
    public static void fechar() {
        // The opaque type goes first so the translucent layers are drawn over it. The floor
        // variants are flushed just before their plain counterparts.
        BUFFERS.m_109912_(Tipos.SOLIDO);
        BUFFERS.m_109912_(Tipos.CHAO_VEU);
        BUFFERS.m_109912_(Tipos.VEU);
        BUFFERS.m_109912_(Tipos.CHAO_LUZ);
        BUFFERS.m_109912_(Tipos.LUZ);
    }

    /** Junta alfa (0..1) e RGB num ARGB. */
    public static int argb(float a, int rgb) {
        // Alpha is clamped to 0..1 before scaling. For example, a = 0.5 gives round(127.5) = 128,
        // or 0x80, and anything at or above 1 gives 0xFF.
        int aa = Math.round(Math.max(0f, Math.min(1f, a)) * 255);
        return (aa << 24) | (rgb & 0xFFFFFF);
    }

    /** Blend linear de RGB (sem alfa). */
    public static int mix(int c1, int c2, float t) {
        // t is clamped, so t ≤ 0 returns c1's RGB and t ≥ 1 returns c2's RGB. Any alpha bits in
        // the inputs are dropped.
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((c1 >> 16) & 0xFF) * (1 - t) + ((c2 >> 16) & 0xFF) * t);
        int g = Math.round(((c1 >> 8) & 0xFF) * (1 - t) + ((c2 >> 8) & 0xFF) * t);
        int b = Math.round((c1 & 0xFF) * (1 - t) + (c2 & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Um escopo de pintura: o buffer de um tipo + a pose, com os vértices em coordenadas de mundo
     *  relativas à posição da câmera. */
    public static final class Pincel {

        private final Matrix4f matriz;
        private final VertexConsumer vertices;
        private final double cx, cy, cz;
        private final Camera camera;

        public Pincel(PoseStack pilha, Camera camera, RenderType tipo) {
            // The pose matrix is read once here. Every vertex of this Pincel uses that pose.
            this.matriz = pilha.m_85850_().m_252922_();
            this.vertices = BUFFERS.m_6299_(tipo);
            Vec3 c = camera.m_90583_();
            this.cx = c.f_82479_;
            this.cy = c.f_82480_;
            this.cz = c.f_82481_;
            this.camera = camera;
        }

        /** A câmera (olho). */
        public Vec3 camera() {
            return new Vec3(cx, cy, cz);
        }

        /** Um vértice no mundo (o offset da câmera já tirado). */
        public void v(double x, double y, double z, int argb) {
            // The camera offset is subtracted in double before the cast to float. This keeps
            // precision far from the world origin.
            vertices.m_252986_(matriz, (float) (x - cx), (float) (y - cy), (float) (z - cz))
                    .m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24).m_5752_();
        }

        public void v(Vec3 p, int argb) {
            v(p.f_82479_, p.f_82480_, p.f_82481_, argb);
        }

        /** Um QUAD (v00→v10→v11→v01), cada vértice com a sua cor. */
        public void quad(Vec3 v00, Vec3 v10, Vec3 v11, Vec3 v01, int c00, int c10, int c11, int c01) {
            v(v00, c00);
            v(v10, c10);
            v(v11, c11);
            v(v01, c01);
        }

        /** Um TRIÂNGULO, como quad degenerado (último vértice repetido). */
        public void tri(Vec3 a, Vec3 b, Vec3 c, int ca, int cb, int cc) {
            v(a, ca);
            v(b, cb);
            v(c, cc);
            // The QUADS mode needs four vertices per face. Repeating the last vertex collapses the
            // face into a triangle.
            v(c, cc);
        }

        /** Disco cheio do centro à borda: miolo {@code cento}, borda {@code borda}.
         *  Eixos do plano derivados da normal. */
        public void disco(Vec3 c, Vec3 n, double r, int cento, int borda, int seg) {
            Vec3[] eixos = base(n);
            // A seg of 0 or less draws nothing.
            for (int i = 0; i < seg; i++) {
                double a0 = TAU * i / seg, a1 = TAU * (i + 1) / seg;
                tri(c, ponto(c, eixos, r, a0), ponto(c, eixos, r, a1), cento, borda, borda);
            }
        }

        /** Anel (faixa r0→r1) no plano de normal {@code n}: borda interna {@code cIn}, externa
         *  {@code cOut}. */
        public void anel(Vec3 c, Vec3 n, double r0, double r1, int cIn, int cOut, int seg) {
            Vec3[] eixos = base(n);
            for (int i = 0; i < seg; i++) {
                double a0 = TAU * i / seg, a1 = TAU * (i + 1) / seg;
                quad(ponto(c, eixos, r0, a0), ponto(c, eixos, r1, a0),
                        ponto(c, eixos, r1, a1), ponto(c, eixos, r0, a1),
                        cIn, cOut, cOut, cIn);
            }
        }

        /** Brilho centrado, de frente pra câmera, que apaga na borda. */
        public void brilho(Vec3 c, double raio, int cento) {
            Vector3f w = camera.m_253058_();
            // The border keeps the RGB with alpha 0, so the glow fades out toward the edge.
            disco(c, new Vec3(w.x(), w.y(), w.z()), raio, cento, cento & 0xFFFFFF, 12);
        }

        private static final double TAU = Math.PI * 2;

        /** Faísca: um losango ao longo de {@code dir}, com a largura virada pra câmera. */
        public void faisca(Vec3 c, Vec3 dir, double comp, double larg, int cor) {
            Vec3 olho = camera();
            // A zero-length direction falls back to straight up.
            Vec3 d = dir.m_82556_() < 1e-8 ? new Vec3(0, 1, 0) : dir.m_82541_();
            Vec3 lado = d.m_82537_(c.m_82546_(olho)).m_82541_().m_82490_(larg);
            // The front tip is comp ahead of c, and the rear tip is 0.4 × comp behind it.
            Vec3 ponta1 = c.m_82549_(d.m_82490_(comp)), ponta2 = c.m_82546_(d.m_82490_(comp * 0.4));
            // a ponta da frente com a cor cheia, os lados com metade do alfa e a traseira transparente
            quad(ponta1, c.m_82549_(lado), ponta2, c.m_82546_(lado),
                    cor, (cor & 0xFFFFFF) | ((cor >>> 25) << 24), cor & 0xFFFFFF, (cor & 0xFFFFFF) | ((cor >>> 25) << 24));
        }

        /** Uma FITA ao longo de uma polilinha. A largura de cada ponto fica perpendicular ao caminho
         *  e ao olho, e cada ponto tem a sua cor. {@code larg}/{@code cor} casam o {@code pts} em
         *  tamanho. */
        public void fita(Vec3[] pts, float[] larg, int[] cor, boolean macia) {
            // With fewer than two points there is no segment to draw.
            if (pts.length < 2) return;
            Vec3 olho = camera();
            // o lado por ponto: perpendicular à tangente e à direção do olho
            Vec3[] lado = new Vec3[pts.length];
            for (int i = 0; i < pts.length; i++) {
                // The tangent is taken as a central difference. The first and last points use
                // their single neighbour.
                Vec3 dir = pts[Math.min(pts.length - 1, i + 1)].m_82546_(pts[Math.max(0, i - 1)]);
                Vec3 perp = dir.m_82537_(pts[i].m_82546_(olho));
                // When the tangent is parallel to the view ray, the side falls back to up.
                lado[i] = perp.m_82556_() < 1e-10 ? new Vec3(0, 1, 0) : perp.m_82541_();
            }
            for (int i = 0; i + 1 < pts.length; i++) {
                Vec3 p0 = pts[i], p1 = pts[i + 1];
                // larg and cor are indexed like pts. Shorter arrays throw
                // ArrayIndexOutOfBoundsException.
                Vec3 off0 = lado[i].m_82490_(larg[i] * 0.5), off1 = lado[i + 1].m_82490_(larg[i + 1] * 0.5);
                int c0 = cor[i], c1 = cor[i + 1];
                if (macia) {
                    // duas bandas: o centro com a cor e as bordas na mesma cor com alfa 0
                    int t0 = c0 & 0xFFFFFF, t1 = c1 & 0xFFFFFF;
                    quad(p0.m_82549_(off0), p0, p1, p1.m_82549_(off1), t0, c0, c1, t1);
                    quad(p0, p0.m_82546_(off0), p1.m_82546_(off1), p1, c0, t0, t1, c1);
                } else {
                    quad(p0.m_82549_(off0), p0.m_82546_(off0), p1.m_82546_(off1), p1.m_82549_(off1),
                            c0, c0, c1, c1);
                }
            }
        }

        /** Um FEIXE vertical a partir de {@code base}: uma {@link #fita} macia de três pontos que
         *  afina (× 0,6) e fica transparente no topo. */
        public void feixe(Vec3 base, double altura, double larg, int cor) {
            fita(new Vec3[]{base, base.m_82520_(0, altura * 0.5, 0), base.m_82520_(0, altura, 0)},
                    new float[]{(float) larg, (float) larg, (float) (larg * 0.6)},
                    new int[]{cor, cor, cor & 0xFFFFFF},
                    true);
        }

        /** Dois eixos ortonormais do plano de normal {@code n}. */
        private static Vec3[] base(Vec3 n) {
            Vec3 nn = n.m_82556_() < 1e-8 ? new Vec3(0, 1, 0) : n.m_82541_();
            // The helper vector is chosen away from the normal so the cross product never
            // vanishes. Up is used unless |y| ≥ 0.9, in which case X is used.
            Vec3 ajuda = Math.abs(nn.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 u = ajuda.m_82537_(nn).m_82541_();
            Vec3 w = nn.m_82537_(u).m_82541_();
            return new Vec3[]{u, w};
        }

        private static Vec3 ponto(Vec3 c, Vec3[] eixos, double r, double ang) {
            return c.m_82549_(eixos[0].m_82490_(Math.cos(ang) * r)).m_82549_(eixos[1].m_82490_(Math.sin(ang) * r));
        }
    }
}
