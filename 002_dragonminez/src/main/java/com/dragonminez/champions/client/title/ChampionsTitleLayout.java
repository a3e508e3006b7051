/*
 * Computes pixel rectangles for a title screen from its width and height: an emblem in the
 * top-left corner with a wordmark beside it, a column of buttons under the emblem, a card in the
 * top-right corner, and a hero figure centred in the space between the column and the card. The
 * constructor is private, so compute is the only way to build an instance. Every field is final
 * and the button list is unmodifiable, so a new layout must be computed whenever the size changes.
 * Callers look up button rectangles by id through button.
 */
package com.dragonminez.champions.client.title;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ChampionsTitleLayout {

    public static final double EMBLEM_RATIO = 0.787109375;

    public record Rect(int x, int y, int w, int h) {
        /**
         * Bounds are half-open, so a point on the right or bottom edge (px == x + w) is outside
         * and two adjacent rects never both claim it.
         */
        public boolean contains(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    public record Wordmark(int x, int y, int scale) {}

    public record Slot(String id, Rect r) {}

    public record Hero(int x, int feet, int h) {
        public int bodyHeight() {
            // Caps h so that a figure drawn upward from feet keeps at least 12 pixels above it,
            // and never drops below 1. With feet 202 and h 300 the result is 190.
            return Math.min(h, Math.max(1, feet - 12));
        }
    }

    public final int width;
    public final int height;
    public final int pad;

    public final int columnWidth;

    public final int footerY;
    public final boolean large;
    public final boolean compact;
    public final Rect emblem;
    public final Rect card;
    public final Wordmark wordmark;
    public final List<Slot> buttons;
    public final Hero hero;

    private ChampionsTitleLayout(int W, int H, int pad, boolean large, boolean compact, Rect emblem,
                                 Wordmark wordmark, int columnWidth, List<Slot> buttons, Hero hero,
                                 Rect card, int footerY) {
        this.width = W;
        this.height = H;
        this.pad = pad;
        this.large = large;
        this.compact = compact;
        this.emblem = emblem;
        this.wordmark = wordmark;
        this.columnWidth = columnWidth;
        this.buttons = buttons;
        this.hero = hero;
        this.card = card;
        this.footerY = footerY;
    }

    /**
     * Searches the buttons in order and returns null when no slot matches, for example "teste"
     * when compute ran without the test button.
     */
    public Slot button(String id) {
        for (Slot s : buttons) {
            if (s.id().equals(id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Worked example for 427x240: pad is 10 and large is false. The emblem is 47x60 at (10,6). The
     * column width is raised from 132 to the 150 minimum. The first button sits at y 74 and is 30
     * tall, the four list buttons sit at y 109, 129, 149 and 169, and the icons sit at y 191. The
     * card is 150 wide at x 267. The hero height is limited to 88 by 0.82 of the 107-pixel gap,
     * then clamped up to 90, and the hero is centred at x 214 with its feet at 202.
     */
    public static ChampionsTitleLayout compute(int W, int H, boolean testButton) {
        int pad = W >= 560 ? 16 : 10;
        boolean large = H >= 300;

        int emH = clamp(round(H * 0.25), 54, 136);
        int emW = round(emH * EMBLEM_RATIO);
        Rect emblem = new Rect(pad, pad - 4, emW, emH);
        // The wordmark starts 6 pixels right of the emblem and 20% of the emblem height below its
        // top. It is drawn at scale 3 only when the height is at least 330.
        Wordmark wordmark = new Wordmark(pad + emW + 6, pad - 4 + round(emH * 0.20), H >= 330 ? 3 : 2);

        int colW = clamp(round(W * 0.31), 150, 232);
        int bh = large ? 20 : 17, gap = large ? 4 : 3, jh = large ? 36 : 30;
        int y = emblem.y() + emH + (large ? 14 : 8);
        List<Slot> buttons = new ArrayList<>();
        buttons.add(new Slot("jogar", new Rect(pad, y, colW, jh)));
        // The extra 2 pixels separate the taller first button from the list below it.
        y += jh + gap + 2;
        for (String id : new String[]{"umjogador", "opcoes", "mods", "sair"}) {
            buttons.add(new Slot(id, new Rect(pad, y, colW, bh)));
            y += bh + gap;
        }
        // The icon buttons are bh-by-bh squares in one row under the list. The test button's step
        // is 5 pixels wider than the step between the first two icons.
        buttons.add(new Slot("idioma", new Rect(pad, y + 2, bh, bh)));
        buttons.add(new Slot("acessibilidade", new Rect(pad + bh + gap, y + 2, bh, bh)));
        if (testButton) {
            buttons.add(new Slot("teste", new Rect(pad + 2 * (bh + gap) + 5, y + 2, bh, bh)));
        }

        int cardW = clamp(round(W * 0.29), 150, 236);
        Rect card = new Rect(W - pad - cardW, pad, cardW, 44);

        // The hero space runs from the column's right edge to the card's left edge. On narrow
        // screens the two minimum widths can leave little room, and the lower clamp of 90 then
        // decides the height.
        int gap0 = pad + colW, gap1 = card.x();
        int heroH = clamp(Math.min(round(H * 0.52), round((gap1 - gap0) * 0.82)), 90, 300);
        Hero hero = new Hero(round((gap0 + gap1) / 2.0), round(H * 0.84), heroH);
        boolean compact = W < 560;
        return new ChampionsTitleLayout(W, H, pad, large, compact, emblem, wordmark, colW,
                Collections.unmodifiableList(buttons), hero, card, H - 10);
    }

    /**
     * Rounds halves upward, negatives included: -0.5 gives 0 and 2.5 gives 3.
     */
    private static int round(double v) {
        return (int) Math.floor(v + 0.5);
    }

    /**
     * Expects a <= b; if a > b, the lower bound a is returned.
     */
    private static int clamp(int v, int a, int b) {
        return Math.max(a, Math.min(b, v));
    }
}
