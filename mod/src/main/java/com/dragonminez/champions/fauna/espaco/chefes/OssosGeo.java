package com.dragonminez.champions.fauna.espaco.chefes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ossos de um modelo GeckoLib lidos no servidor (geo.json + animation.json): a posição do pivô
 * de cada osso, em blocos no espaço do modelo, com as rotações e translações do clipe no tempo
 * pedido. Eixo x do Bedrock espelhado para o espaço do Minecraft, como no desenho.
 */
public final class OssosGeo {

    private static final class Osso {
        final String nome;
        final String pai;
        final double[] pivo;   // blocos
        final double[] giro;   // graus, já no espaço do Minecraft

        Osso(String nome, String pai, double[] pivo, double[] giro) {
            this.nome = nome;
            this.pai = pai;
            this.pivo = pivo;
            this.giro = giro;
        }
    }

    /** Canal de um osso num clipe: tempo (s) → valor. */
    private record Canal(TreeMap<Double, double[]> chaves) {
        double[] em(double t) {
            if (chaves.isEmpty()) return null;
            Map.Entry<Double, double[]> a = chaves.floorEntry(t), b = chaves.ceilingEntry(t);
            if (a == null) return b.getValue();
            if (b == null || b.getKey().equals(a.getKey())) return a.getValue();
            double u = (t - a.getKey()) / (b.getKey() - a.getKey());
            double[] va = a.getValue(), vb = b.getValue();
            return new double[]{va[0] + (vb[0] - va[0]) * u, va[1] + (vb[1] - va[1]) * u, va[2] + (vb[2] - va[2]) * u};
        }
    }

    private record Clipe(double duracao, boolean laco, Map<String, Canal> giros, Map<String, Canal> posicoes) {
    }

    private final Map<String, Osso> ossos = new HashMap<>();
    private final Map<String, Clipe> clipes = new HashMap<>();

    private OssosGeo() {
    }

