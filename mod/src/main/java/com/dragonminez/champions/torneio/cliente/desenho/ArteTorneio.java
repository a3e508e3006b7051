/*
 * Static drawing helpers that build the tournament screen's widgets (status chips, buttons, an
 * arena scene, progress bars, step markers, highlighted cards and list rows) from the primitives
 * of a Pincel. Rectangles come in as int[] {x, y, w, h}, and all colours come from Cores. The
 * helpers keep no state, so they can be called in any order. Labels are cut to fit with
 * Pincel.caber before they are drawn.
 */
package com.dragonminez.champions.torneio.cliente.desenho;

public final class ArteTorneio {
    private ArteTorneio() {}

    public static final String CINTURAO = "textures/gui/torneios/cinturao.png";

    public static final int BOTAO_PRINCIPAL = 0;
    public static final int BOTAO_NORMAL = 1;
    public static final int BOTAO_DESLIGADO = 2;
    public static final int BOTAO_PERIGO = 3;

    /**
     * Offset that vertically centres text, treated as 7 pixels tall, in a box of height h; for
     * y=10 and h=20 it gives 10 + 13/2 = 16.
     */
    public static int ty(int y, int h) {
        return y + (h - 7) / 2;
    }

    /**
     * Puts the label on the rect's bottom edge, 9 pixels above its end, cut to the rect's width.
     * It then draws a 1-pixel rule on the rect's last row.
     */
    public static void rotuloSecao(Pincel p, int[] r, String s, int cor) {
        int y = r[1] + r[3] - 9;
        p.texto(p.caber(s, r[2]), r[0], y, cor, false, Pincel.ESQ);
        p.fill(r[0], r[1] + r[3] - 1, r[0] + r[2], r[1] + r[3],
                Cores.alfa(Cores.LINHA, 0.9f));
    }

