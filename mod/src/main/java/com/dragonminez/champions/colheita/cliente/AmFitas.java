/*
 * Gathers up to NF ribbon owners each frame: the crowd rig's bodies or, when the rig weighs half
 * or less, client players near the arena. The local player takes slot 0 and the rest fill by
 * ascending squared distance. Each owner's show-space position (z negated), yaw and linear aura
 * colour are copied into reused static arrays and handed to the shared AmFitasCalc. Its ribbon and
 * column strips then become additive quads in one Tesselator batch. All state is static and
 * overwritten by each call, so calls must not overlap.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Camada de render das fitas (feixes dos jogadores + coluna). A matemática fica na
 *  {@link AmFitasCalc}; aqui mora a montagem dos dados, o shader aditivo e o buffer.
 *  Se faltar o shader, não desenha; se falhar, registra de vez em quando e segue. */
final class AmFitas {
    /**
     * Copied once into a local in desenharFitas, so the null check and the draw see the same
     * instance; while it is null, nothing is drawn.
     */
    static volatile ShaderInstance FITA;

    private AmFitas() {}

    /**
     * One calculator whose public output arrays are overwritten by every fitas call and read back
     * by desenharFitas right after.
     */
    private static final AmFitasCalc F = new AmFitasCalc();

    /** Buffers de montagem reutilizados, um lugar por fita. */
    private static final AmFormacao.Membro[] QUEM = new AmFormacao.Membro[AmFitasCalc.NF];
    /**
     * Per-slot copies indexed like QUEM; slots past the last owner keep stale values, which is
     * harmless because a null member zeroes that ribbon's alpha and the draw loop skips it.
     */
    private static final double[][] P3 = new double[AmFitasCalc.NF][3];
    private static final double[][] CORES = new double[AmFitasCalc.NF][3];
    private static final double[] YAW = new double[AmFitasCalc.NF];
    /**
     * Camera in show space with z negated, the same mirroring applied to every owner position, so
     * distances and facing in the calculator compare like with like.
     */
    private static final double[] CAM3 = new double[3];

    /**
     * The beams run first and outside the try, so only a failure in the ribbon pass is caught and
     * logged here.
     */
    static void desenhar() {
        AmMundoFx.feixes();
        try { fitas(); } catch (RuntimeException | LinkageError f) {
            // The warning fires only on frames whose counter is 1 modulo 600 (1, 601, 1201…), so a
            // failure that repeats every frame logs about once per 600 frames and is otherwise
            // silent.
            if (AmMundo.quadros % 600L == 1L)
                AmCliente.LOG.warn("[Amanhecer] as fitas falharam: {}", f.toString());
        }
    }

    /** Quem ganha fita: membro, posição no show (z espelhado), yaw, cor da aura e distância². */
    record Dono(AmFormacao.Membro m, double[] p3, double yaw3, double[] cor, double d2) {}

