/*
 * Loads a 38-bone rig once from a JSON resource and poses it per instance: each instance keeps one
 * local rotation quaternion per bone in loc, and derives world positions and rotations on demand,
 * cached per bone until a write clears that bone's flag. A caller first places the root with
 * colocar, then fills the local rotations from the clip with posarClipe or with euler. Procedural
 * layers can follow: fitting the spine to a curve (esticar, esticarFirme), two-bone arm IK (ik),
 * and blends toward precomputed arm postures (dobrar, abrir). Reads such as posicao, pontoEm and
 * caixa walk up the parents through mundo. Methods reuse per-instance scratch arrays, so calls on
 * one instance must not run concurrently; the shared table and posture data are built lazily under
 * the class lock.
 */
package com.dragonminez.champions.bosses.leviata;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Every instance shares the one parsed Tabela, so only the first construction parses the resource,
 * and that construction throws IllegalStateException if the resource is absent or malformed.
 */
public final class LeviataRig {

    /**
     * Classpath path read by tabela() through getResourceAsStream; the leading slash makes it
     * absolute rather than relative to this class's package.
     */
    public static final String RECURSO = "/assets/dragonminez/leviata_fenda/rig.json";

    public static final int RAIZ = 0;
    /**
     * Bone whose rest offset gives the rest direction of the last vertebra in esticar and
     * esticarFirme, because that vertebra has no following vertebra.
     */
    public static final int MAO_CAUDA = 25;
    /**
     * Bones 1 through VERTEBRAS form the chain that esticar and esticarFirme bend; with the start
     * point, 24 vertebrae give the 25 path points held by bruto and liso.
     */
    public static final int VERTEBRAS = 24;
    /**
     * First bone of limb 0; braco maps limb m to BRACO_0 + 3m, so the four limbs cover bones 26 to
     * 37, the last being N - 1.
     */
    public static final int BRACO_0 = 26;
    /**
     * Bone count; the Tabela constructor rejects a resource whose ossos array has any other
     * length, so every N-sized array here lines up with the data.
     */
    public static final int N = 38;

    /**
     * Spine samples sit at arc V1 + i·PV for vertebra i: vertebra 1 at 12.25 and vertebra 24 at
     * 2.5 + 24 × 9.75 = 236.5. V1 is also the clip time used for the rest pose in lados and
     * postura.
     */
    public static final double V1 = 2.5;
    public static final double PV = 9.75;

    public static final String[] BRACOS = {"1_l", "1_r", "2_l", "2_r"};
    /**
     * Bone names indexed by bone number, written by the Tabela constructor; being static, entries
     * stay null until the first load and are shared by all instances.
     */
    public static final String[] NOMES = new String[38];

    public static int quantos() { return N; }

    /**
     * Rig data parsed once from the JSON root: parent indices, rest offsets, per-region boxes, the
     * sampled clip and the named x pose; one instance is shared by every LeviataRig.
     */
    public static final class Tabela {
        /**
         * Parent index per bone; a negative value hangs the bone directly from the root transform
         * set by colocar. sujar's single forward pass assumes each parent index is lower than its
         * child's.
         */
        final int[] pai;
        /**
         * Rest offset of each bone from its parent joint, three doubles per bone in the parent's
         * frame; mundo turns it by the parent's world rotation.
         */
        final double[] base;
        /**
         * Clip length and sample spacing, in the same time unit posarClipe receives.
         */
        final double dur, passo;
        final int amostras;
        /**
         * Clip Euler angles, sample-major: sample s, bone i, axis k sits at (s·N + i)·3 + k.
         */
        final float[] rot;
        /**
         * Boxes per region ordinal, each row holding bone index, centre offset in the bone's frame
         * (three values) and half extents (three values); regions absent from the JSON stay null.
         */
        final double[][][] caixas;
        /**
         * Per-bone Euler triple of the x entry whose key equals the bone's name; posarClipe blends
         * toward it by mistura.
         */
        final float[] x;
        /**
         * Every entry of the JSON x object by name: the first three values are integers divided by
         * 1000, and any further values are kept as plain floats.
         */
        public final Map<String, float[]> xTodos = new HashMap<>();

        /**
         * Parses in a fixed order and throws IllegalStateException on a bone-count mismatch, an
         * unknown region key, a clip of the wrong size or a bone name absent from x; an absent or
         * mistyped field fails with a runtime exception from Gson or a null dereference.
         */
        Tabela(JsonObject r) {
            pai = new int[N];
            base = new double[N * 3];
            // Sized by region count so caixa can index by ordinal; regions not named under caixas
            // stay null, which move reports as false.
            caixas = new double[LeviataRegiao.N][][];

            // Entries are positional: entry i is bone i, so the parent numbers in p refer to this
            // order.
            JsonArray ossos = r.getAsJsonArray("ossos");
            if (ossos.size() != N) {
                throw new IllegalStateException("ossos no rig: " + ossos.size() + ", no código: " + N);
            }
            for (int i = 0; i < N; i++) {
                JsonObject o = ossos.get(i).getAsJsonObject();
                // Writes the shared static name array, so a load also defines NOMES for every
                // reader.
                NOMES[i] = o.get("n").getAsString();
                pai[i] = o.get("p").getAsInt();
                JsonArray bv = o.getAsJsonArray("b");
                for (int k = 0; k < 3; k++) base[i * 3 + k] = bv.get(k).getAsDouble();
            }

            for (Map.Entry<String, JsonElement> e : r.getAsJsonObject("caixas").entrySet()) {
                // Keys must be region ids that LeviataRegiao.porId resolves; a null result aborts
                // the whole load rather than dropping those boxes.
                LeviataRegiao reg = LeviataRegiao.porId(e.getKey());
                if (reg == null) {
                    throw new IllegalStateException("região desconhecida no rig: " + e.getKey());
                }
                JsonArray lista = e.getValue().getAsJsonArray();
                double[][] cs = new double[lista.size()][7];
                for (int i = 0; i < lista.size(); i++) {
                    JsonArray c = lista.get(i).getAsJsonArray();
                    // Only the first seven numbers of each row are read; a shorter row fails with
                    // an index exception from JsonArray.get.
                    for (int k = 0; k < 7; k++) cs[i][k] = c.get(k).getAsDouble();
                }
                caixas[reg.ordinal()] = cs;
            }

            // dur and passo set the time mapping in posarClipe; n is the sample count used to
            // size-check r.
            JsonObject clip = r.getAsJsonObject("clipe");
            dur = clip.get("dur").getAsDouble();
            passo = clip.get("passo").getAsDouble();
            amostras = clip.get("n").getAsInt();
            JsonArray rArr = clip.getAsJsonArray("r");
            // The flat array must hold exactly amostras × N × 3 values; with N = 38, a clip of 10
            // samples needs 1140 integers.
            if (rArr.size() != amostras * N * 3) {
                throw new IllegalStateException("clipe do rig: " + rArr.size() + " valores");
            }
            rot = new float[rArr.size()];
            // Stored integers are thousandths: a stored 1571 reads as 1.571.
            for (int i = 0; i < rot.length; i++) rot[i] = rArr.get(i).getAsInt() / 1000f;

            for (Map.Entry<String, JsonElement> e : r.getAsJsonObject("x").entrySet()) {
                JsonArray a = e.getValue().getAsJsonArray();
                float[] v = new float[a.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = i < 3 ? a.get(i).getAsInt() / 1000f : a.get(i).getAsFloat();
                }
                xTodos.put(e.getKey(), v);
            }
            // Keeps only the first three values per bone, in bone order, so posarClipe can index x
            // by i·3 just as it indexes rot.
            x = new float[N * 3];
            for (int i = 0; i < N; i++) {
                float[] v = xTodos.get(NOMES[i]);
                if (v == null) {
                    throw new IllegalStateException("X sem o osso " + NOMES[i]);
                }
                x[i * 3] = v[0];
                x[i * 3 + 1] = v[1];
                x[i * 3 + 2] = v[2];
            }
        }
    }

    /**
     * Curve supplied by the caller: ponto writes into out the world point at distance arco along
     * it; esticar and esticarFirme sample it at V1 + i·PV for each vertebra i.
     */
    public interface Espinha {
        void ponto(double arco, double[] out);
    }

    /**
     * Volatile so that the unsynchronised first read in tabela() sees a fully built Tabela
     * published by another thread.
     */
    private static volatile Tabela tabela;

