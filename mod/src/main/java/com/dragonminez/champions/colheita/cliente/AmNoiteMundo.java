package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;

/**
 * Desenho da noite em coordenadas de mundo: a vela (ator "vela_xii"), o raio
 * do bloco "furia" e o vislumbre do mostrador.
 */
final class AmNoiteMundo {

    static AmMundoLote.Camada raio, vislumbre;

    private AmNoiteMundo() {
    }

    static void desenhar() {
        if (!AmNoite.LIGADO || (AmNoite.auditDesligar & 8) != 0) return;
        final AmMotor.Estado s = AmMundo.est;
        if (s == null) return;
        // Each part has its own try, so a failing candle does not stop the events, and one failing
        // event ends only the rest of this loop.
        try {
            vela(s);
        } catch (RuntimeException | LinkageError f) {
            AmPalco.falhou("noite_vela_mundo", f);
        }
        try {
            for (AmMotor.EventoS x : s.eventos) {
                String tipo = x.e().tipo;
                if ("noite_raio_mundo".equals(tipo) && "furia".equals(s.bloco)) {
                    raio(s, x.e());
                } else if ("noite_vislumbre".equals(tipo)) {
                    vislumbre(x);
                }
            }
        } catch (RuntimeException | LinkageError f) {
            AmPalco.falhou("noite_mundo", f);
        }
    }

