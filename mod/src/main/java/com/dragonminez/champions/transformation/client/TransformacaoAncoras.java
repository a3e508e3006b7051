/*
 * Records where each transformed entity's hands, eyes, origin and body cubes sit in the world
 * while it is rendered, and hands them back to the transformation scene. A render pass calls
 * corpoComecar to open a body list, feeds it through cuboDoOsso and cuboDoCabelo, and closes it
 * with capturar, which stores one Captura per entity id. For a duble, the entry goes under its
 * session's entity instead. The frame counter quadro stamps each capture, so readers reject any
 * capture more than MAX_IDADE frames old. olhosDaLuz, olhosMundo and bracos return world data
 * relative to a caller origin; ancoras converts it into session space through
 * TransformacaoPes.deMundo and keeps the last result.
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

/** Cache das ancoras de cabeca, maos e corpo de cada entidade transformada. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoAncoras {

    /** Idade maxima de uma captura, em quadros de render. */
    static final int MAX_IDADE = 2;

    /** Limite de cubos capturados por corpo. */
    static final int MAX_CUBOS = 600;

    /** Cubo do personagem em coordenadas do mundo: centro mais meios-eixos. */
    private record CuboMundo(double[] centro, double[] eixoX, double[] eixoY, double[] eixoZ, String parte) {}

    /**
     * One frame's capture; corpo is null when no cubes were recorded, and any of the hand or eye
     * points may be null.
     */
    private record Captura(Vec3 maoD, Vec3 maoE, Vec3 olhos, Vec3 origem, long quadro, List<CuboMundo> corpo) {}

    /**
     * Keyed by entity id; each capturar replaces the entry, and entries leave only through
     * esquecer or logout.
     */
    private static final Map<Integer, Captura> CAPTURAS = new HashMap<>();

    /** Conta os quadros de render. */
    private static long quadro;

    /** Osso -> parte do corpo. Ossos fora do mapa caem em "outro". */
    private static final Map<String, String> PARTE_OSSO = Map.ofEntries(
            Map.entry("head", "cabeca"),
            Map.entry("hat_layer", "cabeca"),
            Map.entry("body", "tronco"),
            Map.entry("body_layer", "tronco"),
            Map.entry("right_arm", "braco"),
            Map.entry("left_arm", "braco"),
            Map.entry("right_arm_layer", "braco"),
            Map.entry("left_arm_layer", "braco"),
            Map.entry("right_leg", "perna"),
            Map.entry("left_leg", "perna"),
            Map.entry("right_leg_layer", "perna"),
            Map.entry("left_leg_layer", "perna"));

    /** Corpo corrente: aberto em corpoComecar, alimentado pelos cubos e fechado em capturar. */
    private static Entity corpoEntidade;
    /**
     * Private copy of the caller's matrix, so later changes by the caller do not move cubes added
     * afterwards.
     */
    private static Matrix4f corpoEntrada;
    private static Vec3 corpoOrigem;
    private static List<CuboMundo> corpoAtual;

    private TransformacaoAncoras() {
    }

    /**
     * Age is quadro minus the capture's quadro. A capture stamped at frame 10 is still read at
     * frame 12 (age 2) but rejected at frame 13 (age 3 > MAX_IDADE).
     */
    @SubscribeEvent
    public static void comecoDoQuadro(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) {
            quadro++;
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clearing on logout keeps captures keyed by ids from the old world from matching entities
        // in the next one.
        CAPTURAS.clear();
        corpoAtual = null;
    }

    /** So captura entidades com sessao de transformacao propria ou de duble. */
    public static boolean quer(Entity e) {
        return TransformacaoClient.sessao(e) != null || TransformacaoDuble.sessaoDoDuble(e) != null;
    }

    /** Ponto dos olhos no mundo, a partir do osso da cabeca. */
    public static Vec3 olhos(Matrix4f entrada, PoseStack pose, GeoBone osso, Vec3 origem) {
        // Works on a fresh stack so the caller's pose stack is left untouched; the bone steps
        // follow GeckoLib's order of translate, pivot, rotate, scale.
        PoseStack pilha = new PoseStack();
        pilha.m_85850_().m_252922_().set(pose.m_85850_().m_252922_());
        RenderUtils.translateMatrixToBone(pilha, osso);
        RenderUtils.translateToPivotPoint(pilha, osso);
        RenderUtils.rotateMatrixAroundBone(pilha, osso);
        RenderUtils.scaleMatrixForBone(pilha, osso);
        // A fixed offset in head-bone space goes through entrada times the bone pose; the result
        // is added to origem as a world offset.
        Vector4f p = new Matrix4f(entrada).mul(pilha.m_85850_().m_252922_())
                .transform(new Vector4f(0f, 0.28125f, -0.25f, 1f));
        return origem.m_82520_(p.x, p.y, p.z);
    }

    /** Abre a lista de captura do corpo corrente. Sem sessao a lista nao existe. */
    public static void corpoComecar(Entity e, Matrix4f entrada, Vec3 origem) {
        // Any rejected call also drops a body still open, so the cube calls that follow are
        // ignored until the next successful start.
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

    /** Registra cada cubo do osso como centro mais meios-eixos. Ossos mapeados so contam na
     *  passada principal; os demais contam sempre, como "outro". */
    public static void cuboDoOsso(PoseStack pose, GeoBone bone, boolean principal) {
        // Without an open body, every cube call is a no-op.
        if (corpoAtual == null || bone == null || bone.getCubes().isEmpty()) {
            return;
        }
        // A mapped bone reached in a non-principal pass is skipped, so its cubes are not counted
        // twice. Unmapped bones are recorded in every pass.
        String parte = PARTE_OSSO.get(bone.getName());
        if (parte == null) {
            parte = "outro";
        } else if (!principal) {
            return;
        }
        for (GeoCube cubo : bone.getCubes()) {
            // Starts from infinities so the first vertex sets both bounds of the local
            // axis-aligned box.
            float x0 = Float.POSITIVE_INFINITY;
            float y0 = x0;
            float z0 = x0;
            float x1 = Float.NEGATIVE_INFINITY;
            float y1 = x1;
            float z1 = x1;
            for (GeoQuad quad : cubo.quads()) {
                if (quad == null) {
                    continue;
                }
                for (GeoVertex v : quad.vertices()) {
                    Vector3f p = v.position();
                    x0 = Math.min(x0, p.x());
                    y0 = Math.min(y0, p.y());
                    z0 = Math.min(z0, p.z());
                    x1 = Math.max(x1, p.x());
                    y1 = Math.max(y1, p.y());
                    z1 = Math.max(z1, p.z());
                }
            }
            // With no vertices, x1 stays negative infinity and x0 positive infinity, so the test
            // fails. A NaN bound also fails it, and the cube is skipped.
            if (!(x1 >= x0)) {
                continue;
            }
            // Reuses the shared stack and resets its normal matrix, so only the cube's own pivot
            // rotation is added on top of the bone pose.
            PoseStack q = PILHA;
            q.m_85850_().m_252922_().set(pose.m_85850_().m_252922_());
            q.m_85850_().m_252943_().identity();
            RenderUtils.translateToPivotPoint(q, cubo);
            RenderUtils.rotateMatrixAroundCube(q, cubo);
            RenderUtils.translateAwayFromPivotPoint(q, cubo);
            // Passes the box as centre plus half-extents. For example, x from -4 to 4 gives centre
            // 0 and half-width 4.
            adicionar(q.m_85850_().m_252922_(),
                    (x0 + x1) / 2f, (y0 + y1) / 2f, (z0 + z1) / 2f,
                    (x1 - x0) / 2f, (y1 - y0) / 2f, (z1 - z0) / 2f, parte);
        }
    }

    /** Caixa do cabelo, registrada como a parte "cabelo". */
    public static void cuboDoCabelo(Matrix4f pose, float w, float h, float d, float overlap) {
        if (corpoAtual == null || pose == null) {
            return;
        }
        // The centre y of (h-overlap)/2 and half-height of (h+overlap)/2 make the box span y from
        // -overlap up to h.
        adicionar(pose, 0d, (h - overlap) / 2f, 0d,
                w / 2f, (h + overlap) / 2f, d / 2f, "cabelo");
    }

    // Objetos reutilizados na conversao, so usados na thread de render.
    private static final PoseStack PILHA = new PoseStack();
    private static final Matrix4f M_FOTO = new Matrix4f();
    private static final Vector4f V_C = new Vector4f();
    private static final Vector4f V_X = new Vector4f();
    private static final Vector4f V_Y = new Vector4f();
    private static final Vector4f V_Z = new Vector4f();
    private static MemoAncoras memoAncoras;

    private static void adicionar(Matrix4f pose, double cx, double cy, double cz,
                                  double hx, double hy, double hz, String parte) {
        // Past MAX_CUBOS, further cubes for this body are dropped without notice.
        if (corpoAtual.size() >= MAX_CUBOS) {
            return;
        }
        // Combines the entry matrix with the part pose into the reused matrix, so each call
        // overwrites the previous product.
        Matrix4f m = M_FOTO.set(corpoEntrada).mul(pose);
        // The centre uses w=1 and so takes the translation; the axes use w=0 and keep only
        // rotation and scale. Each axis's length is therefore the scaled half-extent.
        Vector4f c = m.transform(V_C.set((float) cx, (float) cy, (float) cz, 1f));
        Vector4f ax = m.transform(V_X.set((float) hx, 0f, 0f, 0f));
        Vector4f ay = m.transform(V_Y.set(0f, (float) hy, 0f, 0f));
        Vector4f az = m.transform(V_Z.set(0f, 0f, (float) hz, 0f));
        // New arrays are needed here because M_FOTO and the V_ vectors are overwritten on the next
        // call.
        corpoAtual.add(new CuboMundo(
                new double[]{corpoOrigem.f_82479_ + c.x, corpoOrigem.f_82480_ + c.y, corpoOrigem.f_82481_ + c.z},
                new double[]{ax.x, ax.y, ax.z},
                new double[]{ay.x, ay.y, ay.z},
                new double[]{az.x, az.y, az.z},
                parte));
    }

    public static void capturar(Entity e, Vec3 maoE, Vec3 maoD, Vec3 olhos, Vec3 origem) {
        // O corpo corrente fecha aqui, capturando ou nao.
        List<CuboMundo> corpo = corpoEntidade == e ? corpoAtual : null;
        corpoAtual = null;
        corpoEntidade = null;
        // An empty body counts as none, so readers that need cubes see null.
        if (corpo != null && corpo.isEmpty()) {
            corpo = null;
        }
        // Stores nothing when there is neither a point nor a body.
        if (e == null || origem == null || (maoD == null && maoE == null && olhos == null && corpo == null)) {
            return;
        }
        // A duble has no session of its own, so its capture is filed under the entity id of the
        // session it belongs to.
        int chave = e.m_19879_();
        if (TransformacaoClient.sessao(e) == null) {
            // Duble: a entidade nao tem sessao propria, a captura vai para a entidade da sessao.
            TransformacaoClient.Sessao s = TransformacaoDuble.sessaoDoDuble(e);
            if (s == null) {
                return;
            }
            chave = s.entidade;
        }
        // Replaces any earlier capture for that key and stamps it with the current frame.
        CAPTURAS.put(chave, new Captura(maoD, maoE, olhos, origem, quadro, corpo));
    }

    static void esquecer(int entidade) {
        CAPTURAS.remove(entidade);
    }

    /** Olhos relativos a (ox, oy, oz) mais os eixos da caixa da cabeca: u=X, v=Y, normal=-Z. */
    public static boolean olhosDaLuz(Entity e, double ox, double oy, double oz, float[] out) {
        // out needs at least 12 floats: the eye point, then the u, v and normal axes.
        if (e == null || CAPTURAS.isEmpty() || out == null || out.length < 12) {
            return false;
        }
        Captura c = CAPTURAS.get(e.m_19879_());
        // The eyes and the body are both required, and the capture must be recent.
        if (c == null || c.olhos() == null || c.corpo() == null || quadro - c.quadro() > MAX_IDADE) {
            return false;
        }
        // Usa o menor cubo da cabeca.
        CuboMundo cab = null;
        // Compares the product of the half-axis lengths, which is proportional to volume. Because
        // the test is strict, the first of equal boxes is kept.
        double menor = Double.MAX_VALUE;
        for (CuboMundo q : c.corpo()) {
            if (!"cabeca".equals(q.parte())) {
                continue;
            }
            double v = norma(q.eixoX()) * norma(q.eixoY()) * norma(q.eixoZ());
            if (v < menor) {
                menor = v;
                cab = q;
            }
        }
        if (cab == null) {
            return false;
        }
        // Writes the eyes relative to the origin; the axes are written as world-space vectors, not
        // offsets.
        out[0] = (float) (c.olhos().f_82479_ - ox);
        out[1] = (float) (c.olhos().f_82480_ - oy);
        out[2] = (float) (c.olhos().f_82481_ - oz);
        for (int k = 0; k < 3; k++) {
            out[3 + k] = (float) cab.eixoX()[k];
            out[6 + k] = (float) cab.eixoY()[k];
            // The normal is the negated Z half-axis, so its length is the box's half-depth.
            out[9 + k] = (float) -cab.eixoZ()[k];
        }
        return true;
    }

    private static double norma(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /** Ponto dos olhos no mundo, ou null sem captura recente. */
    public static Vec3 olhosMundo(Entity e) {
        if (e == null || CAPTURAS.isEmpty()) {
            return null;
        }
        Captura c = CAPTURAS.get(e.m_19879_());
        return c == null || quadro - c.quadro() > MAX_IDADE ? null : c.olhos();
    }

    // Cubos dos bracos: (centro relativo, eixoX, eixoY, eixoZ), cada bloco de 12 em `out`.
    public static final int MAX_BRACOS = 4;

    public static int bracos(Entity e, double ox, double oy, double oz, float[] out) {
        if (e == null || CAPTURAS.isEmpty() || out == null) {
            return 0;
        }
        Captura c = CAPTURAS.get(e.m_19879_());
        if (c == null || c.corpo() == null || quadro - c.quadro() > MAX_IDADE) {
            return 0;
        }
        int n = 0;
        for (CuboMundo q : c.corpo()) {
            // Stops at MAX_BRACOS blocks or once out cannot hold another 12 floats. With an out of
            // length 30, two blocks fit (24) and a third would need 36.
            if (n >= MAX_BRACOS || out.length < (n + 1) * 12) {
                break;
            }
            if (!"braco".equals(q.parte())) {
                continue;
            }
            // Each block holds the centre at o..o+2, then the X, Y and Z half-axes.
            int o = n * 12;
            out[o] = (float) (q.centro()[0] - ox);
            out[o + 1] = (float) (q.centro()[1] - oy);
            out[o + 2] = (float) (q.centro()[2] - oz);
            for (int k = 0; k < 3; k++) {
                out[o + 3 + k] = (float) q.eixoX()[k];
                out[o + 6 + k] = (float) q.eixoY()[k];
                out[o + 9 + k] = (float) q.eixoZ()[k];
            }
            n++;
        }
        return n;
    }

    /**
     * Ancoras relativas a {@code origem} no yaw da sessao.
     */
    static TransformacaoCenas.Ancoras ancoras(TransformacaoClient.Sessao s) {
        if (CAPTURAS.isEmpty()) {
            return null;
        }
        Captura c = CAPTURAS.get(s.entidade);
        // Sessao oculta aceita uma captura antiga.
        if (c == null || (quadro - c.quadro() > MAX_IDADE && !s.oculto)) {
            return null;
        }
        MemoAncoras mm = memoAncoras;
        // A hit needs the same capture object and an identical yaw bit pattern. A new capture or
        // any change of yaw, including 0.0 to -0.0, recomputes.
        if (mm != null && mm.captura() == c && Float.floatToRawIntBits(mm.yaw()) == Float.floatToRawIntBits(s.yaw)) {
            return mm.ancoras();
        }
        // Everything is converted relative to the capture's own origin, not the entity's current
        // position.
        double[] o = {c.origem().f_82479_, c.origem().f_82480_, c.origem().f_82481_};
        // Cada eixo e a diferenca entre a ponta transformada e o centro transformado.
        List<TransformacaoCenas.CuboCorpo> corpo = null;
        if (c.corpo() != null) {
            corpo = new ArrayList<>(c.corpo().size());
            for (CuboMundo q : c.corpo()) {
                double[] cp = TransformacaoPes.deMundo(o, s.yaw, q.centro());
                corpo.add(new TransformacaoCenas.CuboCorpo(cp,
                        eixo(o, s.yaw, q.centro(), q.eixoX(), cp),
                        eixo(o, s.yaw, q.centro(), q.eixoY(), cp),
                        eixo(o, s.yaw, q.centro(), q.eixoZ(), cp),
                        q.parte()));
            }
        }
        // Guarda o resultado para reuso enquanto a captura e o yaw nao mudam.
        TransformacaoCenas.Ancoras anc = new TransformacaoCenas.Ancoras(
                pes(c.maoD(), o, s.yaw), pes(c.maoE(), o, s.yaw), pes(c.olhos(), o, s.yaw), corpo);
        // Only one result is kept, so alternating between two sessions recomputes on every call.
        memoAncoras = new MemoAncoras(c, s.yaw, anc);
        return anc;
    }

    private record MemoAncoras(Captura captura, float yaw, TransformacaoCenas.Ancoras ancoras) {}

    /**
     * A missing point stays null instead of being converted.
     */
    private static double[] pes(Vec3 p, double[] origem, float yaw) {
        return p == null ? null
                : com.dragonminez.champions.transformation.TransformacaoPes.deMundo(
                origem, yaw, new double[]{p.f_82479_, p.f_82480_, p.f_82481_});
    }

    /** Eixo no pes: diferenca do canto transformado menos o centro transformado. */
    private static double[] eixo(double[] origem, float yaw, double[] c, double[] v, double[] cp) {
        // Converts centre plus axis and subtracts the converted centre, so deMundo's translation
        // cancels and only its rotation acts on the axis.
        double[] p = TransformacaoPes.deMundo(origem, yaw, new double[]{c[0] + v[0], c[1] + v[1], c[2] + v[2]});
        return new double[]{p[0] - cp[0], p[1] - cp[1], p[2] - cp[2]};
    }
}