    /**
     * Double-checked lazy load: the fast path returns the cached table, otherwise the class lock
     * serialises parsing. If reading or parsing throws, the field stays null and the next call
     * tries again.
     */
    public static Tabela tabela() {
        Tabela t = tabela;
        if (t != null) return t;
        synchronized (LeviataRig.class) {
            if (tabela == null) {
                // try-with-resources closes the stream even when parsing throws;
                // getResourceAsStream returns null instead of throwing for an absent resource,
                // hence the explicit check.
                try (InputStream in = LeviataRig.class.getResourceAsStream(RECURSO)) {
                    if (in == null) {
                        throw new IllegalStateException("rig ausente: " + RECURSO);
                    }
                    try (Reader leitor = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        tabela = new Tabela(JsonParser.parseReader(leitor).getAsJsonObject());
                    }
                } catch (IOException erro) {
                    throw new IllegalStateException("rig ilegível: " + RECURSO, erro);
                }
            }
            return tabela;
        }
    }

    /**
     * Fetched at construction, so the first LeviataRig created triggers the load and receives its
     * exceptions.
     */
    private final Tabela tb = tabela();

    /**
     * Local rotation quaternions relative to the parent, four doubles per bone in x, y, z, w
     * order; all zero until euler, posarClipe or another writer fills a bone.
     */
    private final double[] loc = new double[N * 4];
    /**
     * World joint positions cached by mundo, valid for bone i only while feito[i] is true.
     */
    private final double[] wp = new double[N * 3];
    /**
     * World rotations cached beside wp: the parent's world rotation times the bone's local
     * rotation.
     */
    private final double[] wq = new double[N * 4];

    /**
     * Root world rotation from colocar, identity until then; bones with a negative parent hang
     * from it and from rx, ry, rz.
     */
    private final double[] rq = {0, 0, 0, 1};
    private double rx, ry, rz;
    /**
     * Per-bone cache flags for wp and wq: set only by mundo, and cleared by colocar for all bones,
     * by euler for one bone, and by sujar for a bone and its descendants.
     */
    private final boolean[] feito = new boolean[N];

    /**
     * Sets the root transform and clears every cached world value, since all bones hang from it.
     * The three consecutive triples of eixos become the matrix columns, so eixos[0..2] is the
     * first column.
     */
    public void colocar(double px, double py, double pz, double ox, double oy, double oz) {
        rx = px;
        ry = py;
        rz = pz;
        LeviataBase.eixos(ox, oy, oz, LeviataBase.REF_X, LeviataBase.REF_Z, eixos);
        matrizParaQuat(
                eixos[0], eixos[3], eixos[6],
                eixos[1], eixos[4], eixos[7],
                eixos[2], eixos[5], eixos[8], rq);
        for (int i = 0; i < N; i++) feito[i] = false;
    }

    /**
     * Nine-element scratch for axes, shared by colocar and the first bone of esticarFirme.
     */
    private final double[] eixos = new double[9];

    /**
     * Converts a rotation matrix to a quaternion, choosing the branch with the largest square-root
     * argument so s never becomes tiny. Example: the identity has trace 3, so s = 0.5 / 2 = 0.25
     * and the result is (0, 0, 0, 1). The result is unit only for an orthonormal matrix, which is
     * why esticarFirme renormalises it.
     */
    private static void matrizParaQuat(double m00, double m01, double m02,
                                       double m10, double m11, double m12,
                                       double m20, double m21, double m22, double[] out) {
        double traco = m00 + m11 + m22;
        double s;
        if (traco > 0) {
            s = 0.5 / Math.sqrt(traco + 1.0);
            out[3] = 0.25 / s;
            out[0] = (m21 - m12) * s;
            out[1] = (m02 - m20) * s;
            out[2] = (m10 - m01) * s;
        } else if (m00 > m11 && m00 > m22) {
            // Trace not positive: the largest diagonal term picks the component computed straight
            // from s, and the other three come from off-diagonal sums and differences divided by
            // s.
            s = 2.0 * Math.sqrt(1.0 + m00 - m11 - m22);
            out[3] = (m21 - m12) / s;
            out[0] = 0.25 * s;
            out[1] = (m01 + m10) / s;
            out[2] = (m02 + m20) / s;
        } else if (m11 > m22) {
            s = 2.0 * Math.sqrt(1.0 + m11 - m00 - m22);
            out[3] = (m02 - m20) / s;
            out[0] = (m01 + m10) / s;
            out[1] = 0.25 * s;
            out[2] = (m12 + m21) / s;
        } else {
            s = 2.0 * Math.sqrt(1.0 + m22 - m00 - m11);
            out[3] = (m10 - m01) / s;
            out[0] = (m02 + m20) / s;
            out[1] = (m12 + m21) / s;
            out[2] = 0.25 * s;
        }
    }

    /**
     * Builds the local quaternion as qz · qy · qx from half-angles, so the matrix is Rz·Ry·Rx,
     * with X applied first about fixed axes. Only bone i's flag is cleared; descendants keep
     * cached world values until something else clears them, which posarClipe does by writing every
     * bone.
     */
    public void euler(int i, double ex, double ey, double ez) {
        double cx = Math.cos(ex * 0.5), sx = Math.sin(ex * 0.5);
        double cy = Math.cos(ey * 0.5), sy = Math.sin(ey * 0.5);
        double cz = Math.cos(ez * 0.5), sz = Math.sin(ez * 0.5);
        loc[i * 4] = sx * cy * cz - cx * sy * sz;
        loc[i * 4 + 1] = cx * sy * cz + sx * cy * sz;
        loc[i * 4 + 2] = cx * cy * sz - sx * sy * cz;
        loc[i * 4 + 3] = cx * cy * cz + sx * sy * sz;
        feito[i] = false;
    }

    /**
     * Inverse of euler for the same Rz·Ry·Rx order: Y comes from the third-row first entry, X and
     * Z from atan2 over the remaining entries. X and Z return in [-π, π] and Y in [-π/2, π/2], so
     * a round trip may give a different but equivalent triple.
     */
    public void eulerDe(int i, double[] out) {
        double qx = loc[i * 4], qy = loc[i * 4 + 1], qz = loc[i * 4 + 2], qw = loc[i * 4 + 3];

        double r20 = 2.0 * (qx * qz - qw * qy);
        double r21 = 2.0 * (qy * qz + qw * qx);
        double r22 = 1.0 - 2.0 * (qx * qx + qy * qy);
        double r01 = 2.0 * (qx * qy + qw * qz);
        double r00 = 1.0 - 2.0 * (qy * qy + qz * qz);
        double r10 = 2.0 * (qx * qy - qw * qz);
        double r11 = 1.0 - 2.0 * (qx * qx + qz * qz);

        // Near gimbal lock (Y at ±90°) X and Z turn about the same axis, so X is pinned to 0 and
        // the combined turn goes to Z.
        if (Math.abs(r20) > 0.999999) {
            out[0] = 0;
            out[1] = r20 < 0 ? Math.PI / 2 : -Math.PI / 2;
            out[2] = Math.atan2(-r10, r11);
        } else {
            out[1] = Math.asin(-r20);
            out[0] = Math.atan2(r21, r22);
            out[2] = Math.atan2(r01, r00);
        }
    }

    /**
     * Poses every bone from the clip at tempo clamped to [0, dur]. Each Euler component is
     * interpolated linearly between the two neighbouring samples, then moved toward the x pose by
     * mistura (0 keeps the clip, 1 gives x). Example: passo 0.1 and tempo 0.25 give p = 2.5,
     * samples a = 2 and b = 3, and f = 0.5.
     */
    public void posarClipe(double tempo, double mistura) {
        double p = Math.max(0, Math.min(tb.dur, tempo)) / tb.passo;
        int a = Math.min(tb.amostras - 1, (int) Math.floor(p));
        // At the last sample b equals a, so the difference is zero and f cannot extrapolate past
        // the end.
        int b = Math.min(tb.amostras - 1, a + 1);
        float f = (float) (p - a);
        for (int i = 0; i < N; i++) {
            // Flat offsets of bone i within samples a and b.
            int ia = (a * N + i) * 3, ib = (b * N + i) * 3;
            double ax = tb.rot[ia] + (tb.rot[ib] - tb.rot[ia]) * f;
            double ay = tb.rot[ia + 1] + (tb.rot[ib + 1] - tb.rot[ia + 1]) * f;
            double az = tb.rot[ia + 2] + (tb.rot[ib + 2] - tb.rot[ia + 2]) * f;
            euler(i,
                    ax + (tb.x[i * 3] - ax) * mistura,
                    ay + (tb.x[i * 3 + 1] - ay) * mistura,
                    az + (tb.x[i * 3 + 2] - az) * mistura);
        }
    }

