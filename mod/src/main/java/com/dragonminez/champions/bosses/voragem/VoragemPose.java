package com.dragonminez.champions.bosses.voragem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Pose do corpo desenhado da Voragem, lida do geo e do animation.json do modelo do boss.
 */
public final class VoragemPose {

    /** Escala geo -> jogo (ver MUNDO). */
    static final double PX = 0.08;

    static final double CORACAO = 1750.0;

    static final String GEO = "/assets/dragonminez/geo/entity/voragem.geo.json";
    static final String ANIM = "/assets/dragonminez/animations/entity/voragem.animation.json";

    /** Os clipes lidos do animation.json. */
    static final String[] CLIPES = {
            "idle", "idle2", "singular",
            "mao_d", "mao_e", "mao_d2",
            "rio", "rio2",
            "chuva", "chuva2",
            "mare", "mare2", "mare3",
            "espag2", "espag3", "engolir2", "engolir3",
            "jatos3",
            "aberto", "aberto2", "aberto3",
    };

    /** Clipe de laco se amostra em N instantes espalhados pra medir a media e o desvio dele. */
    static final int AMOSTRAS_LACO = 24;

    /** Ossos que ficam fora da silhueta do corpo. */
    static boolean foraDoCorpo(String n) {
        return n.startsWith("orb_") || n.startsWith("cint_") || n.startsWith("queda_");
    }

    /** Ossos do funil, medidos como anel (raio e espessura do tubo). */
    static boolean anel(String n) {
        return n.startsWith("funil_");
    }

    // Topologia, na ordem do geo.
    public final int n;
    public final String[] nome;
    public final int[] pai;
    final double[][] pivo;       // pivot do geo, x invertido
    final double[][] rot0;       // rotacao do geo, ja em radianos, x e y invertidos
    final double[][][] cubos;    // por osso: {cx, cy, cz, eixoX(3), eixoY(3), eixoZ(3)}, em geo-space

    /** Nome do osso -> indice. */
    public final Map<String, Integer> indice = new HashMap<>();

    /** Indice do osso-ancora de cada uma das 6 bocas (-1 se o osso nao existe no geo). */
    public final int[] ancora = new int[6];
    final double[][] ancoraCentro = new double[6][3];  // centro medio dos cubos do osso-ancora
    final double[]   ancoraRaio   = new double[6];     // raio que cobre esses cubos

    /** Raio medio e espessura do tubo dos ossos funil_*. */
    final double[] anelR;
    final double[] anelTubo;

    /** Clipes lidos, por nome. */
    public final Map<String, Clipe> clipes = new HashMap<>();

    public static final class Clipe {
        public final String nome;
        public final double dur;
        public final boolean laco;
        /**
         * Per bone; a row is null when that channel is absent from the clip.
         */
        final double[][] tRot, vRot, tPos, vPos, tEsc, vEsc;
        /**
         * null for non-looping clips.
         */
        double[][] media;   // por osso: a matriz media do clipe (so laco)
        public double[] desvio; // por osso: quanto o centro dos cubos se afasta dessa media

        Clipe(String nome, double dur, boolean laco, int ossos) {
            this.nome = nome;
            this.dur = dur;
            this.laco = laco;
            tRot = new double[ossos][];
            vRot = new double[ossos][];
            tPos = new double[ossos][];
            vPos = new double[ossos][];
            tEsc = new double[ossos][];
            vEsc = new double[ossos][];
        }
    }

    /**
     * volatile lets modelo() read without the lock that carregar holds.
     */
    private static volatile VoragemPose modelo;
    private static volatile boolean tentou;

    public static VoragemPose modelo() {
        return modelo;
    }

    /** Carrega uma vez e guarda (null se os recursos nao forem achados ou a leitura falhar). */
    public static synchronized VoragemPose carregar() {
        // Only one attempt is ever made: after a failure tentou stays true and every later call
        // returns null without touching the resources again.
        if (modelo != null || tentou) return modelo;
        tentou = true;
        try (var gi = abrir(GEO); var di = abrir(ANIM)) {
            // Returning here still closes whichever reader did open; try-with-resources skips null
            // resources.
            if (gi == null || di == null) return null;
            modelo = new VoragemPose(
                    JsonParser.parseReader(gi).getAsJsonObject(),
                    JsonParser.parseReader(di).getAsJsonObject());
        } catch (Exception | LinkageError e) {
            LoggerFactory.getLogger("DMZ/Bosses").warn(
                    "[voragem] a pose do corpo desenhado não carregou (fica a caixa da 1.4.1): {}", e.toString());
        }
        return modelo;
    }

