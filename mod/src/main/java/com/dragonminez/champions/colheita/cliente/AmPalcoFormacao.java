/*
 * Draws up to MAX nearby players as a flying V formation that trails behind a crowd centre read
 * from the frame, using the frame's view matrix instead of the players' real positions. desenhar
 * first settles a smoothed heading in RUMO, then lays out one slot per body, builds a pose stack
 * for each slot and hands it to renderizar. The heading and the previous frame's centre, time and
 * block live in static fields, so each call depends on what the call before it stored. renderizar
 * briefly overwrites an entity's rotation fields for the draw and always puts them back.
 */
package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Renderiza os jogadores mais próximos (no máximo 16) voando em V atrás do centro da multidão. Posição por índice: centro + rumo*(-2.3*k) + lateral*(2.6*k*(-1|+1)) + subida -0.22*k + sen(tempo*1.3+índice*1.7)*0.18; inclinação voo*(52+26*vel) - rumo.y*35*voo, e o yaw segue o rumo.
 */
final class AmPalcoFormacao {

    /**
     * The cap includes the local player, who always takes slot 0, so at most 15 other players are
     * drawn.
     */
    static final int MAX = 16;

    private AmPalcoFormacao() {}

    /**
     * ANTES, tAntes and blocoAntes hold the previous call's centre, time and block so that the
     * next call can derive a heading from how the centre moved; RUMO is the smoothed unit heading
     * and starts along +Z.
     */
    private static final double[] ANTES = new double[3];
    private static final double[] RUMO = {0, 0, 1};
    private static double tAntes = Double.NaN;
    private static String blocoAntes;

    static void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level or no local player loaded, nothing is drawn and the stored heading is left
        // as it was.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        double[] c = q.vetor("multidao.centro");
        if (c == null) return;

        // The heading comes from an explicit "multidao.rumo" target if there is one; otherwise
        // from the centre's movement, but only within the same block while time moves forward;
        // otherwise it stays at the current RUMO.
        double[] alvo = q.vetor("multidao.rumo");
        double fx, fy, fz;
        if (alvo != null) {
            fx = alvo[0] - c[0];
            fy = alvo[1] - c[1];
            fz = alvo[2] - c[2];
        } else if (!Double.isNaN(tAntes) && q.bloco != null
                && q.bloco.equals(blocoAntes) && q.t > tAntes) {
            fx = c[0] - ANTES[0];
            fy = c[1] - ANTES[1];
            fz = c[2] - ANTES[2];
        } else {
            fx = RUMO[0];
            fy = RUMO[1];
            fz = RUMO[2];
        }
        double l = Math.sqrt(fx * fx + fy * fy + fz * fz);
        // A near-zero direction, such as a centre that did not move, leaves RUMO untouched instead
        // of dividing by almost zero.
        if (l > 1.0E-4) {
            fx /= l;
            fy /= l;
            fz /= l;
            // An explicit target snaps the heading at once (k = 1), while a heading taken from
            // movement eases 12% of the way per call.
            double k = alvo != null ? 1.0 : 0.12;
            RUMO[0] += (fx - RUMO[0]) * k;
            RUMO[1] += (fy - RUMO[1]) * k;
            RUMO[2] += (fz - RUMO[2]) * k;
            // Blending two unit vectors gives a shorter one, so RUMO is normalised again to stay
            // unit length.
            double m = Math.sqrt(RUMO[0] * RUMO[0] + RUMO[1] * RUMO[1] + RUMO[2] * RUMO[2]);
            RUMO[0] /= m;
            RUMO[1] /= m;
            RUMO[2] /= m;
        }
        // The centre, time and block are stored on every call that reaches this point, so the next
        // movement-based heading is measured from this frame.
        System.arraycopy(c, 0, ANTES, 0, 3);
        tAntes = q.t;
        blocoAntes = q.bloco;
        double voo = AmPalcoRuido.clamp(q.curva("multidao.voo", 1), 0, 1);
        double vel = AmPalcoRuido.clamp(q.curva("multidao.velocidade", 0.4), 0, 1);

        double hx = RUMO[0], hz = RUMO[2];
        double hl = Math.sqrt(hx * hx + hz * hz);
        // When the heading points almost straight up or down it has no usable horizontal part, so
        // the layout falls back to +Z.
        if (hl < 1.0E-4) {
            hx = 0;
            hz = 1;
            hl = 1;
        }
        hx /= hl;
        hz /= hl;
        // The right vector is the horizontal heading turned 90 degrees about Y; the wings of the V
        // are spread along it.
        double rx = -hz, rz = hx;

        List<Entity> corpos = new ArrayList<>();
        corpos.add(mc.f_91074_);
        // Other players are sorted by squared distance to the local player, so the nearest ones
        // fill the slots before the cap is hit.
        List<Player> outros = new ArrayList<>(mc.f_91073_.m_6907_());
        outros.remove(mc.f_91074_);
        outros.sort(Comparator.comparingDouble(p -> p.m_20280_(mc.f_91074_)));
        for (Player p : outros) {
            if (corpos.size() >= MAX) break;
            // Players for which m_5833_ or m_20145_ returns true are skipped and take no slot.
            if (p.m_5833_() || p.m_20145_()) continue;
            corpos.add(p);
        }

