/*
 * Draws the crossing's effect primitives. Each point is moved into camera space through a Rel, and
 * any primitive whose bounding sphere lies wholly outside the view frustum is skipped. The rest go
 * into static batches: three ribbon batches and six quad batches from GalacticDraw, plus two local
 * Planos batches for blocks and disks. desenhar opens every batch, fills them in one pass over the
 * list, then flushes them in a fixed order, restoring render state even if a flush throws. Because
 * the batches are shared static state, calls must not overlap. The two generated textures are
 * registered once, either lazily or through aquecer.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.cosmos.travessia.TravessiaPalco;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * O rasterizador da travessia: recebe os primitivos de {@link TravessiaFx}, leva cada ponto ao espaço da câmera
 * via {@link Rel}, descarta o que cai fora do frustum e entrega o resto aos lotes de {@link GalacticDraw}
 * (fitas, quads) e aos planos próprios (blocos e discos).
 */
public final class TravessiaFxDraw {

    /**
     * Half the diagonal of a unit square (just above √2/2), so a square of side tam fits in a
     * sphere of radius tam * 0.7072; for tam 2 that is 1.4144.
     */
    public static final double MEIA_DIAGONAL = 0.7072;

    private TravessiaFxDraw() {
    }

    /**
     * CULLING: {@code true} quando a esfera (centro/raio no espaço da câmera) cai COMPLETAMENTE fora do frustum.
     * O raio ganha 2% e uma pequena folga. Com centro ou raio não finitos, nada é descartado.
     */
    public static boolean esferaFora(FrustumIntersection vista, double[] c, double raio) {
        // A negative radius counts by its size, and the padding keeps edge cases visible; raio 10
        // becomes 10.21.
        double r = Math.abs(raio) * 1.02 + 0.01;
        // Bad input is kept rather than hidden, so NaN or infinite values never make a primitive
        // vanish.
        if (!Double.isFinite(c[0]) || !Double.isFinite(c[1]) || !Double.isFinite(c[2]) || !Double.isFinite(r)) {
            return false;
        }
        // testSphere is true when the sphere touches or lies inside the frustum, so only a sphere
        // with no overlap is culled.
        return !vista.testSphere((float) c[0], (float) c[1], (float) c[2], (float) r);
    }

