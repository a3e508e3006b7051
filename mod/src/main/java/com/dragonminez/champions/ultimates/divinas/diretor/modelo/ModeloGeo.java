package com.dragonminez.champions.ultimates.divinas.diretor.modelo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

/// Um modelo .geo.json (geometria do Bedrock, como o GeckoLib lê): ossos com pivô e rotação, cubos com UV, e as
/// matrizes de cada osso numa pose.
///
/// Tudo fica em pixels do modelo e com o x espelhado como o GeckoLib desenha (pivô x trocado de sinal, rotações x e y
/// trocadas de sinal). O espaço de um osso tem a origem no pivô dele: a matriz do osso leva esse espaço ao do modelo,
/// então `matrizes(...)[i]` aplicada à origem dá o pivô posado do osso `i`.
///
/// Chaves próprias aceitas: `description.lisa` (o modelo cuja malha lisa este usa), e em cada cubo `nivel` (0 longe,
/// 1 meio, 2 perto: a partir de que qualidade o cubo entra) e `aura` (quanto dele é aura).
public final class ModeloGeo {

    /// Largura e altura da textura, em pixels.
    public final int texturaL, texturaA;
    /// O modelo de onde vem a malha lisa; null quando é o próprio.
    public final String lisa;

    private final List<Osso> ossos;
    private final Map<String, Integer> indices;

    private ModeloGeo(int texturaL, int texturaA, String lisa, List<Osso> ossos) {
        this.texturaL = texturaL;
        this.texturaA = texturaA;
        this.lisa = lisa;
        this.ossos = Collections.unmodifiableList(ossos);
        Map<String, Integer> mapa = new HashMap<>();
        for (Osso osso : ossos) mapa.putIfAbsent(osso.nome, osso.indice);
        this.indices = mapa;
    }

    /// Os ossos, com os pais antes dos filhos; `ossos().get(i).indice == i`.
    public List<Osso> ossos() {
        return ossos;
    }

    /// O índice do osso com esse nome, ou -1.
    public int indice(String nome) {
        Integer i = nome == null ? null : indices.get(nome);
        return i == null ? -1 : i;
    }

    /// Um osso: nome, pai (-1 na raiz), filhos, cubos, e pivô e rotação (graus) de repouso.
    public static final class Osso {
        public final int indice;
        public final String nome;
        public final int pai;
        public int[] filhos = new int[0];
        public final List<Cubo> cubos;
        public final float[] pivo;
        public final float[] rotacao;

        Osso(int indice, String nome, int pai, List<Cubo> cubos, float[] pivo, float[] rotacao) {
            this.indice = indice;
            this.nome = nome;
            this.pai = pai;
            this.cubos = Collections.unmodifiableList(cubos);
            this.pivo = pivo;
            this.rotacao = rotacao;
        }
    }

    /// Um cubo já no espaço do seu osso: 8 cantos e o UV das 6 faces (N, -x, S, +x, cima, baixo), normalizado
    /// 0..1 como {u0, v0, u1, v1}; face sem UV é null.
    public static final class Cubo {
        private final float[][] cantos;
        private final float[][] uv;
        private final int nivel;
        private final float aura;

        Cubo(float[][] cantos, float[][] uv, int nivel, float aura) {
            this.cantos = cantos;
            this.uv = uv;
            this.nivel = nivel;
            this.aura = aura;
        }

        /// O canto (0 ou 1 em cada eixo; 0 = mínimo) no espaço do osso, em pixels.
        public float[] canto(int dx, int dy, int dz) {
            return cantos[(dx & 1) | (dy & 1) << 1 | (dz & 1) << 2].clone();
        }

        public float[][] uv() {
            return uv;
        }

        public int nivel() {
            return nivel;
        }

        public float aura() {
            return aura;
        }
    }

