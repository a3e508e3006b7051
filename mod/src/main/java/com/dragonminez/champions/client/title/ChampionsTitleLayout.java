package com.dragonminez.champions.client.title;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Main-menu layout. Everything is derived from (width, height) so the screen composes at any
 * window size / scale.
 */
public final class ChampionsTitleLayout {

    /** Width-to-height ratio of the emblem. */
    public static final double EMBLEM_RATIO = 0.787109375;

    /**
     * Half-open: the right and bottom edges are outside, so two touching rects never both claim a
     * boundary pixel.
     */
    public record Rect(int x, int y, int w, int h) {
        public boolean contains(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    public record Slot(String id, Rect r) {}

    /** Wordmark block: top-left position and its pixel scale. */
    public record Wordmark(int x, int y, int scale) {}

    /** Hero slot: anchor x (hero is centred on it), feet y (ground line) and full height. */
    public record Hero(int x, int feet, int h) {
        /** Height capped by the space above the feet. */
        public int bodyHeight() {
            // Keeps 12 px above the feet and never returns less than 1; e.g. feet 60 with h 90
            // gives 48.
            return Math.min(h, Math.max(1, feet - 12));
        }
    }

    public final int width;
    public final int height;
    public final int pad;
    public final int columnWidth;
    public final boolean large;
    public final boolean compact;
    public final Rect emblem;
    public final Wordmark wordmark;
    public final List<Slot> buttons;
    public final Hero hero;
    public final Rect card;
    public final int footerY;

    private ChampionsTitleLayout(int width, int height, int pad, boolean large, boolean compact,
            Rect emblem, Wordmark wordmark, int columnWidth, List<Slot> buttons, Hero hero,
            Rect card, int footerY) {
        this.width = width;
        this.height = height;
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
     * Returns null for an unknown id, including "teste" when the layout was computed without
     * testButton.
     */
    public Slot button(String id) {
        for (Slot b : buttons) if (b.id().equals(id)) return b;
        return null;
    }

    /**
     * Computes the layout for a window of w x h. testButton adds the "teste" pin beside the
     * language and accessibility icons.
     */
    public static ChampionsTitleLayout compute(int w, int h, boolean testButton) {
        // Padding and compact mode switch at the same 560 px width.
        int pad = w >= 560 ? 16 : 10;
        boolean large = h >= 300;
        boolean compact = w < 560;

        // Emblem
        int emblemH = clamp(round(h * 0.25), 54, 136);
        // e.g. h 480: emblemH = 120, emblemW = round(94.45) = 94.
        int emblemW = round(emblemH * EMBLEM_RATIO);
        // Sits 4 px above the padding line; the wordmark y below uses the same offset.
        Rect emblem = new Rect(pad, pad - 4, emblemW, emblemH);

        int textX = pad + emblemW + 6;
        Wordmark wordmark = new Wordmark(textX, pad - 4 + round(emblemH * 0.20),
                h >= 330 ? 3 : 2);

        // Button column
        int columnW = clamp(round(w * 0.31), 150, 232);
        int btnH = large ? 20 : 17;
        int btnGap = large ? 4 : 3;
        int primaryH = large ? 36 : 30;

        // A fixed gap (bigger on large screens) sets the brand apart from the buttons.
        int buttonsTop = emblem.y() + emblemH + (large ? 14 : 8);
        int y = buttonsTop;
        List<Slot> btns = new ArrayList<>();
        btns.add(new Slot("jogar", new Rect(pad, y, columnW, primaryH)));
        // The primary button gets 2 px more space below it than the gap between the other rows.
        y += primaryH + btnGap + 2;
        for (String id : new String[]{"umjogador", "opcoes", "mods", "sair"}) {
            btns.add(new Slot(id, new Rect(pad, y, columnW, btnH)));
            y += btnH + btnGap;
        }
        // Language + accessibility as square icons in a row under the sair row; the optional
        // "teste" pin follows them.
        btns.add(new Slot("idioma", new Rect(pad, y + 2, btnH, btnH)));
        // Square icons btnH on a side, spaced like the rows and dropped 2 px below the last row.
        btns.add(new Slot("acessibilidade", new Rect(pad + btnH + btnGap, y + 2, btnH, btnH)));
        if (testButton) {
            // 5 px more gap sets the optional pin apart from the two fixed icons.
            btns.add(new Slot("teste", new Rect(pad + 2 * (btnH + btnGap) + 5, y + 2, btnH, btnH)));
        }

        // Info card (top-right)
        int cardW = clamp(round(w * 0.29), 150, 236);
        int cardH = 44;
        Rect card = new Rect(w - pad - cardW, pad, cardW, cardH);

        // Hero, centred over the gap between the column and the card, sized to fit that gap.
        int gapL = pad + columnW;
        int gapR = card.x();
        // e.g. 854x480: column 232, card x 602, gap 354; min(250, 290) gives 250. The 90 floor
        // still applies when the gap is tiny or negative.
        int heroH = clamp(Math.min(round(h * 0.52), round((gapR - gapL) * 0.82)), 90, 300);
        Hero hero = new Hero(round((gapL + gapR) / 2.0), round(h * 0.84), heroH);

        // The button list is unmodifiable; the footer line sits 10 px above the bottom edge.
        return new ChampionsTitleLayout(w, h, pad, large, compact, emblem, wordmark, columnW,
                Collections.unmodifiableList(btns), hero, card, h - 10);
    }

    // Round half up (not half-even).
    private static int round(double v) {
        // 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.floor(v + 0.5);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
