package com.dragonminez.champions.almas.prova.cliente;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.awt.Color;

/**
 * O desenho das telas de prova de almas: fundo, painéis, aura, retrato,
 * títulos e botões, tudo feito com o {@link Pincel}.
 */
public final class AlmaProvaPintor {
    private AlmaProvaPintor() {}

    /** Cor da moldura por raridade; índices fora da faixa ficam presos às pontas. */
    public static final int[] TIER = {
            0xFFB8C0C8, 0xFF5FD068, 0xFF4FA3FF, 0xFFB46CFF,
            0xFFFFB338, 0xFFFF4D5E, 0xFFF08CE8};
    /** Dourado de destaque. */
    static final int GOLD = 0xFFEBC568;
    /** Cor do texto corrido. */
    static final int TEXTO = 0xFFE4EDF3;
    static final int MUDO = 0xFF8C9DAC;
    /** Cor do texto de recusa. */
    static final int RUIM = 0xFFE58A7E;
    /** Creme dos títulos. */
    static final int CREME = 0xFFFFF0C2;

    /** Os textos já prontos para exibir. */
    public record TextosVs(String titulo, String sub, String voce, String vs,
                           String botao, String voltar, boolean recusa, boolean botaoLigado) {}
    public record TextosVitoria(String titulo, String liberado, String botao, String voltar) {}

    /**
     * Clamps to [0, 1]; the helpers below rely on it.
     */
    static float sat(float v) { return Math.max(0f, Math.min(1f, v)); }

    /**
     * Cubic ease-out: t=0.5 gives 0.875. Out-of-range input is clamped first.
     */
    static float ease(float t) { t = sat(t); return 1f - (1f - t) * (1f - t) * (1f - t); }

    /**
     * Replaces the alpha and keeps the RGB. a=0.5 gives round(127.5) = 128, i.e. 0x80.
     */
    static int alfa(int c, float a) { return (Math.round(sat(a) * 255f) << 24) | (c & 0xFFFFFF); }

    static int tier(int raridade) { return TIER[Math.max(0, Math.min(TIER.length - 1, raridade))]; }

