/*
 * Draws one small vector icon for each named staff whim. A switch on the name picks a branch that
 * builds the icon from Kit triangles, segments, discs, ellipses and arcs, plus private helpers for
 * a plate, a fork, a knife and a snowflake. Every coordinate is cx or cy plus a multiple of u, so
 * the icon scales with tamanho and stays centred. Shapes are painted in call order, so later calls
 * cover earlier ones, and the order inside each branch decides what ends up on top.
 */
package com.dragonminez.champions.sintonia.cliente.cajado;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Ícones vetoriais dos caprichos do cajado, desenhados com as primitivas do
 * {@link Kit} e os tons de {@link SintoniaCores}.
 */
public final class CaprichoIcone {

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private CaprichoIcone() {}

    /** Lilás âncora. */
    public static final int LILAS = 0xFFC79BFF;

    /**
     * Desenha o ícone do capricho {@code nome} centrado em ({@code cx},
     * {@code cy}), na escala de {@code tamanho} (unidade = tamanho / 10).
     * {@code cor} é a cor base do ícone; nomes desconhecidos caem no ícone padrão.
     */
    public static void desenhar(Pincel pincel, String nome, float cx, float cy, float tamanho, int cor) {
        // Offsets below are in tenths of tamanho and reach about 9.6 u from the centre, so an icon
        // spans nearly twice tamanho across; with tamanho 20, u is 2 and 7.6F * u lands 15.2 from
        // the centre.
        float u = tamanho / 10.0F;
        // claro and mistura are derived once from the caller's cor and shared by the branches that
        // use them; branches that paint only fixed tones ignore them.
        int claro = SintoniaCores.clarear(cor, 0.45F);
        int mistura = SintoniaCores.mix(cor, 0xFF0A0714, 0.55F);
        // This is the same value prato paints as its rim, so outlines and plate rims match.
        int escuro = 0xFF120B1D;
        // Switching on a null String throws NullPointerException, so nome must not be null; any
        // name without a case falls to default.
        switch (nome) {
            // Pizza fria: fatia com borda, três rodelas e um floco de neve.
            case "pizza_fria" -> {
                Kit.tri(pincel, cx - 7.6F * u, cy - 5.6F * u, cx + 6.2F * u, cy - 5.6F * u,
                        cx - 1.2F * u, cy + 8.6F * u, 0xFFEFC25A);
                // This shares the apex and left corner of the slice but stops its top edge at -1.6
                // u, so a second tone covers only the left part as shading.
                Kit.tri(pincel, cx - 7.6F * u, cy - 5.6F * u, cx - 1.6F * u, cy - 5.6F * u,
                        cx - 1.2F * u, cy + 8.6F * u, 0xFFDDA94A);
                // The crust is a thick segment lying 0.6 u above the slice's top edge.
                Kit.seg(pincel, cx - 7.4F * u, cy - 6.2F * u, cx + 6.0F * u, cy - 6.2F * u, 3.0F * u, 0xFFB9783A);
                Kit.disco(pincel, cx - 2.9F * u, cy - 2.2F * u, 1.7F * u, 0xFFC4483C);
                Kit.disco(pincel, cx + 1.6F * u, cy - 1.4F * u, 1.5F * u, 0xFFC4483C);
                Kit.disco(pincel, cx - 1.0F * u, cy + 3.0F * u, 1.4F * u, 0xFFC4483C);
                // The snowflake is drawn twice: first larger and thicker (radius 4.6 u, width 1.9
                // u), then smaller and thinner on top, so the first pass shows as an outline
                // around the second.
                floco(pincel, cx + 5.6F * u, cy + 4.6F * u, 4.6F * u, 0xFF0B1A26, 1.9F * u);
                floco(pincel, cx + 5.6F * u, cy + 4.6F * u, 4.2F * u, 0xFFBFEBFF, 1.0F * u);
            }
            // Gato faminto: orelhas, cabeça, boca aberta e presas.
            case "gato_faminto" -> {
                Kit.tri(pincel, cx - 7.4F * u, cy - 9.4F * u, cx - 1.6F * u, cy - 4.4F * u, cx - 6.2F * u, cy - 0.4F * u, cor);
                // This mirrors the left ear across cx, with its last two vertices swapped so that
                // the vertices are listed in the same rotational direction.
                Kit.tri(pincel, cx + 7.4F * u, cy - 9.4F * u, cx + 6.2F * u, cy - 0.4F * u, cx + 1.6F * u, cy - 4.4F * u, cor);
                Kit.elipse(pincel, cx, cy + 0.6F * u, 6.8F * u, 7.4F * u, cor);
                Kit.tri(pincel, cx - 4.9F * u, cy - 2.4F * u, cx - 1.2F * u, cy - 0.6F * u, cx - 3.8F * u, cy + 0.4F * u, 0xFFFFE08A);
                Kit.tri(pincel, cx + 4.9F * u, cy - 2.4F * u, cx + 3.8F * u, cy + 0.4F * u, cx + 1.2F * u, cy - 0.6F * u, 0xFFFFE08A);
                // The mouth is painted over the head, and the fangs that follow are painted over
                // the mouth.
                Kit.elipse(pincel, cx, cy + 4.1F * u, 3.3F * u, 2.9F * u, escuro);
                Kit.tri(pincel, cx - 2.4F * u, cy + 2.0F * u, cx - 0.9F * u, cy + 1.6F * u, cx - 1.6F * u, cy + 4.0F * u, 0xFFFFFFFF);
                Kit.tri(pincel, cx + 2.4F * u, cy + 2.0F * u, cx + 1.6F * u, cy + 4.0F * u, cx + 0.9F * u, cy + 1.6F * u, 0xFFFFFFFF);
            }
            // Sem talheres: garfo e faca cortados por um risco.
            case "sem_talheres" -> {
                garfo(pincel, cx - 3.4F * u, cy, u, claro);
                faca(pincel, cx + 3.6F * u, cy, u, claro);
                // The strike is drawn 3.4 u wide and then redrawn 1.7 u wide on top, which leaves
                // a 0.85 u dark border on each side.
                Kit.seg(pincel, cx - 7.6F * u, cy + 7.4F * u, cx + 7.6F * u, cy - 7.4F * u, 3.4F * u, escuro);
                Kit.seg(pincel, cx - 7.6F * u, cy + 7.4F * u, cx + 7.6F * u, cy - 7.4F * u, 1.7F * u, 0xFFFF7A6C);
            }
            // Prato único: um prato com o número 1.
            case "prato_unico" -> {
                prato(pincel, cx, cy, 8.4F * u, claro, mistura);
                // This short diagonal ends at the top of the following vertical stem, so together
                // they form the numeral 1.
                Kit.seg(pincel, cx - 1.2F * u, cy - 2.2F * u, cx + 0.5F * u, cy - 3.6F * u, 1.3F * u, escuro);
                Kit.seg(pincel, cx + 0.5F * u, cy - 3.6F * u, cx + 0.5F * u, cy + 3.6F * u, 1.7F * u, escuro);
            }
            // Bills de olho: olho de pupila em fenda sob a sobrancelha.
            case "bills_de_olho" -> {
                // Two triangles sharing the horizontal axis make an eye shape with upper and lower
                // halves in slightly different tones, and the ellipse after them fills the middle.
                Kit.tri(pincel, cx - 9.4F * u, cy, cx, cy - 6.2F * u, cx + 9.4F * u, cy, 0xFFFFF3C8);
                Kit.tri(pincel, cx - 9.4F * u, cy, cx + 9.4F * u, cy, cx, cy + 6.2F * u, 0xFFFFE9A8);
                Kit.elipse(pincel, cx, cy, 5.6F * u, 5.2F * u, 0xFFFFE9A8);
                Kit.disco(pincel, cx, cy, 4.6F * u, 0xFFE2B13A);
                // An ellipse 1.5 u wide and 4.4 u tall gives the slit pupil.
                Kit.elipse(pincel, cx, cy, 1.5F * u, 4.4F * u, escuro);
                Kit.disco(pincel, cx - 1.7F * u, cy - 1.9F * u, 1.1F * u, 0xFFFFFFFF);
                // The two brow segments meet at cy - 6.6 u, which is 0.4 u above the eye's top
                // vertex at -6.2 u.
                Kit.seg(pincel, cx - 9.6F * u, cy - 0.2F * u, cx, cy - 6.6F * u, 1.4F * u, cor);
                Kit.seg(pincel, cx, cy - 6.6F * u, cx + 9.6F * u, cy - 0.2F * u, 1.4F * u, cor);
            }
            // Cardápio curto: papel de borda recortada, linhas de texto e um relógio.
            case "cardapio_curto" -> {
                pincel.quad(cx - 6.0F * u, cy - 8.6F * u, cx + 6.0F * u, cy - 8.6F * u,
                        cx + 6.0F * u, cy + 1.6F * u, cx - 6.0F * u, cy + 1.6F * u, 0xFFF1E7D2);
                // Four teeth each 3 u wide cover the paper's full 12 u width (k=0 spans -6 to -3
                // and k=3 spans 3 to 6). Their tips alternate between depths of 4.8 u and 3.2 u,
                // and they start 0.2 u above the paper's bottom edge so the two overlap without a
                // gap.
                for (int k = 0; k < 4; k++) {
                    Kit.tri(pincel, cx + (-6.0F + k * 3.0F) * u, cy + 1.4F * u,
                            cx + (-3.0F + k * 3.0F) * u, cy + 1.4F * u,
                            cx + (-4.5F + k * 3.0F) * u, cy + (k % 2 == 0 ? 4.8F : 3.2F) * u,
                            0xFFF1E7D2);
                }
                // The first segment is a thicker title line in cor; the two thinner lines below it
                // stand for text, and the second one is shorter.
                Kit.seg(pincel, cx - 3.2F * u, cy - 5.8F * u, cx + 3.2F * u, cy - 5.8F * u, 1.5F * u, cor);
                Kit.seg(pincel, cx - 4.0F * u, cy - 2.6F * u, cx + 4.0F * u, cy - 2.6F * u, 0.9F * u, 0xFF8D8722);
                Kit.seg(pincel, cx - 4.0F * u, cy - 0.2F * u, cx + 2.4F * u, cy - 0.2F * u, 0.9F * u, 0xFF8D8722);
                // The clock sits at the lower right and overlaps the paper's jagged edge.
                Kit.relogioIcone(pincel, cx + 4.8F * u, cy + 5.2F * u, 4.2F * u, 0xFFFFD27A);
            }
            // Mesa posta: prato flanqueado por garfo e faca.
            case "mesa_posta" -> {
                prato(pincel, cx, cy, 5.2F * u, claro, mistura);
                // The fork and the knife receive u * 0.9 as their scale, so they are 10% smaller
                // than in sem_talheres.
                garfo(pincel, cx - 8.0F * u, cy, u * 0.9F, claro);
                faca(pincel, cx + 8.0F * u, cy, u * 0.9F, claro);
            }
            // Mão pesada: punho de quatro nós com riscos de impacto embaixo.
            case "mao_pesada" -> {
                // The four knuckles sit at x = -4.5, -1.5, 1.5 and 4.5 u. Their 3 u spacing is
                // less than the 4.2 u diameter, so neighbouring knuckles overlap.
                for (int k = 0; k < 4; k++) {
                    Kit.disco(pincel, cx + (-4.5F + k * 3.0F) * u, cy - 2.4F * u, 2.1F * u, claro);
                }
                // The palm is drawn after the knuckles and starts at -1.6 u, so it covers their
                // lower parts; the knuckles reach down to -0.3 u. The trapezoid narrows from 12.8
                // u wide at the top to 10.4 u at the bottom.
                pincel.quad(cx - 6.4F * u, cy - 1.6F * u, cx + 6.4F * u, cy - 1.6F * u,
                        cx + 5.2F * u, cy + 5.2F * u, cx - 5.2F * u, cy + 5.2F * u, cor);
                Kit.seg(pincel, cx - 6.0F * u, cy + 1.2F * u, cx + 1.2F * u, cy + 2.0F * u, 2.6F * u, claro);
                // The end x of each line is k * 7.0 u against a start of k * 5.4 u, so the outer
                // two lines fan outward and the k = 0 line stays vertical.
                for (int k = -1; k <= 1; k++) {
                    Kit.seg(pincel, cx + k * 5.4F * u, cy + 7.0F * u, cx + k * 7.0F * u, cy + 9.4F * u, 1.2F * u, 0xFFFFD27A);
                }
                Kit.seg(pincel, cx - 4.0F * u, cy + 7.6F * u, cx + 4.0F * u, cy + 7.6F * u, 1.2F * u, 0xFFFFD27A);
            }
            // Dois pratos: dois pratos sobrepostos envoltos por dois arcos.
            case "dois_pratos" -> {
                // The back plate blends claro toward mistura so that it reads dimmer than the
                // front plate. It is painted first so the front plate overlaps it.
                prato(pincel, cx - 3.4F * u, cy - 1.8F * u, 5.8F * u, SintoniaCores.mix(claro, mistura, 0.35F), mistura);
                prato(pincel, cx + 3.2F * u, cy + 1.6F * u, 6.2F * u, claro, mistura);
                Kit.arco(pincel, cx, cy, 9.2F * u, 1.2F * u, -0.40F, 0.9F, 0xFF7FD4FF);
                // This range is the previous one shifted by about π (2.74 ≈ -0.40 + 3.14), so the
                // two arcs sit on opposite sides of the plates.
                Kit.arco(pincel, cx, cy, 9.2F * u, 1.2F * u, 2.74F, 4.04F, 0xFF7FD4FF);
            }
            // Padrão: cúpula sobre uma bandeja.
            default -> {
                Kit.elipse(pincel, cx, cy + 5.4F * u, 8.6F * u, 2.2F * u, mistura);
                // The arc covers half a turn, from π to 2π.
                Kit.arco(pincel, cx, cy + 4.6F * u, 6.6F * u, 1.4F * u, (float) Math.PI, (float) (Math.PI * 2), claro);
                // The dome is cor at 0.8 alpha, and its knob below sits 0.6 u above the triangle's
                // apex.
                Kit.tri(pincel, cx - 6.4F * u, cy + 4.6F * u, cx, cy - 3.6F * u, cx + 6.4F * u, cy + 4.6F * u,
                        SintoniaCores.alfa(cor, 0.8F));
                Kit.disco(pincel, cx, cy - 4.2F * u, 1.6F * u, claro);
            }
        }
    }