    /**
     * Computes bone i's world transform by recursion toward the root, stopping at any bone already
     * flagged: position = parent position + parent rotation applied to the rest offset, rotation =
     * parent rotation · local. Recursion depth is the chain length, at most N.
     */
    private void mundo(int i) {
        if (feito[i]) return;
        int p = tb.pai[i];
        double[] qp;
        double ppx, ppy, ppz;
        double ofx = tb.base[i * 3], ofy = tb.base[i * 3 + 1], ofz = tb.base[i * 3 + 2];
        if (p < 0) {
            qp = rq;
            ppx = rx;
            ppy = ry;
            ppz = rz;
        } else {
            // The parent is resolved before q4b is filled, because the recursive call itself
            // writes q4b and vecA.
            mundo(p);
            qp = q4b;
            System.arraycopy(wq, p * 4, qp, 0, 4);
            ppx = wp[p * 3];
            ppy = wp[p * 3 + 1];
            ppz = wp[p * 3 + 2];
        }
        girar(qp, ofx, ofy, ofz, vecA);
        wp[i * 3] = ppx + vecA[0];
        wp[i * 3 + 1] = ppy + vecA[1];
        wp[i * 3 + 2] = ppz + vecA[2];
        mul(qp, 0, loc, i * 4, wq, i * 4);
        feito[i] = true;
    }

    /**
     * Scales esticarFirme's per-vertebra solto weight when pulling a bone's direction toward its
     * live position: solto 1 gives a 15% share.
     */
    static final double CAMINHO_DE_VOLTA = 0.15;

    /**
     * Copies the local quaternion, not the world one.
     */
    public void quat(int i, double[] out) {
        out[0] = loc[i * 4];
        out[1] = loc[i * 4 + 1];
        out[2] = loc[i * 4 + 2];
        out[3] = loc[i * 4 + 3];
    }

    /**
     * The delta uses the same Rz·Ry·Rx half-angle formula as euler. Unlike euler, the write goes
     * through sujar, so descendants are recomputed too.
     */
    public void somarEuler(int i, double ex, double ey, double ez) {
        double cx = Math.cos(ex * 0.5), sx = Math.sin(ex * 0.5);
        double cy = Math.cos(ey * 0.5), sy = Math.sin(ey * 0.5);
        double cz = Math.cos(ez * 0.5), sz = Math.sin(ez * 0.5);
        // compõe a rotação local: loc = loc * delta
        q4a[0] = sx * cy * cz - cx * sy * sz;
        q4a[1] = cx * sy * cz + sx * cy * sz;
        q4a[2] = cx * cy * sz - sx * sy * cz;
        q4a[3] = cx * cy * cz + sx * sy * sz;
        mul(loc, i * 4, q4a, 0, q4b, 0);
        System.arraycopy(q4b, 0, loc, i * 4, 4);
        sujar(i);
    }

    // gira o vetor v pelo quaternion q
    private static void girar(double[] q, double vx, double vy, double vz, double[] out) {
        // Valid only for unit q: it expands q·v·q* as v + w·t + q×t with t = 2(q×v), which avoids
        // two full quaternion products.
        double qx = q[0], qy = q[1], qz = q[2], qw = q[3];
        double tx = 2.0 * (qy * vz - qz * vy);
        double ty = 2.0 * (qz * vx - qx * vz);
        double tz = 2.0 * (qx * vy - qy * vx);
        out[0] = vx + qw * tx + qy * tz - qz * ty;
        out[1] = vy + qw * ty + qz * tx - qx * tz;
        out[2] = vz + qw * tz + qx * ty - qy * tx;
    }

    /**
     * Hamilton product a · b in x, y, z, w layout at the given offsets; every input is read into
     * locals before writing, so out may be the same array and slot as a or b.
     */
    private static void mul(double[] a, int ao, double[] b, int bo, double[] out, int oo) {
        double ax = a[ao], ay = a[ao + 1], az = a[ao + 2], aw = a[ao + 3];
        double bx = b[bo], by = b[bo + 1], bz = b[bo + 2], bw = b[bo + 3];
        out[oo] = aw * bx + ax * bw + ay * bz - az * by;
        out[oo + 1] = aw * by - ax * bz + ay * bw + az * bx;
        out[oo + 2] = aw * bz + ax * by - ay * bx + az * bw;
        out[oo + 3] = aw * bw - ax * bx - ay * by - az * bz;
    }

    /**
     * Clears bone i and, in one forward pass, every later bone whose parent flag is now false.
     * This reaches all descendants only when parent indices are lower than child indices. A bone
     * whose parent was already unflagged is cleared too, which only costs a recomputation.
     */
    private void sujar(int i) {
        feito[i] = false;
        for (int j = i + 1; j < N; j++) {
            int p = tb.pai[j];
            if (p >= 0 && !feito[p]) feito[j] = false;
        }
    }

    /**
     * World joint position of bone i; mundo recomputes only the part of the chain whose flags are
     * cleared.
     */
    public void posicao(int i, double[] out) {
        mundo(i);
        out[0] = wp[i * 3];
        out[1] = wp[i * 3 + 1];
        out[2] = wp[i * 3 + 2];
    }

    /**
     * Maps a point given in bone i's frame to world space using the bone's world rotation and
     * position; the copy into q4b comes after mundo, which overwrites q4b.
     */
    public void pontoEm(int i, double lx, double ly, double lz, double[] out) {
        mundo(i);
        System.arraycopy(wq, i * 4, q4b, 0, 4);
        girar(q4b, lx, ly, lz, vecA);
        out[0] = wp[i * 3] + vecA[0];
        out[1] = wp[i * 3 + 1] + vecA[1];
        out[2] = wp[i * 3 + 2] + vecA[2];
    }

    /**
     * Turns bone i so its child dono, at its rest offset, points at the world target. The joint is
     * placed from the parent's world transform rather than from bone i's cache, and the target is
     * taken into parent space. The shortest arc from the rest direction then becomes the new local
     * rotation, replacing any twist bone i had. forca ≥ 1 sets it outright, and smaller values
     * slerp toward it.
     */
    public void aponta(int i, int dono, double ax, double ay, double az, double forca) {
        int p = tb.pai[i];
        double[] qp;
        double ppx, ppy, ppz;
        if (p < 0) {
            qp = rq;
        } else {
            mundo(p);
            System.arraycopy(wq, p * 4, q4b, 0, 4);
            qp = q4b;
        }
        if (p < 0) {
            ppx = rx;
            ppy = ry;
            ppz = rz;
        } else {
            ppx = wp[p * 3];
            ppy = wp[p * 3 + 1];
            ppz = wp[p * 3 + 2];
        }
        girar(qp, tb.base[i * 3], tb.base[i * 3 + 1], tb.base[i * 3 + 2], vecA);
        double jx = ppx + vecA[0];
        double jy = ppy + vecA[1];
        double jz = ppz + vecA[2];
        double tx = ax - jx;
        double ty = ay - jy;
        double tz = az - jz;

        // leva o alvo para o espaço do pai: com quaternion unitário, a inversa é a conjugada.
        quatTmp[0] = -qp[0];
        quatTmp[1] = -qp[1];
        quatTmp[2] = -qp[2];
        quatTmp[3] = qp[3];
        girar(quatTmp, tx, ty, tz, vecB);
        double bl = vecB[0], bm = vecB[1], bn = vecB[2];
        double bmod = Math.sqrt(bl * bl + bm * bm + bn * bn);
        // The target sits on the joint, so there is no direction: return before normalising,
        // without changing or dirtying anything.
        if (bmod < 1.0e-9) return;
        bl /= bmod;
        bm /= bmod;
        bn /= bmod;

        // dono's rest offset is expressed in bone i's frame, so it is the direction that bone i's
        // local rotation must carry onto the target.
        double obx = tb.base[dono * 3], oby = tb.base[dono * 3 + 1], obz = tb.base[dono * 3 + 2];
        double omod = Math.max(1.0e-9, Math.sqrt(obx * obx + oby * oby + obz * obz));
        double ol = obx / omod, om = oby / omod, on = obz / omod;

        double dot = ol * bl + om * bm + on * bn;
        double sx, sy, sz, sw;
        if (dot + 1.0 < 1.0e-9) {
            // ângulo de 180 graus: eixo qualquer perpendicular, senão a normalização viraria 0/0.
            if (Math.abs(ol) > Math.abs(on)) {
                // Both axes have zero dot with o; the first is nonzero because ol is, and the
                // second because o is unit while |ol| ≤ |on|.
                sx = -om;
                sy = ol;
                sz = 0;
            } else {
                sx = 0;
                sy = -on;
                sz = om;
            }
            sw = 0;
        } else {
            // (o × b, 1 + o·b), normalised, turns unit o onto unit b about their common normal.
            // Example: o = (0, 0, 1) and b = (1, 0, 0) give (0, 1, 0, 1)/√2, a 90° turn about y.
            sx = om * bn - on * bm;
            sy = on * bl - ol * bn;
            sz = ol * bm - om * bl;
            sw = dot + 1.0;
        }
        double sm = Math.sqrt(sx * sx + sy * sy + sz * sz + sw * sw);
        sx /= sm;
        sy /= sm;
        sz /= sm;
        sw /= sm;

        if (forca >= 1.0) {
            loc[i * 4] = sx;
            loc[i * 4 + 1] = sy;
            loc[i * 4 + 2] = sz;
            loc[i * 4 + 3] = sw;
        } else {
            slerp(i, sx, sy, sz, sw, forca);
        }
        // After a write the bone and its descendants are dirtied, so a following aponta on a child
        // reads this bone's new transform.
        sujar(i);
    }