    /**
     * Linear blend per channel, alpha included. Alpha is read with >>> so colours with the top bit
     * set don't sign-extend. t=0.5 between 0x00 and 0xFF gives 128.
     */
    static int mix(int x, int y, float t) {
        t = sat(t);
        int a = Math.round((x >>> 24) + ((y >>> 24) - (x >>> 24)) * t);
        int r = Math.round((x >> 16 & 0xFF) + ((y >> 16 & 0xFF) - (x >> 16 & 0xFF)) * t);
        int g = Math.round((x >> 8 & 0xFF) + ((y >> 8 & 0xFF) - (x >> 8 & 0xFF)) * t);
        int b = Math.round((x & 0xFF) + ((y & 0xFF) - (x & 0xFF)) * t);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Clareia ({@code dv > 0}) ou escurece ({@code dv < 0}) uma cor em HSB,
     * deslocando também o matiz. O alfa fica como está.
     */
    static int ramp(int c, float dv) {
        float[] hsb = java.awt.Color.RGBtoHSB(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF, null);
        float h = hsb[0], s = hsb[1], b = hsb[2];
        // Escurecer puxa o matiz para o azul (0,68); clarear, para o
        // amarelo-alaranjado (0,12).
        float dh = (dv < 0 ? 0.68f : 0.12f) - h;
        // Wraps the difference into [-0.5, 0.5], so the hue moves the short way round the circle.
        // Example: h=0.9 toward 0.12 gives -0.78, which becomes +0.22.
        if (dh > 0.5f) dh -= 1f;
        if (dh < -0.5f) dh += 1f;
        // The hue moves 22% of |dv| toward the target; dv=-0.55 covers about 12% of the way.
        h += dh * Math.abs(dv) * 0.22f;
        if (h < 0) h += 1f;
        if (h > 1) h -= 1f;
        // Darkening scales by b and brightening by the headroom 1-b. Example: dv=0.35 on b=0.6
        // gives 0.6 + 0.35*0.36 = 0.726.
        b = sat(b + dv * (dv < 0 ? b * 0.75f : (1f - b) * 0.9f));
        // Darkening raises saturation; brightening washes it out.
        s = sat(s * (dv < 0 ? (1f + 0.15f * -dv) : (1f - 0.55f * dv)));
        // HSBtoRGB returns opaque colours, so its alpha is masked off and c's alpha is put back.
        return c & 0xFF000000 | Color.HSBtoRGB(h, s, b) & 0xFFFFFF;
    }

    /** Caminho da textura do retrato a partir do ícone do item; vazio se não houver. */
    public static String texturaDe(String icone) {
        if (icone == null) return "";
        // Example: "x:champions_soul_abc" gives "textures/item/champions/soul_abc.png". The text
        // after the first match is kept as is.
        int i = icone.indexOf("champions_soul_");
        return i < 0 ? "" : "textures/item/champions/soul_" + icone.substring(i + "champions_soul_".length()) + ".png";
    }

    /** Trapézio preenchido em faixas horizontais, em degradê do topo à base. */
    private static void painel(Pincel p, float x0Topo, float x1Topo, float x0Base, float x1Base,
                               int topo, int base, int cTopo, int cBase) {
        // About one band per 8 pixels, with at least one. Each band takes the colour at its
        // middle.
        int n = Math.max(1, (base - topo) / 8);
        for (int i = 0; i < n; i++) {
            float a = (float) i / n, b = (float) (i + 1) / n;
            float y0 = topo + (base - topo) * a, y1 = topo + (base - topo) * b;
            p.quad(x0Topo + (x0Base - x0Topo) * a, y0, x1Topo + (x1Base - x1Topo) * a, y0,
                    x1Topo + (x1Base - x1Topo) * b, y1, x0Topo + (x0Base - x0Topo) * b, y1,
                    mix(cTopo, cBase, (a + b) / 2f));
        }
    }

    /**
     * O retrato com moldura na cor da raridade e dois cantos chanfrados,
     * pintados com a cor do fundo.
     */
    static void retrato(Pincel p, String textura, int x, int y, int tam, int raridade, int fundo) {
        if (!textura.isEmpty()) p.imagem(textura, x, y, tam, tam, 0xFFFFFFFF);
        else p.fill(x, y, x + tam, y + tam, 0xFF16222E);
        // Outer border m is tam/16 and the inner offset t is m/2; at tam=128 that is 8 and 4.
        int m = Math.max(1, Math.round(tam / 16f));
        int t = Math.max(1, m / 2);
        int c = tier(raridade);
        int esc = ramp(c, -0.55f);
        int cla = ramp(c, 0.35f);
        int x1 = x + tam, y1 = y + tam;
        // Borda externa escura.
        p.fill(x, y, x1, y + m, esc);
        p.fill(x, y1 - m, x1, y1, esc);
        p.fill(x, y + m, x + m, y1 - m, esc);
        p.fill(x1 - m, y + m, x1, y1 - m, esc);
        // Borda interna na cor da raridade.
        p.fill(x + t, y + t, x1 - t, y + m, c);
        p.fill(x + t, y1 - m, x1 - t, y1 - t, c);
        p.fill(x + t, y + m, x + m, y1 - m, c);
        p.fill(x1 - m, y + m, x1 - t, y1 - m, c);
        // Brilho no topo.
        p.fill(x + t, y + t, x1 - t - m, y + Math.max(t + 1, m), cla);
        // Chanfros: superior esquerdo e inferior direito.
        int cut = Math.max(2, tam / 11);
        for (int i = 0; i < cut; i++) {
            p.fill(x, y + i, x + cut - i, y + i + 1, fundo);
            p.fill(x1 - cut + i, y1 - i - 1, x1, y1 - i, fundo);
        }
    }

    /** Aura de chamas ondulantes em duas camadas, subindo de um arco em torno de (cx, cy). */
    static void aura(Pincel p, float cx, float cy, float rx, float ry, int c, float t, float forca, float tam) {
        // 26 flames per layer. The first layer is darker and full height; the second is brighter,
        // at 0.62 height.
        int n = 26;
        int baixo = ramp(c, -0.2f);
        int alto = ramp(c, 0.35f);
        for (int cam = 0; cam < 2; cam++) {
            int cor = cam == 0 ? baixo : alto;
            for (int i = 0; i < n; i++) {
                float k = (i + 0.5f) / n;
                float u = k * 2f - 1f;
                // Height of a half-ellipse: 1 at the centre, 0 at the ends. Bases sit lower in the
                // middle.
                float arc = (float) Math.sqrt(Math.max(0f, 1f - u * u));
                float x = cx + u * rx;
                float by = cy + arc * ry * 0.55f;
                double fase = i * 2.17 + cam * 1.3;
                float w = (float) (Math.sin(t * 6.1 + fase) * 0.55 + Math.sin(t * 9.7 + fase * 1.7) * 0.3
                        + Math.sin(t * 2.9 + fase * 0.6) * 0.25);
                float h = (34f + 24f * Math.abs(w)) * tam * forca * (cam == 0 ? 1f : 0.62f)
                        * (0.72f + 0.5f * (1f - arc));
                float tx = x + (float) Math.sin(t * 3.3 + fase) * 5f * tam + u * 8f * tam;
                float ty = by - h;
                float lw = rx * 2f / n * 1.35f;
                // Opacity is capped at 0.8 however large forca gets. Along each flame it fades
                // with (1-f0)^2.
                float al = Math.min(0.8f, (cam == 0 ? 0.42f : 0.55f) * forca);
                // Cada chama em três segmentos que afinam e somem para a ponta.
                for (int s = 0; s < 3; s++) {
                    float f0 = s / 3f, f1 = (s + 1) / 3f;
                    float x0 = x + (tx - x) * f0, y0 = by + (ty - by) * f0;
                    float x1 = x + (tx - x) * f1, y1 = by + (ty - by) * f1;
                    float w0 = lw * (1f - f0), w1 = lw * (1f - f1);
                    p.quad(x0 - w0, y0, x0 + w0, y0, x1 + w1, y1, x1 - w1, y1,
                            alfa(cor, al * (1f - f0) * (1f - f0)));
                }
            }
        }
    }

    /** Botão com realce de hover na cor {@code tint}; desligado fica apagado. */
    static void botao(Pincel p, int[] r, String rotulo, float hover, boolean ligado, int tint) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        // The corner radius is at most 4 and at most a third of the height.
        p.plate(x, y, w, h, Math.min(4, h / 3), ligado ? mix(0xD5192937, 0xF02B4253, hover) : 0x90131F2A);
        if (hover > 0.01f && ligado) {
            int ac = mix(0xFF425562, tint, hover);
            // The underline grows with hover and fills w-8 at full hover.
            p.fill(x + 3, y + h - 2, x + 3 + Math.round(Math.max(0, w - 8) * hover), y + h - 1, alfa(ac, hover * 0.75f));
            p.fill(x + 2, y + 4, x + 3, y + h - 4, alfa(ac, hover * 0.5f));
        }
        // The label takes on the tint once hover passes half.
        p.texto(p.caber(rotulo, w - 8), x + w / 2f, y + (h - 8) / 2f,
                ligado ? (hover > 0.5f ? mix(TEXTO, tint, 0.35f) : TEXTO) : MUDO, false, 1);
    }