    static void fitas() {
        // Values above 1 no longer extend the curves in AmFitasCalc, they only thicken them; e.g.
        // 1.5 gives a width factor of 2.1.
        double fx = AmFormacao.clamp(AmMundo.cv("multidao.feixes"), 0.0, 1.6);
        if (fx <= 0.01 || FITA == null) return;
        // Runs first so the flags checked next and the frame data Q are current for this frame.
        AmMultidao.calcular(); // a multidão calcula o rig
        if (!AmMultidao.ativo || AmMultidao.cobrindo || AmMultidao.palco != null) return;
        AmFormacao.Quadro Q = AmMultidao.Q;
        Minecraft mc = Minecraft.m_91087_();
        double cx = AmMundo.camX, cy = AmMundo.camY, cz = AmMundo.camZ;
        double[] cs = AmCliente.show(cx, cy, cz);
        // Negating z puts the camera in the same mirrored space as the owner positions built
        // below.
        CAM3[0] = cs[0]; CAM3[1] = cs[1]; CAM3[2] = -cs[2];
        double ffx = AmCliente.fx(), ffz = AmCliente.fz();

        // quem tem fita: os corpos do rig; ou, com o rig desligado, os jogadores perto da arena
        Dono eu = null;
        List<Dono> outros = new ArrayList<>();
        // Above half weight the rig's bodies own the ribbons; bodies flagged lente or oc, or
        // without a member, get none.
        if (AmMultidao.peso > 0.5) {
            for (AmMultidao.Corpo c : AmMultidao.LISTA) {
                if (c.lente || c.oc || c.m == null) continue;
                double[] sh = AmCliente.show(c.desenho[0], c.desenho[1], c.desenho[2]);
                Dono d = new Dono(c.m, new double[] { sh[0], sh[1], -sh[2] },
                        AmMultidaoDesenho.yaw3DoMc(c.yawDesenho, ffx, ffz), AmMultidaoDesenho.auraLin(c), AmMultidao.distanciaCam(c));
                // The body flagged eu becomes the reserved first ribbon; if several are flagged,
                // the last one seen wins.
                if (c.eu) eu = d; else outros.add(d);
            }
        } else if (mc.f_91073_ != null) {
            double[] arena = AmCliente.ancora("arena");
            double R = AmCliente.raioAurora() + 6.0;
            String modo = AmCliente.modo();
            // Outside the mode "jogo" every nearby player may get a ribbon; in it, only players
            // whose entity id is in CARREGA.
            boolean todos = !"jogo".equals(modo);
            float pt = mc.m_91296_();
            for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
                if (p.m_5833_() || (p != mc.f_91074_ && AmMultidao.ocultoPeloJogador(p))) continue;
                if (!todos && !AmMundoFx.CARREGA.contains(p.m_19879_())) continue;
                Vec3 w = p.m_20318_(pt);
                double[] sh = AmCliente.show(w.f_82479_, w.f_82480_, w.f_82481_);
                // Uses horizontal show-space distance only; e.g. an aurora radius of 20 gives a
                // cutoff of 26 from the arena anchor.
                if (Math.hypot(sh[0] - arena[0], sh[2] - arena[2]) > R) continue;
                Integer v = AmMultidao.VAGAS.get(p.m_20148_());
                // The assigned slot picks the member; without one, the UUID hash does. floorMod
                // keeps negative values in range, e.g. -7 over 5 entries gives index 3.
                AmFormacao.Membro m = AmMultidao.POR_VAGA[Math.floorMod(v != null ? v : p.m_20148_().hashCode(), AmMultidao.POR_VAGA.length)];
                float[] a = AmMundoFx.aura(p);
                Dono d = new Dono(m, new double[] { sh[0], sh[1], -sh[2] },
                        AmMultidaoDesenho.yaw3DoMc(Mth.m_14179_(pt, p.f_20884_, p.f_20883_), ffx, ffz),
                        new double[] { AmPalcoRuido.lin(a[0]), AmPalcoRuido.lin(a[1]), AmPalcoRuido.lin(a[2]) }, w.m_82531_(cx, cy, cz));
                if (p == mc.f_91074_) eu = d; else outros.add(d);
            }
        }
        // o jogador sempre entra na primeira fita (a mais forte); o resto vai por proximidade, até NF
        outros.sort((a, b) -> Double.compare(a.d2(), b.d2()));
        int f = 0;
        // Clearing marks every slot empty, so a frame with fewer owners does not redraw the
        // previous frame's extras.
        Arrays.fill(QUEM, null);
        if (eu != null) poe(f++, eu);
        // Others start at slot 1 when the player is present, else at 0; with NF 25 and the player,
        // at most 24 others get ribbons.
        for (Dono d : outros) { if (f >= AmFitasCalc.NF) break; poe(f++, d); }