    /**
     * Spherical interpolation of bone i's local quaternion toward g by t, written back in place
     * and renormalised; callers clear flags themselves. g is negated when the dot is negative, so
     * the shorter of the two equivalent arcs is taken.
     */
    private void slerp(int i, double gx, double gy, double gz, double gw, double t) {
        double ox = loc[i * 4], oy = loc[i * 4 + 1], oz = loc[i * 4 + 2], ow = loc[i * 4 + 3];
        double dot = ox * gx + oy * gy + oz * gz + ow * gw;
        if (dot < 0) {
            gx = -gx;
            gy = -gy;
            gz = -gz;
            gw = -gw;
            dot = -dot;
        }
        double wo, wg;
        // With a dot above 0.9995 (an arc under about 0.032 rad) the sine denominator nears zero,
        // so linear weights are used and the renormalisation below restores unit length.
        if (dot > 0.9995) {
            wo = 1.0 - t;
            wg = t;
        } else {
            double ang = Math.acos(dot), sn = Math.sin(ang);
            wo = Math.sin((1.0 - t) * ang) / sn;
            wg = Math.sin(t * ang) / sn;
        }
        double qx2 = wo * ox + wg * gx, qy2 = wo * oy + wg * gy;
        double qz2 = wo * oz + wg * gz, qw2 = wo * ow + wg * gw;
        double qm = Math.sqrt(qx2 * qx2 + qy2 * qy2 + qz2 * qz2 + qw2 * qw2);
        loc[i * 4] = qx2 / qm;
        loc[i * 4 + 1] = qy2 / qm;
        loc[i * 4 + 2] = qz2 / qm;
        loc[i * 4 + 3] = qw2 / qm;
    }

    // aponta cada vértebra para o ponto da espinha no seu arco
    public void esticar(Espinha corda, double rigor) {
        // Weights at or below 5e-4 count as no effect. Bones go from 1 upward, so each aponta
        // reads its parent after the parent has been re-aimed.
        if (rigor <= 5.0e-4) return;
        double arco = V1;
        for (int i = 1; i <= VERTEBRAS; i++) {
            arco += PV;
            corda.ponto(arco, vecT);
            // The last vertebra has no next vertebra, so MAO_CAUDA's rest offset supplies its
            // direction.
            aponta(i, i < VERTEBRAS ? i + 1 : MAO_CAUDA, vecT[0], vecT[1], vecT[2], rigor);
        }
    }

    /**
     * Starts the carried frame from the root's forward: (0, 0, -1) turned by the colocar rotation.
     */
    public void esticarFirme(Espinha corda, double rigor) {
        vecB[0] = 0;
        vecB[1] = 0;
        vecB[2] = -1;
        girar(rq, 0, 0, -1, vecB);
        esticarFirme(corda, rigor, vecB[0], vecB[1], vecB[2]);
    }

    /**
     * Same as the full form, with no per-vertebra blend toward the live pose.
     */
    public void esticarFirme(Espinha corda, double rigor, double gx, double gy, double gz) {
        esticarFirme(corda, rigor, gx, gy, gz, null);
    }