    /** Carrega numa thread daemon, se ainda nao carregou nem tentou. */
    public static void carregarAoFundo() {
        // Unsynchronized check, so two threads may be started; carregar is synchronized and
        // rechecks tentou, so the load still happens once.
        if (modelo != null || tentou) return;
        Thread t = new Thread(VoragemPose::carregar, "DMZ-voragem-pose");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Procura o recurso no classpath; se nao achar, no diretorio da propriedade voragem.recursos
     * (padrao src/main/resources). Null se nao existir em nenhum dos dois.
     */
    private static Reader abrir(String path) throws IOException {
        InputStream j = VoragemPose.class.getResourceAsStream(path);
        if (j != null) return new InputStreamReader(j, StandardCharsets.UTF_8);
        Path ana = Path.of(
                System.getProperty("voragem.recursos", "src/main/resources"))
                .resolve(path.substring(1));
        return Files.isRegularFile(ana)
                ? Files.newBufferedReader(ana, StandardCharsets.UTF_8) : null;
    }

    /**
     * Malformed JSON throws here; carregar catches it and leaves modelo null.
     */
    VoragemPose(JsonObject geo, JsonObject anim) {

        // ---- geo: ossos e cubos ----------------------------------------------------------------
        JsonArray bonesG = geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
        n = bonesG.size();
        nome = new String[n];
        pai = new int[n];
        pivo = new double[n][];
        rot0 = new double[n][];
        cubos = new double[n][][];
        anelR = new double[n];
        anelTubo = new double[n];
        // Names are indexed in a first pass so a parent listed after its child is still found; an
        // unknown parent becomes -1 and the bone is treated as a root.
        for (int i = 0; i < n; i++) {
            nome[i] = bonesG.get(i).getAsJsonObject().get("name").getAsString();
            indice.put(nome[i], i);
        }
        for (int i = 0; i < n; i++) {
            JsonObject b = bonesG.get(i).getAsJsonObject();
            pai[i] = b.has("parent") ? indice.getOrDefault(b.get("parent").getAsString(), -1) : -1;
            double[] piv = v3(b, "pivot", 0);
            double[] rot = v3(b, "rotation", 0);
            pivo[i] = new double[]{-piv[0], piv[1], piv[2]};
            rot0[i] = new double[]{Math.toRadians(-rot[0]), Math.toRadians(-rot[1]), Math.toRadians(rot[2])};

            List<double[]> box = new ArrayList<>();
            if (b.has("cubes"))
                for (JsonElement ce : b.getAsJsonArray("cubes")) box.add(caixa(ce.getAsJsonObject()));
            cubos[i] = box.toArray(new double[0][]);
            // raio medio do funil em volta do pivo e a espessura do tubo que cobre todos os cubos dele
            if (anel(nome[i]) && cubos[i].length > 0) {
                double rs = 0;
                // Ring radius is the mean horizontal (x, z) distance of the cube centers from the
                // pivot; y is ignored here.
                for (double[] c : cubos[i]) rs += Math.hypot(c[0] - pivo[i][0], c[2] - pivo[i][2]);
                rs /= cubos[i].length;
                double tubo = 0;
                for (double[] c : cubos[i]) {
                    double r = Math.hypot(c[0] - pivo[i][0], c[2] - pivo[i][2]);
                    double dy = c[1] - pivo[i][1];
                    double m = meiaDiagonal(c);
                    // Tube half-thickness is the largest (r, y) distance of a cube center from the
                    // ring line, plus 0.6 of its half-diagonal: rs 12, r 14, dy 3 gives 3.61 plus
                    // the margin.
                    tubo = Math.max(tubo, Math.hypot(r - rs, dy) + m * 0.6);
                }
                anelR[i] = rs;
                anelTubo[i] = tubo;
            }
        }
        // centro e raio dos cubos de cada osso-ancora
        for (int k = 0; k < 6; k++) {
            Integer ossoA = indice.get(VoragemForma.ANCORA_OSSO[k]);
            ancora[k] = ossoA == null ? -1 : ossoA;
            // An anchor bone with no cubes keeps ancora[k] set but center (0, 0, 0) and radius 0.
            if (ossoA == null || cubos[ossoA].length == 0) continue;
            double[] c0 = ancoraCentro[k];
            for (double[] c : cubos[ossoA]) { c0[0] += c[0]; c0[1] += c[1]; c0[2] += c[2]; }
            c0[0] /= cubos[ossoA].length;
            c0[1] /= cubos[ossoA].length;
            c0[2] /= cubos[ossoA].length;
            double r = 0;
            // Radius is the farthest cube center from the mean center plus half of that cube's
            // half-diagonal.
            for (double[] c : cubos[ossoA]) r = Math.max(r, Math.sqrt(dist2(c, c0)) + meiaDiagonal(c) * 0.5);
            ancoraRaio[k] = r;
        }

        // ---- animation: so os clipes de CLIPES ---------------------------------------------------
        JsonObject clipsAll = anim.getAsJsonObject("animations");
        for (String nomeCl : CLIPES) {
            JsonElement e = clipsAll.get("animation.voragem." + nomeCl);
            if (e == null || !e.isJsonObject()) continue;
            Clipe c = lerClipe(nomeCl, e.getAsJsonObject());
            // media runs avaliar, so it needs the full topology built above; only looping clips
            // get a mean.
            if (c.laco) media(c);
            clipes.put(nomeCl, c);
        }
    }

    /** Distancia ao quadrado entre dois pontos. */
    private static double dist2(double[] c, double[] p) {
        double dx = c[0] - p[0], dy = c[1] - p[1], dz = c[2] - p[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /** Metade da diagonal de um cubo (centro + 3 semi-eixos), em geo-space. */
    private static double meiaDiagonal(double[] c) {
        // With an orthonormal rotation this equals the half-diagonal of the unrotated box: half
        // sizes 1, 2, 2 give 3.
        return Math.sqrt(c[3] * c[3] + c[4] * c[4] + c[5] * c[5]
                + c[6] * c[6] + c[7] * c[7] + c[8] * c[8]
                + c[9] * c[9] + c[10] * c[10] + c[11] * c[11]);
    }

    // ---- leitura do JSON (formato do BlockBench/GeckoLib) -----------------------------------------
    private static double[] v3(JsonObject o, String k, double padrao) {
        double[] r = {padrao, padrao, padrao};
        if (!o.has(k)) return r;
        JsonElement e = o.get(k);
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < 3 && i < a.size(); i++) r[i] = a.get(i).getAsDouble();
        } else if (e.isJsonPrimitive()) r[0] = r[1] = r[2] = e.getAsDouble();
        return r;
    }

    /**
     * Cubo do geo como centro + 3 semi-eixos, ja rotacionado em volta do pivo do cubo,
     * com o x invertido na leitura.
     */
    private static double[] caixa(JsonObject o) {
        double[] ori = v3(o, "origin", 0);
        double[] sz = v3(o, "size", 0);
        double[] pg = v3(o, "pivot", 0);
        double[] rt = v3(o, "rotation", 0);
        double infl = o.has("inflate") ? o.get("inflate").getAsDouble() : 0;

        // Mirroring x flips the box: origin 2, size 4 spans -6..-2, so x1 = -6 minus the inflate.
        double x1 = -(ori[0] + sz[0]) - infl, y1 = ori[1] - infl, z1 = ori[2] - infl;
        double szx = sz[0] + 2 * infl, szy = sz[1] + 2 * infl, szz = sz[2] + 2 * infl;

        double cx = x1 + szx / 2, cy = y1 + szy / 2, cz = z1 + szz / 2;
        double[] m = new double[12];
        rotacao(Math.toRadians(-rt[0]), Math.toRadians(-rt[1]), Math.toRadians(rt[2]), m);
        double px = -pg[0], py = pg[1], pz = pg[2];
        double dx = cx - px, dy = cy - py, dz = cz - pz;
        double[] out = new double[12];
        out[0] = px + m[0] * dx + m[1] * dy + m[2] * dz;
        out[1] = py + m[4] * dx + m[5] * dy + m[6] * dz;
        out[2] = pz + m[8] * dx + m[9] * dy + m[10] * dz;
        double[] meio = {szx / 2, szy / 2, szz / 2};
        for (int a = 0; a < 3; a++) {
            // Semi-axis a is column a of the rotation scaled by half the size: out[3..5] is the X
            // semi-axis, out[6..8] Y, out[9..11] Z.
            out[3 + 3 * a] = m[a] * meio[a];
            out[4 + 3 * a] = m[4 + a] * meio[a];
            out[5 + 3 * a] = m[8 + a] * meio[a];
        }
        return out;
    }

    private Clipe lerClipe(String nomeCl, JsonObject o) {
        // Without animation_length dur is 0: avaliar then never wraps t, and all media samples
        // fall at t = 0, giving desvio 0.
        double dur = o.has("animation_length") ? o.get("animation_length").getAsDouble() : 0;
        // loop counts as true only for boolean true or the string "loop"; any other string or a
        // missing key gives false.
        boolean laco = o.has("loop") && o.get("loop").isJsonPrimitive()
                && (o.get("loop").getAsJsonPrimitive().isBoolean() ? o.get("loop").getAsBoolean()
                : "loop".equals(o.get("loop").getAsString()));
        Clipe cl = new Clipe(nomeCl, dur, laco, n);
        JsonObject bones = o.has("bones") ? o.getAsJsonObject("bones") : new JsonObject();
        for (var be : bones.entrySet()) {
            Integer idx = indice.get(be.getKey());
            // Animated bones missing from the geo are skipped.
            if (idx == null || !be.getValue().isJsonObject()) continue;
            JsonObject bo = be.getValue().getAsJsonObject();
            double[][] rot = canal(bo.get("rotation"), 0);
            double[][] pos = canal(bo.get("position"), 0);
            double[][] esc = canal(bo.get("scale"), 1);
            // canal ausente fica null e amostrar usa o valor padrao
            if (rot != null) { cl.tRot[idx] = rot[0]; cl.vRot[idx] = rot[1]; }
            if (pos != null) { cl.tPos[idx] = pos[0]; cl.vPos[idx] = pos[1]; }
            if (esc != null) { cl.tEsc[idx] = esc[0]; cl.vEsc[idx] = esc[1]; }
        }
        return cl;
    }

    /**
     * Canal de um osso: valor fixo (vetor ou numero) ou mapa instante -> valor (valor direto ou
     * com pre/post). Devolve {tempos, valores xyz} ordenado pelo tempo, ou null.
     */
    private static double[][] canal(JsonElement e, double padrao) {
        if (e == null) return null;
        if (e.isJsonArray() || e.isJsonPrimitive()) {
            double[] v = v3wrap(e, padrao);
            // A fixed value becomes one key at t = 0, and amostrar's clamping returns it for any
            // t.
            return new double[][]{{0}, v};
        }
        if (!e.isJsonObject()) return null;
        List<double[]> ch = new ArrayList<>();
        for (var ke : e.getAsJsonObject().entrySet()) {
            double t;
            try {
                // Keys that are not numbers are dropped.
                t = Double.parseDouble(ke.getKey());
            } catch (NumberFormatException bad) {
                continue;
            }
            JsonElement val = ke.getValue();
            if (val.isJsonObject()) {
                JsonObject km = val.getAsJsonObject();
                // A keyframe object uses post over pre; with neither the key is skipped.
                val = km.has("post") ? km.get("post") : km.get("pre");
            }
            if (val == null) continue;
            double[] v = v3wrap(val, padrao);
            ch.add(new double[]{t, v[0], v[1], v[2]});
        }
        // A channel where every key was dropped is treated as absent.
        if (ch.isEmpty()) return null;
        // amostrar's binary search needs ascending times; JSON key order is not relied on.
        ch.sort((a2, b2) -> Double.compare(a2[0], b2[0]));
        double[] ts = new double[ch.size()];
        double[] vs = new double[ch.size() * 3];
        for (int i = 0; i < ts.length; i++) {
            double[] k = ch.get(i);
            ts[i] = k[0];
            vs[3 * i] = k[1];
            vs[3 * i + 1] = k[2];
            vs[3 * i + 2] = k[3];
        }
        return new double[][]{ts, vs};
    }

    private static double[] v3wrap(JsonElement e, double padrao) {
        double[] r = {padrao, padrao, padrao};
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            // Non-numeric components, strings included, keep the default.
            for (int i = 0; i < 3 && i < a.size(); i++)
                if (a.get(i).isJsonPrimitive() && a.get(i).getAsJsonPrimitive().isNumber())
                    r[i] = a.get(i).getAsDouble();
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            r[0] = r[1] = r[2] = e.getAsDouble();
        }
        return r;
    }