    /**
     * A vela como ator avulso: posição pelo ponto lógico, rotação pelo yaw,
     * inclinação pelo pitch e rolo em torno da mira.
     */
    static void vela(AmMotor.Estado s) {
        final AmMotor.AtorS a = s.atores.get("vela_xii");
        if (a == null || a.vis <= 0.02 || a.esc <= 1.0e-5) return;
        final Minecraft mc = Minecraft.m_91087_();
        final MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        final double[] w = new double[3];
        AmMundo.mundo(a.pos[0], a.pos[1], a.pos[2], w);
        // base: direção do yaw combinada com a frente do mundo lógico.
        final double yr = Math.toRadians(a.yaw);
        final double sx = Math.sin(yr), sz = -Math.cos(yr);
        final double fx = AmMundo.fx(), fz = AmMundo.fz();
        final double dirX = -fz * sx + fx * sz;
        final double dirZ = fx * sx + fz * sz;
        final double[] MX = {-dirZ, 0.0, dirX};
        final double[] MZ = {-dirX, 0.0, -dirZ};
        final double p = Math.toRadians(-a.pitch), ro = Math.toRadians(a.rolo);
        final double cp = Math.cos(p), sp = Math.sin(p);
        final double cr = Math.cos(ro), sr = Math.sin(ro);
        // L is the pitch rotation about X times the roll rotation about Z, so roll is applied
        // first. Pitch is negated above.
        final double[] L = {cr, -sr, 0.0, cp * sr, cp * cr, -sp, sp * sr, sp * cr, cp};
        final double[] Y = {0.0, 1.0, 0.0};
        final double[] m = new double[9];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // m is the basis (MX, Y, MZ) as columns times L. With fx=0, fz=1 and yaw 0, dir is
                // (0,0,-1), MX=(1,0,0) and MZ=(0,0,1), so m equals L.
                m[r * 3 + c] = MX[r] * L[c] + Y[r] * L[3 + c] + MZ[r] * L[6 + c];
            }
        }
        // sem clipe próprio, toca a chama no tempo do show.
        final String clipe = a.clipe == null ? "vela.chama" : a.clipe;
        // Without its own clip, the flame clip runs on show time tau instead of a.tl.
        final double tl = a.clipe == null ? s.tau : a.tl;
        final EvAtores.Inst inst = new EvAtores.Inst("am_noite_vela",
                a.modelo == null ? "vela" : a.modelo, a.variante, clipe, tl,
                new double[]{0.0, 0.0, 0.0}, m,
                new double[]{a.esc, a.esc, a.esc},
                Math.max(0.0, a.brilho) * Math.min(1.0, a.vis), "palco", "evento", false, null);
        // ancora a matriz na vista real do quadro, relativa à câmera.
        final PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(ColheitaDraw.vista);
        ps.m_85850_().m_252943_().set(new Matrix3f(ColheitaDraw.vista));
        // The translation is world minus camera, because the pose starts from the frame's view
        // matrix.
        ps.m_85837_(w[0] - AmMundo.camX, w[1] - AmMundo.camY, w[2] - AmMundo.camZ);
        try {
            // a vela grava profundidade; o estado do GL é restaurado em seguida.
            RenderSystem.depthMask(true);
            EvAtoresRender.desenharAvulso(ps, buffers, inst);
            // The flush happens inside the try so the batched candle is drawn while depth writes
            // are still on.
            buffers.m_109911_();
        } finally {
            // This leaves depth test on, depth writes off and culling off for the night drawing
            // that follows, even if the draw throws.
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
        }
    }

    /**
     * O vislumbre: o mostrador como sprite grande e distante, à frente e um
     * pouco acima, aparecendo e sumindo ao longo do evento.
     */
    static void vislumbre(AmMotor.EventoS x) {
        double u = x.u();
        // The first term reaches 1 at u=0.18 and the second stays 1 until u=0.6, so fade-in is
        // short and fade-out is longer.
        double k = Math.min(AmPalcoRuido.ss(u / 0.18), AmPalcoRuido.ss((1.0 - u) / 0.4));
        if (k <= 0.003) return;

        // The texture and layer are built on the first glimpse and reused after that.
        if (vislumbre == null) {
            vislumbre = AmMundoLote.camada("noite_vislumbre",
                    AmPalcoGl.texturaJava2D("noite_vislumbre", 256, 256, true,
                            false, true, AmNoiteMundo::pintarMostrador).rl(), true, 41);
        }
        double[] o = new double[3], d = new double[3];
        AmMundo.mundo(0.0, 0.0, 0.0, o);
        AmMundo.mundo(0.0, 0.62, 1.0, d); // para frente, um pouco acima
        // Only the direction is kept, since o is subtracted. 378 wide at 1400 away is about 15
        // degrees across.
        double dx = d[0] - o[0], dy = d[1] - o[1], dz = d[2] - o[2];
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double D = 1400.0, diam = 378.0; // longe e grande
        vislumbre.sprite((float) (dx / l * D), (float) (dy / l * D), (float) (dz / l * D), (float) diam,
                (float) Math.min(1.0, 1.7 * k), (float) Math.min(1.0, 1.05 * k),
                (float) Math.min(1.0, 0.48 * k), 1.0F);
    }

    /**
     * O MOSTRADOR: dois aros, marcas de minuto e hora, numerais romanos e os
     * dois ponteiros apontando para o "XII".
     */
    static void pintarMostrador(Graphics2D g) {
        g.translate(128, 128);
        // aros.
        g.setColor(new Color(0xFFE2A8));
        g.setStroke(new BasicStroke(3.0F));
        g.draw(new Ellipse2D.Double(-118, -118, 236, 236));
        g.setStroke(new BasicStroke(1.5F));
        g.draw(new Ellipse2D.Double(-104, -104, 208, 208));
        // marcas: 60 traços de minuto, os 12 de hora maiores.
        for (int i = 0; i < 60; i++) {
            AffineTransform t0 = g.getTransform();
            // Each minute is 6 degrees and every fifth mark is an hour, 30 degrees apart.
            g.rotate(i * Math.PI / 30.0);
            boolean h = i % 5 == 0;
            // Marks start on the outer ring at radius 118 and run 13 or 7 pixels inward.
            g.fill(new Rectangle2D.Double(h ? -1.5 : -0.75, -118, h ? 3.0 : 1.5, h ? 13 : 7));
            g.setTransform(t0);
        }
        // numerais romanos, "XII" no topo.
        String[] R = {"XII", "I", "II", "III", "IIII", "V", "VI", "VII", "VIII", "IX", "X", "XI"};
        g.setFont(new Font("Serif", Font.BOLD, 22));
        for (int i = 0; i < 12; i++) {
            AffineTransform t0 = g.getTransform();
            g.rotate(i * Math.PI / 6.0);
            int w = g.getFontMetrics().stringWidth(R[i]);
            // Each numeral is centred on its angle with its baseline 80 pixels above the centre.
            g.drawString(R[i], -w / 2f, -80f);
            g.setTransform(t0);
        }
        // ponteiros.
        g.setStroke(new BasicStroke(5.0F));
        g.draw(new Line2D.Double(0, 8, 0, -62));     // horas, curta e grossa
        g.setStroke(new BasicStroke(3.0F));
        g.draw(new Line2D.Double(0, 8, 0, -96));     // minutos, mais longa
    }

    /**
     * RAIO do ponto "de" até o centro da multidão; a partir de "tDesce" a ponta
     * desce em 0,8s até o ponto "para". Acende em 0,3s e apaga nos últimos 0,9s.
     * Duas faixas: halo largo e núcleo mais estreito.
     */
    static void raio(AmMotor.Estado s, AmShow.Evento e) {
        final double t = s.t, id = t - e.t, dur = e.dur;
        // With no tDesce, the descent starts 2 seconds after the event begins.
        final double tDesce = e.num("tDesce", e.t + 2.0);
        final double desce = AmPalcoRuido.clamp((t - tDesce) / 0.8, 0.0, 1.0); // descida em 0,8s
        // Example with dur 5: full strength from id 0.3 until 4.1, then fading to 0 at id 5.
        final double kE = AmPalcoRuido.ss(id / 0.3) * AmPalcoRuido.ss((dur - id) / 0.9);
        if (kE <= 0.003) return;
        final double[] A = new double[3], Bp = new double[3];
        // If either point is missing, nothing is drawn.
        if (!AmMundo.ponto(e, "de", A) || !AmMundo.ponto(e, "para", Bp)) return;
        // sem centro da multidão, a ponta parte da própria origem.
        final double[] c = s.vetor("multidao.centro");
        final double[] Bw = A.clone();
        if (c != null) AmMundo.mundo(c[0], c[1], c[2], Bw);
        final double k = AmPalcoRuido.ss(desce);
        final double[] alvo = {Bw[0] + (Bp[0] - Bw[0]) * k, Bw[1] + (Bp[1] - Bw[1]) * k, Bw[2] + (Bp[2] - Bw[2]) * k};
        // The base width is 2.4 and grows by 5 for each unit of AmNoiteSol.conta().
        final double larg = 2.4 + 5.0 * AmNoiteSol.conta();
        if (raio == null) raio = AmMundoLote.camada("noite_raio_mundo", AmPalcoLote.RASTRO().rl(), true, 40);
        final float ax = AmMundo.rx(A[0]), ay = AmMundo.ry(A[1]), az = AmMundo.rz(A[2]);
        final float bx = AmMundo.rx(alvo[0]), by = AmMundo.ry(alvo[1]), bz = AmMundo.rz(alvo[2]);
        // The halo is 3.2 widths at reduced colour; the core is 1.1 widths with channels capped at
        // 1.
        final float wg = (float) (larg * 1.1);
        raio.faixa(ax, ay, az, bx, by, bz, (float) (larg * 3.2), (float) (larg * 3.2),
                0.86F, 0.98F, (float) (0.9 * kE), (float) (0.5 * kE), (float) (0.14 * kE), 0.6F);
        raio.faixa(ax, ay, az, bx, by, bz, wg, wg, 0.86F, 0.98F,
                (float) Math.min(1.0, 1.3 * kE), (float) Math.min(1.0, 0.85 * kE),
                (float) Math.min(1.0, 0.30 * kE), 1.0F);
    }

}
