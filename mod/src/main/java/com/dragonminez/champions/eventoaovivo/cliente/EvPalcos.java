/*
 * Client-side stage router for the live event. Each frame it picks which staged scene takes over
 * the view from the server clock, the portal timestamp and the script sample, and caches that
 * choice per frame. The choice drives three paths: the camera hook registered with EvCamera, the
 * AFTER_LEVEL pass that draws the dome, the plugged scenario, the effects and the players' bodies,
 * and the ScreenEvent handler that suppresses loading screens. The client tick records when the
 * reach and the portal start and when the event world is first drawn, and it reports readiness to
 * the server once per session. pose and desenhar write the shared stage origin, and ctxDo reads it
 * afterwards.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.eventoaovivo.comum.EvCameraRegras;
import com.dragonminez.champions.eventoaovivo.comum.EvCeu;
import com.dragonminez.champions.eventoaovivo.comum.EvFenda;
import com.dragonminez.champions.eventoaovivo.comum.EvFormacao;
import com.dragonminez.champions.eventoaovivo.comum.EvFx;
import com.dragonminez.champions.eventoaovivo.comum.EvFxBase;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.eventoaovivo.rede.EvRede;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Roteador de palco: decide, a cada quadro, qual cena está no ar (vórtice/alcance/
 * bastidor/túnel/portal) e qual câmera ela usa.
 *
 * Desenha o domo da cena, a cena plugada em {@link #CENARIO} e, por cima, os atores
 * (via {@link EvAtoresRender}) e os corpos dos players nas poses do palco.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvPalcos {

    /** Plugue das cenas: recebe a cena ativa a cada quadro. */
    public interface Cenario {
        /**
         * Called from desenhar only while the active scene covers the world, with tl in seconds,
         * the possibly null sample and the stage origin; a RuntimeException thrown here is logged
         * and the rest of the frame still draws.
         */
        void desenhar(Palco palco, double tl, EvMotor.Amostra amostra, Vec3 origin, Matrix4f viewMatrix, float partialTick);
    }

    /**
     * Read once into a local before use; while it is null, covering scenes show only the dome, the
     * effects and the bodies.
     */
    public static volatile Cenario CENARIO;

    /**
     * Seconds the reach scene stays up after the tick sees a new mode-2 session.
     */
    static final double ALCANCE_DUR = 3.0;
    /**
     * Seconds the portal scene lasts after EvCliente.portalEm.
     */
    static final double PORTAL_DUR = 5.0;
    /**
     * The portal covers the world only for tl in [1.5, 3.9); before 1.5 it plays over the real
     * world at the captured foot position.
     */
    static final double PORTAL_COBRE_DE = 1.5;
    static final double PORTAL_COBRE_ATE = 3.9;
    /**
     * Extra seconds past the end of B02 during which the vortex is held while the event world is
     * not ready.
     */
    static final double SEGURA_VORTICE = 8.0;

    private EvPalcos() {}

    /** Quem está no ar. **/
    public enum Palco { VORTICE, ALCANCE, BASTIDOR, TUNEL, PORTAL }

    /** A cena ativa: qual, quanto de tempo ela tem, e se cobre o mundo (telão de cor). */
    public record Agora(Palco palco, double tl, boolean cobre) {}

    /** Deslocamento do andaime do túnel em relação ao pé do jogador. */
    static final double[] ANCORA_TUNEL = {0.0, 16.0, EvPalco.MULTIDAO[2] + 7.0};

    /**
     * Frame number of the cached agora; -1 forces a calculation on the first call.
     */
    private static long quadroAgora = -1;
    private static Agora agora;
    /**
     * Written by pose and desenhar, and read by ctxDo and origemVortice, so it holds the origin of
     * the last frame computed.
     */
    private static Vec3 origem = Vec3.f_82478_;

    /**
     * Server-clock seconds when the reach started; NaN until a mode-2 session is first seen.
     */
    private static double alcanceDesde = Double.NaN;
    /**
     * Last portalEm already handled; starting at NaN makes the first comparison differ, so the
     * first portal is always picked up.
     */
    private static double portalVisto = Double.NaN;
    private static UUID alcanceSessao;
    /**
     * Player foot and yaw captured when a new portal starts; they anchor the portal's opening and
     * its effect context.
     */
    private static Vec3 portalPe;
    private static float portalYaw;
    /**
     * Server-clock seconds when the event world was first seen drawn; NaN outside a session or
     * before detection.
     */
    private static double mundoProntoDesde = Double.NaN;
    /**
     * One-shot flags for the two ready packets and a mark that the vortex covered at least once;
     * all are cleared when the session or sample goes away.
     */
    private static boolean avisouMundo;
    private static boolean avisouSoltou;
    private static boolean vorticeCobria;

    /**
     * Last valid tunnel pose of the local player, reused when its current pose is not usable.
     */
    private static EvFormacao.Pose ultimaNoTunel;

    /**
     * Per-frame cache of the vortex companions, keyed on EvVisual.quadro.
     */
    private static long quadroComp = -1;
    private static List<Entity> companheiros = List.of();

    static {
        // Registering in the static initializer makes the camera ask this class for a pose as soon
        // as it is loaded; ligar re-registers the hook if it was cleared.
        EvCamera.PALCO = EvPalcos::pose;
    }

    public static Agora agora() {
        // Returns the cached scene only when it was computed for this very frame; a negative frame
        // counter forces a recalculation on every call.
        if (quadroAgora == EvVisual.quadro && quadroAgora >= 0) return agora;
        quadroAgora = EvVisual.quadro;
        agora = calcular();
        return agora;
    }

    /** A cena que responde ao instante do roteiro (null quando não há cena no ar). */
    static Agora calcular() {
        // Checked in priority order: portal, reach, vortex, held vortex, backstage, tunnel; the
        // first match wins.
        double ms = EvRelogio.servidorMs();

        if (EvCliente.portal >= 0) {
            // Example: portalEm 10000 ms and now 12000 ms give tl 2.0, which falls inside [1.5,
            // 3.9), so the portal covers.
            double tl = (ms - EvCliente.portalEm) / 1000.0;
            if (tl >= 0 && tl < PORTAL_DUR) {
                return new Agora(Palco.PORTAL, tl, tl >= PORTAL_COBRE_DE && tl < PORTAL_COBRE_ATE);
            }
        }

        EvRoteiro R = EvCliente.roteiro();
        EvMotor.Amostra S = EvCliente.amostra();
        // The portal needs neither script nor sample, but every later scene does.
        if (R == null || S == null) return null;

        if (EvCliente.modo == 2 && EvCliente.emSessao() && !Double.isNaN(alcanceDesde)) {
            // Both sides are seconds on the server clock; for example 1.2 s after the session was
            // seen, the reach covers with tl 1.2.
            double tl = (ms / 1000.0) - alcanceDesde;
            if (tl >= 0 && tl < ALCANCE_DUR) return new Agora(Palco.ALCANCE, tl, true);
        }

        EvFxBase.Tempos T = EvFxBase.tempos(R);
        // The scene name is read only when the sampled camera is on the "palco" plane.
        String p = S.camera != null && "palco".equals(S.camera.plano) ? S.camera.texto("palco") : null;
        // Without a B02 beat, the window defaults to 1.6 s through 7.5 s.
        double b02De = T.beats.get("B02") != null ? T.beats.get("B02").de() : 1.6;
        double b02Ate = T.beats.get("B02") != null ? T.beats.get("B02").ate() : 7.5;

        if ("vortice".equals(p)) return new Agora(Palco.VORTICE, S.t - b02De, true);
        // segura o vórtice enquanto o mundo do evento ainda não ficou pronto
        if (S.t >= b02Ate && S.t < b02Ate + SEGURA_VORTICE && EvCliente.emSessao() && vorticeCobria && !mundoPronto()) {
            return new Agora(Palco.VORTICE, S.t - b02De, true);
        }
        // Backstage time counts from the start of the camera plan that named it.
        if ("bastidor".equals(p)) return new Agora(Palco.BASTIDOR, S.t - S.camera.de, true);
        // Tunnel time counts from the portal beat of the script timings.
        if ("anel".equals(p) || EvVisual.tunelSegura(S.t)) {
            return new Agora(Palco.TUNEL, S.t - T.portal, true);
        }
        return null;
    }

    /** Há uma cena ocupando o mundo agora? **/
    public static boolean cobrindo() { Agora a = agora(); return a != null && a.cobre(); }

    public static boolean semPos() { return false; }

    /** A origem de mundo do último palco calculado (o andaime do túnel, o pé do portal, ou o pé do jogador). */
    public static Vec3 origemVortice() { return origem; }

    /**
     * Milliseconds between the end of B02 and the world-ready mark plus 0.5 s, measured from
     * script start t0 and floored at 0. Example: mark 1000 s, t0 990000 ms and B02 ending at 7.5
     * give 1000500 - 990000 - 7500 = 3000. Returns -1 before the mark or while t0 is 0.
     */
    public static long segurouVorticeMs() {
        if (Double.isNaN(mundoProntoDesde)) return -1;
        EvRoteiro R = EvCliente.roteiro();
        EvRoteiro.Beat b = R == null ? null : R.beat("B02");
        long t0 = EvCliente.t0();
        if (t0 == 0L) return -1;
        return Math.max(0L, Math.round(mundoProntoDesde * 1000.0 + 500.0
                - t0 - (b != null ? b.ate() : 7.5) * 1000.0));
    }

    static boolean mundoPronto() {
        // Ready only 0.5 s after the first detection, which gives the world time to settle before
        // the vortex lets go.
        return !Double.isNaN(mundoProntoDesde)
                && (EvRelogio.servidorMs() / 1000.0) - mundoProntoDesde >= 0.5;
    }

    /**
     * The origin is the player's foot at partial tick pt, minus ANCORA_TUNEL for the tunnel. A
     * stage point equal to the anchor therefore lands on the player's foot.
     */
    static Vec3 origemDo(Agora a, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 pe = mc.f_91074_ != null ? mc.f_91074_.m_20318_(pt) : Vec3.f_82478_;
        return switch (a.palco()) {
            case TUNEL -> pe.m_82492_(ANCORA_TUNEL[0], ANCORA_TUNEL[1], ANCORA_TUNEL[2]);
            // Before 1.5 s the portal opens at the foot captured in the tick, or at the current
            // foot if none was captured. From the cover onwards it moves to the tunnel origin, so
            // the tunnel continues from the same place.
            case PORTAL -> a.tl() < PORTAL_COBRE_DE ? (portalPe != null ? portalPe : pe)
                    : pe.m_82492_(ANCORA_TUNEL[0], ANCORA_TUNEL[1], ANCORA_TUNEL[2]);
            default -> pe;
        };
    }

    /**
     * Puts the camera hook back only when it is empty, so another hook that is already set is not
     * replaced.
     */
    public static void ligar() { if (EvCamera.PALCO == null) EvCamera.PALCO = EvPalcos::pose; }

    /** A câmera deste quadro no palco: vem do {@link EvFx#cameraPalco} da cena; o bastidor usa as regras de câmera do roteiro. **/
    static EvCamera.Pose pose(EvMotor.Amostra S, float pt) {
        Agora a = agora();
        // A null result leaves the normal camera in control; a portal outside its cover window
        // does not move the camera.
        if (a == null || !a.cobre()) return null;
        Vec3 o = origemDo(a, pt);
        origem = o;
        switch (a.palco()) {
            case TUNEL -> {
                // The tunnel camera follows script time when a sample exists, and otherwise
                // follows the scene's own tl.
                EvFx.CameraPalco c = EvFx.cameraPalco("tunel", S != null ? S.t : a.tl());
                return olhar(o, c.pos(), c.alvo(), c.cima(), c.fov(), c.rolo());
            }
            case PORTAL -> {
                EvFx.CameraPalco c = EvFx.cameraPalco("portal", a.tl());
                return olhar(o, c.pos(), c.alvo(), c.cima(), c.fov(), c.rolo());
            }
            case VORTICE, ALCANCE -> {
                // The vortex camera uses the looped time from tlVortice so it repeats with the
                // effects, while the reach uses its raw tl.
                EvFx.CameraPalco c = EvFx.cameraPalco(a.palco() == Palco.ALCANCE ? "alcance" : "vortice",
                        a.palco() == Palco.VORTICE ? tlVortice(a.tl()) : a.tl());
                return olhar(o, c.pos(), c.alvo(), c.cima(), c.fov(), c.rolo());
            }
            default -> { }
        }

        EvRoteiro R = EvCliente.roteiro();
        double t = S != null ? S.t : 0;
        EvCameraRegras.PoseC c = R == null ? null : EvCameraRegras.palco(EvCameraRegras.planoDoPalco(R, "bastidor"), t);
        // When there is no script or backstage plan, a fixed shot sits 5.6 behind and 1.6 above
        // the origin and looks at head height.
        if (c == null) return olhar(o, new double[]{0, 1.6, -5.6}, new double[]{0, 1.3, 0},
                new double[]{0, 1, 0}, 50, Double.NaN);
        double[] pos = c.pos();
        double fov = c.fov();

        EvFormacao.Salto x = EvFormacao.salto(R, t);
        if (x != null && "f_canal".equals(x.id())) {
            String f = EvFormacao.fasePuxao(x, t);
            // The pull runs from x.puxa() to tEnd, and the "inside" phase runs from tEnd for
            // x.den() seconds.
            double tEnd = x.t() - x.den();
            if ("puxa".equals(f) || "dentro".equals(f)) {
                // Progress through the pull phase is held at 1 in the other phases; the 1e-6 floor
                // keeps a zero-length pull from dividing by zero.
                double pu = "puxa".equals(f) ? TfBase.clamp((t - x.puxa()) / Math.max(1e-6, tEnd - x.puxa()), 0, 1) : 1;
                double du = "dentro".equals(f) ? TfBase.clamp((t - tEnd) / x.den(), 0, 1) : 0;
                // The field of view widens by up to 12 degrees as the pull completes, then narrows
                // back as the "inside" phase advances.
                fov += 12.0 * TfBase.ease(pu) * (1 - TfBase.ease(du));
                // The camera slides toward EvFormacao.VIDRO by a mix factor capped at 0.75, so it
                // never reaches the glass itself.
                double want = Math.min(0.75, 0.5 * TfBase.ein(pu) + 0.25 * du);
                pos = TfBase.mix(pos, EvFormacao.VIDRO, want);
            }
        }
        return olhar(o, pos, c.alvo(), new double[]{0, 1, 0}, fov, Double.NaN);
    }

    /** Depois de 4,5 s o vórtice repete em laço o trecho entre 1,5 s e 4,5 s. **/
    static double tlVortice(double tl) {
        // Example: tl 6.0 gives 1.5 + 1.5 = 3.0, and tl 7.5 wraps back to 1.5.
        return tl < 4.5 ? tl : 1.5 + (tl - 4.5) % 3.0;
    }

    /** Olha de pos até o alvo (ambos relativos a o); olhando quase na vertical, o yaw sai do vetor cima. **/
    static EvCamera.Pose olhar(Vec3 o, double[] pos, double[] alvo, double[] cima, double fov, double rolo) {
        // pitch is asin of the negated vertical component, so looking down gives a positive pitch,
        // and yaw is atan2(-x, z). For example, the direction (1, 0, 0) gives yaw -90 and
        // direction +z gives yaw 0.
        double[] d = TfBase.V.norm(TfBase.V.sub(alvo, pos));
        float pitch = (float) Math.toDegrees(Math.asin(TfBase.clamp(-d[1], -1, 1)));
        float yaw;
        // Above 0.97 of vertical, atan2 on the direction becomes unstable, so the up vector
        // supplies the heading, negated when looking upward.
        if (Math.abs(d[1]) > 0.97 && cima != null) {
            double[] c = d[1] < 0 ? cima : TfBase.V.mul(cima, -1);
            yaw = (float) Math.toDegrees(Math.atan2(-c[0], c[2]));
        } else {
            yaw = (float) Math.toDegrees(Math.atan2(-d[0], d[2]));
        }
        Vec3 p = o.m_82520_(pos[0], pos[1], pos[2]);
        // A NaN roll means no roll, and the target is also returned in world coordinates.
        return new EvCamera.Pose(p, yaw, pitch, (float) fov, Double.isNaN(rolo) ? 0f : (float) rolo,
                o.m_82520_(alvo[0], alvo[1], alvo[2]));
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void estagio(RenderLevelStageEvent e) {
        // Runs once per frame after the level is drawn and is skipped whenever a shader pack is
        // active.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        Agora a = agora();
        if (a == null || EvVisual.shaderPack()) return;

        float pt = e.getPartialTick();
        // Without a sample, the view and projection matrices are taken from this event so the
        // scene still has matrices to draw with.
        if (EvCliente.amostra() == null) {
            EvVisual.proj = new Matrix4f(e.getProjectionMatrix());
            EvVisual.vista = EvVisual.vistaDoQuadro();
        }
        try {
            desenhar(mc, a, pt);
        } catch (RuntimeException f) {
            EvFxRender.falhou("palco " + a.palco(), f);
        } finally {
            GalacticDraw.restaurar();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            mc.m_91385_().m_83947_(true);
        }
    }

    /** A paleta do domo de cada cena. */
    static double[][] paletaDo(Palco p) {
        return switch (p) {
            // The vortex and reach share a fixed three-colour dome; the portal and tunnel both use
            // the "anel" palette.
            case VORTICE, ALCANCE -> new double[][]{{0.03, 0.008, 0.05}, {0.10, 0.03, 0.125}, {0.02, 0, 0.03}};
            case BASTIDOR -> EvCeuRender.PALETA.apply("bastidor");
            default -> EvCeuRender.PALETA.apply("anel");
        };
    }

    /** A cena rodando: cobre o mundo, chama a cena, desenha os efeitos e depois o elenco. **/
    static void desenhar(Minecraft mc, Agora a, float pt) {
        EvMotor.Amostra S = EvCliente.amostra();
        Vec3 o = origemDo(a, pt);
        Vec3 camW = mc.f_91063_.m_109153_().m_90583_();
        origem = o;
        double[] cam = {camW.f_82479_ - o.f_82479_, camW.f_82480_ - o.f_82480_, camW.f_82481_ - o.f_82481_};
        Matrix4f vista = EvVisual.vista;

        // Only covering scenes hide the world; the portal outside its cover window draws its
        // effects over the normal world.
        if (a.cobre()) {
            double[][] pal = paletaDo(a.palco());
            // With the depth test and depth writes off, the dome never hides or is hidden by
            // anything; clearing depth afterwards keeps the world geometry already drawn from
            // occluding the scene.
            RenderSystem.depthMask(false);
            RenderSystem.disableDepthTest();
            EvCeuRender.domo(vista, new EvCeu.Domo(pal[0], pal[1], pal[2], null));
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            // limpa só o buffer de profundidade
            RenderSystem.clear(256, Minecraft.f_91002_);

            Cenario cn = CENARIO;
            if (cn != null) {
                try {
                    cn.desenhar(a.palco(), a.tl(), S, o, vista, pt);
                } catch (RuntimeException f) {
                    EvFxRender.falhou("cenário do palco", f);
                }
            }
        }

        // ctxDo reads the origem that was just written above, so this call must stay after that
        // assignment.
        EvFxBase.Ctx c = ctxDo(a, S, pt);
        String nome = switch (a.palco()) {
            case VORTICE -> "vortice";
            case ALCANCE -> "alcance";
            case PORTAL -> "portal";
            default -> "tunel";
        };
        // Backstage has no effect script of its own, so the "tunel" fallback in the switch is
        // never drawn for it.
        if (a.palco() != Palco.BASTIDOR) {
            double tl = a.palco() == Palco.VORTICE ? tlVortice(a.tl()) : a.tl();
            EvFx.Palco P = EvFx.palco(nome, tl, c);
            EvFxRender.desenhar(mc, P.prims(), cam, camW, vista, EvVisual.porPx(), true);
        }

        if (S != null && a.palco() == Palco.TUNEL) {
            EvRoteiro R = EvCliente.roteiro();
            // Only the "f_reino" rift is drawn inside the tunnel; both glass lists are merged into
            // one call with the second list appended last.
            for (EvMotor.FendaS f : S.fendas) {
                if (!"f_reino".equals(f.id())) continue;
                try {
                    List<TravessiaFx.Prim> oc = new ArrayList<>(), om = new ArrayList<>();
                    EvFenda.vidroFx(oc, om, R, S, c, new EvFenda.F(f));
                    oc.addAll(om);
                    if (!oc.isEmpty()) EvFxRender.desenhar(mc, oc, cam, camW, vista, EvVisual.porPx(), true);
                } catch (RuntimeException falha) {
                    EvFxRender.falhou("a fenda do reino no túnel", falha);
                }
            }
        }

        // The vortex and reach share the actor pass and body formation; companions are added only
        // in the vortex.
        if (S != null && (a.palco() == Palco.VORTICE || a.palco() == Palco.ALCANCE)) {
            EvAtoresRender.desenhar(mc, S, c, pt, null, "vortice");
            corposDoVortice(mc, o, a, pt, vista);
        }

        if (S != null && a.palco() == Palco.BASTIDOR) {
            EvAtoresRender.desenhar(mc, S, c, pt, "bastidor", null);
            corposDoBastidor(mc, o, S, pt, vista);
        }

        if (S != null && a.palco() == Palco.TUNEL) corposDoTunel(mc, o, pt, vista);
    }

    /** Os players no túnel; o próprio jogador fica perto da fenda e mantém a última pose válida. **/
    static void corposDoTunel(Minecraft mc, Vec3 o, float pt, Matrix4f vista) {
        if (mc.f_91073_ == null) return;
        Vec3 camW = mc.f_91063_.m_109153_().m_90583_();
        List<Entity> L = new ArrayList<>();
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            if (p == mc.f_91074_ || EvCliente.vagas.containsKey(p.m_19879_())) L.add(p);
        }
        L.sort(Comparator.comparingInt(e -> e == mc.f_91074_ ? -1
                : EvCliente.ranks.getOrDefault(e.m_19879_(), 0)));
        int n = 0;
        for (Entity e : L) {
            if (n >= 24) break;
            EvFormacao.Pose v;
            try {
                v = EvMarionete.pose(e);
            } catch (RuntimeException f) {
                continue;
            }
            boolean doPalco = v != null && v.visivel() && v.pos() != null && "mundo".equals(v.modo());
            // The local player falls back to its last valid pose, so it does not vanish when its
            // current pose goes invisible or leaves "mundo" mode.
            if (e == mc.f_91074_) {
                if (doPalco) ultimaNoTunel = v;
                else if (ultimaNoTunel != null) {
                    v = ultimaNoTunel;
                    doPalco = true;
                }
            }
            if (!doPalco) continue;
            double[] q = v.pos();
            if (e == mc.f_91074_) {
                // só uma fração do deslocamento do próprio jogador chega ao palco
                double fx = 0.9, fy = 15.5, fz = EvPalco.MULTIDAO[2] - 1.0;
                // Example: q = (2.9, 18, fz+5) becomes (1.2, 15.8, fz+0.5), so the player barely
                // drifts from its spot near the rift.
                q = new double[]{fx + (q[0] - fx) * 0.15,
                        fy + (q[1] - 16.0) * 0.15,
                        fz + (q[2] - fz) * 0.1};
            }

            // Positions are made relative to the camera, and the view matrix seeds the pose stack,
            // so the body is drawn in view space.
            double cx = o.f_82479_ + q[0] - camW.f_82479_;
            double cy = o.f_82480_ + q[1] - camW.f_82480_;
            double cz = o.f_82481_ + q[2] - camW.f_82481_;
            PoseStack ps = new PoseStack();
            ps.m_85850_().m_252922_().set(vista);
            ps.m_85850_().m_252943_().set(new Matrix3f(vista));
            EvMarionete.girar(ps, cx, cy, cz, v.yaw(), v.giro, v.pivo);
            ps.m_85837_(cx, cy, cz);
            renderizar(mc, e, ps, (float) v.yaw(), pt);
            n++;
        }
        try {
            EvCompanheiros.noTunel(EvCliente.roteiro(), EvCliente.amostra(), o, vista, pt);
        } catch (RuntimeException f) {
            EvFxRender.falhou("os companheiros no túnel", f);
        }
    }

    /** O ctx desta cena: o da amostra (ou um novo com as opções visuais) e o olho relativo à origem do palco. **/
    static EvFxBase.Ctx ctxDo(Agora a, EvMotor.Amostra S, float pt) {
        // With a sample, the visual ctx is taken through copia(); without one, a new ctx receives
        // the player's visual options.
        EvFxBase.Ctx c = S != null ? EvVisual.ctx(S, pt).copia() : new EvFxBase.Ctx();
        if (S == null) {
            c.qualidade = EvVisual.qualidade();
            c.reduzido = EvVisual.reduzido();
            c.ocultarClaroes = EvVisual.ocultarClaroes();
            c.particulasReduzidas = EvVisual.particulasReduzidas();
        }
        if (a.palco() == Palco.PORTAL) {
            // In the portal the player sits at the stage origin, facing the yaw captured when the
            // portal started.
            c.jogador = new double[]{0, 0, 0};
            c.yaw = (double) portalYaw;
        }
        if (a.palco() == Palco.TUNEL && S != null) {
            EvFxBase.Tempos T = EvFxBase.tempos(EvCliente.roteiro());
            // The end light ramps from 0 to 1 over the 1.2 s before arrival; for example, arrival
            // at 30 and S.t 29.4 give 0.5.
            c.fimLuz = TfBase.clamp((S.t - (T.chegada - 1.2)) / 1.2, 0, 1);
        }
        Vec3 camW = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        c.olho = new double[]{camW.f_82479_ - origem.f_82479_, camW.f_82480_ - origem.f_82480_,
                camW.f_82481_ - origem.f_82481_};
        return c;
    }

    static List<Entity> companheirosVortice() {
        if (quadroComp == EvVisual.quadro) return companheiros;
        quadroComp = EvVisual.quadro;
        Minecraft mc = Minecraft.m_91087_();
        List<Entity> l = new ArrayList<>();
        if (mc.f_91073_ != null) for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            if (p != mc.f_91074_ && EvCliente.vagas.containsKey(p.m_19879_())) l.add(p);
        }
        l.sort((x, y) -> Integer.compare(
                EvCliente.ranks.getOrDefault(x.m_19879_(), 0), EvCliente.ranks.getOrDefault(y.m_19879_(), 0)));
        // Players with a slot other than the local player, in rising rank order and capped at 7.
        companheiros = l.size() > 7 ? List.copyOf(l.subList(0, 7)) : List.copyOf(l);
        return companheiros;
    }

    /**
     * Index into the vortex formation: 0 for the local player, 1 to 7 for companions, and -1 when
     * the entity is in neither or the vortex is not up.
     */
    static int indiceVortice(Entity e) {
        if (e == Minecraft.m_91087_().f_91074_) return 0;
        Agora a = agora();
        if (a == null || a.palco() != Palco.VORTICE) return -1;
        int i = companheirosVortice().indexOf(e);
        return i < 0 ? -1 : i + 1;
    }

    static double tempoVortice(EvRoteiro R, Agora a) {
        // Formation time is the B02 start plus the scene time, looped like the camera in the
        // vortex, so the bodies stay in step with the effects.
        return EvFormacao.tempos(R).b02 + (a.palco() == Palco.VORTICE ? tlVortice(a.tl()) : a.tl());
    }

    /** O jogador e, no vórtice, os companheiros, nas poses da formação do vórtice. **/
    static void corposDoVortice(Minecraft mc, Vec3 o, Agora a, float pt, Matrix4f vista) {
        EvRoteiro R = EvCliente.roteiro();
        if (mc.f_91074_ == null || R == null) return;
        double tq = tempoVortice(R, a);
        List<Entity> L = new ArrayList<>();
        L.add(mc.f_91074_);
        if (a.palco() == Palco.VORTICE) L.addAll(companheirosVortice());

        Vec3 camW = mc.f_91063_.m_109153_().m_90583_();
        for (int k = 0; k < L.size(); k++) {
            // Slot k follows the same order as indiceVortice, with the local player at 0 and
            // companions from 1.
            EvFormacao.Pose v = EvFormacao.vortice(R, k, tq, tq);
            double cx = o.f_82479_ + v.pos[0] - camW.f_82479_;
            double cy = o.f_82480_ + v.pos[1] - camW.f_82480_;
            double cz = o.f_82481_ + v.pos[2] - camW.f_82481_;
            PoseStack ps = new PoseStack();
            ps.m_85850_().m_252922_().set(vista);
            ps.m_85850_().m_252943_().set(new Matrix3f(vista));
            EvMarionete.girar(ps, cx, cy, cz, v.yaw, v.giro, v.pivo);
            ps.m_85837_(cx, cy, cz);
            renderizar(mc, L.get(k), ps, (float) v.yaw, pt);
        }

        if (a.palco() == Palco.VORTICE) try {
            // Receives the number of bodies already drawn, so the extra companions continue the
            // formation after them.
            EvCompanheiros.noVortice(R, tq, L.size(), o, vista, pt);
        } catch (RuntimeException f) {
            EvFxRender.falhou("os companheiros no vórtice", f);
        }
    }

    /** O elenco com vaga, nas poses do bastidor. **/
    static void corposDoBastidor(Minecraft mc, Vec3 o, EvMotor.Amostra S, float pt, Matrix4f vista) {
        if (mc.f_91073_ == null) return;
        EvRoteiro R = EvCliente.roteiro();
        Vec3 camW = mc.f_91063_.m_109153_().m_90583_();
        for (Map.Entry<Integer, int[]> x : EvCliente.vagas.entrySet()) {
            int k = x.getValue()[0];
            if (k < 0 || k >= 9) continue;
            Entity e = mc.f_91073_.m_6815_(x.getKey());
            if (e == null) continue;
            EvFormacao.Bastidor b = EvFormacao.bastidor(R, k, S.t);
            if (!b.visivel()) continue;

            double cx = o.f_82479_ + b.pos()[0] - camW.f_82479_;
            double cy = o.f_82480_ + b.pos()[1] - camW.f_82480_;
            double cz = o.f_82481_ + b.pos()[2] - camW.f_82481_;
            PoseStack ps = new PoseStack();
            ps.m_85850_().m_252922_().set(vista);
            ps.m_85850_().m_252943_().set(new Matrix3f(vista));
            EvMarionete.girar(ps, cx, cy, cz, b.yaw(), b.giro(), b.pivo());
            ps.m_85837_(cx, cy, cz);
            renderizar(mc, e, ps, (float) b.yaw(), pt);
        }
    }

    /** Desenha uma entidade com o yaw forçado no corpo e na cabeça, sem sombra, e restaura os ângulos depois. **/
    static void renderizar(Minecraft mc, Entity e, PoseStack ps, float yaw, float pt) {
        LivingEntity le = e instanceof LivingEntity l ? l : null;
        // Six values are saved: body, head and entity yaw along with their previous-tick values,
        // which the finally block restores even if rendering throws.
        float[] salvo = le == null ? null : new float[]{le.f_20883_, le.f_20884_, le.f_20885_,
                le.f_20886_, le.m_146908_(), le.f_19859_};
        if (le != null) {
            le.f_20884_ = le.f_20883_ = le.f_20885_ = le.f_20886_ = yaw;
            le.m_146922_(yaw);
            le.f_19859_ = yaw;
        }
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        try {
            // Shadows are turned off for this draw and then restored from the player's
            // entity-shadow option.
            mc.m_91290_().m_114468_(false);
            try {
                EvMarionete.semMarionete(() -> mc.m_91290_()
                        .m_114384_(e, 0, 0, 0, yaw, pt, ps, buf, 0xF000F0));
            } finally {
                mc.m_91290_().m_114468_(mc.f_91066_.m_231818_().m_231551_());
            }
            buf.m_109911_();
        } finally {
            if (le != null) {
                le.f_20883_ = salvo[0];
                le.f_20884_ = salvo[1];
                le.f_20885_ = salvo[2];
                le.f_20886_ = salvo[3];
                le.m_146922_(salvo[4]);
                le.f_19859_ = salvo[5];
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs once per client tick, at the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        double agoraS = EvRelogio.servidorMs() / 1000.0;

        // A session id not seen before in mode 2 starts the reach clock and its sound, once per
        // session.
        if (EvCliente.modo == 2 && EvCliente.sessao != null
                && !EvCliente.sessao.equals(alcanceSessao)) {
            alcanceSessao = EvCliente.sessao;
            alcanceDesde = agoraS;
            EvSom.tocar("dragonminez:halloween_alcance", 1, 1);
        }
        if (EvCliente.portal >= 0 && EvCliente.portalEm != portalVisto) {
            portalVisto = EvCliente.portalEm;
            if (mc.f_91074_ != null) {
                portalPe = mc.f_91074_.m_20182_();
                portalYaw = mc.f_91074_.m_146908_();
            }
            // Portal code 4 plays the exit sound, and every other code plays the animation sound.
            EvSom.tocar("dragonminez" + (EvCliente.portal == 4
                    ? ":halloween_evento_sair" : ":halloween_evento_animacao"), 1, 1);
        }

        EvMotor.Amostra S = EvCliente.amostra();
        // Leaving the session or losing the sample resets the ready mark and flags, so the next
        // session reports again.
        if (S == null || !EvCliente.emSessao()) {
            mundoProntoDesde = Double.NaN;
            vorticeCobria = false;
            avisouSoltou = false;
            avisouMundo = false;
            return;
        }

        Agora a = agora();
        boolean vortice = a != null && a.palco() == Palco.VORTICE;
        if (vortice) vorticeCobria = true;
        // Detection starts only 2 s into the script, and the mark is set once.
        if (S.t >= 2.0 && Double.isNaN(mundoProntoDesde) && mundoDoEventoDesenhado(mc)) {
            mundoProntoDesde = agoraS;
        }
        if (!avisouMundo && mundoPronto()) {
            avisouMundo = true;
            // Type 0 tells the server the world is ready, and type 1 (below) that the vortex has
            // let go; both carry script time in milliseconds.
            EvRede.paraServidor(new EvPacotes.EvProntoC2S(EvCliente.sessao,
                    (byte) 0, (int) Math.round(S.t * 1000)));
        }
        if (vorticeCobria && !vortice && !avisouSoltou && S.t > 7.0) {
            avisouSoltou = true;
            EvRede.paraServidor(new EvPacotes.EvProntoC2S(EvCliente.sessao,
                    (byte) 1, (int) Math.round(S.t * 1000)));
        }
    }

    static boolean mundoDoEventoDesenhado(Minecraft mc) {
        // No world counts as drawn outside the event dimension or while the receiving-level screen
        // is open; after that, either the level check on the player's block height or the renderer
        // check on the player's block position is enough.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !EvCliente.naDimensaoDoEvento()
                || mc.f_91080_ instanceof ReceivingLevelScreen) return false;
        BlockPos p = mc.f_91074_.m_20183_();
        return mc.f_91073_.m_151562_(p.m_123342_())
                || mc.f_91060_.m_202430_(p);
    }

    @SubscribeEvent
    public static void telas(ScreenEvent.Opening e) {
        // Only level-loading and progress screens are considered, and they are cancelled so they
        // do not cover the stage.
        if (!(e.getNewScreen() instanceof ReceivingLevelScreen)
                && !(e.getNewScreen() instanceof ProgressScreen)) return;
        Agora a = agora();
        boolean cobre = a != null && (a.cobre() || a.palco() == Palco.PORTAL);
        EvMotor.Amostra S = EvCliente.amostra();
        if (!cobre && S != null && EvCliente.emSessao()) {
            EvFxBase.Tempos T = EvFxBase.tempos(EvCliente.roteiro());
            // Even with no scene up, they stay hidden from 1.5 s to 10 s of script time, and from
            // 0.2 s before the portal beat to 11 s after arrival.
            cobre = (S.t >= 1.5 && S.t < 10.0)
                    || (S.t >= T.portal - 0.2 && S.t < T.chegada + 11.0);
        }
        if (cobre) e.setCanceled(true);
    }
}
