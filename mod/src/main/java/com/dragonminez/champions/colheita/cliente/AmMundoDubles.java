/*
 * Renders client-only copies of the "ceifador" and "lorde" creatures as the show state in
 * AmMundo.est describes them, with one cached entity per model name. desenhar walks the show
 * actors each frame, converts their positions into the world, sets each copy's clip, timeline and
 * scale, draws it through the normal entity renderer and records the drawn actor ids in
 * DESENHADOS. rastros runs afterwards and reads DESENHADOS, so trails and fade particles appear
 * only for those actors. A copy is not drawn while a real creature of the same model is nearby.
 * aquecer renders each model once, at a tiny scale below the camera, before a show starts.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.champions.colheita.criatura.ColheitaCriaturas;
import com.dragonminez.champions.colheita.criatura.ColheitaModelos;
import com.dragonminez.client.render.util.ScopedModelView;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

final class AmMundoDubles {

    private AmMundoDubles() {}
    /**
     * Creature whose animation time is set by the caller: clipe names the current clip, tl is that
     * clip's own time in seconds, and relogio is the show clock read by getTick.
     */
    static final class Duble extends ColheitaCriatura {

        String clipe;

        double tl;

        double relogio;

        /**
         * Built from clipe in pedir; null makes the controller return STOP.
         */
        private RawAnimation raw;

        Duble(Level mundo) {
            super((EntityType) ColheitaCriaturas.CRIATURA.get(), mundo);
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar registrador) {

            // The single controller "base" has no transition of its own; it plays raw whenever raw
            // is set.
            registrador.add(new AnimationController<Duble>(this, "base", 0, estado -> raw == null ? PlayState.STOP
                    : estado.setAndContinue(raw)) {
                // Drives the animation from the show timeline instead of the game clock.
                @Override protected double adjustTick(double ignorado) {

                    // Read before super.adjustTick, which clears the flag, so a pending reset
                    // still gets the normal tick.
                    boolean zerando = shouldResetTick;
                    double normal = super.adjustTick(ignorado);
                    if (zerando || currentAnimation == null || getAnimationState() == State.TRANSITIONING) return normal;
                    Animation an = currentAnimation.animation();
                    double len = an.length();
                    // A zero, negative or NaN length gives tick 0 and keeps NaN out of the modulo
                    // below.
                    if (!(len > 0)) return 0;
                    // Seconds become ticks at 20 per second. Looping clips wrap into [0, len):
                    // with len 40 and tl -0.5 the tick is -10 and the result is 30. Other clips
                    // clamp to [0, len - 0.001], so tl 3 on a 40-tick clip holds at 39.999.
                    double tique = Duble.this.tl * 20.0;
                    if (an.loopType() == Animation.LoopType.LOOP) return ((tique % len) + len) % len;
                    return Math.max(0, Math.min(tique, len - 0.001));
                }
            });
        }

        /**
         * Stores the timeline position on every call, but rebuilds the animation only when the
         * clip name changes, so repeated requests for the same clip only move its time. A change
         * blends over 4 ticks only when a clip was already set and the new one starts inside its
         * first 0.15 seconds; otherwise the transition length is 0. Every controller is reset so
         * the new clip starts at the timeline tick. A RuntimeException while reaching the
         * controllers is ignored and leaves raw set for the controller's next check.
         */
        void pedir(String c, double t) {
            tl = t;
            if (Objects.equals(c, clipe)) return;
            boolean tinha = clipe != null;
            clipe = c;
            raw = c == null ? null : RawAnimation.begin().then(c, Animation.LoopType.DEFAULT);
            double tr = tinha && t >= 0 && t < 0.15 ? 4.0 : 0.0;
            try {
                getAnimatableInstanceCache().getManagerForId(m_19879_()).getAnimationControllers().values()
                        .forEach(ac -> {
                            ac.transitionLength((int) tr);
                            ac.forceAnimationReset();
                        });
            } catch (RuntimeException ignorado) {

            }
        }

        /**
         * Returns the show clock relogio at 20 ticks per second, less the value from m_91296_.
         */
        @Override
        public double getTick(Object o) {

            return relogio * 20.0 - Minecraft.m_91087_().m_91296_();
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return super.getAnimatableInstanceCache();
        }
    }

    /**
     * One copy per model name, created lazily by duble and dropped whenever the client level
     * changes.
     */
    static final Map<String, Duble> DUBLES = new HashMap<>();

    /**
     * Maps a model name to the show block in which its death clip played while a real creature was
     * nearby; for the rest of that block the copy's death clip stays hidden.
     */
    static final Map<String, String> SUPRIMIDO = new HashMap<>();

    /**
     * The level the two maps belong to, compared by identity in duble.
     */
    private static Level nivel;

    /**
     * Also resets aquecidos, so warm-up runs again. The level check in duble does not reset it.
     */
    static void limpar() {
        DUBLES.clear();
        SUPRIMIDO.clear();
        nivel = null;
        aquecidos = 0;
    }

    static Duble duble(Minecraft mc, String modelo) {
        if (mc.f_91073_ != nivel) {
            DUBLES.clear();
            SUPRIMIDO.clear();
            nivel = mc.f_91073_;
        }
        // New copies get an id from ClientOnlyEntityIds and scale 1.0; desenhar rescales them
        // later.
        return DUBLES.computeIfAbsent(modelo, m -> {
            Duble d = ClientOnlyEntityIds.assign(new Duble(mc.f_91073_));
            d.configurar(m, 1.0F);
            d.m_20242_(true);
            d.m_20225_(true);
            return d;
        });
    }

    static boolean ehGeneral(String modelo) {
        return "ceifador".equals(modelo) || "lorde".equals(modelo);
    }

    /**
     * Actor ids drawn by the last desenhar call; rastros draws effects only for these.
     */
    static final Set<String> DESENHADOS = new HashSet<>();

    static void desenhar(Minecraft mc, MultiBufferSource.BufferSource buffers) {
        DESENHADOS.clear();
        AmMotor.Estado s = AmMundo.est;
        if (s == null || mc.f_91073_ == null) return;
        for (AmMotor.AtorS a : s.atores.values()) {
            // Only the two general models are copied, and actors at visibility 0.02 or below are
            // skipped.
            if (!ehGeneral(a.modelo) || a.vis <= 0.02) continue;
            Duble d = duble(mc, a.modelo);
            double[] w = new double[3];
            AmMundo.mundo(a.pos[0], a.pos[1], a.pos[2], w);
            // With no clip the actor idles on the block time s.tau; otherwise the actor's own clip
            // time a.tl is used.
            String clipe = a.clipe == null ? "idle" : a.clipe;
            double tl = a.clipe == null ? s.tau : a.tl;
            // The copy is not drawn while a real creature is close. If that happens during
            // "morte", the block is marked, so the copy does not replay the death once the real
            // creature is gone.
            if (realPerto(mc, a.modelo, w)) {

                if ("morte".equals(clipe)) SUPRIMIDO.put(a.modelo, s.bloco);
                continue;
            }
            if ("morte".equals(clipe) && s.bloco.equals(SUPRIMIDO.get(a.modelo))) continue;
            // Any clip other than "morte" lifts the mark, so a later death in the same block can
            // show again.
            if (!"morte".equals(clipe)) SUPRIMIDO.remove(a.modelo);
            ColheitaModelos.Def def = ColheitaModelos.de(a.modelo);
            // Maps the actor scale onto the model's own scale: esc 0.25 with def.escala 2 gives
            // 0.25 * 16 / 2 = 2.0. The result is kept within 0.3 to 4.0, and the divisor is
            // floored at 0.1.
            float escala = (float) AmMundo.clamp(a.esc * 16.0 / Math.max(0.1, def.escala()), 0.3, 4.0);
            if (Math.abs(d.escala() - escala) > 0.001) d.configurar(a.modelo, escala);
            d.relogio = AmMundo.relogio;
            d.pedir(clipe, tl);
            desenharUm(mc, buffers, d, w, a.yaw, a.pitch, a.rolo, def.altura() * escala * 0.5F, 1.0F);
            DESENHADOS.add(a.id);
        }
    }
    /**
     * Scratch vectors shared by rastros and sumir; sumir overwrites PW, and rastros writes PW
     * again before each read.
     */
    private static final double[] P0 = new double[3];
    private static final double[] P1 = new double[3];
    private static final double[] PW = new double[3];

    /**
     * Rebuilt on every rastros call: the default anchors go in first, then the show's anchors
     * replace any with the same key.
     */
    private static final Map<String, double[]> ANC = new HashMap<>();

    /**
     * Number of models aquecer has handled, 0 to 2.
     */
    static int aquecidos;

    /**
     * Must run after desenhar, since it reads DESENHADOS. Speed comes from the position expression
     * evaluated at tau and at tau - 0.1; below 4 units per second no trail is drawn. Strength k =
     * clamp((speed - 4) / 10, 0, 1), so speed 9 gives 0.5.
     */
    static void rastros() {
        AmMotor.Estado s = AmMundo.est;
        AmShow S = AmShow.get();
        if (s == null || S == null || DESENHADOS.isEmpty()) return;
        AmShow.Bloco B = S.bloco(s.bloco);
        if (B == null) return;
        ANC.clear();
        ANC.putAll(S.ancorasPadrao);
        ANC.putAll(AmCliente.ancorasShow());
        for (AmShow.Ator at : B.atores) {
            if (!DESENHADOS.contains(at.id) || at.pos == null) continue;
            AmMotor.AtorS st = s.atores.get(at.id);

            // Fade particles are added for a partly faded actor before the speed check, whatever
            // the speed.
            if (st != null && st.vis < 0.98) sumir(st, at.modelo);
            AmMotor.vetor(at.pos, s.tau, ANC, P0);
            AmMotor.vetor(at.pos, s.tau - 0.1, ANC, P1);
            double vel = Math.sqrt(Math.pow(P0[0] - P1[0], 2) + Math.pow(P0[1] - P1[1], 2)
                    + Math.pow(P0[2] - P1[2], 2)) / 0.1;
            if (vel < 4.0) continue;
            float k = (float) AmMundo.clamp((vel - 4.0) / 10.0, 0, 1);
            boolean sombra = "ceifador".equals(at.modelo);
            double meio = ColheitaModelos.de(at.modelo).altura() * 0.5;
            // Fourteen samples step back 0.045 seconds each, 0.63 seconds in all, raised by half
            // the model height. Sample i has alpha k * (1 - i / 15) and size 1.6 + 0.14 * i, so
            // the last sample is 3.56 wide at one fifteenth of k.
            for (int i = 1; i <= 14; i++) {
                AmMotor.vetor(at.pos, s.tau - i * 0.045, ANC, P1);
                AmMundo.mundo(P1[0], P1[1] + meio, P1[2], PW);
                float x = AmMundo.rx(PW[0]), y = AmMundo.ry(PW[1]), z = AmMundo.rz(PW[2]);
                float a = k * (1.0F - i / 15.0F), sz = 1.6F + i * 0.14F;
                double ph = AmMundo.relogio * 3.0 + i;
                // "ceifador" gets a wide dark glow under a brighter one, plus an L_ALMA sprite
                // every third sample circling at radius 0.8; other models get one glow and a small
                // spark that wobbles with the clock.
                if (sombra) {

                    AmMundoFx.L_BRILHO_T.sprite(x, y, z, sz * 1.4F, 0.07F, 0.02F, 0.12F, 0.55F * a);
                    AmMundoFx.L_BRILHO.sprite(x, y, z, sz, 0.55F, 0.22F, 0.95F, 0.22F * a);

                    if (i % 3 == 0) AmMundoFx.L_ALMA.sprite(x + (float) Math.sin(ph) * 0.8F, y,
                            z + (float) Math.cos(ph) * 0.8F, 0.3F, 0.45F, 0, 0,
                            0, 1, 1, 0.75F, 0.6F, 1, 0.7F * a);
                } else {

                    AmMundoFx.L_BRILHO.sprite(x, y, z, sz, 1, 0.5F, 0.16F, 0.3F * a);
                    AmMundoFx.L_BRILHO.sprite(x + (float) Math.sin(ph * 1.7) * 0.6F, y + (float) Math.cos(ph) * 0.6F,
                            z, 0.35F, 1, 0.75F, 0.35F, 0.9F * a);
                }
            }
        }
    }

    /**
     * True when the level holds a ColheitaCriatura of this model that is not a copy, inside a box
     * 40 wide around w that reaches 16 below and 24 above it.
     */
    static boolean realPerto(Minecraft mc, String modelo, double[] w) {
        AABB caixa = new AABB(w[0] - 20, w[1] - 16, w[2] - 20, w[0] + 20, w[1] + 24, w[2] + 20);
        List<ColheitaCriatura> l = mc.f_91073_.m_6443_(ColheitaCriatura.class, caixa,
                e -> !(e instanceof Duble) && modelo.equals(e.modelo()));
        return !l.isEmpty();
    }

    static void desenharUm(Minecraft mc, MultiBufferSource.BufferSource buffers, Duble d, double[] w, double yaw,
                            double pitch, double rolo, float meio, float escalaExtra) {
        // The position and all six fields below take w.
        d.m_6034_(w[0], w[1], w[2]);
        d.f_19854_ = w[0];
        d.f_19855_ = w[1];
        d.f_19856_ = w[2];
        d.f_19790_ = w[0];
        d.f_19791_ = w[1];
        d.f_19792_ = w[2];

        // The show yaw is turned into a direction, rotated into the world frame by AmMundo.fx and
        // fz, and converted back with atan2. For example, yaw 0 with fx 0 and fz 1 gives dx 0, dz
        // -1 and a world yaw of 180.
        double yr = Math.toRadians(yaw);
        double sx = Math.sin(yr), sz = -Math.cos(yr);
        double fx = AmMundo.fx(), fz = AmMundo.fz();
        double dx = -fz * sx + fx * sz, dz = fx * sx + fz * sz;
        float yMc = (float) Math.toDegrees(Math.atan2(-dx, dz));
        d.m_146922_(yMc);
        d.f_19859_ = yMc;
        d.f_20883_ = yMc;
        d.f_20884_ = yMc;
        d.f_20885_ = yMc;
        d.f_20886_ = yMc;
        d.m_146926_(0);
        d.f_19860_ = 0;

        PoseStack ps = new PoseStack();

        // The first pose entry takes both of its matrices from ColheitaDraw.vista; the translation
        // then places the model at w relative to the camera.
        ps.m_85850_().m_252922_().set(ColheitaDraw.vista);
        ps.m_85850_().m_252943_().set(new Matrix3f(ColheitaDraw.vista));
        ps.m_85837_(w[0] - AmMundo.camX, w[1] - AmMundo.camY, w[2] - AmMundo.camZ);

        // Tilt is applied in the actor's own facing frame: turn by th, apply pitch and the negated
        // roll, then turn back by -th. It is skipped when both are near zero.
        if (Math.abs(pitch) > 0.001 || Math.abs(rolo) > 0.001) {
            float th = (float) Math.atan2(dx, dz);
            ps.m_252781_(Axis.f_252436_.m_252961_(th));
            ps.m_252781_(Axis.f_252529_.m_252977_((float) pitch));
            ps.m_252781_(Axis.f_252403_.m_252977_((float) -rolo));
            ps.m_252781_(Axis.f_252436_.m_252961_(-th));
        }
        if (escalaExtra != 1.0F) ps.m_85841_(escalaExtra, escalaExtra, escalaExtra);
        // Light is sampled at the block 1.5 above w.
        int luz = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(w[0], w[1] + 1.5, w[2]));
        RenderSystem.depthMask(true);
        try {
            @SuppressWarnings("unchecked")
            EntityRenderer<? super Duble> r = mc.m_91290_().m_114382_(d);
            r.m_7392_(d, 0, mc.m_91296_(), ps, buffers, luz);
        } catch (RuntimeException | LinkageError f) {
            // Render failures are caught so one model cannot stop the frame, and the warning is
            // logged on at most one frame in 600.
            if (AmMundo.quadros % 600 == 1) AmCliente.LOG.warn("[Amanhecer] double {} failed: {}", d.modelo(),
                    f.toString());
        }
    }

    /**
     * Adds dissolve particles around an actor as it fades. Strength k = 1 - vis, so vis 0.4 gives
     * 0.6. AmMundo.pedir grants up to 40 particles; each index j takes fixed values from
     * ColheitaDraw.hash, so particles keep their pattern from frame to frame.
     */
    static void sumir(AmMotor.AtorS a, String modelo) {
        double k = 1.0 - AmMundo.clamp(a.vis, 0, 1);
        AmMundo.mundo(a.pos[0], a.pos[1], a.pos[2], PW);
        double alt = ColheitaModelos.de(modelo).altura();
        boolean sombra = "ceifador".equals(modelo);
        int n = AmMundo.pedir(40);
        double t = AmMundo.relogio;
        for (int j = 0; j < n; j++) {
            double h = ColheitaDraw.hash(j, 701), ang = ColheitaDraw.hash(j, 702) * Math.PI * 2;
            double r = 0.4 + ColheitaDraw.hash(j, 703) * 1.6;
            // sobe cycles from 0 to 1 at a rate set by h and lifts the particle up to 2.5 above a
            // base height that grows with k. The alpha k * sin(pi * sobe) fades each particle in
            // and out over a cycle.
            double sobe = (t * (0.6 + h) + ColheitaDraw.hash(j, 704)) % 1.0;
            double y = alt * Math.min(1.0, k * 1.4) * (0.15 + 0.85 * ColheitaDraw.hash(j, 705)) + sobe * 2.5;
            float x = AmMundo.rx(PW[0] + Math.cos(ang + t * 0.8) * r);
            float yy = AmMundo.ry(PW[1] + y);
            float z = AmMundo.rz(PW[2] + Math.sin(ang + t * 0.8) * r);
            float a1 = (float) (k * Math.sin(Math.PI * sobe));
            AmMundoFx.L_BRILHO_T.sprite(x, yy, z, 1.4F + (float) h, 0.05F, 0.02F, 0.09F, 0.7F * a1);
            // Every fourth particle gets a second sprite 0.6 higher: L_ALMA for "ceifador" and a
            // warm glow otherwise.
            if (j % 4 == 0) {
                if (sombra) AmMundoFx.L_ALMA.sprite(x, yy + 0.6F, z, 0.25F, 0.38F, 0, 0, 0, 1, 1, 0.75F, 0.62F, 1,
                        a1);
                else AmMundoFx.L_BRILHO.sprite(x, yy + 0.6F, z, 0.35F, 1, 0.55F, 0.18F, a1);
            }
        }
    }

    /**
     * Renders one general model per call, "ceifador" first and then "lorde", at scale 0.001 and 64
     * below the camera. It does nothing once both are done, when no show is coming, or when there
     * is no level.
     */
    static void aquecer(Minecraft mc, RenderLevelStageEvent e) {

        if (aquecidos >= 2 || !AmMundo.vaiHaverShow() || mc.f_91073_ == null) return;
        String m = aquecidos == 0 ? "ceifador" : "lorde";
        try (ScopedModelView sv = new ScopedModelView(new Matrix4f())) {
            Duble d = duble(mc, m);
            d.relogio = AmMundo.relogio;
            d.pedir("idle", 0);
            AmMundo.preparar(mc, e);
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            double[] w = new double[]{AmMundo.camX, AmMundo.camY - 64, AmMundo.camZ};
            desenharUm(mc, buffers, d, w, 0, 0, 0, 1.0F, 0.001F);
            buffers.m_109911_();
        } catch (RuntimeException | LinkageError ignorado) {

        } finally {
            // Depth writes are switched back on whatever happened.
            RenderSystem.depthMask(true);
        }
        // The counter advances even when rendering threw, so a failed model is not tried again.
        aquecidos++;
    }
}