    /** Lê a geometria e (se houver) as animações. */
    public static OssosGeo ler(JsonObject geo, JsonObject anim) {
        OssosGeo o = new OssosGeo();
        JsonArray geos = geo.has("minecraft:geometry") && geo.get("minecraft:geometry").isJsonArray()
                ? geo.getAsJsonArray("minecraft:geometry") : new JsonArray();
        for (JsonElement g : geos) {
            if (!g.isJsonObject() || !g.getAsJsonObject().has("bones")) continue;
            for (JsonElement b : g.getAsJsonObject().getAsJsonArray("bones")) {
                if (!b.isJsonObject()) continue;
                JsonObject j = b.getAsJsonObject();
                if (!j.has("name")) continue;
                String nome = j.get("name").getAsString();
                String pai = j.has("parent") ? j.get("parent").getAsString() : null;
                double[] p = tres(j.get("pivot"));
                double[] r = tres(j.get("rotation"));
                o.ossos.put(nome, new Osso(nome, pai,
                        new double[]{-p[0] / 16.0, p[1] / 16.0, p[2] / 16.0},
                        new double[]{-r[0], -r[1], r[2]}));
            }
        }
        if (anim != null && anim.has("animations") && anim.get("animations").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : anim.getAsJsonObject("animations").entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject a = e.getValue().getAsJsonObject();
                double dur = num(a.get("animation_length"));
                boolean semDuracao = dur <= 0;
                boolean laco = a.has("loop") && a.get("loop").isJsonPrimitive()
                        && a.get("loop").getAsJsonPrimitive().isBoolean() && a.get("loop").getAsBoolean();
                Map<String, Canal> giros = new HashMap<>(), pos = new HashMap<>();
                if (a.has("bones") && a.get("bones").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> ob : a.getAsJsonObject("bones").entrySet()) {
                        if (!ob.getValue().isJsonObject()) continue;
                        JsonObject canais = ob.getValue().getAsJsonObject();
                        Canal g = canal(canais.get("rotation"));
                        Canal p = canal(canais.get("position"));
                        if (g != null) {
                            for (double[] v : g.chaves().values()) { v[0] = -v[0]; v[1] = -v[1]; }
                            giros.put(ob.getKey(), g);
                        }
                        if (p != null) {
                            for (double[] v : p.chaves().values()) { v[0] = -v[0] / 16.0; v[1] /= 16.0; v[2] /= 16.0; }
                            pos.put(ob.getKey(), p);
                        }
                        if (semDuracao) {
                            if (g != null && !g.chaves().isEmpty()) dur = Math.max(dur, g.chaves().lastKey());
                            if (p != null && !p.chaves().isEmpty()) dur = Math.max(dur, p.chaves().lastKey());
                        }
                    }
                }
                o.clipes.put(e.getKey(), new Clipe(dur, laco, giros, pos));
            }
        }
        return o;
    }

    public boolean tem(String osso) {
        return osso != null && ossos.containsKey(osso);
    }

    public boolean temClipe(String clipe) {
        return clipe != null && clipes.containsKey(clipe);
    }

    /** Duração do clipe em segundos (0 se não houver). */
    public double duracao(String clipe) {
        Clipe c = clipe == null ? null : clipes.get(clipe);
        return c == null ? 0 : c.duracao();
    }

    public boolean laco(String clipe) {
        Clipe c = clipe == null ? null : clipes.get(clipe);
        return c != null && c.laco();
    }

    /**
     * Posição do pivô do osso no espaço do modelo (blocos) no tempo {@code t} (s) do clipe;
     * clipe null = pose de repouso. Null se o osso não existir.
     */
    public V3 posicao(String osso, String clipe, double t) {
        Osso o = osso == null ? null : ossos.get(osso);
        if (o == null) return null;
        Clipe c = clipe == null ? null : clipes.get(clipe);
        double tc = t;
        if (c != null && c.duracao() > 0) tc = c.laco() ? t % c.duracao() : Math.min(t, c.duracao());
        // cadeia do osso até a raiz
        List<Osso> cadeia = new ArrayList<>();
        for (Osso a = o; a != null && cadeia.size() < 256; a = a.pai == null ? null : ossos.get(a.pai)) cadeia.add(a);
        // o ponto começa no pivô do próprio osso, movido pela translação dele
        double[] p = o.pivo.clone();
        double[] d0 = desloc(c, o.nome, tc);
        p[0] += d0[0]; p[1] += d0[1]; p[2] += d0[2];
        // cada pai (do mais próximo à raiz) gira o ponto em volta do seu pivô e o desloca
        for (int i = 1; i < cadeia.size(); i++) {
            Osso a = cadeia.get(i);
            double[] g = giro(c, a, tc);
            p = girar(p, a.pivo, g);
            double[] d = desloc(c, a.nome, tc);
            p[0] += d[0]; p[1] += d[1]; p[2] += d[2];
        }
        return new V3(p[0], p[1], p[2]);
    }

    /** Leva um ponto do modelo para o mundo: giro do yaw (graus) em volta da base e translação. */
    public static V3 noMundo(V3 base, double yawGraus, V3 modelo) {
        if (modelo == null) return base;
        // o modelo é girado 180 - yaw em torno de Y, como no desenho de uma entidade
        double r = Math.toRadians(180.0 - yawGraus);
        double c = Math.cos(r), s = Math.sin(r);
        double x = modelo.x() * c + modelo.z() * s;
        double z = -modelo.x() * s + modelo.z() * c;
        return new V3(base.x() + x, base.y() + modelo.y(), base.z() + z);
    }

    private static double[] giro(Clipe c, Osso o, double t) {
        double[] g = o.giro.clone();
        Canal k = c == null ? null : c.giros().get(o.nome);
        double[] v = k == null ? null : k.em(t);
        if (v != null) { g[0] += v[0]; g[1] += v[1]; g[2] += v[2]; }
        return g;
    }

    private static double[] desloc(Clipe c, String nome, double t) {
        Canal k = c == null ? null : c.posicoes().get(nome);
        double[] v = k == null ? null : k.em(t);
        return v == null ? new double[3] : v;
    }

    /**
     * Gira p em volta do pivô pelos ângulos em graus: a pose aplica Z, depois Y, depois X, então
     * o ponto gira primeiro em X, depois em Y e por fim em Z.
     */
    private static double[] girar(double[] p, double[] pivo, double[] g) {
        double x = p[0] - pivo[0], y = p[1] - pivo[1], z = p[2] - pivo[2];
        double rz = Math.toRadians(g[2]), ry = Math.toRadians(g[1]), rx = Math.toRadians(g[0]);
        double cx = Math.cos(rx), sx = Math.sin(rx);
        double y1 = y * cx - z * sx, z1 = y * sx + z * cx;
        y = y1; z = z1;
        double cy = Math.cos(ry), sy = Math.sin(ry);
        double x1 = x * cy + z * sy;
        z1 = -x * sy + z * cy;
        x = x1; z = z1;
        double cz = Math.cos(rz), sz = Math.sin(rz);
        x1 = x * cz - y * sz;
        y1 = x * sz + y * cz;
        return new double[]{x1 + pivo[0], y1 + pivo[1], z + pivo[2]};
    }

    private static Canal canal(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        TreeMap<Double, double[]> chaves = new TreeMap<>();
        if (e.isJsonArray() || e.isJsonPrimitive()) {
            chaves.put(0.0, tres(e));
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("vector")) {
                chaves.put(0.0, tres(o.get("vector")));
            } else {
                for (Map.Entry<String, JsonElement> k : o.entrySet()) {
                    double t;
                    try {
                        t = Double.parseDouble(k.getKey());
                    } catch (NumberFormatException ignorado) {
                        continue;
                    }
                    JsonElement v = k.getValue();
                    if (v.isJsonObject()) {
                        JsonObject vo = v.getAsJsonObject();
                        v = vo.has("post") ? vo.get("post") : vo.has("vector") ? vo.get("vector") : vo.get("pre");
                        if (v != null && v.isJsonObject() && v.getAsJsonObject().has("vector"))
                            v = v.getAsJsonObject().get("vector");
                    }
                    chaves.put(t, tres(v));
                }
            }
        }
        return new Canal(chaves);
    }

    /** Três números de um array (ou um número repetido); texto não numérico (molang) vale 0. */
    private static double[] tres(JsonElement e) {
        double[] r = new double[3];
        if (e == null || e.isJsonNull()) return r;
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < 3 && i < a.size(); i++) r[i] = num(a.get(i));
        } else if (e.isJsonPrimitive()) {
            double v = num(e);
            r[0] = v; r[1] = v; r[2] = v;
        }
        return r;
    }

    private static double num(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return 0;
        try {
            return e.getAsDouble();
        } catch (NumberFormatException | UnsupportedOperationException ignorado) {
            return 0;
        }
    }
}
