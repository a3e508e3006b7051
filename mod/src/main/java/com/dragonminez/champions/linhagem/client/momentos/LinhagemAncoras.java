/*
 * Tracks points and bone matrices on an entity's rendered model in world space, such as head,
 * hands, feet and tail. A caller asks for capture with querer. A render pass then calls comecar,
 * osso for each bone, and terminar, which publishes that pass into the ready maps read by ponto,
 * osso and ossoNoMundo. Data counts as fresh for the current or previous value of a frame counter
 * that novoQuadro advances. ponto falls back to an estimate from height and yaw when nothing fresh
 * exists. All state is static and keyed by entity id, and is dropped by esquecer or limpar.
 */
package com.dragonminez.champions.linhagem.client.momentos;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtils;

public final class LinhagemAncoras {

    /**
     * Anchor offset from a bone, in model units; it is divided by 16 when converted.
     */
    private record Def(String osso, float x, float y, float z) {}

    /**
     * "pes" and "cauda" are not listed here: terminar derives "pes" from both feet, and osso
     * derives "cauda" from tail bones.
     */
    private static final Map<String, Def> DEFS = Map.of(
            "cabeca", new Def("head", 0f, 4f, 0f),
            "topo",   new Def("head", 0f, 8.6f, 0f),
            "olhos",  new Def("head", 0f, 3.8f, -4.3f),
            "peito",  new Def("body", 0f, -5f, -2.3f),
            "costas", new Def("body", 0f, -5f, 2.3f),
            "centro", new Def("body", 0f, -9f, 0f),
            "mao_d",  new Def("right_arm", 1f, -10f, 0f),
            "mao_e",  new Def("left_arm", -1f, -10f, 0f),
            "pe_d",   new Def("right_leg", 0f, -12f, 0f),
            "pe_e",   new Def("left_leg", 0f, -12f, 0f));

    /**
     * Only bones named here get their matrices stored; tail bones are processed only for the tail
     * point.
     */
    public static final Set<String> OSSOS = Set.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg", "champions_qol_face", "waist");

    /**
     * Per-entity state. inv, origem, pontos and ossos are filled during a pass while armado is
     * true. The Pronta/prontos fields hold the last finished pass, which is what readers see.
     * Frame fields start at -10 so a new entry is never fresh.
     */
    private static final class Captura {
        long quadro = -10L;

        long quadroOssos = -10L;

        long querAte = -10L;

        boolean armado;
        Matrix4f inv;
        Vec3 origem;
        Matrix4f invPronta;
        Vec3 origemPronta;
        /**
         * Highest tail index used so far in this pass; comecar resets it to -1.
         */
        int caudaIdx = -1;
        final Map<String, Vec3> pontos = new HashMap<>();

        final Map<String, Vec3> prontos = new HashMap<>();

        final Map<String, Matrix4f> ossos = new HashMap<>();
        final Map<String, Matrix4f> ossosProntos = new HashMap<>();
    }

    private static final Map<Integer, Captura> CAP = new HashMap<>();
    private static long quadro;

    private LinhagemAncoras() {}

    public static Vec3 ponto(Entity e, String nome, float pt) {
        if (e == null) {
            return Vec3.f_82478_;
        }
        // "mao" is an alias for the right hand.
        String chave = "mao".equals(nome) ? "mao_d" : nome;

        Vec3 p = gravado(e.m_19879_(), chave);
        return p != null ? p : aproximado(e, chave, pt);
    }

    public static Matrix4f osso(Entity e, String nome) {
        Captura c = e == null ? null : CAP.get(e.m_19879_());
        // Fresh means captured in this frame or the previous one, so a reader running before this
        // frame's capture still gets the last pass.
        return c != null && c.quadroOssos >= quadro - 1 ? c.ossosProntos.get(nome) : null;
    }

    public static Vec3 ossoNoMundo(Entity e, String nome, Matrix4f out) {
        Captura c = e == null ? null : CAP.get(e.m_19879_());
        // Stricter than osso: only a capture from the current frame qualifies.
        if (c == null || c.quadroOssos != quadro || c.invPronta == null || c.origemPronta == null || out == null) {
            return null;
        }
        Matrix4f m = c.ossosProntos.get(nome);
        if (m == null) return null;
        // out becomes the entry inverse times the bone matrix, which is the bone's pose relative
        // to the returned origin.
        out.set(c.invPronta).mul(m);
        return c.origemPronta;
    }