    // segue a espinha suavizada mantendo o comprimento de cada osso; solto mistura, por
    // vértebra, o caminho com a pose atual
    public void esticarFirme(Espinha corda, double rigor, double gx, double gy, double gz,
                             double[] solto) {
        // Builds a 25-point path, smooths it only where it bends sharply, and walks it bone by
        // bone so each vertebra keeps its rest length. A frame carried from (gx, gy, gz) fixes
        // each bone's roll. World rotations become locals against the previous path rotation, or
        // with solto against the live root and parent. Weights at or below 5e-4 do nothing.
        if (rigor <= 5.0e-4) return;
        // Point 0 is bone 1's rest offset turned by rq and added to the root position; bone 0's
        // own local rotation is not used here.
        girar(rq, tb.base[3], tb.base[4], tb.base[5], vecA);
        bruto[0] = rx + vecA[0];
        bruto[1] = ry + vecA[1];
        bruto[2] = rz + vecA[2];
        double arco = V1;
        for (int i = 1; i <= VERTEBRAS; i++) {
            arco += PV;
            corda.ponto(arco, vecT);
            bruto[i * 3] = vecT[0];
            bruto[i * 3 + 1] = vecT[1];
            bruto[i * 3 + 2] = vecT[2];
        }

        // Two passes of the 1/4, 1/2, 1/4 kernel with endpoints held: cam holds the first pass and
        // liso the second. Point 24 lives at indices 72 to 74.
        cam[0] = bruto[0];
        cam[1] = bruto[1];
        cam[2] = bruto[2];
        for (int i = 1; i < VERTEBRAS; i++) {
            for (int k = 0; k < 3; k++) {
                cam[i * 3 + k] = 0.25 * bruto[(i - 1) * 3 + k]
                        + 0.50 * bruto[i * 3 + k]
                        + 0.25 * bruto[(i + 1) * 3 + k];
            }
        }
        for (int k = 0; k < 3; k++) cam[72 + k] = bruto[72 + k];
        System.arraycopy(cam, 0, liso, 0, 75);
        for (int i = 1; i < VERTEBRAS; i++) {
            for (int k = 0; k < 3; k++) {
                liso[i * 3 + k] = 0.25 * cam[(i - 1) * 3 + k]
                        + 0.50 * cam[i * 3 + k]
                        + 0.25 * cam[(i + 1) * 3 + k];
            }
        }
        // dobra[i] is the turning angle at interior point i of the raw path, 0 when straight; a
        // zero-length neighbouring segment counts as π, so that point gets full smoothing.
        for (int i = 1; i < VERTEBRAS; i++) {
            int o = i * 3;
            double abx = bruto[o] - bruto[o - 3], aby = bruto[o + 1] - bruto[o - 2],
                    abz = bruto[o + 2] - bruto[o - 1];
            double cbx = bruto[o + 3] - bruto[o], cby = bruto[o + 4] - bruto[o + 1],
                    cbz = bruto[o + 5] - bruto[o + 2];
            double la = Math.sqrt(abx * abx + aby * aby + abz * abz);
            double lc = Math.sqrt(cbx * cbx + cby * cby + cbz * cbz);
            dobra[i] = (la < 1.0e-9 || lc < 1.0e-9) ? Math.PI
                    : Math.acos(Math.max(-1.0, Math.min(1.0, (abx * cbx + aby * cby + abz * cbz) / (la * lc))));
        }
        dobra[0] = 0;
        dobra[VERTEBRAS] = 0;
        // só suaviza onde a espinha dobra forte
        for (int i = 1; i < VERTEBRAS; i++) {
            // The weight ramps by smoothstep from 0 at 0.6 rad to 1 at 1.5 rad, and a neighbour's
            // bend counts at 70%. Example: dobra 1.05 gives (1.05 − 0.6)/0.9 = 0.5, weight 0.5; a
            // straight point beside a 1.5 rad bend gets 0.7 × 1.5 = 1.05, the same 0.5.
            double vizinha = Math.max(dobra[i - 1], dobra[i + 1]);
            double forca = suave((Math.max(dobra[i], 0.70 * vizinha) - 0.60) / 0.90);
            for (int k = 0; k < 3; k++) {
                cam[i * 3 + k] = bruto[i * 3 + k]
                        + (liso[i * 3 + k] - bruto[i * 3 + k]) * forca;
            }
        }
        // prolonga o caminho além da ponta
        double tdx = cam[72] - cam[60], tdy = cam[73] - cam[61], tdz = cam[74] - cam[62];
        // The direction runs from point 20 to point 24, a longer base than the last segment alone,
        // with +z when that span is degenerate. The extra 400-unit segment lets the walk below run
        // past the last sample instead of stalling at the tip.
        double tm = Math.sqrt(tdx * tdx + tdy * tdy + tdz * tdz);
        if (tm < 1.0e-9) {
            tdx = 0;
            tdy = 0;
            tdz = 1;
            tm = 1;
        }
        cam[75] = cam[72] + (tdx / tm) * 400.0;
        cam[76] = cam[73] + (tdy / tm) * 400.0;
        cam[77] = cam[74] + (tdz / tm) * 400.0;

        // Walk state carried across bones: seg is the current path segment, cola the fraction of
        // it already used, orx, ory, orz the previous chain joint, and bn and pt the carried
        // normal and tangent.
        int seg = 0;
        double cola = 0;
        double orx = cam[0], ory = cam[1], orz = cam[2];
        double bnx = 0, bny = 1, bnz = 0, ptx = 0, pty = 0, ptz = 1;

        // rotação atual da raiz relativa à orientação de colocar
        if (solto != null) {
            // Computed once, before any vertebra changes; the loop writes only bones from 1 up,
            // and sujar never clears a lower index, so bone 0 stays valid throughout.
            mundo(0);
            System.arraycopy(wq, 0, rootR, 0, 4);
            double[] inv = tmp4;
            inv[0] = -rq[0];
            inv[1] = -rq[1];
            inv[2] = -rq[2];
            inv[3] = rq[3];
            mul(rootR, 0, inv, 0, q4b, 0);
            System.arraycopy(q4b, 0, rootR, 0, 4);
        }

        // rotação de mundo do osso anterior
        double a0x = rq[0], a0y = rq[1], a0z = rq[2], a0w = rq[3];

        for (int i = 1; i <= VERTEBRAS; i++) {
            // d is the bone whose rest offset gives bone i's direction and length bl, as in
            // esticar.
            int d = (i < VERTEBRAS) ? i + 1 : MAO_CAUDA;
            double blx = tb.base[d * 3], bly = tb.base[d * 3 + 1], blz = tb.base[d * 3 + 2];
            double bl = Math.max(1.0e-9, Math.sqrt(blx * blx + bly * bly + blz * blz));
            double ox = blx / bl, oy = bly / bl, oz = blz / bl;
            double resta = bl;

            // anda pelo caminho até cobrir o comprimento do osso
            double comp;
            // Consumes path length until the current segment holds what is left of bl. Example:
            // resta 9.75 on a fresh segment of length 4 leaves 5.75 and moves on; a next segment
            // of length 10 holds it, ending at cola 0.575. The walk never passes segment 24, the
            // extension.
            for (; ; ) {
                int o = seg * 3;
                double abx = cam[o + 3] - cam[o], aby = cam[o + 4] - cam[o + 1], abz = cam[o + 5] - cam[o + 2];
                comp = Math.sqrt(abx * abx + aby * aby + abz * abz);
                double falta = comp * (1.0 - cola);
                if (falta >= resta || seg == VERTEBRAS) break;
                resta -= falta;
                seg++;
                cola = 0;
            }
            // A zero-length segment sets cola to 1, jumping to its end.
            cola = comp > 1.0e-12 ? Math.min(1.0, cola + resta / comp) : 1.0;
            int s3 = seg * 3;
            double nx = cam[s3] + (cam[s3 + 3] - cam[s3]) * cola;
            double ny = cam[s3 + 1] + (cam[s3 + 4] - cam[s3 + 1]) * cola;
            double nz = cam[s3 + 2] + (cam[s3 + 5] - cam[s3 + 2]) * cola;
            // The bone aims from the previous joint toward the path point found by arc length; the
            // joint then advances by exactly bl, so bone lengths hold even where the chord is
            // shorter than the arc.
            double ddx = nx - orx, ddy = ny - ory, ddz = nz - orz;
            double dm = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
            double nbx, nby, nbz;
            // The path point sits on the joint, so the previous tangent is kept.
            if (dm < 1.0e-6) {
                nbx = ptx;
                nby = pty;
                nbz = ptz;
            } else {
                nbx = ddx / dm;
                nby = ddy / dm;
                nbz = ddz / dm;
            }
            double bbx = nbx, bby = nby, bbz = nbz;

            if (i == 1) {
                // o primeiro osso parte dos eixos da direção dada
                LeviataBase.eixos(gx, gy, gz, LeviataBase.REF_X, LeviataBase.REF_Z, eixos);
                // eixos[3..5] seeds the normal and eixos[6..8] the tangent; from then on both are
                // carried from bone to bone.
                bnx = eixos[3];
                bny = eixos[4];
                bnz = eixos[5];
                ptx = eixos[6];
                pty = eixos[7];
                ptz = eixos[8];
            }
            // transporta a normal pela rotação da tangente anterior até a nova
            double snx = pty * nbz - ptz * nby;
            double sny = ptz * nbx - ptx * nbz;
            double snz = ptx * nby - pty * nbx;
            double snm = Math.sqrt(snx * snx + sny * sny + snz * snz);
            double sdot = ptx * nbx + pty * nby + ptz * nbz;
            double rnx = bnx, rny = bny, rnz = bnz;
            if (snm > 1.0e-9) {
                double px = snx / snm, py = sny / snm, pz = snz / snm;
                double kq = (px * bnx + py * bny + pz * bnz) * (1.0 - sdot);
                rnx = bnx * sdot + (py * bnz - pz * bny) * snm + px * kq;
                rny = bny * sdot + (pz * bnx - px * bnz) * snm + py * kq;
                rnz = bnz * sdot + (px * bny - py * bnx) * snm + pz * kq;
            }
            // Removes any part along the new tangent and renormalises; if the normal collapses, +x
            // projected off the tangent is used, then +z as a last resort.
            double adt = rnx * nbx + rny * nby + rnz * nbz;
            double anx = rnx - adt * nbx, any = rny - adt * nby, anz = rnz - adt * nbz;
            double anm = Math.sqrt(anx * anx + any * any + anz * anz);
            if (anm < 1.0e-4) {
                anx = 1.0 - nbx * nbx;
                any = -nbx * nby;
                anz = -nbx * nbz;
                anm = Math.sqrt(anx * anx + any * any + anz * anz);
                if (anm < 1.0e-4) {
                    anx = 0;
                    any = 0;
                    anz = 1;
                    anm = 1;
                }
            }
            anx /= anm;
            any /= anm;
            anz /= anm;
            bnx = anx;
            bny = any;
            bnz = anz;
            ptx = nbx;
            pty = nby;
            ptz = nbz;

            // mistura a direção do caminho com a posição atual do osso
            if (solto != null) {
                // asa is at most 0.15 when solto[i-1] ≤ 1. The blend mixes bl times the path
                // direction with the vector from bone i's live joint to this bone's path end
                // point; solto 1 weights them 0.85 and 0.15. Only this bone's aim and normal
                // change: the normal, tangent and joint advance carried on use the unblended path.
                double asa = CAMINHO_DE_VOLTA * solto[i - 1];
                if (asa > 1.0e-4) {
                    mundo(i);
                    double pbx = orx + bbx * bl - wp[i * 3];
                    double pby = ory + bby * bl - wp[i * 3 + 1];
                    double pbz = orz + bbz * bl - wp[i * 3 + 2];
                    double nx2 = bbx * bl * (1.0 - asa) + pbx * asa;
                    double ny2 = bby * bl * (1.0 - asa) + pby * asa;
                    double nz2 = bbz * bl * (1.0 - asa) + pbz * asa;
                    double nm2 = Math.sqrt(nx2 * nx2 + ny2 * ny2 + nz2 * nz2);
                    if (nm2 > 1.0e-9) {
                        nbx = nx2 / nm2;
                        nby = ny2 / nm2;
                        nbz = nz2 / nm2;
                        double dt2 = anx * nbx + any * nby + anz * nbz;
                        double ppx = anx - dt2 * nbx, ppy = any - dt2 * nby, ppz = anz - dt2 * nbz;
                        double pm2 = Math.sqrt(ppx * ppx + ppy * ppy + ppz * ppz);
                        if (pm2 < 1.0e-4) {
                            ppx = 1.0 - nbx * nbx;
                            ppy = -nbx * nby;
                            ppz = -nbx * nbz;
                            pm2 = Math.sqrt(ppx * ppx + ppy * ppy + ppz * ppz);
                            if (pm2 < 1.0e-4) {
                                ppx = 0;
                                ppy = 0;
                                ppz = 1;
                                pm2 = 1;
                            }
                        }
                        anx = ppx / pm2;
                        any = ppy / pm2;
                        anz = ppz / pm2;
                    }
                }
            }

            // Binormal completing the world frame (bln, an, nb) for this bone.
            double blnx = any * nbz - anz * nby, blny = anz * nbx - anx * nbz, blnz = anx * nby - any * nbx;

            // base ortonormal do osso em repouso: eixo do filho e uma referência perpendicular
            double pkx = -oy * ox, pky = 1.0 - oy * oy, pkz = -oy * oz;
            double ref_playm = Math.sqrt(pkx * pkx + pky * pky + pkz * pkz);
            if (ref_playm < 1.0e-6) {
                pkx = 0;
                pky = 0;
                pkz = 1;
                ref_playm = 1;
            }
            pkx /= ref_playm;
            pky /= ref_playm;
            pkz /= ref_playm;
            double qox = pky * oz - pkz * oy, qoy = pkz * ox - pkx * oz, qoz = pkx * oy - pky * ox;
            // The sum of outer products maps the rest frame onto the world frame, o to nb, pk to
            // an and qo to bln, so the bone's rest offset lands on the path direction.
            double rotm00 = blnx * qox + anx * pkx + nbx * ox,
                    rotm01 = blnx * qoy + anx * pky + nbx * oy,
                    rotm02 = blnx * qoz + anx * pkz + nbx * oz,
                    rotm10 = blny * qox + any * pkx + nby * ox,
                    rotm11 = blny * qoy + any * pky + nby * oy,
                    rotm12 = blny * qoz + any * pkz + nby * oz,
                    rotm20 = blnz * qox + anz * pkx + nbz * ox,
                    rotm21 = blnz * qoy + anz * pky + nbz * oy,
                    rotm22 = blnz * qoz + anz * pkz + nbz * oz;
            matrizParaQuat(rotm00, rotm01, rotm02, rotm10, rotm11, rotm12, rotm20, rotm21, rotm22, q4a);
            // Renormalised because matrizParaQuat gives a unit quaternion only for an exact
            // rotation, and the frames carry rounding.
            double q4la = Math.sqrt(q4a[0] * q4a[0] + q4a[1] * q4a[1] + q4a[2] * q4a[2] + q4a[3] * q4a[3]);
            q4a[0] /= q4la;
            q4a[1] /= q4la;
            q4a[2] /= q4la;
            q4a[3] /= q4la;
            // rotação local = inversa da rotação do osso anterior * rotação de mundo
            tmp4[0] = -a0x;
            tmp4[1] = -a0y;
            tmp4[2] = -a0z;
            tmp4[3] = a0w;
            mul(tmp4, 0, q4a, 0, q4b, 0);

            // With solto, the target world rotation is rootR · q4a, and the local is taken against
            // bone i−1's live world rotation, so each vertebra treats bone i−1 as its parent. Each
            // write is followed by sujar(i), because the next bone reads live transforms through
            // mundo. A weight at or below 5e-4 leaves the bone untouched.
            if (solto != null) {
                double peso = rigor * solto[i - 1];
                if (peso > 5.0e-4) {
                    // relativo à pose viva: raiz atual e pai atual
                    mundo(0);
                    mundo(i - 1);
                    int op = (i - 1) * 4;
                    mul(rootR, 0, q4a, 0, q4b, 0);
                    tmp4[0] = -wq[op];
                    tmp4[1] = -wq[op + 1];
                    tmp4[2] = -wq[op + 2];
                    tmp4[3] = wq[op + 3];
                    System.arraycopy(q4b, 0, vQ, 0, 4);
                    mul(tmp4, 0, vQ, 0, q4b, 0);
                    if (peso >= 1.0) {
                        loc[i * 4] = q4b[0];
                        loc[i * 4 + 1] = q4b[1];
                        loc[i * 4 + 2] = q4b[2];
                        loc[i * 4 + 3] = q4b[3];
                    } else {
                        slerp(i, q4b[0], q4b[1], q4b[2], q4b[3], peso);
                    }
                    sujar(i);
                }
            } else if (rigor >= 1.0) {
                // Without solto, nothing in the loop reads live transforms, so flags are cleared
                // once after it.
                loc[i * 4] = q4b[0];
                loc[i * 4 + 1] = q4b[1];
                loc[i * 4 + 2] = q4b[2];
                loc[i * 4 + 3] = q4b[3];
            } else {
                slerp(i, q4b[0], q4b[1], q4b[2], q4b[3], rigor);
            }

            // Advances the chain joint by exactly bl along the unblended direction, and keeps this
            // bone's path rotation as the next bone's reference.
            orx += bbx * bl;
            ory += bby * bl;
            orz += bbz * bl;
            a0x = q4a[0];
            a0y = q4a[1];
            a0z = q4a[2];
            a0w = q4a[3];
        }
        // Clears bone 1 and, given parents before children, every later bone descending from it.
        sujar(1);
    }

