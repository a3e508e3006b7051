package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;

/** Os 12 corpos de vela da noite: cada ator "vela_salao_N" do palco vira um boneco
 *  no mundo, com uma chama feita de sprites. */
final class AmNoiteVelas {
    private AmNoiteVelas() {}

    static final double CHAMA_PX = 64.0;

    static int desenhadas;

    static void desenhar(Minecraft mc) {
        desenhadas = 0;
        List<AmMotor.Estado> sob = AmCliente.sobrepostos();
        if (sob.isEmpty()) return;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        double t = AmMundo.relogio;
        boolean algum = false;
        // The finally block restores depth and culling even if a draw throws.
        try {
            for (AmMotor.Estado s : sob) for (int i = 0; i < 12; i++) {
                // Actor names count from 1 while i counts from 0.
                AmMotor.AtorS a = s.atores.get("vela_salao_" + (i + 1));
                // A candle shows from any vis above 0, so half-faded actors fade with their intensity.
                if (a == null || a.vis <= 0.0 || a.esc <= 0.00001) continue;
                corpo(a, s, buffers, i);
                algum = true;
                fogo(a, i, s.tau, t);
                desenhadas++;
            }
            // The batch is ended only if at least one body was queued.
            if (algum) buffers.m_109911_();
        } finally {
            /* restaura o teste de profundidade (LEQUAL) e desliga o culling */
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            RenderSystem.disableCull();
        }
    }

    static final double[] W = new double[3];

    /** assenta o corpo da vela no mundo, virado pelo seu yaw, pitch e rolo. */
    static void corpo(AmMotor.AtorS a, AmMotor.Estado s, MultiBufferSource.BufferSource buffers, int i) {
        AmMundo.mundo(a.pos[0], a.pos[1], a.pos[2], W);
        double yr = Math.toRadians(a.yaw);
        double sx = Math.sin(yr), sz = -Math.cos(yr);
        double fx = AmMundo.fx(), fz = AmMundo.fz();
        /* a frente da vela no mundo; MX e MZ sao os eixos X e Z do modelo no mundo */
        double dirX = -fz * sx + fx * sz, dirZ = fx * sx + fz * sz;
        double[] MX = {-dirZ, 0, dirX};
        // MZ is -dir, so the model's -Z axis points along the front.
        double[] MZ = {-dirX, 0, -dirZ};
        double p = Math.toRadians(-a.pitch);
        double ro = Math.toRadians(a.rolo);
        double cp = Math.cos(p), sp = Math.sin(p), cr = Math.cos(ro), sr = Math.sin(ro);
        // The pitch is negated. With pitch and roll both 0, L is the identity and m is simply the
        // columns MX, Y and MZ.
        double[] L = {cr, -sr, 0, cp * sr, cp * cr, -sp, sp * sr, sp * cr, cp};
        double[] Y = {0, 1, 0};
        /* m = [MX Y MZ] · L */
        double[] m = new double[9];
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++)
            m[r * 3 + c] = MX[r] * L[c] + Y[r] * L[3 + c] + MZ[r] * L[6 + c];
        /* um boneco por vela, com o clipe e o tempo que ela tem */
        String clipe = a.clipe == null ? "vela.chama" : a.clipe;
        double tl = a.clipe == null ? s.tau : a.tl;
        EvAtores.Inst inst = new EvAtores.Inst("am_bolha_vela_" + (i + 1), a.modelo == null ? "vela" : a.modelo, a.variante, clipe, tl,
            new double[] {0, 0, 0}, m, new double[] {a.esc, a.esc, a.esc}, Math.max(0.0, a.brilho) * Math.min(1.0, a.vis),
            "palco", "evento", false, null);
        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(ColheitaDraw.vista);
        /* a matriz de normais segue a parte 3x3 da vista */
        ps.m_85850_().m_252943_().set(new Matrix3f(ColheitaDraw.vista));
        ps.m_85837_(W[0] - AmMundo.camX, W[1] - AmMundo.camY, W[2] - AmMundo.camZ);
        RenderSystem.depthMask(true);
        EvAtoresRender.desenharAvulso(ps, buffers, inst);
    }

    /** a chama da vela: um brilho e duas linguas de fogo que tremem com o tempo. */
    static void fogo(AmMotor.AtorS a, int i, double tau, double t) {
        if (a.brilho < 0.03 || AmMundoFx.L_CHAMA == null) return;
        // A brightness of 1.25 or more gives the full flame.
        double k = AmMundo.clamp(a.brilho / 1.25, 0.0, 1.0);
        /* tremor da altura, com fase propria de cada vela */
        double tr = 0.86 + 0.14 * Math.sin(tau * 11.0 + i * 2.4) * Math.sin(tau * 7.3 + i);
        double altura = 3.3 * k * tr;
        double[] w = new double[3];
        // The flame sits 64 model pixels above the base, scaled with the candle.
        AmMundo.mundo(a.pos[0], a.pos[1] + 64.0 * a.esc, a.pos[2], w);
        float x = AmMundo.rx(w[0]), y = AmMundo.ry(w[1]), z = AmMundo.rz(w[2]);
        float kf = (float) k;
        AmMundoFx.L_BRILHO.sprite(x, y + 1.2f, z, (float) (9.5 * k),
            1.00f, 0.55f, 0.16f, 0.42f * kf * AmMundo.kFlash);
        AmMundoFx.L_CHAMA.sprite(x, (float) (y + altura * 0.34), z,
            (float) (1.5 + 0.5 * k), (float) (altura / 1.9 * 2.0),
            (float) (Math.sin(tau * 5.0 + i) * 0.05), 0.0f, 0.00f, 1.0f, 1.00f, 1.00f, 0.72f, 0.30f, 0.90f * kf);
        AmMundoFx.L_CHAMA.sprite(x, (float) (y + altura * 0.22), z,
            (float) (0.75 + 0.30 * k), (float) (altura / 1.6 * 2.0),
            0.0f, 0.0f, 0.00f, 1.0f, 1.00f, 1.00f, 0.90f, 0.62f, 0.85f * kf);
    }
}