    public static boolean capturado(Entity e) {
        Captura c = e == null ? null : CAP.get(e.m_19879_());
        return c != null && c.quadroOssos >= quadro - 1;
    }

    static Vec3 aproximado(Entity e, String nome, float pt) {
        Vec3 base = e.m_20318_(pt);
        double h = e.m_20206_();
        float yaw = e instanceof LivingEntity le ? Mth.m_14189_(pt, le.f_20884_, le.f_20883_) : e.m_5675_(pt);
        // Yaw is converted to radians. (cx, cz) points forward and (sx, sz) sideways; at yaw 0
        // forward is (0, 1) and sideways is (-1, 0). s scales offsets by height over 1.8, so a
        // 0.9-tall entity gets half offsets.
        double r = yaw * 0.017453292F;
        double cx = -Math.sin(r);
        double cz = Math.cos(r);
        double sx = -Math.cos(r);
        double sz = -Math.sin(r);
        double s = h / 1.8;
        return switch (nome) {
            case "cabeca" -> base.m_82520_(0, h * 0.85, 0);
            case "topo" -> base.m_82520_(0, h, 0);
            case "olhos" -> base.m_82520_(cx * 0.27 * s, h * 0.87, cz * 0.27 * s);
            case "peito" -> base.m_82520_(cx * 0.15 * s, h * 0.68, cz * 0.15 * s);
            case "costas" -> base.m_82520_(-cx * 0.15 * s, h * 0.68, -cz * 0.15 * s);
            case "centro" -> base.m_82520_(0, h * 0.45, 0);
            case "mao_d" -> base.m_82520_(sx * 0.37 * s, h * 0.40, sz * 0.37 * s);
            case "mao_e" -> base.m_82520_(-sx * 0.37 * s, h * 0.40, -sz * 0.37 * s);
            case "cauda" -> base.m_82520_(-cx * 0.25 * s, h * 0.40, -cz * 0.25 * s);
            // Names without a case, "pes" among them, fall back to the base position.
            default -> base;
        };
    }

    public static void querer(int entityId, int quadros) {
        Captura c = CAP.computeIfAbsent(entityId, i -> new Captura());
        // The request only ever extends. At frame 100, querer(id, 5) then querer(id, 2) leaves
        // querAte at 105.
        c.querAte = Math.max(c.querAte, quadro + quadros);
    }

    public static boolean quer(int entityId) {
        Captura c = CAP.get(entityId);
        return c != null && c.querAte >= quadro;
    }

    public static void novoQuadro() {
        quadro++;
    }

    public static long quadro() {
        return quadro;
    }

    public static void comecar(Entity ator, Matrix4f brasoEntrada, float pt) {
        if (ator == null || brasoEntrada == null) return;
        Captura c = CAP.get(ator.m_19879_());
        // Entities with no pending request are not armed, so osso and terminar ignore them.
        if (c == null || c.querAte < quadro) return;
        c.armado = true;
        // The matrix is copied before inverting so the caller's matrix is left untouched. The
        // inverse turns each bone matrix into an offset from the entry pose.
        c.inv = new Matrix4f(brasoEntrada).invert();
        c.origem = ator.m_20318_(pt);
        c.pontos.clear();
        c.ossos.clear();
        c.caudaIdx = -1;
    }

