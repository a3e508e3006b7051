package com.dragonminez.champions.sagarof.cena.cliente;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
import com.dragonminez.champions.sagarof.cena.logica.Base;
import com.dragonminez.champions.sagarof.cena.logica.CorposRof;
import com.dragonminez.champions.sagarof.cena.logica.Lente;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.ModeloGeo;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Desenha o modelo {@code .geo} de um ator, com uma matriz por osso.
 */
final class AtorDesenho {

    private AtorDesenho() {
    }

    /** Modelo com as faces de cada osso já montadas para emissão. */
    static final class Pronto {

        /** floats por face: 4 vértices de posição(3) e UV(2), mais a normal(3). */
        static final int TAM = 23;

        final ModeloGeo geo;
        /** Para cada osso, as faces prontas para emissão (em unidades do modelo). */
        final float[][] faces;

        private Pronto(ModeloGeo geo) {
            this.geo = geo;
            this.faces = new float[geo.ossos().size()][];
            for (ModeloGeo.Osso osso : geo.ossos()) {
                // The buffer is sized for all six faces of every cube. Faces without UV or with
                // zero area leave slack that copyOf trims.
                float[] buf = new float[osso.cubos.size() * 6 * TAM];
                int at = 0;
                for (ModeloGeo.Cubo cubo : osso.cubos) {
                    for (int f = 0; f < 6; f++) {
                        if (cubo.uv()[f] == null) {
                            continue;
                        }
                        at = face(buf, at, cubo, f);
                    }
                }
                // The array is indexed by osso.indice, so each index must be unique and below
                // ossos().size(). A bone with no drawable faces gets a zero-length array, which
                // emitir skips.
                this.faces[osso.indice] = java.util.Arrays.copyOf(buf, at);
            }
        }

        /** Cantos (x, y, z em 0/1) de cada uma das seis faces do cubo. */
        private static final int[][][] FACES = {
            {{1, 1, 0}, {0, 1, 0}, {0, 0, 0}, {1, 0, 0}},
            {{1, 1, 1}, {1, 1, 0}, {1, 0, 0}, {1, 0, 1}},
            {{0, 1, 1}, {1, 1, 1}, {1, 0, 1}, {0, 0, 1}},
            {{0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}},
            {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}},
            {{0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}},
        };

        private static int face(float[] buf, int at, ModeloGeo.Cubo cubo, int f) {
            float[][] v = new float[4][];
            for (int i = 0; i < 4; i++) {
                // x espelhado
                v[i] = cubo.canto(1 - FACES[f][i][0], FACES[f][i][1], FACES[f][i][2]);
            }
            org.joml.Vector3f normal = new org.joml.Vector3f(v[3]).sub(v[0][0], v[0][1], v[0][2])
                    .cross(new org.joml.Vector3f(v[1]).sub(v[0][0], v[0][1], v[0][2]));
            // A cube flat along one axis gives a zero cross product. The face then writes nothing
            // and at is returned unchanged.
            if (normal.lengthSquared() < 1.0e-9f) {
                return at; // face degenerada
            }
            normal.normalize();

            float[] uv = cubo.uv()[f];
            // topo e base giram o UV, salvo quando o par segue o layout de caixa
            boolean caixa = f >= 4 && !caixa(cubo.uv());
            float[][] uvf = caixa
                    ? new float[][]{{uv[2], uv[3]}, {uv[0], uv[3]}, {uv[0], uv[1]}, {uv[2], uv[1]}}
                    : new float[][]{{uv[0], uv[1]}, {uv[2], uv[1]}, {uv[2], uv[3]}, {uv[0], uv[3]}};

            for (int i = 0; i < 4; i++) {
                buf[at++] = v[i][0];
                buf[at++] = v[i][1];
                buf[at++] = v[i][2];
                buf[at++] = uvf[i][0];
                buf[at++] = uvf[i][1];
            }
            buf[at++] = normal.x;
            buf[at++] = normal.y;
            buf[at++] = normal.z;
            return at;
        }