    /** Prato: borda escura, face clara, friso e reflexo. */
    private static void prato(Pincel pincel, float cx, float cy, float raio, int claro, int mistura) {
        // The face is drawn at 0.93 of the radius over a dark disc, which leaves a rim of 7%; with
        // raio 8.4 u the rim is about 0.59 u wide.
        Kit.disco(pincel, cx, cy, raio, 0xFF120B1D);
        Kit.disco(pincel, cx, cy, raio * 0.93F, claro);
        // The ring width is clamped to at least 0.8: with raio 5.2 and u 1, 0.11 * 5.2 = 0.572
        // becomes 0.8.
        Kit.anel(pincel, cx, cy, raio * 0.62F, Math.max(0.8F, raio * 0.11F), mistura);
        Kit.disco(pincel, cx - raio * 0.35F, cy - raio * 0.42F, raio * 0.13F, 0xE0FFFFFF);
    }

    /** Garfo: cabo, três dentes e travessa. */
    private static void garfo(Pincel pincel, float cx, float cy, float u, int cor) {
        // The handle runs from -1 u to 8 u, and the crossbar below joins it to the bottoms of the
        // tines.
        Kit.seg(pincel, cx, cy - 1.0F * u, cx, cy + 8.0F * u, 1.8F * u, cor);
        // The three tines sit at x = -1.9, 0 and 1.9 u and run from -8 u to -2.8 u.
        for (int k = -1; k <= 1; k++) {
            Kit.seg(pincel, cx + k * 1.9F * u, cy - 8.0F * u, cx + k * 1.9F * u, cy - 2.8F * u, 1.1F * u, cor);
        }
        Kit.seg(pincel, cx - 1.9F * u, cy - 2.4F * u, cx + 1.9F * u, cy - 2.4F * u, 1.7F * u, cor);
    }

