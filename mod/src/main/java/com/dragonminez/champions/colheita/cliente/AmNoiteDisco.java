/*
 * Draws the palm disc of the night scene by placing the arena piece "praca" at the disc centre,
 * tilted by the disc curves and turned to face the view. When that piece is not ready, it draws a
 * simple slab instead, built once and kept for later frames. desenhar picks the path each frame,
 * rot and m4 build the matrices, and camada draws one buffered layer. The static fields hold the
 * cached slab and the last fallback reason, and liberar resets both.
 */
package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

// Mini-arena do disco da palma.
final class AmNoiteDisco {
    /**
     * Fallback mesh, built on the first lajeSimples call and kept until liberar clears it.
     */
    private static AmPalcoGl.Malha laje;
    /**
     * Last fallback reason logged; non-null also means the slab was in use, so desenhar logs the
     * return of the piece just once.
     */
    private static String avisouLaje;

    private AmNoiteDisco() {
    }

    static double[] centro(AmPalcoQuadro q) {
        return q.vetor("noite.disco");
    }

    /**
     * Tilt in degrees and heading in degrees; a tilt under 0.01 gives the identity. Otherwise the
     * axis is (-cos p, 0, -sin p): heading 0 gives (-1,0,0), and heading 90 gives about (0,0,-1).
     */
    static double[] rot(AmPalcoQuadro q) {
        double a = q.curva("noite.disco.inclina", 0);
        double p = Math.toRadians(q.curva("noite.disco.rumo", 0));
        if (Math.abs(a) < 0.01) return new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        double ax = Math.sin(p), az = -Math.cos(p);
        return AmNoite.eixo(az, 0, -ax, Math.toRadians(a));
    }

    /**
     * The array is read row-major, so m[0..2] fill the first row; translation stays zero.
     */
    static Matrix4f m4(double[] m) {
        Matrix4f r = new Matrix4f();
        r.m00((float) m[0]);
        r.m01((float) m[3]);
        r.m02((float) m[6]);
        r.m10((float) m[1]);
        r.m11((float) m[4]);
        r.m12((float) m[7]);
        r.m20((float) m[2]);
        r.m21((float) m[5]);
        r.m22((float) m[8]);
        return r;
    }

    /**
     * Returns centro on every path, so callers get null when the scene has no disc point.
     */
    static double[] desenhar(AmPalcoQuadro q, double[] cor) {
        double[] centro = centro(q);
        // Bit 4 of auditDesligar skips all drawing but still reports the centre.
        if (centro == null || (AmNoite.auditDesligar & 4) != 0) return centro;
        double[] rot = rot(q);
        // One-slot array lets garantir hand back why the piece is missing; "?" stays if it sets
        // nothing.
        String[] motivo = {"?"};
        AmArenaPeca pr = AmArena.garantir("praca", 8000000L, motivo);
        if (pr == null || !pr.pronta || pr.vazia || pr.ref == null) {
            avisarLaje(motivo[0]);
            lajeSimples(q, centro, rot, cor);
            return centro;
        }
        if (avisouLaje != null) {
            // saiu da laje simples: avisa uma vez que a praca voltou
            AmCliente.LOG.info("[Amanhecer] noite: a praça de verdade voltou ao disco da palma (antes: {})", avisouLaje);
            avisouLaje = null;
        }

        // leva a praca do mundo para o centro do disco, inclinada e alinhada a vista
        Vec3 cam = AmCliente.mundo(0, 0, 24);
        double[] vista = {q.ex[0], q.ex[1], q.ex[2], 0, 1, 0, q.ez[0], q.ez[1], q.ez[2]};
        // Read right to left on a vertex: shift by the piece's reference point minus the camera
        // world point, turn by the view basis (rows ex, up, ez), tilt by rot, then move to the
        // disc centre inside q.mv.
        Matrix4f mv = new Matrix4f(q.mv).translate((float) centro[0], (float) centro[1], (float) centro[2])
                .mul(m4(rot)).mul(m4(vista))
                .translate((float) (pr.ref.m_123341_() - cam.f_82479_),
                        (float) (pr.ref.m_123342_() - cam.f_82480_),
                        (float) (pr.ref.m_123343_() - cam.f_82481_));
        // a neblina do mundo fica desligada enquanto a praca e' desenhada
        float nIni = RenderSystem.getShaderFogStart();
        float fIni = RenderSystem.getShaderFogEnd();
        Matrix4f projAntes = AmArena.PROJ;
        try {
            // Fog is pushed to 1e8..2e8 so it never reaches the piece; the saved values come back
            // in finally.
            RenderSystem.setShaderFogStart(1e8f);
            RenderSystem.setShaderFogEnd(2e8f);
            // as camadas da praca levam a cor do turno
            RenderSystem.setShaderColor((float) cor[0], (float) cor[1], (float) cor[2], 1f);
            List<RenderType> camadas = RenderType.m_110506_();
            // todas as camadas menos uma, que fica para depois do corte
            for (int i = 0; i < camadas.size() && i < pr.vb.length; i++) {
                RenderType cam2 = camadas.get(i);
                if (pr.vb[i] == null || cam2 == RenderType.m_110466_()) continue;
                camada(cam2, pr.vb[i], mv, q.proj);
            }
            // o corte da arena sai sem a cor do turno
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // corte reads AmArena.PROJ, so it points at the stage projection here and is put back
            // in finally.
            AmArena.PROJ = q.proj;
            AmArenaGl.corte(pr, mv, true);
            // a camada deixada de fora vai por ultimo, de novo com a cor do turno
            int iRelva = camadas.indexOf(RenderType.m_110466_());
            RenderSystem.setShaderColor((float) cor[0], (float) cor[1], (float) cor[2], 1f);
            if (iRelva >= 0 && iRelva < pr.vb.length && pr.vb[iRelva] != null)
                camada(RenderType.m_110466_(), pr.vb[iRelva], mv, q.proj);
        } catch (RuntimeException | LinkageError e) {
            AmPalco.falhou("noite_disco", e);
        } finally {
            AmArena.PROJ = projAntes;
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShaderFogStart(nIni);
            RenderSystem.setShaderFogEnd(fIni);
            AmPalco.restaurarEstado(q);
        }
        return centro;
    }