    /**
     * Tipo 2 gives a padlock on VIVO_FUNDO in MAU, tipo 1 gives a tick on PLACA in OK, and any
     * other value gives a faded diamond in MUDO. The corner cut is h/3, capped at 3.
     */
    public static void chip(Pincel p, int[] r, String texto, byte tipo) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        int fundo, cor;
        switch (tipo) {
            case 2 -> { fundo = Cores.VIVO_FUNDO; cor = Cores.MAU; }
            case 1 -> { fundo = Cores.PLACA; cor = Cores.OK; }
            default -> { fundo = Cores.CHIP_FUNDO; cor = Cores.MUDO; }
        }
        p.plate(x, y, w, h, Math.min(3, h / 3), fundo);
        int iy = y + (h - 6) / 2;
        int lx;
        if (tipo == 2) {
            p.cadeado(x + 4, iy, cor);
            lx = x + 12;
        } else if (tipo == 1) {
            p.tique(x + 4, iy + 1, cor);
            // The tick is 7 pixels wide, so its label starts 2 pixels further right than the other
            // icons' labels.
            lx = x + 14;
        } else {
            p.losango(x + 4, y + (h - 5) / 2, 5, Cores.alfa(cor, 0.8f));
            lx = x + 12;
        }
        // Text width is what remains from the label start to 2 pixels short of the right edge.
        p.texto(p.caber(texto, x + w - 2 - lx), lx, ty(y, h), cor, false, Pincel.ESQ);
    }

    /**
     * Uses the same colour rules as chip, but tipo 1 gets a diamond rather than a tick. The label
     * is drawn at 0.75 scale.
     */
    public static void chipPequeno(Pincel p, int[] r, String texto, byte tipo) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        int fundo = (tipo == 2) ? Cores.VIVO_FUNDO : (tipo == 1) ? Cores.PLACA : Cores.CHIP_FUNDO;
        int cor = (tipo == 2) ? Cores.MAU : (tipo == 1) ? Cores.OK : Cores.MUDO;
        p.plate(x, y, w, h, Math.min(3, h / 3), fundo);
        if (tipo == 2) p.cadeado(x + 3, y + (h - 6) / 2, cor); else p.losango(x + 3, y + (h - 5) / 2, 5, Cores.alfa(cor, 0.8f));
        float k = 0.75f;
        int lx = x + 11;
        String s = texto;
        while (!s.isEmpty() && p.largura(s) * k > (x + w - 2 - lx)) s = s.substring(0, s.length() - 1);
        if (s.length() < texto.length()) s = s.stripTrailing() + "…";
        p.textoEscala(s, lx, y + (h - 6) / 2f, k, cor, false, Pincel.ESQ);
    }

    /**
     * Column j spans from y-j to y+j, so the shape is a triangle whose tip is at (x, y) and which
     * widens to 7 pixels at column x+3.
     */
    public static void seta(Pincel p, int x, int y, int cor) {
        for (int j = 0; j < 4; j++) {
            p.fill(x + j, y - j, x + j + 1, y + j + 1, cor);
        }
    }

    /**
     * Overflow counter showing "+n", centred in the rect.
     */
    public static void chipMais(Pincel p, int[] r, int n) {
        p.plate(r[0], r[1], r[2], r[3], Math.min(3, r[3] / 3), Cores.CHIP_FUNDO);
        p.texto("+" + n, r[0] + r[2] / 2f, ty(r[1], r[3]), Cores.TEXTO, false, Pincel.CENTRO);
    }

    /**
     * Any estilo other than the four BOTAO_ constants falls to the normal style. Hover runs from 0
     * to 1 and blends the background through Cores.mix, which clamps it. Labels are cut to w-8.
     * The primary and danger styles draw shadowed text one pixel higher.
     */
    public static void botao(Pincel p, int[] r, String rotulo, float hover, int estilo) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        int cut = Math.min(4, h / 3);
        switch (estilo) {
            case BOTAO_PRINCIPAL -> {
                p.plate(x, y, w, h, cut, Cores.mix(Cores.VOCE, 0xFF3D3622, hover));
                p.fill(x + 2, y + h - 2, x + w - cut, y + h, Cores.OURO);
                if (hover > 0.01f) p.halo(x + w / 2f, y + h, w * 0.45f, 5f, Cores.OURO, 0.18f + 0.2f * hover);
                p.texto(p.caber(rotulo, w - 8), x + w / 2f, ty(y, h) - 1,
                        Cores.clarear(Cores.OURO, 0.15f * hover), true, Pincel.CENTRO);
            }
            case BOTAO_PERIGO -> {
                p.plate(x, y, w, h, cut, Cores.mix(Cores.VIVO_FUNDO, 0xFF3A1A1E, hover));
                p.fill(x + 2, y + h - 2, x + w - cut, y + h, Cores.alfa(Cores.MAU, 0.85f));
                p.texto(p.caber(rotulo, w - 8), x + w / 2f, ty(y, h) - 1, Cores.MAU, true, Pincel.CENTRO);
            }
            case BOTAO_DESLIGADO -> {
                p.plate(x, y, w, h, cut, 0xFF111B25);
                p.texto(p.caber(rotulo, w - 8), x + w / 2f, ty(y, h), Cores.APAGADO, false, Pincel.CENTRO);
            }
            default -> {
                p.plate(x, y, w, h, cut, Cores.mix(0xFF192937, 0xFF243A4D, hover));
                if (hover > 0.01f) {
                    // The underline grows with hover: for w=100 and hover 0.5, rail is 92 and the
                    // line is 46 pixels long. Math.max keeps rail from going negative when w is
                    // under 8.
                    int rail = Math.max(0, w - 8);
                    p.fill(x + 3, y + h - 2, x + 3 + Math.round(rail * hover), y + h - 1,
                            Cores.alfa(Cores.FOGO, 0.75f * hover));
                    p.fill(x + 2, y + 4, x + 3, y + h - 4, Cores.alfa(Cores.FOGO, 0.5f * hover));
                }
                p.texto(p.caber(rotulo, w - 8), x + w / 2f, ty(y, h), Cores.TEXTO, false, Pincel.CENTRO);
            }
        }
    }

    /**
     * The halo is drawn only when brilho is above 0.01, at strength 0.35 times brilho. The image
     * then fills an s×s square over it.
     */
    public static void cinturao(Pincel p, float x, float y, float s, float brilho) {
        if (brilho > 0.01f) {
            p.halo(x + s / 2f, y + s / 2f, s * 0.85f, s * 0.85f, Cores.OURO, 0.35f * brilho);
        }
        p.imagem(ArteTorneio.CINTURAO, x, y, s, s, 0xFFFFFFFF);
    }

    public static void arena(Pincel p, int[] r, String rotulo) {
        int x = r[0], y = r[1], w = r[2], h = r[3];

        // Everything in this block is clipped to the rect, while the outline and the label below
        // are drawn outside the clip.
        p.recorte(x, y, w, h, () -> {
            p.gradV(x, y, x + w, y + h * 7 / 10, Cores.mix(Cores.FUNDO2, Cores.FOGO, 0.22f), Cores.FUNDO2);
            p.fill(x, y + h * 7 / 10, x + w, y + h, Cores.FUNDO2);

            p.fill(x, y + h * 45 / 100, x + w, y + h * 52 / 100, 0x40101B27);

            // The floor is a trapezoid from 56% of the height down to a base at least 3 pixels, or
            // else 14% of h, above the bottom. For h=100 that is rows y+56 and y+86. The top edge
            // is narrower (26% to 74% of w) than the base (10% to 90%) to give depth.
            float base = y + h - Math.max(3f, h * 0.14f);
            float topo = y + h * 0.56f;
            float bx0 = x + w * 0.10f, bx1 = x + w * 0.90f;
            float tx0 = x + w * 0.26f, tx1 = x + w * 0.74f;
            p.quad(tx0, topo, bx0, base, bx1, base, tx1, topo, 0xD9C9CED4);

            // About one strip per 12 pixels of width, at least 4. For w=120 there are 10 strips,
            // so 9 lines are drawn between them.
            int faixas = Math.max(4, Math.round(w / 12f));
            for (int i = 1; i < faixas; i++) {
                float u = i / (float) faixas;
                float xt = tx0 + (tx1 - tx0) * u;
                float xb = bx0 + (bx1 - bx0) * u;
                p.linha(xt, topo, xb, base, 0.8f, 0x66899099);
            }
            for (int j = 1; j < 3; j++) {
                float v = j / 3f;
                // Spacing grows as v squared, so for v = 1/3 and 2/3 the cross lines sit 1/9 and
                // 4/9 of the way down and crowd toward the far edge.
                float yy = topo + (base - topo) * v * v;
                float l = tx0 + (bx0 - tx0) * v * v;
                float rr = tx1 + (bx1 - tx1) * v * v;
                p.linha(l, yy, rr, yy, 0.8f, 0x55899099);
            }
            p.linha(bx0, base, bx1, base, 1.2f, 0xFF8E959D);

            p.fill(Math.round(bx0), Math.round(base) + 1, Math.round(bx1), Math.round(base) + 2, 0x80000000);

            // Two posts 34% of h tall rise from the floor's top at 20% and 80% of the width, each
            // w/40 wide with a minimum of 2. A 3-pixel crossbar from 18% to 82% spans their tops.
            int ph = Math.round(h * 0.34f);
            int pw = Math.max(2, w / 40);
            p.fill(Math.round(x + w * 0.20f), Math.round(topo) - ph,
                    Math.round(x + w * 0.20f) + pw, Math.round(topo), 0x8C2A1A14);
            p.fill(Math.round(x + w * 0.80f) - pw, Math.round(topo) - ph,
                    Math.round(x + w * 0.80f), Math.round(topo), 0x8C2A1A14);
            p.fill(Math.round(x + w * 0.18f), Math.round(topo) - ph - 2,
                    Math.round(x + w * 0.82f), Math.round(topo) - ph + 1, 0x8C3A2416);
        });
        p.anel(x, y, w, h, 4, Cores.alfa(Cores.FOGO, 0.35f));
        // The label plate has a fixed height of 10 and is as wide as the cut text plus 6.
        if (rotulo != null && !rotulo.isEmpty()) {
            String s = p.caber(rotulo, w - 8);
            int bw = p.largura(s) + 6;
            p.plate(x + 3, y + 3, bw, 10, 2, 0xB0070D15);
            p.texto(s, x + 6, y + 4, Cores.TEXTO, false, Pincel.ESQ);
        }
    }

    /**
     * frac is clamped to the range 0 to 1, so w=50 and frac 0.3 fill 15 pixels. A marker tick is
     * drawn only for marca strictly between 0 and 1, and it extends one pixel past the bar at the
     * top and bottom.
     */
    public static void barra(Pincel p, int x, int y, int w, int h, float frac, int cor, float marca) {
        p.fill(x, y, x + w, y + h, 0xFF0B141D);
        int f = Math.round(w * Math.max(0f, Math.min(1f, frac)));
        if (f > 0) {
            p.fill(x, y, x + f, y + h, cor);
            p.fill(x, y, x + f, y + 1, Cores.alfa(0xFFFFFFFF, 0.25f));
        }
        if (marca > 0f && marca < 1f) {
            int mx = x + Math.round(w * marca);
            p.fill(mx, y - 1, mx + 1, y + h + 1, Cores.alfa(Cores.TEXTO, 0.7f));
        }
    }

    public static void losangoPasso(Pincel p, int x, int y, int t, int estado) {
        // Estado 1 is done (OK) and 2 is current (OURO plus a halo 1.6 times the size); any other
        // value draws the plain line colour.
        int c = (estado == 1) ? Cores.OK : (estado == 2) ? Cores.OURO : Cores.LINHA;
        p.losango(x, y, t, c);
        if (estado == 2) p.halo(x + t / 2f, y + t / 2f, t * 1.6f, t * 1.6f, Cores.OURO, 0.25f);
    }

    public static void destaque(Pincel p, int[] r, boolean selecionado, float hover) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        p.plate(x, y, w, h, 6, Cores.DESTAQUE_B);
        p.recorte(x, y, w, h, () -> {
            // Stripes 2 pixels wide fade DESTAQUE_A from 0.9 alpha at the left edge toward 0 at
            // the right, inside the clip.
            for (int i = 0; i < w; i += 2) {
                float u = i / (float) w;
                p.fill(x + i, y, x + i + 2, y + h, Cores.alfa(Cores.DESTAQUE_A, (1f - u) * 0.90f));
            }
        });
        // The top accent is capped at 40 pixels, and the left bar runs from y+10 to at most y+32.
        p.fill(x + 4, y, x + Math.min(w - 4, 40), y + 2, Cores.FOGO);
        p.fill(x, y + 10, x + 2, y + Math.min(h - 6, 32), Cores.alfa(Cores.FOGO, 0.7f));
        if (selecionado || hover > 0.01f) {
            // A selected card gets a fixed 0.55 ring, while a hovered card's ring strength scales
            // with hover.
            p.anel(x, y, w, h, 6, Cores.alfa(Cores.FOGO, selecionado ? 0.55f : 0.35f * hover));
        }
    }

    /**
     * A selected row gets a solid plate and a 2-pixel acento bar, a hovered row gets a plate whose
     * alpha is the hover amount, and any other row draws nothing.
     */
    public static void linhaLista(Pincel p, int[] r, boolean selecionado, float hover, int acento) {
        if (selecionado) p.plate(r[0], r[1], r[2], r[3], 3, 0xFF1A2A38);
        else if (hover > 0.01f) p.plate(r[0], r[1], r[2], r[3], 3, Cores.alfa(0x001A2A38, hover));
        if (selecionado) p.fill(r[0], r[1] + 2, r[0] + 2, r[1] + r[3] - 2, acento);
    }
}
