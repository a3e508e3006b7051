/*
 * Draws a key-binding hint such as "Shift+M1" as a row of keycaps and mouse icons, centred on x,
 * and shrinks the row when the available width is too small. The text is split on '+'. Tokens M1
 * to M8 become mouse icons with that button highlighted, and any other token becomes a box showing
 * the token text. largura and desenhar both size tokens through larguraUma, so the measured width
 * matches what is drawn.
 */
package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

public final class TeclaPintor {

    public static final int H = 11;

    private static final float ESPACO = 1.5f;

    private TeclaPintor() {}

    /**
     * Only an upper-case M followed by one digit from 1 to 8 counts, so "M9" or "m1" is drawn as a
     * keycap.
     */
    private static boolean mouse(String k) {
        return k.length() == 2 && k.charAt(0) == 'M' && k.charAt(1) >= '1' && k.charAt(1) <= '8';
    }

    /**
     * Mouse icons have a fixed width of 9.4. A keycap is its text width at 0.72 scale plus 5 of
     * padding, and never narrower than 9.
     */
    private static float larguraUma(Pincel p, String k) {
        return mouse(k) ? 9.4f : Math.max(9, p.largura(k) * 0.72f + 5);
    }

    /**
     * Adds a 1.5 gap after each token and then removes the trailing one, so "M1+M2" measures 9.4 +
     * 1.5 + 9.4 = 20.3.
     */
    public static float largura(Pincel p, String texto) {
        if (texto == null || texto.isEmpty()) return 0;
        float total = 0;
        for (String k : texto.split("\\+")) total += larguraUma(p, k) + ESPACO;
        return total - ESPACO;
    }

    public static void desenhar(Pincel p, float x, float y, String texto, float larguraDisp, int corMouse) {
        if (texto == null || texto.isEmpty()) return;
        float w = largura(p, texto);
        // A 40-wide hint with 30 available scales by 0.75. With 20 available it stops at the 0.6
        // floor, so the hint can still be wider than the space. Scaling is applied only below
        // 0.999, through p.escala around (x, y + 1).
        float escala = Math.max(0.6f, Math.min(1.0f, larguraDisp / Math.max(1, w)));
        Runnable cena = () -> {
            // Starts half the unscaled width left of x so the row is centred on x before any
            // scaling.
            float cur = x - w / 2.0f;
            for (String k : texto.split("\\+")) {
                float bw = larguraUma(p, k);
                if (mouse(k)) {
                    mouse(p, cur + bw / 2.0f, y + H / 2.0f, k.charAt(1) - '0', corMouse);
                } else {
                    caixa(p, cur, y, bw, k, corMouse);
                }
                cur += bw + ESPACO;
            }
        };
        if (escala < 0.999f) p.escala(x, y + 1.0f, escala, cena);
        else cena.run();
    }

    /**
     * The dark base sits one unit lower to act as a shadow under the border and face. A thin
     * stripe in corMouse at 85% alpha marks the top edge, and the label is drawn at 0.72 scale to
     * match larguraUma.
     */
    private static void caixa(Pincel p, float x, float y, float w, String k, int corMouse) {
        int base = 0xFF05090E;
        int aro = 0xFF2C3F4F;
        p.quad(x, y + 1, x + w, y + 1, x + w, y + H, x, y + H, base);
        p.quad(x + 0.6f, y, x + w - 0.6f, y, x + w - 0.6f, y + H - 1.6f, x + 0.6f, y + H - 1.6f, aro);
        p.quad(x + 1.2f, y + 0.8f, x + w - 1.2f, y + 0.8f, x + w - 1.2f, y + H - 2.4f, x + 1.2f, y + H - 2.4f, 0xFF172530);
        p.quad(x + 1.2f, y + 0.8f, x + w - 1.2f, y + 0.8f, x + w - 1.2f, y + 1.5f, x + 1.2f, y + 1.5f,
                SintoniaCores.alfa(corMouse, 0.85f));
        p.textoEscala(k, x + w / 2.0f + 0.2f, y + 2.6f, 0.72f, 0xFFE4EDF3, false, 1);
    }

    private static void mouse(Pincel p, float cx, float cy, int dedo, int corMouse) {
        int base = 0xFF05090E;
        Kit.elipse(p, cx, cy, 4.3f, 5.5f, base);
        Kit.elipse(p, cx, cy, 3.8f, 5.0f, 0xFF3A5061);
        Kit.elipse(p, cx, cy, 3.1f, 4.3f, 0xFF172530);
        // Button 1 lights the left front, 2 the right front and 3 a narrow centre strip; any other
        // number lights a side button on the left edge.
        switch (dedo) {
            case 1 -> p.quad(cx - 2.4f, cy - 3.0f, cx - 0.3f, cy - 4.2f, cx - 0.3f, cy - 0.9f, cx - 3.0f, cy - 0.9f, corMouse);
            case 2 -> p.quad(cx + 0.3f, cy - 4.2f, cx + 2.4f, cy - 3.0f, cx + 3.0f, cy - 0.9f, cx + 0.3f, cy - 0.9f, corMouse);
            case 3 -> p.quad(cx - 0.7f, cy - 3.4f, cx + 0.7f, cy - 3.4f, cx + 0.7f, cy - 0.8f, cx - 0.7f, cy - 0.8f, corMouse);
            default -> {
                // side buttons: 5 sits higher than the others
                float ox = dedo == 5 ? -1.9f : 0.9f;
                p.quad(cx - 4.7f, cy + ox - 1.2f, cx - 3.0f, cy + ox - 1.2f, cx - 3.0f, cy + ox + 1.2f, cx - 4.7f, cy + ox + 1.2f, corMouse);
            }
        }
        p.quad(cx - 0.35f, cy - 4.3f, cx + 0.35f, cy - 4.3f, cx + 0.35f, cy - 2.4f, cx - 0.35f, cy - 2.4f, 0xFF5B7486);
        // The button number is printed under the highlight so side buttons that share a shape can
        // still be told apart.
        p.textoEscala(Integer.toString(dedo), cx + 0.5f, cy - 1.6f, 0.6f, 0xFFE4EDF3, false, 1);
    }
}