    /** Amostra o canal [tempo][x,y,z] no instante t; fora da faixa segura o valor do extremo. */
    private static void amostrar(double[] ts, double[] vs, double t, double[] saida, double padrao) {
        if (ts == null) {
            saida[0] = saida[1] = saida[2] = padrao;
            return;
        }
        int m = ts.length;
        if (t <= ts[0]) {
            saida[0] = vs[0];
            saida[1] = vs[1];
            saida[2] = vs[2];
            return;
        }
        if (t >= ts[m - 1]) {
            saida[0] = vs[3 * m - 3];
            saida[1] = vs[3 * m - 2];
            saida[2] = vs[3 * m - 1];
            return;
        }
        int lo = 0, hi = m - 1;
        // Invariant ts[lo] <= t < ts[hi]; ts {0, 1, 2} and t = 1.5 give lo 1, hi 2, u 0.5.
        while (hi - lo > 1) {
            int s = (lo + hi) >>> 1;
            if (ts[s] <= t) lo = s;
            else hi = s;
        }
        // The 1e-9 floor stops a division by zero when two keys share a time.
        double u = (t - ts[lo]) / Math.max(1e-9, ts[hi] - ts[lo]);
        for (int a = 0; a < 3; a++)
            saida[a] = vs[3 * lo + a] + (vs[3 * hi + a] - vs[3 * lo + a]) * u;
    }