    /// Lê o primeiro `minecraft:geometry` do json (ou o formato antigo `geometry.*`).
    public static ModeloGeo ler(JsonObject json) {
        JsonObject geo = null;
        JsonArray lista = json.has("minecraft:geometry") ? json.getAsJsonArray("minecraft:geometry") : null;
        if (lista != null && !lista.isEmpty()) geo = lista.get(0).getAsJsonObject();
        if (geo == null) {
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                if (e.getKey().startsWith("geometry.") && e.getValue().isJsonObject()) {
                    geo = e.getValue().getAsJsonObject();
                    break;
                }
            }
        }
        if (geo == null) throw new IllegalArgumentException("sem geometria");
        JsonObject desc = geo.has("description") ? geo.getAsJsonObject("description") : geo;
        int largura = desc.has("texture_width") ? desc.get("texture_width").getAsInt() : 64;
        int altura = desc.has("texture_height") ? desc.get("texture_height").getAsInt() : 64;
        String lisa = desc.has("lisa") && desc.get("lisa").isJsonPrimitive() ? desc.get("lisa").getAsString() : null;

        List<JsonObject> brutos = new ArrayList<>();
        if (geo.has("bones")) for (JsonElement b : geo.getAsJsonArray("bones")) brutos.add(b.getAsJsonObject());
        Map<String, JsonObject> porNome = new HashMap<>();
        for (JsonObject b : brutos) porNome.putIfAbsent(b.get("name").getAsString(), b);

        // Parents first: each bone is placed after its parent, whatever the file order.
        List<JsonObject> ordem = new ArrayList<>();
        Map<String, Boolean> posto = new HashMap<>();
        for (JsonObject b : brutos) colocar(b, porNome, posto, ordem);