        /** Se os UVs das faces 4 e 5 encostam como no layout de caixa. */
        private static boolean caixa(float[][] uv) {
            float[] topo = uv[4];
            float[] base = uv[5];
            return topo != null && base != null
                    && Math.abs(topo[2] - base[0]) < 1.0e-5
                    && Math.abs(topo[1] - base[3]) < 1.0e-5
                    && Math.abs(topo[3] - base[1]) < 1.0e-5;
        }
    }

    /** Modelos montados, por nome de geo. */
    private static final Map<String, Pronto> PRONTOS = new HashMap<>();
    /** Geos que não foram encontrados. */
    private static final Set<String> FALTAM = new HashSet<>();
    /** Texturas por caminho. */
    private static final Map<String, ResourceLocation> TEXTURAS = new HashMap<>();

    /** Nomes de ossos de cabelo do próprio modelo. */
    private static final Set<String> CABELO_DO_MODELO =
            Set.of("gokucabello", "gokussjhair", "Vegetahair", "vegetahair", "cabello", "hair");

    /** O modelo montado, ou {@code null} se o geo não existe. */
    static Pronto modelo(String geo) {
        Pronto pronto = PRONTOS.get(geo);
        // Misses are remembered in FALTAM so Recursos.geo is not retried on every call. Only
        // limpar resets both caches.
        if (pronto == null && !FALTAM.contains(geo)) {
            ModeloGeo extra = Recursos.geo(geo);
            if (extra == null) {
                FALTAM.add(geo);
            } else {
                PRONTOS.put(geo, pronto = new Pronto(extra));
            }
        }
        return pronto;
    }

    /** Limpa os caches. */
    static void limpar() {
        // Every cache is cleared, including CabeloDesenho's, so the next calls reload models and
        // recheck textures.
        PRONTOS.clear();
        FALTAM.clear();
        TEXTURAS.clear();
        TEM.clear();
        CabeloDesenho.limpar();
    }

    static ResourceLocation textura(String arquivo) {
        return TEXTURAS.computeIfAbsent(arquivo,
                a -> ResourceLocation.fromNamespaceAndPath("dragonminez", a));
    }

    /** Cache de existência de recursos. */
    private static final Map<ResourceLocation, Boolean> TEM = new HashMap<>();

    static boolean tem(ResourceLocation arquivo) {
        // False results are cached too, so a resource added later is only seen after limpar.
        return TEM.computeIfAbsent(arquivo,
                l -> Minecraft.m_91087_().m_91098_().m_213713_(l).isPresent());
    }

    /** Matriz do modelo (escala 1/16, giro pelo yaw, posição relativa ao olho) aplicada sobre {@code observar}. */
    static Matrix4f doModelo(Ator.Estado ator, Lente lente, Matrix4f observar) {
        Vec3 frente = Base.direcao(ator.yaw());
        Vec3 mundoM = ator.pos().m_82546_(lente.olho());
        // Model units are 1/16 of a block, so at escala 2, s = 0.125.
        float s = (float) (0.0625 * ator.escala());
        // JOML takes these values column by column. The first three columns rotate by yaw and
        // scale, and the last one places the model relative to the eye.
        Matrix4f doModelo = new Matrix4f(
                (float) -frente.f_82481_ * s, 0, (float) frente.f_82479_ * s, 0,
                0, s, 0, 0,
                (float) -frente.f_82479_ * s, 0, (float) -frente.f_82481_ * s, 0,
                (float) mundoM.f_82479_, (float) mundoM.f_82480_, (float) mundoM.f_82481_, 1);
        return new Matrix4f(observar).mul(doModelo);
    }

    /** Teste aproximado do ator contra o tronco de visão da lente, com a razão de aspecto {@code ct}. */
    static boolean naTela(Ator.Estado ator, Lente lente, double ct) {
        Vec3 centro = ator.pos().m_82520_(0, ator.modelo().altura() * 0.5 * ator.escala(), 0)
                .m_82546_(lente.olho());
        // The radius is at least 2.2, or 1.4 × height if that is larger, then scaled by escala.
        // For example, height 2 gives 2.8.
        double raio = Math.max(2.2, ator.modelo().altura() * 1.4) * ator.escala();
        double prof = centro.m_82526_(lente.frente());
        // The actor is dropped only when the whole sphere is behind, with prof below −raio.
        if (prof < -raio) {
            return false; // atrás da câmera
        }
        double tg = Math.tan(Math.toRadians(lente.fov()) / 2);
        double rd = tg * ct;
        // hd and vd widen each side by the radius over the cosine of the half-angle. With fov 90,
        // tg = 1 and vd = √2 ≈ 1.414. ct scales only the horizontal half-width.
        double hd = Math.sqrt(1 + rd * rd);
        double vd = Math.sqrt(1 + tg * tg);
        return Math.abs(centro.m_82526_(lente.direita())) <= prof * rd + raio * hd
            && Math.abs(centro.m_82526_(lente.cima())) <= prof * tg + raio * vd;
    }

    /** Emite o ator: ossos, rosto e cabelo. */
    static void emitir(Ator.Estado ator, Matrix4f observar, MultiBufferSource fontes) {
        Pronto pronto = modelo(ator.modelo().geo());
        if (pronto == null) {
            return;
        }
        // tc and tcAntes are in ticks, and / 20.0 turns them into seconds, so tc 30 samples the
        // clip at 1.5 s.
        Matrix4f[] matrizes = ator.clipeAntes() == null
                ? pronto.geo.matrizes(CorposRof.clipe(ator.clipe()), ator.tc() / 20.0)
                // transição entre o clipe anterior e o atual
                : pronto.geo.matrizes(CorposRof.clipe(ator.clipeAntes()), ator.tcAntes() / 20.0,
                        CorposRof.clipe(ator.clipe()), ator.tc() / 20.0, ator.peso());

        boolean tela = ator.alfa() < 0.995;
        VertexConsumer vc = fontes.m_6299_(TiposRof.ator(textura(ator.modelo().textura()), tela));
        float a = (float) ator.alfa();
        float luz = (float) ator.luz();
        // Without ator.cabelo() no bone is hidden. Otherwise the model's own hair bones are
        // skipped and CabeloDesenho draws the hair.
        Set<Integer> cabelo = ator.cabelo() == null ? Set.of() : cabelos(pronto.geo);

        Vector3f pos = new Vector3f();
        Vector3f nor = new Vector3f();

        observar.m31();
        float tamanho = (float) (0.0625 * ator.escala());

        for (ModeloGeo.Osso osso : pronto.geo.ossos()) {
            float[] buf = pronto.faces[osso.indice];
            if (buf.length == 0 || cabelo.contains(osso.indice)) {
                continue;
            }
            Matrix4f maba = matrizes[osso.indice];
            Matrix4f matriz = new Matrix4f(observar).mul(maba);
            // osso achatado: nada a desenhar
            if (Math.abs(maba.determinant3x3()) < 1.0e-7f) {
                continue;
            }
            faces(buf, vc, matriz, maba, tamanho, pos, nor, 1, 1, 1, a, luz);
        }

        // The face and the hair both need the head bone, and a negative index skips both.
        int cabeca = pronto.geo.indice(ator.modelo().corpo().cabeca());
        if (cabeca >= 0 && ator.rosto() != null && !ator.rosto().isEmpty()) {
            ResourceLocation rosto = textura("textures/entity/sagas/rof_cena/rosto_" + ator.rosto() + ".png");
            if (tem(rosto)) {
                rosto(fontes.m_6299_(TiposRof.ator(rosto, tela)),
                        new Matrix4f(observar).mul(matrizes[cabeca]), matrizes[cabeca], tamanho, pos, nor, a, luz);
            }
        }
        if (cabeca >= 0 && ator.cabelo() != null) {
            CabeloDesenho.emitir(ator, observar, matrizes[cabeca], tamanho, fontes);
        }
    }

    /** Índices dos ossos de cabelo do modelo, incluindo os filhos deles. */
    private static Set<Integer> cabelos(ModeloGeo geo) {
        Set<Integer> cabelo = new HashSet<>();
        for (ModeloGeo.Osso osso : geo.ossos()) {
            // A child is caught only if its parent was added earlier, so parents must come before
            // children in ossos().
            if (CABELO_DO_MODELO.contains(osso.nome)
                    || osso.pai >= 0 && cabelo.contains(osso.pai)) {
                cabelo.add(osso.indice);
            }
        }
        return cabelo;
    }

    /**
     * Emite as faces de {@code buf}: {@code matriz} leva o vértice ao espaço da câmera e
     * {@code famma} dá a altura do vértice no modelo, gravada no canal de overlay.
     */
    private static void faces(float[] buf, VertexConsumer vc, Matrix4f matriz, Matrix4f famma,
            float tamanho, org.joml.Vector3f pos, org.joml.Vector3f nor,
            float r, float g, float b, float a, float luz) {
        // The light is clamped to 0 to 1 and then scaled to 0 to 240, so luz 0.5 gives 120.
        int luzCasa = Math.round(Math.max(0, Math.min(1, luz)) * 240);
        for (int i = 0; i + Pronto.TAM <= buf.length; i += Pronto.TAM) {
            matriz.transformDirection(buf[i + 20], buf[i + 21], buf[i + 22], nor).normalize();
            for (int v = 0; v < 4; v++) {
                int at = i + v * 5;
                // pos is reused: the height is read from famma's result before matriz overwrites
                // it.
                float alturaVertice = famma.transformPosition(buf[at], buf[at + 1], buf[at + 2], pos).y * tamanho;
                matriz.transformPosition(buf[at], buf[at + 1], buf[at + 2], pos);
                vc.m_5954_(pos.x, pos.y, pos.z, r, g, b, a,
                        buf[at + 3], buf[at + 4], altura(alturaVertice),
                        luzCasa, nor.x, nor.y, nor.z);
            }
        }
    }

    /** Altura em 1/256, limitada e empacotada em 16 bits. */
    static int altura(float valor) {
        // For example, valor 1.5 gives 384. The value is limited to ±32000 (±125 units), and
        // negatives keep their 16-bit two's complement, so −1 gives 0xFF00.
        return (int) Math.max(-32000, Math.min(32000, valor * 256)) & 0xFFFF;
    }

    /** Emite o quadrado do rosto logo à frente da cabeça. */
    private static void rosto(VertexConsumer vc, Matrix4f matriz, Matrix4f famma,
            float tamanho, org.joml.Vector3f pos, org.joml.Vector3f nor, float a, float luz) {
        // This is one 23-float face spanning x −4 to 4 and y 0 to 8, set at z −4.015, just past z
        // = −4, with normal (0, 0, −1).
        float[] euz = {4, 8, -4.015f,  0, 0,   -4, 8, -4.015f,  1, 0,   -4, 0, -4.015f,  1, 1,   4, 0, -4.015f,  0, 1,   0, 0, -1};
        faces(euz, vc, matriz, famma, tamanho, pos, nor, 1, 1, 1, a, luz);
    }

    /** Posição dos pés e do topo da cabeça do ator. */
    static List<Vec3> pesECabeca(Ator.Estado ator) {
        return List.of(ator.pos(), ator.pos().m_82520_(0, ator.modelo().altura() * ator.escala(), 0));
    }
}
