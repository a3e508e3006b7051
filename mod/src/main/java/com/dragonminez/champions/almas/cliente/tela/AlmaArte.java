package com.dragonminez.champions.almas.cliente.tela;

import com.dragonminez.champions.almas.comum.AlmaFamilia;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cores e primitivas de desenho das telas de Almas.
 */
public final class AlmaArte {

    private AlmaArte() {}

    public static final int TEXT = 0xFFE4EDF3;
    public static final int MUTED = 0xFF8C9DAC;
    public static final int GOLD = 0xFFEBC568;
    public static final int ALMA = 0xFF9DB2FF;
    public static final int VERDE = 0xFF8EDB8C;
    public static final int VERM = 0xFFE58C8C;
    public static final int FRAG = 0xFFB9C9FF;
    public static final int GUARDA = 0xFF62D6C3;
    public static final int OUTRO = 0xFFEFC36A;
    /** Cores das raridades 0..6. */
    public static final int[] TIER =
            {0xFFB8C0C8, 0xFF5FD068, 0xFF4FA3FF, 0xFFB46CFF, 0xFFFFB338, 0xFFFF4D5E, 0xFFF08CE8};

    /**
     * Rarity is clamped into the table, so 9 draws TIER[6] and -1 draws TIER[0].
     */
    public static int tier(int rarity) {
        return TIER[Math.max(0, Math.min(TIER.length - 1, rarity))];
    }

    public static final int FUNDO = 0xFF101B27;

    /** Cor de cada família, na ordem de {@link AlmaFamilia}. */
    public static final int[] FAM_COR = {0xFFFF9A4D, 0xFF62D6C3, 0xFF8EDB6C, 0xFFEC6C7C};

    /**
     * Depends on FAM_COR having one entry per AlmaFamilia constant in declaration order. A
     * constant without a color throws ArrayIndexOutOfBoundsException.
     */
    public static int corFam(AlmaFamilia f) {
        return FAM_COR[f.ordinal()];
    }

    public static String[] icoFam(AlmaFamilia f) {
        // There is no default branch, so a new family stops compiling until it is given an icon.
        return switch (f) {
            case ASSALTO -> AlmasIcones.ASSALTO;
            case GUARDA -> AlmasIcones.GUARDA;
            case APOIO -> AlmasIcones.APOIO;
            case CACA -> AlmasIcones.CACA;
        };
    }

    public static int alfa(int argb, float m) {
        return Cores.alfa(argb, m);
    }

    public static int mix(int a, int b, float t) {
        return Cores.mix(a, b, t);
    }

    public static float sat(float t) {
        return Math.max(0f, Math.min(1f, t));
    }

    /** Curvas de easing sobre t limitado a 0..1. */
    public static float ease(float t) {
        t = sat(t);
        // Cubic ease-out: t=0.5 gives 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    public static float easeInOut(float t) {
        t = sat(t);
        // Smoothstep: t=0.25 gives 0.15625, t=0.5 gives 0.5.
        return t * t * (3f - 2f * t);
    }

    public static float back(float t) {
        t = sat(t);
        final float c = 1.70158f;
        float u = t - 1f;
        // Starts at 0, ends at exactly 1 and overshoots in between: t=0.6 gives about 1.099.
        return 1f + (c + 1f) * u * u * u + c * u * u;
    }

    /**
     * Clareia (dv &gt; 0) ou escurece (dv &lt; 0) a cor em HSB, puxando o matiz para um tom quente ao
     * clarear e para um tom frio ao escurecer. O alfa é preservado.
     */
    public static int ramp(int argb, float dv) {
        int r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
        float[] hsb = hsb(r, g, b);
        float h = hsb[0], s = hsb[1], v = hsb[2];
        // Darkening pulls the hue toward 0.68 and lightening toward 0.12. dh is wrapped into
        // -0.5..0.5 so the hue moves the short way round, e.g. h=0.9 toward 0.12 gives dh=+0.22
        // rather than -0.78.
        float alvo = dv < 0f ? 0.68f : 0.12f;
        float dh = alvo - h;
        if (dh > .5f) {
            dh -= 1f;
        }
        if (dh < -.5f) {
            dh += 1f;
        }
        // At |dv|=1 the hue moves 22% of the distance; the result is then wrapped back into 0..1.
        h += dh * Math.abs(dv) * 0.22f;
        if (h < 0) {
            h += 1;
        }
        if (h > 1) {
            h -= 1;
        }
        // Darkening scales v by (1+.75dv), so dv=-.72 leaves 46% of v. Lightening closes 90%·dv of
        // the gap to 1.
        v = sat(v + dv * (dv < 0f ? v * .75f : (1f - v) * .9f));
        // Saturation rises a little when darkening (dv=-.72 gives ×1.108) and drops when
        // lightening (dv=.85 gives ×0.5325).
        s = sat(s * (dv < 0f ? 1f + .15f * -dv : 1f - .55f * dv));
        // rgb returns only 24 bits, so the input alpha is put back here.
        return (argb & 0xFF000000) | rgb(h, s, v);
    }