    /**
     * CULLING DA FITA: caixa alinhada-eixo no espaço da câmera, coberta por uma esfera de meia diagonal inflada
     * pela largura máxima (ou pela largura mínima de pixel na distância mais longe).
     */
    public static boolean fitaFora(FrustumIntersection vista, double[][] pts, double[] larg, double porPx) {
        // Ribbons with fewer than two points, or with fewer widths than points, are never culled.
        if (pts.length < 2 || larg == null || larg.length < pts.length) {
            return false;
        }
        // Axis-aligned bounding box of all points, together with the widest width w.
        double x0 = Double.POSITIVE_INFINITY;
        double y0 = x0;
        double z0 = x0;
        double x1 = Double.NEGATIVE_INFINITY;
        double y1 = x1;
        double z1 = x1;
        double w = 0;
        for (int i = 0; i < pts.length; i++) {
            double[] p = pts[i];
            x0 = Math.min(x0, p[0]); y0 = Math.min(y0, p[1]); z0 = Math.min(z0, p[2]);
            x1 = Math.max(x1, p[0]); y1 = Math.max(y1, p[1]); z1 = Math.max(z1, p[2]);
            w = Math.max(w, Math.abs(larg[i]));
        }
        double[] c = {(x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2};
        // Half the box diagonal is the radius, around the box center, that reaches every corner; a
        // 2 x 2 x 1 box has diagonal 3, so meio is 1.5.
        double meio = Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0)) / 2;
        // Upper bound on how far any box point can be from the eye at the origin.
        double longe = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]) + meio;
        // Pads by half the larger of the widest ribbon and the minimum pixel width at that
        // distance; porPx 0.001 at longe 100 gives 0.1.
        return esferaFora(vista, c, meio + Math.max(w, porPx * longe) / 2);
    }

    /**
     * A BASE do enquadro: {@link #ponto} converte um ponto do palco para o espaço da câmera (translação + troca de
     * base); {@link #dir} gira uma DIREÇÃO sem transladar.
     */
    public interface Rel {
        double[] ponto(double[] p);

        double[] dir(double[] p);
    }

    /** Monta um {@link Rel} a partir da base {@code X/Y/Z} e da câmera, ambos do palco. */
    public static Rel rel(double[] X, double[] Y, double[] Z, double[] cam) {
        // The arrays are captured, not copied, so changing X, Y, Z or cam afterwards changes the
        // mapping.
        return new Rel() {
            @Override
            public double[] ponto(double[] p) {
                // The offset from the camera is used as weights on the basis: the result is x*X +
                // y*Y + z*Z. With the identity basis, cam (5,0,0) and p (6,2,0), it returns
                // (1,2,0).
                double x = p[0] - cam[0], y = p[1] - cam[1], z = p[2] - cam[2];
                return new double[]{
                        X[0] * x + Y[0] * y + Z[0] * z,
                        X[1] * x + Y[1] * y + Z[1] * z,
                        X[2] * x + Y[2] * y + Z[2] * z
                };
            }

            @Override
            public double[] dir(double[] v) {
                return new double[]{
                        X[0] * v[0] + Y[0] * v[1] + Z[0] * v[2],
                        X[1] * v[0] + Y[1] * v[1] + Z[1] * v[2],
                        X[2] * v[0] + Y[2] * v[1] + Z[2] * v[2]
                };
            }
        };
    }

    /**
     * Both ids are filled by garantirTexturas with generated images, not read from resource files.
     */
    public static final ResourceLocation PUFF = ResourceLocation.fromNamespaceAndPath("dragonminez", "travessia/puff");
    public static final ResourceLocation DISCO = ResourceLocation.fromNamespaceAndPath("dragonminez", "travessia/disco");

    /**
     * Ribbon batches, chosen by the primitive's lote.
     */
    private static final GalacticDraw.Fitas glow = new GalacticDraw.Fitas();
    private static final GalacticDraw.Fitas nucleo = new GalacticDraw.Fitas();
    private static final GalacticDraw.Fitas sombra = new GalacticDraw.Fitas();
    /**
     * Camera-facing quad batches for points and sprites.
     */
    private static final GalacticDraw.Quads pontos = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads poeira = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads brilho = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads estrela = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads halo = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads puff = new GalacticDraw.Quads();
    private static final Planos blocos = new Planos(false);
    private static final Planos discos = new Planos(true);
    /**
     * Set once the two textures have been registered.
     */
    private static boolean texturas;

    /**
     * Desenha a lista de primitivos: {@code rel} leva cada ponto/direção ao espaço da câmera e {@code m} faz o
     * resto da transformação.
     */
    public static void desenhar(List<TravessiaFx.Prim> prims, Matrix4f m, Rel rel, double porPx) {
        // An empty list returns before any texture or batch is touched.
        if (prims.isEmpty()) {
            return;
        }
        garantirTexturas();
        // These are rows of m's 3x3 part. For a rotation they are the directions m turns into the
        // output x and y axes, so quads spanned by dx and dy face the viewer; normalizing strips
        // any scale.
        Vector3f dx = new Vector3f(m.m00(), m.m10(), m.m20()).normalize();
        Vector3f dy = new Vector3f(m.m01(), m.m11(), m.m21()).normalize();
        double[] olho = {0, 0, 0}; // os pontos já são relativos à câmera: o olho está na ORIGEM
        // Frustum extraído de projeção * model-view * m, para descartar primitivos fora da tela.
        FrustumIntersection vista = new FrustumIntersection(new Matrix4f(RenderSystem.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix()).mul(m));
        // The eye is passed as the origin because the points reach the batches already relative to
        // the camera.
        glow.comecar(m, olho, porPx);
        nucleo.comecar(m, olho, porPx);
        sombra.comecar(m, olho, porPx);
        for (GalacticDraw.Quads q : new GalacticDraw.Quads[]{pontos, poeira, brilho, estrela, halo, puff}) {
            q.comecar(m, dx, dy);
        }
        blocos.comecar(m, dx, dy);
        discos.comecar(m, dx, dy);

        // Primitives of any other type fall through every branch and are ignored.
        for (TravessiaFx.Prim p : prims) {
            if (p instanceof TravessiaFx.Fita f) {
                // rel.ponto returns new arrays, so the primitive's own points stay untouched.
                double[][] pts = new double[f.pts().length][];
                for (int i = 0; i < pts.length; i++) {
                    pts[i] = rel.ponto(f.pts()[i]);
                }
                if (fitaFora(vista, pts, f.larg(), porPx)) {
                    continue;
                }
                // GLOW and NUCLEO pick their own batches; every other lote draws as a shadow
                // ribbon.
                GalacticDraw.Fitas lote = f.lote() == TravessiaFx.Lote.GLOW ? glow
                        : f.lote() == TravessiaFx.Lote.NUCLEO ? nucleo : sombra;
                double[] larg = f.larg();
                double[] alfa = f.alfa();
                double[] c = f.cor();
                // Width and alpha are read per point index from the primitive's arrays; the last
                // flag is true only for the nucleo batch.
                lote.fita(pts, i -> larg[i], i -> alfa[i], (float) c[0], (float) c[1], (float) c[2], f.fechada(), lote == nucleo);
            } else if (p instanceof TravessiaFx.Ponto q) {
                double[] c = q.cor();
                double[] pos = rel.ponto(q.p());
                if (esferaFora(vista, pos, q.tam() * MEIA_DIAGONAL)) {
                    continue;
                }
                // BLOCO goes to the untextured local squares, PONTOS to pontos, and any other lote
                // to poeira.
                if (q.lote() == TravessiaFx.Lote.BLOCO) {
                    blocos.quadrado(pos, q.tam(), c, q.alfa());
                } else {
                    (q.lote() == TravessiaFx.Lote.PONTOS ? pontos : poeira)
                            .ponto(pos, (float) c[0], (float) c[1], (float) c[2], (float) q.alfa(), q.tam());
                }
            } else if (p instanceof TravessiaFx.Sprite s) {
                double[] c = s.cor();
                // Any lote other than the three named ones uses the puff texture batch.
                GalacticDraw.Quads lote = switch (s.lote()) {
                    case BRILHO -> brilho;
                    case ESTRELA -> estrela;
                    case HALO -> halo;
                    default -> puff;
                };
                double[] pos = rel.ponto(s.p());
                if (esferaFora(vista, pos, s.tam() * MEIA_DIAGONAL)) {
                    continue;
                }
                lote.sprite(pos, s.tam(), s.tam(), 0, (float) c[0], (float) c[1], (float) c[2], (float) s.alfa());
            } else if (p instanceof TravessiaFx.Disco d) {
                double[] pos = rel.ponto(d.c());
                // A disk is a square of side 2 * raio, so its corners sit raio * 1.4142 from the
                // center, and raio * 2 * 0.7072 just covers them.
                if (esferaFora(vista, pos, d.raio() * 2 * MEIA_DIAGONAL)) {
                    continue;
                }
                // The normal is turned with dir, not ponto, so it is rotated but not translated.
                discos.disco(pos, rel.dir(d.n()), d.raio(), d.cor(), d.alfa());
            }
        }

        // Each batch is blended over those flushed before it, so reordering changes which effects
        // cover which.
        try {
            // Ordem fixa dos lotes; o estado de render é restaurado no fim.
            discos.desenhar(DISCO);
            halo.desenhar(GalacticDraw.BRILHO, false);
            brilho.desenhar(GalacticDraw.BRILHO, true);
            poeira.desenhar(GalacticDraw.PONTO, false);
            // Blocks carry no texture, so none is passed.
            blocos.desenhar(null);
            sombra.desenhar(false);
            glow.desenhar();
            estrela.desenhar(GalacticDraw.ESTRELA, true);
            nucleo.desenhar();
            pontos.desenhar(GalacticDraw.PONTO, true);
            puff.desenhar(PUFF, false);
        } finally {
            GalacticDraw.restaurar();
        }
    }

    /**
     * Lote próprio de quads: blocos sem textura voltados para a câmera, ou discos texturizados orientados pela
     * normal; o modo disco liga polygon offset ao desenhar.
     */
    private static final class Planos {
        /**
         * Selects vertex format, shader, texture and polygon offset; quadrado belongs to the block
         * instance and disco to the disk instance, because each writes exactly the elements of its
         * own format.
         */
        private final boolean disco;
        /**
         * Reused every frame instead of being allocated per batch.
         */
        private final BufferBuilder proprio = new BufferBuilder(4096);
        /**
         * Non-null only between comecar and desenhar; desenhar treats null as nothing to flush.
         */
        private BufferBuilder buffer;
        private Matrix4f matrix;
        private Vector3f dx;
        private Vector3f dy;
        /**
         * Number of quads added; zero makes desenhar discard the batch.
         */
        private int count;

        Planos(boolean disco) {
            this.disco = disco;
        }

        void comecar(Matrix4f matriz, Vector3f direita, Vector3f cima) {
            // If the previous batch was never flushed, for example because an earlier flush threw,
            // the open builder is ended and its result discarded so a new batch can start.
            if (proprio.m_85732_()) {
                proprio.m_231175_().m_231200_();
            }
            buffer = proprio;
            // Only disk mode uses the textured format, matching the texture coordinates that disco
            // writes.
            buffer.m_166779_(VertexFormat.Mode.QUADS,
                    disco ? DefaultVertexFormat.f_85819_ : DefaultVertexFormat.f_85815_);
            matrix = matriz;
            dx = direita;
            dy = cima;
            count = 0;
        }

        void quadrado(double[] c, double tam, double[] cor, double a) {
            // Nearly invisible squares are skipped; alpha above 1 is clamped below.
            if (a <= 0.002) {
                return;
            }
            float h = (float) tam / 2;
            float al = (float) Math.min(1, a);
            // Corners go around the square in order, each offset from the center along the
            // camera-facing dx and dy; tam 2 gives corners at ±1.
            float[][] cantos = {{-h, -h}, {h, -h}, {h, h}, {-h, h}};
            for (float[] q : cantos) {
                buffer.m_252986_(matrix, (float) c[0] + dx.x() * q[0] + dy.x() * q[1],
                        (float) c[1] + dx.y() * q[0] + dy.y() * q[1],
                        (float) c[2] + dx.z() * q[0] + dy.z() * q[1])
                        .m_85950_((float) cor[0], (float) cor[1], (float) cor[2], al).m_5752_();
            }
            count++;
        }

        void disco(double[] c, double[] normal, double raio, double[] cor, double a) {
            if (a <= 0.002) {
                return;
            }
            // The helper axis must not be nearly parallel to the normal or the cross product would
            // vanish, so the x axis replaces the y axis when |normal.y| > 0.9.
            double[] u = Math.abs(normal[1]) > 0.9
                    ? TravessiaPalco.V.cross(normal, new double[]{1, 0, 0})
                    : TravessiaPalco.V.cross(normal, new double[]{0, 1, 0});
            u = TravessiaPalco.V.norm(u);
            // v has the length of normal, so a unit normal is needed for a round disk of the right
            // size.
            double[] v = TravessiaPalco.V.cross(normal, u);
            float al = (float) Math.min(1, a);
            // Each entry holds the corner's sign along u and v, then its texture coordinates, so
            // the corner at (-1,-1) samples (0,1). The quad spans 2 * raio, so the texture's
            // circle gets radius raio.
            double[][] cantos = {{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}};
            for (double[] q : cantos) {
                double[] p = TravessiaPalco.V.add(c, TravessiaPalco.V.add(
                        TravessiaPalco.V.mul(u, q[0] * raio),
                        TravessiaPalco.V.mul(v, q[1] * raio)));
                buffer.m_252986_(matrix, (float) p[0], (float) p[1], (float) p[2])
                        .m_7421_((float) q[2], (float) q[3])
                        .m_85950_((float) cor[0], (float) cor[1], (float) cor[2], al).m_5752_();
            }
            count++;
        }

        void desenhar(ResourceLocation textura) {
            if (buffer == null) {
                return;
            }
            // The builder is ended and detached before the count check, so it never stays open
            // into the next frame.
            BufferBuilder.RenderedBuffer buf = buffer.m_231175_();
            buffer = null;
            if (count == 0) {
                buf.m_231200_();
                return;
            }
            if (disco) {
                // Disks use the textured shader with their texture in slot 0; blocks use the plain
                // shader for their format.
                RenderSystem.setShader(GameRenderer::m_172820_);
                RenderSystem.setShaderTexture(0, textura);
            } else {
                RenderSystem.setShader(GameRenderer::m_172811_);
            }
            GalacticDraw.normal();
            if (disco) {
                // A negative offset pulls disk depth toward the camera, so disks lying on a
                // surface do not flicker against it.
                RenderSystem.enablePolygonOffset();
                RenderSystem.polygonOffset(-1, -10);
            }
            try {
                BufferUploader.m_231202_(buf);
            } finally {
                // The offset is cleared even if the upload throws, so later draws are not shifted.
                if (disco) {
                    RenderSystem.polygonOffset(0, 0);
                    RenderSystem.disablePolygonOffset();
                }
            }
        }
    }

    /**
     * Registra as texturas geradas antes do primeiro desenho.
     */
    public static void aquecer() {
        // Lets the textures be registered ahead of the first frame; the once-only guard still
        // applies.
        garantirTexturas();
    }

    private static void garantirTexturas() {
        if (texturas) {
            return;
        }
        // The flag is set before registering, so a failure during registration is not retried.
        texturas = true;
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        tm.m_118495_(PUFF, linear(puff(128)));
        tm.m_118495_(DISCO, linear(disco(256)));
    }

    private static DynamicTexture linear(NativeImage img) {
        DynamicTexture t = new DynamicTexture(img);
        t.m_117960_(true, false); // filtro linear, sem mipmap
        return t;
    }

    /**
     * Alfa em 0..255 com pontilhado: soma um ruído determinístico por pixel de -0.5..+0.5 antes de arredondar,
     * para quebrar o degrau do gradiente.
     */
    private static int alfaPontilhado(double a, int x, int y) {
        // Zero or negative alpha returns 0 without noise, so transparent pixels stay fully
        // transparent.
        if (a <= 0) {
            return 0;
        }
        // Integer hash of the pixel coordinates; overflow wraps in int arithmetic, and the same
        // pixel always gets the same offset.
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // The low 16 bits scaled to [0,1), then shifted down by one half.
        double limiar = ((h & 0xFFFF) / 65536.0 - 0.5); // -0.5..+0.5
        // With a = 0.5 the raw value is 127.5; an offset of +0.3 rounds to 128 and -0.2 to 127,
        // clamped to 0..255.
        return (int) Math.max(0, Math.min(255, Math.round(a * 255 + limiar)));
    }

    /** Nuvem branca n x n: 26 bolhas macias sobrepostas em torno do centro, somadas no alfa. */
    private static NativeImage puff(int n) {
        // Accumulated alpha per pixel, row by row.
        float[] a = new float[n * n];
        // Fixed seed, so the same cloud is built on every run.
        TravessiaFx.Sorteio r = new TravessiaFx.Sorteio(77);
        for (int i = 0; i < 26; i++) {
            // Blob centers scatter around the image center, wider horizontally; when next() gives
            // 0.5 the blob sits on the center with radius 31.
            double x = n / 2.0 + (r.next() - 0.5) * 60;
            double y = n / 2.0 + (r.next() - 0.5) * 50;
            double rr = 18 + r.next() * 26;
            for (int py = 0; py < n; py++) {
                for (int px = 0; px < n; px++) {
                    double d = Math.hypot(px + 0.5 - x, py + 0.5 - y);
                    if (d >= rr) {
                        continue;
                    }
                    // Strength is 0.32 at the blob center, falling linearly to 0 at its rim.
                    float s = (float) (0.32 * (1 - d / rr));
                    // Layers blobs like alpha over alpha, so overlaps build up without jumping
                    // past 1; two 0.32 layers give 0.32 + 0.32 * 0.68 = 0.5376.
                    a[py * n + px] = s + a[py * n + px] * (1 - s);
                }
            }
        }
        NativeImage img = new NativeImage(n, n, true);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                int al = Math.round(Math.min(1, a[y * n + x]) * 255);
                // Every color byte is 0xFF, so only the alpha byte's position matters, and the
                // color is plain white.
                img.m_84988_(x, y, al << 24 | 0x00FFFFFF);
            }
        }
        return img;
    }

    /** Disco branco n x n: miolo quase opaco até 55% do raio, depois caimento linear até a borda, pontilhado. */
    private static NativeImage disco(int n) {
        NativeImage img = new NativeImage(n, n, true);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // Distance from the image center scaled so the edge midpoints sit at 1; corners
                // lie beyond 1 and come out fully transparent.
                double d = Math.hypot((x + 0.5) / n * 2 - 1, (y + 0.5) / n * 2 - 1);
                // Alpha runs from 1 at the center to 0.85 at 0.55, then falls linearly to 0 at 1,
                // so both branches meet at 0.85. At d = 0.775 it is 0.85 * 0.5 = 0.425.
                double a = d <= 0.55 ? 1.0 - 0.15 * d / 0.55
                        : d < 1.0 ? 0.85 * (1 - (d - 0.55) / 0.45) : 0;
                img.m_84988_(x, y, alfaPontilhado(a, x, y) << 24 | 0x00FFFFFF);
            }
        }
        return img;
    }
}