    /** Título centrado na largura da tela. */
    private static void titulo(Pincel p, String s, int W, int y, float esc, int cor, int glow) {
        p.titulo(s, (W - p.larguraTitulo(s, esc)) / 2f, y, esc, cor, 1f, glow & 0xFFFFFF);
    }

    /** Desenha a tela de confronto; {@code d} é o progresso da animação. */
    public static void vs(Pincel p, AlmaProvaLayout.Vs L, TextosVs tx, String retrato, int raridade,
                          float d, float hoverBotao, float hoverVoltar) {
        int W = L.W, H = L.H;
        int c = tier(raridade);

        p.gradV(0, 0, W, H, 0xFF0B1320, 0xFF06090F);

        // Os painéis entram deslizando das laterais.
        float in = ease(d / 0.4f);
        // Panels start 37.5% of W off-screen and arrive when d reaches 0.4.
        float lx = -W * 0.375f * (1f - in);
        float rx = W * 0.375f * (1f - in);

        painel(p, lx, lx + L.corteEsqTopo, lx, lx + L.corteEsqBase, L.topo, L.base,
                0xFF16222F, 0xFF101A25);
        // The left edges reduce to corteDirTopo/corteDirBase plus rx, and the panel runs to the
        // right screen edge.
        painel(p, W + rx - (W - L.corteDirTopo), W + rx, W + rx - (W - L.corteDirBase), W + rx,
                L.topo, L.base, ramp(c, -0.65f), ramp(c, -0.8f));

        p.texto(tx.voce(), L.voceX + lx, L.voceY, TEXTO, true, 1);

        // The portrait and aura slide in together with the right panel.
        int rX = Math.round(L.retrato[0] + rx);
        int rY = L.retrato[1], t = L.tamRetrato;
        // The aura is sized for a 128 portrait and scaled with it.
        float k = t / 128f;
        aura(p, rX + t / 2f, rY + t * 1.02f, 78f * k, 40f * k, c, d * 1.3f, 0.9f, 1.4f * k);
        retrato(p, retrato, rX, rY, t, raridade, ramp(c, -0.72f));

        // O "vs" surge depois de 0,32.
        if (d > 0.32f) {
            // Fades in from 0.32 to 0.42.
            float a = sat((d - 0.32f) / 0.10f);
            p.comAlfa(a, () -> p.titulo(tx.vs(), (W - p.larguraTitulo(tx.vs(), 3f)) / 2f,
                    L.vsY, 3f, CREME, 1f, 0xEBC568));
        }

        // Titles, text and the main button fade in from d=0.5 to 0.8.
        float texto = d > 0.5f ? ease((d - 0.5f) / 0.3f) : 0f;
        if (texto > 0) p.comAlfa(texto, () -> {
            titulo(p, tx.titulo(), W, L.tituloY, L.tituloEsc, TEXTO, c);
            p.texto(p.caber(tx.sub(), W - 2 * (L.voltar[2] + 12)),
                    W / 2f, L.subY, GOLD, false, 1);
            int y = L.textoY;
            for (String linha : L.linhas) {
                p.texto(p.caber(linha, W - 32), W / 2f, y,
                        tx.recusa() ? RUIM : MUDO, false, 1);
                y += AlmaProvaLayout.LINHA;
            }
            botao(p, L.botao, tx.botao(), hoverBotao, tx.botaoLigado(), GOLD);
        });
        // Sempre ligado.
        botao(p, L.voltar, tx.voltar(), hoverVoltar, true, GOLD);
    }