    // ---- algebra afim (rotacao na ordem Z*Y*X) ----------------------------------------------------
    static void rotacao(double ax, double ay, double az, double[] m) {
        double cx = Math.cos(ax), sx = Math.sin(ax);
        double cy = Math.cos(ay), sy = Math.sin(ay);
        double cz = Math.cos(az), sz = Math.sin(az);
        // Row-major 3x4 layout, element (r, c) at 4r+c, translation in 3, 7 and 11; R = Rz*Ry*Rx,
        // so the X rotation is applied first.
        m[0] = cz * cy;
        m[1] = cz * sy * sx - sz * cx;
        m[2] = cz * sy * cx + sz * sx;
        m[3] = 0;
        m[4] = sz * cy;
        m[5] = sz * sy * sx + cz * cx;
        m[6] = sz * sy * cx - cz * sx;
        m[7] = 0;
        m[8] = -sy;
        m[9] = cy * sx;
        m[10] = cy * cx;
        m[11] = 0;
    }

    /** out = A * B, as duas no formato 3x4 acima (a ultima linha virtual 0,0,0,1 nao eh guardada). */
    static void mul(double[] a, double[] b, double[] out) {
        // Every product goes into locals before anything is written, so out may be the same array
        // as a or b.
        double r0 = a[0] * b[0] + a[1] * b[4] + a[2] * b[8], r1 = a[0] * b[1] + a[1] * b[5] + a[2] * b[9];
        double r2 = a[0] * b[2] + a[1] * b[6] + a[2] * b[10], r3 = a[0] * b[3] + a[1] * b[7] + a[2] * b[11] + a[3];
        double r4 = a[4] * b[0] + a[5] * b[4] + a[6] * b[8], r5 = a[4] * b[1] + a[5] * b[5] + a[6] * b[9];
        double r6 = a[4] * b[2] + a[5] * b[6] + a[6] * b[10], r7 = a[4] * b[3] + a[5] * b[7] + a[6] * b[11] + a[7];
        double r8 = a[8] * b[0] + a[9] * b[4] + a[10] * b[8], r9 = a[8] * b[1] + a[9] * b[5] + a[10] * b[9];
        double r10 = a[8] * b[2] + a[9] * b[6] + a[10] * b[10], r11 = a[8] * b[3] + a[9] * b[7] + a[10] * b[11] + a[11];
        out[0] = r0;
        out[1] = r1;
        out[2] = r2;
        out[3] = r3;
        out[4] = r4;
        out[5] = r5;
        out[6] = r6;
        out[7] = r7;
        out[8] = r8;
        out[9] = r9;
        out[10] = r10;
        out[11] = r11;
    }

