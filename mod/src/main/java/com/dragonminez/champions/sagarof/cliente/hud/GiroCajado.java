package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/** Esfera giratória do cajado · um aro em elipse desenhado em 2 fases (costas e frente) com a
 *  pedrinha correndo nele. A cor vem de quem chama. */
public final class GiroCajado {

    private GiroCajado() {}

    /** aro + miolo + brilho. */
    public static void desenhar(Quadro q, float cx, float cy, float r, int cor) {
        Pincel P = q.p;
        // The ring angle advances from q.giro; ry wobbles with that same angle.
        float ang = q.giro(3600, 0.7F);
        float ry = r * (0.30F + 0.10F * (float) Math.sin(ang)); // 20-40% do raio · o aro oscila
        aro(P, cx, cy, r, ry, ang, false, cor);                          // costas do aro (atrás do miolo)
        Kit.disco(P, cx, cy, r * 0.52F, 0xFF10202C);                     // sombra do miolo
        Kit.disco(P, cx, cy, r * 0.44F, SintoniaCores.alfa(cor, 0.85F)); // miolo
        Kit.disco(P, cx - r * 0.13F, cy - r * 0.15F, r * 0.16F, 0xC0FFFFFF); // brilho frontal
        aro(P, cx, cy, r, ry, ang, true, cor);                           // frente da linha por cima do miolo
    }

    /** Meia elipse (frente ou costas); a pedrinha só aparece na metade em que está. */
    private static void aro(Pincel P, float cx, float cy, float rx, float ry, float ang,
                            boolean frente, int cor) {
        float PI = (float) Math.PI;
        // The front half spans 0..π, which is the lower half on screen since y grows downward. The
        // back half spans π..2π at half alpha.
        float a0 = frente ? 0 : PI;
        // Stroke width is at least 1 px, whatever the radius.
        Kit.arcoElipse(P, cx, cy, rx, ry, Math.max(1, rx * 0.14F), a0, a0 + PI,
                frente ? cor : SintoniaCores.alfa(cor, 0.5F));
        // Both calls test the same angle with opposite halves, so the pebble is drawn once per
        // frame, on the layer of the half it is in.
        float b = ang % (PI * 2);
        if ((b < PI) == frente) // a pedrinha fica com a metade do aro em que está
            Kit.disco(P, cx + (float) Math.cos(b) * rx, cy + (float) Math.sin(b) * ry, Math.max(1.5F, rx * 0.16F), 0xFFFFFFFF);
    }
}
