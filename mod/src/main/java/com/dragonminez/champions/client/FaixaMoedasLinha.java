/*
 * Draws a row of cells, each an icon from a resource location plus a short value string taken from
 * a [id, icon, value] array, spread evenly across a given width. `desenhar` runs every frame and
 * keeps two static maps keyed by cell id: the last value seen and any change still animating. A
 * value that differs from the previous frame starts a roll-and-colour animation timed with
 * `System.nanoTime`. `numero` parses abbreviated values to decide the direction of a change, and
 * `zero` dims cells that hold no non-zero digit.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/**
 * Linha de células (ícone e valor) distribuídas de forma justificada, com separadores
 * discretos e animação de rolagem e cor quando um valor muda.
 */
public final class FaixaMoedasLinha {

    public static final int ALTO = 10;

    static final int VALOR = -1577229;
    static final int APAGADO = -9535604;
    static final int GANHO = -8588646;
    static final int GASTO = -34198;
    static final int FILETE = 609056390;
    static final float ESC_VALOR = 0.9f;
    static final float ICONE = 7f;
    /** Duração da rolagem do valor, em nanossegundos. */
    static final long ROLA = 320_000_000L;
    /** Duração do destaque de ganho ou gasto, em nanossegundos. */
    static final long BRILHO = 400_000_000L;

    private FaixaMoedasLinha() {}

    // Último valor visto por célula e a mudança em animação, com o valor anterior e o sentido.
    private record Mudanca(String antes, long quando, int sentido) {}
    private static final Map<String, String> ULTIMO = new HashMap<>();
    private static final Map<String, Mudanca> MUDOU = new HashMap<>();

    static final String MAIS_LARGO = "999.9B";

