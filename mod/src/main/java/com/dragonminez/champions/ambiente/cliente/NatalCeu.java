package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.client.CeuSemBalanco;
import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class NatalCeu {

    private NatalCeu() {}

    static final float RAIO = 100f; // raio da cupula onde os corpos celestes sao desenhados
    static final float GRAU = (float) (Math.PI / 180.0);

    /**
     * Splits 0xRRGGBB into 0..1 floats. For example, 0xFF8000 gives {1, 0.502, 0}.
     */
    static float[] hex(int i) { return new float[]{ ((i>>16)&0xFF)/255f, ((i>>8)&0xFF)/255f, (i&0xFF)/255f }; }

    // paradas da NOITE: zenite -> meio -> horizonte, o brilho perto da luz e o tom abaixo do horizonte
    static final float[]
            ZEN   = hex(0x050B22),   // zenite
            MEI   = hex(0x10244E),   // regiao media
            HOR   = hex(0x2F5488),   // horizonte
            BRILHO= hex(0x9CC4EF),   // ar proximo a luz
            BAIXO = hex(0x070D1C);   // abaixo do horizonte

    // paradas do DIA: o ciclo interpola noite <-> dia pelo dia 0..1
    static final float[]
            MEI_DIA = hex(0x93B5DD),  // regiao media do dia
            HOR_DIA = hex(0xDCE8F4),  // horizonte do dia
            ZEN_DIA = hex(0x4F7FBF),  // zenite do dia
            CRE    = hex(0xF6B9A6),   // creme da faixa do crepusculo
            CRE_ALTO = hex(0xA99AD6); // creme da faixa do crepusculo, parte alta
    // cores base da nevoa (dia/noite), misturadas com a cor do ceu em corNevoa
    static final float[] NEVOA_DIA = hex(0xC8D8EA);
    static final float[] NEVOA     = hex(0x1B2F55);

    // CORTINAS da aurora: {longitude (deg, somada a 270), largura (deg), latitude base (deg), altura (deg), brilho}
    static final float[][] CORTINAS = {
            {-40, 120f, 20f, 44f, 0.95f},
            { 38, 100f, 26f, 38f, 0.80f},
            {-85,  70f, 14f, 30f, 0.55f},
            { 95,  70f, 18f, 40f, 0.60f},
            {150,  80f, 22f, 36f, 0.50f},
    };

    // estrelas geradas UMA vez: {x,y,z unitarios, tamanho, brilho/frequencia, fase, cor}
    static float[][] estrelas;
    // textura de brilho gerada em codigo (queda ^2.2 + nucleo gaussiano)
    static ResourceLocation rlBrilho;
    static final ResourceLocation LUA = new ResourceLocation("dragonminez", "ambiente/natal/lua.png");
    static final ResourceLocation TRENO = new ResourceLocation("dragonminez", "ambiente/natal/treno.png");
    static final ResourceLocation FAISCA = new ResourceLocation("dragonminez", "ambiente/natal/faisca.png");

    /**
     * Per-channel linear blend: f=0 gives a and f=1 gives b. f is not clamped.
     */
    static float[] mix(float[] a, float[] b, double f) {
        return new float[]{ (float)(a[0]+(b[0]-a[0])*f), (float)(a[1]+(b[1]-a[1])*f), (float)(a[2]+(b[2]-a[2])*f) };
    }

    /**
     * Smoothstep: 0 at or below e0, 1 at or above e1. e0 and e1 must differ. For example,
     * suave(0,.30,.15) gives 0.5.
     */
    static float suave(double e0, double e1, double x) {
        double t = Math.min(1, Math.max(0, (x - e0) / (e1 - e0)));
        return (float)(t * t * (3 - 2 * t));
    }

    // ======================== Dados (gerados uma vez) ========================

    static float[][] estrelas() {
        // Built on the first call and cached. Later calls return the same array.
        if (estrelas != null) return estrelas;
        int n = 900;
        estrelas = new float[n][];
        for (int i = 0; i < n; i++) {
            double u = AmbienteDraw.h01(i, 11);
            double a = AmbienteDraw.h01(i, 12) * Math.PI * 2;
            // altura: mais concentradas perto do zenite
            double y = 0.04 + 0.96 * Math.pow(u, 0.8);
            // Horizontal radius chosen so that x, y, z form a unit vector.
            double r = Math.sqrt(1 - y * y);
            // quase todas pequenas, poucas grandes
            estrelas[i] = new float[]{ (float)(r * Math.cos(a)), (float)y, (float)(r * Math.sin(a)),
                    (float)(0.14 + 0.36 * Math.pow(AmbienteDraw.h01(i, 13), 3)),
                    (float)AmbienteDraw.h01(i, 14),
                    (float)(AmbienteDraw.h01(i, 15) * Math.PI * 2), (float)AmbienteDraw.h01(i, 16) };
        }
        return estrelas;
    }

    static ResourceLocation brilho() {
        if (rlBrilho != null) return rlBrilho;
        int s = 128;
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, s, s, false);
        // The centre falls between pixels (63.5 for size 128), so d reaches 1 at the edge
        // midpoints and the corners are fully transparent.
        double cx = (s - 1) / 2.0;
        for (int y = 0; y < s; y++) for (int x = 0; x < s; x++) {
            double d = Math.hypot(x - cx, y - cx) / cx;     // 0 centro .. 1 borda
            // The centre gives 0.75+0.25=1. At d=0.5 the falloff is 0.5^2.2*0.75≈0.16, about alpha
            // 42, and the gaussian core has already faded out.
            double v = d >= 1 ? 0 : Math.pow(1 - d, 2.2) * 0.75 + Math.exp(-d * d * 40) * 0.25;
            // RGB stays white, and only the top byte carries the falloff.
            img.m_84988_(x, y, 0xFFFFFF | (((int)Math.round(Math.min(1, v) * 255)) << 24));
        }
        DynamicTexture tex = new DynamicTexture(img);
        rlBrilho = new ResourceLocation("dragonminez", "ambiente/natal/brilho_gerado");
        Minecraft.m_91087_().m_91097_().m_118495_(rlBrilho, tex);
        tex.m_117960_(true, false);
        return rlBrilho;
    }

    // libera a textura de brilho gerada
    static void soltar() {
        // Clearing the field lets the next brilho() call build and register the texture again.
        if (rlBrilho != null) { Minecraft.m_91087_().m_91097_().m_118513_(rlBrilho); rlBrilho = null; }
    }

    // ======================== Ceu + corpos celestes ========================

    // A nevoa no horizonte: a nevoa base (noite/dia) misturada a 55% com a cor do ceu naquela direcao
    static float[] corNevoa(float[] dir) {
        double d = NatalQuadro.dia;
        // Looking straight up or down has no horizontal direction, so the fallback (1,0) avoids
        // dividing by zero.
        double hh = Math.hypot(dir[0], dir[2]);
        float[] c = corNatal(d, NatalQuadro.tw, NatalQuadro.sol, NatalQuadro.flocosVis,
                hh < .001 ? 1 : dir[0]/hh, .02, hh < .001 ? 0 : dir[2]/hh);
        float[] nv = mix(NEVOA, NEVOA_DIA, d);
        return mix(nv, c, 0.55);
    }

    // A COR do ceu num ponto da esfera (altura ay em -1..1, direcao horizontal hx,hz).
    // DIA por cima da noite pelo mesmo 'dia'.
    static float[] corNatal(double d, double tw, float[] sol, double fVis, double hx, double ay, double hz) {
        float[] zen = mix(ZEN, ZEN_DIA, d);
        float[] mei = mix(MEI, MEI_DIA, d);
        float[] hor = mix(HOR, HOR_DIA, d);
        // abaixo do horizonte -> tom de baixo; ate .30 -> horizonte ao meio; acima -> meio ao zenite
        float[] baixo = mix(BAIXO, HOR_DIA, d * .6);
        // The three zones meet without a seam. At ay=0 the first two both give hor. At ay=.30 the
        // second gives mei, and the third starts at pow(0), which is also mei. Moving .30 means
        // changing it in all three places.
        float[] c = ay < 0 ? mix(hor, baixo, suave(0, .30, -ay))
                  : ay < .30 ? mix(hor, mei, suave(0, 1, ay / .30))
                  : mix(mei, zen, Math.pow((ay - .30) / .70, .7));
        // faixa creme do crepusculo, estreita, rente ao horizonte e mais forte do lado do sol
        double tw2 = tw;
        if (tw2 > .01) {
            // The side weight uses only the horizontal x components. Both factors lie in -1..1, so
            // the base is 0..1. Facing the sun's side gives 1, the opposite side gives 0, and
            // sideways gives 0.5^2.2≈0.22. The .15 floor keeps a sun with a tiny x from dividing
            // by almost zero.
            double g = Math.pow(Math.max(0, (hx * sol[0] / (Math.max(Math.abs(sol[0]), .15) * Math.max(1e-4, Math.hypot(hx, hz))) * .5 + .5)), 2.2);
            // Gaussian band centred at ay=.02, the same height corNevoa samples. At ay=.13 it has
            // already dropped to e^-1≈0.37.
            double band = Math.exp(-Math.pow((ay - .02) / .11, 2)) * g * tw2;
            c = mix(c, CRE, band * 0.85);
        }
        // neve caindo: puxa a cor para a luminancia (levemente azulada)
        if (fVis > .01) {
            // Snow pulls the colour toward its own gray. Blue aims 6% above that gray and red 4%
            // below, giving the bluish tint. The pull reaches 32% at full day and snow, and 12.8%
            // at night.
            double lum = (c[0] * .3 + c[1] * .45 + c[2] * .25) * .92 + .03;
            double a = fVis * .32 * (.4 + .6 * d);
            c = new float[]{ (float)(c[0] + (lum * .96 - c[0]) * a),
                             (float)(c[1] + (lum - c[1]) * a),
                             (float)(c[2] + (lum * 1.06 - c[2]) * a) };
        }
        return new float[]{ Math.min(1f, c[0]), Math.min(1f, c[1]), Math.min(1f, c[2]) };
    }

    // quad de tela cheia para os shaders do ceu
    static void tela(ShaderInstance sh) {
        RenderSystem.setShader(() -> sh);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        b.m_5483_(-1,-1,0).m_7421_(0,0).m_5752_();
        b.m_5483_( 1,-1,0).m_7421_(1,0).m_5752_();
        b.m_5483_( 1, 1,0).m_7421_(1,1).m_5752_();
        b.m_5483_(-1, 1,0).m_7421_(0,1).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
    }

    static void raios(ShaderInstance sh) {
        NatalGl.Vista v = NatalGl.V;
        // Each shader needs its own copy of these uniforms, so this runs for every sky shader
        // before tela.
        CeuSemBalanco.base(v.proj, v.tanY, v.aspecto, v.direita, v.cima, v.frente);
        NatalGl.u(sh, "Direita", CeuSemBalanco.DIREITA);
        NatalGl.u(sh, "Cima", CeuSemBalanco.CIMA);
        NatalGl.u(sh, "Frente", CeuSemBalanco.FRENTE);
        NatalGl.u(sh, "TanY", new float[]{ v.tanY });
        NatalGl.u(sh, "Aspecto", new float[]{ v.aspecto });
    }

    static void desenhar() {
        double k = NatalQuadro.k;
        double u = NatalQuadro.ceu * k;            // forca geral do ceu
        // Returning here also skips the clouds and the sleigh.
        if (u <= 0.002) return;                    // sem ceu visivel: nao pinta
        Matrix4f vmat = NatalGl.V.vista;
        float[] sol = NatalQuadro.sol;
        double dia = NatalQuadro.dia, tw = NatalQuadro.tw;
        // Wrapping keeps the time value small, and the twinkle jumps once per wrap.
        double t = NatalQuadro.relogio % 86400.0;          // tempo para a cintilacao
        // Snow counts only once NatalQuadro.comecou is set.
        double flocos = NatalQuadro.comecou ? NatalQuadro.flocos * k : 0;
        boolean simples = AmbienteCliente.reduzido();

        // ---- base: gradiente do ceu em tela cheia
        ShaderInstance ce = NatalGl.CEU;
        // Shared with the cloud shader so both use the same horizon colour.
        final float[] HORc = mix(HOR, HOR_DIA, dia); // horizonte da vez
        if (ce != null) {
            raios(ce);
            NatalGl.u(ce, "SolDir", sol);
            NatalGl.u(ce, "Dia", new float[]{ (float)dia });
            NatalGl.u(ce, "Tw", new float[]{ (float)tw });
            NatalGl.u(ce, "Neve", new float[]{ (float)flocos });
            NatalGl.u(ce, "Forca", new float[]{ (float)u });
            NatalGl.u(ce, "Zen", mix(ZEN, ZEN_DIA, dia));
            NatalGl.u(ce, "Mei", mix(MEI, MEI_DIA, dia));
            NatalGl.u(ce, "Hor", HORc);
            NatalGl.u(ce, "Baixo", mix(BAIXO, HOR_DIA, dia * .6));
            NatalGl.u(ce, "Cre", CRE);
            NatalGl.u(ce, "CreAlto", CRE_ALTO);
            // The glow switches to warm white at once when dia passes .5, without blending.
            NatalGl.u(ce, "Brilho", dia > .5 ? new float[]{1f, .96f, .86f} : BRILHO);
            ChampionsBlend.translucent(() -> ce);
            tela(ce);
        }

        // ---- ESTRELAS: somem de dia e com neve
        double estreVis = u * (1 - 0.80 * dia) * (1 - 0.50 * flocos);
        if (estreVis > .01) {
            AmbienteDraw.comecarTex(brilho(), true);
            for (float[] s : estrelas()) {
                // The twinkle factor swings between 0.24 and 1.0, and higher s[4] also twinkles
                // faster.
                double tw2 = .62 + .38 * Math.sin(t * (1.1 + s[4] * 2.6) + s[5]);
                // apagam perto do horizonte
                double a = estreVis * (0.30 + 0.70 * s[4]) * tw2 * suave(0.02, 0.20, s[1]);
                if (a <= .01) continue;
                float r=.92f,g=.90f,b=1f;
                // Order matters: the >0.90 test must come before the >0.78 test, or no star would
                // ever be orange.
                if (s[6] > 0.90f) { r=1f;g=.72f;b=.45f; }              // estrela laranja
                else if (s[6] > 0.78f) { r=.78f;g=.62f;b=1f; }         // estrela lilas
                AmbienteDraw.ceuSprite(vmat, s[0],s[1],s[2], RAIO, s[3], s[3], 0, false, 0,0,1,1, r,g,b, (float)a);
            }
            AmbienteDraw.fim();
        }

        // ---- O SOL: halo, corpo e miolo
        float[] lua = {-sol[0], -sol[1], -sol[2]};  // a lua fica no lado oposto ao sol
        // Starts below the horizon at -0.08, where suave is 0, so the sun fades in instead of
        // popping into view.
        if (sol[1] >= -0.08f) {
            double neve=1-0.55*flocos;          // neve atenua o disco
            double vSol = u * suave(-0.08, 0.06, sol[1]);
            AmbienteDraw.comecarTex(brilho(), true);
            AmbienteDraw.ceuSprite(vmat, sol[0],sol[1],sol[2], RAIO, 34,34, 0,false,0,0,1,1, 1f,.90f,.72f, (float)(0.16*vSol*(0.6+0.4*dia))); // halo
            float solT = (float)(12 + 6 * flocos);  // com neve o corpo fica maior e difuso
            AmbienteDraw.ceuSprite(vmat, sol[0],sol[1],sol[2], RAIO, solT,solT, 0,false,0,0,1,1, 1f,.95f,.85f, (float)(0.42*vSol*neve)); // corpo
            AmbienteDraw.ceuSprite(vmat, sol[0],sol[1],sol[2], RAIO, 4.6f,4.6f, 0,false,0,0,1,1, 1f,.98f,.92f, (float)(0.95*vSol*neve)); // miolo
            AmbienteDraw.fim();
        }
        // Same idea for the moon, fading from -0.06 to 0.08 and dimmed by daylight.
        if (lua[1] >= -0.06f) {
            double vLua = u * suave(-0.06, 0.08, lua[1]) * (1 - 0.7 * dia);
            if (vLua > 0.01) {
                // halo azulado da lua
                AmbienteDraw.comecarTex(brilho(), true);
                AmbienteDraw.ceuSprite(vmat, lua[0],lua[1],lua[2], RAIO, 26,26, 0,false,0,0,1,1, .55f,.7f,1f, (float)(0.20 * vLua));
                AmbienteDraw.fim();
                AmbienteDraw.comecarTex(LUA, false);
                AmbienteDraw.ceuSprite(vmat, lua[0],lua[1],lua[2], RAIO, 4.2f,4.2f, 0,false,0,0,1,1, 1f,1f,1f, (float)(vLua * (1 - 0.35 * flocos)));
                AmbienteDraw.fim();
            }
        }

        // ---- AURORA BOREAL: cortinas com dobras, aditivas, so no escuro
        double aurV = k * NatalQuadro.aurora * (1 - 0.92 * dia) * (1 - 0.35 * flocos);
        ShaderInstance au = NatalGl.AURORA;
        if (aurV > .01 && au != null && !simples) {
            // Wrapped to one hour before the float cast so the shader time keeps its precision.
            // The motion jumps once per wrap.
            NatalGl.u(au, "Tempo", new float[]{ (float)((NatalQuadro.relogio) % 3600.0) });
            NatalGl.u(au, "Forca", new float[]{ (float)Math.min(1.2, aurV) });
            NatalGl.u(au, "Gelo", new float[]{ (float)NatalQuadro.auroraGelo });
            ChampionsBlend.prime(() -> au);
            // Blend factors 1,1 (GL_ONE, GL_ONE) make the curtains add light on top of the sky.
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(1, 1);
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            // N must stay at 64 or below. AURORA_P, AURORA_Q and AURORA_BR are sized for 64+1
            // samples and are written at indices up to N*3+2.
            int N = 64; // segmentos ao longo de cada cortina
            double tAur = NatalQuadro.relogio % 36000.0;
            for (int c = 0; c < CORTINAS.length; c++) {
                // base (v=0) e topo (v=1) de cada segmento, mais o brilho com ruido
                for (int s = 0; s <= N; s++) {
                    double us = (double)s / N;
                    ponto(CORTINAS[c], c, us, 0, tAur, AURORA_P, s * 3);
                    ponto(CORTINAS[c], c, us, 1, tAur, AURORA_Q, s * 3);
                    AURORA_BR[s] = (float)(CORTINAS[c][4] * (0.65 + 0.35 * AmbienteDraw.ruido(us * 6 + tAur * 0.03 + c * 3.1, 77 + c)));
                }
                // The curtain index reaches the shader as c/5, which gives 0..0.8 for the five
                // CORTINAS. The divisor is tied to that count.
                float v = c / 5f;
                for (int s = 0; s < N; s++) {
                    double u1 = (double)s / N, u2 = (double)(s + 1) / N;
                    int i = s * 3, j = (s + 1) * 3;
                    float b1 = AURORA_BR[s], b2 = AURORA_BR[s + 1];
                    // Two triangles per segment: base i, base j, top j, then base i, top j, top i.
                    // Keep this order so both share the same winding.
                    av(b, vmat, AURORA_P, i, u1, 0, b1, v);
                    av(b, vmat, AURORA_P, j, u2, 0, b2, v);
                    av(b, vmat, AURORA_Q, j, u2, 1, b2, v);
                    av(b, vmat, AURORA_P, i, u1, 0, b1, v);
                    av(b, vmat, AURORA_Q, j, u2, 1, b2, v);
                    av(b, vmat, AURORA_Q, i, u1, 1, b1, v);
                }
            }
            BufferUploader.m_231202_(b.m_231175_());
        }

        // ---- NUVENS: shader em tela cheia sobre a textura de ruido
        double cov = NatalQuadro.nuvens;
        ShaderInstance nu = NatalGl.NUVENS;
        // The noise texture is requested only when clouds will be drawn, and 0 skips them.
        int tex = (cov > .01 && nu != null) ? NatalGl.ruido() : 0;
        if (tex != 0) {
            // luz vem do sol de dia/crepusculo, senao da lua
            float[] sunTree = (dia > .5 || sol[1] > -.05f) ? sol : lua;
            float[] sombra0  = mix(new float[]{.042f,.066f,.13f},   new float[]{.60f,.66f,.76f}, dia);
            float[] luzCor0  = mix(new float[]{.20f,.27f,.42f},     new float[]{.98f,.985f,1f},  dia);
            if (tw > .02) {   // crepusculo: tons quentes
                sombra0 = mix(sombra0, new float[]{.34f,.33f,.47f}, tw * .8);
                luzCor0 = mix(luzCor0, new float[]{1f,.70f,.60f},   tw * .75);
            }
            // Snow moves the shadow up to 60% of the way toward a lighter version.
            float[] sombra = mix(sombra0, new float[]{sombra0[0]*.90f+.03f, sombra0[1]*.92f+.03f, sombra0[2]*.95f+.03f}, .6 * flocos);

            raios(nu);
            nu.m_173350_("Sampler0", tex);
            NatalGl.u(nu, "LuzDir", sunTree);
            NatalGl.u(nu, "Sombra", sombra);
            NatalGl.u(nu, "LuzCor", luzCor0);
            NatalGl.u(nu, "HorCor", HORc);
            NatalGl.u(nu, "Tempo", new float[]{ (float)((NatalQuadro.relogio) % 3600.0) });
            NatalGl.u(nu, "Cobertura", new float[]{ (float)cov });
            NatalGl.u(nu, "Forca", new float[]{ (float)u });
            ChampionsBlend.translucent(() -> nu);
            RenderSystem.setShaderTexture(0, tex);
            tela(nu);
        }

        // o treno passa perto da lua, so de noite
        if (lua[1] >= 0.02f && !simples) treno(vmat, u * (1 - 0.88 * dia), lua);
    }

    // ponto de uma cortina da aurora: u ao longo da cortina, v da base (0) ao topo (1)
    static float[] ponto(float[] cor, int c, double u, double v, double tAur) {
        double lon = (270 + cor[0]) * GRAU, wid = cor[1] * GRAU;
        double lat0 = cor[2] * GRAU, dlat = cor[3] * GRAU;
        lon += (u - 0.5) * wid
                + 0.07 * Math.sin(u * 9 + tAur * 0.07 + c)             // dobras
                + 0.025 * Math.sin(u * 23 - tAur * 0.11 + c*2);
        double lat = lat0 + 0.10 * Math.sin(u * 3.1 + tAur * 0.03 + c*2.3)
                          + 0.05 * Math.sin(u * 7.3 + tAur * 0.05 + c*1.7)
                + v * dlat;
        lon += v * 0.07 * Math.sin(u * 3 + tAur * 0.04 + c);
        double cl = Math.cos(lat);
        double r = 90.0;
        return new float[]{ (float)(Math.cos(lon) * cl * r), (float)(Math.sin(lat) * r), (float)(Math.sin(lon) * cl * r) };
    }

    // r fixo; g leva o brilho e b a cortina (c/5) para o shader
    static void av(BufferBuilder b, Matrix4f m, float[] q, double u, double v, float a, float d) {
        b.m_252986_(m, q[0], q[1], q[2]).m_7421_((float)u, (float)v).m_85950_(1f, a, d, 1f).m_5752_();
    }

    // buffers reaproveitados da aurora: base, topo (xyz por segmento) e brilho por segmento
    static final float[] AURORA_P = new float[(64+1)*3], AURORA_Q = new float[(64+1)*3], AURORA_BR = new float[64+1];

    static void ponto(float[] cor, int c, double u, double v, double tAur, float[] out, int o) {
        double lon = (270 + cor[0]) * GRAU, wid = cor[1] * GRAU;
        double lat0 = cor[2] * GRAU, dlat = cor[3] * GRAU;
        lon += (u - 0.5) * wid
                + 0.07 * Math.sin(u * 9 + tAur * 0.07 + c)             // dobras
                + 0.025 * Math.sin(u * 23 - tAur * 0.11 + c*2);
        double lat = lat0 + 0.10 * Math.sin(u * 3.1 + tAur * 0.03 + c*2.3)
                          + 0.05 * Math.sin(u * 7.3 + tAur * 0.05 + c*1.7)
                + v * dlat;
        lon += v * 0.07 * Math.sin(u * 3 + tAur * 0.04 + c);
        double cl = Math.cos(lat);
        double r = 90.0;
        out[o] = (float)(Math.cos(lon) * cl * r);
        out[o+1] = (float)(Math.sin(lat) * r);
        out[o+2] = (float)(Math.sin(lon) * cl * r);
    }

    static void av(BufferBuilder b, Matrix4f m, float[] q, int i, double u, double v, float a, float d) {
        b.m_252986_(m, q[i], q[i + 1], q[i + 2]).m_7421_((float)u, (float)v).m_85950_(1f, a, d, 1f).m_5752_();
    }

    static void treno(Matrix4f vmat, double vTrem, float[] sun) {
        double t = NatalQuadro.relogio;
        double cycle = 180, alcance = 14;  // periodo da passagem e duracao da travessia
        // The double modulo keeps the phase in 0..180 even for negative time. For example, t=-10
        // gives 170.
        double ph = (t % cycle + cycle) % cycle;
        // The sleigh flies only in the first 14 s of every 180 s cycle.
        if (vTrem <= 0.02 || ph > alcance) return;
        double p = ph / alcance;
        // Direction comes from the cycle number, so it stays fixed for a whole pass and changes
        // only between passes.
        int dir = AmbienteDraw.h01((long) Math.floor(t / cycle), 91) > .5 ? 1 : -1;
        // entra e sai suavemente
        double vis = vTrem * suave(0, 0.08, p) * (1f - suave(0.92, 1, p));

        // Heading and elevation of the body passed in, which is the moon when called from
        // desenhar. The clamp keeps asin from returning NaN if float rounding pushes sun[1] past
        // 1.
        double yaw = Math.atan2(-sun[0], sun[2]), pit = Math.asin(Math.max(-1, Math.min(1, sun[1])));

        // rastro de faiscas atras do treno, cada vez menores e mais fracas
        AmbienteDraw.comecarTex(FAISCA, true);
        for (int k = 1; k <= 14; k++) {
            // Trail points sit behind the sleigh on the same path. Early in a pass, p - k*0.011
            // drops below 0, placing them before the start of the path.
            float[] tp = caminho(yaw, pit, dir, p - k * 0.011);
            // Spark size shrinks from 1.05 at k=1 to 0.40 at k=14, while alpha falls to 1/15 of
            // the base.
            float ts = (float)(1.1 - k * 0.05);
            AmbienteDraw.ceuSprite(vmat, tp[0], tp[1] - 0.004f, tp[2], 96, ts, ts,
                    (float)(t * 2 + k) % 6.2832f, false, 0,0,1,1, 1f,.86f,.5f,
                    (float)(vis * (1 - (double)k / 15) * .75));
        }
        AmbienteDraw.fim();
        float[] tr = caminho(yaw, pit, dir, p);
        // Flips every 0.2 s between the two halves of the sprite, which become UV 0..0.5 or 0.5..1
        // below.
        int quadro = (int)Math.floor(t * 5) & 1;   // alterna entre as duas metades do sprite
        float inc = (float)(-dir * 0.06 + 0.04 * Math.sin(t * 2.1));

        // 1) halo suave atras do treno
        AmbienteDraw.comecarTex(brilho(), true);
        // Drawn at radius 95.5, slightly farther out than the sleigh at 95, and drawn first so the
        // sleigh lands on top.
        AmbienteDraw.ceuSprite(vmat, tr[0], tr[1], tr[2], 95.5f, 13, 5, inc,
                false, 0,0,1,1, .60f,.75f,1f, (float)(vis * .35));
        AmbienteDraw.fim();

        // 2) o treno, espelhado conforme a direcao
        AmbienteDraw.comecarTex(TRENO, false);
        AmbienteDraw.ceuSprite(vmat, tr[0], tr[1], tr[2], 95, 12, 3.75f, inc,
                dir < 0, quadro * .5f, 0, quadro * .5f + .5f, 1, 1,1,1, (float)vis);
        AmbienteDraw.fim();
    }

    // direcao unitaria na trajetoria do treno no progresso p, relativa a yaw/pit de referencia
    static float[] caminho(double yaw, double pit, int dir, double p) {
        // Yaw sweeps 68 degrees across the reference, from -34 to +34 in the chosen direction.
        // Pitch climbs from -4 to +5 degrees, plus a wobble of about 1.2 degrees. The middle of
        // the pass stays near the moon.
        double ya = yaw + dir * (-34 + 68 * p) * GRAU;
        double pi = pit + (-4 + 9 * p) * GRAU + 0.02094395086169243 * Math.sin(p * Math.PI * 2.5);
        double cPi = Math.cos(pi);
        return new float[]{(float)(-Math.sin(ya) * cPi), (float)Math.sin(pi),
                (float)(Math.cos(ya) * cPi)};
    }
}