    private static float[] hsb(int r, int g, int b) {
        int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        // Gray (d=0) keeps hue 0, and black gets s=0 so d/mx never divides by zero.
        float d = mx - mn, h = 0, s = mx == 0 ? 0 : d / mx, v = mx / 255f;
        if (d > 0) {
            if (mx == r) {
                // Adding 6 when g<b keeps the red-sector hue non-negative before dividing by 6.
                h = (g - b) / d + (g < b ? 6 : 0);
            } else if (mx == g) {
                h = (b - r) / d + 2;
            } else {
                h = (r - g) / d + 4;
            }
            h /= 6f;
        }
        return new float[] {h, s, v};
    }

    private static int rgb(float h, float s, float v) {
        float f = h * 6f - (int) (h * 6f), p = v * (1f - s), q = v * (1f - f * s), t = v * (1f - (1f - f) * s);
        float r, g, b;
        // The "% 6" sends h=1.0 to sector 0 with f=0, so both ends of the hue circle give the same
        // color.
        switch ((int) (h * 6f) % 6) {
            case 0 -> {
                r = v;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = v;
                b = p;
            }
            case 2 -> {
                r = p;
                g = v;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = v;
            }
            case 4 -> {
                r = t;
                g = p;
                b = v;
            }
            default -> {
                r = v;
                g = p;
                b = q;
            }
        }
        return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    /** Trecho horizontal de pixels da mesma cor numa linha do sprite. */
    private record Corrida(int x0, int y, int x1, int cor) {}

    /** Cache das corridas por identidade do array de linhas e cor base. */
    private static final Map<String, List<Corrida>> SPRITES = new HashMap<>();

    /**
     * Desenha um sprite em texto: as letras 'a'..'e' são tons da rampa da cor base, 'w' é branco,
     * 'k' quase preto e '.' transparente. {@code px} é o tamanho de cada pixel.
     */
    public static void sprite(Pincel p, String[] linhas, int x, int y, int base, int px, float al) {
        // The key uses the array's identity, not its contents. An equal copy of the same lines
        // builds its own entry. Editing an array after its first draw has no effect, because its
        // runs stay cached for the class lifetime.
        String chave = System.identityHashCode(linhas) + ":" + base;
        List<Corrida> l = SPRITES.get(chave);
        if (l == null) {
            // tons do mais escuro ao mais claro
            int[] r = {ramp(base, -.72f), ramp(base, -.38f), base, ramp(base, .42f), ramp(base, .85f)};
            l = new ArrayList<>();
            for (int j = 0; j < linhas.length; j++) {
                String t = linhas[j];
                // Run-length pass: consecutive equal chars become one run with an exclusive x1.
                // For example, "..aab" yields (2,y,4,a) and (4,y,5,b).
                for (int i = 0; i < t.length();) {
                    char ch = t.charAt(i);
                    int f = i;
                    while (f < t.length() && t.charAt(f) == ch) {
                        f++;
                    }
                    if (ch != '.') {
                        int c = ch == 'w' ? 0xFFFFFFFF
                                : ch == 'k' ? 0xFF0A1018 : r[Math.max(0, Math.min(4, ch - 'a'))];
                        l.add(new Corrida(i, j, f, c));
                    }
                    i = f;
                }
            }
            SPRITES.put(chave, l);
        }
        for (var k : l) {
            // Alpha is applied at draw time, so one cached list serves any al.
            p.fill(x + k.x0 * px, y + k.y * px, x + k.x1 * px, y + (k.y + 1) * px, alfa(k.cor, al));
        }
    }

    /** Fila de estrelas: as primeiras {@code cheias} em ouro, as demais vazias. */
    public static void estrelas(Pincel p, int x, int y, int cheias, int total, int px) {
        for (int i = 0; i < total; i++) {
            if (i < cheias) {
                sprite(p, AlmasIcones.ESTRELA, x + i * 8 * px, y, GOLD, px, 1f);
            } else {
                sprite(p, AlmasIcones.ESTRELA_V, x + i * 8 * px, y, 0xFF5F6F7E, px, .8f);
            }
        }
    }

    /**
     * Retrato quadrado da alma com moldura na cor da raridade. Sem imagem, desenha o ícone de alma
     * desbotado como marcador e usa uma moldura neutra.
     */
    public static void retrato(Pincel p, AlmasTexturas tx, String icone, int x, int y, int tam, int raridade, int modo,
            float al) {
        String nome = AlmasCatalogo.retrato(icone);
        // A portrait exists only if the catalog gives a non-empty name and the texture is present.
        final boolean existe = !nome.isEmpty() && tx.existe(nome);
        // Frame thickness is about tam/16 and at least 1: tam 20 gives 1, tam 64 gives 4.
        final int m = Math.max(1, Math.round(tam / 16f));
        p.comAlfa(al, () -> {
            if (existe) {
                p.imagem(tx.caminho(nome, modo, tam), x, y, tam, tam, 0xFFFFFFFF);
            } else {
                p.fill(x, y, x + tam, y + tam, 0xFF16222E);
                int px = Math.max(1, tam / 20);
                AlmaArte.sprite(p, AlmasIcones.ALMA, x + (tam - 16 * px) / 2, y + (tam - 16 * px) / 2, 0xFF5F6F7E, px,
                        .7f);
            }
            int t = Math.max(1, m / 2);
            int c = tier(raridade);
            int esc = ramp(c, -.55f), cla = ramp(c, .35f);
            // Mode 2 or a missing image always gets the neutral gray frame, whatever the rarity.
            if (modo == 2 || !existe) {
                c = 0xFF34424E;
                esc = 0xFF1B2733;
                cla = 0xFF45535F;
            }
            int x1 = x + tam, y1 = y + tam;
            // borda escura externa, anel na cor da raridade e realce claro no topo
            p.fill(x, y, x1, y + m, esc);
            p.fill(x, y1 - m, x1, y1, esc);
            p.fill(x, y + m, x + m, y1 - m, esc);
            p.fill(x1 - m, y + m, x1, y1 - m, esc);
            p.fill(x + t, y + t, x1 - t, y + m, c);
            p.fill(x + t, y1 - m, x1 - t, y1 - t, c);
            p.fill(x + t, y + m, x + m, y1 - m, c);
            p.fill(x1 - m, y + m, x1 - t, y1 - m, c);
            p.fill(x + t, y + t, x1 - t - m, y + Math.max(t + 1, m), cla);

            // recorta em diagonal os cantos superior esquerdo e inferior direito
            int cut = Math.max(2, tam / 11);
            for (int i = 0; i < cut; i++) {
                p.fill(x, y + i, x + cut - i, y + i + 1, FUNDO);
                p.fill(x1 - cut + i, y1 - i - 1, x1, y1 - i, FUNDO);
            }
        });
    }

    /** Cantos decorativos; em ouro, nos tamanhos com textura pronta, usa a imagem. */
    public static void cantos(Pincel p, int x, int y, int tam, int c) {
        // Only these sizes have a ready gold texture. Any other size or color is drawn with
        // rectangles.
        if (c == GOLD && (tam == 24 || tam == 32 || tam == 64 || tam == 96 || tam == 128)) {
            p.imagem("textures/gui/almas/icones/cantos_ouro_" + tam + ".png", x, y, tam, tam, 0xFFFFFFFF);
            return;
        }
        // Arm length is 28% of tam, thickness tam/34 with a minimum of 2, inset 10%. For example,
        // tam 100 gives L=28, e=2, d=10.
        int L = Math.round(tam * .28f), e = Math.max(2, tam / 34);
        int x1 = x + tam, y1 = y + tam, k = ramp(c, .35f), d = Math.round(tam * .1f);
        p.fill(x + d, y, x + L, y + e, k);
        p.fill(x, y + d, x + e, y + L, c);
        p.fill(x1 - L, y, x1, y + e, k);
        p.fill(x1 - e, y, x1, y + L, c);
        p.fill(x, y1 - e, x + L, y1, c);
        p.fill(x, y1 - L, x + e, y1, c);
        p.fill(x1 - L, y1 - e, x1 - d, y1, c);
        p.fill(x1 - e, y1 - L, x1, y1 - d, c);
    }

    /** Barra de progresso com brilho no topo e na ponta do preenchimento. */
    public static void medidor(Pincel p, int x, int y, int w, int h, float f, int c) {
        // fundo da ranhura
        p.fill(x, y, x + w, y + h, 0xFF16222E);
        // f is clamped and the width rounded: f=.5 with w=81 fills 41 px.
        int fw = Math.round(w * sat(f));
        p.fill(x, y, x + fw, y + h, c);
        if (h >= 2) {
            p.fill(x, y, x + fw, y + 1, ramp(c, .45f));
        }
        // The tip highlight needs more than 2 px filled. It tests the raw f, so f≥1 never draws
        // it.
        if (fw > 2 && f < 1f) {
            p.fill(x + fw - 1, y, x + fw, y + h, ramp(c, .8f));
        }
    }

    /** Disco de halo centrado em (cx, cy) a partir da textura de 96px. */
    public static void haloDisco(Pincel p, int cx, int cy, int diametro, boolean ouro) {
        p.imagem("textures/gui/almas/icones/halo_" + (ouro ? "ouro" : "alma") + "_96.png", cx - diametro / 2f,
                cy - diametro / 2f, diametro, diametro, 0xFFFFFFFF);
    }

    /** Painel escuro com filetes na cor do tint. */
    public static void painel(Pincel p, int[] r, int tint) {
        painel(p, r[0], r[1], r[2], r[3], tint);
    }

    public static void painel(Pincel p, int x, int y, int w, int h, int tint) {
        p.plate(x, y, w, h, 4, alfa(0x101B27, .94f));
        p.fill(x + 8, y, x + w - 4, y + 1, alfa(tint, .24f));
        p.fill(x, y + 6, x + 1, y + Math.min(h - 4, 24), alfa(tint, .6f));
        p.fill(x + 5, y, x + Math.min(w - 5, 31), y + 1, alfa(tint, .72f));
    }

    /** Botão com face, trilho inferior e filete lateral que acendem no hover ou na seleção. */
    public static void botao(Pincel p, int x, int y, int w, int h, float hover, boolean sel, boolean on, int tint) {
        int face = on ? mix(0xD5192937, 0xF02B4253, hover) : 0x90131F2A;
        int selF = tint == GOLD ? 0xED302D25 : 0xED253A49;
        p.plate(x, y, w, h, Math.min(4, h / 3), sel ? selF : face);
        int ac = sel ? tint : mix(0xFF425562, tint, hover);
        // Near-zero hover draws no rail or side line at all.
        if (sel || hover > .01f) {
            int rail = Math.max(0, w - 8);
            p.fill(x + 3, y + h - 2, x + 3 + Math.round(rail * (sel ? 1f : hover)), y + h - 1,
                    alfa(ac, sel ? .95f : hover * .75f));
            p.fill(x + 2, y + 4, x + 3, y + h - 4, alfa(ac, sel ? .9f : hover * .5f));
        }
    }

    /**
     * Aura de chamas: duas camadas de 26 labaredas ao longo de um arco, cada uma oscilando com o
     * tempo {@code t}, afinando e perdendo alfa na subida. {@code forca} escala altura e alfa.
     */
    public static void aura(Pincel p, float cx, float cy, float rx, float ry, int corEspada, float t, float forca,
            float tam) {
        final int n = 26;
        int baixo = ramp(corEspada, -.20f), alto = ramp(corEspada, .35f);
        for (int cam = 0; cam < 2; cam++) {
            int cor = cam == 0 ? baixo : alto;
            for (int i = 0; i < n; i++) {
                // Flames sit at the centers of n equal slots, with u running -1..1 across the arc.
                // arc is the semicircle height, so edge flames sit higher and grow by up to 1.22×
                // against 0.72× in the middle.
                float k = (i + .5f) / n, u = k * 2f - 1f, arc = (float) Math.sqrt(Math.max(0, 1f - u * u));
                float x = cx + u * rx, by = cy + arc * ry * .55f;
                double fase = i * 2.17 + cam * 1.3;
                float w = (float) (Math.sin(t * 6.1 + fase) * .55 + Math.sin(t * 9.7 + fase * 1.7) * .3
                        + Math.sin(t * 2.9 + fase * .6) * .25);
                // |w| stays at or below 1.1, so base height ranges from 34 to about 60 before
                // scaling. The second layer is 62% as tall.
                float h = (34f + 24f * Math.abs(w)) * tam * forca * (cam == 0 ? 1f : .62f) * (.72f + .5f * (1f - arc));
                float tx = x + (float) Math.sin(t * 3.3 + fase) * 5f * tam + u * 8f * tam;
                float ty = by - h;
                float lw = rx * 2f / n * 1.35f;
                float al = Math.min(.80f, (cam == 0 ? .42f : .55f) * forca);
                for (int s = 0; s < 3; s++) {
                    float f0 = s / 3f, f1 = (s + 1) / 3f;
                    float x0 = x + (tx - x) * f0, y0 = by + (ty - by) * f0;
                    float x1 = x + (tx - x) * f1, y1 = by + (ty - by) * f1;
                    float w0 = lw * (1 - f0), w1 = lw * (1 - f1);
                    // Each flame is three quads narrowing to a point. Alpha falls by (1-f0)² per
                    // segment: 1, .44, .11.
                    p.quad(x0 - w0, y0, x0 + w0, y0, x1 + w1, y1, x1 - w1, y1, alfa(cor, al * (1 - f0) * (1 - f0)));
                }
            }
        }
    }

    /** Halo com a aura de chamas por cima. */
    public static void chamaViva(Pincel p, float cx, float cy, float t, int corEspada, float forca) {
        p.halo(cx, cy, 58f, 56f, corEspada, .20f * forca);
        aura(p, cx, cy + 6f, 34f, 26f, corEspada, t, forca, 1f);
    }

    /** Anel entre os raios {@code r0} e {@code r1}, em {@code seg} segmentos. */
    public static void anelFx(Pincel p, float cx, float cy, float r0, float r1, int c, int seg) {
        for (int i = 0; i < seg; i++) {
            double a1 = i * Math.PI * 2 / seg, a2 = (i + 1) * Math.PI * 2 / seg;
            float ca = (float) Math.cos(a1), sa = (float) Math.sin(a1);
            float cb = (float) Math.cos(a2), sb = (float) Math.sin(a2);
            p.quad(cx + ca * r0, cy + sa * r0, cx + ca * r1, cy + sa * r1, cx + cb * r1, cy + sb * r1, cx + cb * r0,
                    cy + sb * r0, c);
        }
    }

    /** Raios finos que partem do centro até o raio {@code R}; {@code seed} varia o padrão. */
    public static void raios(Pincel p, float cx, float cy, int c, int n, float seed, float R, float al) {
        for (int i = 0; i < n; i++) {
            // Seed only changes the pattern in steps of 1/24.
            double a0 = i * 6.2832 / n + Math.sin(i * 12.9 + Math.floor(seed * 24)) * .12;
            float dA = .012f + .020f * (float) Math.abs(Math.sin(i * 7.7));
            float r0 = 48f + 34f * (float) Math.abs(Math.sin(i * 3.1 + Math.floor(seed * 24)));
            float x0 = cx + (float) Math.cos(a0) * r0, y0 = cy + (float) Math.sin(a0) * r0;
            float x1 = cx + (float) Math.cos(a0 - dA) * R, y1 = cy + (float) Math.sin(a0 - dA) * R;
            float x2 = cx + (float) Math.cos(a0 + dA) * R, y2 = cy + (float) Math.sin(a0 + dA) * R;
            // Repeating the last vertex makes the quad a triangle.
            p.quad(x0, y0, x1, y1, x2, y2, x2, y2, alfa(c, al));
        }
    }

    /** Elipse de 40 segmentos com um brilho que gira com o tempo. */
    public static void halo3d(Pincel p, float cx, float hy, float rx, float ry, int ouro, float t) {
        final int n = 40;
        for (int i = 0; i < n; i++) {
            float a1 = i * 6.2832f / n, a2 = (i + 1) * 6.2832f / n;
            float x1 = cx + (float) Math.cos(a1) * rx, y1 = hy + (float) Math.sin(a1) * ry;
            float x2 = cx + (float) Math.cos(a2) * rx, y2 = hy + (float) Math.sin(a2) * ry;
            // The bright spot follows the angle a1-2t, so it turns around the ellipse over time.
            int cc = mix(ramp(ouro, -.20f), ramp(ouro, .6f), .5f + .5f * (float) Math.sin(a1 - t * 2));
            p.quad(x1, y1, x2, y2, x2, y2 + 2.5f, x1, y1 + 2.5f, cc);
        }
    }

    public static void losango(Pincel p, float cx, float cy, float rx, float ry, int c) {
        p.quad(cx, cy - ry, cx + rx, cy, cx, cy + ry, cx - rx, cy, c);
    }
}
