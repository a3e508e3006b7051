package com.dragonminez.champions.desafios.visual.cinematica;

import com.dragonminez.champions.fight.client.FightScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Telão do palco onde nasce a Fenda: íris procedural (borda orgânica + raios em espiral + faíscas + orbe).
 *  As curvas chegam cruas (x); o suavizado/easing mora aqui. */
@OnlyIn(Dist.CLIENT)
public final class DsPalcoFenda {
    private DsPalcoFenda() {}

    /** Atalho: íris sem furo. */
    public static void desenhar(GuiGraphics g, int w, int h, float cobre, float t, int cor, float brilho) {
        // furo 0 means no hole.
        desenhar(g, w, h, cobre, 0f, t, cor, brilho);
    }

    /** @param cobre   0 = sem tela, 1 = tela cheia
     *  @param furo    0..1 — abertura do buraco central (o raio interno cresce do centro pra fora); 0 = sem buraco */
    public static void desenhar(GuiGraphics g, int w, int h, float cobre, float furo, float t, int cor, float brilho) {
        // Nothing is drawn while the iris is closed or the hole covers it.
        if (cobre <= 0.001f || furo >= 0.999f) return;
        float cx = w / 2f, cy = h / 2f;
        float diag = (float) Math.hypot((double) w, (double) h) * 0.55f;
        // At 1920x1080, hypot ≈ 2203 and diag ≈ 1212, so cobre 1 gives raio ≈ 1308.
        float raio = diag * suave(cobre) * 1.08f;
        // furo 0.5 gives sai 0.875, so rIn = 0.98·diag. At full cover raio is 1.08·diag.
        float rIn = diag * 1.12f * sai(furo); // sai(): o furo abre rápido no início

        int escuro = 0x06030C, meio = mix(0x06030C, cor, 0.35f);
        // 1) TELA: faixas radiais do raio interno até a borda irregular.
        int n = 56;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            float r0 = raio * borda(a0, t), r1 = raio * borda(a1, t);
            // o lado interno da fatia começa em rIn, sem passar da borda
            float i0 = Math.min(rIn, r0), i1 = Math.min(rIn, r1);
            // The inner colour darkens from meio toward escuro as the hole grows. max(1, raio)
            // keeps the division away from a near-zero radius.
            float mt = Math.min(1f, rIn / Math.max(1f, raio));
            int cIn = argb(1f, mix(meio, escuro, mt)), cOut = argb(1f, escuro);
            FightScreen.quad(g, cx+(float)Math.cos(a0)*i0, cy+(float)Math.sin(a0)*i0, cIn, cx+(float)Math.cos(a0)*r0, cy+(float)Math.sin(a0)*r0, cOut,
                cx+(float)Math.cos(a1)*r1, cy+(float)Math.sin(a1)*r1, cOut, cx+(float)Math.cos(a1)*i1, cy+(float)Math.sin(a1)*i1, cIn);
        }

