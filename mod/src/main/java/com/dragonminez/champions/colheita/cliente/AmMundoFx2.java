package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Efeitos de mundo do Amanhecer (golpes, luzes, pantano, bosque, ilhas, raios, coracao, almas)
 * e as particulas de eventos desenhadas no palco.
 */
final class AmMundoFx2 {
    private AmMundoFx2() {}

    /** As 12 luzes do salao, em coordenadas de bloco. */
    static final double[][] LUZES = {
        {-23,44,57},{-15,43,57},{15,43,57},{23,44,57},
        {0,9,-9},{0,15,-9},{0,21,-9},{0,26.5,-9},
        {-9,6,15},{-9,6,33},{9,6,33},{9,6,15},
    };
    /**
     * Parallel to ILHAS_D by index, so both arrays must keep the same length and order.
     */
    static final String[] ILHAS = {"bosque","campo","cemiterio","pantano","ruinas"};
    static final double[][] ILHAS_D = {{0,4,0},{0,4,0},{0,3,0},{0,4,0},{0,5,0}};
    // Camadas de mundo por mistura/textura.
    static AmMundoLote.Camada L_ADD, L_RISCO, L_SOMA, L_RAIOS;
    /** Liga os raios crepusculares no alvo HDR (propriedade de sistema; ligado por padrao). */
    static final boolean RAIOS_HDR = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.fx2.raios.hdr", "true"));
    /**
     * Scratch buffers shared across methods (P in golpes; Q in pantano, bosque, ilhas and coracao;
     * R0/R1 in raios, almas and segueCorrente). A method must not call another that writes the
     * same buffer while it still needs the values.
     */
    private static final float[] T = new float[3];
    private static final double[] P = new double[3];
    private static final double[] Q = new double[3];
    private static final double[] R0 = new double[3];
    private static final double[] R1 = new double[3];

    /** Cria as camadas de mundo na primeira chamada. */
    static void camadas() {
        AmPalcoGl.Tex br = AmPalcoLote.BRILHO(), ri = AmPalcoLote.RASTRO(), fe = AmPalcoLote.FEIXE();
        if (L_ADD == null) {
            L_SOMA = AmMundoLote.camada("fx2.soma", fe.rl(), true, 47);
            L_ADD = AmMundoLote.camada("fx2.add", br.rl(), true, 48);
            L_RISCO = AmMundoLote.camada("fx2.risco", ri.rl(), true, 49);
        }
        // Worked example across the width: u=0.7 gives exp(-1)≈0.37, which becomes about 0.135
        // once squared. v within 0.12 of either end ramps to zero.
        if (L_RAIOS == null) {
            // feixe linear: gaussiana na largura, pontas esmaecidas, alfa ao quadrado
            AmPalcoGl.Tex fl = AmPalcoGl.textura("feixe_lin", 64, 64, true, false,
                    (x, y, u, v, o) -> { double a = Math.exp(-Math.pow((u - 0.5) / 0.20, 2)) * Math.min(1, v / 0.12) * Math.min(1, (1 - v) / 0.12); o[0] = o[1] = o[2] = 1; o[3] = a * a; });
            L_RAIOS = AmMundoLote.camada("fx2.raios.hdr", fl.rl(), true, 3100);
        }
    }

    // Estado do quadro: origem do show em mundo, frente da camera e posicao da camera.
    private static double ox, oy, oz, fx, fz, cx, cy, cz;

    static void quadro() {
        Vec3 o = AmCliente.mundo(0, 0, 0); // origem do show -> mundo
        ox = o.f_82479_; oy = o.f_82480_; oz = o.f_82481_;
        fx = AmCliente.fx(); fz = AmCliente.fz();
        cx = AmMundo.camX; cy = AmMundo.camY; cz = AmMundo.camZ;
    }

    /** Bloco -> mundo renderizado (eixo Z espelhado). out[] = 3 doubles. */
    static void mundo3(double x3, double y3, double z3, double[] out) {
        // Rotates the block offset by the stored front (fx,fz) and mirrors Z. For example, with
        // fx=0 and fz=1, (1,0,0) lands at (ox-1, oy, oz) and (0,0,2) lands at (ox, oy, oz-2).
        double zs = -z3; out[0] = ox - fz * x3 + fx * zs; out[1] = oy + y3; out[2] = oz + fx * x3 + fz * zs;
    }

    /** Componentes X/Z da frente guardadas no quadro. */
    static double fx() { return fx; }
    static double fz() { return fz; }

    /**
     * Same transform as mundo3, minus the camera. The subtraction happens in double before the
     * float cast, so precision holds far from the world origin. Call quadro first in the frame,
     * because this reads its statics.
     */
    static void rel(double x3, double y3, double z3, float[] out) {
        double zs = -z3;
        out[0] = (float) (ox - fz * x3 + fx * zs - cx);
        out[1] = (float) (oy + y3 - cy);
        out[2] = (float) (oz + fx * x3 + fz * zs - cz);
    }

    // ---- ancoras ----
    static void ponto(String anc, double x, double y, double z, double[] out) {
        double[] a = (anc == null || "o".equals(anc)) ? new double[3] : AmCliente.ancora(anc);
        // Z is negated here and negated again by rel/mundo3, so the two cancel. Points from ponto
        // can go straight into add and alongado. A null anchor or "o" means the show origin.
        out[0] = a[0] + x; out[1] = a[1] + y; out[2] = -(a[2] + z);
    }
    static boolean osso(String nome, double[] out) {
        double[] w = new double[3];
        if (!AmMundoRei.osso(nome, w)) return false;
        // Keeps the same Z-negated convention as ponto, so bone positions mix with anchor points.
        double[] s = AmCliente.show(w[0], w[1], w[2]); out[0] = s[0]; out[1] = s[1]; out[2] = -s[2]; return true;
    }

    static void add(AmMundoLote.Camada L, double x3, double y3, double z3, double tam, double r, double g, double b, double a) {
        if (a <= 0.002 || tam <= 0) return;
        rel(x3, y3, z3, RP); AmMultidaoDesenho.luz(L, RP[0], RP[1], RP[2], (float) tam, (float) tam, 0, r, g, b, a);
    }
    /**
     * Shared scratch output for rel inside add. Its contents are only valid until the next add
     * call.
     */
    private static final float[] RP = new float[3];