    static void ponto(double[] m, double x, double y, double z, double[] out) {
        double rx = m[0] * x + m[1] * y + m[2] * z + m[3];
        double ry = m[4] * x + m[5] * y + m[6] * z + m[7];
        double rz = m[8] * x + m[9] * y + m[10] * z + m[11];
        out[0] = rx;
        out[1] = ry;
        out[2] = rz;
    }

    /** Vetor (direcao sem deslocamento): so a rotacao/escala da matriz, sem o termo de posicao. */
    static void vetor(double[] m, double x, double y, double z, double[] out) {
        double rx = m[0] * x + m[1] * y + m[2] * z;
        double ry = m[4] * x + m[5] * y + m[6] * z;
        double rz = m[8] * x + m[9] * y + m[10] * z;
        out[0] = rx;
        out[1] = ry;
        out[2] = rz;
    }

    /** geo-space -> jogo: x e z negados, escala PX uniforme e deslocamento vertical. */
    private static final double[] MUNDO = {
            -PX, 0, 0, 0,
            0, PX, 0, -140.0,
            0, 0, -PX, 0
    };

    /**
     * Escreve em "saida" a matriz de mundo de cada osso na pose do clipe no instante t
     * (clipe null = pose de repouso).
     */
    public void avaliar(Clipe c, double t, double[][] saida) {
        // Looping clips wrap t into [0, dur), negative t included; others are not wrapped and
        // amostrar holds the end values.
        if (c != null && c.laco && c.dur > 0) {
            t %= c.dur;
            if (t < 0) t += c.dur;
        }
        double[] a = new double[3], p = new double[3], e = new double[3];
        double[] rm = new double[12], L = new double[12];
        // Bones are composed in geo order, so a parent must come before its children in the bones
        // array; otherwise the parent's row of global is still all zeros when a child reads it.
        double[][] global = new double[n][12];
        for (int i = 0; i < n; i++) {
            if (c != null) {
                amostrar(c.tRot[i], c.vRot[i], t, a, 0);
                amostrar(c.tPos[i], c.vPos[i], t, p, 0);
                amostrar(c.tEsc[i], c.vEsc[i], t, e, 1);
            } else {
                a[0] = a[1] = a[2] = 0;
                p[0] = p[1] = p[2] = 0;
                e[0] = e[1] = e[2] = 1;
            }
            double[] G = pivo[i];
            // local = T(posicao + pivo) * R(rot0 - anim) * S(esc) * T(-pivo)
            rotacao(rot0[i][0] - Math.toRadians(a[0]), rot0[i][1] - Math.toRadians(a[1]),
                    rot0[i][2] + Math.toRadians(a[2]), rm);
            for (int r = 0; r < 3; r++)
                for (int cc = 0; cc < 3; cc++) L[4 * r + cc] = rm[4 * r + cc] * e[cc];
            double tx = -p[0] + G[0], ty = p[1] + G[1], tz = p[2] + G[2];  // geo->jogo: x invertido
            // Translation column of T(pos + pivot) * R * S * T(-pivot): (tx, ty, tz) minus RS
            // times the pivot, so the bone turns and scales about its own pivot.
            L[3] = tx - (L[0] * G[0] + L[1] * G[1] + L[2] * G[2]);
            L[7] = ty - (L[4] * G[0] + L[5] * G[1] + L[6] * G[2]);
            L[11] = tz - (L[8] * G[0] + L[9] * G[1] + L[10] * G[2]);
            if (pai[i] >= 0) mul(global[pai[i]], L, global[i]);
            else System.arraycopy(L, 0, global[i], 0, 12);
            // saida must have n rows of at least 12; it receives world matrices while global stays
            // in geo space.
            mul(MUNDO, global[i], saida[i]);
        }
    }