    /**
     * 26 path points: the 25 smoothed samples plus the extension point at indices 75 to 77.
     */
    private final double[] cam = new double[78];

    /**
     * 25 raw path points, three doubles each.
     */
    private final double[] bruto = new double[75];

    /**
     * Twice-smoothed path, blended into cam only where dobra is large.
     */
    private final double[] liso = new double[75];

    /**
     * Turning angle per path point in radians; both ends are 0.
     */
    private final double[] dobra = new double[VERTEBRAS + 1];

    /**
     * Smoothstep clamped to [0, 1]: 3t² − 2t³, flat at both ends. Example: t = 0.25 gives 0.1875 −
     * 0.03125 = 0.15625.
     */
    private static double suave(double t) {
        return t <= 0 ? 0 : t >= 1 ? 1 : t * t * (3 - 2 * t);
    }

    /**
     * First bone of limb membro; the next two bones follow at +1 and +2, which ik, posar and
     * postura rely on. Limb 3 starts at 35.
     */
    public static int braco(int membro) {
        return BRACO_0 + membro * 3;
    }

    /**
     * Two-bone IK for limb membro: places the middle joint by the law of cosines in the plane set
     * by the pole hint (vx, vy, vz), aims the first bone at it and the second at the reach point.
     * forca moves the wrist goal from its current place toward (ax, ay, az). Below 1 it also keeps
     * the elbow near its current side and the parent's direction. At or below 1e-3 nothing
     * happens, and above 1 it is clamped.
     */
    public void ik(int membro, double ax, double ay, double az,
                   double vx, double vy, double vz, double forca, boolean com_mao) {
        if (forca <= 1.0e-3) return;
        if (forca > 1.0) forca = 1.0;
        int b = braco(membro), a = b + 1, t = b + 2;

        posicao(b, ombro);
        posicao(a, cotovelo);
        posicao(t, punho);
        // These equal the rest offset lengths of bones a and t, since rotations keep lengths.
        double bl = dist(ombro, cotovelo), ln = dist(cotovelo, punho);

        int p = tb.pai[b];
        double crux = 0, cruy = 0, cruz = 0, crum = 0;
        // Only partial-strength calls compute cru, the unit direction from the parent joint to the
        // shoulder; it later pushes a too-close goal outward and bends the pole toward it.
        if (p >= 0 && forca < 1.0) {
            posicao(p, vecT);
            crux = ombro[0] - vecT[0];
            cruy = ombro[1] - vecT[1];
            cruz = ombro[2] - vecT[2];
            crum = Math.sqrt(crux * crux + cruy * cruy + cruz * cruz);
            if (crum > 1.0e-6) {
                crux /= crum;
                cruy /= crum;
                cruz /= crum;
            }
        }

        double defx = punho[0] + (ax - punho[0]) * forca;
        double defy = punho[1] + (ay - punho[1]) * forca;
        double defz = punho[2] + (az - punho[2]) * forca;

        // A goal closer to the shoulder than a third of the limb length is pushed along cru by the
        // shortfall. Example: lengths 12 and 8 give a minimum of 6.6, so a goal at 4 moves 2.6
        // along cru.
        if (crum > 1.0e-6) {
            double rx0 = defx - ombro[0], ry0 = defy - ombro[1], rz0 = defz - ombro[2];
            double rm = Math.sqrt(rx0 * rx0 + ry0 * ry0 + rz0 * rz0);
            double minimo = (bl + ln) * 0.33;
            if (rm < minimo) {
                double falta = minimo - rm;
                defx += crux * falta;
                defy += cruy * falta;
                defz += cruz * falta;
            }
        }

        double dx = defx - ombro[0], dy = defy - ombro[1], dz = defz - ombro[2];
        double dst = Math.max(1.0e-9, Math.sqrt(dx * dx + dy * dy + dz * dz));
        double ux = dx / dst, uy = dy / dst, uz = dz / dst;
        double sup_d = (bl + ln) * 0.995;
        double comfy = sup_d * 0.90;
        // Reach c equals the distance up to 90% of sup_d (99.5% of full length), then approaches
        // sup_d exponentially, so the limb never locks straight and c keeps value and slope
        // continuous. Example: lengths summing to 20 give sup_d 19.9 and comfy 17.91; a goal at 30
        // gives c ≈ 19.895.
        double c = dst <= comfy ? dst : sup_d - (sup_d - comfy) * Math.exp(-(dst - comfy) / (sup_d - comfy));

        // The pole is the hint with its part along u removed; cx2 below is the current elbow
        // offset treated the same way.
        double dpol = vx * ux + vy * uy + vz * uz;
        double px = vx - ux * dpol, py = vy - uy * dpol, pz = vz - uz * dpol;
        double pmod = Math.sqrt(px * px + py * py + pz * pz);

        double dxc = cotovelo[0] - ombro[0], dyc = cotovelo[1] - ombro[1], dzc = cotovelo[2] - ombro[2];
        double dpc = dxc * ux + dyc * uy + dzc * uz;
        double cx2 = dxc - ux * dpc, cy2 = dyc - uy * dpc, cz2 = dzc - uz * dpc;
        double cmod = Math.sqrt(cx2 * cx2 + cy2 * cy2 + cz2 * cz2);
        // If both vanish, a perpendicular to u in the xy plane is used; if one vanishes, the other
        // stands in for it.
        if (cmod < 1.0e-6 && pmod < 1.0e-6) {
            px = -uy;
            py = ux;
            pz = 0;
            pmod = Math.max(1.0e-9, Math.sqrt(px * px + py * py));
            cx2 = px;
            cy2 = py;
            cz2 = pz;
            cmod = pmod;
        } else if (cmod < 1.0e-6) {
            cx2 = px;
            cy2 = py;
            cz2 = pz;
            cmod = pmod;
        } else if (pmod < 1.0e-6) {
            px = cx2;
            py = cy2;
            pz = cz2;
            pmod = cmod;
        }
        cx2 /= cmod;
        cy2 /= cmod;
        cz2 /= cmod;
        px /= pmod;
        py /= pmod;
        pz /= pmod;
        // Quadratic Bézier over the current elbow side, the parent-direction side and the pole,
        // weighted (1−f)², 2f(1−f) and f²; at f = 0.5 they are 0.25, 0.5, 0.25. When cru was not
        // computed or is parallel to u, the middle term falls back to the pole.
        if (forca < 1.0) {
            double spx = px, spy = py, spz = pz;
            if (crum > 1.0e-6) {
                double ds = crux * ux + cruy * uy + cruz * uz;
                double sx2 = crux - ux * ds, sy2 = cruy - uy * ds, sz2 = cruz - uz * ds;
                double sm = Math.sqrt(sx2 * sx2 + sy2 * sy2 + sz2 * sz2);
                if (sm < 1.0e-6) {
                    spx = px;
                    spy = py;
                    spz = pz;
                } else {
                    spx = sx2 / sm;
                    spy = sy2 / sm;
                    spz = sz2 / sm;
                }
            }
            double u = 1.0 - forca;
            double wa = u * u, wb = 2.0 * forca * u, wc = forca * forca;
            double rx1 = cx2 * wa + spx * wb + px * wc;
            double ry1 = cy2 * wa + spy * wb + py * wc;
            double rz1 = cz2 * wa + spz * wb + pz * wc;
            double rm = Math.sqrt(rx1 * rx1 + ry1 * ry1 + rz1 * rz1);
            if (rm > 1.0e-6) {
                px = rx1 / rm;
                py = ry1 / rm;
                pz = rz1 / rm;
            }
        }

        // j is the distance along u from the shoulder to the elbow's foot, and altura the offset
        // toward the pole. Example: bl 12, ln 8, c 15 give j = (144 − 64 + 225)/30 ≈ 10.17 and
        // altura ≈ 6.37. max(0, …) covers |j| > bl, where the triangle cannot close.
        double j = (bl * bl - ln * ln + c * c) / (2.0 * c);
        double altura = Math.sqrt(Math.max(0.0, bl * bl - j * j));

        double jx = ombro[0] + ux * j + px * altura,
                jy = ombro[1] + uy * j + py * altura,
                jz = ombro[2] + uz * j + pz * altura;
        double om = ombro[0], oy2 = ombro[1], oz2 = ombro[2];

        // Order matters: the first aponta dirties b's descendants, so the second reads the moved
        // elbow joint. The second bone aims at the point c along u, not at the raw goal.
        aponta(b, a, jx, jy, jz, 1.0);
        aponta(a, t, om + ux * c, oy2 + uy * c, oz2 + uz * c, 1.0);
        // With com_mao, the wrist's local is slerped by forca toward the local that makes its
        // world rotation equal the root rotation rq.
        if (com_mao) {
            mundo(a);
            System.arraycopy(wq, a * 4, q4b, 0, 4);
            quatTmp[0] = -q4b[0];
            quatTmp[1] = -q4b[1];
            quatTmp[2] = -q4b[2];
            quatTmp[3] = q4b[3];
            mul(quatTmp, 0, rq, 0, q4a, 0);
            slerp(t, q4a[0], q4a[1], q4a[2], q4a[3], forca);
            sujar(t);
        }
    }