    /** Faca: cabo e lâmina de dois triângulos. */
    private static void faca(Pincel pincel, float cx, float cy, float u, int cor) {
        Kit.seg(pincel, cx, cy + 1.0F * u, cx, cy + 8.0F * u, 1.9F * u, cor);
        // The two triangles share the edge from (2.2, -4.0) to (-1.2, 1.4), forming one blade with
        // a straight spine at x = -1.2 u and a point at the top.
        Kit.tri(pincel, cx - 1.2F * u, cy - 8.2F * u, cx + 2.2F * u, cy - 4.0F * u, cx - 1.2F * u, cy + 1.4F * u, cor);
        Kit.tri(pincel, cx + 2.2F * u, cy - 4.0F * u, cx + 1.6F * u, cy + 1.4F * u, cx - 1.2F * u, cy + 1.4F * u, cor);
    }

    /** Floco de neve de três eixos cruzados. */
    private static void floco(Pincel pincel, float cx, float cy, float raio, int cor, float espessura) {
        // The three diameters are 60° apart and each one passes through the centre, so they give
        // six spokes. For k=1 the angle is π/3, dx = 0.5 raio and dy ≈ 0.866 raio.
        for (int k = 0; k < 3; k++) {
            float angulo = (float) (Math.PI * k / 3.0D);
            float dx = (float) Math.cos(angulo) * raio;
            float dy = (float) Math.sin(angulo) * raio;
            Kit.seg(pincel, cx - dx, cy - dy, cx + dx, cy + dy, espessura, cor);
        }
    }
}
