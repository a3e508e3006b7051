/*
 * Draws a laid-out form, a list of positioned pieces with a numeric kind and flag bits, inside a
 * clipped, scrollable area, and records hit rectangles for pieces that take input. desenhar shifts
 * every piece up by the scroll amount and paints only the pieces overlapping the area inside a
 * clip. It then adds targets trimmed to the visible rows and draws the scrollbar outside the clip.
 * peca dispatches on the kind to per-kind painters, which read hover, focus, field text and the
 * clock from a shared Estado, and pick colours and styles from flags tested through tem.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosPintor;

import java.util.List;
import java.util.Map;

public final class FormularioPintor {
    /**
     * Prefix for targets that only show a tooltip: a piece that has a target but is not clickable
     * registers under this prefix plus its id, so the caller can tell it from a clickable id.
     */
    public static final String DICA = "dica:";
    public static final int AMBAR = -1461412;

    private FormularioPintor() {}

    public static void desenhar(Pincel p, Formulario.Resultado resultado, int[] area, int rol, Estado e, List<TorneiosPintor.Alvo> alvos) {
        int ox = area[0];
        // Content moves up by the scroll amount: with area top 100 and rol 30, a piece at layout y
        // 40 lands at 110.
        int oy = area[1] - rol;
        p.recorte(area[0], area[1], area[2], area[3], () -> {
            for (Formulario.Peca pecaVisivel : resultado.pecas) {
                int yVisivel = oy + pecaVisivel.y;
                // The overlap test includes both edges, so a piece that just touches the area is
                // still painted; the clip trims what falls outside.
                if (yVisivel + pecaVisivel.h >= area[1] && yVisivel <= area[1] + area[3]) {
                    peca(p, pecaVisivel, ox + pecaVisivel.x, yVisivel, e);
                }
            }
        });

        // Hit targets are clipped to the visible area; non-clickable pieces only get a tooltip target
        for (Formulario.Peca pc : resultado.pecas) {
            if (!pc.comAlvo()) continue;
            int y = oy + pc.y;
            // Trims the target to the visible band: with area top 100, height 50 and a piece at
            // screen y 90, height 20, this gives y0 100 and y1 110, a 10 px target.
            int y0 = Math.max(area[1], y), y1 = Math.min(area[1] + area[3], y + pc.h);
            // The piece lies wholly above or below the visible area, so it gets no target.
            if (y1 <= y0) continue;
            alvos.add(new TorneiosPintor.Alvo(pc.clicavel() ? pc.id : DICA + pc.id, new int[]{ox + pc.x, y0, pc.w, y1 - y0}));
        }
        // Drawn after the clip so the bar, which sits right of the area, is not cut off.
        rolagem(p, area, resultado.altura, rol);
    }

    /**
     * Content height minus visible height, floored at 0, so a form shorter than its area cannot
     * scroll.
     */
    public static int rolagemMaxima(Formulario.Resultado resultado, int[] area) {
        return Math.max(0, resultado.altura - area[3]);
    }

    public static void rolagem(Pincel p, int[] r, int total, int rol) {
        // Content that fits needs no scrollbar.
        if (total <= r[3]) return;
        // The bar is a 1 px column 3 px right of the area's right edge, as tall as the area.
        int x = r[0] + r[2] + 3, trilho = r[3];
        // Handle length matches the visible fraction, at least 8 px: a visible height of 100 with
        // 400 of content gives 25.
        int alca = Math.max(8, trilho * r[3] / total);
        // Handle position is the scroll fraction of the free track: rol 150 of a maximum 300 gives
        // (100 - 25) * 0.5 = 37.5, rounded to 38.
        int y = r[1] + Math.round((trilho - alca) * ((float) rol / Math.max(1, total - r[3])));
        p.fill(x, r[1], x + 1, r[1] + trilho, Cores.alfa(-14008752, 0.6f));
        p.fill(x, y, x + 1, y + alca, Cores.alfa(-1473444, 0.8f));
    }

    private static float valorHover(Estado e, Formulario.Peca pc) {
        // Hover counts only for a clickable piece whose id equals Estado.hover, giving 1 or 0 for
        // the painters.
        return pc.clicavel() && pc.id.equals(e.hover) ? 1f : 0f;
    }

    public static void peca(Pincel p, Formulario.Peca pc, int x, int y, Estado e) {
        int w = pc.w, h = pc.h;
        int[] r = {x, y, w, h};
        // Kinds run from 0 to 12; any other kind draws nothing.
        switch (pc.tipo) {
            case 0 -> p.texto(p.caber(pc.texto, w), x, y, -7561812, false, 0);
            case 1 -> ArteTorneio.rotuloSecao(p, r, pc.texto, -7561812);
            case 2 -> texto(p, pc, x, y, e);
            case 3 -> segmento(p, pc, r, valorHover(e, pc));
            case 4 -> ArteTorneio.botao(p, r, pc.texto, valorHover(e, pc), estilo(pc));
            case 5, 7 -> {
                // Minus button; type 7 adds the vertical stroke to make a plus
                boolean off = pc.tem(2) || pc.id.isEmpty();
                ArteTorneio.botao(p, r, "", off ? 0f : valorHover(e, pc), off ? 2 : 1);
                int cor = off ? -10719618 : -1774093;
                int cx = x + w / 2, cy = y + h / 2;
                // A 6 px horizontal bar at the centre; kind 7 crosses it with a 7 px vertical bar.
                p.fill(cx - 3, cy, cx + 3, cy + 1, cor);
                if (pc.tipo == 7) p.fill(cx, cy - 3, cx + 1, cy + 4, cor);
            }
            case 6 -> {
                p.plate(x, y, w, h, 3, -15523796);
                p.texto(p.caber(pc.texto, w - 6), x + w / 2f, ArteTorneio.ty(y, h), pc.tem(512) ? -1325720 : -1774093,
                        false, 1);
            }
            case 8 -> campo(p, pc, r, e);
            case 9 -> interruptor(p, pc, r, valorHover(e, pc));
            case 10 -> cartao(p, pc, r, valorHover(e, pc));
            case 11 -> trilho(p, pc, r, valorHover(e, pc));
            case 12 -> chip(p, pc, r, e);
            default -> {
            }
        }
    }

    /**
     * The first matching flag wins, in order 2, 8, 4, so a piece with both 2 and 8 gets style 2;
     * with none of them the style is 1.
     */
    static int estilo(Formulario.Peca pc) {
        if (pc.tem(2)) return 2;
        if (pc.tem(8)) return 3;
        if (pc.tem(4)) return 0;
        return 1;
    }

    /**
     * The colour comes from the first set flag in order 16, 32, 64, 512, 128, with a default when
     * none is set.
     */
    public static int corTexto(Formulario.Peca pc) {
        if (pc.tem(16)) return -1734016;
        if (pc.tem(32)) return AMBAR;
        if (pc.tem(64)) return -7156824;
        if (pc.tem(512)) return -1325720;
        if (pc.tem(128)) return -10719618;
        return -1774093;
    }

    private static void texto(Pincel p, Formulario.Peca pc, int x, int y, Estado e) {
        int cor = corTexto(pc);
        // A status marker appears only when valor is exactly 0, drawn 8 px left of the text: a
        // diamond for flags 16 or 32, a tick for 64.
        if (pc.valor == 0f) {
            int ix = x - 9 + 1;
            if (pc.tem(16)) p.losango(ix, y + 1, 5, -1734016);
            else if (pc.tem(32)) p.losango(ix, y + 1, 5, AMBAR);
            else if (pc.tem(64)) p.tique(ix - 1, y + 1, -7156824);
        }
        String s = p.caber(pc.texto, pc.w);
        p.texto(s, x, y, cor, false, 0);
        // The underline sits 9 px below the text top and spans only the fitted text.
        if (pc.clicavel() && pc.id.equals(e.hover)) {
            p.fill(x, y + 9, x + p.largura(s), y + 10, Cores.alfa(cor, 0.8f));
        }
    }

    private static void segmento(Pincel p, Formulario.Peca pc, int[] r, float hover) {
        // Flags: 1 selected, 2 disabled, 256 locked.
        boolean sel = pc.tem(1), off = pc.tem(2), trav = pc.tem(256);
        int x = r[0], y = r[1], w = r[2], h = r[3];
        // Background priority: selected, then disabled, then hover.
        int fundo = sel ? -13751780 : off ? -15853534
                : hover > 0f ? -14601146 : -15523796;
        p.plate(x, y, w, h, 3, fundo);
        // Only a selected segment gets a 2 px bottom bar, faded when locked.
        if (sel) p.fill(x + 2, y + h - 2, x + w - 3, y + h,
                trav ? Cores.alfa(-1473444, 0.45f) : -1473444);
        int cor = sel ? (trav ? Cores.clarear(-10719618, 0.3f) : -1473444)
                : off ? -10719618 : hover > 0f ? -1774093 : -7561812;
        // A locked segment keeps 11 px on the left for the padlock, so the text narrows and its
        // centre moves right.
        if (trav) {
            p.cadeado(x + 4, y + (h - 6) / 2, cor);
            p.texto(p.caber(pc.texto, w - 16), x + 11 + (w - 11) / 2f,
                    ArteTorneio.ty(y, h), cor, false, 1);
        } else {
            p.texto(p.caber(pc.texto, w - 6), x + w / 2f, ArteTorneio.ty(y, h), cor, false, 1);
        }
    }

    private static void interruptor(Pincel p, Formulario.Peca pc, int[] r, float hover) {
        boolean on = pc.tem(1), trav = pc.tem(256);
        boolean off = pc.tem(2), banir = pc.tem(8);
        int x = r[0], y = r[1], h = r[3];
        int bx = x, by = y + (h - 9) / 2;
        // Flag 8 on a checked box shows a padlock instead of a tick; an unchecked box is an empty
        // ringed square.
        if (on && banir) {
            p.plate(bx, by, 9, 9, 2, trav ? -14018020 : -14019562);
            p.cadeado(bx + 2, by + 1, trav ? -10719618 : -1734016);
        } else if (on) {
            p.plate(bx, by, 9, 9, 2, trav ? -15325126 : -14730709);
            p.tique(bx + 1, by + 2, trav ? -10719618 : -7156824);
        } else {
            p.plate(bx, by, 9, 9, 2, -16051171);
            p.anel(bx, by, 9, 9, 2, Cores.alfa(!trav && !off ? -10719618 : -14008752, 0.9f));
        }
        if (hover > 0f) p.anel(bx - 1, by - 1, 11, 11, 2, Cores.alfa(-1473444, 0.9f));
        // Locked boxes also show a padlock at the right edge, which is why the text width below
        // loses 8 more px.
        if (trav) p.cadeado(x + r[2] - 6, y + (h - 6) / 2, -10719618);
        int cor = trav || off ? -10719618
                : on ? (banir ? -1734016 : -1774093)
                : hover > 0f ? -1774093 : -7561812;
        int tw = r[2] - 14 - (trav ? 8 : 0);
        p.texto(p.caber(pc.texto, tw), x + 14, ArteTorneio.ty(y, h), cor, false, 0);
    }

    private static void cartao(Pincel p, Formulario.Peca pc, int[] r, float hover) {
        boolean sel = pc.tem(1), off = pc.tem(2);
        int x = r[0], y = r[1], w = r[2], h = r[3];
        p.plate(x, y, w, h, 4, sel ? -13751780
                : hover > 0f ? -15062472 : -15523796);
        if (sel) {
            p.anel(x, y, w, h, 4, Cores.alfa(-1473444, 0.8f));
            p.fill(x, y + 4, x + 2, y + h - 4, -1473444);
        } else if (hover > 0f) {
            p.anel(x, y, w, h, 4, Cores.alfa(-14008752, 1f));
        }
        // Lines start at topoCartao and are passo apart; ty advances only when a second line is
        // drawn, so without one the third line takes the second line's place.
        int ty = y + pc.topoCartao(), dy = pc.passo;
        p.texto(p.caber(pc.texto, w - 10), x + 6, ty, off ? -10719618
                : sel ? -1325720 : -1774093, true, 0);
        if (!pc.texto2.isEmpty()) p.texto(p.caber(pc.texto2, w - 10), x + 6, ty += dy, corLinha2(pc), false, 0);
        if (!pc.texto3.isEmpty()) p.texto(p.caber(pc.texto3, w - 10), x + 6, ty + dy, -10719618, false, 0);
    }

    /**
     * The same flag order as corTexto, but with different colours for flag 128 and for the
     * default.
     */
    static int corLinha2(Formulario.Peca pc) {
        if (pc.tem(16)) return -1734016;
        if (pc.tem(32)) return AMBAR;
        if (pc.tem(64)) return -7156824;
        if (pc.tem(512)) return -1325720;
        if (pc.tem(128)) return -7561812;
        return -7024670;
    }

    private static final int COR_AR = -1325720;

    private static void trilho(Pincel p, Formulario.Peca pc, int[] r, float hover) {
        int x = r[0], y = r[1], w = r[2], h = r[3], cy = y + h / 2;
        p.fill(x, cy - 1, x + w, cy + 1, -16051171);
        p.fill(x, cy - 1, x + w, cy, Cores.alfa(-14008752, 1f));
        // Filled length is width times valor: w 100 and valor 0.25 give 25.
        int f = Math.round(w * pc.valor);
        if (f > 0) p.fill(x, cy - 1, x + f, cy + 1, Cores.alfa(COR_AR, 0.85f));
        p.fill(x, cy - 3, x + 1, cy + 3, -14008752);
        p.fill(x + w - 1, cy - 3, x + w, cy + 3, -14008752);

        // The 7 px knob centres on the fill end but is clamped inside the track: f 0 gives x, f 25
        // gives x + 22, f 100 gives x + 93.
        int kx = Math.max(x, Math.min(x + w - 7, x + f - 3));
        if (hover > 0f) p.halo(kx + 3.5f, cy, 8f, 6f, COR_AR, 0.35f);
        p.losango(kx, cy - 3, 7, COR_AR);
    }

    private static void chip(Pincel p, Formulario.Peca pc, int[] r, Estado e) {
        // A chip of kind 0 with flag 8 is drawn as kind 2.
        ArteTorneio.chip(p, r, pc.texto, pc.chip == 0 && pc.tem(8) ? (byte) 2 : pc.chip);
        // Only pieces with flag 1024 get the close cross.
        if (!pc.tem(1024)) return;

        // Removable chip: draw the close cross on the right
        boolean h = pc.id.equals(e.hover);
        // The cross is a 4.5 px square set 7 px in from the right edge and centred vertically.
        int cx = r[0] + r[2] - 7, cy = r[1] + (r[3] - 5) / 2;
        int cor = h ? -1774093 : Cores.alfa(-1734016, 0.85f);
        p.linha(cx, cy, cx + 4.5f, cy + 4.5f, 1.1f, cor);
        p.linha(cx, cy + 4.5f, cx + 4.5f, cy, 1.1f, cor);
    }

    private static void campo(Pincel p, Formulario.Peca pc, int[] r, Estado e) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        boolean foco = pc.id.equals(e.foco), hover = pc.id.equals(e.hover), erro = pc.tem(16), off = pc.tem(2);
        p.plate(x, y, w, h, 3, foco ? -16050656 : -15523796);
        if (foco) p.anel(x, y, w, h, 3, Cores.alfa(-1473444, 0.9f));
        else if (erro) p.anel(x, y, w, h, 3, Cores.alfa(-1734016, 0.8f));
        else if (hover && !off) p.anel(x, y, w, h, 3, Cores.alfa(-14008752, 1f));

        Campo c = e.campos.get(pc.id);
        // A field with no Campo entry is treated as empty.
        String s = c == null ? "" : c.texto();
        int tx = x + 4, ty = ArteTorneio.ty(y, h), tw = w - 8;
        // An empty, unfocused field shows the piece text, dimmed, in place of a value.
        if (s.isEmpty() && !foco) {
            p.texto(p.caber(pc.texto, tw), tx, ty, -10719618, false, 0);
            return;
        }
        // Drop leading characters so the end of the text (and the caret) stays visible
        String v = s;
        while (!v.isEmpty() && p.largura(v) > tw - 3) v = v.substring(1);
        p.texto(v, tx, ty, off ? -10719618 : -1774093, false, 0);
        // The caret blinks from the clock: 530 ms shown, 530 ms hidden.
        if (foco && (e.agoraMs / 530) % 2 == 0) {
            int cx = tx + p.largura(v) + 1;
            p.fill(cx, y + 3, cx + 1, y + h - 3, -1473444);
        }
    }

    /**
     * Per-frame input state the caller fills in: hover and foco hold piece ids, campos maps field
     * ids to their content and starts empty, and agoraMs drives the caret blink.
     */
    public static final class Estado {
        public String hover, foco;
        public Map<String, Campo> campos = Map.of();
        public long agoraMs;
    }
}