    /**
     * Sets up the layer's render state, draws the buffer with the given matrices, and clears the
     * state in finally even on an early return.
     */
    static void camada(RenderType cam, com.mojang.blaze3d.vertex.VertexBuffer vb,
                       Matrix4f mv, Matrix4f proj) {
        cam.m_110185_();
        try {
            ShaderInstance sh = RenderSystem.getShader();
            if (sh == null) return;
            // Zeroes this optional shader uniform when the shader has it.
            if (sh.f_173320_ != null) sh.f_173320_.m_5889_(0, 0, 0);
            vb.m_85921_();
            vb.m_253207_(mv, proj, sh);
            com.mojang.blaze3d.vertex.VertexBuffer.m_85931_();
        } finally {
            cam.m_110188_();
        }
    }

    // fallback quando a praca nao esta pronta: uma laje simples no lugar do disco
    static void lajeSimples(AmPalcoQuadro q, double[] centro, double[] rot, double[] cor) {
        ShaderInstance solido = AmPalcoGl.SOLIDO;
        if (solido == null) return;
        // Ring of radius 22.4 over a lathe profile that drops to -9 at 0.2r, both in 48 segments.
        if (laje == null) {
            double r = 22.4;
            AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB().cor(0.26, 0.24, 0.27, 1.0);
            b.anel(0, 0, 0, 0, r, 48, 1);
            b.torno(0, 0, 0, new double[][]{
                    {r * 0.20, -9.0}, {r * 0.55, -6.5}, {r * 0.86, -3.2}, {r, -1.2}, {r, 0}}, 48);
            laje = b.enviar("noite_laje");
        }
        // Only centre and tilt live here; q.mv is passed separately when drawing.
        Matrix4f mv = new Matrix4f().translate((float) centro[0], (float) centro[1], (float) centro[2])
                .mul(m4(rot));
        AmPalcoGl.opaco(solido);
        AmPalcoGl.u(solido, "Modelo", mv);
        AmPalcoGl.u(solido, "CamPos", q.cam);
        AmPalcoGl.u(solido, "SolDir", 0.3f, 0.9f, 0.3f);
        // Worked example: cor (1, 0.8, 0.6) gives SolCor (0.5, 0.4, 0.3) and CeuCor (0.25, 0.2,
        // 0.18).
        AmPalcoGl.u(solido, "SolCor", (float) (0.5 * cor[0]), (float) (0.5 * cor[1]), (float) (0.5 * cor[2]));
        AmPalcoGl.u(solido, "CeuCor", (float) (0.25 * cor[0]), (float) (0.25 * cor[1]), (float) (0.3 * cor[2]));
        AmPalcoGl.u(solido, "ChaoCor", 0.06f, 0.04f, 0.08f);
        AmPalcoGl.u(solido, "Cor", 1f, 1f, 1f);
        AmPalcoGl.u(solido, "Emis", 0f, 0f, 0f);
        AmPalcoGl.u(solido, "RimCor", 0.4f, 0.25f, 0.7f);
        AmPalcoGl.u(solido, "Mat", 0.3f, 0.6f, 0f, 1f);
        AmPalcoGl.u(solido, "NevoaCor", 0f, 0f, 0f);
        AmPalcoGl.u(solido, "Nevoa", 0f, -1e6f, 0f, 0f);
        AmPalcoGl.u(solido, "Rep", 1f, 1f);
        AmPalcoGl.u(solido, "AlfaTeste", new float[]{0f});
        AmPalcoGl.u(solido, "Exposicao", new float[]{(float) q.exposicao});
        // textura branca: a cor da laje vem so dos uniformes
        RenderSystem.setShaderTexture(0, AmPalcoLote.branco().id());
        AmPalcoGl.desenhar(laje, solido, q.mv, q.proj);
    }

    static void avisarLaje(String motivo) {
        // Logs only when the reason changes, so a steady fallback warns once.
        if (motivo == null || motivo.equals(avisouLaje)) return;
        avisouLaje = motivo;
        AmCliente.LOG.warn("[Amanhecer] noite: o disco da palma usa a laje simples (sem a praça de verdade): {}", motivo);
    }

    /**
     * The next fallback rebuilds the mesh, and the next reason is logged again.
     */
    static void liberar() {
        laje = null;
        avisouLaje = null;
    }
}
