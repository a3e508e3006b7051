package com.dragonminez.champions.colheita.amanhecer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cálculos puros da arena: as peças de chão que o show arranca (um disco em forma de lente ou uma
 * caixa), lidas do objeto "arena" do show; a peça resolvida nas âncoras (centro, pivô, borda e
 * quem pertence a ela); a pose de uma peça num instante; as cortinas do céu por porcentagem da
 * aurora; e os sorteios estáveis.
 *
 * <p>Estático, sem Minecraft. Coordenadas no espaço do show.
 */
public final class AmArenaCalc {

    private AmArenaCalc() {
    }

    /** Uma peça: id, forma ("disco" ou "caixa"), âncora e centro, raio, profundidade da lente e caixa. */
    public static final class Peca {
        public final String id, forma, anc;
        public final double[] centro;
        public final double raio, lenteCentro;
        public final double[] caixa;
        public final long semente;

        Peca(String id, JsonObject o) {
            this.id = id;
            this.forma = AmShow.str(o, "forma", o.has("caixa") ? "caixa" : "disco");
            this.anc = AmShow.str(o, "anc", "o");
            this.centro = vet(o, "centro", new double[3]);
            this.raio = Math.max(1.0, AmShow.num(o, "raio", 12.0));
            this.lenteCentro = Math.max(1.0, AmShow.num(o, "lenteCentro", raio * 0.5));
            double[] cx = o.has("caixa") && o.get("caixa").isJsonArray() && o.getAsJsonArray("caixa").size() >= 6
                    ? vet6(o.getAsJsonArray("caixa")) : null;
            this.caixa = cx != null ? cx : new double[]{centro[0] - raio, centro[1] - lenteCentro, centro[2] - raio,
                    centro[0] + raio, centro[1], centro[2] + raio};
            this.semente = Math.abs((long) id.hashCode());
        }

        public boolean disco() {
            return "disco".equals(forma);
        }
    }

    static double[] vet(JsonObject o, String k, double[] d) {
        try {
            if (!o.has(k) || !o.get(k).isJsonArray()) return d;
            JsonArray a = o.getAsJsonArray(k);
            return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
        } catch (RuntimeException e) {
            return d;
        }
    }

    static double[] vet6(JsonArray a) {
        double[] v = new double[6];
        for (int i = 0; i < 6; i++) v[i] = a.get(i).getAsDouble();
        return new double[]{Math.min(v[0], v[3]), Math.min(v[1], v[4]), Math.min(v[2], v[5]),
                Math.max(v[0], v[3]), Math.max(v[1], v[4]), Math.max(v[2], v[5])};
    }

    /** Os dados da arena do show: as peças e as cortinas por porcentagem de cada bloco. */
    public static final class Dados {
        public final Map<String, Peca> pecas = new LinkedHashMap<>();
        final JsonObject ceu;

        public Dados(JsonObject arena) {
            JsonObject ps = arena != null && arena.has("pecas") && arena.get("pecas").isJsonObject()
                    ? arena.getAsJsonObject("pecas") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : ps.entrySet()) {
                if (e.getValue().isJsonObject()) pecas.put(e.getKey(), new Peca(e.getKey(), e.getValue().getAsJsonObject()));
            }
            ceu = arena != null && arena.has("ceuPorPct") && arena.get("ceuPorPct").isJsonObject()
                    ? arena.getAsJsonObject("ceuPorPct") : null;
        }

