package com.dragonminez.champions.sintonia.apresentacao;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/** Pintura de tela cheia: barras de moldura, aberturas, clarão e título com sublinhado. */
public final class TelaPintor {

    private TelaPintor() {
    }

    /** Altura das barras da moldura (letterbox cinematográfico). */
    public static int alturaBarra(int altH) {
        // Bar height is 10.5% of screen height, rounded. For example, 720 px gives round(75.6) =
        // 76.
        return Math.round(altH * 0.105f);
    }

    public static void barras(Pincel pincel, int altW, int altH, float alvo) {
        // Near-zero targets draw nothing, so a fading bar never leaves a one-pixel line.
        if (alvo <= 0.004f) return;
        // Bars scale with alvo. For example, altH 720 and alvo 0.5 give round(76 × 0.5) = 38 px.
        int barra = Math.round(alturaBarra(altH) * alvo);
        if (barra <= 0) return;
        pincel.fill(0, 0, altW, barra, 0xFF000000);
        pincel.fill(0, altH - barra, altW, altH, 0xFF000000);
    }

    /** Abertura vertical: faixas escuras em cima e embaixo que se afastam do centro conforme {@code alvo}. */
    public static void olhos(Pincel pincel, int altW, int altH, float alvo, long agora, boolean reduzido) {
        if (alvo <= 0.004f) return;
        // Breathing amplitude is ±0.012 with a period of about 3.9 s (2π / 0.0016 ms). The reduced
        // mode turns it off.
        float respira = reduzido ? 0f : 0.012f * (float) Math.sin(agora * 0.0016);
        // Each strip is capped at half the height, so top and bottom can meet in the middle but
        // never overlap.
        float meia = altH * 0.5f * Math.min(1.0f, alvo * 0.92f + respira * alvo);
        int altura = Math.round(meia);
        // Feather depth is 11% of the height, never under 6 px.
        int plano = Math.max(6, Math.round(altH * 0.11f));
        int ink = 0xFF04060A;
        // faixas opacas com borda em gradiente da própria cor
        pincel.fill(0, 0, altW, Math.max(0, altura - plano), ink);
        // The feather runs from opaque at the strip edge to transparent toward the opening.
        pincel.gradV(0, Math.max(0, altura - plano), altW, altura, ink, SintoniaCores.alfa(ink, 0f));
        pincel.fill(0, Math.min(altH, altH - altura + plano), altW, altH, ink);
        pincel.gradV(0, altH - altura, altW, Math.min(altH, altH - altura + plano), SintoniaCores.alfa(ink, 0f), ink);
        // escurecimento lateral nas bordas esquerda/direita da abertura
        int recuo = Math.round(altW * 0.30f * alvo);
        // Side darkening reaches 30% of the width and covers the opening plus both feathers
        // vertically.
        pincel.gradH(0, altura - plano, recuo, altH - altura + plano,
                SintoniaCores.alfa(ink, 0.88f * alvo), SintoniaCores.alfa(ink, 0f));
        pincel.gradH(altW - recuo, altura - plano, altW, altH - altura + plano,
                SintoniaCores.alfa(ink, 0f), SintoniaCores.alfa(ink, 0.88f * alvo));
        // véu fino da mesma cor no interior
        pincel.fill(0, altura, altW, altH - altura, SintoniaCores.alfa(ink, 0.16f * alvo));
    }

    /** Clarão a partir das bordas da tela, ou luz na tela inteira quando {@code centro}. */
    public static void clarao(Pincel pincel, int altW, int altH, float forca, int cor, boolean centro) {
        // Strength is capped at 0.55, whatever the caller passes.
        float f = Math.min(0.55f, forca);
        if (f <= 0.004f) return;
        if (centro) {
            pincel.luz(0, 0, altW, altH, SintoniaCores.alfa(cor, f));
            return;
        }
        // Edge glow depth is 16% of the width on the sides and 20% of the height on top and
        // bottom.
        int wX = Math.round(altW * 0.16f);
        int wY = Math.round(altH * 0.20f);
        // Edges run 1.5× brighter, capped at 0.7. For example, f 0.4 gives 0.6.
        int fr = SintoniaCores.alfa(cor, Math.min(0.7f, f * 1.5f));
        int trA = SintoniaCores.alfa(cor, 0f);
        pincel.gradH(0, 0, wX, altH, fr, trA);
        pincel.gradH(altW - wX, 0, altW, altH, trA, fr);
        pincel.gradV(0, 0, altW, wY, fr, trA);
        pincel.gradV(0, altH - wY, altW, altH, trA, fr);
    }

    /** Título centralizado com sublinhado animado e halo de cor. */
    public static void sinal(Pincel pincel, int altW, int altH, String titulo, float alvo, float elapsedS, int silkKami) {
        if (alvo <= 0.01f || titulo == null || titulo.isEmpty()) return;
        float esc = 2.0f;
        int w = pincel.larguraTitulo(titulo, esc);
        float tx = (altW - w) / 2.0f;
        float ty = altH * 0.34f;
        // The underline opens fully over the first 0.12 s.
        float entra = SintoniaCores.sai(elapsedS / 0.12f); // o riscado se abre do meio pra fora
        // Half the underline length reaches 26 px past each end of the title.
        int meio = Math.round((w / 2.0f + 26f) * entra);
        // Everything drawn inside this block goes through comAlfa with alvo.
        pincel.comAlfa(alvo, () -> {
            // Two 1 px gradients meet at the centre at 0.9 alpha and fade outward.
            pincel.gradH(altW / 2 - meio, Math.round(ty) + 21, altW / 2, Math.round(ty) + 22,
                    SintoniaCores.alfa(silkKami, 0f), SintoniaCores.alfa(silkKami, 0.9f));
            pincel.gradH(altW / 2, Math.round(ty) + 21, altW / 2 + meio, Math.round(ty) + 22,
                    SintoniaCores.alfa(silkKami, 0.9f), SintoniaCores.alfa(silkKami, 0f));
            pincel.halo(altW / 2.0f, ty + 9f, w * 0.9f, 26f, silkKami, 0.3f);
            pincel.titulo(titulo, tx, ty, esc, 0xFFFFFFFF, 1.0f, silkKami);
        });
    }
}