    /** Media das matrizes em AMOSTRAS_LACO instantes do laco e quanto cada osso se afasta dela. */
    private void media(Clipe c) {
        double[][] acum = new double[n][12];
        double[][] tmp = new double[n][12];
        double[][][] amostras = new double[AMOSTRAS_LACO][n][3];
        for (int k = 0; k < AMOSTRAS_LACO; k++) {
            // Samples at k * dur / 24 for k = 0..23, never at dur itself: dur 2.4 gives steps of
            // 0.1.
            avaliar(c, c.dur * k / AMOSTRAS_LACO, tmp);
            for (int i = 0; i < n; i++) {
                for (int a = 0; a < 12; a++) acum[i][a] += tmp[i][a];
                ponto(tmp[i], ref(i)[0], ref(i)[1], ref(i)[2], amostras[k][i]);
            }
        }
        c.media = new double[n][12];
        c.desvio = new double[n];
        double[] c0 = new double[3];
        for (int i = 0; i < n; i++) {
            // An element-wise mean of rotations is generally not a pure rotation; desvio is the
            // farthest any sample's reference point lies from the point mapped by this mean.
            for (int a = 0; a < 12; a++) c.media[i][a] = acum[i][a] / AMOSTRAS_LACO;
            ponto(c.media[i], ref(i)[0], ref(i)[1], ref(i)[2], c0);
            double d = 0;
            for (int k = 0; k < AMOSTRAS_LACO; k++)
                d = Math.max(d, Math.sqrt(dist2(amostras[k][i], c0)));
            c.desvio[i] = d;
        }
    }

