/*
 * Renders event players as puppets on the client. For each player with a slot, a pose is built
 * from the script for the current sample, adjusted by the scene, turned into a world position and
 * drawn there instead of where the entity stands. pose caches one result per entity id per sample
 * object, and the public visibility, position and draw hooks all read through it; they turn
 * runtime errors into their "not handled" answer. contexto gathers input, dragon head, arrival
 * packet and rank into the context the script reads. A thread-local flag marks dispatcher calls
 * made from here, so the draw hook returns false for them instead of re-entering.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.dragonminez.champions.eventoaovivo.comum.EvCaminho;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios;
import com.dragonminez.champions.eventoaovivo.comum.EvFormacao;
import com.dragonminez.champions.eventoaovivo.comum.EvFxBase;
import com.dragonminez.champions.eventoaovivo.comum.EvIds;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.comum.EvTempos;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class EvMarionete {

    private EvMarionete() {}

    // Set while rendering through this class, so the render hook does not recurse.
    private static final ThreadLocal<Boolean> DENTRO = ThreadLocal.withInitial(() -> false);

    /**
     * Runs r with the recursion flag set and then puts back the earlier value, so nested use keeps
     * the outer state.
     */
    static void semMarionete(Runnable r) {
        boolean antes = DENTRO.get();
        DENTRO.set(true);
        try {
            r.run();
        } finally {
            DENTRO.set(antes);
        }
    }

    /**
     * Builds the script context for entity e. Input state, release time and the arrival landing
     * point come from the local player's own data; other entities get their current position, yaw
     * and a wave number taken from their rank.
     */
    static EvFormacao.Ctx contexto(EvMotor.Amostra S, Entity e) {
        Minecraft mc = Minecraft.m_91087_();
        boolean eu = (e == mc.f_91074_);
        EvFormacao.Ctx c = new EvFormacao.Ctx();
        c.eu = eu;
        c.cenario = S.cenario == null ? "" : S.cenario;
        c.inter = S.inter == null ? null : new EvFormacao.Inter(S.inter.id(), S.inter.tl(), S.inter.virou());
        c.votoLado = eu ? ladoDoVoto(e) : 0;
        if (eu) {
            c.segura = EvEntrada.segurando(2);
            c.ki     = EvEntrada.segurando(1);
        }
        // soltouEm records the sample time at which the local player first stopped holding input 2
        // during an "agarra" interaction. Example: holding at t=3.0 keeps NaN, released at 3.5
        // stores 3.5, still released at 4.0 keeps 3.5. Holding again or leaving the interaction
        // resets it to NaN.
        if (eu) {
            boolean seg = Boolean.TRUE.equals(c.segura);
            if (seg || S.inter == null || !"agarra".equals(S.inter.id())) {
                soltouEm = Double.NaN;
            } else if (Double.isNaN(soltouEm)) {
                soltouEm = S.t;
            }
            c.soltou = Double.isNaN(soltouEm) ? null : soltouEm;
        }
        EvFxBase.Ctx fx = EvVisual.ultimoCtx();
        if (fx != null) c.rostoRei = fx.reiRosto;
        EvAtores.Cabeca cd = EvVisual.cabecaDragao(S);
        if (cd != null) {
            c.cabecaDragao = cd.pos();
            c.frenteDragao = cd.frente();
            c.escalaDragao = cd.escala();
        }
        EvPacotes.EvChegadaS2C ch = EvCliente.chegada;
        if (ch != null) c.praca = new double[]{ch.dx(), ch.dy(), ch.dz()};
        c.revela = revela();
        c.saidaChegada = saidaChegada();
        if (eu && ch != null) {
            c.pouso = new double[]{ch.px(), ch.py(), ch.pz()};
            c.pousoYaw = ch.pyaw();
            c.onda = ch.onda();
        } else if (!eu) {
            c.pouso = new double[]{e.m_20185_(), e.m_20186_(), e.m_20189_()};
            c.pousoYaw = e.m_146908_();
            // Integer division groups ranks into waves of eight: rank 17 gives wave 2, and a
            // missing rank gives 0.
            c.onda = rank(e) / 8;
        }
        return c;
    }

    /**
     * NaN means "no release recorded"; it is shared for the local player only.
     */
    private static double soltouEm = Double.NaN;

    /**
     * Distance in blocks ahead of the path pose at which the arrival exit point is placed.
     */
    static final double SAIDA_CHEGADA = 10.0D;

    static Double revela() {
        double r = EvVisual.revelaEm();
        return Double.isNaN(r) ? null : r;
    }

    private static double saidaEm = Double.NaN;
    private static Object saidaDe;
    private static double[] saida;

    /**
     * Returns the point SAIDA_CHEGADA blocks ahead of the camera path pose at the reveal moment,
     * offset by the arrival origin. It returns null until path, arrival packet, timings and reveal
     * time all exist.
     */
    static double[] saidaChegada() {
        EvCaminho.Caminho cm = EvCliente.caminho;
        EvPacotes.EvChegadaS2C ch = EvCliente.chegada;
        EvTempos T = EvCliente.tempos();
        Double r = revela();
        if (cm == null || ch == null || T == null || r == null) return null;
        // The result is reused while the path object and reveal time are unchanged; saidaEm starts
        // as NaN, so the first call always computes.
        if (saida != null && saidaDe == cm && saidaEm == r) return saida;
        EvCaminho.Pose k = cm.amostrar(r - T.revela);
        double yaw = Math.toRadians(k.yaw());
        double pitch = Math.toRadians(k.pitch());
        // Forward unit vector from yaw and pitch in degrees; yaw 0 and pitch 0 give (0, 0, 1), so
        // the exit lies 10 blocks along +z from the pose.
        double fx = -Math.sin(yaw) * Math.cos(pitch);
        double fy = -Math.sin(pitch);
        double fz =  Math.cos(yaw) * Math.cos(pitch);
        saida = new double[]{
            ch.dx() + k.x() + fx * SAIDA_CHEGADA,
            ch.dy() + k.y() + fy * SAIDA_CHEGADA,
            ch.dz() + k.z() + fz * SAIDA_CHEGADA
        };
        saidaDe = cm;
        saidaEm = r;
        return saida;
    }

    /**
     * Maps the vote side found from x relative to the event origin: side 1 gives -1, side 2 gives
     * 1, anything else or another dimension gives 0.
     */
    static double ladoDoVoto(Entity e) {
        if (!EvCliente.naDimensaoDoEvento()) return 0;
        int l = EvPalco.ladoVoto(e.m_20185_() - EvIds.ORIGEM[0]);
        return l == 1 ? -1 : (l == 2 ? 1 : 0);
    }

    static int rank(Entity e) {
        return EvCliente.ranks.getOrDefault(e.m_19879_(), 0);
    }

    // Poses computed for the current sample, keyed by entity id.
    private static final Map<Integer, EvFormacao.Pose> CACHE = new HashMap<>();

    /**
     * Sample object the cache was filled for; it is compared by identity, so a new sample object
     * empties the cache.
     */
    private static EvMotor.Amostra cacheDe;

    private static ResourceLocation texBranca;
    /**
     * Set once ghost rendering has thrown, after which ghost mode stays off.
     */
    private static boolean semFantasma;

    /**
     * Returns the cached pose for a player while the event is active. A null result is cached as
     * well, so poseAgora runs at most once per entity per sample.
     */
    public static EvFormacao.Pose pose(Entity e) {
        if (!(e instanceof Player) || !EvCliente.ativo()) return null;
        EvMotor.Amostra S0 = EvCliente.amostra();
        if (S0 != cacheDe) { CACHE.clear(); cacheDe = S0; }
        if (CACHE.containsKey(e.m_19879_())) return CACHE.get(e.m_19879_());
        EvFormacao.Pose r = poseAgora(e);
        CACHE.put(e.m_19879_(), r);
        return r;
    }

    /**
     * Computes a pose without the cache. There is none without a slot, without a sample or beat,
     * or while the beat mode is "JOGO"; negative slot indices are clamped to 0.
     */
    static EvFormacao.Pose poseAgora(Entity e) {
        int[] v = EvCliente.vagas.get(e.m_19879_());
        if (v == null) return null;
        EvMotor.Amostra S = EvCliente.amostra();
        if (S == null || S.beat == null || "JOGO".equals(S.beat.modo())) return null;
        int k = Math.max(0, v[0]);
        EvFormacao.Pose p = EvFormacao.corpo(EvCliente.roteiro(), k, S.t, S.tv, contexto(S, e));
        if (p != null) ajusteDoMundo(p, k, S);
        return p;
    }

    /**
     * Applies the scene's per-slot adjustment to visible "mundo" poses: it adds an offset and a
     * yaw, scales timeline time, and optionally quantizes time and snaps the position to a grid.
     * Scenes absent from EvCenarios.CORPOS leave the pose untouched.
     */
    static void ajusteDoMundo(EvFormacao.Pose p, int k, EvMotor.Amostra S) {
        if (!p.visivel() || !"mundo".equals(p.modo()) || p.pos() == null) return;
        String cen = EvCenariosRender.resolver(S.cenario, S);
        if (cen == null || !EvCenarios.CORPOS.containsKey(cen)) return;
        EvCenarios.Ajuste a = EvCenarios.ajusteCorpo(cen, k, S.tv, EvFormacao.sorte(k));
        double[] q = {
            p.pos[0] + a.d()[0],
            p.pos[1] + a.d()[1],
            p.pos[2] + a.d()[2]
        };
        p.yaw += a.yaw();
        if (a.tempo() != 1.0D) p.tl *= a.tempo();
        // Rounds time down to steps of 1/quantiza: with quantiza 4, tl 1.37 becomes floor(5.48)/4
        // = 1.25.
        if (a.quantiza() > 0.0D) p.tl = Math.floor(p.tl * a.quantiza()) / a.quantiza();
        if (a.grade() > 0.0D) {
            // Snaps each axis to the nearest grid multiple: with grid 0.5, 2.3 becomes
            // round(4.6)*0.5 = 2.5.
            for (int i = 0; i < 3; i++) q[i] = Math.round(q[i] / a.grade()) * a.grade();
        }
        p.pos = q;
    }

    /**
     * Converts a pose to world coordinates. "mundo" is relative to the event origin and only valid
     * in the event dimension, "local" offsets the entity's Vec3 at partial tick pt, and "real" is
     * absolute; other modes return null.
     */
    static Vec3 mundo(Entity e, EvFormacao.Pose p, float pt) {
        double[] q = p.pos();
        switch (p.modo()) {
            case "mundo":
                if (!EvCliente.naDimensaoDoEvento()) return null;
                return new Vec3(EvIds.ORIGEM[0] + q[0], EvIds.ORIGEM[1] + q[1], EvIds.ORIGEM[2] + q[2]);
            case "local": {
                // A "local" pose uses desloca when present and otherwise falls back to pos as the
                // offset.
                double[] d = p.desloca != null ? p.desloca : q;
                Vec3 b = e.m_20318_(pt);
                return new Vec3(b.f_82479_ + d[0], b.f_82480_ + d[1], b.f_82481_ + d[2]);
            }
            case "real":
                return new Vec3(q[0], q[1], q[2]);
            default:
                return null;
        }
    }

    /**
     * Rotates the pose stack by giro (degrees) about a pivot given in the body frame, where
     * pivo[0] runs along r, pivo[2] along b and pivo[1] is vertical. Nothing happens when giro is
     * null.
     */
    static void girar(PoseStack ps, double cx, double cy, double cz,
                      double yawMc, double[] giro, double[] pivo) {
        if (giro == null) return;
        double r = Math.toRadians(yawMc);
        double rx = -Math.cos(r), rz = -Math.sin(r);
        double bx =  Math.sin(r), bz = -Math.cos(r);
        // Without a pivot the rotation is about a point one block above the base.
        double[] pv = pivo != null ? pivo : new double[]{0, 1, 0};
        double px = cx + rx * pv[0] + bx * pv[2];
        double py = cy + pv[1];
        double pz = cz + rz * pv[0] + bz * pv[2];
        // giro[1] turns about the vertical axis, then giro[0] about the r axis and giro[2] about
        // the b axis, both derived from the yaw.
        Quaternionf q = new Quaternionf()
                .rotationAxis((float) Math.toRadians(giro[1]), 0, 1, 0)
                .mul(new Quaternionf()
                        .rotationAxis((float) Math.toRadians(giro[0]), (float) rx, 0, (float) rz))
                .mul(new Quaternionf()
                        .rotationAxis((float) Math.toRadians(giro[2]), (float) bx, 0, (float) bz));
        // Translating to the pivot, rotating and translating back makes the rotation happen about
        // the pivot rather than the stack origin.
        ps.m_85837_(px, py, pz);
        ps.m_252781_(q);
        ps.m_85837_(-px, -py, -pz);
    }

    /**
     * Unpacks both light components, raises each to at least 12 and repacks them.
     */
    static int luzDoPalco(int l) {
        return LightTexture.m_109885_(
                Math.max(LightTexture.m_109883_(l), 12),
                Math.max(LightTexture.m_109894_(l), 12));
    }

    /**
     * Redraws a player with extra light when no puppet pose applies. In the event dimension both
     * components are floored at 12; elsewhere only the local player is redrawn, floored at 10, and
     * only before t 0.5.
     */
    static boolean luzDoPalco(EntityRenderDispatcher d, Entity e, double x, double y, double z,
                              float yaw, float pt, PoseStack ps, MultiBufferSource buf, int luz) {
        if (!(e instanceof Player) || !EvCliente.ativo()) return false;
        int l;
        if (EvCliente.naDimensaoDoEvento()) {
            l = luzDoPalco(luz);
        } else {
            EvMotor.Amostra S = EvCliente.amostra();
            // The negated comparison also rejects a NaN time.
            if (e != Minecraft.m_91087_().f_91074_ || S == null || !(S.t < 0.5D)) return false;
            l = LightTexture.m_109885_(Math.max(LightTexture.m_109883_(luz), 10),
                    Math.max(LightTexture.m_109894_(luz), 10));
        }
        // If the light is already high enough, false lets the normal draw go ahead unchanged.
        if (l == luz) return false;
        DENTRO.set(true);
        try { d.m_114384_(e, x, y, z, yaw, pt, ps, buf, l); }
        finally { DENTRO.set(false); }
        return true;
    }

    static boolean fantasmas() {
        EvMotor.Amostra S = EvCliente.amostra();
        return S != null && "sombras".equals(S.cenario);
    }

    /**
     * Wraps buf so that render types with one particular vertex format are swapped for a
     * single-color texture type, while every other type passes through. The 16x16 texture is
     * created and registered on first use and then reused.
     */
    static MultiBufferSource branco(MultiBufferSource buf) {
        if (texBranca == null) {
            NativeImage img = new NativeImage(16, 16, false);
            img.m_84997_(0, 0, 16, 16, 0xFFF4F2EE);
            texBranca = Minecraft.m_91087_().m_91097_().m_118490_(
                    "dmz_evento_fantasma", new DynamicTexture(img));
        }
        RenderType rt = RenderType.m_110458_(texBranca);
        return tipo -> tipo.m_110508_() == DefaultVertexFormat.f_85812_
                ? buf.m_6299_(rt) : buf.m_6299_(tipo);
    }

    /**
     * True only when a puppet pose exists; errors count as false.
     */
    public static boolean forcaVisivel(Entity e) {
        try {
            EvFormacao.Pose p = pose(e);
            return p != null && p.marionete();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Frustum culling of puppets is on unless the system property equals "false", ignoring case;
     * an absent property keeps it on.
     */
    static final boolean RECORTE =
            !"false".equalsIgnoreCase(
                    System.getProperty("dragonminez.champions.show.recorteMarionete"));

    /**
     * Tri-state visibility: null means no puppet opinion, TRUE means always shown (local player,
     * culling off, or no world position), FALSE means the pose is hidden, and otherwise a box
     * around the pose position is tested.
     */
    public static Boolean visivel(Entity e, Frustum fr) {
        try {
            EvFormacao.Pose p = pose(e);
            if (p == null || !p.marionete()) return null;
            if (!RECORTE || fr == null || e == Minecraft.m_91087_().f_91074_) {
                return Boolean.TRUE;
            }
            if (!p.visivel()) return Boolean.FALSE;
            Vec3 w = mundo(e, p, 1.0f);
            if (w == null) return Boolean.TRUE;
            // Box 5.2 blocks wide in x and z, from 1.2 below to 3.8 above the pose point, so
            // rotated or offset bodies stay inside it.
            return fr.m_113029_(new AABB(
                    w.f_82479_ - 2.6D, w.f_82480_ - 1.2D, w.f_82481_ - 2.6D,
                    w.f_82479_ + 2.6D, w.f_82480_ + 3.8D, w.f_82481_ + 2.6D));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * World position of a visible puppet at partial tick pt, or null when there is none or it
     * cannot be placed.
     */
    public static Vec3 posicaoVisivel(Entity e, float pt) {
        try {
            EvFormacao.Pose p = pose(e);
            if (p == null || !p.marionete() || !p.visivel()) return null;
            return mundo(e, p, pt);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Largest near-camera hiding distance used for the local player.
     */
    static final double PERTO_DA_LENTE = 2.2;

    /**
     * Returns true when this call handled the entity, whether by drawing or by deliberately hiding
     * it, and false when the normal draw should run. The flag makes the inner dispatcher calls
     * return false at once.
     */
    public static boolean desenhar(EntityRenderDispatcher d, Entity e, double x, double y, double z,
                                   float yaw, float pt, PoseStack ps, MultiBufferSource buf, int luz) {
        if (DENTRO.get()) return false;
        EvFormacao.Pose p;
        try { p = pose(e); } catch (RuntimeException ex) { return false; }
        if (p == null) return luzDoPalco(d, e, x, y, z, yaw, pt, ps, buf, luz);
        // Poses in "nenhum" or "local" mode go on even when marked invisible; "nenhum" then
        // reaches mundo, gets null and returns false.
        boolean doMundoDele = "nenhum".equals(p.modo()) || "local".equals(p.modo());
        if (!p.visivel() && !doMundoDele) return true;
        if (!p.marionete()) return luzDoPalco(d, e, x, y, z, yaw, pt, ps, buf, luz);

        Vec3 w = mundo(e, p, pt);
        if (w == null) return false;
        Vec3 cam = d.f_114358_.m_90583_();
        // While the event camera is active, a body whose point 0.9 above its base lies within the
        // lens distance is hidden. For the local player the distance is capped: a lens of 5
        // becomes 2.2, so at distance 2 the body is hidden.
        if (EvCamera.ativa()) {
            double dx = w.f_82479_ - cam.f_82479_;
            double dy = (w.f_82480_ + 0.9D) - cam.f_82480_;
            double dz = w.f_82481_ - cam.f_82481_;
            double lente = EvCamera.lenteAgora();
            if (lente > PERTO_DA_LENTE && e == Minecraft.m_91087_().f_91074_) lente = PERTO_DA_LENTE;
            if (dx * dx + dy * dy + dz * dz < lente * lente) return true;
        }

        // The six yaw-related values are saved, set to the pose yaw for the draw, and restored in
        // the outer finally even if rendering throws.
        LivingEntity le = e instanceof LivingEntity l ? l : null;
        float[] salvo = le == null ? null : new float[]{
            le.f_20883_, le.f_20884_, le.f_20885_, le.f_20886_,
            le.m_146908_(), le.f_19859_
        };
        float yy = (float) p.yaw();
        if (le != null) {
            le.f_20886_ = yy;
            le.f_20885_ = yy;
            le.f_20884_ = yy;
            le.f_20883_ = yy;
            le.m_146922_(yy);
            le.f_19859_ = yy;
        }

        DENTRO.set(true);
        try {
            // Light is sampled one block above the pose point, merged with the incoming light by
            // taking the larger value of each component, then floored in the event dimension.
            int l = Minecraft.m_91087_().f_91073_ == null ? luz
                    : LevelRenderer.m_109541_(Minecraft.m_91087_().f_91073_,
                            BlockPos.m_274561_(w.f_82479_, w.f_82480_ + 1.0, w.f_82481_));
            l = LightTexture.m_109885_(Math.max(LightTexture.m_109883_(l), LightTexture.m_109883_(luz)),
                    Math.max(LightTexture.m_109894_(l), LightTexture.m_109894_(luz)));
            if (EvCliente.naDimensaoDoEvento()) l = luzDoPalco(l);
            ps.m_85836_();
            try {
                girar(ps, w.f_82479_ - cam.f_82479_, w.f_82480_ - cam.f_82480_,
                      w.f_82481_ - cam.f_82481_, yy, p.giro, p.pivo);
                boolean fant = fantasmas() && !semFantasma;
                // A dispatcher flag is turned off for this draw and set back from the client
                // option in finally.
                d.m_114468_(false);
                try {
                    if (fant) {
                        // For the ghost look, both matrices of the current top entry are copied
                        // into a separate stack, so the draw starts from the same transform
                        // without using ps itself.
                        PoseStack descartavel = new PoseStack();
                        descartavel.m_85850_().m_252922_().set(ps.m_85850_().m_252922_());
                        descartavel.m_85850_().m_252943_().set(ps.m_85850_().m_252943_());
                        d.m_114384_(e, w.f_82479_ - cam.f_82479_,
                                w.f_82480_ - cam.f_82480_,
                                w.f_82481_ - cam.f_82481_, yy, pt, descartavel,
                                branco(buf), 0xF000F0);
                    } else {
                        d.m_114384_(e, w.f_82479_ - cam.f_82479_,
                                w.f_82480_ - cam.f_82480_,
                                w.f_82481_ - cam.f_82481_, yy, pt, ps, buf, l);
                    }
                } catch (RuntimeException f) {
                    // Failures outside ghost mode propagate.
                    if (!fant) throw f;
                    // Ghost rendering failed: disable it and draw normally.
                    semFantasma = true;
                    d.m_114384_(e, w.f_82479_ - cam.f_82479_,
                            w.f_82480_ - cam.f_82480_,
                            w.f_82481_ - cam.f_82481_, yy, pt, ps, buf, l);
                }
            } finally {
                ps.m_85849_();
                d.m_114468_(Minecraft.m_91087_().f_91066_.m_231818_().m_231551_());
            }
        } finally {
            DENTRO.set(false);
            // Restores the saved values in the order they were captured.
            if (le != null) {
                le.f_20883_ = salvo[0];
                le.f_20884_ = salvo[1];
                le.f_20885_ = salvo[2];
                le.f_20886_ = salvo[3];
                le.m_146922_(salvo[4]);
                le.f_19859_ = salvo[5];
            }
        }
        return true;
    }
}