        // 2) RAIOS de luz em espiral dentro da tela, do centro pra borda (só fora do furo)
        int bracos = 9;
        for (int b = 0; b < bracos; b++) {
            float px = cx, py = cy;
            for (int k = 1; k <= 22; k++) {
                double s = k / 22.0;
                double ang = b * Math.PI * 2 / bracos + t * 0.9 + s * 3.4;       // espiral
                float rr = (float) (raio * 0.95 * Math.pow(s, 1.35));
                float x = cx + (float) Math.cos(ang) * rr, y = cy + (float) Math.sin(ang) * rr * 0.92f;
                // Points inside the hole only move the pen, so the first visible segment starts
                // from the last hidden point.
                if (rr < rIn) {
                    px=x; py=y;
                } else {
                    // Widths scale with h/300, so at h 600 they double.
                    float larg = (float)(1.0 + 7.0*s) * (h / 300f);
                    // sin(π·s) fades each arm in and out along its length. brilho 0 still keeps
                    // 60% of the alpha.
                    float al = (float)(0.55*Math.sin(Math.PI*s)) * (0.6f+0.4f*brilho);
                    int c = argb(al, mix(0xFFFFFF, cor, (float)Math.min(1.0, s*1.4)));
                    float dx=x-px, dy=y-py, len=(float)Math.max(0.001,Math.hypot(dx,dy));
                    float nx=-dy/len*larg*0.5f, ny=dx/len*larg*0.5f;
                    // The outer end of each segment is fully transparent, so every step tapers
                    // toward its tip.
                    FightScreen.quad(g, px+nx, py+ny, c, px-nx, py-ny, c, x-nx, y-ny, c&0x00FFFFFF, x+nx, y+ny, c&0x00FFFFFF);
                    px=x; py=y;
                }
            }
        }
        // 3) FAÍSCAS correndo do centro pra borda
        int riscos = 64;
        for (int i = 0; i < riscos; i++) {
            // frac(i·constant) gives each spark its own speed, phase and angle, fixed per index,
            // so no random state is kept between frames.
            double fase = (t * (0.45 + 0.35*frac(i*0.618)) + frac(i*0.381)) % 1.0;   // vida individual curta
            double ang = frac(i*0.7548) * Math.PI*2 + t*0.15;
            // r0 runs from 0.06 to 1.16 of raio. Sparks past the edge, with fase above about 0.93,
            // are skipped below.
            float r0 = (float)(raio * (0.06 + 1.1 * Math.pow(fase, 2.2)));           // acelera pra borda
            float r1 = r0 + (float)(raio * (0.04 + 0.22*fase*fase));                 // rasgo cresce
            if (r0 > raio || r0 < rIn) continue;
            r1 = Math.min(r1, raio); // o rasgo não passa da borda
            // Alpha peaks at fase 0.25 (0.75 × 0.9 ≈ 0.68) and falls to zero at fase 1.
            float al = (float)(Math.min(1.0,fase*4.0) * (1.0-fase)) * 0.9f;          // fade-in/out
            float larg = (float)(0.6 + 2.2*fase) * (h/300f);
            int c = argb(al, (i % 5 == 0) ? 0xFFFFFF : mix(cor, 0xFFFFFF, 0.55f));
            float cs = (float)Math.cos(ang), sn = (float)Math.sin(ang);
            // ponta interna fina e transparente, ponta externa larga e opaca
            FightScreen.quad(g, cx+cs*r0 - sn*larg*0.3f, cy+sn*r0 + cs*larg*0.3f, c&0x00FFFFFF,
                                 cx+cs*r0 + sn*larg*0.3f, cy+sn*r0 - cs*larg*0.3f, c&0x00FFFFFF,
                                 cx+cs*r1 + sn*larg,      cy+sn*r1 - cs*larg,      c,
                                 cx+cs*r1 - sn*larg,      cy+sn*r1 + cs*larg,      c);
        }

        // 4) ORBE pulsante no centro enquanto o furo é pequeno; senão, anel de luz na beira do furo
        float pulso = 0.8f + 0.2f*(float)Math.sin(t*5.3);
        // While the hole is under 5% of raio there is no room for a ring, so a pulsing orb is
        // drawn instead.
        if (rIn < raio * 0.05f) {
            disco(g, cx, cy, raio*0.16f*pulso, argb(0.65f*pulso, mix(cor, 0xFFFFFF, 0.75f)));
            disco(g, cx, cy, raio*0.05f, argb((float)0.95, 0xFFFFFF));
        } else {
            // anel na beira do furo: afina e some conforme o furo abre
            float e = 7f * (h / 300f) * (1f - furo * 0.6f);
            // At h 300 the ring width goes from 7 at furo 0 to 2.8 near furo 1, while its alpha
            // falls from 0.9 to 0.
            for (int i = 0; i < n; i++) {
                double a0 = 2 * Math.PI*i/n, a1 = 2*Math.PI*(i+1)/n;
                // The outer side is transparent, so the light fades outward from the hole edge.
                int c0 = argb(0.9f*(1f-furo), 0xFFFFFF), c1 = argb(0f, mix(cor, 0xFFFFFF, 0.5f));
                FightScreen.quad(g, cx+(float)Math.cos(a0)*rIn, cy+(float)Math.sin(a0)*rIn, c0, cx+(float)Math.cos(a0)*(rIn+e), cy+(float)Math.sin(a0)*(rIn+e), c1,
                    cx+(float)Math.cos(a1)*(rIn+e), cy+(float)Math.sin(a1)*(rIn+e), c1, cx+(float)Math.cos(a1)*rIn, cy+(float)Math.sin(a1)*rIn, c0);
            }
        }
        // 5) flash global de virada
        if (brilho > 0.01f) FightScreen.rect(g, 0, 0, w, h, argb(0.45f * brilho, mix(cor, 0xFFFFFF, 0.7f)));

