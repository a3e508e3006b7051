package com.dragonminez.champions.ultimates.divinas.diretor.modelo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Uma malha de quads presos a ossos, montada das caixas de um ModeloGeo: posição e normal na pose de repouso (em
/// pixels do modelo), UV, cor RGBA e os triângulos (dois por quad). Os vértices vêm de quatro em quatro, um quad por
/// face, na ordem de desenho.
///
/// A malha "lisa" junta as normais dos vértices que caem no mesmo ponto do mesmo osso, para a luz correr sem quinas; a
/// "casca" é a lisa empurrada para fora pelas normais, para o halo.
public final class MalhaLisa {

    /// Quanto a casca fica para fora da pele, em pixels.
    public static final float CASCA = 0.6f;

    /// Cantos de cada face (0/1 por eixo), antes do x espelhado: N, +x, S, -x, cima, baixo.
    private static final int[][][] FACES = {
            {{1, 1, 0}, {0, 1, 0}, {0, 0, 0}, {1, 0, 0}},
            {{1, 1, 1}, {1, 1, 0}, {1, 0, 0}, {1, 0, 1}},
            {{0, 1, 1}, {1, 1, 1}, {1, 0, 1}, {0, 0, 1}},
            {{0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}},
            {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}},
            {{0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}},
    };

    public final float[] pos;
    public final float[] nor;
    public final float[] uv;
    public final float[] cor;
    public final int[] tri;
    /// O osso de cada vértice.
    public final int[] osso;
    /// O inverso da matriz de repouso de cada osso.
    private final Matrix4f[] desfaz;

    private MalhaLisa(float[] pos, float[] nor, float[] uv, float[] cor, int[] osso, Matrix4f[] desfaz) {
        this.pos = pos;
        this.nor = nor;
        this.uv = uv;
        this.cor = cor;
        this.osso = osso;
        this.desfaz = desfaz;
        int quads = osso.length / 4;
        this.tri = new int[quads * 6];
        for (int q = 0; q < quads; q++) {
            int b = q * 4;
            tri[q * 6] = b;
            tri[q * 6 + 1] = b + 1;
            tri[q * 6 + 2] = b + 2;
            tri[q * 6 + 3] = b;
            tri[q * 6 + 4] = b + 2;
            tri[q * 6 + 5] = b + 3;
        }
    }

    public int vertices() {
        return osso.length;
    }

    /// A malha lisa do modelo: todas as caixas, com as normais juntas.
    public static MalhaLisa de(ModeloGeo modelo) {
        return cubos(modelo, null, true).alisar(0f);
    }

    /// A casca dos ossos que o grupo aceita (e dos filhos deles), empurrada para fora.
    public static MalhaLisa casca(ModeloGeo modelo, Predicate<String> grupo) {
        return cubos(modelo, grupo, true).alisar(CASCA);
    }

    /// As caixas dos ossos cujo nome o grupo aceita (null = todos); com `herda`, os filhos de um osso aceito entram
    /// também. Normais por face.
    public static MalhaLisa cubos(ModeloGeo modelo, Predicate<String> grupo, boolean herda) {
        Matrix4f[] repouso = modelo.matrizes(null, 0);
        boolean[] entra = new boolean[repouso.length];
        List<float[]> vertices = new ArrayList<>(); // x, y, z, nx, ny, nz, u, v
        List<Integer> ossos = new ArrayList<>();
        for (ModeloGeo.Osso o : modelo.ossos()) {
            entra[o.indice] = grupo == null || grupo.test(o.nome) || (herda && o.pai >= 0 && entra[o.pai]);
            if (!entra[o.indice]) continue;
            Matrix4f m = repouso[o.indice];
            for (ModeloGeo.Cubo cubo : o.cubos) {
                float[][] uvs = cubo.uv();
                for (int f = 0; f < 6; f++) {
                    float[] u = uvs[f];
                    if (u == null) continue;
                    Vector3f[] p = new Vector3f[4];
                    for (int i = 0; i < 4; i++) {
                        // The x index is mirrored with the model, which keeps the winding outward.
                        float[] c = cubo.canto(1 - FACES[f][i][0], FACES[f][i][1], FACES[f][i][2]);
                        p[i] = m.transformPosition(new Vector3f(c[0], c[1], c[2]));
                    }
                    Vector3f n = new Vector3f(p[3]).sub(p[0]).cross(new Vector3f(p[1]).sub(p[0]));
                    if (n.lengthSquared() < 1.0e-9f) continue;
                    n.normalize();
                    boolean giraUv = f >= 4 && !caixa(uvs);
                    float[][] uvf = giraUv
                            ? new float[][]{{u[2], u[3]}, {u[0], u[3]}, {u[0], u[1]}, {u[2], u[1]}}
                            : new float[][]{{u[0], u[1]}, {u[2], u[1]}, {u[2], u[3]}, {u[0], u[3]}};
                    for (int i = 0; i < 4; i++) {
                        vertices.add(new float[]{p[i].x, p[i].y, p[i].z, n.x, n.y, n.z, uvf[i][0], uvf[i][1]});
                        ossos.add(o.indice);
                    }
                }
            }
        }
        int n = vertices.size();
        float[] pos = new float[n * 3], nor = new float[n * 3], uv = new float[n * 2], cor = new float[n * 4];
        int[] osso = new int[n];
        for (int i = 0; i < n; i++) {
            float[] v = vertices.get(i);
            System.arraycopy(v, 0, pos, i * 3, 3);
            System.arraycopy(v, 3, nor, i * 3, 3);
            System.arraycopy(v, 6, uv, i * 2, 2);
            cor[i * 4] = cor[i * 4 + 1] = cor[i * 4 + 2] = cor[i * 4 + 3] = 1f;
            osso[i] = ossos.get(i);
        }
        return new MalhaLisa(pos, nor, uv, cor, osso, inversas(repouso));
    }

    /// Se o topo e a base seguem o layout de caixa (então o UV deles não gira).
    private static boolean caixa(float[][] uv) {
        float[] topo = uv[4];
        float[] base = uv[5];
        return topo != null && base != null
                && Math.abs(topo[2] - base[0]) < 1.0e-5
                && Math.abs(topo[1] - base[3]) < 1.0e-5
                && Math.abs(topo[3] - base[1]) < 1.0e-5;
    }

    private static Matrix4f[] inversas(Matrix4f[] repouso) {
        Matrix4f[] r = new Matrix4f[repouso.length];
        for (int i = 0; i < r.length; i++) r[i] = new Matrix4f(repouso[i]).invert();
        return r;
    }

    /// Uma cópia com as normais médias por ponto e osso, e as posições empurradas `fora` pixels por elas.
    private MalhaLisa alisar(float fora) {
        int n = vertices();
        Map<String, float[]> soma = new HashMap<>();
        String[] chave = new String[n];
        for (int i = 0; i < n; i++) {
            chave[i] = osso[i] + ":" + Math.round(pos[i * 3] * 64f) + ":" + Math.round(pos[i * 3 + 1] * 64f) + ":" + Math.round(pos[i * 3 + 2] * 64f);
            float[] s = soma.computeIfAbsent(chave[i], k -> new float[3]);
            s[0] += nor[i * 3];
            s[1] += nor[i * 3 + 1];
            s[2] += nor[i * 3 + 2];
        }
        float[] novaPos = pos.clone(), novaNor = new float[n * 3];
        for (int i = 0; i < n; i++) {
            float[] s = soma.get(chave[i]);
            float len = (float) Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
            for (int k = 0; k < 3; k++) {
                novaNor[i * 3 + k] = len < 1.0e-6f ? nor[i * 3 + k] : s[k] / len;
                novaPos[i * 3 + k] += novaNor[i * 3 + k] * fora;
            }
        }
        return new MalhaLisa(novaPos, novaNor, uv, cor, osso, desfaz);
    }

    /// Esta malha (feita nos ossos de `escala`) presa aos ossos de mesmo nome de `proprio`; um osso sem par vai para o
    /// ancestral mais próximo que tenha, ou para a raiz. Cada vértice fica no mesmo lugar em relação ao seu osso.
    public MalhaLisa nosOssosDe(ModeloGeo proprio, ModeloGeo escala) {
        Matrix4f[] repouso = proprio.matrizes(null, 0);
        int[] par = new int[escala.ossos().size()];
        for (ModeloGeo.Osso o : escala.ossos()) {
            int j = proprio.indice(o.nome);
            if (j < 0) j = o.pai >= 0 ? par[o.pai] : (repouso.length > 0 ? 0 : -1);
            par[o.indice] = j;
        }
        int n = vertices();
        float[] novaPos = new float[n * 3], novaNor = new float[n * 3];
        int[] novoOsso = new int[n];
        Vector3f p = new Vector3f(), q = new Vector3f();
        for (int i = 0; i < n; i++) {
            int j = osso[i] < par.length ? par[osso[i]] : -1;
            if (j < 0) j = 0;
            novoOsso[i] = j;
            Matrix4f leva = new Matrix4f(repouso[j]).mul(desfaz[osso[i]]);
            leva.transformPosition(p.set(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]));
            leva.transformDirection(q.set(nor[i * 3], nor[i * 3 + 1], nor[i * 3 + 2]));
            if (q.lengthSquared() > 1.0e-12f) q.normalize();
            novaPos[i * 3] = p.x; novaPos[i * 3 + 1] = p.y; novaPos[i * 3 + 2] = p.z;
            novaNor[i * 3] = q.x; novaNor[i * 3 + 1] = q.y; novaNor[i * 3 + 2] = q.z;
        }
        return new MalhaLisa(novaPos, novaNor, uv, cor, novoOsso, inversas(repouso));
    }

    /// Posição e normal de cada vértice na pose das matrizes dadas, seis floats por vértice em `out`.
    public void posar(Matrix4f[] matrizes, float[] out) {
        Matrix4f[] leva = new Matrix4f[desfaz.length];
        Vector3f p = new Vector3f(), q = new Vector3f();
        for (int i = 0; i < vertices(); i++) {
            int b = osso[i];
            if (b >= matrizes.length || matrizes[b] == null) {
                System.arraycopy(pos, i * 3, out, i * 6, 3);
                System.arraycopy(nor, i * 3, out, i * 6 + 3, 3);
                continue;
            }
            Matrix4f m = leva[b];
            if (m == null) leva[b] = m = new Matrix4f(matrizes[b]).mul(desfaz[b]);
            m.transformPosition(p.set(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]));
            m.transformDirection(q.set(nor[i * 3], nor[i * 3 + 1], nor[i * 3 + 2]));
            if (q.lengthSquared() > 1.0e-12f) q.normalize();
            int o = i * 6;
            out[o] = p.x; out[o + 1] = p.y; out[o + 2] = p.z;
            out[o + 3] = q.x; out[o + 4] = q.y; out[o + 5] = q.z;
        }
    }
}
