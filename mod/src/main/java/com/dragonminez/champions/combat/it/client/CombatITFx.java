/*
 * Runs the client-side Combat IT effects: a camera-facing spark star drawn in the world at the
 * attacker's fingertip, a glow on the screen edge facing the incoming attack, a light first-person
 * vignette, and a ring of dust particles at the feet. All live state sits in three static maps
 * keyed by entity id. Callers start an effect with faisca, aviso or foco and end it with
 * pararFaisca, fimDoAviso or fimDoFoco. podar later drops expired entries and releases their
 * FightScreen painters, and limpar drops everything at once. Times are float ticks: the sparks are
 * checked against FightClock.now(), and the painters against the now value FightScreen passes in.
 */
package com.dragonminez.champions.combat.it.client;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.common.init.MainParticles;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Efeitos do Combat IT no cliente:
 * <ul>
 *   <li><b>Faíscas</b> — uma estrela de energia nas pontas dos dedos do atacante.</li>
 *   <li><b>Aviso na tela</b> — a borda da tela do lado de onde o ataque chega brilha.</li>
 *   <li><b>Foco</b> — uma vinheta leve na tela em primeira pessoa.</li>
 *   <li><b>Sopro</b> — um anel de poeira em volta dos pés.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CombatITFx {

    /**
     * Holds only static members and is never instantiated.
     */
    private CombatITFx() {}

    /** Faísca viva: quando começou, por quanto tempo. */
    private record Faisca(float at, int ticks) {}

    /** Chave do aviso na tela. */
    private record Aviso(int atacanteId) {}

    /** Chave do pintor do foco. */
    private record Foco(int atacanteId) {}

    /**
     * One spark per attacker, so a new faisca call for the same id replaces and restarts the old
     * one.
     */
    private static final Map<Integer, Faisca> FAISCAS = new HashMap<>();
    /**
     * The same Brilho object is stored here and registered as a painter, so when fimDoAviso sets
     * its fim, the glow on screen changes on the next frame.
     */
    private static final Map<Integer, Brilho> BRILHOS = new HashMap<>();
    /**
     * Keyed by the local player's id; the anonymous painter reads this array every frame, so
     * removing the entry stops the vignette.
     */
    private static final Map<Integer, float[]> FOCOS = new HashMap<>(); // id -> {at, dur}

    /** Buffer dedicado da pintura 3D das faíscas. */
    private static final BufferBuilder BUFFER = new BufferBuilder(4096);

    /**
     * Colours are written as 0x00RRGGBB and passed to FightScreen.argb together with a float
     * alpha.
     */
    private static final int MIOLO = 0x00E8F6FF;
    private static final int CIANO = 0x0094CFE2;
    private static final int CIANO_BRILHO = 0x0048C8F2;

    // ========== faíscas ==========

    static void faisca(int atacanteId, float at, int ticks) {
        // Ticks are clamped to at least 1 so the visible window 0..ticks is never empty.
        FAISCAS.put(atacanteId, new Faisca(at, Math.max(1, ticks)));
    }

    static void pararFaisca(int atacanteId) {
        FAISCAS.remove(atacanteId);
    }

    /** Ponta do dedo: à frente e ao lado, um pouco acima da altura dos olhos. */
    static Vec3 pontaDosDedos(LivingEntity e, float partial) {
        // Yaw is interpolated by the partial tick so the spark does not jump between ticks.
        float yb = Mth.m_14189_(partial, e.f_20884_, e.f_20883_);
        double yr = Math.toRadians(yb);
        // Every offset below is multiplied by the entity's scale k, so bigger fighters get a
        // proportionally placed spark.
        float k = CombatITClient.escala(e);
        // f is the horizontal forward vector for this yaw and r is perpendicular to it; at yaw 0,
        // f is (0,0,1) and r is (-1,0,0).
        Vec3 f = new Vec3(-Math.sin(yr), 0.0, Math.cos(yr));
        Vec3 r = new Vec3(-Math.cos(yr), 0.0, -Math.sin(yr));
        // With k = 1 the point is 0.12 above eye height, 0.34 forward and 0.12 along r.
        return e.m_20318_(partial).m_82520_(0.0, e.m_20192_() + 0.12 * k, 0.0)
                .m_82549_(f.m_82490_(0.34 * k))
                .m_82549_(r.m_82490_(0.12 * k));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage, so drawing only at AFTER_PARTICLES keeps each
        // spark from being drawn several times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Returning early when there are no sparks skips the camera math and the buffer setup.
        if (FAISCAS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        Camera cam = event.getCamera();
        Vec3 c = cam.m_90583_();
        float now = FightClock.now();
        float partial = event.getPartialTick();
        boolean reduzido = FightCamera.reducedMotion();
        // Base de billboard na câmera: a estrela sempre encara o jogador.
        Vector3f dx = cam.m_253121_().transform(new Vector3f(1f, 0f, 0f));
        Vector3f dy = cam.m_253121_().transform(new Vector3f(0f, 1f, 0f));
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        // All sparks go into one consumer over the dedicated buffer, and the batch is drawn once
        // after the loop.
        MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(BUFFER);
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        for (var e : FAISCAS.entrySet()) {
            Faisca f = e.getValue();
            // u is the spark's age in ticks; sparks that have not started yet, or are past their
            // length, are skipped but stay in the map until podar.
            float u = now - f.at();
            if (u < 0f || u > f.ticks()) continue;
            // The attacker is looked up by id each frame, so a spark whose entity is gone, not
            // living, or not alive simply draws nothing.
            if (!(level.m_6815_(e.getKey()) instanceof LivingEntity a) || !a.m_6084_()) continue;
            // The local player's own spark is hidden in first person.
            if (a == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) continue;
            Vec3 p = pontaDosDedos(a, partial);
            double dist = p.m_82554_(c);
            if (dist < 0.9) continue; // atacante colado na câmera: a faísca não é desenhada
            // Surge, queima e some um pouco antes do fim.
            float entra = FightScreen.smooth((u - 1f) / 2f);
            float sai = 1f - FightScreen.smooth((u - (f.ticks() - 2f)) / 2f);
            // The flicker swings between 0.56 and 1.0; reduced motion holds it at 1.
            float pisca = reduzido ? 1f : 0.78f + 0.22f * Mth.m_14031_(u * 2.7f);
            float alfa = entra * sai * pisca;
            if (alfa <= 0.01f) continue;
            // The base size is 0.20 times the scale, and the growth factor goes from 0.8 toward
            // 1.1 over the first ticks unless motion is reduced.
            float tam = 0.20f * CombatITClient.escala(a) * (reduzido ? 1f : 0.8f + 0.3f * FightScreen.smooth(u / 4f));
            // The position is made relative to the camera to match the pose matrix; the star turns
            // 0.16 radians per tick, or not at all when motion is reduced.
            estrela(vc, m, p.m_82546_(c), dx, dy, tam, reduzido ? 0f : u * 0.16f, alfa);
        }
        buffers.m_109911_();
    }

    /** Estrela de quatro pétalas em volta do centro, virada pra câmera, mais o orbe branco. */
    private static void estrela(VertexConsumer vc, Matrix4f m, Vec3 p, Vector3f dx, Vector3f dy,
                                float tam, float giro, float alfa) {
        // These floats are the channels of CIANO divided by 255.
        float pr = 0.5803922f, pg = 0.8117647f, pb = 0.8862745f;
        for (int i = 0; i < 4; i++) {
            float ang = giro + i * (float) (Math.PI / 2);
            // Even petals are full length and odd ones are 0.62 of it, which gives a
            // long-and-short cross.
            float len = (i % 2 == 0 ? 1f : 0.62f) * tam;
            float lar = 0.12f * tam;
            float ax = Mth.m_14089_(ang), ay = Mth.m_14031_(ang);
            // dir points along the petal, and lado is dir rotated a quarter turn inside the
            // billboard plane.
            Vec3 dir = em(dx, dy, ax, ay);
            Vec3 lado = em(dx, dy, -ay, ax);
            Vec3 o = p;
            Vec3 l1 = p.m_82549_(lado.m_82490_(lar)).m_82549_(dir.m_82490_(lar));
            Vec3 ponta = p.m_82549_(dir.m_82490_(len));
            Vec3 l2 = p.m_82549_(lado.m_82490_(-lar)).m_82549_(dir.m_82490_(lar));
            // Each petal is a kite: a white opaque centre, two cyan shoulders at 55% alpha, and a
            // fully transparent tip, so it tapers to nothing.
            quad(vc, m, o, 1f, 1f, 1f, alfa, l1, pr, pg, pb, alfa * 0.55f, ponta, pr, pg, pb, 0f, l2, pr, pg, pb, alfa * 0.55f);
        }
        // Orbe central: o miolo branco que dá o "flash" da faísca.
        float raio = 0.2f * tam;
        // These floats are the channels of MIOLO divided by 255.
        float mr = 0.9098039f, mg = 0.9647059f, mb = 1f;
        // i takes the values 0, 2, 4 and 6; each pass fills two 45-degree slices from the centre,
        // so four passes close the circle, and the transparent rim fades the orb outward.
        for (int i = 0; i < 8; i += 2) {
            float a0 = giro + i * (float) Math.PI / 4f;
            float a1 = a0 + (float) (Math.PI / 4);
            float a2 = a1 + (float) (Math.PI / 4);
            Vec3 v0 = p.m_82549_(em(dx, dy, Mth.m_14089_(a0), Mth.m_14031_(a0)).m_82490_(raio));
            Vec3 v1 = p.m_82549_(em(dx, dy, Mth.m_14089_(a1), Mth.m_14031_(a1)).m_82490_(raio));
            Vec3 v2 = p.m_82549_(em(dx, dy, Mth.m_14089_(a2), Mth.m_14031_(a2)).m_82490_(raio));
            quad(vc, m, p, 1f, 1f, 1f, alfa, v0, mr, mg, mb, 0f, v1, mr, mg, mb, 0f, v2, mr, mg, mb, 0f);
        }
    }

    /**
     * Turns 2D coordinates in the billboard plane into a world-space offset.
     */
    private static Vec3 em(Vector3f dx, Vector3f dy, float x, float y) {
        return new Vec3(dx.x() * x + dy.x() * y, dx.y() * x + dy.y() * y, dx.z() * x + dy.z() * y);
    }

    /**
     * Each quad is emitted twice, the second time in reverse vertex order, so both windings exist
     * and it shows from either side even with back faces culled.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, float ar, float ag, float ab, float aa,
                             Vec3 b, float br, float bg, float bb, float ba,
                             Vec3 c, float cr, float cg, float cb, float ca,
                             Vec3 d, float dr, float dg, float db, float da) {
        v(vc, m, a, ar, ag, ab, aa);
        v(vc, m, b, br, bg, bb, ba);
        v(vc, m, c, cr, cg, cb, ca);
        v(vc, m, d, dr, dg, db, da);
        v(vc, m, d, dr, dg, db, da);
        v(vc, m, c, cr, cg, cb, ca);
        v(vc, m, b, br, bg, bb, ba);
        v(vc, m, a, ar, ag, ab, aa);
    }

    /**
     * Alpha is clamped to 0..1 before it is written.
     */
    private static void v(VertexConsumer vc, Matrix4f m, Vec3 p, float r, float g, float b, float a) {
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(a, 0f, 1f)).m_5752_();
    }

    // ========== aviso na tela: o brilho do lado de onde o golpe vem ==========

    static void aviso(int atacanteId, float at, int dur, float dirX, float dirZ) {
        // Aviso is a record, so the key passed to FightScreen.paint here equals the new Aviso(id)
        // later used by release.
        Brilho b = new Brilho(at, dur, dirX, dirZ);
        BRILHOS.put(atacanteId, b);
        FightScreen.paint(new Aviso(atacanteId), 4, b);
    }

    /** Marca o fim do aviso; a partir daí o brilho se apaga. */
    static void fimDoAviso(int atacanteId, float at) {
        // Only the first end counts: fim is set only while it is still NaN.
        Brilho b = BRILHOS.get(atacanteId);
        if (b != null && Float.isNaN(b.fim)) b.fim = at;
    }

    /** Pintor do aviso na borda da tela. */
    private static final class Brilho implements FightScreen.Painter {
        /**
         * at is the start time, dur is the planned length, and dirX and dirZ give the horizontal
         * direction the blow comes from.
         */
        final float at;
        final float dur;
        final float dirX;
        final float dirZ;
        float fim = Float.NaN;

        Brilho(float at, float dur, float dirX, float dirZ) {
            this.at = at;
            this.dur = dur;
            this.dirX = dirX;
            this.dirZ = dirZ;
        }

        /**
         * With at = 10 and dur = 20: no end gives 20; fim = 15 gives 5; fim = 8 gives 0; fim = 40
         * is capped at 20.
         */
        float limite() {
            return Float.isNaN(fim) ? dur : Math.max(0f, Math.min(dur, fim - at));
        }

        @Override
        public boolean active(float now) {
            // Stays active for 3 ticks past the limit so the envelope can fade out.
            return now >= at && now - at < limite() + 3f;
        }

        @Override
        public void paint(GuiGraphics g, float now, int w, int h) {
            boolean reduzido = FightCamera.reducedMotion();
            float u = now - at;
            float lim = limite();
            float a = CombatITVisual.envelopeBrilho(u, lim, reduzido);
            if (a <= 0.01f) return;
            float yaw = Minecraft.m_91087_().f_91063_.m_109153_().m_90590_();
            // e holds the x and y of a point on the screen border plus the border index, taken
            // from the attack angle relative to the current camera yaw.
            float[] e = CombatITVisual.pontoNaBorda(CombatITVisual.anguloNaTela(dirX, dirZ, yaw), w, h);
            desenharBrilho(g, e[0], e[1], (int) e[2], w, h, a, CombatITVisual.raioBrilho(u, lim, reduzido));
        }
    }

    /**
     * Semi-disco de luz encostado na borda da tela, com miolo claro e aro ciano, mais um traço
     * fino ao longo da borda.
     */
    private static void desenharBrilho(GuiGraphics g, float x, float y, int borda, int w, int h,
                                       float a, float raio) {
        float tx, ty;     // tangente à borda
        float nx, ny;     // normal: pra dentro da tela, saindo da borda
        switch (borda) {
            case 0 -> { tx = 1; ty = 0; nx = 0; ny = 1; }   // borda de cima
            case 2 -> { tx = 1; ty = 0; nx = 0; ny = -1; }  // borda de baixo
            case 3 -> { tx = 0; ty = 1; nx = 1; ny = 0; }   // borda esquerda
            default -> { tx = 0; ty = 1; nx = -1; ny = 0; } // borda direita
        }
        // On a 480×270 screen with raio = 1 and the top border: ra = 96 along the edge, and rb =
        // 29.7 into the screen.
        float lado = (borda == 0 || borda == 2) ? w : h;
        float ra = lado * 0.2f * raio;   // ao longo da borda
        float rb = Math.min(w, h) * 0.11f * raio // pra dentro da tela
                * (borda == 2 ? 1.6f : 1f); // a borda de baixo avança mais pra dentro

        // The fan fades from the core at 85% alpha, through the mid ring at 50%, to a fully
        // transparent rim.
        int miolo = FightScreen.argb(0.85f * a, MIOLO);
        int aro = FightScreen.argb(0f, CIANO_BRILHO);
        int meio = FightScreen.argb(0.5f * a, CIANO_BRILHO);

        // Semi-disco: leque ao longo da borda.
        int n = 18;
        // The pose push is paired with the pop in finally, so the stack stays balanced even if
        // drawing throws.
        g.m_280168_().m_85836_();
        try {
            // The z offset of 400 places the glow in front of GUI content drawn at lower depth.
            g.m_280168_().m_252880_(0f, 0f, 400f);
            // Eighteen slices span π radians, 10 degrees each, forming a half disc that opens into
            // the screen.
            for (int i = 0; i < n; i++) {
                double ang0 = Math.PI * i / n;
                double ang1 = Math.PI * (i + 1) / n;
                float c0 = (float) Math.cos(ang0), s0 = (float) Math.sin(ang0);
                float c1 = (float) Math.cos(ang1), s1 = (float) Math.sin(ang1);
                // The mid ring sits at 45% of the full radius.
                float mx0 = x + (tx * c0 * ra + nx * s0 * rb) * 0.45f;
                float my0 = y + (ty * c0 * ra + ny * s0 * rb) * 0.45f;
                float mx1 = x + (tx * c1 * ra + nx * s1 * rb) * 0.45f;
                float my1 = y + (ty * c1 * ra + ny * s1 * rb) * 0.45f;
                float ox0 = x + tx * c0 * ra + nx * s0 * rb;
                float oy0 = y + ty * c0 * ra + ny * s0 * rb;
                float ox1 = x + tx * c1 * ra + nx * s1 * rb;
                float oy1 = y + ty * c1 * ra + ny * s1 * rb;
                // Passing the centre twice turns this quad into a triangle from the centre to the
                // mid ring.
                FightScreen.quad(g, x, y, miolo, mx0, my0, meio, mx1, my1, meio, x, y, miolo);
                FightScreen.quad(g, mx0, my0, meio, ox0, oy0, aro, ox1, oy1, aro, mx1, my1, meio);
            }
            // Traço fino ao longo da borda, para os dois lados do ponto, sumindo nas pontas.
            float len = lado * 0.14f * raio;
            float esp = 2f;
            int forte = FightScreen.argb(0.95f * a, 0x00F2FAFF);
            int nada = FightScreen.argb(0f, 0x00F2FAFF);
            for (int s = -1; s <= 1; s += 2) {
                float ex = x + tx * len * s;
                float ey = y + ty * len * s;
                FightScreen.quad(g, x, y, forte, ex, ey, nada, ex + nx * esp, ey + ny * esp, nada, x + nx * esp, y + ny * esp, forte);
            }
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    // ========== foco ==========

    static void foco(float at, int dur) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // Nothing is registered without a local player or when FightScreen.effects() is off.
        if (me == null || !FightScreen.effects()) return;
        int id = me.m_19879_();
        FOCOS.put(id, new float[]{at, dur});
        // Vinheta leve, só em primeira pessoa.
        FightScreen.paint(new Foco(id), 3, new FightScreen.Painter() {
            @Override public boolean active(float now) {
                float[] f = FOCOS.get(id);
                return f != null && now >= f[0] && now - f[0] < f[1] + 3f;
            }
            @Override public void paint(GuiGraphics g, float now, int w, int h) {
                float[] f = FOCOS.get(id);
                if (f == null || !Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()) return;
                // The envelope is always taken in reduced form here, and it is scaled to 0.2 so
                // the vignette stays faint.
                float alfa = CombatITVisual.envelopeBrilho(now - f[0], f[1], true);
                FightScreen.vignette(g, w, h, 0.2f * alfa);
            }
        });
    }

    static void fimDoFoco(int atacanteId) {
        // The painter is released only when an entry was actually removed.
        if (FOCOS.remove(atacanteId) != null) FightScreen.release(new Foco(atacanteId));
    }

    /** Anel de partículas de poeira saindo dos pés. */
    static void sopro(Vec3 pe, float escala) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // Ten particles, or five with reduced particles, are spread evenly with jitter; with n =
        // 10, particle 3 lands between 108 and 129.6 degrees.
        int n = FightEffects.reducedParticles() ? 5 : 10;
        RandomSource rnd = level.f_46441_;
        for (int i = 0; i < n; i++) {
            double ang = (i + rnd.m_188500_() * 0.6) * Math.PI * 2.0 / n;
            // The ring radius is 0.3 to 0.65 times escala, and each particle moves outward at 0.12
            // to 0.18 with a slight upward drift.
            double raio = (0.3 + rnd.m_188500_() * 0.35) * escala;
            double vel = 0.12 + rnd.m_188500_() * 0.06;
            level.m_7106_((ParticleOptions) MainParticles.DUST.get(),
                    pe.f_82479_ + Math.cos(ang) * raio, pe.f_82480_ + 0.10, pe.f_82481_ + Math.sin(ang) * raio,
                    Math.cos(ang) * vel, 0.02, Math.sin(ang) * vel);
        }
    }

    /** Não há nenhum efeito vivo? */
    static boolean vazio() {
        // True only when all three maps are empty.
        return FAISCAS.isEmpty() && BRILHOS.isEmpty() && FOCOS.isEmpty();
    }

    static void limpar() {
        FAISCAS.clear();
        // Painters are released before the maps are cleared so FightScreen keeps none of them;
        // sparks have no painter to release.
        for (Integer id : BRILHOS.keySet()) FightScreen.release(new Aviso(id));
        BRILHOS.clear();
        for (Integer id : FOCOS.keySet()) FightScreen.release(new Foco(id));
        FOCOS.clear();
    }

    static void podar(float now) {
        // Cada efeito sai um pouco depois do seu último instante visível.
        BRILHOS.entrySet().removeIf(e -> {
            Brilho b = e.getValue();
            // A warning is removed once now - at reaches limite + 4, one tick after active() turns
            // false.
            if (now - b.at < b.limite() + 3f + 1f) return false;
            FightScreen.release(new Aviso(e.getKey()));
            return true;
        });
        FOCOS.entrySet().removeIf(e -> {
            // A focus entry is removed once its age reaches dur + 4, again one tick after its
            // painter stops being active.
            if (now - e.getValue()[0] < e.getValue()[1] + 4f) return false;
            FightScreen.release(new Foco(e.getKey()));
            return true;
        });
        // Sparks are dropped one tick after their window ends; they have no painter to release.
        FAISCAS.entrySet().removeIf(e -> now - e.getValue().at() > e.getValue().ticks() + 1f);
    }
}