        F.calcular(QUEM, P3, YAW, CORES, Q.c0, Q.portal, CAM3, Q.tau, fx, AmMundo.cv("aurora.feixe"));
        desenharFitas(Q.tau, ffx, ffz, cx, cy, cz);
    }

    static void poe(int f, Dono d) {
        QUEM[f] = d.m();
        System.arraycopy(d.p3(), 0, P3[f], 0, 3);
        YAW[f] = d.yaw3();
        System.arraycopy(d.cor(), 0, CORES[f], 0, 3);
    }

    /** Monta o buffer e desenha aditivo. {@link ColheitaDraw#fim()} fecha o batch do buffer
     *  global antes do nosso Tesselator. */
    static void desenharFitas(double tau, double fx, double fz, double cx, double cy, double cz) {
        ShaderInstance s = FITA;
        if (s == null) return;
        ColheitaDraw.fim();
        // World position of the show origin; quad adds it to each rotated offset before
        // subtracting the camera.
        Vec3 o = AmCliente.mundo(0, 0, 0);
        Matrix4f vista = ColheitaDraw.vista;
        Vector4f v4 = new Vector4f();
        ShaderInstance x = AmPalcoGl.aditivo(s);
        RenderSystem.setShader(() -> x);
        AmPalcoGl.u(x, "Tempo", new float[] { (float) tau });
        AmPalcoGl.u(x, "Exposicao", new float[] { 1.45f });
        // Depth is tested but not written, so ribbons hide behind scene geometry without occluding
        // one another.
        RenderSystem.depthMask(false); RenderSystem.enableDepthTest();
        PoseStack mvs = RenderSystem.getModelViewStack();
        // Model-view is pushed and reset to identity because quad already applies the view matrix
        // to each vertex; the finally block pops it even when drawing throws.
        mvs.m_85836_(); mvs.m_166856_(); RenderSystem.applyModelViewMatrix();
        try {
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            int n = 0;
            for (int f = 0; f < AmFitasCalc.NF; f++) {
                if (QUEM[f] == null) continue;
                // Each ribbon owns (SEGS+1)*2 vertices, two per sample, so ribbon f starts at
                // vertex f*114.
                int base = f * (AmFitasCalc.SEGS + 1) * 2;
                for (int sg = 0; sg < AmFitasCalc.SEGS; sg++) {
                    int j = base + sg * 2;
                    // Both vertices of a sample share one alpha, so checking j and j+2 covers the
                    // whole quad; a segment is skipped only when both ends are at most 0.002.
                    if (F.a[j] <= 0.002 && F.a[j + 2] <= 0.002) continue;
                    // The order j, j+1, j+3, j+2 walks the quad's perimeter: both edges of this
                    // sample, then both of the next in reverse, so it is not a crossed bow-tie.
                    n += quad(b, F.pos, F.cor, F.a, F.u, F.v, j, j + 1, j + 3, j + 2, o, fx, fz, cx, cy, cz, vista, v4, null);
                }
            }
            // Column strands use the same two-per-sample layout with SEGS_C and take the fixed
            // colour COR_COLUNA instead of per-vertex colour.
            for (int f = 0; f < AmFitasCalc.NC; f++) {
                int base = f * (AmFitasCalc.SEGS_C + 1) * 2;
                for (int sg = 0; sg < AmFitasCalc.SEGS_C; sg++) {
                    int j = base + sg * 2;
                    if (F.cA[j] <= 0.002 && F.cA[j + 2] <= 0.002) continue;
                    n += quad(b, F.cPos, null, F.cA, F.cU, F.cV, j, j + 1, j + 3, j + 2, o, fx, fz, cx, cy, cz, vista, v4, AmFitasCalc.COR_COLUNA);
                }
            }
            // With no quads added, the built buffer is finished without an upload.
            if (n > 0) BufferUploader.m_231202_(b.m_231175_());
            else b.m_231175_().m_231200_();
        } finally {
            // Undoes the push from before the try and restores the blend state, so later vanilla
            // rendering starts from its usual matrices.
            mvs.m_85849_(); RenderSystem.applyModelViewMatrix();
            ChampionsBlend.restoreVanillaCache();
            RenderSystem.depthMask(false); RenderSystem.disableCull();
        }
    }

    /** Um quad de um segmento: espelha o z, leva do show ao mundo e à vista, com a cor pela
     *  metade. corFixa != null força a cor (coluna). */
    static int quad(BufferBuilder b, double[] pos, double[] cor, double[] a, double[] u, double[] v,
                    int k0, int k1, int k2, int k3, Vec3 o, double fx, double fz, double cx, double cy, double cz,
                    Matrix4f vista, Vector4f v4, double[] corFixa) {
        // For each corner: negate z back, rotate the offset by the facing (fx, fz), add the
        // origin, subtract the camera and apply vista. With fx 0 and fz 1, x becomes -x and z
        // stays. Colour is halved and capped at 1, so a ribbon channel of 2.0 gives 1.0 and the
        // column red 1.7 gives 0.85.
        for (int i : new int[] { k0, k1, k2, k3 }) {
            double x = pos[i * 3], y = pos[i * 3 + 1], zs = -pos[i * 3 + 2];
            v4.set((float) (o.f_82479_ - fz * x + fx * zs - cx),
                    (float) (o.f_82480_ + y - cy),
                    (float) (o.f_82481_ + fx * x + fz * zs - cz), 1f);
            vista.transform(v4);
            float r, g, bl;
            if (corFixa != null) { r = (float) corFixa[0]; g = (float) corFixa[1]; bl = (float) corFixa[2]; }
            else { r = (float) cor[i * 3]; g = (float) cor[i * 3 + 1]; bl = (float) cor[i * 3 + 2]; }
            b.m_5483_(v4.x, v4.y, v4.z)
                    .m_85950_(Math.min(1f, r * 0.5f), Math.min(1f, g * 0.5f), Math.min(1f, bl * 0.5f), (float) Math.min(1.0, a[i]))
                    .m_7421_((float) u[i], (float) v[i]).m_5752_();
        }
        // Always one; the caller sums these only to decide whether the buffer is uploaded.
        return 1;
    }
}
