package com.dragonminez.champions.almas.memorias.cliente;

import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Acabamento gráfico do Domínio das Almas: a moldura dourada da carta e o halo do convite.
 */
public final class DominioArte {

    private DominioArte() {}

    public static final int OURO            = 0xFFEBC568;
    public static final int OURO_LUZ        = 0xFFFFE9AE;
    public static final int OURO_SOMBRA     = 0xFF8A6A2E;

    /**
     * Moldura dourada com faixa escura por dentro, uma faixa fina na cor da raridade em volta do
     * mosaico, tachas nos centros das laterais e da base e uma crista no centro do topo.
     * {@code x,y,tam} é o mosaico da carta; a moldura fica por FORA.
     */
    public static void moldura(Pincel p, int x, int y, int tam, int corRaridade) {
        // Border thickness is tam/32 rounded, never below 1. For tam=64, e=2; for tam=20, 0.625
        // rounds to 1.
        int e = Math.max(1, Math.round(tam / 32f));   // espessura da borda, escala com o tamanho
        int f = e + 1;                                 // afastamento da moldura em relação ao mosaico
        // The outer gold edge sits 2e+1 outside the mosaic. For e=2, o=-5, so x0 = x-5 and x1 =
        // x+tam+5.
        int o = -f - e;                                // deslocamento da borda externa dourada
        int x0 = x + o, y0 = y + o, x1 = x + tam - o, y1 = y + tam - o;
        // Borda fina dourada (topo/base/lados).
        p.fill(x0,       y0,         x1,       y0 + e,   OURO_LUZ);
        // Drawing order sets the lighting. The light top goes first, the left edge covers the
        // top-left corner, and the shadowed base and right side go last, so they own the remaining
        // corners.
        p.fill(x0,       y0,         x0 + e,   y1,       OURO);
        p.fill(x0,       y1 - e,     x1,       y1,       OURO_SOMBRA);
        p.fill(x1 - e,   y0,         x1,       y1,       OURO_SOMBRA);
        // Faixa escura logo por dentro do dourado.
        p.fill(x0 + e,   y0 + e,     x1 - e,   y0 + 2 * e, 0xFF0A1018);
        p.fill(x0 + e,   y1 - 2 * e, x1 - e,   y1 - e,     0xFF0A1018);
        p.fill(x0 + e,   y0 + e,     x0 + 2 * e, y1 - e,   0xFF0A1018);
        p.fill(x1 - 2 * e, y0 + e,   x1 - e,   y1 - e,     0xFF0A1018);
        // Faixa fina na cor da raridade em volta do mosaico.
        p.fill(x - e,    y - e,      x + tam + e, y,          corRaridade);
        p.fill(x - e,    y + tam,    x + tam + e, y + tam + e, corRaridade);
        p.fill(x - e,    y,          x,           y + tam,     corRaridade);
        p.fill(x + tam,  y,          x + tam + e, y + tam,     corRaridade);
        // Tachas centradas nas laterais e na base.
        int r = Math.max(2, tam / 14);                 // meio-tamanho da tacha (losango dourado)
        int cx = x + tam / 2, cy = y + tam / 2;
        // x0 + e/2 is the middle of the gold edge, so the stud sits centred on the stroke.
        tacha(p, x0 + e / 2f,    cy, r);               // lateral esquerda
        tacha(p, x1 - e / 2f,    cy, r);               // lateral direita
        tacha(p, cx,             y1 - e / 2f, r);      // base
        // Crista no centro do topo.
        crista(p, cx, y0 + e / 2f, r);
    }

    /** Tacha: um LOSANGO dourado centrado em (cx,cy), de meio {@code r}, com sombra e brilho. */
    private static void tacha(Pincel p, float cx, float cy, int r) {
        p.quad(cx, cy - r, cx + r, cy, cx, cy + r, cx - r, cy, OURO_SOMBRA);            // losango (sombra)
        // The gold diamond is 62% of the shadow diamond, which leaves a shadow rim around it.
        float a = r * 0.62f;
        p.quad(cx, cy - a, cx + a, cy, cx, cy + a, cx - a, cy, OURO);                   // losango dourado
        p.quad(cx - a * 0.5f, cy - a * 0.5f, cx, cy - a, cx + a * 0.1f, cy - a * 0.1f, cx - a * 0.5f, cy, OURO_LUZ); // brilho
    }