    public static void osso(Entity ator, GeoBone osso, Matrix4f brasoRot) {
        if (ator == null || osso == null || brasoRot == null) return;
        Captura c = CAP.get(ator.m_19879_());
        if (c == null || !c.armado) return;
        String nome = osso.getName();
        // A tail bone is "cola" (index 1) or "tail" followed by a number.
        int cauda = indiceCauda(nome);
        boolean interessa = OSSOS.contains(nome);
        if (!interessa && cauda < 0) return;
        PoseStack sonda = new PoseStack();

        // The bone transform is rebuilt on a private stack seeded with brasoRot, applying
        // translate, pivot, rotate and scale in that order.
        sonda.m_85850_().m_252922_().set(brasoRot);
        RenderUtils.translateMatrixToBone(sonda, osso);
        RenderUtils.translateToPivotPoint(sonda, osso);
        RenderUtils.rotateMatrixAroundBone(sonda, osso);
        RenderUtils.scaleMatrixForBone(sonda, osso);
        Matrix4f m = sonda.m_85850_().m_252922_();

        if (interessa) {
            c.ossos.put(nome, new Matrix4f(m));
            // Every anchor on this bone is converted; "head", for example, yields cabeca, topo and
            // olhos.
            for (Map.Entry<String, Def> d : DEFS.entrySet()) {
                if (d.getValue().osso().equals(nome)) {
                    c.pontos.put(d.getKey(), mundo(c, m,
                            d.getValue().x() / 16f, d.getValue().y() / 16f, d.getValue().z() / 16f));
                }
            }
        }
        // The > test means the highest-numbered tail bone that has cubes sets "cauda", whatever
        // order the bones arrive in.
        if (cauda > c.caudaIdx && !osso.getCubes().isEmpty()) {
            c.caudaIdx = cauda;
            float[] p = ponta(osso);
            c.pontos.put("cauda", mundo(c, m, p[0], p[1], p[2]));
        }
    }

    public static void terminar(Entity ator) {
        if (ator == null) return;
        Captura c = CAP.get(ator.m_19879_());
        if (c == null || !c.armado) return;
        c.armado = false;
        Vec3 pd = c.pontos.get("pe_d");
        Vec3 pe = c.pontos.get("pe_e");
        // "pes" is the midpoint of both feet and is set only when both were captured.
        if (pd != null && pe != null) c.pontos.put("pes", pd.m_82549_(pe).m_82490_(0.5));

        // The pass is published here by copying, so readers between comecar and terminar keep
        // seeing the previous pass.
        c.prontos.clear();
        c.prontos.putAll(c.pontos);
        c.ossosProntos.clear();
        c.ossosProntos.putAll(c.ossos);
        c.invPronta = c.inv;
        c.origemPronta = c.origem;
        c.quadro = quadro;
        c.quadroOssos = quadro;
    }

    public static void gravar(int entityId, String nome, Vec3 ponto) {
        Captura c = CAP.computeIfAbsent(entityId, i -> new Captura());

        // Writes go straight to prontos. The first write in a new frame drops older points, and
        // later writes in the same frame add to them.
        if (c.quadro != quadro) c.prontos.clear();
        c.prontos.put(nome, ponto);
        c.quadro = quadro;
    }

    public static Vec3 gravado(int entityId, String nome) {
        Captura c = CAP.get(entityId);
        return c != null && c.quadro >= quadro - 1 ? c.prontos.get(nome) : null;
    }

    public static void esquecer(int entityId) {
        CAP.remove(entityId);
    }

    public static void limpar() {
        CAP.clear();
    }

    private static Vec3 mundo(Captura c, Matrix4f m, float x, float y, float z) {
        // The bone-space point goes through the bone matrix, then through the entry inverse, and
        // the result is added to origem. This needs inv and origem from comecar.
        Vector4f v = new Matrix4f(c.inv).mul(m).transform(new Vector4f(x, y, z, 1f));
        return c.origem.m_82520_(v.x, v.y, v.z);
    }

    static int indiceCauda(String nome) {
        if ("cola".equals(nome)) return 1;
        // "tail3" gives 3. "tail" alone is too short, and "tailx" fails to parse, so both give -1.
        if (nome.length() < 5 || !nome.startsWith("tail")) return -1;
        try {
            return Integer.parseInt(nome.substring(4));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    // Vertex of the bone's first cube farthest from its pivot, taken as the tail tip.
    private static float[] ponta(GeoBone osso) {
        float px = osso.getPivotX() / 16f;
        float py = osso.getPivotY() / 16f;
        float pz = osso.getPivotZ() / 16f;
        // Starting at -1 makes the first vertex win even at distance 0. If every quad is null, the
        // result stays (0, 0, 0).
        float melhor = -1f;
        float[] saida = new float[3];
        GeoCube cubo = osso.getCubes().get(0);
        for (GeoQuad q : cubo.quads()) {
            if (q == null) continue;
            for (GeoVertex v : q.vertices()) {
                float x = v.position().x() - px;
                float y = v.position().y() - py;
                float z = v.position().z() - pz;
                float d = x * x + y * y + z * z;
                if (d > melhor) {
                    melhor = d;
                    saida[0] = x;
                    saida[1] = y;
                    saida[2] = z;
                }
            }
        }
        return saida;
    }
}