    /** Ponto de referencia do osso: o centro dos cubos, ou o pivo se nao tiver cubos. */
    private double[] ref(int i) {
        if (cubos[i].length == 0) return pivo[i];
        double[] c = new double[3];
        for (double[] cb : cubos[i]) {
            c[0] += cb[0];
            c[1] += cb[1];
            c[2] += cb[2];
        }
        c[0] /= cubos[i].length;
        c[1] /= cubos[i].length;
        c[2] /= cubos[i].length;
        return c;
    }

    /** Pose media de um clipe de laco; sem media, a pose de repouso. */
    public void media(Clipe c, double[][] saida) {
        // Non-looping clips have no mean, so they get the rest pose.
        if (c == null || c.media == null) {
            avaliar(null, 0, saida);
            return;
        }
        for (int i = 0; i < n; i++) System.arraycopy(c.media[i], 0, saida[i], 0, 12);
    }

    /** Centro e raio da boca k na pose "global": saida = {x, y, z, raio}. */
    public void ancora(int k, double[][] global, double[] saida) {
        // k must be 0..5.
        int osso = ancora[k];
        if (osso < 0) {
            // sem osso-ancora no geo: usa o palpite do VoragemForma
            double[] palpite = VoragemForma.ancora(k);
            saida[0] = palpite[0];
            saida[1] = palpite[1];
            saida[2] = palpite[2];
            saida[3] = 4.5;
            return;
        }
        double[] ac = ancoraCentro[k];
        ponto(global[osso], ac[0], ac[1], ac[2], saida);
        // o raio acompanha o tamanho do eixo X do osso na pose
        double[] e2 = new double[3];
        // The length of the transformed X axis includes the PX scale: an unscaled bone gives 0.08,
        // so a radius of 20 becomes 1.6.
        vetor(global[osso], 1, 0, 0, e2);
        double escala = Math.sqrt(e2[0] * e2[0] + e2[1] * e2[1] + e2[2] * e2[2]);
        saida[3] = ancoraRaio[k] * escala;
    }
}
