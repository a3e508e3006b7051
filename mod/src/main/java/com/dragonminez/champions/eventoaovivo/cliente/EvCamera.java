/*
 * Drives the local client camera during a scripted live event. Each frame, shot() first asks the
 * optional live source PALCO for a pose. Otherwise it resolves the current sample's camera plan
 * into a Pose, blends it with the previous cut, applies anticipation, pull, roll and body framing,
 * then runs the registered Extras. The first directed frame saves the player's camera type and
 * forces third-person back; soltar() restores it, and ativa() gates the FOV and roll handlers,
 * which replay the last pose. A client tick handler releases the camera when direction stops,
 * captures the start azimuth, and nudges the player's yaw and pitch for aim assistance and
 * per-beat framing, all through shared static fields.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.dragonminez.champions.eventoaovivo.comum.EvCameraRegras;
import com.dragonminez.champions.eventoaovivo.comum.EvCaminho;
import com.dragonminez.champions.eventoaovivo.comum.EvFormacao;
import com.dragonminez.champions.eventoaovivo.comum.EvIds;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;
import com.dragonminez.champions.eventoaovivo.comum.EvTempos;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Câmera de cutscene do Evento Ao Vivo. Dirige a câmera local por quadro e devolve o tipo de
 *  câmera anterior ao soltar. Se qualquer etapa falhar, o quadro vanilla continua intacto. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvCamera {
    /**
     * Holds only static members and event handlers, so no instances are created.
     */
    private EvCamera() {}

    /**
     * The renderer receives only position, yaw and pitch here; FOV and roll reach the screen
     * through the viewport handlers, which read them from ultima.
     */
    public record Shot(Vec3 pos, float yaw, float pitch) {}
    /** Enquadramento final; {@code alvo} é o ponto mirado, quando conhecido. */
    public record Pose(Vec3 pos, float yaw, float pitch, float fov, float rolagem, Vec3 alvo) {
        /**
         * Builds a pose with no known target; with alvo null, antecipar and enquadrarCorpo return
         * the pose unchanged.
         */
        public Pose(Vec3 pos, float yaw, float pitch, float fov, float rolagem) { this(pos, yaw, pitch, fov, rolagem, null); }
    }
    /** Transformação aplicada sobre a pose final. */
    public interface Extra { Pose ajustar(Pose base, EvMotor.Amostra s); }
    /** Câmera ao vivo. Quando retorna um enquadramento, o motor de roteiro não escreve a câmera. */
    public interface Palco { Pose pose(EvMotor.Amostra s, float pt); }
    /**
     * Extras run in list order, each receiving the previous one's output; the copy-on-write list
     * lets registration happen while shot() iterates.
     */
    public static final List<Extra> EXTRAS = new CopyOnWriteArrayList<>();
    /** Fonte de pose com prioridade sobre o roteiro. */
    public static volatile Palco PALCO;
    /**
     * Time of the last pose supplied by PALCO; Long.MIN_VALUE marks that none has been supplied
     * yet.
     */
    private static long palcoEm = Long.MIN_VALUE;
    /**
     * Frame of the last PALCO pose. Starting at MIN_VALUE >> 1 keeps EvVisual.quadro - palcoQuadro
     * large and positive for a frame count near zero; starting at Long.MIN_VALUE, the subtraction
     * would overflow negative and count as a recent pose.
     */
    private static long palcoQuadro = Long.MIN_VALUE >> 1;

    /** A câmera está com outra entidade ou com a Travessia? */
    public static boolean outraCena() {
        Minecraft mc = Minecraft.getInstance();
        // True when the camera follows some entity other than the player or the Travessia is
        // active; a runtime or linkage error while checking yields false.
        try { return mc.getCameraEntity() != mc.player || TravessiaClient.ativa(); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    /** Azimute capturado do yaw do jogador no início do roteiro (antes de t = 2 s). NaN até ser
     *  capturado ou antes do início do roteiro. */
    public static float azimute = Float.NaN;

    /**
     * Camera type saved by tomar(); non-null means this class currently holds the camera.
     */
    private static CameraType antes = null;
    /**
     * Last pose handed to the renderer; the fov and angulos handlers replay its FOV and roll.
     */
    private static Pose ultima = null;
    /**
     * Player angles at the end of the previous tick, used to detect mouse movement; NaN until the
     * first tick.
     */
    private static float ultimoYaw = Float.NaN, ultimoPitch = Float.NaN;
    /**
     * Consecutive ticks without mouse movement, reset to 0 whenever the player turns.
     */
    private static int mouseParadoTicks = 0;
    /**
     * Aim-assist strength from 0 to 1, written each tick and also read by the fov handler.
     */
    static double assistencia = 0;
    // Margens normalizadas do quadro em que o corpo do jogador precisa caber.
    static final double CORPO_MARGEM_X = 0.82;
    /**
     * The letterbox shrinks this vertical margin inside enquadrar; with letterbox 1 it becomes
     * 0.80 × 0.81 = 0.648.
     */
    static final double CORPO_MARGEM_Y = 0.80;
    /** Amostra para a qual {@code lenteValor} foi calculado. */
    private static EvMotor.Amostra lenteDe = null;

    /**
     * Both fields are needed: soltar() clears both, so the viewport handlers act only between
     * tomar() and release.
     */
    public static boolean ativa() { return antes != null && ultima != null; }

    /** A amostra atual dirige a câmera do jogador? */
    static boolean dirige(EvMotor.Amostra s) {
        // A missing sample or beat never directs; outside a session, only samples before the
        // script start (t < 0) may direct.
        if (s == null || s.beat == null || (!EvCliente.emSessao() && s.t >= 0)) return false;
        String m = s.beat.modo();
        // GUIADO on the dragon plan directs regardless of the "dirigida" flag.
        if ("GUIADO".equals(m) && "dragao".equals(s.camera.plano)) return true;
        // JOGO and GUIADO direct only when the plan sets "dirigida" and the plan is not palco.
        if (("JOGO".equals(m) || "GUIADO".equals(m)) && s.camera.sim("dirigida")
                && !"palco".equals(s.camera.plano)) return true;
        // CENA and QTE direct on any plan except palco; every other mode leaves the vanilla
        // camera.
        return ("CENA".equals(m) || "QTE".equals(m)) && !"palco".equals(s.camera.plano);
    }

    /** Monta o enquadramento da câmera para este quadro. {@code null} = câmera vanilla. */
    public static Shot shot(BlockGetter level, Entity entity, float pt, Vec3 vanilla) {
        // Any runtime failure inside releases the camera and returns null, so that frame falls
        // back to vanilla.
        try {
            EvMotor.Amostra s = EvCliente.amostra();
            Palco pa = PALCO;
            // PALCO takes precedence: when it returns a pose, script blending, anticipation and
            // body framing are skipped.
            Pose pp = pa == null ? null : pa.pose(s, pt);
            if (pp != null) {
                if (s != null) for (Extra x : EXTRAS) pp = x.ajustar(pp, s);
                // Recording time and frame lets the tick handler keep the camera held between
                // stage poses instead of releasing it.
                tomar(); ultima = pp; palcoEm = System.nanoTime(); palcoQuadro = EvVisual.quadro;
                return new Shot(pp.pos(), pp.yaw(), pp.pitch());
            }
            // Releasing on the same frame restores the saved camera type as soon as direction
            // ends.
            if (!dirige(s)) { soltar(); return null; }
            Pose p = pose(s.camera, s, pt);
            if (p == null) { soltar(); return null; }
            // The previous cut is blended in only when it is not palco and k is a number;
            // misturar(a, p, k) gives the previous pose at k = 0 and the current pose at k = 1.
            if (s.camera.antes != null && !"palco".equals(s.camera.antes.plano) && !Double.isNaN(s.camera.k)) {
                Pose a = pose(s.camera.antes, s, pt);
                if (a != null) p = misturar(a, p, (float) s.camera.k);
            }
            // Anticipation runs before body framing so that the framing correction applies to the
            // final aim; Extras run last and see the finished pose.
            p = antecipar(p, s, pt);
            p = enquadrarCorpo(p, s, pt);
            for (Extra x : EXTRAS) p = x.ajustar(p, s);
            // tomar() comes after every step has succeeded, so a failure earlier in the frame
            // never switches the camera type.
            tomar();
            ultima = p;
            return new Shot(p.pos(), p.yaw(), p.pitch());
        } catch (RuntimeException e) { soltar(); return null; }
    }

    /** Mistura duas poses pelo fator {@code k}. */
    static Pose misturar(Pose a, Pose b, float k) {
        // The target is blended only when both poses have one; otherwise the result has none and
        // the later aim adjustments skip it.
        Vec3 pos = a.pos().lerp(b.pos(), k);
        Vec3 alvo = a.alvo() != null && b.alvo() != null ? a.alvo().lerp(b.alvo(), k) : null;
        // Yaw takes the short way around. For example, a = 170, b = -170 and k = 0.5 give a
        // difference of wrapDegrees(-340) = 20, so the blended yaw is 180 rather than 0.
        return new Pose(pos, a.yaw() + Mth.wrapDegrees(b.yaw() - a.yaw()) * k,
                Mth.lerp(k, a.pitch(), b.pitch()), Mth.lerp(k, a.fov(), b.fov()),
                Mth.lerp(k, a.rolagem(), b.rolagem()), alvo);
    }

    /** Aplica saída do segue, antecipação, puxão e rolo do plano sobre a pose. */
    static Pose antecipar(Pose p, EvMotor.Amostra s, float pt) {
        // Poses without a target, such as those from the percurso plan, pass through unchanged.
        if (p.alvo() == null) return p;
        EvRoteiro R = EvCliente.roteiro();
        boolean segue = "segue".equals(s.camera.plano);
        Vec3 pos0 = p.pos(), alvo0 = p.alvo();
        if (segue) {
            Entity eu = Minecraft.getInstance().player;
            EvFormacao.Pose mp = eu == null ? null : EvMarionete.pose(eu);
            // The follow-exit offset applies only when the player's marionette is in "mundo" mode.
            // It moves position and target by the same vector, so the view direction is kept.
            if (mp != null && "mundo".equals(mp.modo()) && mp.pos() != null) {
                double[] d = EvCameraRegras.saidaSegue(R, s, mp.pos());
                if (d[0] != 0 || d[1] != 0 || d[2] != 0) {
                    pos0 = pos0.add(d[0], d[1], d[2]); alvo0 = alvo0.add(d[0], d[1], d[2]);
                }
            }
        }
        // The rule functions work on plain arrays, so the pose is converted to a PoseC before they
        // run and rebuilt afterwards.
        EvCameraRegras.PoseC r = new EvCameraRegras.PoseC(
                new double[]{pos0.x, pos0.y, pos0.z}, new double[]{alvo0.x, alvo0.y, alvo0.z}, p.fov(), p.rolagem());
        EvCameraRegras.Antecipa A = EvCameraRegras.antecipa(R, s);
        if (A != null) {
            double[] olhar = null;
            // The anticipation look point is resolved in the plan's space; if it cannot be
            // resolved (praça without an arrival), null is passed on.
            if (A.olhar() != null) {
                Vec3 w = noMundo(A.olhar(), s.camera, pt);
                if (w != null) olhar = new double[]{w.x, w.y, w.z};
            }
            r = EvCameraRegras.aplicarAntecipa(r, A, olhar, segue);
        }
        // O puxão fica fora do espaço praça e do plano percurso.
        if (!s.camera.sim("praca") && !"percurso".equals(s.camera.plano)) {
            Entity eu = Minecraft.getInstance().player;
            // The side of the player's vote feeds the pull; -1.0 is used when there is no player.
            EvCameraRegras.PuxaoC X = EvCameraRegras.puxao(R, s, eu == null ? -1.0 : EvMarionete.ladoDoVoto(eu));
            if (X != null) {
                Vec3 fw = X.fenda() == null ? null : noMundo(X.fenda(), s.camera, pt);
                Vec3 sw = X.saida() == null ? null : noMundo(X.saida(), s.camera, pt);
                r = EvCameraRegras.aplicarPuxao(r, X,
                        fw == null ? null : new double[]{fw.x, fw.y, fw.z},
                        sw == null ? null : new double[]{sw.x, sw.y, sw.z}, segue);
            }
        }
        // Com rolo definido no plano, a inércia substitui a rolagem e se desfaz nos últimos 0,6 s.
        double rolo = p.rolagem(), rmax = EvCameraRegras.roloDoPlano(R, s.camera.de);
        if (!Double.isNaN(rmax)) rolo = EvCameraRegras.roloInercia(R, s.t, rmax)
                * TfBase.ease(TfBase.clamp((s.camera.ate - s.t) / 0.6, 0, 1));
        // Rebuilding through olhando recomputes yaw and pitch so they agree with the moved
        // position and target.
        return olhando(new Vec3(r.pos()[0], r.pos()[1], r.pos()[2]),
                new Vec3(r.alvo()[0], r.alvo()[1], r.alvo()[2]),
                (float) r.fov(), (float) rolo);
    }

    /** Gira o alvo para manter o corpo do jogador dentro das margens do quadro quando o plano pede
     *  {@code corpoNoQuadro}; a posição, o FOV e a rolagem não mudam. */
    static Pose enquadrarCorpo(Pose p, EvMotor.Amostra s, float pt) {
        EvRoteiro R = EvCliente.roteiro();
        // Without a script, a target or a camera plan, there is nothing to frame against.
        if (R == null || p.alvo() == null || s.camera == null) return p;
        boolean mistura = s.camera.antes != null && !Double.isNaN(s.camera.k);
        boolean agora = pedeCorpo(R, s.camera);
        boolean antes = mistura && pedeCorpo(R, s.camera.antes);
        // Durante a mistura, o peso do enquadramento segue o mesmo k da posição.
        if (!agora && !antes) return p;
        // The weight is 1 when both cuts ask for framing, or when the current cut asks and there
        // is no blend. It is k when only the current cut asks and 1 - k when only the previous cut
        // asks. For example, blending into a framing plan at k = 0.25 applies a quarter of the
        // correction.
        double w = agora && antes || agora && !mistura ? 1.0
                : agora ? s.camera.k : 1.0 - s.camera.k;
        // Written as a negated comparison so that a NaN weight also skips the adjustment.
        if (!(w > 1e-3)) return p;
        Minecraft mc = Minecraft.getInstance();
        Entity eu = mc.player;
        EvFormacao.Pose mp = eu == null ? null : EvMarionete.pose(eu);
        // Framing applies only while the player is visible and driven as a marionette.
        if (mp == null || !mp.visivel() || !mp.marionete()) return p;
        Vec3 m = EvMarionete.mundo(eu, mp, pt);
        if (m == null) return p;
        // Aspect ratio in window pixels; the max(1, …) avoids division by zero when the window
        // height is 0.
        double asp = (double) mc.getWindow().getWidth()
                / Math.max(1, mc.getWindow().getHeight());
        // Aims at a point 0.9 above the marionette's world position as the body centre.
        Vec3 alvo = enquadrar(p.pos(), p.alvo(), m.add(0, .9, 0), p.fov(), p.rolagem(),
                s.mundo.letterbox, asp);
        // enquadrar returns the same object when no correction is needed, so this reference check
        // detects "already in frame".
        if (alvo == p.alvo()) return p;
        // Peso parcial aplica só a fração correspondente do ajuste.
        if (w < 1) alvo = p.alvo().lerp(alvo, w);
        return olhando(p.pos(), alvo, p.fov(), p.rolagem());
    }

    /** A lente do plano em vigor agora (misturando cortes como na pose), sem montar a pose. */
    public static double lenteAgora() {
        EvMotor.Amostra s = EvCliente.amostra();
        // The result is cached per sample object, so repeated calls within a frame skip the script
        // lookup; a NaN value forces the first computation.
        if (s == lenteDe && !Double.isNaN(lenteValor)) return lenteValor;
        double v = 2.2;
        try {
            EvRoteiro R = EvCliente.roteiro();
            if (R != null && s != null && s.camera != null) {
                v = lente(R, s.camera);
                // Blends the previous cut's lens toward the current one by k, matching how poses
                // are blended.
                if (s.camera.antes != null && !Double.isNaN(s.camera.k))
                    v = Mth.lerp(s.camera.k, lente(R, s.camera.antes), v);
            }
        } catch (RuntimeException ignorado) { v = 2.2; }
        lenteDe = s; lenteValor = v;
        return v;
    }

    private static double lenteValor = Double.NaN;

    /** Lente do plano (campo "lente"; ausente = 2,2). */
    static double lente(EvRoteiro R, EvMotor.Cam c) {
        // The plan is matched by name and by a start time within 1e-6, and the first match wins. A
        // missing or non-numeric field gives 2.2, and negative values are raised to 0.
        if (c == null || c.plano == null) return 2.2;
        for (EvRoteiro.Plano x : R.camera) {
            if (!c.plano.equals(x.plano) || Math.abs(x.de - c.de) > 1e-6) continue;
            JsonElement e = x.cru.get("lente");
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                    ? Math.max(0, e.getAsDouble()) : 2.2;
        }
        return 2.2;
    }

    /**
     * Uses the same plan lookup as lente; only a JSON boolean true asks for framing, and anything
     * else counts as false.
     */
    static boolean pedeCorpo(EvRoteiro R, EvMotor.Cam c) {
        if (c == null || c.plano == null) return false;
        for (EvRoteiro.Plano x : R.camera) {
            if (!c.plano.equals(x.plano) || Math.abs(x.de - c.de) > 1e-6) continue;
            JsonElement e = x.cru.get("corpoNoQuadro");
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
                    && e.getAsBoolean();
        }
        return false;
    }

    /**
     * Rotates the view about the camera so the body point lands inside the margins. Each pass
     * projects the body direction to normalized screen coordinates, where ±1 is the frame edge,
     * clamps it to the margin, and rotates the forward vector so the body falls on that clamped
     * point.
     */
    static Vec3 enquadrar(Vec3 pos, Vec3 alvo, Vec3 corpo, float fov, float rolo,
                          double letterbox, double asp) {
        Vec3 d = corpo.subtract(pos);
        double dist = alvo.subtract(pos).length();
        // A body closer than 1.5 blocks, or a target at the camera position, leaves the target
        // unchanged.
        if (d.length() < 1.5 || dist < 1e-3) return alvo;
        Vec3 dn = d.normalize();
        double th = Math.tan(Math.toRadians(fov) / 2.0);
        double mx = CORPO_MARGEM_X;
        // The letterbox, clamped to 0–1, reduces the vertical margin by up to 19%.
        double my = CORPO_MARGEM_Y * (1.0 - 0.19 * TfBase.clamp(letterbox, 0, 1));
        double ro = Math.toRadians(rolo);
        Vec3 out = alvo;
        // Up to four passes, because each rotation changes the camera basis and the next pass
        // refines the result from the new basis.
        for (int it = 0; it < 4; it++) {
            Vec3 f = out.subtract(pos).normalize();
            // Yaw and pitch follow the same convention as olhando, giving a forward vector fw, a
            // horizontal right vector r and an up vector u = r × fw.
            double yaw = Math.atan2(-f.x, f.z);
            double pitch = -Math.atan2(f.y, Math.sqrt(f.x * f.x + f.z * f.z));
            Vec3 fw = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
                    Math.cos(yaw) * Math.cos(pitch));
            Vec3 r = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            Vec3 u = r.cross(fw);
            double z = dn.dot(fw), xc = dn.dot(r), yc = dn.dot(u);
            double nx, ny;
            // A body at or behind the image plane is pushed to ±10 on both axes, so the clamp
            // below always forces a rotation toward it.
            if (z <= 1e-4) {
                nx = xc >= 0 ? 10 : -10;
                ny = yc >= 0 ? 10 : -10;
            } else {
                // Applies the camera roll to the screen coordinates before normalizing them.
                double xs = xc * Math.cos(ro) - yc * Math.sin(ro);
                double ys = xc * Math.sin(ro) + yc * Math.cos(ro);
                // Example: at fov 70, th = tan 35° ≈ 0.700; with asp 16/9, a body 0.3 to the side
                // at depth 1 gives nx ≈ 0.3 / 1.244 ≈ 0.24, inside the 0.82 margin.
                nx = xs / z / (th * asp);
                ny = ys / z / th;
            }
            if (Math.abs(nx) <= mx && Math.abs(ny) <= my) break;

            // Clamps to the margin edge and undoes the roll to get the camera-space direction wt
            // where the body should appear.
            double xs = TfBase.clamp(nx, -mx, mx) * th * asp;
            double ys = TfBase.clamp(ny, -my, my) * th;
            double xc2 = xs * Math.cos(ro) + ys * Math.sin(ro);
            double yc2 = -xs * Math.sin(ro) + ys * Math.cos(ro);
            Vec3 wt = r.scale(xc2).add(u.scale(yc2)).add(fw).normalize();
            // The rotation that takes wt onto the body direction dn is applied to fw by Rodrigues'
            // formula; the new forward then sees the body at wt's screen point.
            Vec3 ax = wt.cross(dn);
            double sn = ax.length(), c = wt.dot(dn);
            // wt and dn are already parallel, so no rotation axis exists.
            if (sn < 1e-9) break;
            ax = ax.scale(1.0 / sn);
            double g = Math.atan2(sn, c);
            Vec3 fr = fw.scale(Math.cos(g))
                    .add(ax.cross(fw).scale(Math.sin(g)))
                    .add(ax.scale(ax.dot(fw) * (1.0 - Math.cos(g))));
            // The new target keeps the original camera-to-target distance.
            out = pos.add(fr.scale(dist));
        }
        return out;
    }

    static void tomar() {
        // Only the first call saves the type, so repeated calls keep the player's original choice.
        if (antes != null) return;
        Minecraft mc = Minecraft.getInstance();
        antes = mc.options.getCameraType();
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    }

    /** Devolve o tipo de câmera anterior. Idempotente. */
    public static void soltar() {
        // Clears ultima even when nothing was taken, so ativa() stays false.
        if (antes == null) { ultima = null; return; }
        Minecraft mc = Minecraft.getInstance();
        // The saved type is restored only if the camera is still third-person back, so a change
        // made during the scene is kept.
        if (mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK) mc.options.setCameraType(antes);
        antes = null;
        ultima = null;
    }

    /** Posição do evento → coordenada do mundo (só soma a origem). */
    static Vec3 eventoMundo(double[] v) {
        // Event coordinates are offsets from EvIds.ORIGEM, with no rotation or scaling.
        return new Vec3(EvIds.ORIGEM[0] + v[0], EvIds.ORIGEM[1] + v[1], EvIds.ORIGEM[2] + v[2]);
    }

    /** Resolve uma coordenada conforme o espaço do plano. {@code null} só no espaço praça sem
     *  chegada recebida. */
    static Vec3 noMundo(double[] v, EvMotor.Cam c, float pt) {
        // In "pre" space, coordinates are relative to EvPalco.MULTIDAO and are rotated around the
        // player by the captured azimuth, or by the current yaw before capture. x runs along the
        // (−cos, −sin) side axis, −z runs along the forward axis, and y is added unrotated.
        if (c.sim("pre")) {
            Entity e = Minecraft.getInstance().player;
            Vec3 o = e.getPosition(pt);
            float yaw = Float.isNaN(azimute) ? e.getYRot() : azimute;
            double r = Math.toRadians(yaw);
            double fx = -Math.sin(r), fz = Math.cos(r);
            double dx = -Math.cos(r), dz = -Math.sin(r);
            double rx = v[0] - EvPalco.MULTIDAO[0], ry = v[1], rz = v[2] - EvPalco.MULTIDAO[2];
            return new Vec3(o.x + dx * rx + fx * -rz, o.y + ry, o.z + dz * rx + fz * -rz);
        }
        // In praça space, coordinates are offsets from the received arrival point; before an
        // arrival arrives, the result is null.
        if (c.sim("praca")) {
            EvPacotes.EvChegadaS2C ch = EvCliente.chegada;
            if (ch == null) return null;
            return new Vec3(ch.dx() + v[0], ch.dy() + v[1], ch.dz() + v[2]);
        }
        return eventoMundo(v);
    }

    /** Interpola em {@code u}, com ease, as chaves [u, [x, y, z]] do campo do plano. */
    static double[] chavesDoPlano(JsonObject pl, String campo, double u) {
        try {
            if (!pl.has(campo) || !pl.get(campo).isJsonArray()) return null;
            JsonArray l = pl.getAsJsonArray(campo); int n = l.size();
            if (n == 0) return null;
            double[] us = new double[n]; double[][] vs = new double[n][];
            for (int i = 0; i < n; i++) {
                JsonArray k = l.get(i).getAsJsonArray(); JsonArray v = k.get(1).getAsJsonArray();
                us[i] = k.get(0).getAsDouble();
                vs[i] = new double[]{v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble()};
            }
            if (u <= us[0]) return vs[0];
            for (int i = 1; i < n; i++) if (u <= us[i]) {
                double k = TfBase.ease((u - us[i - 1]) / Math.max(1e-6, us[i] - us[i - 1]));
                return TfBase.mix(vs[i - 1], vs[i], k);
            }
            return vs[n - 1];
        } catch (RuntimeException e) { return null; }
    }

    /** Monta uma {@link Pose} que encara o alvo (yaw/pitch no formato do player) em {@code pos}. */
    static Pose olhando(Vec3 pos, Vec3 alvo, float fov, float rol) {
        // Uses the player's angle convention: a target toward +z gives yaw 0, a target toward −x
        // gives yaw 90, and positive pitch looks down.
        double dx = alvo.x - pos.x, dy = alvo.y - pos.y, dz = alvo.z - pos.z;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        return new Pose(pos, yaw, pitch, fov, rol, alvo);
    }

    /** Resolve um plano de câmera em uma pose. */
    static Pose pose(EvMotor.Cam c, EvMotor.Amostra s, float pt) {
        float fov = (float) c.fov;
        EvRoteiro R = EvCliente.roteiro();
        // Roll is roloMundo times the world spin times the script's calm factor; without a script,
        // the factor is 1.
        float rol = (float) (c.num("roloMundo", 0) * s.mundo.giro
                * (R == null ? 1.0 : EvCameraRegras.calma(R, s).rolo()));
        switch (c.plano) {
            // Fixed position and target in the plan's space; null when either is missing or cannot
            // be resolved.
            case "livre", "orbita" -> {
                double[] a = c.alvo();
                if (c.pos == null || a == null) return null;
                Vec3 p = noMundo(c.pos, c, pt), q = noMundo(a, c, pt);
                return p == null || q == null ? null : olhando(p, q, fov, rol);
            }
            case "segue" -> {
                Entity eu = Minecraft.getInstance().player;
                EvFormacao.Pose mp = EvMarionete.pose(eu);
                Vec3 m = mp != null && mp.marionete() ? EvMarionete.mundo(eu, mp, pt) : null;
                // The base is the marionette's world position while the player is driven;
                // otherwise it is the player's interpolated position.
                Vec3 base = m != null ? m : eu.getPosition(pt);
                double[] ol = c.vetor("olhar"); if (ol == null) ol = new double[]{0, 0, -10};
                // Defaults: look offset (0, 0, -10) from 1.5 above the base, side 0, height 2,
                // distance 5.
                double lado = c.num("lado", 0), alt = c.num("alt", 2), dist = c.num("dist", 5);
                // In pre space, offsets are rotated by the azimuth, placing the camera dist behind
                // and lado to the side of the player's heading.
                if (c.sim("pre")) {
                    float yaw = Float.isNaN(azimute) ? eu.getYRot() : azimute;
                    double r = Math.toRadians(yaw), fx = -Math.sin(r), fz = Math.cos(r);
                    double dx = -Math.cos(r), dz = -Math.sin(r);
                    Vec3 p = new Vec3(base.x + dx * lado - fx * dist, base.y + alt,
                            base.z + dz * lado - fz * dist);
                    Vec3 q = new Vec3(base.x + dx * ol[0] + fx * -ol[2], base.y + 1.5 + ol[1],
                            base.z + dz * ol[0] + fz * -ol[2]);
                    return olhando(p, q, fov, rol);
                }
                // Chaves rel/alvo do plano, quando presentes, substituem o deslocamento e a mira.
                JsonObject pl = R == null ? null : EvCameraRegras.plano(R, "segue", c.de);
                // Keyframes are used only when the plan found really starts at this cut's start
                // time.
                if (pl != null && pl.has("de") && Math.abs(pl.get("de").getAsDouble() - c.de) < 1e-6) {
                    double[] rel = chavesDoPlano(pl, "rel", c.u);
                    double[] mira = chavesDoPlano(pl, "alvo", c.u);
                    if (rel != null) { lado = rel[0]; alt = rel[1]; dist = rel[2]; }
                    Vec3 q = mira == null ? null : noMundo(mira, c, pt);
                    // Outside pre space, lado, alt and dist are added along world axes without
                    // rotation.
                    if (q != null) return olhando(new Vec3(base.x + lado, base.y + alt, base.z + dist), q, fov, rol);
                    if (rel != null) // rel sem alvo: olha o mesmo ponto do valor-padrão
                        return olhando(new Vec3(base.x + lado, base.y + alt, base.z + dist),
                                new Vec3(base.x + ol[0], base.y + 1.5 + ol[1], base.z + ol[2]), fov, rol);
                }
                return olhando(new Vec3(base.x + lado, base.y + alt, base.z + dist),
                        new Vec3(base.x + ol[0], base.y + 1.5 + ol[1], base.z + ol[2]), fov, rol);
            }
            // Position, target and FOV come from the ball rules in event space; roll keeps the
            // plan's world-roll value.
            case "segue_bola" -> {
                JsonObject pl = R == null ? null : EvCameraRegras.plano(R, "segue_bola", c.de);
                EvCameraRegras.PoseC b = EvCameraRegras.segueBola(R, s, pl);
                return olhando(eventoMundo(b.pos()), eventoMundo(b.alvo()), (float) b.fov(), rol);
            }
            case "dragao" -> {
                JsonObject pl = R == null ? null : EvCameraRegras.plano(R, "dragao", c.de);
                if (pl == null) return null;
                // The dragon head's live position, facing and scale are used when available;
                // otherwise the fixed EvPalco.DRAGAO_CABECA point is used with scale 1.
                EvAtores.Cabeca cd = EvVisual.cabecaDragao(s);
                EvFormacao.CamD o = EvCameraRegras.dragaoCam(pl,
                        cd != null ? cd.pos() : EvPalco.DRAGAO_CABECA,
                        cd != null ? cd.frente() : null, s.t,
                        cd != null ? cd.escala() : 1.0);
                // Progress through the cut runs from 0 to 1; a cut with ate ≤ de stays at 0.
                double u = c.ate > c.de ? TfBase.clamp((s.t - c.de) / (c.ate - c.de), 0, 1) : 0.0;
                double emp = pl.has("empurra") ? pl.get("empurra").getAsDouble() : 0.035;
                double der = pl.has("deriva") ? pl.get("deriva").getAsDouble() : 2.0;
                Vec3 pp = eventoMundo(o.pos()), aa = eventoMundo(o.alvo());
                // Deriva lateral da mira ao longo do plano; a posição não anda.
                Vec3 dir = aa.subtract(pp);
                Vec3 lado = dir.cross(new Vec3(0, 1, 0));
                if (lado.lengthSqr() > 1e-6)
                    aa = aa.add(lado.normalize().scale(dir.length() * Math.tan(Math.toRadians(der * (u - .5)))));
                // FOV narrows by empurra over the cut (3.5% by default at the end); roll comes
                // from the dragon camera rather than the world roll.
                return olhando(pp, aa, (float) (o.fov() * (1 - emp * TfBase.ease(u))), (float) o.rolo());
            }
            case "trilha" -> {
                JsonObject pl = R == null ? null : EvCameraRegras.plano(R, "trilha", c.de);
                if (pl == null) return null;
                EvFormacao.Trilha o = EvCameraRegras.trilha(pl, c.u);
                // The track is sampled at the plan's progress c.u and converted from event space.
                return olhando(eventoMundo(o.pos()), eventoMundo(o.alvo()), (float) o.fov(), rol);
            }
            case "percurso" -> { // caminho gravado, amostrado no espaço da chegada
                EvCaminho.Caminho cm = EvCliente.caminho;
                EvPacotes.EvChegadaS2C ch = EvCliente.chegada;
                EvTempos T = EvCliente.tempos();
                if (cm == null || ch == null || T == null) return null;
                // The recorded path is sampled at the time since the reveal. The pose has no
                // target, so the anticipation and framing steps leave it as recorded.
                EvCaminho.Pose k = cm.amostrar(s.t - T.revela);
                return new Pose(new Vec3(ch.dx() + k.x(), ch.dy() + k.y(), ch.dz() + k.z()),
                        (float) k.yaw(), (float) k.pitch(), (float) k.fov(), (float) k.rolagem());
            }
        }
        // An unknown plan gives no pose, and shot() releases the camera.
        return null;
    }

    // LOW: roda depois dos ouvintes de prioridade normal.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void fov(ViewportEvent.ComputeFov e) {
        // Ignores FOV computations that do not start from the configured FOV.
        if (!e.usedConfiguredFov()) return;
        if (ativa()) { e.setFOV(ultima.fov()); return; }
        // GUIADO com lente: puxa o FOV para o do plano quando a mira está perto do alvo.
        try {
            // Guided assistance applies only in GUIADO, with assistance above 0 and a plan that
            // sets "lente".
            EvMotor.Amostra s = EvCliente.amostra();
            if (s == null || s.beat == null || !"GUIADO".equals(s.beat.modo())
                    || assistencia <= 0) return;
            EvRoteiro R = EvCliente.roteiro();
            JsonObject pl = EvCameraRegras.plano(R, s.camera.plano, s.camera.de);
            if (pl == null || !pl.has("lente") || !pl.get("lente").getAsBoolean()) return;
            double[] a = s.camera.alvo(); Vec3 q = a == null ? null : noMundo(a, s.camera, (float) e.getPartialTick());
            Minecraft mc = Minecraft.getInstance();
            if (q == null || mc.player == null) return;
            Vec3 olho = e.getCamera().getPosition();
            Vec3 para = q.subtract(olho).normalize();
            Vec3 vista = Vec3.directionFromRotation(e.getCamera().getXRot(), e.getCamera().getYRot());
            double cos = para.dot(vista), c25 = Math.cos(Math.toRadians(25)), c5 = Math.cos(Math.toRadians(5));
            // The pull scales with how close the view is to the target: 25° or more gives 0, and
            // 5° or less gives full strength. For example, at 15°, (0.966 − 0.906) / (0.996 −
            // 0.906) ≈ 0.66 times assistencia.
            double k = assistencia * TfBase.clamp((cos - c25) / (c5 - c25), 0, 1);
            if (k > 0) e.setFOV(Mth.lerp(k, e.getFOV(), s.camera.fov));
        } catch (RuntimeException ignorado) { }
    }

    // LOW: a rolagem da pose é aplicada depois dos ouvintes de prioridade normal.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void angulos(ViewportEvent.ComputeCameraAngles e) {
        // Roll is set only when it is nonzero, so other handlers' roll is not overwritten with 0.
        if (ativa() && ultima.rolagem() != 0) e.setRoll(ultima.rolagem());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, at the END phase only.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        EvMotor.Amostra s = EvCliente.amostra();
        // O palco conta como ativo por 250 ms (ou 2 quadros em sincronia) após a última pose.
        boolean palcoAgora = palcoEm != Long.MIN_VALUE && System.nanoTime() - palcoEm < 250_000_000L;
        if (EvSync.LIGADO && EvVisual.quadro - palcoQuadro <= 2) palcoAgora = true;
        if (s == null) {
            // Without a sample, the azimuth and assistance reset; the camera is released unless
            // the stage still holds it.
            azimute = Float.NaN; assistencia = 0;
            if (antes != null && !palcoAgora) soltar();
            return;
        }
        // Captura o azimute no início do roteiro; some antes do início.
        if (Float.isNaN(azimute) && s.t >= EvCliente.roteiro().inicio && s.t < 2.0)
            azimute = mc.player.getYRot();
        if (s.t >= 2.0 || s.t < EvCliente.roteiro().inicio)
            azimute = s.t >= 2.0 ? azimute : Float.NaN;
        if (!dirige(s) && !palcoAgora && antes != null) soltar();
        // Assistência de mira: cresce depois de 10 ticks com o mouse parado.
        float y = mc.player.getYRot(), p = mc.player.getXRot();
        // The first tick after a reset counts as not moving; yaw differences are wrapped so that
        // crossing ±180 is not mistaken for a large turn.
        boolean mexeu = !Float.isNaN(ultimoYaw)
                && (Math.abs(Mth.wrapDegrees(y - ultimoYaw)) > 0.01 || Math.abs(p - ultimoPitch) > 0.01);
        mouseParadoTicks = mexeu ? 0 : mouseParadoTicks + 1;
        // Assistance ramps from 0 after 10 still ticks to 1 at 20; for example, 15 ticks give 0.5.
        assistencia = TfBase.clamp((mouseParadoTicks - 10) / 10.0, 0, 1);
        String modo = s.beat != null ? s.beat.modo() : "";
        boolean guiado = "GUIADO".equals(modo), jogo = "JOGO".equals(modo);
        if ((guiado || jogo) && assistencia > 0 && !palcoAgora) {
            EvRoteiro R = EvCliente.roteiro(); Vec3 q = null;
            // GUIADO aims at the plan target with weight 1; an anticipation look point replaces it
            // and, in JOGO, supplies its own weight; JOGO with no look point does nothing.
            double peso = guiado ? 1.0 : 0;
            if (guiado) { double[] a = s.camera.alvo(); q = a == null ? null : noMundo(a, s.camera, 1f); }
            EvCameraRegras.Antecipa A = EvCameraRegras.antecipa(R, s);
            if (A != null && A.olhar() != null && A.peso() > 0) {
                Vec3 o = noMundo(A.olhar(), s.camera, 1f);
                if (o != null) { q = o; peso = guiado ? 1.0 : A.peso(); }
            }
            if (q != null && peso > 0) {
                Vec3 olho = mc.player.getEyePosition(); Pose alvo = olhando(olho, q, 70F, 0F);
                // Example: at full assist with weight 1 and 40° to turn, the step is 40 × 0.05 =
                // 2° per tick; the caps are 2.5° for yaw and 2° for pitch.
                float k = (float) (0.05 * assistencia * peso);
                float ny = y + Mth.clamp(Mth.wrapDegrees(alvo.yaw() - y) * k, -2.5F, 2.5F);
                float np = p + Mth.clamp((alvo.pitch() - p) * k, -2F, 2F);
                mc.player.setYRot(ny); mc.player.setXRot(Mth.clamp(np, -90F, 90F));
                // Carrying the adjusted angles into ultimoYaw keeps the next tick from reading the
                // assist's own turn as mouse movement.
                y = ny; p = np;
            }
        }
        // Enquadre: ao entrar num beat listado em ENQUADRA, guia a mira por até 16 ticks.
        String bid = s.beat != null ? s.beat.id() : "";
        // Runs only on a beat change. A listed beat starts 16 ticks of framing; any other beat
        // cancels framing.
        if (!bid.equals(beatAnterior)) {
            beatAnterior = bid;
            float[] alvo = ENQUADRA.get(bid);
            enquadraTicks = alvo != null ? 16 : 0;
            if (alvo != null) { enquadraYaw = alvo[0]; enquadraPitch = alvo[1]; }
        }
        if (enquadraTicks > 0) {
            // Moving the mouse, or leaving GUIADO and JOGO, hands control back immediately.
            if (mexeu || !(guiado || jogo)) enquadraTicks = 0; // mouse mexeu ou fora de GUIADO/JOGO: cede.
            else {
                enquadraTicks--;
                // Each tick closes 30% of the remaining pitch gap; for example, going from 0 to
                // 30, the first tick moves 9°. Yaw closes 25% per tick only when the entry gives
                // one.
                p += (enquadraPitch - p) * 0.3F; // pitch: amarra em todo beat com dica
                mc.player.setXRot(Mth.clamp(p, -90F, 90F));
                if (!Float.isNaN(enquadraYaw)) { y += Mth.wrapDegrees(enquadraYaw - y) * 0.25F; mc.player.setYRot(y); }
            }
        }
        // Stores the angles after assist and framing, so the next movement check compares against
        // what this class set.
        ultimoYaw = y; ultimoPitch = p;
    }

    /** [yaw, pitch] por beat. Yaw NaN = só o pitch é guiado. */
    static final Map<String, float[]> ENQUADRA = Map.of(
            "B15", new float[]{Float.NaN, 30},
            "B00e", new float[]{Float.NaN, -15},
            "B38", new float[]{180, -40});
    /**
     * Framing targets for the current beat; NaN yaw means only pitch is guided.
     */
    private static float enquadraYaw = Float.NaN, enquadraPitch;
    /**
     * Starts as the same empty id used for a missing beat, so a sample without a beat does not
     * count as a change.
     */
    private static String beatAnterior = "";
    /**
     * Remaining framing ticks, counting down from 16.
     */
    private static int enquadraTicks;
}