        // 6) BORDA da íris em cima de tudo, esmaecendo pra fora
        if (cobre < 0.999f) {
            // Drawn last, over the flash. Alpha goes from 0.9 at cobre 0 to about 0.45 near full
            // cover.
            for (int i = 0; i < n; i++) {
                double a0 = 2*Math.PI*i/n, a1 = 2*Math.PI*(i+1)/n;
                float r0 = raio*borda(a0,t), r1 = raio*borda(a1,t), e = 2.5f*(h/300f);
                int c = argb(0.9f*(1f-cobre*0.5f), mix(cor, 0xFFFFFF, 0.6f));
                FightScreen.quad(g, cx+(float)Math.cos(a0)*(r0-e), cy+(float)Math.sin(a0)*(r0-e), c,
                    cx+(float)Math.cos(a0)*(r0+e), cy+(float)Math.sin(a0)*(r0+e), c&0x00FFFFFF,
                    cx+(float)Math.cos(a1)*(r1+e), cy+(float)Math.sin(a1)*(r1+e), c&0x00FFFFFF,
                    cx+(float)Math.cos(a1)*(r1-e), cy+(float)Math.sin(a1)*(r1-e), c);
            }
        }
    }

    /** Borda orgânica: três ondas (baixa/média/alta frequência) → irregular, não circular. */
    private static float borda(double a, float t) {
        // Weights 0.5+0.3+0.2 sum to 1, so k stays in -1..1. Integer frequencies make the values
        // at 0 and 2π match, so the outline closes without a seam.
        double k = Math.sin(a*7 + 1.3) * 0.5 + Math.sin(a*13 + 0.4) * 0.3 + Math.sin(a*23 + 2.1) * 0.2;
        return (float)(0.91 + 0.09 * k); // 0.82..1.0 — nunca passa 1
    }

    /** Disco em leque: centro com a cor cheia, borda transparente. */
    private static void disco(GuiGraphics g, float cx, float cy, float r, int c) {
        int n = 24;
        for (int i = 0; i < n; i++) {
            double a0 = 2*Math.PI*i/n, a1 = 2*Math.PI*(i+1)/n;
            // The fourth vertex repeats the third, turning each quad into one fan triangle.
            FightScreen.quad(g, cx, cy, c, cx+(float)Math.cos(a0)*r, cy+(float)Math.sin(a0)*r, c&0x00FFFFFF,
                cx+(float)Math.cos(a1)*r, cy+(float)Math.sin(a1)*r, c&0x00FFFFFF, cx+(float)Math.cos(a1)*r, cy+(float)Math.sin(a1)*r, c&0x00FFFFFF);
        }
    }
    private static double frac(double x) { return x - Math.floor(x); }

    /**
     * Smoothstep: 0.25 → 0.156 and 0.5 → 0.5, with flat ends at 0 and 1.
     */
    private static float suave(float x) { x = Math.max(0f, Math.min(1f, x)); return x * x * (3f - 2f * x); }
    /** Ease-out cúbico: sobe rápido no início e desacelera no fim. */
    private static float sai(float x) { x = Math.max(0f, Math.min(1f, x)); return 1f - (1f - x) * (1f - x) * (1f - x); }
    /**
     * Alpha is clamped to 0..1, then scaled to 0..255, so 0.5 puts 0x80 in the top byte.
     */
    static int argb(float a, int rgb) { return (Math.round(Math.max(0f, Math.min(1f, a)) * 255) << 24) | (rgb & 0xFFFFFF); }
    /**
     * This is a per-channel linear blend. The result has no alpha byte, so pass it through argb
     * before drawing.
     */
    static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((a>>16)&0xFF)*(1-t) + ((b>>16)&0xFF)*t), gC = Math.round(((a>>8)&0xFF)*(1-t) + ((b>>8)&0xFF)*t);
        int bl = Math.round((a&0xFF)*(1-t) + (b&0xFF)*t);
        return (r<<16) | (gC<<8) | bl;
    }
}