    private static Component texto(String v) {
        return Component.m_237113_(v).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    public static void desenhar(GuiGraphics g, int x, int y, int w, List<String[]> cel) {
        int n = cel.size();
        if (n == 0 || w <= 0) return;
        Font font = Minecraft.m_91087_().f_91062_;
        long agora = System.nanoTime();
        // Every text slot is as wide as `MAIS_LARGO` at the value scale, so slots keep their size
        // when values change; a unit is the 7 px icon, a 2 px gap and the slot.
        int casa = (int) Math.ceil(font.m_92852_(texto(MAIS_LARGO)) * ESC_VALOR);
        int unidade = 9 + casa;
        float esc = ESC_VALOR;
        if (n * unidade + (n - 1) * 6 > w) {
            // Encolhe o texto para caber, até a escala mínima de 0.6.
            esc = Math.max(0.6f, ESC_VALOR * (w - (n - 1) * 6 - n * 9f) / (n * (float) casa));
            casa = (int) Math.floor(casa * esc / ESC_VALOR);
            unidade = 9 + casa;
        }
        // Leftover width is split evenly between cells. A single cell gets no gap and is centred
        // at (w-unidade)/2 instead.
        float vao = n > 1 ? (float) (w - n * unidade) / (n - 1) : 0f;
        for (int i = 0; i < n; i++) {
            String[] celula = cel.get(i);
            String id = celula[0];
            String valor = celula[2];
            int ux = x + (n > 1 ? Math.round(i * (unidade + vao)) : (w - unidade) / 2);
            // A separator is drawn halfway into the gap, and only when the gap is at least 9 px.
            if (i > 0 && vao >= 9f) {
                int fx = Math.round(ux - vao / 2f);
                g.m_280509_(fx, y + 2, fx + 1, y + ALTO - 2, FILETE);
            }
            boolean zero = zero(valor);
            // `put` returns the previous value, so the first time a cell is seen there is nothing
            // to compare and no animation starts.
            String antes = ULTIMO.put(id, valor);
            // `sentido` is +1 for a gain and -1 for a spend. It is 0 when both strings parse to
            // the same number, for example "1.0K" and "1000"; that case only rolls and gets no
            // colour.
            if (antes != null && !antes.equals(valor))
                MUDOU.put(id, new Mudanca(antes, agora,
                        Long.compare(numero(valor), numero(antes))));
            // Descarta a mudança quando as duas animações terminaram.
            Mudanca m = MUDOU.get(id);
            if (m != null && agora - m.quando() > Math.max(ROLA, BRILHO)) {
                MUDOU.remove(id);
                m = null;
            }
            int iy = y + 2;
            // The icon is drawn fainter for zero values. A runtime failure while drawing, such as
            // a malformed resource location, skips the icon, and the colour is reset in `finally`
            // so later draws are not tinted.
            try {
                g.m_280246_(1f, 1f, 1f, zero ? 0.45f : 0.90f);
                g.m_280163_(new ResourceLocation(celula[1]), ux, iy, 0f, 0f, 7, 7, 7, 7);
            } catch (RuntimeException ignored) {
            } finally { g.m_280246_(1f, 1f, 1f, 1f); }
            int vx = ux + 7 + 2;
            int cor = zero ? APAGADO : VALOR;
            if (m != null) {
                float brilho = Math.min(1f, (agora - m.quando()) / (float) BRILHO);
                if (m.sentido() != 0)
                    cor = ChampionsMenuTheme.mix(m.sentido() > 0 ? GANHO : GASTO, cor, brilho);
                // O valor antigo sobe e some enquanto o novo entra por baixo (ease-out).
                float progresso = Math.min(1f, (agora - m.quando()) / (float) ROLA);
                // Ease-out timing: a progress of 0.5 gives 0.75.
                float suave = 1f - (1f - progresso) * (1f - progresso);
                // The old value rises up to 2 px while fading out, and the new one moves from 2 px
                // below to its place while fading in.
                valor(g, font, m.antes(), vx, y, casa, esc, -2f * suave,
                        ChampionsMenuTheme.alpha(zero(m.antes()) ? APAGADO : VALOR,
                                1f - suave));
                valor(g, font, valor, vx, y, casa, esc, 2f * (1f - suave),
                        ChampionsMenuTheme.alpha(cor, suave));
            } else valor(g, font, valor, vx, y, casa, esc, 0f, cor);
        }
    }

    private static void valor(GuiGraphics g, Font font, String v, int esquerda,
                              int y, int casa, float esc, float dy, int cor) {
        // Não desenha texto praticamente transparente.
        if ((cor >>> 24 & 0xff) < 8) return;
        // The fit width is divided by `esc` because text is measured unscaled and the scale is
        // applied only after the pose translation.
        var componente = ChampionsMenuTheme.fit(font, texto(v), Math.max(1, (int) (casa / esc)));
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(esquerda, Math.round(y + 2 + dy), 0);
            g.m_280168_().m_85841_(esc, esc, 1f);
            g.m_280614_(font, componente, 0, 0, cor, true);
        } finally { g.m_280168_().m_85849_(); }
    }

    static boolean zero(String v) {
        // For example, "0.0K" and a bare "K" both count as zero, since neither holds a non-zero
        // digit.
        return v == null || v.isBlank() || v.replaceAll("[^0-9]", "").replace("0", "").isEmpty();
    }

    /** Leitura aproximada do valor curto (9K, 1.5M). */
    static long numero(String v) {
        if (v == null) return 0;
        // Example: "1,5m" becomes "1.5M", gets a multiplier of 1e6 and returns 1500000. Text that
        // is still unparseable after cleaning returns 0.
        String s = v.trim().toUpperCase(Locale.ROOT).replace(",", ".").replaceAll("[^0-9.KMBTQ]", "");
        double mult = 1;
        if (!s.isEmpty()) switch (s.charAt(s.length() - 1)) {
            case 'K' -> mult = 1e3; case 'M' -> mult = 1e6; case 'B' -> mult = 1e9;
            case 'T' -> mult = 1e12; case 'Q' -> mult = 1e15;
        }
        s = s.replaceAll("[KMBTQ]", "");
        int ponto = s.indexOf('.');
        // With more than one dot the dots are treated as thousands separators and all removed, so
        // "1.234.567" reads as 1234567.
        if (ponto >= 0 && s.indexOf('.', ponto + 1) >= 0) s = s.replace(".", "");
        try { return (long) (Double.parseDouble(s.isEmpty() ? "0" : s) * mult); }
        catch (NumberFormatException x) { return 0; }
    }
}
