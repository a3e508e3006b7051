package com.dragonminez.champions.voo.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.firstperson.DMZPOVPlayerRenderer;
import com.dragonminez.client.render.firstperson.dto.FirstPersonManager;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.function.IntPredicate;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Supplies body positions for the flight effects.
 *
 * <p>While a player's body is drawn in the world, the world positions of its
 * hands, feet, shoulders, waist and head are read from the GeckoLib bone
 * transforms and kept per entity. The effects then ask for those positions
 * instead of computing the limbs themselves. When the body was not drawn
 * recently there is no answer and the caller falls back to its own data.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VooOssos {

    private VooOssos() {
    }

    /**
     * Anchor indices; each one is also a bit in the capture mask.
     */
    static final int MAO_D = 0;
    static final int MAO_E = 1;
    static final int PE_D = 2;
    static final int PE_E = 3;
    static final int OMBRO_D = 4;
    static final int OMBRO_E = 5;
    static final int CINTURA = 6;
    static final int CABECA = 7;

    /** Number of anchors. */
    static final int N = 8;

    /** Mask with every anchor captured. */
    static final int TODOS = (1 << MAO_D) | (1 << MAO_E) | (1 << PE_D) | (1 << PE_E) | (1 << OMBRO_D) | (1 << OMBRO_E) | (1 << CINTURA) | (1 << CABECA);

    /**
     * Bone-local Y of each anchor, in model pixels. {@code capturar} maps the
     * point {@code (0, y/16, 0)} through the bone matrix.
     */
    static final float[] Y_PX = {-10f, -10f, -12f, -12f, 0f, 0f, 0f, 4f};

    /** The body was captured this frame; every anchor is filled. */
    public static final int DESENHADO = 2;

    /** The body was captured in an earlier frame, no more than {@link #VELHO_MS} ago. */
    public static final int VELHO = 1;

    /** No usable capture. */
    public static final int NADA = 0;

    /** How long an older capture is still used, in milliseconds. */
    static final long VELHO_MS = 500;

    /**
     * What one body kept from its last complete capture.
     */
    static final class Corpo {

        /** Frame number of the capture. */
        int quadro = Integer.MIN_VALUE;

        /** Time of the capture, in milliseconds. */
        long ms;

        /** Partial tick the body was drawn with. */
        float parcial;

        /** Interpolated entity position at the capture. */
        double x;
        double y;
        double z;
        /** Eight points, three world coordinates each. */
        final double[] p = new double[N * 3];
    }

    /**
     * Bodies are keyed by entity id. They are removed when the entity leaves, the level changes,
     * or the player logs out.
     */
    private static final Int2ObjectOpenHashMap<Corpo> CORPOS = new Int2ObjectOpenHashMap<>();

    private static int quadro;

    /** Level the stored bodies belong to. */
    private static ClientLevel nivel;

    /** The thread that started the first render frame; other threads are ignored. */
    private static Thread dono;

    /**
     * This flag is never reset, so only the first failure is logged.
     */
    private static boolean avisouErro;

    /** No entity is being captured. */
    private static final int NINGUEM = Integer.MIN_VALUE;

    /** Entity currently being captured, and which anchors it has filled so far. */
    private static int armado = NINGUEM;
    private static int mascara;

    /** Scratch state reused for every capture. */
    private static final Matrix4f INV = new Matrix4f();
    private static final Matrix4f M = new Matrix4f();
    private static final Vector3f V = new Vector3f();
    /**
     * REL is not cleared between captures. Only the bits in mascara show which entries this
     * capture wrote, which is why fechar requires every bit before reading it.
     */
    private static final float[] REL = new float[N * 3];

    private static double ox;
    private static double oy;
    private static double oz;
    private static double px;
    private static double py;
    private static double pz;
    private static double limite2;
    private static float parcialArmado;

    // ------------------------------------------------------------------
    // Captura
    // ------------------------------------------------------------------

    /**
     * Starts capturing a player whose body is about to be drawn with the given
     * model matrix.
     */
    public static void comecar(Object renderer, Entity e, Matrix4f entrada, float pt) {
        // Disarm first, so a draw rejected below, such as a portrait of the same player, cannot
        // feed its bones into a capture armed earlier.
        armado = NINGUEM;

        if (!(e instanceof Player p) || entrada == null) {
            return;
        }

        try {
            if (!desenhaNoMundo(renderer, p)) return;

            // Render offset the entity renderer applies to this entity.
            Vec3 off = Minecraft.m_91087_().m_91290_().m_114382_(e).m_7860_(e, pt);
            // Largest accepted distance of an anchor from the origin.
            double h = Math.max(8.0, 4.0 * e.m_20206_());

            // The origin includes the render offset because the model matrix is placed there. The
            // stored entity position leaves it out, since noTick compares it with the player's
            // plain position.
            armar(e.m_19879_(), entrada, Mth.m_14139_(pt, e.f_19790_, e.m_20185_()) + off.f_82479_, Mth.m_14139_(pt, e.f_19791_, e.m_20186_()) + off.f_82480_, Mth.m_14139_(pt, e.f_19792_, e.m_20189_()) + off.f_82481_,

                    Mth.m_14139_(pt, e.f_19854_, e.m_20185_()), Mth.m_14139_(pt, e.f_19855_, e.m_20186_()), Mth.m_14139_(pt, e.f_19856_, e.m_20189_()), pt, h);
        } catch (RuntimeException falha) {
            armado = NINGUEM;
            avisar(falha);
        }
    }

    /**
     * Receives one bone of the body being drawn together with its pose matrix.
     */
    public static void osso(Entity actor, GeoBone bone, Matrix4f pose) {
        if (armado == NINGUEM || actor == null) return;
        osso(actor.m_19879_(), bone, pose);
    }

    static void osso(int id, GeoBone bone, Matrix4fc pose) {
        if (id != armado || bone == null || pose == null) {
            return;
        }
        // Bones with no anchors return 0 and cost no matrix work.
        int pts = pontosDoOsso(bone.getName());

        if (pts != 0) capturar(bone, pose, pts);
    }

    /**
     * Finishes the capture after the body has been drawn.
     */
    public static void terminar(Entity e) {
        if (armado == NINGUEM) return;
        if (e == null) {
            armado = NINGUEM;
            return;
        }
        fechar(e.m_19879_(), Util.m_137550_());
    }

    /**
     * Whether this draw is the player's body in the world view, as opposed to a
     * portrait, first person, a shadow pass or another projection.
     */
    static boolean desenhaNoMundo(Object renderer, Player p) {
        Minecraft mc = Minecraft.m_91087_();
        // dono is set by the first render tick. Until then draws on any thread are accepted.
        if (dono != null && Thread.currentThread() != dono) return false;
        // Only the instance the current level holds under this id is captured. Another entity
        // object with the same id is skipped.
        if (mc.f_91073_ == null || p.m_9236_() != mc.f_91073_ || mc.f_91073_.m_6815_(p.m_19879_()) != p) return false;
        if (PortraitRenderContext.active()) return false;
        if (p.m_5833_() || mc.f_91074_ != null && p.m_20177_(mc.f_91074_)) return false;
        if (renderer instanceof DMZPOVPlayerRenderer && FirstPersonManager.shouldRenderFirstPerson(p)) return false;
        if (!perspectiva(RenderSystem.getProjectionMatrix())) return false;
        return !IrisCompat.isRenderingShadowPass();
    }

    /**
     * Whether the projection is a perspective one: element [3][3] is 0 for
     * perspective and 1 for orthographic.
     */
    static boolean perspectiva(Matrix4fc proj) {
        // 0.5 sits between the two expected values, so small float drift on either side still
        // classifies correctly.
        return proj != null && Math.abs(proj.m33()) < 0.5f;
    }

    /**
     * Maps a bone name to the anchor bits it carries.
     */
    static int pontosDoOsso(String nome) {
        if (nome == null) {
            return 0;
        }
        return switch (nome) {
            case "right_arm" -> (1 << MAO_D) | (1 << OMBRO_D);
            case "left_arm" -> (1 << MAO_E) | (1 << OMBRO_E);
            case "right_leg" -> 1 << PE_D;
            case "left_leg" -> 1 << PE_E;
            case "waist" -> 1 << CINTURA;
            case "head" -> 1 << CABECA;
            default -> 0;
        };
    }

    // ------------------------------------------------------------------
    // Capture state
    // ------------------------------------------------------------------

    /**
     * Prepares the capture of one entity: keeps the inverse of the model matrix
     * and the positions needed to place the anchors in the world. Nothing is
     * armed when the matrix cannot be inverted.
     */
    static void armar(int id, Matrix4fc entrada, double oX, double oY, double oZ, double pX, double pY, double pZ, float pt, double limite) {
        armado = NINGUEM;
        mascara = 0;
        // The inverse is built in INV, and the caller's matrix is only read.
        INV.set(entrada);
        // A singular or non-finite matrix, such as one with zero scale, has no usable inverse.
        // armado stays NINGUEM, so the bones and fechar of this draw are ignored.
        float det = INV.determinant();
        if (!Float.isFinite(det) || Math.abs(det) < 1.0e-12f) {
            return;
        }
        INV.invert();
        ox = oX;
        oy = oY;
        oz = oZ;
        px = pX;
        py = pY;
        pz = pZ;
        parcialArmado = pt;
        limite2 = limite * limite;
        mascara = 0;
        armado = id;
    }

    /**
     * Stores the anchors carried by one bone, relative to the model origin.
     */
    static void capturar(GeoBone bone, Matrix4fc pose, int pts) {
        // INV times pose takes out the model matrix passed to comecar. The result is the bone's
        // pose relative to the model origin, and ox/oy/oz then place it in the world.
        noOsso(M.set(INV).mul(pose), bone);
        for (int i = 0; i < N; i++) {
            if ((pts & (1 << i)) == 0) continue;
            // Anchors are in pixels, 16 per block. A hand at -10 px becomes -0.625 along the
            // bone's Y, and a shoulder at 0 is the bone's own origin.
            M.transformPosition(V.set(0f, Y_PX[i] / 16f, 0f));
            REL[3 * i] = V.x;
            REL[3 * i + 1] = V.y;
            REL[3 * i + 2] = V.z;
        }
        mascara |= pts;
    }

    /**
     * Applies the bone's own translation, pivot, rotation and scale to the matrix.
     */
    /* package */ static Matrix4f noOsso(Matrix4f m, GeoBone b) {
        // The order is position, then pivot, then rotations Z, Y, X, then scale. Only the X
        // position is negated. Changing either the order or the signs moves every anchor.
        m.translate(-b.getPosX() / 16.0f, +b.getPosY() / 16.0f, +b.getPosZ() / 16.0f);

        m.translate(b.getPivotX() / 16.0f, b.getPivotY() / 16.0f, b.getPivotZ() / 16.0f);

        // A zero angle is skipped because rotating by zero leaves the matrix unchanged.
        if (b.getRotZ() != 0.0f) m.rotateZ(b.getRotZ());
        if (b.getRotY() != 0.0f) m.rotateY(b.getRotY());
        if (b.getRotX() != 0.0f) m.rotateX(b.getRotX());

        return m.scale(b.getScaleX(), b.getScaleY(), b.getScaleZ());
    }

    /**
     * Ends the capture and stores the body only when every anchor was captured,
     * is finite and lies within the distance limit.
     */
    static boolean fechar(int id, long ms) {
        // A call for another id still ends the current capture without storing it.
        boolean meu = armado != NINGUEM && armado == id;
        armado = NINGUEM;
        if (!meu || (mascara & 0xFF) != TODOS) {
            return false;
        }

        for (int i = 0; i < N; i++) {
            float x = REL[3 * i];
            float y = REL[3 * i + 1];
            float z = REL[3 * i + 2];
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                return false;
            }
            // Squaring in double keeps large finite floats from overflowing before the comparison.
            if ((double) x * x + (double) y * y + (double) z * z > limite2) {
                return false;
            }
        }

        // One Corpo per id is reused, and its array is overwritten in place on each new capture.
        Corpo c = CORPOS.get(id);
        if (c == null) {
            c = new Corpo();
            CORPOS.put(id, c);
        }
        c.quadro = quadro;
        c.ms = ms;
        c.parcial = parcialArmado;
        c.x = px;
        c.y = py;
        c.z = pz;
        for (int i = 0; i < N; i++) {
            c.p[3 * i] = ox + REL[3 * i];
            c.p[3 * i + 1] = oy + REL[3 * i + 1];
            c.p[3 * i + 2] = oz + REL[3 * i + 2];
        }
        return true;
    }

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    /** Whether this body was captured in the current frame. */
    public static boolean desenhado(int id) {
        Corpo c = CORPOS.get(id);
        return c != null && c.quadro == quadro;
    }

    /**
     * The anchors of a body captured in the current frame, or {@code null}.
     */
    public static VooFx.Ancoras ancoras(int id, double[] meio) {
        // Calls from any thread but the render thread get no answer, because the map and scratch
        // state are not shared.
        if (dono != null && Thread.currentThread() != dono) {
            return null;
        }
        Corpo c = CORPOS.get(id);

        if (c == null || c.quadro != quadro) return null;
        // An offset of zero returns the positions as captured, with no shift to a newer position.
        return new VooFx.Ancoras(meio, centro(c, 0, 0, 0), new double[][] {ponto(c, PE_D, 0, 0, 0), ponto(c, PE_E, 0, 0, 0)}, new double[][] {ponto(c, MAO_D, 0, 0, 0), ponto(c, MAO_E, 0, 0, 0)}, new double[][] {ponto(c, OMBRO_D, 0, 0, 0), ponto(c, OMBRO_E, 0, 0, 0)},
                ponto(c, CINTURA, 0, 0, 0));
    }

    /**
     * Partial tick of the last capture, or NaN if there is none.
     */
    public static float parcial(int id) {
        Corpo c = CORPOS.get(id);
        return c == null ? Float.NaN : c.parcial;
    }

    /**
     * Fills the player's anchors from the stored body, shifted to the player's
     * current position. Returns {@link #DESENHADO}, {@link #VELHO} or
     * {@link #NADA}; an older capture fills only centre, feet and hands.
     */
    public static int noTick(VooFx.Jogador j) {
        if (dono != null && Thread.currentThread() != dono) return NADA;
        return noTick(j, Util.m_137550_());
    }

    static int noTick(VooFx.Jogador j, long agoraMs) {
        if (j == null || j.pos == null) {
            return NADA;
        }
        Corpo c = CORPOS.get(j.id);
        if (c == null) {
            return NADA;
        }

        boolean fresco = c.quadro == quadro;

        // With a capture at 1000 ms, a query at 1400 ms returns VELHO and one at 1600 ms returns
        // NADA. A capture is fresh only until the next frame starts.
        if (!fresco && agoraMs - c.ms > VELHO_MS) {
            return NADA;
        }

        // Shift from the position at capture time to the current one.
        double dx = j.pos[0] - c.x;
        double dy = j.pos[1] - c.y;
        double dz = j.pos[2] - c.z;

        j.centro = centro(c, dx, dy, dz);
        j.pes = new double[][] {ponto(c, PE_D, dx, dy, dz), ponto(c, PE_E, dx, dy, dz)};
        j.maos = new double[][] {ponto(c, MAO_D, dx, dy, dz), ponto(c, MAO_E, dx, dy, dz)};

        // An older capture leaves j.ombros and j.cintura as they were before the call.
        if (!fresco) {
            return VELHO;
        }

        j.ombros = new double[][] {ponto(c, OMBRO_D, dx, dy, dz), ponto(c, OMBRO_E, dx, dy, dz)};
        j.cintura = ponto(c, CINTURA, dx, dy, dz);
        return DESENHADO;
    }

    /** One stored anchor, shifted by the given offset. */
    private static double[] ponto(Corpo c, int i, double dx, double dy, double dz) {
        return new double[] {c.p[3 * i] + dx, c.p[3 * i + 1] + dy, c.p[3 * i + 2] + dz};
    }

    /** Centre of the body, shifted by the given offset. */
    private static double[] centro(Corpo c, double dx, double dy, double dz) {
        double[] r = new double[3];
        for (int k = 0; k < 3; k++) {
            // 21 is CABECA*3, and 6 and 9 are PE_D*3 and PE_E*3. Head at y 1.8 with feet at 0 and
            // 0.1 gives a centre y of 0.5*(1.8+0.05) = 0.925.
            r[k] = 0.5 * (c.p[21 + k] + 0.5 * (c.p[6 + k] + c.p[9 + k])); // halfway between the head and the midpoint of the feet
        }
        r[0] += dx;
        r[1] += dy;
        r[2] += dz;
        return r;
    }

    // ------------------------------------------------------------------
    // Events and maps
    // ------------------------------------------------------------------

    /**
     * Starts a new frame; clears the stored bodies when the level changed.
     */
    @SubscribeEvent
    public static void aoComecarQuadro(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        if (dono == null) {
            dono = Thread.currentThread();
        }
        ClientLevel agora = Minecraft.m_91087_().f_91073_;
        // Entity ids belong to one level, so bodies from the previous level are dropped before
        // their ids can match new entities.
        if (agora != nivel) {
            limpar();
            nivel = agora;
        }
        avancarQuadro();
    }

    /**
     * Advances the frame counter, so earlier captures are no longer fresh.
     */
    static void avancarQuadro() {
        // Clearing armado here means a capture never finished in one frame cannot collect bones in
        // the next.
        quadro++;
        armado = NINGUEM;
    }

    /**
     * Forgets an entity that left a client level.
     */
    @SubscribeEvent
    public static void aoSairDoNivel(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            esquecer(event.getEntity().m_19879_());
        }
    }

    /**
     * Drops everything on logout.
     */
    @SubscribeEvent
    public static void aoDeslogar(ClientPlayerNetworkEvent.LoggingOut event) {
        limpar();
        nivel = null;
    }

    /** Forgets one body. */
    public static void esquecer(int id) {
        CORPOS.remove(id);
    }

    /** Forgets every body whose id matches the predicate. */
    public static void esquecer(IntPredicate saiu) {
        CORPOS.int2ObjectEntrySet().removeIf(e -> saiu.test(e.getIntKey()));
    }

    /** Forgets every body and cancels the current capture. */
    public static void limpar() {
        CORPOS.clear();
        armado = NINGUEM;
    }

    /** Number of stored bodies. */
    static int guardados() {
        return CORPOS.size();
    }

    /** Logs the first capture failure only. */
    private static void avisar(RuntimeException falha) {
        if (avisouErro) {
            return;
        }
        avisouErro = true;
        LogUtil.error(Env.CLIENT, "entregas-voo: os ossos do voo falharam: {}", falha.toString());
    }
}