    /**
     * Per-instance scratch reused across methods; mundo overwrites q4b and vecA, so no caller may
     * keep values in them across a call that reaches mundo.
     */
    private final double[] ombro = new double[3], cotovelo = new double[3], punho = new double[3],
            vecT = new double[3], vecA = new double[3], vecB = new double[3],
            rootR = new double[4], q4a = new double[4], q4b = new double[4], quatTmp = new double[4];

    private final double[] vQ = new double[4],
            quatA = new double[4], quatB = new double[4], quatC = new double[4], tmp4 = new double[4];

    /**
     * Moves limb membro's first two bones toward the precomputed bent posture by forca.
     */
    public void dobrar(int membro, double forca) {
        posar(membro, forca, dobras());
    }

    /**
     * Moves limb membro's first two bones toward the precomputed open posture by forca.
     */
    public void abrir(int membro, double forca) {
        posar(membro, forca, aberturas());
    }

    // leva ombro e cotovelo, pelo meio-caminho da tabela, em direção à postura
    private void posar(int membro, double forca, double[] tabela) {
        // Layout: limb membro's block starts at membro·16, joint j at +j·8, with the midpoint
        // quaternion first and the posture quaternion next. Three slerps by forca form a quadratic
        // Bézier in rotation space with the midpoint as control point, so forca 0 keeps the
        // current local and 1 reaches the posture.
        if (forca <= 1.0e-3) return;
        if (forca > 1.0) forca = 1.0;
        int b = braco(membro);
        for (int j = 0; j < 2; j++) {
            int o = (b + j) * 4, t = membro * 16 + j * 8;
            double lx = loc[o], ly = loc[o + 1], lz = loc[o + 2], lw = loc[o + 3];
            double sgn = (lx * tabela[t] + ly * tabela[t + 1]
                    + lz * tabela[t + 2] + lw * tabela[t + 3]) < 0 ? -1.0 : 1.0;
            // alinha o sinal do quaternion com o da tabela antes de interpolar
            slerpV(lx * sgn, ly * sgn, lz * sgn, lw * sgn,
                    tabela[t], tabela[t + 1], tabela[t + 2], tabela[t + 3], forca, quatA);
            slerpV(tabela[t], tabela[t + 1], tabela[t + 2], tabela[t + 3],
                    tabela[t + 4], tabela[t + 5], tabela[t + 6], tabela[t + 7], forca, quatB);
            slerpV(quatA[0], quatA[1], quatA[2], quatA[3],
                    quatB[0], quatB[1], quatB[2], quatB[3], forca, quatC);
            double m = Math.sqrt(quatC[0] * quatC[0] + quatC[1] * quatC[1]
                    + quatC[2] * quatC[2] + quatC[3] * quatC[3]);
            // A degenerate blend leaves this joint unchanged; the limb is still dirtied below.
            if (m < 1.0e-9) continue;
            loc[o] = quatC[0] / m;
            loc[o + 1] = quatC[1] / m;
            loc[o + 2] = quatC[2] / m;
            loc[o + 3] = quatC[3] / m;
        }
        sujar(b);
    }

    /**
     * Stateless slerp into out, with slerp's shortest-arc flip and linear fallback but no
     * renormalisation; posar normalises the final blend.
     */
    private static void slerpV(double ax, double ay, double az, double aw,
                               double bx, double by, double bz, double bw, double t, double[] out) {
        double dot = ax * bx + ay * by + az * bz + aw * bw;
        if (dot < 0) {
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
            dot = -dot;
        }
        double wa, wb;
        if (dot > 0.9995) {
            wa = 1.0 - t;
            wb = t;
        } else {
            double ang = Math.acos(dot), sn = Math.sin(ang);
            wa = Math.sin((1.0 - t) * ang) / sn;
            wb = Math.sin(t * ang) / sn;
        }
        out[0] = wa * ax + wb * bx;
        out[1] = wa * ay + wb * by;
        out[2] = wa * az + wb * bz;
        out[3] = wa * aw + wb * bw;
    }

    /**
     * Posture tables of 64 doubles, built on first use under the class lock; volatile for the
     * unsynchronised fast-path read.
     */
    private static volatile double[] dobras, aberturas;

    /**
     * Building the table constructs a LeviataRig, whose field initialiser calls tabela(); that
     * takes the LeviataRig.class lock a second time, which Java allows because monitors are
     * reentrant.
     */
    private static double[] dobras() {
        double[] c = dobras;
        if (c != null) return c;
        synchronized (LeviataRig.class) {
            if (dobras == null) {
                dobras = postura(false);
            }
            return dobras;
        }
    }

    private static double[] aberturas() {
        double[] c = aberturas;
        if (c != null) return c;
        synchronized (LeviataRig.class) {
            if (aberturas == null) {
                aberturas = postura(true);
            }
            return aberturas;
        }
    }