    /** Faixa alongada centrada no ponto, ao longo de (dx,dy,dz); alonga = comprimento em multiplos de tam. */
    static void alongado(AmMundoLote.Camada L, double x, double y, double z, double tam, double r, double g, double b, double a, double alonga, double dx, double dy, double dz) {
        if (a <= 0.002 || tam <= 0) return;
        // A zero-length direction has no orientation, so nothing is drawn.
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz); if (dl < 1e-9) return;
        // h is half the strip length. For example, tam=2 and alonga=3 give h=3, a 6-block strip
        // centred on the point.
        double h = tam * alonga * 0.5;
        float[] pInicio = new float[3], pFim = new float[3];
        rel(x - dx / dl * h, y - dy / dl * h, z - dz / dl * h, pInicio);
        rel(x + dx / dl * h, y + dy / dl * h, z + dz / dl * h, pFim);
        // Because brightness is carried in the color, the strip is drawn with alpha 1 and additive
        // blending.
        double a2 = a * a; // alfa ao quadrado, cor tonemapeada
        AmPalcoRuido.tela(r * a2, g * a2, b * a2, 1.45, T);
        L.faixa(pInicio[0], pInicio[1], pInicio[2], pFim[0], pFim[1], pFim[2], (float) tam, (float) tam, 0, 1, T[0], T[1], T[2], 1);
    }

    /** Como {@link #alongado}, mas a cor vai linear, sem tela (para o alvo HDR). */
    static void alongadoLuz(AmMundoLote.Camada L, double x, double y, double z, double tam, double r, double g, double b, double a, double alonga, double dx, double dy, double dz) {
        if (a <= 0.002 || tam <= 0) return;
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz); if (dl < 1e-9) return;
        double h = tam * alonga * 0.5;
        double a2 = a * a;
        float[] pInicio = new float[3], pFim = new float[3];
        rel(x - dx / dl * h, y - dy / dl * h, z - dz / dl * h, pInicio);
        rel(x + dx / dl * h, y + dy / dl * h, z + dz / dl * h, pFim);
        L.faixa(pInicio[0], pInicio[1], pInicio[2], pFim[0], pFim[1], pFim[2], (float) tam, (float) tam, 0, 1, (float) (r * a2), (float) (g * a2), (float) (b * a2), 1);
    }

    /** Desenha e zera a camada dos raios: no alvo HDR quando ele abre, senao com a cor tonemapeada. */
    static void desenharRaios() {
        AmMundoLote.Camada c = L_RAIOS;
        if (c == null) return;
        // c.n counts vertices, four per quad. Each vertex takes 9 floats: position 0-2, uv 3-4,
        // rgb 5-7, alpha 8. A trailing partial quad is dropped.
        int quads = c.n / 4;
        // Zeroes the count even when nothing is drawn, so a stray 1-3 vertices cannot carry into
        // the next frame.
        if (quads <= 0) { c.n = 0; return; }
        try {
            ColheitaDraw.fim();
            boolean hdr = AmCorridaHdr.abrir();
            try {
                RenderSystem.enableDepthTest();
                // 515 is GL_LEQUAL. Depth is tested, but depthMask(false) keeps overlapping
                // translucent beams from hiding each other.
                RenderSystem.depthFunc(515);
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                ChampionsBlend.additive(GameRenderer::m_172820_);
                // With the HDR target open: GL_SRC_ALPHA/GL_ONE adds color, and GL_ZERO/GL_ONE
                // leaves destination alpha untouched.
                if (hdr) RenderSystem.blendFuncSeparate(770, 1, 0, 1);
                RenderSystem.setShaderTexture(0, c.tex);
                Matrix4f vista = ColheitaDraw.vista;
                BufferBuilder b = Tesselator.m_85913_().m_85915_();
                b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                // sem HDR: tonemapeia a cor como nas outras camadas
                float[] f = c.v; int i = 0, k = 0;
                while (i < quads * 4) {
                    float r = f[k + 5], g = f[k + 6], bl = f[k + 7];
                    // Only the non-HDR path tonemaps per vertex, with the same 1.45 as the other
                    // layers. In HDR the linear color goes through as is.
                    if (!hdr) { AmPalcoRuido.tela(r, g, bl, 1.45, T); r = T[0]; g = T[1]; bl = T[2]; }
                    b.m_252986_(vista, f[k], f[k + 1], f[k + 2]).m_7421_(f[k + 3], f[k + 4])
                            .m_85950_(r, g, bl, f[k + 8]).m_5752_();
                    i++; k += 9;
                }
                BufferUploader.m_231202_(b.m_231175_());
            } finally { if (hdr) AmCorridaHdr.fechar(1.45); }
        } catch (RuntimeException | LinkageError t) {
            // avisa so de vez em quando, nao a cada quadro
            if (AmMundo.quadros % 600 == 1) AmCliente.LOG.warn("[Amanhecer] os raios crepusculares (HDR) falharam: {}", t.toString());
        } finally {
            // Runs even after an exception, so vertices never pile up across frames. It also puts
            // depth, cull and blend back to the defaults the other layers expect.
            c.n = 0;
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    /** Variante em coordenadas de mundo. */
    static void alongadoMundo(AmMundoLote.Camada L, double xw, double yw, double zw, double tam, double r, double g, double b, double a, double alonga, double dx, double dy, double dz) {
        if (a <= 0.002 || tam <= 0) return;
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz); if (dl < 1e-9) return;
        double h = tam * alonga * 0.5;
        double ex = dx / dl * h, ey = dy / dl * h, ez = dz / dl * h;
        double a2 = a * a;
        AmPalcoRuido.tela(r * a2, g * a2, b * a2, 1.45, T);
        // The world-space variant only subtracts the camera. It applies no front rotation and no Z
        // mirror.
        L.faixa((float) (xw - ex - cx), (float) (yw - ey - cy), (float) (zw - ez - cz),
                (float) (xw + ex - cx), (float) (yw + ey - cy), (float) (zw + ez - cz),
                (float) tam, (float) tam, 0, 1, T[0], T[1], T[2], 1);
    }

    /** Le a flag "sobe" do evento (booleano, ou numero > 0). */
    static boolean sobe(AmShow.Evento e) {
        JsonElement v = e.cru.get("sobe");
        if (v == null || !v.isJsonPrimitive()) return false;
        JsonPrimitive p = v.getAsJsonPrimitive();
        // Only a JSON boolean or a number counts. A string such as "true" reads as false, and 0 or
        // a negative number is false.
        return p.isBoolean() ? p.getAsBoolean() : (p.isNumber() && p.getAsDouble() > 0);
    }

    /** Fagulhas subindo da posicao C, com semente fixa por evento. */
    static void lumes(AmShow.Evento e, double[] C, long sem, double idade, double dur, int n) {
        camadas(); quadro();
        double[] c = AmPalcoRuido.lin(e.str("cor", "#ffcc66"), 1);
        for (int j = 0; j < n; j++) {
            // Per-particle seed derived from the event seed, so each spark follows the same path
            // every frame.
            long k = sem + j * 104729L;
            // Lifetime is 40%-100% of dur. All sparks share the same age, so a spark simply stops
            // once it passes its own life.
            double vida = dur * (0.4 + 0.6 * AmMundo.h(k, 1));
            double t = idade;
            if (t > vida) continue;
            double ux = (AmMundo.h(k, 2) - 0.5) * 4, uz = (AmMundo.h(k, 3) - 0.5) * 4, uy = 4 + AmMundo.h(k, 4) * 6, ph = AmMundo.h(k, 5) * 6.283;
            // Fades in over the first 0.15 s and fades out toward the end of life.
            double a = AmPalcoRuido.ss(t / 0.15) * Math.pow(1 - t / vida, 1.1);
            double x = C[0] + ux * t + Math.sin(t * 3 + ph) * 0.6, y = C[1] + uy * t + 1.0 * t * t, z = C[2] + uz * t + Math.cos(t * 2.6 + ph) * 0.6;
            // The direction (ux, uy+2t, uz) is the derivative of the path without the sin/cos
            // wobble. Alpha is folded into the color and passed as 1, since alongadoMundo would
            // square it.
            alongadoMundo(L_RISCO, x, y, z, 0.14 + AmMundo.h(k, 6) * 0.10, c[0] * 2.6 * a, c[1] * 2.6 * a, c[2] * 2.6 * a, 1, 3 + AmMundo.h(k, 7) * 3, ux, uy + 2.0 * t, uz);
        }
    }

    // ---- o quadro ----
    /** Desenha os efeitos de mundo do quadro. */
    static void desenhar() {
        AmMotor.Estado E = AmMundo.est;
        if (E == null) return;
        camadas(); quadro();
        double tau = E.tau;
        double[] rei = new double[3];
        final boolean reiVis = AmMundoRei.visivel;
        // Falls back to the "rei" anchor, 25 blocks along Z, when the king is hidden or has no
        // "cabeca" bone.
        if (!reiVis || !osso("cabeca", rei)) ponto("rei", 0, 0, 25, rei);

        golpes(tau);
        // Order matters: golpes draws in both modes, and everything after this return only outside
        // the stage.
        if (AmPalco.atual() != null) return; // com o palco ativo, so os golpes
        luzes(tau, rei);
        pantano(tau);
        bosque(tau);
        ilhas(tau);
        raios(tau);
        coracao(tau, reiVis);
        almas(tau);
        segueCorrente(rei, reiVis);
        AmMundoFx3.desenhar(tau);
    }

    static void golpes(double tau) {
        for (AmCliente.EvAtivo ev : AmCliente.eventos("golpe_rei", 6)) {
            AmShow.Evento e = ev.e();
            AmShow.Bloco B = ev.fonte().bloco();
            double t0 = e.t, em = e.num("em", t0 + 1.4);
            // dur is at least 0.3, which keeps u and 1.2/dur bounded.
            double ta = AmMotor.tau(B, t0), dur = Math.max(0.3, AmMotor.tau(B, em) - ta);
            double idade = AmMotor.tau(B, ev.fonte().t()) - ta;
            double u = idade / dur;
            // Live window: charge for u in [0,1), then a flash for 1.2 s. For example, dur=2 keeps
            // the event until u=1.6.
            if (u < 0 || u >= 1 + 1.2 / dur) continue;
            if (!e.cru.has("pos")) ponto("praca", 0, 0, 0, P);
            else { double[] off = new double[3]; String an = e.pos("pos", off); ponto(an, off[0], off[1], off[2], P); } // alvo
            double r = e.num("raio", 8); final boolean gig = "punho_gigante".equals(e.str("golpe", ""));

            if (u < 1) {
                // carga: anel no chao do alvo e o raio descendo
                double k = AmFormacao.ss(u); int n = AmMundo.pedir(48);
                // The angle divides by 48, not n. When pedir returns fewer points, the ring draws
                // as a partial arc instead of a sparser full circle.
                for (int j = 0; j < n; j++) {
                    double a = j / 48.0 * Math.PI * 2, rr = r * (1.4 - 0.4 * k);
                    add(L_ADD, P[0] + Math.cos(a) * rr, P[1] + 0.25, P[2] + Math.sin(a) * rr, 0.9 + 0.6 * k, 1.4 * k + 0.3, 0.25 * k, 1.5, 0.9); // anel violeta
                }
                add(L_SOMA, P[0], P[1] + 0.2, P[2], r * 2.2 * (0.4 + 0.6 * k), 0.02, 0.0, 0.05, 0.55 * k); // risco no chao
                // o raio desce do alto ate o alvo
                double[] A = P, ac = new double[]{P[0], P[1] + 90, P[2]}, cp = ac;
                double ei = AmFormacao.clamp(u, 0, 1); ei = ei * ei * ei; // acelera na descida
                double fxx = cp[0] + (A[0] - cp[0]) * ei, fyy = cp[1] + (A[1] - cp[1]) * ei, fzz = cp[2] + (A[2] - cp[2]) * ei;
                double dx = cp[0] - fxx, dy = cp[1] - fyy, dz = cp[2] - fzz, L = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (u > 0.25) { // corpo do raio (mais largo no punho_gigante) e o brilho da ponta
                    double a = AmFormacao.ss((u - 0.25) / 0.3); double lw = (gig ? 9 : 4) * a;
                    // Stretch is L/(lw+0.01), so the strip spans about L from the midpoint between
                    // top and tip. For example, L=40 and lw=4 give about 39.9.
                    alongado(L_SOMA, (cp[0] + fxx) / 2, (cp[1] + fyy) / 2, (cp[2] + fzz) / 2, lw, 0.9 * a, 0.25 * a, 1.8 * a, 0.7, Math.max(1, L / (lw + 0.01)), dx, dy, dz);
                    add(L_ADD, fxx, fyy, fzz, (gig ? 26 : 10) * a, 1.2 * a, 0.4 * a, 2.2 * a, 1 * AmMundo.kFlash);
                    add(L_ADD, fxx, fyy, fzz, (gig ? 12 : 5) * a, 2.0 * a, 1.2 * a, 2.6 * a, 1);
                }
            } else {
                // clarao depois do impacto
                double v = 1 - (u - 1) * dur / 1.2;
                add(L_ADD, P[0], P[1] + 2, P[2], r * 3 * (1.2 - v), 1.6 * v, 0.5 * v, 2.4 * v, AmMundo.kFlash);
            }
        }
    }

    /** As 12 luzes do salao: acesas conforme mapa.luzes; a que apaga manda um rastro ate o rei. */
    static void luzes(double tau, double[] rei) {
        ouro(tau);
        if (!AmMundo.tem("mapa.luzes")) return;
        // Lights with index below apagadas are dark, the lowest first. nl above 12 gives a
        // negative count, and every light stays lit.
        double nl = AmMundo.cv("mapa.luzes"); int apagadas = (int) Math.round(12 - nl);
        AmCliente.CurvaFonte k = AmCliente.curvaRaw("mapa.luzes");
        for (int i = 0; i < 12; i++) {
            double[] p = LUZES[i]; // bloco
            // LUZES are stored unmirrored, so Z is flipped by hand to match the ponto convention.
            double wx = p[0], wy = p[1], wz = -p[2]; // eixo Z espelhado
            if (i >= apagadas) {
                double fl = 0.85 + 0.15 * Math.sin(tau * 6 + i * 1.7); // luz acesa, tremulando
                add(L_ADD, wx, wy, wz, 3.2 * fl, 1.9 * fl, 0.95 * fl, 0.3 * fl, 0.9);
                add(L_ADD, wx, wy, wz, 9, 0.35, 0.16, 0.05, 0.6); // halo
                continue;
            }
            if (k == null) continue;
            // quando esta luz apagou: a curva cruzou 12-(i+.5) para baixo
            double tb = cruzaAbaixo(k.k(), 12 - i - 0.5);
            // A missing crossing becomes 99, which is outside the 2.6 s trail window.
            double ag = Double.isNaN(tb) ? 99 : tau - tb;
            if (ag < 0 || ag >= 2.6) continue;
            double u = ag / 2.6;
            int n = AmMundo.pedir(14);
            for (int j = 0; j < n; j++) {
                // Each trail point lags 0.02 in progress. The head arrives at u≈0.77, and the
                // midpoint of the arc rises 12 blocks.
                double s = Math.min(1, u * 1.3 - j * 0.02); if (s <= 0) continue;
                double e = AmFormacao.clamp(s, 0, 1); e = e * e * e; // acelera rumo ao rei
                double x = wx + (rei[0] - wx) * e, y = wy + (rei[1] - wy) * e + Math.sin(Math.PI * s) * 12;
                double z = wz + (rei[2] - wz) * e;
                double a = (1 - u) * (1 - j / 14.0);
                add(L_ADD, x, y, z, 2.2 - j * 0.10, 0.55 * a, 0.18 * a, 1.1 * a, 0.85); // rastro roxo
            }
        }
    }

    /**
     * NaN marks an unlit light. In game, the first lit frame stores the clock so the burst plays
     * once.
     */
    static final double[] REACENDEU = new double[12]; // instante em que cada luz reacendeu (NaN = apagada)

    // ---- particulas no palco ----
    private static final AmPalcoLote L_P_ANEL;
    private static final AmPalcoLote L_P_PAREDE;
    private static final AmPalcoLote L_P_RISCO;
    private static final AmPalcoLote L_P_FEIXE;
    private static final AmPalcoLote L_P_BRILHO;

    static {
        // Must run before the first call to ouro, which tests these entries with isNaN.
        Arrays.fill(REACENDEU, Double.NaN);
        L_P_ANEL = new AmPalcoLote("fx2.p.anel", AmPalcoLote.Mistura.ADITIVO);
        L_P_PAREDE = new AmPalcoLote("fx2.p.parede", AmPalcoLote.Mistura.ADITIVO);
        L_P_RISCO = new AmPalcoLote("fx2.p.risco", AmPalcoLote.Mistura.ADITIVO);
        L_P_FEIXE = new AmPalcoLote("fx2.p.feixe", AmPalcoLote.Mistura.ADITIVO);
        L_P_BRILHO = new AmPalcoLote("fx2.p.brilho", AmPalcoLote.Mistura.ADITIVO);
    }

    /** Luzes douradas conforme o ouro; cada uma que acende solta um estalo, um pavio e um filete ate o portal. */
    static void ouro(double tau) {
        boolean jogo = AmMundo.est != null && "aurora".equals(AmMundo.est.bloco);
        if (!jogo && !AmMundo.tem("mapa.luzes.ouro")) { Arrays.fill(REACENDEU, Double.NaN); return; }
        double ouro = jogo ? 12.0 * AmFormacao.clamp(AmCliente.aurora(), 0, 1)
                           : AmMundo.cv("mapa.luzes.ouro");
        AmCliente.CurvaFonte kf = jogo ? null : AmCliente.curvaRaw("mapa.luzes.ouro");
        double[] portal = new double[3]; ponto("portal", 0, 0, 0, portal);
        for (int k = 0; k < 12; k++) {
            // Light k is lit when ouro >= k+0.5. For example, ouro=3 lights 0, 1 and 2. Turning
            // dark clears its entry so the burst can fire again.
            if (k + 0.5 > ouro) { REACENDEU[k] = Double.NaN; continue; } // apagada: rearma o estalo
            double[] p = LUZES[k];
            double wx = p[0], wy = p[1], wz = -p[2];
            double fl = 0.85 + 0.15 * Math.sin(tau * 7 + k * 2.3);
            add(L_ADD, wx, wy, wz, 3.6 * fl, 2.4 * fl, 1.7 * fl, 0.6 * fl, 0.95); // brasa dourada
            add(L_ADD, wx, wy, wz, 11, 0.5, 0.34, 0.1, 0.6); // aureola
            double ag;
            if (jogo) {
                // em jogo: guarda o relogio na primeira vez que a luz aparece acesa
                if (Double.isNaN(REACENDEU[k])) REACENDEU[k] = AmMundo.relogio;
                ag = AmMundo.relogio - REACENDEU[k];
            } else {
                // fora do jogo: instante em que a curva cruzou k+.5
                double tb = kf == null ? Double.NaN : AmMundo.cruza(kf.k(), k + 0.5);
                ag = Double.isNaN(tb) ? 99 : tau - tb;
            }
            if (ag < 0 || ag >= 2.2) continue;
            double u = ag / 2.2, a = 1 - u;
            add(L_ADD, wx, wy, wz, 8 + 18 * u, 2.4 * a, 1.6 * a, 0.5 * a, 1.0); // estalo
            int n = AmMundo.pedir(34);
            // From pedir(34), the first 16 go to the wick and the rest (up to 18) to the filament,
            // so a reduced count cuts the filament first.
            for (int j = 0; j < Math.min(16, n); j++) { // pavio subindo da luz
                // Fixed seed per (light, index): offsets stay stable between frames, and only ag
                // moves the particle.
                AmMotor.Mulberry R = new AmMotor.Mulberry(2574L + k * 37L + j);
                double x = wx + (R.proximo() - 0.5) * 3 + Math.sin(ag * 3 + j) * 0.5, y = wy + ag * (3 + R.proximo() * 4), z = wz + (R.proximo() - 0.5) * 3;
                add(L_ADD, x, y, z, 0.5, 2.2 * a, 1.5 * a, 0.5 * a, 1.0);
            }
            for (int j = 0; j < Math.min(18, Math.max(0, n - 16)); j++) { // filete ate o portal
                double s = Math.min(1, u * 1.4 - j * 0.02); if (s <= 0) continue;
                double e = s * s * s, b = a * (1 - j / 18.0);
                add(L_ADD, wx + (portal[0] - wx) * e, wy + (portal[1] - wy) * e + Math.sin(Math.PI * s) * 8, wz + (portal[2] - wz) * e, 1.8, 2.2 * b, 1.4 * b, 0.45 * b, 0.9);
            }
        }
    }

    /** O tempo da primeira vez em que a curva passa de acima (ou igual) de lim para abaixo; NaN se nunca. */
    static double cruzaAbaixo(AmShow.Curva k, double lim) {
        if (k == null) return Double.NaN;
        boolean tem = false; double ant = 0;
        for (int i = 0; i < k.n(); i++) {
            // Needs a previous sample >= lim followed by one below. It returns that sample's time
            // with no interpolation. A curve that starts below lim only counts after it rises and
            // falls again.
            if (tem && ant >= lim && k.v[i] < lim) return k.t[i];
            ant = k.v[i]; tem = true;
        }
        // An empty or single-sample curve also ends here.
        return Double.NaN;
    }

    /** Fogos do pantano girando ao redor da ancora; a roda acelera e fecha ao centro. */
    static void pantano(double tau) {
        double pf = AmFormacao.clamp(AmMundo.cv("pantano.fogos"), 0, 2);
        double roda = AmFormacao.clamp(AmMundo.cv("pantano.roda"), 0, 1);
        if (pf <= 0.001 && !AmMundo.tem("pantano.fogos")) return;
        ponto("pantano", 0, 0, 0, Q);
        int n = AmMundo.pedir(56) / 2;
        for (int j = 0; j < Math.min(28, n); j++) {
            // Particles are fixed by seed and by the order of proximo() calls. Adding, removing or
            // reordering a call moves every particle.
            AmMotor.Mulberry R = new AmMotor.Mulberry(0xF0F0 + j);
            double a = R.proximo() * Math.PI * 2 + tau * (0.15 + 0.5 * roda) * (j % 2 != 0 ? 1 : -1); // gira mais rapido com a roda
            // The radius is 6-24 blocks, pulled in by up to 6 more as roda reaches 1.
            double rr = 6 + R.proximo() * 18 - roda * 6 * R.proximo(); // a roda fecha ao centro
            double y = 1.5 + R.proximo() * 4 + Math.sin(tau * 1.3 + j) * 0.8;
            double x = Q[0] + Math.cos(a) * rr, z = Q[2] + Math.sin(a) * rr;
            // a cor vai de verde (k=0) a vermelho (k=1)
            double k = AmFormacao.clamp(pf, 0, 1), fl = 0.75 + 0.25 * Math.sin(tau * 5 + j * 2);
            // k=0 gives (0.35,1.40,0.50) and k=1 gives (1.95,0.80,0.20). Values of pf above 1 no
            // longer change the color.
            double r0 = 0.35 + 1.60 * k, g0 = 1.40 - 0.60 * k, b0 = 0.50 - 0.30 * k;
            add(L_ADD, x, y, z, 1.0 * fl, r0 * fl, g0 * fl, b0 * fl, 1);
            add(L_ADD, x, y, z, 3.6, r0 * 0.25, g0 * 0.25, b0 * 0.25, 0.6); // halo
        }
    }

    /** Maos do bosque subindo do chao, escaladas por bosque.maos. */
    static void bosque(double tau) {
        double bm = AmFormacao.clamp(AmMundo.cv("bosque.maos"), 0, 1);
        if (bm <= 0.01) return;
        ponto("bosque", 4, 0, 0.3, Q);
        int n = AmMundo.pedir(99) / 11;
        for (int j = 0; j < Math.min(9, n); j++) {
            AmMotor.Mulberry R = new AmMotor.Mulberry(2821 + j);
            double a = j / 9.0 * Math.PI * 2 + R.proximo() * 0.4, rr = 5 + R.proximo() * 8;
            double x = Q[0] + Math.cos(a) * rr, z = Q[2] + Math.sin(a) * rr;
            // tau*0.5 makes each hand rise and fall every 2 time units. h is zero at both ends of
            // the cycle.
            double ciclo = (tau * 0.5 + R.proximo()) % 1.0; // a mao sobe e desce em ciclo
            double h = Math.sin(Math.PI * ciclo) * 3.2 * bm;
            for (int s = 0; s < 6; s++) { // o braco: pontos ciano empilhados
                double yy = Q[1] + s * h / 6.0, larg = 0.9 - s * 0.08;
                add(L_ADD, x + Math.sin(tau * 2 + s + j) * 0.15, yy, z, larg * 1.6, 0.35 * bm, 1.3 * bm, 1.2 * bm, 0.8);
            }
            for (int d = 0; d < 4; d++) { // os dedos, abertos em leque no topo
                double da = (d - 1.5) * 0.35;
                alongado(L_RISCO, x + Math.sin(da) * 0.6, Q[1] + h + 0.6, z + Math.cos(da) * 0.2, 0.18, 0.5 * bm, 1.6 * bm, 1.5 * bm, 1, 4, Math.sin(da), 1, 0);
            }
            add(L_ADD, x, Q[1] + 0.2, z, 3.6, 0.10 * bm, 0.4 * bm, 0.45 * bm, 0.7); // brilho na base
        }
    }

    /** Clarao e brasas das ilhas, acesas uma a uma por ilhas.luz. */
    static void ilhas(double tau) {
        double il = AmMundo.cv("ilhas.luz");
        if (il <= 0.001) return;
        for (int k = 0; k < ILHAS.length; k++) {
            // Island k lights as il passes from k to k+1. For example, il=2.5 gives islands 0 and
            // 1 fully lit and island 2 half lit.
            double k01 = AmFormacao.clamp(il - k, 0, 1);
            if (k01 <= 0) continue;
            ponto(ILHAS[k], ILHAS_D[k][0], ILHAS_D[k][1], ILHAS_D[k][2], Q);
            // pulso extra logo que a ilha acende
            double pul = AmFormacao.ss(k01) * (1.0 + 0.6 * Math.max(0, 1 - (il - k) * 1.4));
            add(L_ADD, Q[0], Q[1] + 8, Q[2], 46 * pul, 0.35 * pul, 0.20 * pul, 0.07 * pul, 0.55); // clarao tingindo o ceu
            int n = AmMundo.pedir(40);
            for (int j = 0; j < n; j++) {
                AmMotor.Mulberry R = new AmMotor.Mulberry(346 + k * 97 + j);
                // sqrt gives an even spread over the disc area, not a cluster at the centre.
                double a = R.proximo() * Math.PI * 2, rr = Math.sqrt(R.proximo()) * 28;
                double cic = (tau * (0.10 + R.proximo() * 0.10) + R.proximo()) % 1.0; // sobe e some
                double x = Q[0] + Math.cos(a) * rr, z = Q[2] + Math.sin(a) * rr, y = Q[1] + R.proximo() * 4 + cic * 14;
                double a2 = pul * Math.sin(Math.PI * cic);
                add(L_ADD, x, y, z, 0.6, 2.2 * a2, 1.4 * a2, 0.5 * a2, 1.0); // brasa dourada
            }
        }
    }

    /** Raios do ceu: feixes partindo do alto da praca e fagulhas descendo por eles. */
    static void raios(double tau) {
        double rz = AmFormacao.clamp(AmMundo.cv("ceu.raios"), 0, 1);
        if (rz <= 0.001) return;
        ponto("praca", 6, 230, 30, R0);
        // The HDR layer is used only when the property is on, the HDR target is enabled, and no
        // shader pack is active.
        boolean hdr = RAIOS_HDR && L_RAIOS != null && AmCorridaHdr.ligado() && !AmPalco.shaderPack();
        for (int j = 0; j < 9; j++) { // os feixes
            AmMotor.Mulberry R = new AmMotor.Mulberry(1959 + j);
            ponto("praca", (R.proximo() - 0.5) * 90, 25 + R.proximo() * 25, (R.proximo() - 0.5) * 70, R1);
            double dx = R1[0] - R0[0], dy = R1[1] - R0[1], dz = R1[2] - R0[2], L = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A stretch of L/larg makes the strip run from R0 to R1 around its midpoint.
            double fl = 0.75 + 0.25 * Math.sin(tau * 0.35 + j * 1.9), larg = 8 + R.proximo() * 14;
            if (hdr) // cor linear na camada HDR
                alongadoLuz(L_RAIOS, R0[0] + dx * 0.5, R0[1] + dy * 0.5, R0[2] + dz * 0.5, larg, 0.55 * rz * fl, 0.36 * rz * fl, 0.14 * rz * fl, 0.38, L / larg, dx, dy, dz);
            else alongado(L_SOMA, R0[0] + dx * 0.5, R0[1] + dy * 0.5, R0[2] + dz * 0.5, larg, 0.55 * rz * fl, 0.36 * rz * fl, 0.14 * rz * fl, 0.38, L / larg, dx, dy, dz);
        }
        int n = AmMundo.pedir(90);
        for (int j = 0; j < n; j++) {
            AmMotor.Mulberry R = new AmMotor.Mulberry(157 + j);
            // Slow drift that wraps every 1/0.015 ≈ 67 time units.
            double s = (R.proximo() + tau * 0.015) % 1.0;
            ponto("praca", (R.proximo() - 0.5) * 70, 30, (R.proximo() - 0.5) * 50, R1);
            double k = 0.35 + s * 0.6, x = R0[0] + (R1[0] - R0[0]) * k, y = R0[1] + (R1[1] - R0[1]) * k, z = R0[2] + (R1[2] - R0[2]) * k;
            double a = rz * Math.sin(Math.PI * s) * 0.8;
            add(L_ADD, x, y, z, 0.5, 2.2 * a, 1.5 * a, 0.6 * a, 1); // fagulha viajando ao chao
        }
    }

    /** Coracao do rei pulsando, mais rapido e forte com rei.coracao. */
    static void coracao(double tau, boolean reiVis) {
        double co = AmMundo.cv("rei.coracao");
        if (co <= 0.001 || !reiVis || !osso("coracao", Q)) return;
        // co=0 gives 0.9 beats per second and co=1 gives 2.3. co is not clamped, so larger values
        // beat faster.
        double bpm = 0.9 + co * 1.4, fase = (tau * bpm) % 1.0; // Hz (0.9 -> 2.3)
        // batida dupla: pico forte + pico menor logo depois
        double lub = Math.exp(-fase * 9) + 0.6 * Math.exp(-Math.max(0, fase - 0.16) * 11) * (fase > 0.16 ? 1 : 0);
        double k = co * (0.35 + 0.65 * lub);
        add(L_ADD, Q[0], Q[1], Q[2], 7.0 + 5.0 * k, 0.9 * k, 0.20 * k, 1.8 * k, 1.0); // halo roxo
        add(L_ADD, Q[0], Q[1], Q[2], 18, 0.25 * k, 0.05 * k, 0.5 * k, 0.6); // aura
    }

    /** Almas descendo em espiral do alto ate abaixo do portal. */
    static void almas(double tau) {
        double ad = AmFormacao.clamp(AmMundo.cv("almas.descem"), 0, 1);
        if (ad <= 0.001) return;
        ponto("portal", 0, 40, 60, R0); // do alto
        ponto("portal", 0, -10, -16, R1); // ...ate abaixo do portal
        int n = AmMundo.pedir(260);
        for (int j = 0; j < n; j++) {
            AmMotor.Mulberry R = new AmMotor.Mulberry(2589 + j);
            // Random offsets stagger arrival. A soul fades back to zero once s reaches about 0.95,
            // so with ad=1 roughly half are already gone.
            double s = AmFormacao.clamp(ad * 1.15 - R.proximo() * 0.3, 0, 1); // espalhadas no tempo
            double ang = s * 7 + R.proximo() * 6.28 + tau * 0.6, rr = (1 - s) * 30 + 4; // espiral que fecha
            double e = AmFormacao.ss(s);
            double x = R0[0] + (R1[0] - R0[0]) * e + Math.cos(ang) * rr, y = R0[1] + (R1[1] - R0[1]) * e, z = R0[2] + (R1[2] - R0[2]) * e + Math.sin(ang) * rr * 0.6;
            double a = Math.sin(Math.PI * Math.min(1, s * 1.05)) * 0.8; // nasce e some
            double tam = 0.9 + R.proximo() * 0.8;
            // Every third soul is gold and the rest are cyan.
            if (j % 3 != 0) add(L_ADD, x, y, z, tam, 0.45 * a, 1.6 * a, 1.35 * a, 1.0); // ciano
            else add(L_ADD, x, y, z, tam, 1.9 * a, 1.2 * a, 0.45 * a, 1.0); // dourada
        }
    }

    /** Trilha de luz da corrente ate o coracao do rei nos eventos "raio" com segueCorrente. */
    static void segueCorrente(double[] rei, boolean reiVis) {
        if (!reiVis) return;
        for (AmCliente.EvAtivo ev : AmCliente.eventos("raio", 0)) {
            AmShow.Evento e = ev.e();
            if (!e.cru.has("segueCorrente")) continue;
            double u = ev.u();
            if (!e.cru.has("de")) ponto("portal", 0, 0, 0, R0);
            else { double[] off = new double[3]; String an = e.pos("de", off); ponto(an, off[0], off[1], off[2], R0); }
            if (!osso("coracao", R1)) System.arraycopy(rei, 0, R1, 0, 3); // sem o osso, vai a cabeca do rei
            double s1 = AmFormacao.ss(u * 1.2); // quanto da trilha ja chegou
            int n = AmMundo.pedir(40);
            for (int j = 0; j < n; j++) {
                double s = s1 * j / 40.0;
                // The trail sags 4 blocks at its midpoint.
                double x = R0[0] + (R1[0] - R0[0]) * s, y = R0[1] + (R1[1] - R0[1]) * s - Math.sin(Math.PI * s) * 4, z = R0[2] + (R1[2] - R0[2]) * s;
                // Fades out over the last 20% of the event.
                double a = (j / 40.0) * (1 - Math.max(0, u - 0.8) * 5); // some no fim do evento
                add(L_ADD, x, y, z, 2.6, 2.4 * a, 1.5 * a, 0.5 * a, 1.0);
            }
            add(L_ADD, R0[0] + (R1[0] - R0[0]) * s1, R0[1] + (R1[1] - R0[1]) * s1, R0[2] + (R1[2] - R0[2]) * s1, 9, 2.6, 1.8, 0.7, AmMundo.kFlash); // a ponta da trilha
        }
    }

    /** Textura da parede da onda: mais forte embaixo, ondulando na largura. */
    static AmPalcoGl.Tex PAREDE() {
        return AmPalcoGl.textura("am_fx2_parede", 32, 64, true, true, (x, y, u, v, o) -> {
            double vy = 1 - v;
            // sin(u·4π) gives two full ripples across the texture width.
            double a = (1 - vy) * (0.6 + 0.4 * Math.sin(u * Math.PI * 4)) * AmPalcoRuido.sss(0, 0.08, vy);
            o[0] = o[1] = o[2] = 1; o[3] = AmPalcoLote.sr(a);
        });
    }

    /** Desenha no palco os eventos "onda", "faiscas" e "raio" do quadro. */
    static void palcoEventos(AmPalcoQuadro q) {
        if (q.est == null) return;
        List<AmMotor.EventoS> L = q.eventos();
        boolean algum = false;
        for (AmMotor.EventoS ev : L) {
            String t = ev.e().tipo;
            // Pre-scan so textures are bound only when a matching event exists.
            if ("onda".equals(t) || "faiscas".equals(t) || "raio".equals(t)) { algum = true; break; }
        }
        if (!algum) return;
        L_P_ANEL.textura(AmPalcoLote.ANEL());
        L_P_PAREDE.textura(PAREDE());
        L_P_RISCO.textura(AmPalcoLote.RASTRO());
        L_P_FEIXE.textura(AmPalcoLote.FEIXE());
        L_P_BRILHO.textura(AmPalcoLote.BRILHO());
        for (AmMotor.EventoS ev : L) {
            AmShow.Evento e = ev.e();
            switch (e.tipo) {
                case "onda": onda(q, ev); break;
                case "faiscas": faiscas(q, ev); break;
                case "raio": raio(q, ev); break;
                default: break;
            }
        }
        // Fixed draw order. Each batch is cleared after drawing so the next frame starts empty.
        for (AmPalcoLote l : new AmPalcoLote[]{L_P_PAREDE, L_P_ANEL, L_P_FEIXE, L_P_RISCO, L_P_BRILHO}) {
            l.desenhar(q);
            l.limpar();
        }
    }

    /** Ancora + deslocamento do campo do evento, levado ao palco; false se o evento nao tem o campo. */
    static boolean posPalco(AmPalcoQuadro q, AmShow.Evento e, String campo, double[] out) {
        if (!e.cru.has(campo)) return false;
        double[] off = new double[3]; String an = e.pos(campo, off);
        // Same anchor rule as ponto, but without the Z flip, since doShow takes show coordinates.
        double[] a = (an == null || "o".equals(an)) ? new double[3] : AmCliente.ancora(an);
        double[] p = q.doShow(new double[]{a[0] + off[0], a[1] + off[1], a[2] + off[2]});
        out[0] = p[0]; out[1] = p[1]; out[2] = p[2]; return true;
    }

    /** Semente estavel por (bloco, tempo, tipo): hash FNV-1a de 32 bits. */
    static long sementeEv(AmPalcoQuadro q, AmShow.Evento e) {
        // Drops a trailing ".0": t=2.0 hashes as "bloco|2|faiscas" and 2.5 as "bloco|2.5|faiscas".
        // A null bloco becomes "".
        String t = Double.toString(e.t); if (t.endsWith(".0")) t = t.substring(0, t.length() - 2);
        String s = (q.est.bloco == null ? "" : q.est.bloco) + "|" + t + "|" + e.tipo;
        int h = 0x811c9dc5;
        // Hashes UTF-16 chars, not bytes. int overflow gives the 32-bit wrap.
        for (int i = 0; i < s.length(); i++) { h ^= s.charAt(i); h *= 0x01000193; }
        // Masked to a non-negative long.
        return h & 0xffffffffL;
    }

    /** Onda: anel no chao que se expande e, com "alt", uma parede subindo na borda. */
    static void onda(AmPalcoQuadro q, AmMotor.EventoS ev) {
        AmShow.Evento e = ev.e();
        double[] C = new double[3];
        if (!posPalco(q, e, "pos", C)) return;
        double u = AmFormacao.clamp(ev.u(), 0, 1);
        double[] c = AmPalcoRuido.lin(e.str("cor", "#c45cff"), 1);
        // The radius never drops below 0.5.
        double r = Math.max(0.5, e.num("raio", 20) * AmPalcoRuido.eout(u));
        double a = Math.pow(1 - u, 1.4);
        // The quad half-width is r/0.9. For example, r=18 gives 20.
        double s = r / 0.9;
        L_P_ANEL.quadUv(q, new double[]{C[0] - s, C[1] + 0.05, C[2] - s}, new double[]{C[0] + s, C[1] + 0.05, C[2] - s},
                new double[]{C[0] + s, C[1] + 0.05, C[2] + s}, new double[]{C[0] - s, C[1] + 0.05, C[2] + s},
                0, 0, 1, 1, c[0] * 2.4, c[1] * 2.4, c[2] * 2.4, a);
        double alt = e.num("alt", 0);
        if (alt <= 0.01) return;
        // The wall height is alt*6 and shrinks to half by the end.
        double h = alt * 6 * (1 - u * 0.5);
        int n = r > 40 ? 64 : 48;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
            double[] p0 = {C[0] + Math.cos(a0) * r, C[1], C[2] + Math.sin(a0) * r}, p1 = {C[0] + Math.cos(a1) * r, C[1], C[2] + Math.sin(a1) * r};
            L_P_PAREDE.quadUv(q, p0, p1, new double[]{p1[0], C[1] + h, p1[2]}, new double[]{p0[0], C[1] + h, p0[2]},
                    0, 0, 1, 1, c[0] * 1.8, c[1] * 1.8, c[2] * 1.8, a * 0.8);
        }
    }

    /** Faiscas: subindo em zigue-zague (sobe) ou estourando e caindo com gravidade. */
    static void faiscas(AmPalcoQuadro q, AmMotor.EventoS ev) {
        AmShow.Evento e = ev.e();
        double[] C = new double[3];
        if (!posPalco(q, e, "pos", C)) return;
        double[] c = AmPalcoRuido.lin(e.str("cor", "#ffcc66"), 1);
        long sem = sementeEv(q, e);
        double idade = ev.idade();
        double dur = e.dur > 0 ? e.dur : 1.5;
        // The JSON count is capped by maxPorEvento, then pedir may lower it further.
        int n = q.pedir((int) Math.min(e.num("n", 40), AmMundo.maxPorEvento()));
        boolean sobe = sobe(e);
        for (int j = 0; j < n; j++) {
            AmMotor.Mulberry R = new AmMotor.Mulberry(sem + j * 104729L);
            double vida = dur * (0.4 + 0.6 * R.proximo());
            double t = idade;
            if (t > vida) continue;
            if (sobe) {
                double ux = (R.proximo() - 0.5) * 4, uz = (R.proximo() - 0.5) * 4, uy = 4 + R.proximo() * 6, ph = R.proximo() * 6.283;
                double a = AmPalcoRuido.ss(t / 0.15) * Math.pow(1 - t / vida, 1.1);
                double x = C[0] + ux * t + Math.sin(t * 3 + ph) * 0.6, y = C[1] + uy * t + 1.0 * t * t, z = C[2] + uz * t + Math.cos(t * 2.6 + ph) * 0.6;
                double tam = 0.14 + R.proximo() * 0.10, alonga = 3 + R.proximo() * 3;
                double dx = ux, dy = uy + 2.0 * t, dz = uz;
                double dl = Math.sqrt(dx * dx + dy * dy + dz * dz), L = tam * alonga;
                if (dl > 1e-6)
                    L_P_RISCO.traco(q, x - dx / dl * L, y - dy / dl * L, z - dz / dl * L, x, y, z, tam, tam, c[0] * 2.6 * a, c[1] * 2.6 * a, c[2] * 2.6 * a, 1);
            } else {
                // Vertical speed is biased upward, from -0.15 to 0.75 before normalising.
                double vx = R.proximo() - 0.5, vy = R.proximo() * 0.9 - 0.15, vz = R.proximo() - 0.5;
                double vl = Math.sqrt(vx * vx + vy * vy + vz * vz); if (vl == 0) vl = 1;
                double vel = 5 + R.proximo() * 18;
                vx = vx / vl * vel; vy = vy / vl * vel; vz = vz / vl * vel;
                double a = Math.pow(1 - t / vida, 1.3);
                double tam = 0.16 + R.proximo() * 0.12, alonga = 6 + R.proximo() * 6;
                double x = C[0] + vx * t, y = C[1] + vy * t - 7 * t * t, z = C[2] + vz * t; // gravidade
                // vy-14t is the derivative of vy*t-7t², so the streak points along the falling
                // path.
                double dx = vx, dy = vy - 14 * t, dz = vz;
                double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (dl < 1e-6) continue;
                double L = tam * alonga;
                L_P_RISCO.traco(q, x - dx / dl * L, y - dy / dl * L, z - dz / dl * L, x, y, z, tam, tam, c[0] * 3 * a, c[1] * 3 * a, c[2] * 3 * a, 1);
            }
        }
    }

    /** Raio: linha quebrada de "de" a "para", redesenhada a cada 0.05 s. */
    static void raio(AmPalcoQuadro q, AmMotor.EventoS ev) {
        AmShow.Evento e = ev.e();
        double[] de = new double[3], para = new double[3];
        if (!posPalco(q, e, "de", de) || !posPalco(q, e, "para", para)) return;
        double[] c = AmPalcoRuido.lin(e.str("cor", "#b58cff"), 1);
        double idade = ev.idade();
        double u = AmFormacao.clamp(ev.u(), 0, 1);
        // The seed changes every 0.05 s, so the jagged shape holds still and then jumps.
        AmMotor.Mulberry R = new AmMotor.Mulberry(sementeEv(q, e) + (long) Math.floor(idade / 0.05) * 13L);
        double dx = para[0] - de[0], dy = para[1] - de[1], dz = para[2] - de[2];
        double L = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (L < 0.5) return;
        double ux = dx / L, uy = dy / L, uz = dz / L;
        // base perpendicular ao raio: a (horizontal) e b = u x a
        double ax = uz, ay = 0, az = -ux;
        double al = Math.sqrt(ax * ax + az * az);
        if (al * al < 0.0001) { ax = 1; az = 0; al = 1; }
        ax /= al; az /= al;
        // b = u × a, with u and a perpendicular unit vectors.
        double bx = uy * az - uz * ay, by = uz * ax - ux * az, bz = ux * ay - uy * ax;
        double bl = Math.sqrt(bx * bx + by * by + bz * bz);
        bx /= bl; by /= bl; bz /= bl;
        int n = 18;
        double[][] pts = new double[n + 1][3];
        for (int i = 0; i <= n; i++) {
            double s = (double) i / n;
            double env = Math.sin(Math.PI * s); // pontas presas, meio solto
            // Jitter reaches ±6% of L, zero at both ends. The two proximo() calls per point fix
            // the pattern.
            double j1 = (R.proximo() - 0.5) * L * 0.12 * env, j2 = (R.proximo() - 0.5) * L * 0.12 * env;
            pts[i][0] = de[0] + dx * s + ax * j1 + bx * j2;
            pts[i][1] = de[1] + dy * s + ay * j1 + by * j2;
            pts[i][2] = de[2] + dz * s + az * j1 + bz * j2;
        }
        // sin(idade*60) adds fast flicker over the linear fade.
        double a = (1 - u) * (0.75 + 0.25 * Math.sin(idade * 60)); // cintila
        for (int k = 0; k < n; k++) {
            double[] A0 = pts[k], A1 = pts[k + 1];
            L_P_FEIXE.traco(q, A0[0], A0[1], A0[2], A1[0], A1[1], A1[2], 0.35, 0.35, 3.2 * a, 3.0 * a, 3.6 * a, 1);
            L_P_BRILHO.sprite(q, (A0[0] + A1[0]) / 2, (A0[1] + A1[1]) / 2, (A0[2] + A1[2]) / 2, 4.5, c[0] * 1.4 * a, c[1] * 1.4 * a, c[2] * 1.4 * a, 1);
        }
    }
}
