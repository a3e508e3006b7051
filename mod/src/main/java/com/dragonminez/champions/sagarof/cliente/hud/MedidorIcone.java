/*
 * Draws the meter's round icon: a dark outer disc, an inner disc tinted toward the meter colour
 * and a ring, then a small figure chosen by the id string, with a diamond for unmatched ids.
 * Figure coordinates are written for radius 10 and scaled by e, so a figure fits any radius.
 * Animated figures read quadro.agora and hold a fixed pose or alpha when quadro.reduzido is set.
 * MedidorHud draws it at (13, 10) with radius 10.5.
 */
package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Ícone redondo do medidor: disco com anel na cor do medidor e um desenho escolhido pelo id.
 */
final class MedidorIcone {

    private MedidorIcone() {}

    static void desenhar(Quadro quadro, String id, float cx, float cy, float raio, int cor) {
        Pincel p = quadro.p;
        // interior doubles as the cut-out colour: figures paint it over lighter shapes to carve
        // holes.
        int interior = SintoniaCores.mix(0xFF0D1822, cor, 0.16F);
        int brilho = SintoniaCores.clarear(cor, 0.35F);
        Kit.disco(p, cx, cy, raio + 2.0F, 0xFF05090E);
        Kit.disco(p, cx, cy, raio, interior);
        Kit.anel(p, cx, cy, raio - 0.4F, 1.2F, SintoniaCores.alfa(cor, 0.90F));
        // Scale against the radius-10 design, e.g. radius 10.5 gives 1.05.
        float e = raio / 10.0F;

        switch (id) {
            case "noite_vegeta":
                // Lua crescente e três pontos piscando em sequência
                Kit.disco(p, cx - 1.6F * e, cy - 2.2F * e, 4.0F * e, brilho);
                // An interior-coloured disc over part of the lit one leaves a crescent.
                Kit.disco(p, cx + 0.5F * e, cy - 3.2F * e, 3.5F * e, interior);
                for (int i = 0; i < 3; i++) {
                    // Each dot's alpha is 0.35 + 0.65·max(0, sin(t·0.004 − 1.1·i)). The phase
                    // offset makes the dots light one after another, and the clamp holds each at
                    // 0.35 for half its cycle. Reduced mode fixes the alpha at 0.8.
                    Kit.elipse(p, cx + (-3.8F + i * 3.7F) * e, cy + (5.2F - i * 1.6F) * e, 1.6F * e, 1.0F * e,
                            SintoniaCores.alfa(cor, quadro.reduzido ? 0.8F
                                    : 0.35F + 0.65F * Math.max(0.0F, (float) Math.sin(quadro.agora * 0.004 - i * 1.1))));
                }
                break;

            case "espirro":
                // Disco com traços em zigue-zague e dois respingos à direita
                Kit.disco(p, cx - 0.6F * e, cy, 5.6F * e, brilho);
                float[] fio = {-1.2F, -6.4F, 0.6F, -2.4F, -2.0F, 0.6F, 0.8F, 3.0F, -1.0F, 6.4F};
                // fio holds x,y pairs, and each step joins one point to the next. Five points give
                // four segments, and the i + 3 bound stops at the last pair.
                for (int i = 0; i + 3 < fio.length; i += 2)
                    Kit.seg(p, cx + fio[i] * e, cy + fio[i + 1] * e, cx + fio[i + 2] * e, cy + fio[i + 3] * e,
                            1.6F * e, interior);
                Kit.tri(p, cx + 4.4F * e, cy - 5.6F * e, cx + 7.2F * e, cy - 4.8F * e, cx + 5.6F * e, cy - 3.0F * e, brilho);
                Kit.tri(p, cx + 5.6F * e, cy + 2.4F * e, cx + 7.4F * e, cy + 4.2F * e, cx + 5.0F * e, cy + 4.8F * e,
                        SintoniaCores.alfa(brilho, 0.8F));
                break;

            case "sem_paciencia":
                // Três luzes ligadas em triângulo
                float[] px = new float[3];
                float[] py = new float[3];
                for (int i = 0; i < 3; i++) {
                    // Three points 120° apart on radius 5e, starting at −π/2, with the triangle
                    // shifted 0.8e along y.
                    double ang = -Math.PI / 2 + i * 2.0 * Math.PI / 3.0;
                    px[i] = cx + (float) Math.cos(ang) * 5.0F * e;
                    py[i] = cy + 0.8F * e + (float) Math.sin(ang) * 5.0F * e;
                }
                for (int i = 0; i < 3; i++)
                    Kit.seg(p, px[i], py[i], px[(i + 1) % 3], py[(i + 1) % 3], 1.0F * e, SintoniaCores.alfa(cor, 0.55F));
                for (int i = 0; i < 3; i++) {
                    int luz = i == 0 ? brilho : i == 1 ? cor : SintoniaCores.mix(cor, 0xFFFFFFFF, 0.65F);
                    Kit.disco(p, px[i], py[i], 2.5F * e, luz);
                }
                Kit.brilho(p, cx, cy + 0.8F * e, 2.6F * e, 0xFFFFFFFF);
                break;

            case "cabecada":
                // Dois triângulos que se aproximam e se afastam, com brilho no centro
                float abre = quadro.reduzido ? 0.0F : 0.8F * e * (float) Math.sin(quadro.agora * 0.006);
                Kit.tri(p, cx - 6.4F * e, cy - 4.0F * e, cx - 1.4F * e + abre, cy, cx - 6.4F * e, cy + 4.0F * e, brilho);
                Kit.tri(p, cx + 6.4F * e, cy - 4.0F * e, cx + 6.4F * e, cy + 4.0F * e, cx + 1.4F * e - abre, cy, cor);
                Kit.brilho(p, cx, cy - 0.2F * e, 4.6F * e, 0xFFFFFFFF);
                break;

            case "recado":
                // Figura com dois arcos que pulsam por cima
                Kit.disco(p, cx, cy + 1.4F * e, 2.8F * e, cor);
                Kit.elipse(p, cx, cy + 3.0F * e, 6.4F * e, 2.2F * e, brilho);
                for (int i = 0; i < 2; i++)
                    Kit.arco(p, cx, cy - 0.4F * e, (3.8F + i * 2.2F) * e, 1.1F * e, -2.36F, -0.78F,
                            SintoniaCores.alfa(brilho, quadro.reduzido ? 0.8F
                                    : 0.3F + 0.7F * Math.max(0.0F, (float) Math.sin(quadro.agora * 0.005 - i * 0.9))));
                break;

            case "ultima_esfera":
                // Esfera com reflexo e uma estrela no meio
                Kit.disco(p, cx, cy, 6.4F * e, 0xFFE8892A);
                Kit.disco(p, cx - 0.7F * e, cy - 0.8F * e, 5.1F * e, 0xFFFFB44A);
                Kit.disco(p, cx - 2.7F * e, cy - 3.1F * e, 1.3F * e, 0xD0FFFFFF);
                estrela(p, cx, cy + 0.6F * e, 3.5F * e, 0xFFD2362B);
                break;

            case "ki_nao_vaza":
                // Chama oscilante dentro de um arco
                float nu = quadro.reduzido ? 0.0F : 0.5F * e * (float) Math.sin(quadro.agora * 0.008);
                Kit.arco(p, cx, cy, 6.8F * e, 1.3F * e, -0.5F, 3.64F, SintoniaCores.alfa(cor, 0.90F));
                Kit.tri(p, cx - 2.9F * e, cy + 0.6F * e, cx + nu, cy - 6.0F * e, cx + 2.9F * e, cy + 0.6F * e, brilho);
                Kit.disco(p, cx, cy + 1.2F * e, 3.0F * e, brilho);
                // A small interior-coloured disc hollows the flame's base.
                Kit.disco(p, cx, cy + 1.9F * e, 1.4F * e, interior);
                break;

            default:
                // Losango genérico com núcleo claro
                Kit.losangoFio(p, cx, cy, 5.6F * e, 5.6F * e, 1.2F * e, cor);
                Kit.losango(p, cx, cy, 2.8F * e, 2.8F * e, brilho);
                break;
        }
    }

    /** Estrela de cinco pontas desenhada como cinco quadriláteros a partir do centro. */
    private static void estrela(Pincel p, float cx, float cy, float raio, int cor) {
        // Ten points 36° apart from −π/2 alternate between the full radius and 0.42 of it. Each
        // quad joins the centre, the previous inner point, an outer tip and the next inner point,
        // and (i + 9) % 10 wraps from tip 0 back to the last inner point.
        float[] pts = new float[10 * 2];
        for (int i = 0; i < 10; i++) {
            double ang = -Math.PI / 2 + i * Math.PI / 5.0;
            float r = i % 2 == 0 ? raio : raio * 0.42F;
            pts[i * 2] = cx + (float) Math.cos(ang) * r;
            pts[i * 2 + 1] = cy + (float) Math.sin(ang) * r;
        }
        for (int i = 0; i < 10; i += 2)
            p.quad(cx, cy, pts[((i + 9) % 10) * 2], pts[((i + 9) % 10) * 2 + 1],
                    pts[i * 2], pts[i * 2 + 1], pts[((i + 1) % 10) * 2], pts[((i + 1) % 10) * 2 + 1], cor);
    }
}
