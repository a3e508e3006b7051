/*
 * Works out world positions of named body points (head, eyes, chest, hands, feet, tail tip and
 * more) for rendered entities, and keeps the bone matrices it sees along the way. A caller first
 * asks for capture with querer and moves the shared frame counter with novoQuadro. During a
 * render, comecar arms the entity's Captura, osso is fed each bone's parent matrix, and terminar
 * publishes the finished set. Readers use ponto and osso(Entity, String), which only trust data
 * from the current or previous frame. When no fresh data exists, ponto falls back to a position
 * estimated from height and yaw.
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
     * Offsets are in model pixels on the named bone; osso divides them by 16 before mapping to the
     * world, so "topo" sits 8.6/16 = 0.5375 above the head bone origin.
     */
    private record Def(String osso, float x, float y, float z) {}

    private static final Map<String, Def> DEFS = Map.of(
            "cabeca", new Def("head", 0f, 4f, 0f),
            "topo", new Def("head", 0f, 8.6f, 0f),
            "olhos", new Def("head", 0f, 3.8f, -4.3f),
            "peito", new Def("body", 0f, -5f, -2.3f),
            "costas", new Def("body", 0f, -5f, 2.3f),
            "centro", new Def("body", 0f, -9f, 0f),
            "mao_d", new Def("right_arm", 1f, -10f, 0f),
            "mao_e", new Def("left_arm", -1f, -10f, 0f),
            "pe_d", new Def("right_leg", 0f, -12f, 0f),
            "pe_e", new Def("left_leg", 0f, -12f, 0f));

    /**
     * Only these bones have their matrix stored; "champions_qol_face" has no Def entry, so it adds
     * a matrix but no point.
     */
    public static final Set<String> OSSOS = Set.of(
            "head", "body", "right_arm", "left_arm", "right_leg", "left_leg", "champions_qol_face");

    /**
     * Per-entity state: pontos and ossos fill up while armed, and prontos and ossosProntos hold
     * the last finished result for readers. The -10 starting frames keep a new Captura stale,
     * because -10 is below quadro - 1 while quadro is 0.
     */
    private static final class Captura {
        long quadro = -10;
        long quadroOssos = -10;
        long querAte = -10;
        boolean armado;
        Matrix4f inv;
        Vec3 origem;
        int caudaIdx = -1;
        final Map<String, Vec3> pontos = new HashMap<>();
        final Map<String, Vec3> prontos = new HashMap<>();
        final Map<String, Matrix4f> ossos = new HashMap<>();
        final Map<String, Matrix4f> ossosProntos = new HashMap<>();
    }

    private static final Map<Integer, Captura> CAP = new HashMap<>();
    private static long quadro;

    private LinhagemAncoras() {
    }

    /**
     * "mao" is an alias for the right hand. A recorded point wins, and aproximado is used only
     * when gravado finds nothing fresh for that name.
     */
    public static Vec3 ponto(Entity e, String nome, float parcial) {
        if (e == null) {
            return Vec3.f_82478_;
        }
        String n = "mao".equals(nome) ? "mao_d" : nome;
        Vec3 v = gravado(e.m_19879_(), n);
        return v != null ? v : aproximado(e, n, parcial);
    }

    public static Matrix4f osso(Entity e, String osso) {
        Captura c = e == null ? null : CAP.get(e.m_19879_());
        // Fresh means stamped in this frame or the last one: data from frame 10 is served in
        // frames 10 and 11 and gives null from frame 12.
        return c != null && c.quadroOssos >= quadro - 1 ? c.ossosProntos.get(osso) : null;
    }

    public static boolean capturado(Entity e) {
        Captura c = e == null ? null : CAP.get(e.m_19879_());
        return c != null && c.quadroOssos >= quadro - 1;
    }

    /**
     * Estimate from the base point b, height h and body yaw: fx/fz point forward, dx/dz point
     * sideways, and k scales distances to a 1.8-tall body. At yaw 0 with h = 1.8, fx = 0 and fz =
     * 1, so "olhos" is b + (0, 1.566, 0.27), and dx = -1, so "mao_d" is b + (-0.37, 0.72, 0).
     * Unknown names, "pes" included, return b.
     */
    static Vec3 aproximado(Entity e, String n, float pt) {
        Vec3 b = e.m_20318_(pt);
        double h = e.m_20206_();
        float yaw = e instanceof LivingEntity l ? Mth.m_14189_(pt, l.f_20884_, l.f_20883_) : e.m_5675_(pt);
        double r = yaw * (float) (Math.PI / 180.0);
        double fx = -Math.sin(r);
        double fz = Math.cos(r);
        double dx = -Math.cos(r);
        double dz = -Math.sin(r);
        double k = h / 1.8;
        return switch (n) {
            case "cabeca" -> b.m_82520_(0, h * 0.85, 0);
            case "topo" -> b.m_82520_(0, h, 0);
            case "olhos" -> b.m_82520_(fx * 0.27 * k, h * 0.87, fz * 0.27 * k);
            case "peito" -> b.m_82520_(fx * 0.15 * k, h * 0.68, fz * 0.15 * k);
            case "costas" -> b.m_82520_(-fx * 0.15 * k, h * 0.68, -fz * 0.15 * k);
            case "centro" -> b.m_82520_(0, h * 0.45, 0);
            case "mao_d" -> b.m_82520_(dx * 0.37 * k, h * 0.4, dz * 0.37 * k);
            case "mao_e" -> b.m_82520_(-dx * 0.37 * k, h * 0.4, -dz * 0.37 * k);
            case "cauda" -> b.m_82520_(-fx * 0.25 * k, h * 0.4, -fz * 0.25 * k);
            default -> b;
        };
    }

    /**
     * Taking the max means repeated requests can extend the capture window but never shorten it.
     */
    public static void querer(int id, int quadros) {
        Captura c = CAP.computeIfAbsent(id, k -> new Captura());
        c.querAte = Math.max(c.querAte, quadro + quadros);
    }

    public static boolean quer(int id) {
        Captura c = CAP.get(id);
        return c != null && c.querAte >= quadro;
    }

    public static void novoQuadro() {
        quadro++;
    }

    public static long quadro() {
        return quadro;
    }

    /**
     * Does nothing unless a request from querer still covers this frame. The inverted entry matrix
     * and base position let mundo turn bone matrices into world points, and clearing here drops
     * points from an earlier frame.
     */
    public static void comecar(Entity e, Matrix4f entrada, float pt) {
        if (e == null || entrada == null) {
            return;
        }
        Captura c = CAP.get(e.m_19879_());
        if (c == null || c.querAte < quadro) {
            return;
        }
        c.armado = true;
        c.inv = new Matrix4f(entrada).invert();
        c.origem = e.m_20318_(pt);
        c.pontos.clear();
        c.ossos.clear();
        c.caudaIdx = -1;
    }

    /**
     * Rebuilds the bone's own matrix from its parent with GeckoLib's translate, pivot, rotate and
     * scale steps, applied in that order. Bones that are neither anchor bones nor tail bones are
     * skipped before any matrix work.
     */
    public static void osso(Entity actor, GeoBone bone, Matrix4f pai) {
        if (actor == null || bone == null || pai == null) {
            return;
        }
        Captura c = CAP.get(actor.m_19879_());
        if (c == null || !c.armado) {
            return;
        }
        String nome = bone.getName();
        int cauda = indiceCauda(nome);
        boolean ancora = OSSOS.contains(nome);
        if (!ancora && cauda < 0) {
            return;
        }
        PoseStack q = new PoseStack();
        q.m_85850_().m_252922_().set(pai);
        RenderUtils.translateMatrixToBone(q, bone);
        RenderUtils.translateToPivotPoint(q, bone);
        RenderUtils.rotateMatrixAroundBone(q, bone);
        RenderUtils.scaleMatrixForBone(q, bone);
        Matrix4f m = q.m_85850_().m_252922_();
        if (ancora) {
            // Stored as a copy so the map holds its own matrix rather than the PoseStack's.
            c.ossos.put(nome, new Matrix4f(m));
            for (Map.Entry<String, Def> d : DEFS.entrySet()) {
                if (d.getValue().osso().equals(nome)) {
                    c.pontos.put(d.getKey(), mundo(c, m,
                            d.getValue().x() / 16f, d.getValue().y() / 16f, d.getValue().z() / 16f));
                }
            }
        }
        // Only a tail bone with a higher index than any seen so far this frame, and with at least
        // one cube, moves "cauda". So with tail2 and tail3 both present, the tail3 tip wins
        // whatever the visit order.
        if (cauda > c.caudaIdx && !bone.getCubes().isEmpty()) {
            c.caudaIdx = cauda;
            float[] p = ponta(bone);
            c.pontos.put("cauda", mundo(c, m, p[0], p[1], p[2]));
        }
    }

    /**
     * Copying the whole buffer at once means readers never see a capture that is only half done.
     * "pes" is the midpoint of both feet and is only set when both were captured.
     */
    public static void terminar(Entity e) {
        if (e == null) {
            return;
        }
        Captura c = CAP.get(e.m_19879_());
        if (c == null || !c.armado) {
            return;
        }
        c.armado = false;
        Vec3 a = c.pontos.get("pe_d");
        Vec3 b = c.pontos.get("pe_e");
        if (a != null && b != null) {
            c.pontos.put("pes", a.m_82549_(b).m_82490_(0.5));
        }
        c.prontos.clear();
        c.prontos.putAll(c.pontos);
        c.ossosProntos.clear();
        c.ossosProntos.putAll(c.ossos);
        c.quadro = quadro;
        c.quadroOssos = quadro;
    }

    /**
     * Writes a point directly, with no render pass. The first write in a new frame clears the old
     * points, and later writes in the same frame add to them. The bone matrix stamp is left as it
     * was.
     */
    public static void gravar(int id, String nome, Vec3 p) {
        Captura c = CAP.computeIfAbsent(id, k -> new Captura());
        if (c.quadro != quadro) {
            c.prontos.clear();
        }
        c.prontos.put(nome, p);
        c.quadro = quadro;
    }

    public static Vec3 gravado(int id, String nome) {
        Captura c = CAP.get(id);
        return c != null && c.quadro >= quadro - 1 ? c.prontos.get(nome) : null;
    }

    public static void esquecer(int id) {
        CAP.remove(id);
    }

    public static void limpar() {
        CAP.clear();
    }

    /**
     * Bone space goes through the inverse entry matrix into space relative to the entity, and is
     * then offset by the base position saved in comecar.
     */
    private static Vec3 mundo(Captura c, Matrix4f m, float x, float y, float z) {
        Vector4f p = new Matrix4f(c.inv).mul(m).transform(new Vector4f(x, y, z, 1));
        return c.origem.m_82520_(p.x, p.y, p.z);
    }

    /**
     * "cola" counts as index 1, "tail3" gives 3, and "tail" (too short) or "tailx" (not a number)
     * give -1.
     */
    static int indiceCauda(String nome) {
        if ("cola".equals(nome)) {
            return 1;
        }
        if (nome.length() >= 5 && nome.startsWith("tail")) {
            try {
                return Integer.parseInt(nome.substring(4));
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return -1;
    }

    // Vertex of the first cube farthest from the bone pivot, relative to that pivot.
    private static float[] ponta(GeoBone bone) {
        float px = bone.getPivotX() / 16f, py = bone.getPivotY() / 16f, pz = bone.getPivotZ() / 16f;
        // Starting at -1 makes the first vertex win, since any squared distance is at least 0;
        // null quads are skipped.
        float best = -1;
        float[] o = new float[3];
        GeoCube cubo = bone.getCubes().get(0);
        for (GeoQuad quad : cubo.quads()) {
            if (quad == null) {
                continue;
            }
            for (GeoVertex v : quad.vertices()) {
                float x = v.position().x() - px, y = v.position().y() - py, z = v.position().z() - pz;
                float d = x * x + y * y + z * z;
                if (d > best) {
                    best = d;
                    o[0] = x;
                    o[1] = y;
                    o[2] = z;
                }
            }
        }
        return o;
    }
}