    /** Desenha a tela de vitória; {@code d} é o progresso da animação. */
    public static void vitoria(Pincel p, AlmaProvaLayout.Vitoria L, TextosVitoria tx,
                               String retrato, int raridade, float d, float hoverBotao, float hoverVoltar) {
        int W = L.W, H = L.H, t = L.tamRetrato;
        p.gradV(0, 0, W, H, 0xFF0F1826, 0xFF070B12);

        float s = t / 128f;
        aura(p, W / 2f, L.retrato[1] + t * 0.75f, 78f * s, 46f * s,
                GOLD, d * 1.3f, 1.05f, 1.6f * s);

        retrato(p, retrato, L.retrato[0], L.retrato[1], t, raridade, 0xFF0B121C);
        titulo(p, tx.titulo(), W, L.tituloY, L.tituloEsc, CREME, GOLD);

        // Stays at 0 until d=0.3, because negative input is clamped; full at 0.6.
        float k = ease((d - 0.30f) / 0.30f);
        p.comAlfa(k, () -> {
            int y = L.falaY;
            for (String linha : L.fala) {
                p.texto(p.caber(linha, W - 40), W / 2f, y, TEXTO, false, 1);
                y += AlmaProvaLayout.LINHA;
            }
            p.texto(p.caber(tx.liberado(), W - 40), W / 2f, L.liberadoY, GOLD, false, 1);
            botao(p, L.botao, tx.botao(), hoverBotao, true, GOLD);
        });
        botao(p, L.voltar, tx.voltar(), hoverVoltar, true, GOLD);
    }
}