        /** As cortinas por porcentagem do bloco, ou null (o bloco usa as curvas). */
        public JsonObject ceuPorPct(String bloco) {
            return ceu != null && bloco != null && ceu.has(bloco) && ceu.get(bloco).isJsonObject()
                    ? ceu.getAsJsonObject(bloco) : null;
        }
    }

    /** A peça nas âncoras do show: centro C, pivô e quem pertence a ela. */
    public static final class Resolvida {
        public final Peca P;
        public final double[] C, pivo;

        public Resolvida(Peca P, Map<String, double[]> ancoras) {
            this.P = P;
            double[] a = "o".equals(P.anc) || ancoras == null ? null : ancoras.get(P.anc);
            if (a == null) a = new double[3];
            this.C = new double[]{a[0] + P.centro[0], a[1] + P.centro[1], a[2] + P.centro[2]};
            this.pivo = C.clone();
            this.desl = a;
        }

        private final double[] desl;

        /** O raio da borda do disco no ângulo th: lascado, estável pela semente da peça. */
        public double borda(double th) {
            double s = (P.semente % 1000) * 0.01;
            return P.raio * (1.0 + 0.06 * Math.sin(5 * th + s) + 0.035 * Math.sin(11 * th + 2.3 * s));
        }

        /** A caixa {x0, y0, z0, x1, y1, z1} que contém a peça, com um bloco de folga. */
        public double[] caixa() {
            if (P.disco()) {
                double r = P.raio * 1.12 + 1;
                return new double[]{C[0] - r, C[1] - P.lenteCentro - 1, C[2] - r, C[0] + r, C[1] + 1, C[2] + r};
            }
            double[] c = P.caixa;
            return new double[]{c[0] + desl[0] - 1, c[1] + desl[1] - 1, c[2] + desl[2] - 1,
                    c[3] + desl[0] + 1, c[4] + desl[1] + 1, c[5] + desl[2] + 1};
        }

        /** O ponto pertence à peça: dentro da lente do disco (mais funda no meio) ou da caixa. */
        public boolean pertence(double x, double y, double z) {
            if (P.disco()) {
                double dx = x - C[0], dz = z - C[2], r = Math.hypot(dx, dz);
                double R = borda(Math.atan2(dz, dx));
                if (r > R || y > C[1] + 0.5) return false;
                double u = r / R;
                return y >= C[1] - P.lenteCentro * (1 - u * u) - 0.5;
            }
            double[] c = P.caixa;
            return x >= c[0] + desl[0] && x <= c[3] + desl[0] && y >= c[1] + desl[1] && y <= c[4] + desl[1]
                    && z >= c[2] + desl[2] && z <= c[5] + desl[2];
        }
    }

    /**
     * O centro, no show, do bloco (dx, dy, dz) contado da origem do show no mundo, com a frente do
     * show (fx, fz). O mapa mundo↔show em xz é a própria inversa.
     */
    public static void centroShow(int dx, int dy, int dz, double fx, double fz, double[] c) {
        double wx = dx + 0.5, wz = dz + 0.5;
        c[0] = -fz * wx + fx * wz;
        c[1] = dy + 0.5;
        c[2] = fx * wx + fz * wz;
    }

    /** A pose de uma peça: quanto sobe, quanto racha (a brasa) e o giro (graus, em torno do pivô). */
    public record Pose(double sobe, double racha, double giro) {
        public static final Pose ZERO = new Pose(0, 0, 0);
    }

    /** A pose da peça id no bloco em τ, pelas curvas "arena.id.sobe|racha|giro". */
    public static Pose pose(AmShow.Bloco B, String id, double tau) {
        if (B == null) return Pose.ZERO;
        AmShow.Curva s = B.curvas.get("arena." + id + ".sobe"), r = B.curvas.get("arena." + id + ".racha"),
                g = B.curvas.get("arena." + id + ".giro");
        if (s == null && r == null && g == null) return Pose.ZERO;
        return new Pose(AmMotor.curva(s, tau, 0), AmMotor.curva(r, tau, 0), AmMotor.curva(g, tau, 0));
    }

    /** As cortinas do céu pela porcentagem da aurora: domínio e força por tabela, e o surto a cada avanço. */
    public static final class CeuPorPct {
        final double[][] dom, forca;
        final double surtoDur;
        double ultimaAurora = Double.NaN, subiuEm = Double.NaN;

        public CeuPorPct(JsonObject cp) {
            dom = tabela(cp, "dominio", new double[][]{{0, 0}, {1, 1}});
            forca = tabela(cp, "forca", new double[][]{{0, 1}, {1, 1}});
            surtoDur = Math.max(0.05, AmShow.num(cp, "surto", 1.6));
        }

        static double[][] tabela(JsonObject o, String k, double[][] d) {
            try {
                if (!o.has(k) || !o.get(k).isJsonArray()) return d;
                JsonArray a = o.getAsJsonArray(k);
                double[][] t = new double[a.size()][];
                for (int i = 0; i < t.length; i++) {
                    JsonArray p = a.get(i).getAsJsonArray();
                    t[i] = new double[]{p.get(0).getAsDouble(), p.get(1).getAsDouble()};
                }
                java.util.Arrays.sort(t, (x, y) -> Double.compare(x[0], y[0]));
                return t.length == 0 ? d : t;
            } catch (RuntimeException e) {
                return d;
            }
        }

        static double em(double[][] t, double x) {
            if (x <= t[0][0]) return t[0][1];
            for (int i = 0; i + 1 < t.length; i++) {
                if (x <= t[i + 1][0]) {
                    double d = t[i + 1][0] - t[i][0];
                    return d <= 1e-9 ? t[i + 1][1] : t[i][1] + (t[i + 1][1] - t[i][1]) * (x - t[i][0]) / d;
                }
            }
            return t[t.length - 1][1];
        }

        /** {domínio, força, surto} na aurora (0..1) e no relógio agora (s). */
        public double[] em(double aurora, double agora) {
            if (!Double.isNaN(ultimaAurora) && aurora > ultimaAurora + 0.004) subiuEm = agora;
            ultimaAurora = aurora;
            double surto = 0;
            if (!Double.isNaN(subiuEm)) {
                double idade = agora - subiuEm;
                surto = idade < 0 ? 0 : Math.exp(-idade / surtoDur) * Math.min(1.0, idade * 8.0);
            }
            return new double[]{em(dom, aurora), em(forca, aurora), surto};
        }
    }

    /** Sorteio estável por bloco do mundo, em [0, 1). */
    public static double hash(int x, int y, int z) {
        long h = x * 73856093L ^ y * 19349663L ^ z * 83492791L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Sorteio estável por três inteiros, em [0, 1) (o mesmo mulberry do show). */
    public static double amHash(int a, int b, int c) {
        return new AmMotor.Mulberry(a * 374761393L + b * 668265263L + c * 2147483647L).proximo();
    }

    /** A semente de um evento da peça: o instante (ms) e o id. */
    public static long semente(double t, String id) {
        return Math.round(t * 1000.0) * 31L + (id == null ? 0 : id.hashCode());
    }
}
