/*
 * Spawns, moves and draws three kinds of short-lived geometry around living entities: droplets
 * held as Gota objects, shrinking rings held as Anel objects, and per-entity eye trails held as
 * Olhar objects. The spawners golpe, batida, rompante, quebra and fim add to the shared static
 * lists, and each list drops its oldest entry when full. aoTick runs at the end of every client
 * tick: it moves droplets, expires rings, and samples eye positions for entities whose
 * FuriaCliente.Corpo is in the ATIVA phase. After particles are rendered, aoEstagio writes
 * camera-relative triangles into the reused V buffer and hands a copy to desenhar, which draws
 * them with the position-colour shader.
 */
package com.dragonminez.champions.combat.furia.client;

import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registered for the client only, so the tick and render handlers below reach the static lists
 * from the client's main thread.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FuriaRespingos {

    private FuriaRespingos() {}

    /**
     * At 12 fan triangles each, or 16 with a brasa core, 160 droplets need up to 5760 vertices.
     * That is more than V holds, so tri can drop the last ones.
     */
    static final int MAX_GOTAS = 160;

    /**
     * One droplet. Position and velocity are in blocks per tick. px..pz is the previous position,
     * used for frame interpolation. Age and lifetime are counted in ticks by aoTick, tam is the
     * base radius, and semente seeds the outline. brasa adds an inner core, and fio lowers gravity
     * and stretches the droplet further.
     */
    static final class Gota {
        int dono;
        double x, y, z, vx, vy, vz;
        double px, py, pz;
        float idade, vida, tam;
        float semente;
        boolean brasa, fio;
    }

    /**
     * em is the FuriaTraco.agora() value at creation. dur is the span over which aoEstagio draws
     * the ring as u runs from 0 to 1. r0 is the starting radius.
     */
    static final class Anel {
        int dono;
        float em;
        float dur = 9f;
        float r0;
    }

    /**
     * Eye trail of one entity, keyed by entity id. pontos holds up to 8 samples, newest first: two
     * eye positions (indices 0-2 and 3-5) plus an age at index 6. n counts the valid leading rows.
     * yaw and pitch are the last head angles seen, and visto marks that aoTick reached the entity
     * on the current tick.
     */
    static final class Olhar {
        float yaw, pitch;
        boolean visto;
        final double[][] pontos = new double[8][7];
        int n;
    }

    static final List<Gota> GOTAS = new ArrayList<>();
    static final List<Anel> ANEIS = new ArrayList<>();
    static final Map<Integer, Olhar> OLHARES = new HashMap<>();

    /**
     * Throws droplets from the attacker's chest toward the middle of alvo, offset by half the
     * attacker's own height. It falls back to the look direction when alvo is null or the
     * direction is shorter than 0.01. Speeds are 0.12 to 0.22 inside a cone with offset radius
     * 0.75, plus 0.06 upward. Every third droplet, starting with the first, gets a brasa core.
     */
    static void golpe(LivingEntity atk, Vec3 alvo) {
        Vec3 peito = peito(atk);
        Vec3 dir = alvo != null ? alvo.m_82520_(0, atk.m_20206_() * 0.5, 0).m_82546_(peito) : atk.m_20154_();
        if (dir.m_82556_() < 1.0e-4) dir = atk.m_20154_();
        dir = dir.m_82541_();
        // Droplets start 0.30 ahead of the chest along the throw direction.
        Vec3 saida = peito.m_82549_(dir.m_82490_(0.30));

        int n = quantas(6);
        for (int i = 0; i < n; i++) {
            Vec3 v = cone(dir, 0.75, atk.m_217043_().m_188501_(), atk.m_217043_().m_188501_())
                    .m_82490_(0.12 + 0.10 * atk.m_217043_().m_188501_());
            gota(atk.m_19879_(), saida, v.m_82520_(0, 0.06, 0), 0.022f + 0.026f * atk.m_217043_().m_188501_(),
                    11f + 5f * atk.m_217043_().m_188501_(), i % 3 == 0, false);
        }
    }

    /**
     * Adds a ring around e and keeps at most 24 by dropping the oldest. Unless
     * FuriaTraco.poucasParticulas() is set, it then adds one small droplet at each shoulder.
     */
    static void batida(LivingEntity e, FuriaCliente.Corpo c) {
        Anel a = new Anel();
        a.dono = e.m_19879_();
        a.em = FuriaTraco.agora();
        a.r0 = Math.max(0.9f, e.m_20206_() * 0.62f);
        ANEIS.add(a);
        if (ANEIS.size() > 24) ANEIS.remove(0);

        if (FuriaTraco.poucasParticulas()) return;
        Vec3 peito = peito(e);
        float yaw = (float) Math.toRadians(e.m_146908_());
        // (cos yaw, 0, sin yaw) is perpendicular to the horizontal facing (-sin yaw, 0, cos yaw)
        // used in olhos, so it points sideways. s = -1 and 1 place a droplet 0.28 out and 0.18 up
        // on each side, drifting outward at 0.07 and upward at 0.09 to 0.13.
        Vec3 lado = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        for (int s = -1; s <= 1; s += 2) {
            Vec3 ombro = peito.m_82549_(lado.m_82490_(0.28 * s)).m_82520_(0, 0.18, 0);
            Vec3 v = lado.m_82490_(0.07 * s).m_82520_(0, 0.09 + 0.04 * e.m_217043_().m_188501_(), 0);
            gota(e.m_19879_(), ombro, v, 0.018f + 0.012f * e.m_217043_().m_188501_(),
                    9f, false, false);
        }
    }

    /**
     * Radial burst around the chest. Angles are spaced evenly with a jitter of up to 0.6 of the
     * spacing, so with n = 20 droplet i lies between i*18 and i*18+10.8 degrees. The vertical part
     * before normalizing runs from -0.15 to 0.70, so most droplets rise.
     */
    static void rompante(LivingEntity e) {
        Vec3 peito = peito(e);
        int n = quantas(20);
        for (int i = 0; i < n; i++) {
            double a = ((i + e.m_217043_().m_188501_() * 0.6) / n) * Math.PI * 2;
            double up = -0.15 + 0.85 * e.m_217043_().m_188501_();
            Vec3 d = new Vec3(Math.cos(a), up, Math.sin(a)).m_82541_();
            // The spawn point sits 0.30 out horizontally and half the direction's vertical part
            // off the chest, so the burst starts around the body rather than at one point.
            Vec3 p = peito.m_82520_(d.f_82479_ * 0.30, d.f_82480_ * 0.5, d.f_82481_ * 0.30);
            gota(e.m_19879_(), p, d.m_82490_(0.20 + 0.16 * e.m_217043_().m_188501_()),
                    0.035f + 0.045f * e.m_217043_().m_188501_(), 13f + 7f * e.m_217043_().m_188501_(),
                    i % 3 == 0, false);
        }
    }

    /**
     * Scatters droplets in a box of ±0.25 by ±0.2 by ±0.25 around the chest, with a slow drift of
     * up to ±0.03 sideways and 0.02 up.
     */
    static void quebra(LivingEntity e) {
        Vec3 peito = peito(e);
        int n = quantas(6);
        for (int i = 0; i < n; i++) {
            Vec3 p = peito.m_82520_((e.m_217043_().m_188501_() - 0.5) * 0.5, (e.m_217043_().m_188501_() - 0.5) * 0.4,
                    (e.m_217043_().m_188501_() - 0.5) * 0.5);
            gota(e.m_19879_(), p, new Vec3((e.m_217043_().m_188501_() - 0.5) * 0.06, 0.02, (e.m_217043_().m_188501_() - 0.5) * 0.06),
                    0.020f + 0.018f * e.m_217043_().m_188501_(), 12f, false, true);
        }
    }

    /**
     * Releases droplets from a circle of radius 0.30 around the feet, at 25% to 85% of body
     * height. They start with a small downward speed, fall under the weaker fio gravity and last
     * 16 to 24 ticks.
     */
    static void fim(LivingEntity e) {
        Vec3 pe = e.m_20182_();
        int n = quantas(8);
        for (int i = 0; i < n; i++) {
            double a = e.m_217043_().m_188501_() * Math.PI * 2;
            Vec3 p = pe.m_82520_(Math.cos(a) * 0.30,
                    e.m_20206_() * (0.25 + 0.60 * e.m_217043_().m_188501_()), Math.sin(a) * 0.30);
            gota(e.m_19879_(), p, new Vec3(0, -0.01, 0), 0.018f + 0.016f * e.m_217043_().m_188501_(),
                    16f + 8f * e.m_217043_().m_188501_(), false, true);
        }
    }

    /**
     * Scales a base count by 0.5 when FuriaTraco.poucasParticulas() is set and by 0.6 when
     * FuriaTraco.qualidade() is 0. The result is rounded and never below 1: with both factors, 20
     * becomes 6 and 6 becomes round(1.8) = 2.
     */
    private static int quantas(int n) {
        float k = (FuriaTraco.poucasParticulas() ? 0.5f : 1f) * (FuriaTraco.qualidade() == 0 ? 0.6f : 1f);
        return Math.max(1, Math.round(n * k));
    }

    /**
     * Removing index 0 evicts the oldest droplet. The previous position starts equal to the
     * current one, so the first interpolated frame has no jump. semente lies in [0, 97) and feeds
     * the outline wobble in gotaGeo.
     */
    private static void gota(int dono, Vec3 p, Vec3 v, float tam, float vida, boolean brasa, boolean fio) {
        if (GOTAS.size() >= MAX_GOTAS) GOTAS.remove(0);
        Gota g = new Gota();
        g.dono = dono;
        g.x = g.px = p.f_82479_;
        g.y = g.py = p.f_82480_;
        g.z = g.pz = p.f_82481_;
        g.vx = v.f_82479_;
        g.vy = v.f_82480_;
        g.vz = v.f_82481_;
        g.tam = tam;
        g.vida = vida;
        g.semente = (float) Math.random() * 97f;
        g.brasa = brasa;
        g.fio = fio;
        GOTAS.add(g);
    }

    /**
     * Tilts eixo by a random offset in a disc of radius abertura, spanned by two perpendicular
     * vectors, then renormalizes. eixo must be unit length for w to be unit. sqrt(r2) spreads
     * samples evenly over the disc's area; with abertura 0.75 the widest tilt is atan(0.75), about
     * 36.9 degrees.
     */
    private static Vec3 cone(Vec3 eixo, double abertura, float r1, float r2) {
        // The helper axis is world up unless eixo is within about 26 degrees of vertical, where
        // the cross product would be too short; then world x is used.
        Vec3 a = Math.abs(eixo.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = eixo.m_82537_(a).m_82541_();
        Vec3 w = eixo.m_82537_(u);
        double ang = r1 * Math.PI * 2;
        double raio = Math.sqrt(r2) * abertura;
        return eixo.m_82549_(u.m_82490_(Math.cos(ang) * raio)).m_82549_(w.m_82490_(Math.sin(ang) * raio)).m_82541_();
    }

    /**
     * Point at 62% of the bounding-box height above the feet, the origin most spawners use.
     */
    static Vec3 peito(LivingEntity e) {
        return e.m_20182_().m_82520_(0, e.m_20206_() * 0.62, 0);
    }

    static void limpar() {
        GOTAS.clear();
        ANEIS.clear();
        OLHARES.clear();
    }

    @SubscribeEvent
    public static void aoTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each step happens once per tick.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level all state is dropped, so nothing from a left world is drawn in the next
        // one.
        if (mc.f_91073_ == null) {
            limpar();
            return;
        }

        Iterator<Gota> it = GOTAS.iterator();
        while (it.hasNext()) {
            Gota g = it.next();
            // The position is saved before moving, because aoEstagio blends px..pz toward x..z by
            // the partial tick.
            g.px = g.x;
            g.py = g.y;
            g.pz = g.z;
            g.x += g.vx;
            g.y += g.vy;
            g.z += g.vz;
            // Gravity changes the velocity after the move, then drag keeps 94% of horizontal and
            // 97% of vertical speed per tick. A horizontal speed of 0.2 falls to about 0.2*0.94^10
            // ≈ 0.108 after 10 ticks.
            g.vy -= g.fio ? 0.012 : 0.030;
            g.vx *= 0.94;
            g.vz *= 0.94;
            g.vy *= 0.97;
            // Age is incremented before the check. A droplet with vida 11 moves 11 times and is
            // removed on its 11th tick; vida 11.4 moves 12 times.
            if (++g.idade >= g.vida) it.remove();
        }

        float agora = FuriaTraco.agora();
        // Rings are kept one unit past dur, although aoEstagio already skips them once u reaches
        // 1.
        ANEIS.removeIf(a -> agora - a.em > a.dur + 1f);

        // Mark and sweep. An entry not marked during the previous tick is removed, and survivors
        // are unmarked; the loop below marks the ones still active again. A trail therefore lasts
        // one extra tick after its entity leaves ATIVA.
        Iterator<Map.Entry<Integer, Olhar>> it1 = OLHARES.entrySet().iterator();
        while (it1.hasNext()) {
            Map.Entry<Integer, Olhar> en = it1.next();
            if (!en.getValue().visto) {
                it1.remove();
                continue;
            }
            en.getValue().visto = false;
        }
        for (Map.Entry<Integer, FuriaCliente.Corpo> en : FuriaCliente.CORPOS.entrySet()) {
            // Ids that no longer resolve to a living entity in the client level are skipped.
            if (FuriaCliente.fase(en.getValue(), agora) != FuriaCliente.Fase.ATIVA) continue;
            Entity e = mc.f_91073_.m_6815_(en.getKey());
            if (!(e instanceof LivingEntity le)) continue;
            Olhar o = OLHARES.computeIfAbsent(le.m_19879_(), k -> new Olhar());
            // The head yaw change is wrapped, so a turn from 350 to 10 counts as 20 degrees, not
            // 340.
            float dy = Math.abs(wrap(le.m_6080_() - o.yaw));
            float dp = Math.abs(le.m_146909_() - o.pitch);
            // True for a fresh Olhar with zero angles and no samples. Its first sighting then only
            // stores the angles, instead of reading the jump from 0 as movement.
            boolean primeiro = !o.visto && o.n == 0 && o.yaw == 0 && o.pitch == 0;
            o.yaw = le.m_6080_();
            o.pitch = le.m_146909_();
            o.visto = true;
            // Each sample ages one tick. Samples are newest first, so any older than 6 sit at the
            // tail and shrinking n removes them. Ages stay at most 6, which keeps riscoGeo's width
            // factor 1 - age/7 positive even with the partial tick added.
            for (int i = 0; i < o.n; i++) o.pontos[i][6] += 1.0;
            while (o.n > 0 && o.pontos[o.n - 1][6] > 6.0) o.n--;
            // A sample is added only when yaw and pitch change by more than 12 degrees in total
            // this tick (10 of yaw plus 5 of pitch qualifies). No sample is added on the first
            // sighting or when FuriaTraco.reduzido() is set.
            if (primeiro || dy + dp <= 12f || FuriaTraco.reduzido()) continue;
            // The shift drops the last row and leaves rows 0 and 1 pointing at the same array.
            // That is why row 0 gets a newly allocated array instead of being filled in place.
            System.arraycopy(o.pontos, 0, o.pontos, 1, o.pontos.length - 1);
            o.pontos[0] = olhos(le, 1f, new double[7]);
            o.n = Math.min(o.pontos.length, o.n + 1);
        }
    }

    /**
     * Java's % keeps the sign, so -340 stays -340 and the correction turns it into 20; the result
     * lies in [-180, 180).
     */
    private static float wrap(float a) {
        a %= 360;
        if (a >= 180) a -= 360;
        if (a < -180) a += 360;
        return a;
    }

    /**
     * Fills out with two points 0.15 apart across the view, centred 0.24 in front of the eye
     * position at the given partial tick. Indices 0-2 hold one side and 3-5 the other, and the age
     * slot 6 is reset to 0. The same array is returned.
     */
    static double[] olhos(LivingEntity e, float partial, double[] out) {
        Vec3 olho = e.m_20299_(partial);
        float yaw = (float) Math.toRadians(e.m_5675_(partial));
        float pitch = (float) Math.toRadians(e.m_5686_(partial));
        Vec3 frente = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 lado = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 c = olho.m_82549_(frente.m_82490_(0.24));
        out[0] = c.f_82479_ + lado.f_82479_ * 0.075;
        out[1] = c.f_82480_;
        out[2] = c.f_82481_ + lado.f_82481_ * 0.075;
        out[3] = c.f_82479_ - lado.f_82479_ * 0.075;
        out[4] = c.f_82480_;
        out[5] = c.f_82481_ - lado.f_82481_ * 0.075;
        out[6] = 0;
        return out;
    }

    /**
     * Staging area reused every frame: 4096 vertices of seven floats (x, y, z, r, g, b, a), room
     * for 1365 whole triangles. nv counts floats written and is reset at the start of aoEstagio.
     */
    private static final float[] V = new float[4096 * 7];
    private static int nv;

    @SubscribeEvent
    public static void aoEstagio(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (GOTAS.isEmpty() && ANEIS.isEmpty() && OLHARES.isEmpty()) return;
        // Nothing is added during the Iris shadow pass.
        if (IrisCompat.isRenderingShadowPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 c = cam.m_90583_();
        float partial = event.getPartialTick();

        nv = 0;
        // Camera left, up and look vectors. Droplets and rings are laid out in planes built from
        // these, so they face the camera.
        Vector3f esq = cam.m_252775_();
        Vector3f cima = cam.m_253028_();
        Vector3f frente = cam.m_253058_();

        // In first person, geometry owned by the local player's entity id is left out.
        boolean primeira = mc.f_91066_.m_92176_().m_90612_();
        int eu = mc.f_91074_ != null ? mc.f_91074_.m_19879_() : -1;

        for (Gota g : GOTAS) {
            if (primeira && g.dono == eu) continue;
            // u is the droplet's life fraction this frame. Alpha holds at 0.95 until u = 0.7 and
            // smoothsteps to 0 at u = 1; u = 0.85 gives 0.95 * (1 - 0.5) = 0.475.
            float u = (g.idade + partial) / g.vida;
            float a = 0.95f * (1f - suave(0.7f, 1f, u));
            // The interpolated position is made camera-relative in double before narrowing to
            // float, which keeps precision far from the world origin.
            double x = g.px + (g.x - g.px) * partial - c.f_82479_;
            double y = g.py + (g.y - g.py) * partial - c.f_82480_;
            double z = g.pz + (g.z - g.pz) * partial - c.f_82481_;
            gotaGeo((float) x, (float) y, (float) z, g, a, esq, cima, frente);
        }

        float agora = FuriaTraco.agora();
        for (Anel an : ANEIS) {
            if (primeira && an.dono == eu) continue;
            Entity e = mc.f_91073_.m_6815_(an.dono);
            if (!(e instanceof LivingEntity le)) continue;
            float u = (agora - an.em) / an.dur;
            if (u < 0 || u >= 1) continue;
            // The ring centre follows the owner's interpolated position at 60% of its height. A
            // ring whose owner no longer resolves is not drawn, but it stays in ANEIS until aoTick
            // expires it.
            Vec3 p = le.m_20318_(partial).m_82520_(0, le.m_20206_() * 0.60, 0).m_82546_(c);
            anelGeo((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_, an.r0, u, esq, cima);
        }

        for (Map.Entry<Integer, Olhar> en : OLHARES.entrySet()) {
            Olhar o = en.getValue();
            if (o.n < 1) continue;
            if (primeira && en.getKey() == eu) continue;
            Entity e = mc.f_91073_.m_6815_(en.getKey());
            if (!(e instanceof LivingEntity le)) continue;
            // For each eye side, using offset 0 or 3, a strip starts at the live eye points (age
            // 0). It then runs through stored samples newest to oldest, and each segment carries
            // its end ages plus the partial tick.
            double[] agoraOlhos = olhos(le, partial, new double[7]);
            for (int lado = 0; lado < 2; lado++) {
                double[] ant = agoraOlhos;
                float idAnt = 0f;
                for (int i = 0; i < o.n; i++) {
                    double[] pt = o.pontos[i];
                    float id = (float) pt[6] + partial;
                    riscoGeo(ant, pt, lado * 3, idAnt, id, c, frente);
                    ant = pt;
                    idAnt = id;
                }
            }
        }

        if (nv == 0) return;
        // The event pose is combined with the global model-view, because the vertices are
        // camera-relative and carry no pose of their own.
        Matrix4f mv = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
        Matrix4f proj = new Matrix4f(event.getProjectionMatrix());
        // Only the written part of V is copied. V is refilled on every call, and the lambda holds
        // the copy rather than V. The length is a multiple of 7, because tri writes whole
        // triangles.
        final float[] copia = java.util.Arrays.copyOf(V, nv);
        // With a shader pack active the draw goes to ShaderPackEffectPass.submit as a lambda;
        // otherwise it runs immediately.
        if (IrisCompat.isShaderPackInUse()) {
            ShaderPackEffectPass.submit(FuriaRespingos.class, false,
                    () -> desenhar(copia, copia.length, mv, proj));
        } else {
            desenhar(copia, copia.length, mv, proj);
        }
    }

    /**
     * Builds a POSITION_COLOR triangle list and draws it with alpha blending and depth testing but
     * no depth writes. Overlapping translucent pieces therefore all show, while world geometry
     * still hides them. Culling is off, so each triangle shows whichever way its vertices wind.
     * Does nothing without a position-colour shader or vertices.
     */
    private static void desenhar(float[] v, int n, Matrix4f mv, Matrix4f proj) {
        ShaderInstance s = GameRenderer.m_172811_();
        if (s == null || n <= 0) return;

        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Stops at the last complete vertex and ignores any trailing partial group.
        for (int i = 0; i + 7 <= n; i += 7) {
            bb.m_5483_(v[i], v[i + 1], v[i + 2]).m_85950_(v[i + 3], v[i + 4], v[i + 5], v[i + 6]).m_5752_();
        }
        BufferBuilder.RenderedBuffer rb = bb.m_231175_();

        // The uniforms are set before apply, which binds the shader with these values. The buffer
        // is drawn next, and clear unbinds the shader afterwards.
        s.m_173356_("ModelViewMat").m_5679_(mv);
        s.m_173356_("ProjMat").m_5679_(proj);
        s.m_173356_("ColorModulator").m_5805_(1f, 1f, 1f, 1f);

        RenderSystem.enableBlend();
        // Colour uses normal alpha blending, while destination alpha adds the source alpha at full
        // weight.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        // GL_LEQUAL
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        s.m_173363_();
        BufferUploader.m_231209_(rb);
        s.m_173362_();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private static void tri(float ax, float ay, float az, float bx, float by, float bz,
                            float cx, float cy, float cz, float r, float g, float b, float a) {
        // A triangle that would not fully fit is dropped silently, so V only ever holds whole
        // triangles. Droplets are built first, so rings and eye trails are the first to lose out.
        if (nv + 21 > V.length) return;
        put(ax, ay, az, r, g, b, a);
        put(bx, by, bz, r, g, b, a);
        put(cx, cy, cz, r, g, b, a);
    }

    private static void put(float x, float y, float z, float r, float g, float b, float a) {
        V[nv++] = x;
        V[nv++] = y;
        V[nv++] = z;
        V[nv++] = r;
        V[nv++] = g;
        V[nv++] = b;
        V[nv++] = a;
    }

    /**
     * Draws the droplet as a 12-triangle fan in the screen plane, stretched along its on-screen
     * velocity. Removing the velocity's component along the view gives the stretch axis a, and b =
     * frente × a completes the in-plane basis. Camera up stands in for a when the droplet moves
     * straight along the view or is still.
     */
    private static void gotaGeo(float x, float y, float z, Gota g, float a,
                                Vector3f esq, Vector3f cima, Vector3f frente) {
        float vx = (float) g.vx, vy = (float) g.vy, vz = (float) g.vz;
        float vf = vx * frente.x() + vy * frente.y() + vz * frente.z();
        float ax = vx - vf * frente.x(), ay = vy - vf * frente.y(), az = vz - vf * frente.z();
        float la = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (la < 1e-4f) {
            ax = cima.x();
            ay = cima.y();
            az = cima.z();
            la = 1f;
        }
        ax /= la;
        ay /= la;
        az /= la;
        float bx = frente.y() * az - frente.z() * ay;
        float by = frente.z() * ax - frente.x() * az;
        float bz = frente.x() * ay - frente.y() * ax;

        // Stretch factor along a: 1, plus speed*8 capped at 1.8, plus 0.9 for fio. Speed 0.15
        // gives 2.2, or 3.1 for a fio droplet. The radius shrinks to 65% of tam over the droplet's
        // life.
        float estica = 1f + Math.min(1.8f, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) * 8f) + (g.fio ? 0.9f : 0f);
        float r = g.tam * (1f - 0.35f * (g.idade / g.vida));
        int pontas = 12;
        float px0 = 0, py0 = 0, pz0 = 0;
        // i runs to pontas inclusive, and i % pontas maps the last point back onto the first angle
        // and noise sample, which closes the fan. Triangles begin at i = 1, once a previous rim
        // point exists.
        for (int i = 0; i <= pontas; i++) {
            float th = (i % pontas) / (float) pontas * (float) (Math.PI * 2);
            // The wobble depends only on semente and the point index, not on time.
            float rr = r * (0.86f + 0.28f * FuriaCasca.h31(g.semente, i % pontas, 1.7f));

            float ca = (float) Math.cos(th) * rr * estica;
            float sa = (float) Math.sin(th) * rr;
            float px = x + ax * ca + bx * sa;
            float py = y + ay * ca + by * sa;
            float pz = z + az * ca + bz * sa;
            if (i > 0) tri(x, y, z, px0, py0, pz0, px, py, pz,
                    FuriaTraco.TINTA[0], FuriaTraco.TINTA[1], FuriaTraco.TINTA[2], a);
            px0 = px;
            py0 = py;
            pz0 = pz;
        }

        // The core is a FIO-coloured diamond at 32% of the current radius. It is not stretched,
        // and its alpha also falls linearly with age, so it fades before the outer shape.
        if (g.brasa) {
            float rb = r * 0.32f;
            float k = a * (1f - g.idade / g.vida);
            for (int i = 0; i < 4; i++) {
                float t0 = (i / 4f) * (float) (Math.PI * 2);
                float t1 = ((i + 1) / 4f) * (float) (Math.PI * 2);
                float c0 = (float) Math.cos(t0) * rb, s0 = (float) Math.sin(t0) * rb;
                float c1 = (float) Math.cos(t1) * rb, s1 = (float) Math.sin(t1) * rb;
                tri(x, y, z, x + ax * c0 + bx * s0, y + ay * c0 + by * s0, z + az * c0 + bz * s0,
                        x + ax * c1 + bx * s1, y + ay * c1 + by * s1, z + az * c1 + bz * s1,
                        FuriaTraco.FIO[0], FuriaTraco.FIO[1], FuriaTraco.FIO[2], k);
            }
        }
    }

    /**
     * The ring contracts as it ages: radius r0*(1-u)^1.7 + 0.06, so r0 = 1.1 at u = 0.5 gives
     * about 0.40. Band width grows from 0.025 to 0.085, and alpha rises to 0.92 over the first 12%
     * of u. Each of 40 segments gets an outer TINTA band and a 0.012-wide FIO band just inside it:
     * 160 triangles per ring, so at most eight rings fit in V.
     */
    private static void anelGeo(float x, float y, float z, float r0, float u,
                                Vector3f esq, Vector3f cima) {
        float ra = r0 * (float) Math.pow(1f - u, 1.7f) + 0.06f;
        float w = 0.025f + 0.06f * u;
        float a = Math.min(1f, u / 0.12f) * 0.92f;
        int seg = 40;
        for (int i = 0; i < seg; i++) {
            float t0 = (i / (float) seg) * (float) (Math.PI * 2);
            float t1 = ((i + 1) / (float) seg) * (float) (Math.PI * 2);
            float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
            float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
            anelFaixa(x, y, z, esq, cima, c0, s0, c1, s1, ra, ra + w, FuriaTraco.TINTA, a);
            anelFaixa(x, y, z, esq, cima, c0, s0, c1, s1, Math.max(0.01f, ra - 0.012f), ra, FuriaTraco.FIO, a * 0.9f);
        }
    }

    /**
     * Quad between radii r1 and r2 over one arc segment, split into two triangles. It lies in the
     * plane of the camera's left and up vectors, so it faces the viewer.
     */
    private static void anelFaixa(float x, float y, float z, Vector3f esq, Vector3f cima,
                                  float c0, float s0, float c1, float s1, float r1, float r2,
                                  float[] cor, float a) {
        float ax = esq.x(), ay = esq.y(), az = esq.z();
        float bx = cima.x(), by = cima.y(), bz = cima.z();
        float p0x = x + (ax * c0 + bx * s0) * r1, p0y = y + (ay * c0 + by * s0) * r1, p0z = z + (az * c0 + bz * s0) * r1;
        float p1x = x + (ax * c1 + bx * s1) * r1, p1y = y + (ay * c1 + by * s1) * r1, p1z = z + (az * c1 + bz * s1) * r1;
        float q0x = x + (ax * c0 + bx * s0) * r2, q0y = y + (ay * c0 + by * s0) * r2, q0z = z + (az * c0 + bz * s0) * r2;
        float q1x = x + (ax * c1 + bx * s1) * r2, q1y = y + (ay * c1 + by * s1) * r2, q1z = z + (az * c1 + bz * s1) * r2;
        tri(p0x, p0y, p0z, q0x, q0y, q0z, q1x, q1y, q1z, cor[0], cor[1], cor[2], a);
        tri(p0x, p0y, p0z, q1x, q1y, q1z, p1x, p1y, p1z, cor[0], cor[1], cor[2], a);
    }

    /**
     * Ribbon between matching eye points of two samples, widened along d × frente so it stays
     * perpendicular to both the segment and the view. It is skipped when the segment is near zero
     * or points along the view.
     */
    private static void riscoGeo(double[] a, double[] b, int o, float idA, float idB,
                                 Vec3 c, Vector3f frente) {
        float ax = (float) (a[o] - c.f_82479_), ay = (float) (a[o + 1] - c.f_82480_), az = (float) (a[o + 2] - c.f_82481_);
        float bx = (float) (b[o] - c.f_82479_), by = (float) (b[o + 1] - c.f_82480_), bz = (float) (b[o + 2] - c.f_82481_);
        float dx = bx - ax, dy = by - ay, dz = bz - az;

        float sx = dy * frente.z() - dz * frente.y();
        float sy = dz * frente.x() - dx * frente.z();
        float sz = dx * frente.y() - dy * frente.x();
        float ls = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (ls < 1e-5f) return;
        // The half-width tapers with age, from 0.016 at age 0 to about 0.0046 at age 5.
        float wa = 0.016f * (1f - idA / 7f);
        float wb = 0.016f * (1f - idB / 7f);
        sx /= ls;
        sy /= ls;
        sz /= ls;
        // Colour goes from FIO when fresh to TINTA at age 6, and alpha from 0.95 to 0. Both ends
        // are averaged, so each segment has one colour; ages 1.5 and 2.5 give ka 0.75 and kb about
        // 0.58.
        float ka = Math.max(0f, 1f - idA / 6f);
        float kb = Math.max(0f, 1f - idB / 6f);
        float[] ca = mistura(ka), cb = mistura(kb);
        float r = (ca[0] + cb[0]) * 0.5f, g = (ca[1] + cb[1]) * 0.5f, bl = (ca[2] + cb[2]) * 0.5f;
        float al = 0.95f * (ka + kb) * 0.5f;
        tri(ax + sx * wa, ay + sy * wa, az + sz * wa, ax - sx * wa, ay - sy * wa, az - sz * wa,
                bx - sx * wb, by - sy * wb, bz - sz * wb, r, g, bl, al);
        tri(ax + sx * wa, ay + sy * wa, az + sz * wa, bx - sx * wb, by - sy * wb, bz - sz * wb,
                bx + sx * wb, by + sy * wb, bz + sz * wb, r, g, bl, al);
    }

    /**
     * Linear blend from FuriaTraco.TINTA at k = 0 to FuriaTraco.FIO at k = 1, returned as a new
     * array.
     */
    private static float[] mistura(float k) {
        float[] t = FuriaTraco.TINTA, f = FuriaTraco.FIO;
        return new float[]{t[0] + (f[0] - t[0]) * k, t[1] + (f[1] - t[1]) * k, t[2] + (f[2] - t[2]) * k};
    }

    /**
     * Clamped smoothstep: 0 at or below a, 1 at or above b, and 3k²-2k³ in between. a and b must
     * differ.
     */
    private static float suave(float a, float b, float x) {
        float k = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return k * k * (3f - 2f * k);
    }
}
