/*
 * Draws a tooltip box near the cursor. Each newline-separated paragraph is wrapped to LARGURA with
 * TorneiosLayout.quebrar, measured by the brush's largura. Lines from the first paragraph use
 * TEXTO and later ones use MUDO. The box is sized to the widest line and moved so it stays inside
 * a W×H area.
 */
package com.dragonminez.champions.torneio.cliente.desenho;

import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;

import java.util.ArrayList;
import java.util.List;

public final class DicaTorneio {
    public static final int LARGURA = 180;

    private DicaTorneio() {}

    public static void desenhar(Pincel p, String texto, int mx, int my, int W, int H) {
        if (texto == null || texto.isEmpty()) return;
        List<String> ls = new ArrayList<>();
        // Parallel to ls: entry i is the colour for line i.
        List<Integer> cores = new ArrayList<>();
        String[] pars = texto.split("\n");
        for (int k = 0; k < pars.length; k++) {
            for (String x : TorneiosLayout.quebrar(p::largura, pars[k], DicaTorneio.LARGURA)) {
                ls.add(x);
                cores.add(k == 0 ? Cores.TEXTO : Cores.MUDO);
            }
        }
        if (ls.isEmpty()) return;
        int w = 0;
        for (String x : ls) w = Math.max(w, p.largura(x));
        // 6 pixels of padding on each side, since text starts at x+6.
        w += 12;
        // 10 pixels per line plus 8, so three lines need 38.
        int h = ls.size() * 10 + 8;
        int x = mx + 12;
        int y = my + 10;
        // On overflow to the right, the box flips to the cursor's left; for W=300, mx=250 and
        // w=100, 362 > 296 so x = 250-108 = 142.
        if (x + w > W - 4) x = Math.max(4, mx - w - 8);
        // Bottom overflow moves the box up rather than flipping it, and never above 4.
        if (y + h > H - 4) y = Math.max(4, H - 4 - h);
        p.plate(x, y, w, h, 3, 0xF20B131C);
        p.fill(x + 5, y, x + w - 3, y + 1, Cores.alfa(Cores.FOGO, 0.7f));
        for (int i = 0; i < ls.size(); i++) {
            p.texto(ls.get(i), x + 6, y + 5 + i * 10, cores.get(i), false, Pincel.ESQ);
        }
    }
}
