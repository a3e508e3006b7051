/*
 * Builds and draws the transformation effects from batches filled between comecar and the two draw
 * calls. comecar stores the matrix, resets the counters and opens the cube, disc, goo and light
 * buffers. cubo, rocha, placa, gosma, discoSolido and luz then append vertices to them. desenhar
 * flushes the textured batches and the queued dragon, and desenharLuzes flushes the additive
 * lights. Each flush nulls its matrix, so later appends are dropped until the next comecar. vidros
 * is separate: it builds and draws its own two translucent buffers in one call.
 */
package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.client.TravessiaFxDraw;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.divino.visual.grays.PedrasGrays;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.linhagem.client.momentos.objetos.Contas;
import com.dragonminez.champions.linhagem.client.momentos.objetos.LinhagemMalhas;
import com.dragonminez.champions.transformation.client.dragao.TfDragaoDraw;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.dragonminez.champions.transformation.motor.TfDragao;
import com.dragonminez.champions.transformation.motor.TfRegras;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Desenho dos efeitos da transformação: cubos, discos, gosmas, rochas e placas acumulados em buffers
 * e desenhados de uma vez em {@link #desenhar()}; vidros translúcidos e luzes aditivas à parte.
 *
 * <p>Cubos e discos são texturados: a textura do cubo é branca com a borda levemente escurecida, a do
 * disco é um círculo duro; ambas são multiplicadas pela cor do vértice.
 */
public final class TransformacaoFxDraw {

    /**
     * All state is static, so every caller shares the same buffers, counters and matrix.
     */
    private TransformacaoFxDraw() {}

    /**
     * Both textures are generated in code by bordaDoCubo and circuloDuro and registered under
     * these ids on first use.
     */
    public static final ResourceLocation CUBO = ResourceLocation.fromNamespaceAndPath("dragonminez", "transformacao/cubo");
    public static final ResourceLocation DISCO_SOLIDO =
        ResourceLocation.fromNamespaceAndPath("dragonminez", "transformacao/disco_solido");

    /** Limite do raio do disco sólido, relativo ao círculo da textura. */
    private static final double RAIO_TEXTURA = 0.9921875;

    /**
     * Shared by cubes, rocks and plates, so all three are drawn with the CUBO texture in one
     * batch.
     */
    private static final BufferBuilder cubos = new BufferBuilder(16384);
    private static final BufferBuilder discos = new BufferBuilder(4096);

    /**
     * Null outside a comecar/desenhar pair; every append method checks it and returns, which drops
     * work queued after a flush.
     */
    private static Matrix4f matriz;
    private static float nx, ny, nz; // normal única usada em todos os vértices
    /**
     * These count calls, not quads, and are only tested for being above zero to decide whether a
     * batch is drawn or discarded.
     */
    private static int nCubos;
    private static int nDiscos;

    // Gosmas: buffer e RenderType próprios, com a textura da malha.
    private static final BufferBuilder gosmas = new BufferBuilder(65536);
    private static int nGosmas;
    private static net.minecraft.resources.ResourceLocation texGosma; // textura da malha

    /**
     * Must run before any append in a frame. Any batch still open, for example after a frame that
     * threw, is closed and discarded first, so the buffer can be reopened.
     */
    public static void comecar(Matrix4f matriz) {
        if (cubos.m_85732_()) cubos.m_231175_().m_231200_();
        if (discos.m_85732_()) discos.m_231175_().m_231200_();
        if (gosmas.m_85732_()) gosmas.m_231175_().m_231200_();
        cubos.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        discos.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        gosmas.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        // Kept for vertice and gosma, which transform every appended vertex by it.
        TransformacaoFxDraw.matriz = matriz;
        nCubos = 0;
        nDiscos = 0;
        nGosmas = 0;
        // Buffer das luzes (aditivo), aberto aqui e desenhado em desenharLuzes.
        if (luzes.m_85732_()) luzes.m_231175_().m_231200_();
        luzes.m_166779_(VertexFormat.Mode.QUADS, com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85815_);
        mLuz = matriz;
        nLuzes = 0;
        // Base da câmera (colunas da matriz): as luzes ficam alinhadas à tela.
        dxx = matriz.m00(); dxy = matriz.m10(); dxz = matriz.m20();
        dyx = matriz.m01(); dyy = matriz.m11(); dyz = matriz.m21();
        TfDragaoDraw.comecar(matriz);
        // Normal: o eixo "cima" passado pela parte 3x3 da matriz.
        org.joml.Vector3f n = new org.joml.Matrix3f(matriz).transform(new org.joml.Vector3f(0, 1, 0));
        nx = n.x;
        ny = n.y;
        nz = n.z;
    }

    /** Luz do mundo num ponto: o máximo entre o bloco e o de cima; luz cheia sem mundo. */
    public static int luz(net.minecraft.world.level.BlockAndTintGetter mundo, double x, double y, double z) {
        // The same full-light value the plates use for faces marked full bright.
        if (mundo == null) return 15728880;
        // Two light channels are read from the block at the point and from the one above it. The
        // larger of each pair is recombined, so a point buried in a block still picks up light
        // from above.
        var pos = net.minecraft.core.BlockPos.m_274561_(x, y, z);
        int local = net.minecraft.client.renderer.LevelRenderer.m_109541_(mundo, pos);
        int cima = net.minecraft.client.renderer.LevelRenderer.m_109541_(mundo, pos.m_7494_());
        return net.minecraft.client.renderer.LightTexture.m_109885_(
            Math.max(net.minecraft.client.renderer.LightTexture.m_109883_(local),
                net.minecraft.client.renderer.LightTexture.m_109883_(cima)),
            Math.max(net.minecraft.client.renderer.LightTexture.m_109894_(local),
                net.minecraft.client.renderer.LightTexture.m_109894_(cima)));
    }

    /** Enfileira o dragão no TfDragaoDraw. */
    public static void dragao(TravessiaFx.Dragao dragao, TravessiaFxDraw.Rel rel) {
        // Only dragons whose state is a TfDragao.Estado are queued. They are drawn later, in
        // desenhar.
        if (matriz == null || !(dragao.estado() instanceof TfDragao.Estado estado)) return;
        TfDragaoDraw.fila(estado, rel);
    }

    /** Uma caixa: 6 faces texturadas, cada uma com a cor pela luz da face. */
    public static void cubo(TfRegras.Caixa caixa, double[] cor, double d, int luz) {
        // d only acts as a cutoff here; it does not scale the box.
        if (matriz == null || d <= 0.003) return;
        double[] c = caixa.centro();
        // Axes are halved so each face sits at centre ± half-axis and spans ± half of the other
        // two axes.
        double[] x = TfBase.V.mul(caixa.x(), 0.5);
        double[] y = TfBase.V.mul(caixa.y(), 0.5);
        double[] z = TfBase.V.mul(caixa.z(), 0.5);
        // The two tangents are ordered so their cross product points along the face's outward
        // direction when the box axes form a right-handed frame, e.g. y × z = x for +x and z × y =
        // −x for −x.
        face(c, x, y, z, cor, luz);                               // +x
        face(c, TfBase.V.mul(x, -1), z, y, cor, luz);             // -x
        face(c, y, z, x, cor, luz);                               // +y
        face(c, TfBase.V.mul(y, -1), x, z, cor, luz);             // -y
        face(c, z, x, y, cor, luz);                               // +z
        face(c, TfBase.V.mul(z, -1), y, x, cor, luz);             // -z
        // One count per cube, although six quads were added.
        nCubos++;
    }

    /** Gosma: a malha "pedaco" com tremor de gelatina, mapeada na caixa. Quando a caixa parece grande
     *  em relação à distância usa a malha; senão um icosaedro subdividido. Sem a malha, cai no
     *  {@link #cubo}. */
    public static void gosma(TfRegras.Caixa caixa, double[] cor, double d, int luz, double fase) {
        // The icosahedron path also needs the mesh to exist, because the fallback to cubo is
        // checked first.
        if (matriz == null || d <= 0.003) return;
        LinhagemMalhas.Malha malha = LinhagemMalhas.malha("pedaco");
        com.dragonminez.champions.linhagem.client.momentos.objetos.LinhagemMalhas.Parte parte =
            malha == null ? null : malha.parte("");
        if (parte == null || malha.direcao == null) { cubo(caixa, cor, d, luz); return; }
        // Whichever goo ran last sets the texture that every goo in the batch is drawn with.
        texGosma = malha.tex();
        double[] c = caixa.centro();
        double[] x = caixa.x();
        double[] y = caixa.y();
        double[] z = caixa.z();
        double lx = Math.max(1e-6, TfBase.V.len(x));
        double ly = Math.max(1e-6, TfBase.V.len(y));
        double lz = Math.max(1e-6, TfBase.V.len(z));
        // The ratio is the longest box axis over the centre's distance from the origin. A 0.5-long
        // axis at distance 4 gives 0.125 and uses the mesh; at distance 20 it gives 0.025 and uses
        // the icosahedron.
        boolean esfera = Math.max(lx, Math.max(ly, lz))
            / Math.max(0.05, TfBase.V.len(c)) > 0.05; // perto → malha; longe → icosaedro
        float[] pos, nrm, cores, uvs;
        int[] idx;
        float[] direcao;
        float raio;
        float[] caixaM;
        if (esfera) {
            pos = parte.pos(); nrm = parte.nor(); cores = parte.tom(); uvs = parte.uv();
            idx = parte.idx(); direcao = malha.direcao; raio = malha.raio;
            // The bounds are measured from the first mesh seen and then reused for every later
            // call.
            if (gosmaCaixa == null) gosmaCaixa = caixaDaMalha(pos);
            caixaM = gosmaCaixa;
        } else {
            // The icosahedron has no colours or UVs, so later lookups fall back to a tone of 1 and
            // the texture centre.
            ico();
            pos = icoPos; nrm = icoPos2; cores = null; uvs = null;
            idx = icoIdx; direcao = icoPos2; raio = 0.5f; caixaM = ICO_CAIXA;
        }
        int v = pos.length / 3;
        // The scratch arrays only grow; the extra length from a larger earlier mesh is simply
        // ignored.
        if (gosmaP == null || gosmaP.length < pos.length) gosmaP = new float[pos.length];
        if (gX.length < v) { gX = new double[v]; gY = new double[v]; gZ = new double[v];
            gR = new float[v]; gG = new float[v]; gB = new float[v]; }
        // Movimento reduzido: tremor mais leve.
        boolean kseOff = FightCamera.reducedMotion();
        // The time is taken modulo 3600 seconds so the float phase stays small. The phase offset
        // lets goos with different fase wobble out of step.
        Contas.gelatina(pos, direcao, raio,
            (float) ((System.nanoTime() % 3_600_000_000_000L) / 1e9 + fase * 1.618),
            kseOff ? 0.05f : 0.12f, 0f, gosmaP);
        // Malha deformada → espaço da caixa → mundo.
        double ax = x[0] / lx, ay = x[1] / lx, az = x[2] / lx;
        double bx = y[0] / ly, by = y[1] / ly, bz = y[2] / ly;
        double cx = z[0] / lz, cy = z[1] / lz, cz = z[2] / lz;
        // A mesh position at its bound maps to q = ±0.5. Multiplied by the full (unhalved) axis,
        // that gives c ± axis/2, so the mesh fills the box exactly before deformation.
        double sx = 0.5 / caixaM[3], sy = 0.5 / caixaM[4], sz = 0.5 / caixaM[5];
        for (int i = 0, p = 0; i < v; i++, p += 3) {
            double q1 = (gosmaP[p] - caixaM[0]) * sx;
            double q2 = (gosmaP[p + 1] - caixaM[1]) * sy;
            double q3 = (gosmaP[p + 2] - caixaM[2]) * sz;
            gX[i] = c[0] + q1 * x[0] + q2 * y[0] + q3 * z[0];
            gY[i] = c[1] + q1 * x[1] + q2 * y[1] + q3 * z[1];
            gZ[i] = c[2] + q1 * x[2] + q2 * y[2] + q3 * z[2];
            // Normal do objeto → mundo.
            double nx = nrm[p] * ax + nrm[p + 1] * bx + nrm[p + 2] * cx;
            double ny = nrm[p] * ay + nrm[p + 1] * by + nrm[p + 2] * cy;
            double nz = nrm[p] * az + nrm[p + 1] * bz + nrm[p + 2] * cz;
            double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (l > 1e-9) { nx /= l; ny /= l; nz /= l; }
            // Luz pela direção da normal, vezes o tom do vértice.
            double base = Math.min(nx * nx * 0.6 + ny * ny * ((3 + ny) / 4.0) + nz * nz * 0.8, 1.0);
            double tom = base
                * (cores != null && i < cores.length ? cores[i] : 1.0f);
            gR[i] = (float) Math.min(1, Math.max(0, cor[0] * tom));
            gG[i] = (float) Math.min(1, Math.max(0, cor[1] * tom));
            gB[i] = (float) Math.min(1, Math.max(0, cor[2] * tom));
        }
        // Each index triple is emitted as a quad whose fourth corner repeats the third, so the
        // batch can stay in quad mode.
        for (int t = 0; t + 2 < idx.length; t += 3) {
            for (int k = 0; k < 4; k++) {
                int vi = idx[t + Math.min(k, 2)]; // 4º = repete a 3ª: o tri vira quad degenerado
                // Without UVs every vertex samples the texture centre.
                float u = uvs != null ? uvs[vi * 2] : 0.5f;
                float w = uvs != null ? uvs[vi * 2 + 1] : 0.5f;
                gosmas.m_252986_(matriz, (float) gX[vi], (float) gY[vi], (float) gZ[vi])
                    .m_85950_(gR[vi], gG[vi], gB[vi], 1f).m_7421_(u, w)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_5601_(nx, ny, nz).m_5752_();
            }
        }
        nGosmas++;
    }

    // Buffers de trabalho da gosma.
    private static double[] gX = new double[0], gY = new double[0], gZ = new double[0];
    private static float[] gR = new float[0], gG = new float[0], gB = new float[0];
    private static float[] gosmaP; // deformado (mesmo tamanho do obj)
    /**
     * The layout is centre xyz then half-sizes xyz, as returned by caixaDaMalha.
     */
    private static float[] gosmaCaixa; // bounds do obj, medidos uma vez
    private static float[] icoPos, icoPos2; // icosaedro subdividido (pos, normal = pos normalizada)
    private static int[] icoIdx;

    /** Bounds (cx,cy,cz,hx,hy,hz) da malha carregada — mapeia objeto→caixa. */
    private static float[] caixaDaMalha(float[] obj) {
        // Starting from the extreme float values makes the first vertex set both bounds. An empty
        // array would leave them inverted, and the half-sizes would then clamp to 0.001.
        float[] mn = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] mx = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i + 2 < obj.length; i += 3) for (int k = 0; k < 3; k++) {
            mn[k] = Math.min(mn[k], obj[i + k]);
            mx[k] = Math.max(mx[k], obj[i + k]);
        }
        // Half-sizes are kept at 0.001 or more, so the 0.5/half scale in gosma never divides by
        // zero for a flat mesh.
        return new float[]{(mn[0] + mx[0]) / 2, (mn[1] + mx[1]) / 2, (mn[2] + mx[2]) / 2,
            Math.max(0.001f, (mx[0] - mn[0]) / 2), Math.max(0.001f, (mx[1] - mn[1]) / 2),
            Math.max(0.001f, (mx[2] - mn[2]) / 2)};
    }

    /**
     * Bounds of the icosahedron, whose radius is 0.5 around the origin, so the scale in gosma
     * becomes exactly 1.
     */
    private static final float[] ICO_CAIXA = {0, 0, 0, 0.5f, 0.5f, 0.5f};
    public static final int ROCHAS = 16; // variações de rocha

    /** Icosaedro normalizado (r=1), subdividido uma vez → 80 faces. */
    private static void ico() {
        if (icoPos != null) return;
        // The golden ratio gives the twelve icosahedron corners. Each is normalised onto the unit
        // sphere.
        double t = (1 + Math.sqrt(5)) / 2;
        List<double[]> v = new ArrayList<>();
        for (double[] p : new double[][]{{-1, t, 0}, {1, t, 0}, {-1, -t, 0}, {1, -t, 0}, {0, -1, t}, {0, 1, t},
            {0, -1, -t}, {0, 1, -t}, {t, 0, -1}, {t, 0, 1}, {-t, 0, -1}, {-t, 0, 1}}) v.add(TfBase.V.norm(p));
        int[][] faces = {{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11}, {1, 5, 9}, {5, 11, 4},
            {11, 10, 2}, {10, 7, 6}, {7, 1, 8}, {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9}, {4, 9, 5},
            {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};
        // Each shared edge's midpoint is created once and looked up by both faces that use it. The
        // 30 edges yield 42 vertices in total.
        java.util.Map<Long, Integer> mid = new java.util.HashMap<>();
        List<int[]> tris = new ArrayList<>();
        for (int[] f : faces) {
            int[] m = new int[3];
            for (int e = 0; e < 3; e++) {
                int a = f[e], b = f[(e + 1) % 3];
                // Indices stay below 1000, so min*1000+max is unique per unordered edge.
                long key = Math.min(a, b) * 1000L + Math.max(a, b);
                Integer idx = mid.get(key);
                if (idx == null) {
                    v.add(TfBase.V.norm(TfBase.V.lerp(v.get(a), v.get(b), 0.5)));
                    idx = v.size() - 1;
                    mid.put(key, idx);
                }
                m[e] = idx;
            }
            // Each face splits into three corner triangles plus the middle one: 20 faces become
            // 80.
            tris.add(new int[]{f[0], m[0], m[2]});
            tris.add(new int[]{f[1], m[1], m[0]});
            tris.add(new int[]{f[2], m[2], m[1]});
            tris.add(m);
        }
        float[] pos = new float[v.size() * 3], nrm = new float[v.size() * 3];
        for (int i = 0; i < v.size(); i++) for (int k = 0; k < 3; k++) {
            nrm[i * 3 + k] = (float) v.get(i)[k];
            // Positions are the unit directions scaled to radius 0.5, while normals keep the unit
            // directions.
            pos[i * 3 + k] = (float) v.get(i)[k] * 0.5f; // raio 0.5
        }
        int[] idx = new int[tris.size() * 3];
        for (int i = 0; i < tris.size(); i++) System.arraycopy(tris.get(i), 0, idx, i * 3, 3);
        icoPos2 = nrm;
        icoIdx = idx;
        // icoPos is written last, so the early return at the top only triggers once all three
        // arrays are set.
        icoPos = pos;
    }

    /** Quanto a rocha é inflada dentro da caixa. */
    public static final double ROCHA_ENCHE = 1.3;

    /** Rocha: malha de PedrasGrays escolhida pela {@code semente}, mapeada na caixa, com a cor pela
     *  luz de cada triângulo. */
    public static void rocha(TfRegras.Caixa caixa, double[] cor, double d, int luz, double semente) {
        if (matriz == null || d <= 0.003) return;
        // Seeds map to variants 1..16. For example, −3.4 rounds to −3, floorMod gives 13, and the
        // +1 makes variant 14; negative seeds never go out of range.
        PedrasGrays.Malha malha = PedrasGrays.malha(
            Math.floorMod((int) Math.round(semente), ROCHAS) + 1, PedrasGrays.Estilo.ROCHA);
        double[] ctr = caixa.centro();
        double[] x = caixa.x();
        double[] y = caixa.y();
        double[] z = caixa.z();
        double lx = Math.max(1e-9, TfBase.V.len(x));
        double ly = Math.max(1e-9, TfBase.V.len(y));
        double lz = Math.max(1e-9, TfBase.V.len(z));
        float[] pos = malha.v;
        float[] nrm = malha.n;
        float[] face = malha.face;
        for (int t = 0; t < malha.tris; t++) {
            // Dividing by the squared axis length applies the inverse scale to the normal. This
            // keeps it perpendicular to faces when the box is stretched, assuming orthogonal axes.
            double jx = nrm[t * 3] / lx, jy = nrm[t * 3 + 1] / ly, jz = nrm[t * 3 + 2] / lz;
            double nx = jx * x[0] / lx + jy * y[0] / ly + jz * z[0] / lz;
            double ny = jx * x[1] / lx + jy * y[1] / ly + jz * z[1] / lz;
            double nz = jx * x[2] / lx + jy * y[2] / ly + jz * z[2] / lz;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len > 1e-12) { nx /= len; ny /= len; nz /= len; }
            // The same directional shading as the goo, multiplied by the mesh's per-triangle tone.
            double l = Math.min(nx * nx * 0.6 + ny * ny * ((3 + ny) / 4.0) + nz * nz * 0.8, 1.0) * face[t];
            float cr = (float) Math.min(1, Math.max(0, cor[0] * l));
            float cg = (float) Math.min(1, Math.max(0, cor[1] * l));
            float cb = (float) Math.min(1, Math.max(0, cor[2] * l));
            for (int k = 0; k < 4; k++) { // quad = tri repetido
                // Triangles are stored unindexed at 9 floats each. The fourth quad corner repeats
                // the third vertex.
                int b = t * 9 + Math.min(k, 2) * 3;
                // Mesh positions are multiplied by the full axis vectors after the 1.3 inflation,
                // so the rock can extend past the box.
                double ox = pos[b] * ROCHA_ENCHE, oy = pos[b + 1] * ROCHA_ENCHE, oz = pos[b + 2] * ROCHA_ENCHE;
                // UV 0.5,0.5 hits the centre of the cube texture, which is pure white. The rock's
                // colour therefore passes through unchanged.
                cubos.m_252986_(matriz,
                        (float) (ctr[0] + ox * x[0] + oy * y[0] + oz * z[0]),
                        (float) (ctr[1] + ox * x[1] + oy * y[1] + oz * z[1]),
                        (float) (ctr[2] + ox * x[2] + oy * y[2] + oz * z[2]))
                    .m_85950_(cr, cg, cb, 1f).m_7421_(0.5f, 0.5f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(luz)
                    .m_5601_(TransformacaoFxDraw.nx, TransformacaoFxDraw.ny, TransformacaoFxDraw.nz).m_5752_();
            }
        }
        nCubos++;
    }

    /** Um quad texturado 0..1 da face, com a cor pela luz da direção da face. */
    private static void face(double[] c, double[] n, double[] x, double[] y, double[] cor, int luz) {
        // Brightness depends only on the face direction, so one colour is used for all four
        // corners.
        double dif = TfRegras.luzFace(TfBase.V.norm(n));
        float r = (float) Math.min(1, Math.max(0, cor[0] * dif));
        float g = (float) Math.min(1, Math.max(0, cor[1] * dif));
        float b = (float) Math.min(1, Math.max(0, cor[2] * dif));
        // The face centre; its corners are p ± x ± y, with UVs 0..1 across the quad.
        double[] p = TfBase.V.add(c, n);
        vertice(cubos, TfBase.V.sub(TfBase.V.sub(p, x), y), 0, 0, r, g, b, luz);
        vertice(cubos, TfBase.V.sub(TfBase.V.add(p, x), y), 1, 0, r, g, b, luz);
        vertice(cubos, TfBase.V.add(TfBase.V.add(p, x), y), 1, 1, r, g, b, luz);
        vertice(cubos, TfBase.V.add(TfBase.V.sub(p, x), y), 0, 1, r, g, b, luz);
    }

    /** Disco sólido em cor crua, perpendicular a {@code n}; o raio encolhe conforme o alfa cai. */
    public static void discoSolido(double[] c, double[] n, double r, double[] cor, double alfa, int luz) {
        // Only alpha above 0.5 draws anything, because the radius formula below reaches zero at
        // 0.5.
        if (matriz == null || alfa <= 0.5) return;
        // At alfa 1 the formula gives 1.11, clamped to the texture limit. At 0.75 it gives (1 −
        // 0.667)/0.45 ≈ 0.74, and it falls toward 0 as alfa nears 0.5.
        double range = Math.min(RAIO_TEXTURA, (1.0 - 0.5 / Math.min(1.0, alfa)) / 0.45);
        // The negated test also rejects NaN.
        if (!(range * r > 1e-5)) return;
        double[] nn = TfBase.V.norm(n);
        // The tangent is crossed with x when n is near vertical, because crossing with y would be
        // near zero.
        double[] x = TfBase.V.norm(Math.abs(nn[1]) > 0.9 ? TfBase.V.cross(nn, new double[]{1, 0, 0}) : TfBase.V.cross(nn, new double[]{0, 1, 0}));
        double[] y = TfBase.V.cross(nn, x);
        float cr = (float) cor[0], cg = (float) cor[1], cb = (float) cor[2];
        // Each row holds the corner signs along the x and y tangents followed by that corner's UV.
        for (double[] k : new double[][]{{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}}) {
            vertice(discos, TfBase.V.add(c, TfBase.V.add(TfBase.V.mul(x, k[0] * range * r), TfBase.V.mul(y, k[1] * range * r))),
                (float) k[2], (float) k[3], cr, cg, cb, luz);
        }
        nDiscos++;
    }

    // --- Placas ---------------------------------------------------------------------------------

    private static double[] dadosMalha = new double[4096];

    /**
     * Refills the shared dadosMalha scratch array with the plate's mesh and returns how many
     * doubles were written. Each call overwrites the previous plate's data. The array grows to at
     * least double its size, so 4096 needing 5000 becomes 8192.
     */
    private static int malhaDe(TravessiaFx.Placa placa) {
        int nec = TfRegras.tamanhoMalhaPlaca(placa);
        if (dadosMalha.length < nec) dadosMalha = new double[Math.max(nec, dadosMalha.length * 2)];
        return TfRegras.malhaPlaca(placa, dadosMalha);
    }

    /** Placa sólida: a malha da placa levada pela rel, com a cor clareada na borda. */
    public static void placa(TravessiaFx.Placa placa, TravessiaFxDraw.Rel rel, int luzCod) {
        // Reads ten doubles per vertex: position, normal, colour and a face brightness flag. Every
        // four vertices form a quad of the open batch.
        if (matriz == null) return;
        int qtd = malhaDe(placa);
        double[] s = placa.luz();
        // The rel is treated as affine. Its three axis images and origin are read once into REL_A
        // and REL_T, and each vertex then costs a matrix multiply instead of calls on the rel.
        lerRel(rel);
        double[] a = REL_A;
        double[] b = REL_T;
        double[] p = PL_P;
        double[] nrm = PL_N;
        double[] v = PL_O;
        double brA = TfRegras.bordaDoLote(placa.lote());
        // The rim colour moves 65% of the way from the plate's light to white, e.g. 0.2 becomes
        // 0.2 + 0.8 × 0.65 = 0.72.
        double realceR = s[0] + (1.0 - s[0]) * 0.65;
        double realceG = s[1] + (1.0 - s[1]) * 0.65;
        double realceB = s[2] + (1.0 - s[2]) * 0.65;
        for (int i = 0; i < qtd; i += 10) {
            double wx = dadosMalha[i], wy = dadosMalha[i + 1], wz = dadosMalha[i + 2];
            double nx = dadosMalha[i + 3], ny = dadosMalha[i + 4], nz = dadosMalha[i + 5];
            // REL_A is column-major: its columns are the images of the x, y and z axes. Normals
            // use the same 3×3 part without the translation.
            p[0] = a[0] * wx + a[3] * wy + a[6] * wz + b[0];
            p[1] = a[1] * wx + a[4] * wy + a[7] * wz + b[1];
            p[2] = a[2] * wx + a[5] * wy + a[8] * wz + b[2];
            nrm[0] = a[0] * nx + a[3] * ny + a[6] * nz;
            nrm[1] = a[1] * nx + a[4] * ny + a[7] * nz;
            nrm[2] = a[2] * nx + a[5] * ny + a[8] * nz;
            // Direção da vista: da face pra origem, normalizada
            double vl = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
            if (vl > 1e-9) { v[0] = -p[0] / vl; v[1] = -p[1] / vl; v[2] = -p[2] / vl; }
            else { v[0] = 0; v[1] = 0; v[2] = 1; }
            double brilhoFace = dadosMalha[i + 9]; // >= 0.5: face com luz cheia
            // Full-bright faces get half the rim strength.
            double borda = 0.7 * TfRegras.bordaPlaca(nrm, v) * brA * (1.0 - 0.5 * brilhoFace);
            // Mistura o tom da placa com o realce da borda.
            double cr = dadosMalha[i + 6] + (realceR - dadosMalha[i + 6]) * borda;
            double cg = dadosMalha[i + 7] + (realceG - dadosMalha[i + 7]) * borda;
            double cb = dadosMalha[i + 8] + (realceB - dadosMalha[i + 8]) * borda;
            // Faces flagged full bright ignore the world light and use the full-light value.
            vertice(cubos, p, 0.5f, 0.5f, (float) Math.min(1, Math.max(0, cr)), (float) Math.min(1, Math.max(0, cg)),
                (float) Math.min(1, Math.max(0, cb)), brilhoFace >= 0.5 ? 15728880 : luzCod);
        }
        // One count per drawn plate is enough for desenhar to flush the shared batch.
        if (qtd > 0) nCubos++; // qualquer placa desenhada acorda o buffer
    }

    // Base da rel, relida só ao trocar de rel.
    private static final double[] REL_A = new double[9];
    private static final double[] REL_T = new double[3];
    /**
     * Per-vertex scratch arrays reused across all plates.
     */
    private static final double[] PL_P = new double[3];
    private static final double[] PL_N = new double[3];
    private static final double[] PL_O = new double[3];

    /**
     * Axes are found by mapping unit directions with dir, and the translation by mapping the
     * origin with ponto.
     */
    private static void lerRel(TravessiaFxDraw.Rel rel) {
        if (rel == relLido) return;
        double[] vx = rel.dir(new double[]{1, 0, 0});
        double[] vy = rel.dir(new double[]{0, 1, 0});
        double[] vz = rel.dir(new double[]{0, 0, 1});
        double[] t = rel.ponto(new double[]{0, 0, 0});
        System.arraycopy(vx, 0, REL_A, 0, 3);
        System.arraycopy(vy, 0, REL_A, 3, 3);
        System.arraycopy(vz, 0, REL_A, 6, 3);
        System.arraycopy(t, 0, REL_T, 0, 3);
        relLido = rel;
    }

    private static TravessiaFxDraw.Rel relLido;

    // --- Vidros: placas translúcidas, separadas em faces de trás e da frente ----------------------
    private static final BufferBuilder vidroTras = new BufferBuilder(16384);
    private static final BufferBuilder vidroFrente = new BufferBuilder(16384);

    /**
     * This is also the length of the cos/sin tables, which hold one extra entry.
     */
    public static final int LUZ_GOMOS = 48; // lados do disco das luzes

    /** Desenha os vidros: primeiro os de trás, depois os da frente. */
    public static void vidros(java.util.List<TravessiaFx.Placa> placas, Matrix4f matriz, TravessiaFxDraw.Rel rel) {
        // Back-facing quads are uploaded first and front-facing ones after, so the front
        // translucent layer blends over the back one.
        if (placas.isEmpty()) return;
        int[] cont = construirVidros(placas, matriz, rel);
        int t = cont[0], f = cont[1];
        try {
            // The shader and the blend set by GalacticDraw.normal apply to both uploads. The
            // finally block restores the state even if an upload throws.
            com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172811_);
            GalacticDraw.normal();
            BufferBuilder.RenderedBuffer rt = vidroTras.m_231175_();
            // An empty batch is still closed, then discarded instead of uploaded.
            if (t > 0) BufferUploader.m_231202_(rt); else rt.m_231200_();
            BufferBuilder.RenderedBuffer rf = vidroFrente.m_231175_();
            if (f > 0) BufferUploader.m_231202_(rf); else rf.m_231200_();
        } finally {
            // Closes whichever batch the try left open, so the next construirVidros can reopen it.
            if (vidroTras.m_85732_()) vidroTras.m_231175_().m_231200_();
            if (vidroFrente.m_85732_()) vidroFrente.m_231175_().m_231200_();
            GalacticDraw.restaurar();
        }
    }

    /** Monta os buffers dos vidros sem desenhar: devolve {@code [tras, frente]} quads. */
    public static int[] construirVidros(java.util.List<TravessiaFx.Placa> placas, Matrix4f matriz, TravessiaFxDraw.Rel rel) {
        // Leaves both batches open and filled; the caller must close them, as vidros does. It uses
        // dadosMalha through malhaDe, so it must not interleave with placa.
        if (vidroTras.m_85732_()) vidroTras.m_231175_().m_231200_();
        if (vidroFrente.m_85732_()) vidroFrente.m_231175_().m_231200_();
        vidroTras.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        vidroFrente.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int t = 0, f = 0;
        // Corner data for one quad is kept until its side is known, because the target batch is
        // chosen only after all four corners.
        double[][] p = new double[4][];
        float[] vr = new float[4], vg = new float[4], vb = new float[4], va = new float[4];
        double[] pIn = new double[3], dIn = new double[3]; // sem alocar por vértice do quad
        double[] s = new double[3], nrm = new double[3];
        for (TravessiaFx.Placa placa : placas) {
            int qtd = malhaDe(placa);
            double[] sp = placa.luz();
            // Each quad is 40 doubles: four vertices of ten values each.
            for (int i = 0; i < qtd; i += 40) { // 4 vértices de 10 por quad
                double vis = 0.0;
                for (int k = 0; k < 4; k++) {
                    int o = i + k * 10;
                    pIn[0] = dadosMalha[o]; pIn[1] = dadosMalha[o + 1]; pIn[2] = dadosMalha[o + 2];
                    // Unlike placa, each position and normal goes through the rel directly instead
                    // of through the cached base.
                    p[k] = rel.ponto(pIn);
                    dIn[0] = dadosMalha[o + 3]; dIn[1] = dadosMalha[o + 4]; dIn[2] = dadosMalha[o + 5];
                    double[] dir = rel.dir(dIn);
                    // Despite its name, nrm holds the unit direction from the vertex toward the
                    // origin, the same view vector placa computes.
                    double vl = Math.sqrt(p[k][0] * p[k][0] + p[k][1] * p[k][1] + p[k][2] * p[k][2]);
                    if (vl > 1e-9) { nrm[0] = -p[k][0] / vl; nrm[1] = -p[k][1] / vl; nrm[2] = -p[k][2] / vl; }
                    else { nrm[0] = 0; nrm[1] = 0; nrm[2] = 1; }
                    double borda = TfRegras.bordaPlaca(dir, nrm);
                    s[0] = dadosMalha[o + 6]; s[1] = dadosMalha[o + 7]; s[2] = dadosMalha[o + 8];
                    double[] c = TfRegras.corFinalPlaca(s, sp, dadosMalha[o + 9], borda);
                    vr[k] = (float) Math.min(1, Math.max(0, c[0]));
                    vg[k] = (float) Math.min(1, Math.max(0, c[1]));
                    vb[k] = (float) Math.min(1, Math.max(0, c[2]));
                    va[k] = (float) Math.min(1, Math.max(0, TfRegras.alfaPlaca(placa.lote(), placa.alfa(), borda)));
                    // The four corners' normal·view values are summed, so a quad counts as
                    // front-facing when it faces the origin on average.
                    vis += TfBase.V.dot(dir, nrm);
                }
                BufferBuilder vb2 = vis > 0 ? vidroFrente : vidroTras;
                for (int k = 0; k < 4; k++) {
                    vb2.m_252986_(matriz, (float) p[k][0], (float) p[k][1], (float) p[k][2])
                        .m_85950_(vr[k], vg[k], vb[k], va[k]).m_5752_();
                }
                if (vis > 0) f++;
                else t++;
            }
        }
        // The order is back count, then front count.
        return new int[]{t, f};
    }

    /**
     * Every textured vertex gets full opacity, the default overlay and the one shared normal from
     * comecar.
     */
    private static void vertice(BufferBuilder buf, double[] p, float u, float v, float r, float g, float b, int luz) {
        buf.m_252986_(matriz, (float) p[0], (float) p[1], (float) p[2])
            .m_85950_(r, g, b, 1.0f).m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_5601_(nx, ny, nz).m_5752_();
    }

    /** Desenha cubos, discos, gosmas e o dragão acumulados desde {@link #comecar}. */
    public static void desenhar() {
        // Without a preceding comecar there is nothing to flush.
        if (matriz == null) return;
        garantirTexturas();
        // Cleared before drawing, so an append made during or after the flush returns early
        // instead of writing to a closed batch.
        matriz = null;
        try {
            // Each batch is drawn with its texture only when something was added; otherwise it is
            // closed and dropped.
            if (nCubos > 0) RenderType.m_110458_(CUBO).m_276775_(cubos, VertexSorting.f_276450_);
            else cubos.m_231175_().m_231200_();
            if (nDiscos > 0) RenderType.m_110458_(DISCO_SOLIDO).m_276775_(discos, VertexSorting.f_276450_);
            else discos.m_231175_().m_231200_();
            if (nGosmas > 0 && texGosma != null) RenderType.m_110458_(texGosma).m_276775_(gosmas, VertexSorting.f_276450_);
            else gosmas.m_231175_().m_231200_();
            // The dragons queued through dragao are drawn here, after the three batches.
            TfDragaoDraw.desenhar();
        } finally {
            // After a normal run every batch is already closed, so this only acts when a draw
            // throws.
            if (cubos.m_85732_()) cubos.m_231175_().m_231200_();
            if (discos.m_85732_()) discos.m_231175_().m_231200_();
            if (gosmas.m_85732_()) gosmas.m_231175_().m_231200_();
            GalacticDraw.restaurar();
        }
    }

    // --- Luzes (aditivo) ------------------------------------------------------------------------
    // Perfil radial (t, alfa) do disco de luz.
    static final float[][] LUZ_PERFIL = {{0f, 1f}, {0.06f, 0.85f}, {0.25f, 0.22f}, {0.60f, 0.05f}, {1f, 0f}};
    // Perfil largo, pra luz grossa.
    static final float[][] LUZ_PERFIL_LARGO = perfilLargo(14);
    // Perfil suave: alfa = (1 - t²)³.
    static float[][] perfilLargo(int n) {
        // Samples t evenly from 0 to 1, with alpha (1 − t²)³. For n = 14 there are 15 entries, and
        // at t = 0.5 the alpha is 0.75³ ≈ 0.42.
        float[][] p = new float[n + 1][];
        for (int i = 0; i <= n; i++) {
            float t = (float) i / n;
            float q = 1f - t * t;
            p[i] = new float[]{t, q * q * q};
        }
        return p;
    }

    /**
     * Entry LUZ_GOMOS repeats angle 0, so the k+1 lookup closes the ring without a modulo.
     */
    private static final float[] LUZ_COS = new float[LUZ_GOMOS + 1];
    private static final float[] LUZ_SIN = new float[LUZ_GOMOS + 1];
    static {
        for (int i = 0; i <= LUZ_GOMOS; i++) {
            double ang = 2 * Math.PI * i / LUZ_GOMOS;
            LUZ_COS[i] = (float) Math.cos(ang);
            LUZ_SIN[i] = (float) Math.sin(ang);
        }
    }
    /**
     * Sized for many lights. Each call adds 192 quads with the narrow profile (4 rings × 48) and
     * 672 with the wide one (14 × 48).
     */
    private static final com.mojang.blaze3d.vertex.BufferBuilder luzes =
        new com.mojang.blaze3d.vertex.BufferBuilder(1 << 17);
    /**
     * Set together with matriz in comecar but cleared separately by desenharLuzes, so lights can
     * be flushed apart from the textured batches.
     */
    private static Matrix4f mLuz;
    private static float dxx, dxy, dxz, dyx, dyy, dyz; // base direita/cima da câmera (mundo)
    private static int nLuzes;

    /** Disco de luz virado pra câmera em {@code base}, com diâmetro {@code comp} e cor {@code eixo};
     *  {@code grossa} usa o perfil largo. */
    public static void luz(double[] base, double comp, double[] eixo, double luz, boolean grossa) {
        // The negated comparisons also reject NaN strength or diameter.
        if (mLuz == null || !(luz > 0.002) || !(comp > 0.0) || eixo == null) return;
        float[][] perfil = grossa ? LUZ_PERFIL_LARGO : LUZ_PERFIL;
        // Profile t = 1 lands on the disc's edge, at half the diameter.
        float reach = (float) comp / 2f;
        float ex = (float) eixo[0], ey = (float) eixo[1], ez = (float) eixo[2];
        // Strength only scales alpha, capped at 1. eixo is used as the RGB colour.
        float br = (float) Math.min(1.0, luz);
        float ox = (float) base[0], oy = (float) base[1], oz = (float) base[2];
        // Each pair of adjacent profile entries forms one ring, fading from the inner alpha to the
        // outer alpha.
        for (int s = 0; s + 1 < perfil.length; s++) {
            float r0 = perfil[s][0] * reach, r1 = perfil[s + 1][0] * reach;
            float a0 = perfil[s][1] * br, a1 = perfil[s + 1][1] * br;
            for (int k = 0; k < LUZ_GOMOS; k++) {
                // The corners of one ring segment: inner edge at angles k and k+1, then outer edge
                // at k+1 and k.
                verticeLuz(ox, oy, oz, r0 * LUZ_COS[k], r0 * LUZ_SIN[k], ex, ey, ez, a0);
                verticeLuz(ox, oy, oz, r0 * LUZ_COS[k + 1], r0 * LUZ_SIN[k + 1], ex, ey, ez, a0);
                verticeLuz(ox, oy, oz, r1 * LUZ_COS[k + 1], r1 * LUZ_SIN[k + 1], ex, ey, ez, a1);
                verticeLuz(ox, oy, oz, r1 * LUZ_COS[k], r1 * LUZ_SIN[k], ex, ey, ez, a1);
            }
        }
        nLuzes++;
    }

    /**
     * The r, g and b parameters receive the colour. The offsets are laid along the camera right
     * and up vectors saved in comecar.
     */
    private static void verticeLuz(float ox, float oy, float oz, float oLados, float oUp, float r, float g, float b, float a) {
        luzes.m_252986_(mLuz, ox + dxx * oLados + dyx * oUp, oy + dxy * oLados + dyy * oUp, oz + dxz * oLados + dyz * oUp)
            .m_85950_(r, g, b, a).m_5752_();
    }

    /** Desenha as luzes acumuladas, em modo aditivo. */
    public static void desenharLuzes() {
        // Clearing mLuz first stops further luz calls until the next comecar.
        if (mLuz == null) return;
        mLuz = null;
        try {
            com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer r = luzes.m_231175_();
            // With no lights the batch is discarded. The finally block still runs, so the blend
            // state is restored anyway.
            if (nLuzes == 0) { r.m_231200_(); return; }
            var shader = GameRenderer.m_172811_();
            com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172811_);
            // The shader is looked up before it is bound and is only touched when it exists.
            if (shader != null) shader.m_173363_();
            GalacticDraw.aditivo();
            BufferUploader.m_231202_(r);
        } finally {
            if (luzes.m_85732_()) luzes.m_231175_().m_231200_();
            GalacticDraw.restaurar();
        }
    }

    /** Cria as texturas antes do primeiro desenho. */
    public static void aquecer() {
        // Lets a caller create the textures ahead of time; otherwise desenhar creates them on
        // first use.
        garantirTexturas();
    }

    private static boolean texturas;

    private static void garantirTexturas() {
        // The flag is set before creation, so creation is attempted only once even if it throws.
        if (texturas) return;
        texturas = true;
        var tm = Minecraft.m_91087_().m_91097_();
        // Only the cube texture gets an explicit filter setting; the disc texture keeps the
        // default.
        DynamicTexture cubo = new DynamicTexture(bordaDoCubo(64));
        cubo.m_117960_(true, false); // filtro linear, sem mipmaps
        tm.m_118495_(CUBO, cubo);
        tm.m_118495_(DISCO_SOLIDO, new DynamicTexture(circuloDuro(128)));
    }

    /** Textura do cubo: miolo branco, borda escurecida até 0.82. */
    private static NativeImage bordaDoCubo(int t) {
        // Each texel's shade comes from its distance to the nearest edge in UV space.
        NativeImage img = new NativeImage(t, t, false);
        for (int y = 0; y < t; y++) {
            for (int x = 0; x < t; x++) {
                double u = (x + 0.5) / t, v = (y + 0.5) / t;
                // d is the smallest of the four edge distances. It is 0.5 at the centre and about
                // 0.008 for a 64-pixel edge texel.
                double d = Math.min(u, 1 - u); d = Math.min(d, v); d = Math.min(d, 1 - v);
                double a = Math.max(0.0, Math.min(1.0, d / 0.09));
                a = a * a * (3 - 2 * a); // smoothstep
                // At the edge texel, a ≈ 0.087 smooths to about 0.021, giving 0.824 × 255 ≈ 210.
                // Texels 0.09 or more from the edge get a = 1 and are pure white.
                int c = (int) Math.round((0.82 + 0.18 * a) * 255.0);
                img.m_84988_(x, y, 0xFF000000 | c << 16 | c << 8 | c);
            }
        }
        return img;
    }

    /** Disco duro: branco opaco dentro do círculo, transparente fora. */
    private static NativeImage circuloDuro(int t) {
        // Texel centres map to −1..1 on both axes.
        NativeImage img = new NativeImage(t, t, false);
        for (int y = 0; y < t; y++) {
            for (int x = 0; x < t; x++) {
                double dx = (x + 0.5) / t * 2 - 1;
                double dy = (y + 0.5) / t * 2 - 1;
                // A texel is opaque white when its centre lies inside the unit circle. Outside it
                // is white with zero alpha, so the disc edge has no soft rim.
                img.m_84988_(x, y, Math.hypot(dx, dy) <= 1.0 ? 0xFFFFFFFF : 0x00FFFFFF);
            }
        }
        return img;
    }
}
