/*
 * Captures per-entity world-space anchors on the client for a transformation cutscene: the two
 * hand points, the eye point, the render origin and a list of oriented body-part boxes, each
 * stamped with a render-frame counter. During rendering, corpoComecar opens a body template for
 * one entity, cuboDoOsso and cuboDoCabelo add boxes through the stored input matrix, and capturar
 * closes the template and stores the snapshot by entity id. The readers olhosDaLuz, olhosMundo and
 * bracos drop snapshots older than MAX_IDADE frames. ancoras also drops them unless the session is
 * hidden, and it converts world points through TransformacaoPes.deMundo, keeping a one-entry memo.
 * All state is static and is cleared on logout.
 */
package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.TransformacaoPes;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtils;

/** Maos, olhos e cubos do corpo em coordenadas de mundo, captados durante a cutscene. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoAncoras {

    /** Idade maxima, em quadros, de uma captura ainda considerada valida. */
    static final int MAX_IDADE = 2;

    /**
     * Oriented box in world space: c is the absolute center, x, y and z are half-extent vectors
     * already rotated and scaled, and p is the part tag, such as "cabeca", "braco", "cabelo" or
     * "outro".
     */
    private record CuboMundo(double[] c, double[] x, double[] y, double[] z, String p) {}

    /**
     * quadro is the frame counter when the snapshot was taken and is used for age checks. Any
     * point and corpo may be null, but capturar never stores a snapshot with all four null.
     */
    private record Captura(Vec3 maoD, Vec3 maoE, Vec3 olhos, Vec3 origem, long quadro, List<CuboMundo> corpo) {}

    /**
     * Keyed by entity id; each accepted capturar replaces the previous entry for that id.
     */
    private static final Map<Integer, Captura> CAPTURAS = new HashMap<>();

    /**
     * Age is quadro minus the snapshot's quadro. Example: a snapshot taken at 100 and read at 102
     * has age 2 and is still valid; read at 103, it is rejected.
     */
    private static long quadro;

    @SubscribeEvent
    public static void comecoDoQuadro(TickEvent.RenderTickEvent e) {
        // Counting only the START phase makes each render tick add exactly one.
        if (e.phase == TickEvent.Phase.START) quadro++;
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clearing here means no snapshot or half-built template from the previous connection is
        // read after reconnecting.
        CAPTURAS.clear();
        corpoAtual = null;
    }

    /** So entidades com sessao de cutscene captam ancoras. */
    public static boolean quer(Entity e) {
        return TransformacaoClient.sessao(e) != null;
    }

    /** Ponto dos olhos em mundo, deslocado sob o osso dado. */
    public static Vec3 olhos(Matrix4f entrada, PoseStack pose, GeoBone osso, Vec3 origem) {
        // Works on a fresh stack, so the caller's pose is left unchanged.
        PoseStack q = new PoseStack();
        q.m_85850_().m_252922_().set(pose.m_85850_().m_252922_());
        // Applies the bone's translation, pivot, rotation and scale in this order, then maps the
        // fixed local point (0, 0.28125, -0.25) through entrada times that matrix.
        RenderUtils.translateMatrixToBone(q, osso);
        RenderUtils.translateToPivotPoint(q, osso);
        RenderUtils.rotateMatrixAroundBone(q, osso);
        RenderUtils.scaleMatrixForBone(q, osso);
        // entrada is copied before mul so the caller's matrix is not modified. w = 1 lets the
        // translation apply, and the result is added to origem.
        Vector4f p = new Matrix4f(entrada).mul(q.m_85850_().m_252922_()).transform(new Vector4f(0f, 0.28125f, -0.25f, 1f));
        return origem.m_82520_(p.x, p.y, p.z);
    }

    // molde do corpo captado no quadro corrente; so vale arrematado por capturar() do mesmo corpo
    private static Entity corpoEntidade;
    /**
     * A copy, so later changes to the caller's matrix do not move boxes added afterwards.
     */
    private static Matrix4f corpoEntrada;
    private static Vec3 corpoOrigem;
    private static List<CuboMundo> corpoAtual;

    /**
     * Any null argument, or an entity without a session, sets corpoAtual to null. Every later
     * cuboDoOsso and cuboDoCabelo call then does nothing until the next successful corpoComecar.
     */
    public static void corpoComecar(Entity e, Matrix4f entrada, Vec3 origem) {
        if (e == null || entrada == null || origem == null || !quer(e)) {
            corpoAtual = null;
            corpoEntidade = null;
            return;
        }
        corpoEntidade = e;
        corpoEntrada = new Matrix4f(entrada);
        corpoOrigem = origem;
        corpoAtual = new ArrayList<>();
    }

    /**
     * Bone name to part tag; a limb and its layer bone share one tag. cuboDoOsso tags names
     * missing from this map as "outro".
     */
    private static final Map<String, String> PARTE_OSSO = Map.ofEntries(
            Map.entry("head", "cabeca"), Map.entry("hat_layer", "cabeca"),
            Map.entry("body", "tronco"), Map.entry("body_layer", "tronco"),
            Map.entry("right_arm", "braco"), Map.entry("left_arm", "braco"),
            Map.entry("right_arm_layer", "braco"), Map.entry("left_arm_layer", "braco"),
            Map.entry("right_leg", "perna"), Map.entry("left_leg", "perna"),
            Map.entry("right_leg_layer", "perna"), Map.entry("left_leg_layer", "perna"));

    /**
     * Grava a caixa de cada cubo de um osso ({@code pivot -> rotate -> away from pivot} sobre a pose dada).
     * Ossos conhecidos so contam na passada principal.
     */
    public static void cuboDoOsso(PoseStack pose, GeoBone bone, boolean principal) {
        if (corpoAtual == null || bone == null || bone.getCubes().isEmpty()) return;
        String parte = PARTE_OSSO.get(bone.getName());
        // Unknown bones are recorded in any pass, while mapped body parts are recorded only when
        // principal is true.
        if (parte == null) {
            parte = "outro";
        } else if (!principal) {
            return;
        }
        for (GeoCube cubo : bone.getCubes()) {
            // Axis-aligned bounds of every vertex of every quad of the cube, in the cube's local
            // space, starting from +inf and -inf.
            float x0 = Float.POSITIVE_INFINITY, y0 = x0, z0 = x0;
            float x1 = Float.NEGATIVE_INFINITY, y1 = x1, z1 = x1;
            for (GeoQuad quad : cubo.quads()) {
                if (quad == null) continue;
                for (GeoVertex v : quad.vertices()) {
                    Vector3f p = v.position();
                    x0 = Math.min(x0, p.x()); y0 = Math.min(y0, p.y()); z0 = Math.min(z0, p.z());
                    x1 = Math.max(x1, p.x()); y1 = Math.max(y1, p.y()); z1 = Math.max(z1, p.z());
                }
            }
            // With no vertices, x1 stays -inf and x0 +inf, so the cube is skipped. The negated
            // test also skips a NaN bound.
            if (!(x1 >= x0)) continue;
            // PILHA is shared static scratch, so this method is not re-entrant. Its top matrix is
            // overwritten from pose and its other matrix is reset, so nothing carries over from
            // the previous cube.
            PoseStack q = PILHA;
            q.m_85850_().m_252922_().set(pose.m_85850_().m_252922_());
            q.m_85850_().m_252943_().identity();
            // Rotates the cube about its own pivot, on top of the bone pose.
            RenderUtils.translateToPivotPoint(q, cubo);
            RenderUtils.rotateMatrixAroundCube(q, cubo);
            RenderUtils.translateAwayFromPivotPoint(q, cubo);
            // Midpoint and half-size per axis. Example: x from -2 to 4 gives center 1 and
            // half-extent 3.
            adicionar(q.m_85850_().m_252922_(), (x0 + x1) / 2d, (y0 + y1) / 2d, (z0 + z1) / 2d,
                    (x1 - x0) / 2d, (y1 - y0) / 2d, (z1 - z0) / 2d, parte);
        }
    }

    /** Caixa do cabelo: {@code pose} e a pose na base da caixa; o overlap estende-a para baixo. */
    public static void cuboDoCabelo(Matrix4f pose, float w, float h, float d, float overlap) {
        if (corpoAtual == null || pose == null) return;
        // The box spans y from -overlap to h. Example: h = 8 and overlap = 2 give center 3 and
        // half-height 5, so y runs from -3 to 8... that is, from -2 to 8.
        adicionar(pose, 0, (h - overlap) / 2d, 0, w / 2d, (h + overlap) / 2d, d / 2d, "cabelo");
    }

    // objetos reutilizados para nao alocar por cubo
    private static final PoseStack PILHA = new PoseStack();
    /**
     * Scratch objects used by adicionar. Because they are static, calls that add boxes must not
     * interleave.
     */
    private static final Matrix4f M_FOTO = new Matrix4f();
    private static final Vector4f V_C = new Vector4f();
    private static final Vector4f V_X = new Vector4f();
    private static final Vector4f V_Y = new Vector4f();
    private static final Vector4f V_Z = new Vector4f();

    /**
     * Cap on the arm boxes bracos writes; each box takes 12 floats of out.
     */
    public static final int MAX_BRACOS = 4;

    // memo das ancoras convertidas, chaveado pela captura e pelo yaw
    private static MemoAncoras memoAncoras;

    /**
     * A hit needs the same Captura instance, compared by reference, and a bit-identical yaw.
     */
    private record MemoAncoras(Captura c, float yaw, TransformacaoCenas.Ancoras a) {}

    private static void adicionar(Matrix4f pose, double cx, double cy, double cz,
                                  double hx, double hy, double hz, String parte) {
        // Once MAX_CUBOS boxes are stored, further boxes for this body are dropped without notice.
        if (corpoAtual.size() >= TransformacaoAncoras.MAX_CUBOS) return; // limite de cubos por corpo
        // M_FOTO is reset from corpoEntrada each call, so the product covers only this box's pose.
        Matrix4f m = M_FOTO.set(corpoEntrada).mul(pose); // entrada * pose
        // The center uses w = 1 and picks up translation. The axes use w = 0, so they are only
        // rotated and scaled and stay relative vectors.
        Vector4f c = m.transform(V_C.set((float) cx, (float) cy, (float) cz, 1f));
        Vector4f ax = m.transform(V_X.set((float) hx, 0, 0, 0));
        Vector4f ay = m.transform(V_Y.set(0, (float) hy, 0, 0));
        Vector4f az = m.transform(V_Z.set(0, 0, (float) hz, 0));
        // Only the center is offset by corpoOrigem; the axis vectors stay relative.
        corpoAtual.add(new CuboMundo(
                new double[]{corpoOrigem.f_82479_ + c.x, corpoOrigem.f_82480_ + c.y, corpoOrigem.f_82481_ + c.z},
                new double[]{ax.x, ax.y, ax.z}, new double[]{ay.x, ay.y, ay.z}, new double[]{az.x, az.y, az.z},
                parte));
    }

    static final int MAX_CUBOS = 600;

    public static void capturar(Entity e, Vec3 maoE, Vec3 maoD, Vec3 olhos, Vec3 origem) {
        // The template is used only if it was opened for this same entity object. It is always
        // cleared, even when the snapshot is then rejected, so it cannot spill into another
        // entity's capture.
        List<CuboMundo> corpo = corpoEntidade == e ? corpoAtual : null; // so o molde do mesmo corpo
        corpoAtual = null;
        corpoEntidade = null;
        // An empty list is stored as null, so readers only need a null check.
        if (corpo != null && corpo.isEmpty()) corpo = null;
        // With nothing to anchor, the method returns early and the previous snapshot for this id
        // is kept.
        if (e == null || origem == null || (maoD == null && maoE == null && olhos == null && corpo == null)) return;
        if (TransformacaoClient.sessao(e) == null) return;
        // The record takes maoD before maoE, while the parameters list maoE first.
        CAPTURAS.put(e.m_19879_(), new Captura(maoD, maoE, olhos, origem, quadro, corpo));
    }

    /** Descarta a captura de uma entidade. */
    static void esquecer(int entidade) {
        CAPTURAS.remove(entidade);
    }

    /** Olhos e eixos do menor cubo da cabeca, relativos a (ox, oy, oz); falso sem captura recente. */
    public static boolean olhosDaLuz(Entity e, double ox, double oy, double oz, float[] out) {
        // out layout: indices 0 to 2 hold the eye point relative to (ox, oy, oz), 3 to 5 the x
        // axis, 6 to 8 the y axis, and 9 to 11 the negated z axis.
        if (e == null || CAPTURAS.isEmpty() || out == null || out.length < 12) return false;
        Captura c = CAPTURAS.get(e.m_19879_());
        if (c == null || c.olhos() == null || c.corpo() == null
                || quadro - c.quadro() > MAX_IDADE) return false;
        CuboMundo cab = null;
        double menor = Double.MAX_VALUE;
        // Picks the head box with the smallest product of axis lengths, which is proportional to
        // volume; on a tie, the first box is kept.
        for (CuboMundo q : c.corpo()) {
            if (!"cabeca".equals(q.p())) continue;
            double v = norma(q.x()) * norma(q.y()) * norma(q.z());
            if (v < menor) { menor = v; cab = q; }
        }
        if (cab == null) return false;
        out[0] = (float) (c.olhos().f_82479_ - ox);
        out[1] = (float) (c.olhos().f_82480_ - oy);
        out[2] = (float) (c.olhos().f_82481_ - oz);
        for (int k = 0; k < 3; k++) {
            out[3 + k] = (float) cab.x()[k];
            out[6 + k] = (float) cab.y()[k];
            out[9 + k] = (float) -cab.z()[k]; // eixo Z invertido
        }
        return true;
    }

    private static double norma(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /** Olhos da entidade em mundo, se a captura for recente. */
    public static Vec3 olhosMundo(Entity e) {
        if (e == null || CAPTURAS.isEmpty()) return null;
        Captura c = CAPTURAS.get(e.m_19879_());
        // A missing or stale snapshot gives null; a fresh snapshot may still return a null olhos.
        return c != null && quadro - c.quadro() <= MAX_IDADE ? c.olhos() : null;
    }

    /** Escreve ate {@link #MAX_BRACOS} cubos de braco (centro relativo e eixos) em {@code out}; devolve quantos. */
    public static int bracos(Entity e, double ox, double oy, double oz, float[] out) {
        if (e == null || CAPTURAS.isEmpty() || out == null) return 0;
        Captura c = CAPTURAS.get(e.m_19879_());
        if (c == null || c.corpo() == null || quadro - c.quadro() > MAX_IDADE) return 0;
        int n = 0;
        for (CuboMundo q : c.corpo()) {
            // Stops at MAX_BRACOS boxes or when out has no room for another 12 floats. Example:
            // out of length 30 holds two boxes, 24 floats.
            if (n >= MAX_BRACOS || out.length < (n + 1) * 12) break;
            if (!"braco".equals(q.p())) continue;
            // Each box takes 12 floats: the center relative to (ox, oy, oz), then the x, y and z
            // axes.
            int o = n * 12;
            out[o] = (float) (q.c()[0] - ox);
            out[o + 1] = (float) (q.c()[1] - oy);
            out[o + 2] = (float) (q.c()[2] - oz);
            for (int k = 0; k < 3; k++) {
                out[o + 3 + k] = (float) q.x()[k];
                out[o + 6 + k] = (float) q.y()[k];
                out[o + 9 + k] = (float) q.z()[k];
            }
            n++;
        }
        return n;
    }

    static TransformacaoCenas.Ancoras ancoras(TransformacaoClient.Sessao s) {
        if (CAPTURAS.isEmpty()) return null;
        Captura c = CAPTURAS.get(s.entidade);
        // captura velha so vale se a sessao estiver oculta
        if (c == null || (quadro - c.quadro() > MAX_IDADE && !s.oculto)) return null;
        MemoAncoras mm = memoAncoras;
        // A memo hit skips all conversions; a new snapshot or a changed yaw recomputes.
        if (mm != null && mm.c() == c && Float.floatToRawIntBits(mm.yaw()) == Float.floatToRawIntBits(s.yaw))
            return mm.a();
        double[] o = new double[]{c.origem().f_82479_, c.origem().f_82480_, c.origem().f_82481_}; // origem capturada
        List<TransformacaoCenas.CuboCorpo> corpo = null;
        if (c.corpo() != null) {
            corpo = new ArrayList<>(c.corpo().size());
            for (CuboMundo q : c.corpo()) {
                // Centers are converted relative to the captured origin and the session yaw. Axes
                // are converted by eixo as the converted tip minus the converted center.
                double[] cp = TransformacaoPes.deMundo(o, s.yaw, q.c());
                corpo.add(new TransformacaoCenas.CuboCorpo(cp, eixo(o, s.yaw, q.c(), q.x(), cp),
                        eixo(o, s.yaw, q.c(), q.y(), cp), eixo(o, s.yaw, q.c(), q.z(), cp), q.p()));
            }
        }
        TransformacaoCenas.Ancoras a = new TransformacaoCenas.Ancoras(
                pes(c.maoD(), o, s.yaw), pes(c.maoE(), o, s.yaw), pes(c.olhos(), o, s.yaw), corpo);
        // Replaces the single memo entry, so alternating between two entities recomputes each
        // time.
        memoAncoras = new MemoAncoras(c, s.yaw, a);
        return a;
    }

    /**
     * A missing point stays null in the anchors.
     */
    private static double[] pes(Vec3 p, double[] origem, float yaw) {
        return p == null ? null : TransformacaoPes.deMundo(origem, yaw, new double[]{p.f_82479_, p.f_82480_, p.f_82481_});
    }

    /**
     * Converting c + v and subtracting cp cancels any offset deMundo applies, leaving only the
     * axis direction and length in the converted frame.
     */
    private static double[] eixo(double[] origem, float yaw, double[] c, double[] v, double[] cp) {
        double[] p = TransformacaoPes.deMundo(origem, yaw, new double[]{c[0] + v[0], c[1] + v[1], c[2] + v[2]});
        return new double[]{p[0] - cp[0], p[1] - cp[1], p[2] - cp[2]}; // vetor relativo ao centro convertido
    }
}