    /**
     * Crista do topo: dois chifres de sombra inclinados para fora, uma ponta dourada central e um
     * brilho sobre ela. {@code r} é o meio-tamanho da tacha.
     */
    private static void crista(Pincel p, float cx, float cy, int r) {
        // For r=4: h=7.6 and b=4.4.
        float h = r * 1.9f;            // altura da ponta central
        float b = r * 1.1f;            // meia-largura na raiz
        // Chifres laterais (sombra), esquerdo e direito.
        p.quad(cx - b * 1.6f, cy + r * 0.6f, cx - b * 1.2f, cy - h * 0.55f, cx - b * 0.35f, cy + r * 0.6f,
                cx - b * 0.35f, cy + r * 0.6f, OURO_SOMBRA);
        p.quad(cx + b * 1.6f, cy + r * 0.6f, cx + b * 1.2f, cy - h * 0.55f, cx + b * 0.35f, cy + r * 0.6f,
                cx + b * 0.35f, cy + r * 0.6f, OURO_SOMBRA);
        // Ponta central dourada.
        p.quad(cx - b, cy + r * 0.7f, cx, cy - h, cx + b, cy + r * 0.7f, cx + b, cy + r * 0.7f, OURO);
        // Brilho sobre a ponta central.
        p.quad(cx - b * 0.35f, cy + r * 0.35f, cx, cy - h * 0.72f, cx + b * 0.1f, cy + r * 0.1f,
                cx + b * 0.1f, cy + r * 0.1f, OURO_LUZ);
    }

    /**
     * Halo do convite do Domínio: clarão suave, três anéis elípticos e 4 losangos orbitando o centro
     * conforme o tempo {@code t}.
     */
    public static void halo(Pincel p, float cx, float cy, float rx, float ry, int corRaridade, float t) {
        // Clarão dourado suave.
        p.halo(cx, cy, rx * 1.5f, ry * 3.0f, OURO, 0.16f);

        // Anéis: dourado, dourado claro e na cor da raridade.
        anel(p, cx, cy,        rx, ry, rx * 0.170f, Cores.alfa(OURO, 0.95f));
        anel(p, cx, cy - ry * 0.1f, rx * 0.98f, ry * 0.92f, rx * 0.05f, Cores.alfa(OURO_LUZ, 0.9f));
        anel(p, cx, cy,        rx * 0.72f, ry * 0.68f, rx * 0.05f, Cores.alfa(corRaridade, 0.95f));

        // 4 losangos orbitando o centro.
        for (int i = 0; i < 4; i++) {
            double ang = t * 0.9 + i * Math.PI / 2.0;
            float bx = cx + (float) Math.cos(ang) * rx * 0.92f;
            float by = cy + (float) Math.sin(ang) * ry * 0.92f;
            // With the two 0.2 terms, s runs from 0.8 to 1.2 times rx*0.10 as the diamond goes
            // round its orbit.
            float s  = rx * 0.10f * (0.8f + 0.2f * (float) Math.sin(ang) + 0.2f);
            p.quad(bx, by - s, bx + s, by, bx, by + s, bx - s, by, OURO_LUZ);
        }
    }

    /** Anel (coroa) elíptico: faixa entre a elipse externa (rx,ry) e a interna contraída em {@code esp}, na cor dada. */
    private static void anel(Pincel p, float cx, float cy, float rx, float ry, float esp, int cor) {
        final int seg = 40;
        for (int i = 0; i < seg; i++) {
            double a1 = i * Math.PI * 2.0 / seg;
            double a2 = (i + 1) * Math.PI * 2.0 / seg;
            float ca1 = (float) Math.cos(a1), sa1 = (float) Math.sin(a1);
            float ca2 = (float) Math.cos(a2), sa2 = (float) Math.sin(a2);
            // Shrinking ry by esp*k keeps the inner ellipse at the same ratio. For rx=100, ry=50,
            // esp=17: inner radii 83 and 41.5.
            float k = ry / rx; // mantém a razão da elipse
            p.quad(cx + ca1 * (rx - esp), cy + sa1 * (ry - esp * k),
                    cx + ca1 * rx,         cy + sa1 * ry,
                    cx + ca2 * rx,         cy + sa2 * ry,
                    cx + ca2 * (rx - esp), cy + sa2 * (ry - esp * k), cor);
        }
    }
}