        List<Osso> ossos = new ArrayList<>();
        Map<String, Integer> indice = new HashMap<>();
        List<List<Integer>> filhos = new ArrayList<>();
        for (JsonObject b : ordem) {
            String nome = b.get("name").getAsString();
            String paiNome = b.has("parent") ? b.get("parent").getAsString() : null;
            int pai = paiNome == null ? -1 : indice.getOrDefault(paiNome, -1);
            float[] pivoBruto = vetor(b, "pivot", 0f);
            float[] pivo = {-pivoBruto[0], pivoBruto[1], pivoBruto[2]};
            float[] rotBruta = vetor(b, "rotation", 0f);
            float[] rot = {-rotBruta[0], -rotBruta[1], rotBruta[2]};
            List<Cubo> cubos = new ArrayList<>();
            if (b.has("cubes")) {
                for (JsonElement c : b.getAsJsonArray("cubes")) cubos.add(cubo(c.getAsJsonObject(), pivo, largura, altura));
            }
            int i = ossos.size();
            ossos.add(new Osso(i, nome, pai, cubos, pivo, rot));
            indice.putIfAbsent(nome, i);
            filhos.add(new ArrayList<>());
            if (pai >= 0) filhos.get(pai).add(i);
        }
        for (Osso osso : ossos) osso.filhos = filhos.get(osso.indice).stream().mapToInt(Integer::intValue).toArray();
        return new ModeloGeo(largura, altura, lisa, ossos);
    }

    private static void colocar(JsonObject b, Map<String, JsonObject> porNome, Map<String, Boolean> posto, List<JsonObject> ordem) {
        String nome = b.get("name").getAsString();
        if (posto.containsKey(nome)) return;
        // Marked before the parent is placed, so a parent cycle cannot recurse forever.
        posto.put(nome, Boolean.TRUE);
        if (b.has("parent")) {
            JsonObject pai = porNome.get(b.get("parent").getAsString());
            if (pai != null) colocar(pai, porNome, posto, ordem);
        }
        ordem.add(b);
    }

    private static Cubo cubo(JsonObject c, float[] pivoOsso, int largura, int altura) {
        float[] origem = vetor(c, "origin", 0f);
        float[] tam = vetor(c, "size", 0f);
        float infla = c.has("inflate") ? c.get("inflate").getAsFloat() : 0f;
        // Mirrored on x like the bone pivots: the box spans -(ox + sx) .. -ox.
        float[] min = {-(origem[0] + tam[0]) - infla, origem[1] - infla, origem[2] - infla};
        float[] max = {-origem[0] + infla, origem[1] + tam[1] + infla, origem[2] + tam[2] + infla};
        float[] pivoBruto = c.has("pivot") ? vetor(c, "pivot", 0f) : null;
        float[] rotBruta = vetor(c, "rotation", 0f);
        Matrix4f giro = null;
        if (rotBruta[0] != 0f || rotBruta[1] != 0f || rotBruta[2] != 0f) {
            float[] p = pivoBruto == null ? new float[]{(min[0] + max[0]) / 2f, (min[1] + max[1]) / 2f, (min[2] + max[2]) / 2f}
                    : new float[]{-pivoBruto[0], pivoBruto[1], pivoBruto[2]};
            giro = new Matrix4f().translate(p[0], p[1], p[2])
                    .rotateZ((float) Math.toRadians(rotBruta[2]))
                    .rotateY((float) Math.toRadians(-rotBruta[1]))
                    .rotateX((float) Math.toRadians(-rotBruta[0]))
                    .translate(-p[0], -p[1], -p[2]);
        }
        float[][] cantos = new float[8][];
        for (int k = 0; k < 8; k++) {
            org.joml.Vector3f v = new org.joml.Vector3f((k & 1) == 0 ? min[0] : max[0], (k & 2) == 0 ? min[1] : max[1], (k & 4) == 0 ? min[2] : max[2]);
            if (giro != null) giro.transformPosition(v);
            cantos[k] = new float[]{v.x - pivoOsso[0], v.y - pivoOsso[1], v.z - pivoOsso[2]};
        }
        int nivel = c.has("nivel") ? Math.max(0, Math.min(2, c.get("nivel").getAsInt())) : 0;
        float aura = c.has("aura") ? c.get("aura").getAsFloat() : 0f;
        return new Cubo(cantos, uv(c, tam, largura, altura), nivel, aura);
    }

    /// UV das faces na ordem N, -x, S, +x, cima, baixo. Com o x espelhado, a face -x usa a "east" do arquivo e a +x
    /// a "west".
    private static float[][] uv(JsonObject c, float[] tam, int largura, int altura) {
        float[][] uv = new float[6][];
        JsonElement bruto = c.get("uv");
        if (bruto == null) return uv;
        if (bruto.isJsonArray()) {
            float u = bruto.getAsJsonArray().get(0).getAsFloat(), v = bruto.getAsJsonArray().get(1).getAsFloat();
            float sx = (float) Math.floor(tam[0]), sy = (float) Math.floor(tam[1]), sz = (float) Math.floor(tam[2]);
            boolean espelho = c.has("mirror") && c.get("mirror").getAsBoolean();
            uv[0] = face(u + sz, v + sz, u + sz + sx, v + sz + sy, largura, altura, espelho);
            uv[1] = face(u, v + sz, u + sz, v + sz + sy, largura, altura, espelho);
            uv[2] = face(u + 2 * sz + sx, v + sz, u + 2 * sz + 2 * sx, v + sz + sy, largura, altura, espelho);
            uv[3] = face(u + sz + sx, v + sz, u + 2 * sz + sx, v + sz + sy, largura, altura, espelho);
            uv[4] = face(u + sz, v, u + sz + sx, v + sz, largura, altura, espelho);
            // The bottom face is flipped vertically, as in the box layout.
            uv[5] = face(u + sz + sx, v + sz, u + sz + 2 * sx, v, largura, altura, espelho);
            return uv;
        }
        JsonObject faces = bruto.getAsJsonObject();
        String[] nomes = {"north", "east", "south", "west", "up", "down"};
        for (int f = 0; f < 6; f++) {
            if (!faces.has(nomes[f])) continue;
            JsonObject fo = faces.getAsJsonObject(nomes[f]);
            float[] ini = vetor2(fo, "uv");
            float[] tamUv = vetor2(fo, "uv_size");
            uv[f] = face(ini[0], ini[1], ini[0] + tamUv[0], ini[1] + tamUv[1], largura, altura, false);
        }
        return uv;
    }

    private static float[] face(float u0, float v0, float u1, float v1, int largura, int altura, boolean espelho) {
        return espelho ? new float[]{u1 / largura, v0 / altura, u0 / largura, v1 / altura}
                : new float[]{u0 / largura, v0 / altura, u1 / largura, v1 / altura};
    }

    private static float[] vetor(JsonObject o, String chave, float padrao) {
        float[] r = {padrao, padrao, padrao};
        if (o.has(chave) && o.get(chave).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(chave);
            for (int i = 0; i < 3 && i < a.size(); i++) r[i] = a.get(i).getAsFloat();
        }
        return r;
    }

    private static float[] vetor2(JsonObject o, String chave) {
        float[] r = {0f, 0f};
        if (o.has(chave) && o.get(chave).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(chave);
            for (int i = 0; i < 2 && i < a.size(); i++) r[i] = a.get(i).getAsFloat();
        }
        return r;
    }

    /// As matrizes dos ossos no tempo `t` (segundos) do clipe; sem clipe, a pose de repouso.
    public Matrix4f[] matrizes(ClipesGeo.Clipe clipe, double t) {
        return matrizes(clipe, t, null, 0.0, 0.0);
    }

    /// As matrizes com dois clipes misturados: `peso` 0 é só o primeiro, 1 só o segundo.
    public Matrix4f[] matrizes(ClipesGeo.Clipe a, double ta, ClipesGeo.Clipe b, double tb, double peso) {
        float k = (float) Math.max(0.0, Math.min(1.0, peso));
        Matrix4f[] saida = new Matrix4f[ossos.size()];
        float[] ra = new float[3], pa = new float[3], ea = new float[3];
        float[] rb = new float[3], pb = new float[3], eb = new float[3];
        for (Osso osso : ossos) {
            canais(a, ta, osso.nome, ra, pa, ea);
            canais(b, tb, osso.nome, rb, pb, eb);
            float[] r = new float[3], p = new float[3], e = new float[3];
            for (int i = 0; i < 3; i++) {
                r[i] = ra[i] + (rb[i] - ra[i]) * k;
                p[i] = pa[i] + (pb[i] - pa[i]) * k;
                e[i] = ea[i] + (eb[i] - ea[i]) * k;
            }
            Matrix4f m = osso.pai >= 0 ? new Matrix4f(saida[osso.pai]) : new Matrix4f();
            float[] pivoPai = osso.pai >= 0 ? ossos.get(osso.pai).pivo : new float[3];
            // Animated values follow the same mirror as the rest pose: x position and x/y
            // rotations change sign.
            m.translate(osso.pivo[0] - pivoPai[0] - p[0], osso.pivo[1] - pivoPai[1] + p[1], osso.pivo[2] - pivoPai[2] + p[2])
                    .rotateZ((float) Math.toRadians(osso.rotacao[2] + r[2]))
                    .rotateY((float) Math.toRadians(osso.rotacao[1] - r[1]))
                    .rotateX((float) Math.toRadians(osso.rotacao[0] - r[0]))
                    .scale(e[0], e[1], e[2]);
            saida[osso.indice] = m;
        }
        return saida;
    }

    /// Rotação (graus), posição (pixels) e escala do osso no clipe; sem clipe ou canal, zero, zero e um.
    private static void canais(ClipesGeo.Clipe clipe, double t, String osso, float[] rot, float[] pos, float[] esc) {
        rot[0] = rot[1] = rot[2] = 0f;
        pos[0] = pos[1] = pos[2] = 0f;
        esc[0] = esc[1] = esc[2] = 1f;
        if (clipe == null) return;
        ClipesGeo.Canais c = clipe.ossos().get(osso);
        if (c == null) return;
        double tc = clipe.tempo(t);
        if (c.rotacao() != null) c.rotacao().em(tc, rot);
        if (c.posicao() != null) c.posicao().em(tc, pos);
        if (c.escala() != null) c.escala().em(tc, esc);
    }
}