        double[] rel = new double[3];
        double[] dirW = new double[3];
        q.dirMundo(RUMO[0], RUMO[1], RUMO[2], dirW);
        // The yaw is taken from the heading after dirMundo converts it; for example, a world
        // direction of (0, 0, 1) gives atan2(0, 1) = 0 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dirW[0], dirW[2]));
        // With voo = 1, vel = 0.4 and a level heading, the pitch is 52 + 10.4 = 62.4 degrees;
        // climbing (RUMO.y > 0) lowers it by up to 35 degrees.
        float pitch = (float) (voo * (52.0 + 26.0 * vel) - RUMO[1] * 35.0 * voo);

        for (int i = 0; i < corpos.size(); i++) {
            // Slot 0 sits at the centre, and each following pair sits one rank further back, odd
            // indices on the left and even ones on the right: i = 3 gives k = 2, side -1, 5.2
            // sideways, 4.6 back and 0.44 lower, plus the bobbing.
            int k = (i + 1) / 2;
            int lado = i % 2 == 1 ? -1 : 1;
            double bal = Math.sin(q.t * 1.3 + i * 1.7) * 0.18;
            double lx = lado * k * 2.6;
            double tras = k * 2.3;
            double up = -k * 0.22 + bal;
            double x = c[0] + rx * lx - hx * tras;
            double y = c[1] + up;
            double z = c[2] + rz * lx - hz * tras;
            q.relMundo(x, y, z, rel);
            double d2 = rel[0] * rel[0] + rel[1] * rel[1] + rel[2] * rel[2];
            // A slot that ends up within 1.2 of the origin of the relMundo position is skipped, so
            // no body is drawn right on top of the viewer.
            if (d2 < 1.2 * 1.2) continue;
            PoseStack ps = new PoseStack();
            // The pose starts from the frame's view matrix, and its normal matrix is the 3x3 part
            // of that matrix, so the relative offset below places the body in view space.
            ps.m_85850_().m_252922_().set(q.vista);
            ps.m_85850_().m_252943_().set(new Matrix3f(q.vista));
            ps.m_85837_(rel[0], rel[1], rel[2]);
            // The tilt axis is horizontal and at right angles to the heading, so the pitch leans
            // the body forward along its flight direction.
            double ax = dirW[2];
            double az = -dirW[0];
            double al = Math.sqrt(ax * ax + az * az);
            if (al > 1.0E-4 && Math.abs(pitch) > 0.5) {
                // Moving up 0.9 before rotating and back afterwards makes the tilt pivot around a
                // point 0.9 above the feet rather than around the feet.
                ps.m_85837_(0, 0.9, 0);
                ps.m_252781_(new Quaternionf().rotationAxis((float) Math.toRadians(pitch),
                        (float) (ax / al), 0, (float) (az / al)));
                ps.m_85837_(0, -0.9, 0);
            }
            renderizar(mc, corpos.get(i), ps, yaw, q.pt, buffers);
        }
    }

    /**
     * Overrides a living entity's body, head and view rotations with the formation yaw and zero
     * pitch, renders it at the pose's origin, then restores all eight saved values in the finally
     * block so the game's own later rendering sees the real rotation.
     */
    static void renderizar(Minecraft mc, Entity e, PoseStack ps, float yaw, float pt,
                           MultiBufferSource.BufferSource buf) {
        LivingEntity le = e instanceof LivingEntity ? (LivingEntity) e : null;
        float[] salvo = le == null ? null : new float[] {
                le.f_20883_, le.f_20884_, le.f_20885_, le.f_20886_, le.m_146908_(), le.f_19859_,
                le.m_146909_(), le.f_19860_ };
        if (le != null) {
            le.f_20886_ = yaw;
            le.f_20885_ = yaw;
            le.f_20884_ = yaw;
            le.f_20883_ = yaw;
            le.m_146922_(yaw);
            le.f_19859_ = yaw;
            le.m_146926_(0.0f);
            le.f_19860_ = 0.0f;
        }

        EntityRenderDispatcher d = mc.m_91290_();
        try {
            // The dispatcher flag set here is reset afterwards from the game options, whichever
            // way the render ends.
            d.m_114468_(false);
            // luz cheia
            d.m_114384_(e, 0, 0, 0, yaw, pt, ps, buf, 15728880);
            buf.m_109911_();
        } catch (RuntimeException ignorado) {
            buf.m_109911_();
            return;
        } finally {
            d.m_114468_(mc.f_91066_.m_231818_().m_231551_());
            if (le != null) {
                le.f_20883_ = salvo[0];
                le.f_20884_ = salvo[1];
                le.f_20885_ = salvo[2];
                le.f_20886_ = salvo[3];
                le.m_146922_(salvo[4]);
                le.f_19859_ = salvo[5];
                le.m_146926_(salvo[6]);
                le.f_19860_ = salvo[7];
            }
        }
    }
}
