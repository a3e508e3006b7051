package com.dragonminez.champions.sagamotor.cliente;

import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;

/** O desenho da pressão na tarja do chefe: a linha fina com rótulo e o brilho no próximo losango. */
final class PressaoPintor {

    /** Cores da linha: vazia, cheia e aberta. */
    static final int TRILHO = 0xFF1C222C;
    static final int CHEIA = 0xFFE8A33C;
    static final int ABERTA = 0xFFFFE27A;
    static final int TEXTO = 0xFFB8AE9C;

    private PressaoPintor() {}

    /**
     * A linha da pressão em (x, y), largura w: o rótulo à esquerda e a barra no resto. Com a guarda
     * aberta a barra pulsa e o texto de aberta troca o rótulo.
     */
    static void desenhar(PincelGui pg, int x, int y, int w, PressaoVisual p, long agora,
                         String rotulo, String aberta) {
        boolean abriu = p.aberta();
        String texto = abriu ? aberta : rotulo;
        int larguraTexto = pg.largura(texto);
        float pulso = abriu ? 0.5f + 0.5f * (float) Math.sin(agora / 90.0) : 0f;
        pg.texto(texto, x, y, abriu ? mistura(TEXTO, ABERTA, 0.5f + 0.5f * pulso) : TEXTO, false, 0);
        int bx = x + larguraTexto + 6;
        int bw = Math.max(8, w - larguraTexto - 6);
        int by = y + 3;
        pg.fill(bx, by, bx + bw, by + 3, TRILHO);
        int cheio = Math.round(bw * p.mostrada());
        if (cheio > 0) {
            int cor = abriu ? mistura(CHEIA, ABERTA, pulso) : CHEIA;
            pg.fill(bx, by, bx + cheio, by + 3, cor);
            float brilho = Math.max(p.brilhoSubida(agora), abriu ? 0.35f * pulso : 0f);
            if (brilho > 0.01f) pg.luz(bx, by - 1, bx + cheio, by + 4, alfa(ABERTA, 0.45f * brilho));
        }
    }

    /** O halo sobre o losango (centro cx, cy) que a pressão vai acender, mais forte quanto mais perto do limiar. */
    static void brilhoLosango(PincelGui pg, int cx, int cy, PressaoVisual p, long agora) {
        float forca = p.mostrada();
        if (forca <= 0.02f) return;
        float pulso = 0.75f + 0.25f * (float) Math.sin(agora / 140.0);
        pg.halo(cx + 0.5f, cy + 0.5f, 10f, 10f, CHEIA, 0.6f * forca * pulso + 0.4f * p.brilhoSubida(agora));
    }

    private static int alfa(int argb, float a) {
        int al = Math.round(Math.max(0f, Math.min(1f, a)) * ((argb >>> 24) & 0xFF));
        return (al << 24) | (argb & 0xFFFFFF);
    }

    private static int mistura(int a, int b, float k) {
        float q = Math.max(0f, Math.min(1f, k));
        int r = 0;
        for (int s = 0; s <= 24; s += 8) {
            int ca = (a >>> s) & 0xFF, cb = (b >>> s) & 0xFF;
            r |= Math.round(ca + (cb - ca) * q) << s;
        }
        return r;
    }
}