    /**
     * Eight doubles: limb sides at 0 to 3 and limb lengths at 4 to 7.
     */
    private static volatile double[] lados;
    /**
     * +1 or −1 from the sign of the limb's shoulder x in the rest pose; a shoulder exactly at x =
     * 0 counts as +1.
     */
    public static double lado(int membro) {
        return ladosEComprimentos()[membro];
    }

    /**
     * Sum of the limb's two segment lengths in the rest pose.
     */
    public static double comprimentoBraco(int membro) {
        return ladosEComprimentos()[4 + membro];
    }

    // lado (sinal de x do ombro) e comprimento de cada braço, medidos na pose de repouso
    private static double[] ladosEComprimentos() {
        // The rest pose comes from a throwaway rig placed at the origin facing (0, 0, −1) and
        // posed from the clip at time V1 with mistura 0.56; postura uses the same pose, so sides
        // and lengths match its tables.
        double[] c = lados;
        if (c != null) return c;
        synchronized (LeviataRig.class) {
            if (lados == null) {
                LeviataRig tmp = new LeviataRig();
                double[] out = new double[8], p = new double[3], c2 = new double[3], t = new double[3];
                tmp.colocar(0, 0, 0, 0, 0, -1);
                tmp.posarClipe(V1, 0.56);
                for (int i = 0; i < 4; i++) {
                    tmp.posicao(braco(i), p);
                    tmp.posicao(braco(i) + 1, c2);
                    tmp.posicao(braco(i) + 2, t);
                    out[i] = p[0] < 0 ? -1 : 1;
                    out[4 + i] = dist(p, c2) + dist(c2, t);
                }
                lados = out;
            }
            return lados;
        }
    }

    // direção de abertura (x espelhado pelo lado, z para trás) dos braços da frente e de trás
    static final double[] ABRE_FRENTE = {0.45, 0.35, 1.0};
    /**
     * Limbs 0 and 1 use ABRE_FRENTE and limbs 2 and 3 use ABRE_TRAS; postura normalises each
     * vector, so only the ratios matter.
     */
    static final double[] ABRE_TRAS = {1.00, 0.15, 0.40};
    // fração do comprimento do braço até o alvo de abertura
    static final double ABRE_ALCANCE = 0.88;

    /**
     * For each limb, runs full-strength IK on a throwaway rest-posed rig and stores per joint the
     * normalised sum of the rest and IK quaternions, then the IK quaternion, as posar expects. For
     * same-signed unit quaternions that normalised sum is the slerp halfway point. Opening aims at
     * ABRE_ALCANCE of the limb length along the mirrored direction; bending aims at the shoulder
     * plus (0, 6, 26); both use +y as pole.
     */
    private static double[] postura(boolean abrir) {
        LeviataRig tmp = new LeviataRig();
        double[] out = new double[16 * 4];
        double[] p = new double[3], tmp8 = new double[8], t3 = new double[3], t4 = new double[3];
        tmp.colocar(0, 0, 0, 0, 0, -1);
        tmp.posarClipe(V1, 0.56);
        for (int i = 0; i < 4; i++) {
            int b = braco(i);
            // guarda a pose de repouso do ombro e do cotovelo antes do IK
            System.arraycopy(tmp.loc, b * 4, tmp8, 0, 8);
            tmp.posicao(b, p);
            if (abrir) {
                // abrir: estica o braço para fora, na direção da tabela de abertura
                tmp.posicao(b + 1, t3);
                tmp.posicao(b + 2, t4);
                double alcance = (dist(p, t3) + dist(t3, t4)) * ABRE_ALCANCE;
                double sgn = p[0] < 0 ? -1 : 1;
                double[] d = i < 2 ? ABRE_FRENTE : ABRE_TRAS;
                double dx = d[0] * sgn, dy = d[1], dz = -d[2];
                double dm = Math.sqrt(dx * dx + dy * dy + dz * dz);
                tmp.ik(i, p[0] + dx / dm * alcance, p[1] + dy / dm * alcance, p[2] + dz / dm * alcance,
                        0, 1, 0, 1.0, false);
            } else {
                // dobrar: alvo perto do ombro
                tmp.ik(i, p[0], p[1] + 6, p[2] + 26, 0, 1, 0, 1.0, false);
            }
            // por junta: meio-caminho normalizado entre repouso e IK, seguido da pose do IK
            for (int j = 0; j < 2; j++) {
                int o = (b + j) * 4, t = i * 16 + j * 8;
                double lx = tmp.loc[o], ly = tmp.loc[o + 1], lz = tmp.loc[o + 2], lw = tmp.loc[o + 3];
                // Flips the IK quaternion into the rest one's hemisphere so the sum does not
                // cancel; if it still nearly cancels, the rest quaternion is kept as the midpoint.
                double sgn = (lx * tmp8[j * 4] + ly * tmp8[j * 4 + 1]
                        + lz * tmp8[j * 4 + 2] + lw * tmp8[j * 4 + 3]) < 0 ? -1.0 : 1.0;
                lx *= sgn;
                ly *= sgn;
                lz *= sgn;
                lw *= sgn;
                double ax = tmp8[j * 4] + lx, ay = tmp8[j * 4 + 1] + ly, az = tmp8[j * 4 + 2] + lz,
                        aw = tmp8[j * 4 + 3] + lw;
                double m = Math.sqrt(ax * ax + ay * ay + az * az + aw * aw);
                if (m < 1.0e-6) {
                    ax = tmp8[j * 4];
                    ay = tmp8[j * 4 + 1];
                    az = tmp8[j * 4 + 2];
                    aw = tmp8[j * 4 + 3];
                    m = 1.0;
                }
                out[t] = ax / m;
                out[t + 1] = ay / m;
                out[t + 2] = az / m;
                out[t + 3] = aw / m;
                out[t + 4] = lx;
                out[t + 5] = ly;
                out[t + 6] = lz;
                out[t + 7] = lw;
            }
        }
        return out;
    }

    private static double dist(double[] p1, double[] p2) {
        double dx = p1[0] - p2[0], dy = p1[1] - p2[1], dz = p1[2] - p2[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * True when the rig defines boxes for the region with ordinal lenta; call caixa only then,
     * since it iterates the stored list and a null list throws.
     */
    public boolean move(int lenta) {
        return tb.caixas[lenta] != null;
    }

    /**
     * Writes the world axis-aligned bounds of every box in region lenta as min x, y, z, then max
     * x, y, z. Each centre goes through its bone's world transform, and the half extents are
     * projected through the absolute rotation matrix, giving the tightest axis-aligned box around
     * each rotated one. An empty list leaves mins at Double.MAX_VALUE and maxes at its negation.
     */
    public void caixa(int lenta, double[] out) {
        double[][] cs = tb.caixas[lenta];
        double k1 = Double.MAX_VALUE, k2 = k1, k3 = k1, m1 = -k1, m2 = -k1, m3 = -k1;
        for (double[] cx : cs) {
            int osso = (int) cx[0];
            mundo(osso);
            double qx = wq[osso * 4], qy = wq[osso * 4 + 1], qz = wq[osso * 4 + 2], qw = wq[osso * 4 + 3];
            double m00 = 1 - 2 * (qy * qy + qz * qz), m01 = 2 * (qx * qy - qw * qz),
                    m02 = 2 * (qx * qz + qw * qy);
            double m10 = 2 * (qx * qy + qw * qz), m11 = 1 - 2 * (qx * qx + qz * qz),
                    m12 = 2 * (qy * qz - qw * qx);
            double m20 = 2 * (qx * qz - qw * qy), m21 = 2 * (qy * qz + qw * qx),
                    m22 = 1 - 2 * (qx * qx + qy * qy);
            double wx = wp[osso * 3] + m00 * cx[1] + m01 * cx[2] + m02 * cx[3],
                    wy = wp[osso * 3 + 1] + m10 * cx[1] + m11 * cx[2] + m12 * cx[3],
                    wz = wp[osso * 3 + 2] + m20 * cx[1] + m21 * cx[2] + m22 * cx[3];
            // Example: half extents (1, 2, 0) turned 90° about z give world half extents (2, 1,
            // 0).
            double hx = Math.abs(m00) * cx[4] + Math.abs(m01) * cx[5] + Math.abs(m02) * cx[6],
                    hy = Math.abs(m10) * cx[4] + Math.abs(m11) * cx[5] + Math.abs(m12) * cx[6],
                    hz = Math.abs(m20) * cx[4] + Math.abs(m21) * cx[5] + Math.abs(m22) * cx[6];
            k1 = Math.min(k1, wx - hx);
            k2 = Math.min(k2, wy - hy);
            k3 = Math.min(k3, wz - hz);
            m1 = Math.max(m1, wx + hx);
            m2 = Math.max(m2, wy + hy);
            m3 = Math.max(m3, wz + hz);
        }
        out[0] = k1;
        out[1] = k2;
        out[2] = k3;
        out[3] = m1;
        out[4] = m2;
        out[5] = m3;
    }

}
