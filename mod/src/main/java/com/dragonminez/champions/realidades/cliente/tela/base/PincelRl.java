package com.dragonminez.champions.realidades.cliente.tela.base;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * {@link Pincel} com imagens recortadas e deformadas, fotos que cobrem uma área e consulta
 * de tamanho de textura.
 */
public interface PincelRl extends Pincel {

    /**
     * Imagem mapeada num quadrilátero A-B-C-D, com UV por vértice. O quad pode vir em
     * qualquer sentido de giro.
     */
    void imagemQuad(String textura, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, float au, float av, float bu, float bv, float cu, float cv, float du, float dv, int tinta);

    /** Quadrilátero com uma cor em cada vértice (A, B, C, D). */
    void quadCor(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int corA, int corB, int corC, int corD);

    /** Imagem inteira no retângulo, com pixels nítidos. */
    void imagemPixel(String textura, float x, float y, float larguraNova, float alturaNova, int tinta);

    boolean existe(String textura);

    /** Largura e altura da imagem; {0,0} quando não existe. */
    int[] tamanho(String textura);

    /** Quantas unidades de tela vale um pixel real nesta superfície. */
    float px();

    /** Jogador pediu menos animação: desenhe estático. */
    boolean reduzido();

    // ===================== Imagem e foto sobre a base =====================

    /** Recorte por frações [u0,v0]→[u1,v1]. */
    default void imagemRecorte(String textura, float x, float y, float larguraNova, float alturaNova, float u0, float v0, float u1, float v1, int tinta) {
        // A to D runs top-left, top-right, bottom-right, bottom-left. With positive sizes its
        // signed area is +2·w·h, so PincelRlGui sends these vertices in reverse.
        imagemQuad(textura, x, y, x + larguraNova, y, x + larguraNova, y + alturaNova, x, y + alturaNova,
                u0, v0, u1, v0, u1, v1, u0, v1, tinta);
    }

    /**
     * Foto: escala para cobrir a área inteira; o foco [0..1] escolhe o que aparece ao cortar e
     * zoom acima de 1 aproxima.
     */
    default void foto(String textura, float x, float y, float largura, float altura, float focoX, float focoY, float zoom, int tinta) {
        int[] t = tamanho(textura);
        // Stops on a missing texture or an empty area. cobrirLado divides by the target height and
        // by the texture height, so neither may be zero.
        if (t[0] <= 0 || t[1] <= 0 || largura <= 0 || altura <= 0) return;
        float cortW = PincelRl.cobrirLado(t[0], t[1], largura, altura, zoom, true);
        float cortH = PincelRl.cobrirLado(t[0], t[1], largura, altura, zoom, false);
        float u0 = PincelRl.cobrirInicio(cortW, focoX);
        float v0 = PincelRl.cobrirInicio(cortH, focoY);
        imagemRecorte(textura, x, y, largura, altura, u0, v0, u0 + cortW, v0 + cortH, tinta);
    }

    /**
     * Como {@link #foto}, mas num losango de centro (cx, cy), com meia largura {@code raio} e
     * meia altura {@code angulo}.
     */
    default void fotoLosango(String textura, float cx, float cy, float raio, float angulo, float focoX, float focoY, float zoom, int tinta) {
        int[] t = tamanho(textura);
        if (t[0] <= 0 || t[1] <= 0 || raio <= 0 || angulo <= 0) return;
        // raio and angulo are half sizes, so the crop covers the diamond's bounding box. The
        // corners outside the diamond are never drawn.
        float largura = raio * 2, altura = angulo * 2;
        float cortW = PincelRl.cobrirLado(t[0], t[1], largura, altura, zoom, true);
        float cortH = PincelRl.cobrirLado(t[0], t[1], largura, altura, zoom, false);
        float u0 = PincelRl.cobrirInicio(cortW, focoX);
        float v0 = PincelRl.cobrirInicio(cortH, focoY);
        float u1 = u0 + cortW, v1 = v0 + cortH;
        float umeio = (u0 + u1) / 2f, vmeio = (v0 + v1) / 2f;
        // Topo, direita, baixo, esquerda; cada vértice pega o meio da borda correspondente do recorte.
        imagemQuad(textura, cx + 0, cy - angulo, cx + raio, cy + 0, cx + 0, cy + angulo, cx - raio, cy + 0,
                umeio, v0, u1, vmeio, umeio, v1, u0, vmeio, tinta);
    }

    /**
     * Calcula o recorte (u0,v0,u1,v1) em frações da textura que cobre o alvo, centrado no foco.
     * zoom acima de 1 aproxima (corta mais).
     */
    static float[] cobrir(int nw, int nh, float larguraAlvo, float alturaAlvo, float focoX, float focoY, float zoom) {
        float w = cobrirLado(nw, nh, larguraAlvo, alturaAlvo, zoom, true);
        float h = cobrirLado(nw, nh, larguraAlvo, alturaAlvo, zoom, false);
        float u0 = cobrirInicio(w, focoX);
        float v0 = cobrirInicio(h, focoY);
        return new float[]{u0, v0, u0 + w, v0 + h};
    }

    /** Um lado do recorte de {@link #cobrir}, em frações da textura. */
    static float cobrirLado(int nw, int nh, float larguraAlvo, float alturaAlvo, float zoom, boolean horizontal) {
        float rAlvo = larguraAlvo / alturaAlvo, rImg = (float) nw / nh;
        float cw = 1, ch = 1;
        // Only the side that overflows is cut. Example: a 200x100 image in a 100x100 target gives
        // cw = 0.5 and ch = 1, and zoom 2 halves them to 0.25 and 0.5. Zoom below 1 counts as 1,
        // so both results stay in (0, 1].
        if (rImg > rAlvo) cw = rAlvo / rImg; else ch = rImg / rAlvo;
        float z = Math.max(1f, zoom);
        return horizontal ? cw / z : ch / z;
    }

    /** Início do recorte, preso às bordas quando o foco passaria delas. */
    static float cobrirInicio(float lado, float foco) {
        // Keeps the start in [0, 1 - lado]. Example: lado 0.5 and focus 0.9 give 0.65, which is
        // held at 0.5 so the crop ends exactly at 1.
        return Math.max(0f, Math.min(1f - lado, foco - lado / 2f));
    }

}
