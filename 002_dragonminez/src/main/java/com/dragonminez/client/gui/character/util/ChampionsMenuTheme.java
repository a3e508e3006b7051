/*
 * Holds the palette and drawing helpers shared by the Champions menu screens, built almost
 * entirely from filled rectangles and gradients. accent() picks a tint from the current screen and
 * its active tab; most helpers call it on every draw, so colours follow tab changes immediately.
 * plate draws the cut-corner shape that panel, header, button and stage all build on, while chrome
 * draws the full-screen backdrop. motionScreen and motionStarted hold the only mutable state,
 * timing an entrance animation that restarts whenever the current screen object changes. The text
 * helpers strip formatting codes, apply the configured menu font and trim text with an ellipsis.
 */
package com.dragonminez.client.gui.character.util;

import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.common.config.ConfigManager;

import java.lang.ref.WeakReference;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

public final class ChampionsMenuTheme {

    public static final int GOLD = 0xFFEBC568;
    public static final int CYAN = 0xFF94CFE2;
    public static final int TEXT = 0xFFE4EDF3;
    public static final int MUTED = 0xFF8C9DAC;

    public static final ResourceLocation FONT = new ResourceLocation("dragonminez", "champions_ui");

    private static final ResourceLocation VANILLA_FONT = new ResourceLocation("dragonminez", "smooth");

    public static net.minecraft.resources.ResourceLocation font() {
        // Any menu font setting other than exactly "DMZ", including null, selects FONT.
        return "DMZ".equals(ConfigManager.getUserConfig().getMenuFont())
                ? VANILLA_FONT : FONT;
    }

    private ChampionsMenuTheme() {}

    /**
     * Held weakly so a closed screen is not kept alive by this static field; compared by identity
     * to detect a screen change.
     */
    private static WeakReference<Screen> motionScreen = new WeakReference<>(null);
    private static long motionStarted;

    /**
     * Utility screens get a fixed tint, and tabbed menu screens get one per active tab; everything
     * else, including a tabbed screen with no tab, falls back to CYAN.
     */
    public static int accent() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen instanceof UtilityMenuScreen) return 0xFF88D5BC;
        if (screen instanceof BaseMenuScreen menu && menu.activeTab() != null) {
            return switch (menu.activeTab()) {
                case STATS, ARTIFACTS -> GOLD;
                case SKILLS -> CYAN;
                case PARTY -> 0xFFB6A4E3;
                case QUESTS -> 0xFFEB9B7D;
                case MISSIONS -> 0xFF92CBA8;
                case MINIGAMES -> 0xFFC2A0E7;
                case CONFIG -> 0xFFAABAC9;
            };
        }
        return CYAN;
    }

    // Ease-out cubic progress since the current screen was first seen.
    private static float entrance() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // A different screen object, or a cleared reference while a screen is open, restarts the
        // 420 ms entrance.
        if (motionScreen.get() != screen) {
            motionScreen = new WeakReference<>(screen);
            motionStarted = System.nanoTime();
        }
        // Example: 210 ms after the screen appears, t = 0.5 and the eased value is 1 - 0.125 =
        // 0.875.
        float t = Math.max(0F, Math.min(1F, (System.nanoTime() - motionStarted) / 420_000_000F));
        return 1F - (1F - t) * (1F - t) * (1F - t);
    }

    /**
     * Lists more screen types than accent() or the HUD hiding does, so it also covers race
     * selection and character customization.
     */
    public static boolean active() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        return screen instanceof BaseMenuScreen
                || screen instanceof UtilityMenuScreen
                || screen instanceof RaceSelectionScreen
                || screen instanceof CharacterCustomizationScreen;
    }

    public static MutableComponent clean(Component text) {
        // Null text becomes an empty string; the result keeps no colour, only the themed font.
        String value = ChatFormatting.m_126649_(text == null ? "" : text.getString());
        return Component.m_237113_(value == null ? "" : value).m_130948_(Style.f_131099_.m_131150_(font()));
    }

    // Maps common plain text colours onto the theme palette.
    public static int ink(int color) {
        // Alpha is masked off for matching. A matched colour returns the opaque theme constant,
        // dropping the caller's alpha (0x80FFFF00 becomes GOLD), while unmatched colours return
        // unchanged.
        return switch (color & 0xFFFFFF) {
            case 0x2BFFE2, 0x63FFFF, 0x68CCFF -> CYAN;
            case 0xFFFF00, 0xFFAA00, 0xFBC51C -> GOLD;
            case 0xFFFFFF, 0xFFD7AB -> TEXT;
            case 0xD71432, 0xD7FEF5, 0xFF00FF, 0xFF69B4 -> MUTED;
            default -> color;
        };
    }

    /**
     * Fills a rectangle whose top-left and bottom-right corners are cut diagonally by one-pixel
     * steps. Non-positive sizes draw nothing, and cut is clamped to half the shorter side, so
     * w=20, h=6, cut=4 uses cut=3.
     */
    public static void plate(GuiGraphics g, int x, int y, int w, int h, int cut, int color) {
        if (w <= 0 || h <= 0) return;
        cut = Math.max(0, Math.min(cut, Math.min(w, h) / 2));
        g.m_280509_(x, y + cut, x + w, y + h - cut, color);
        for (int i = 0; i < cut; i++) {
            g.m_280509_(x + cut - i, y + i, x + w, y + i + 1, color);
            g.m_280509_(x, y + h - i - 1, x + w - cut + i, y + h - i, color);
        }
    }

    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, accent(), 1F);
    }

    public static void panel(GuiGraphics g, int x, int y, int w, int h, int tint, float opacity) {
        // Opacity scales every layer, so 0.5 gives a body alpha of 0.47.
        if (opacity <= 0F || w <= 0 || h <= 0) return;
        plate(g, x, y, w, h, 4, alpha(0x101B27, 0.94F * opacity));
        g.m_280509_(x + 8, y, x + w - 4, y + 1, alpha(tint, 0.24F * opacity));
        // The left rail stops at 24 pixels down, or 4 above the bottom for short panels.
        g.m_280509_(x, y + 6, x + 1, y + Math.min(h - 4, 24), alpha(tint, 0.6F * opacity));
        g.m_280509_(x + 5, y, x + Math.min(w - 5, 31), y + 1, alpha(tint, 0.72F * opacity));
    }

    public static void header(GuiGraphics g, int x, int y, int w, int h) {
        plate(g, x, y, w, h, 3, 0x451F3547);
        g.m_280509_(x + 6, y + h - 1, x + Math.min(w - 6, 27), y + h, alpha(accent(), 0.48F));
    }

    public static void button(GuiGraphics g, int x, int y, int w, int h, float hover, boolean selected, boolean enabled) {
        button(g, x, y, w, h, hover, selected, enabled, accent());
    }

    public static void button(GuiGraphics g, int x, int y, int w, int h, float hover, boolean selected, boolean enabled, int tint) {
        // A disabled face ignores hover; an enabled face blends from dark toward lighter as hover
        // rises.
        int face = enabled
                ? mix(0xD5192937, 0xF02B4253, hover)
                : 0x90131F2A;
        // The warmer selected face is used only when the tint is exactly GOLD.
        int selectedFace = tint == GOLD ? 0xED302D25 : 0xED253A49;
        // A 24-high button gets a 4-pixel cut, and a 9-high one gets 3.
        plate(g, x, y, w, h, Math.min(4, h / 3), selected ? selectedFace : face);
        int accent = selected ? tint : mix(0xFF425562, tint, hover);
        // Unselected buttons draw no rails until hover passes 0.01, which keeps fully faded
        // buttons plain.
        if (selected || hover > 0.01F) {
            int rail = Math.max(0, w - 8);
            // The bottom rail grows with hover: w=100 gives rail=92, so hover 0.5 draws 46 pixels;
            // a selected button draws it at full length.
            g.m_280509_(x + 3, y + h - 2, x + 3 + Math.round(rail * (selected ? 1F : hover)), y + h - 1,
                    alpha(accent, selected ? 0.95F : hover * 0.75F));
            g.m_280509_(x + 2, y + 4, x + 3, y + h - 4, alpha(accent, selected ? 0.9F : hover * 0.5F));
            if (enabled && hover > 0.02F && w > 28) {
                // A 5-pixel brighter tip marks the growing end of the rail and is clamped so it
                // never starts left of the rail.
                int tip = x + 3 + Math.round(rail * hover);
                g.m_280509_(Math.max(x + 3, tip - 5), y + h - 3, tip, y + h - 1,
                        alpha(accent, 0.30F * hover));
            }
        }
    }

    /**
     * Interpolates each of the four channels separately, alpha included, with t clamped to 0..1;
     * mix(0xFF000000, 0xFFFFFFFF, 0.5) gives 0xFF808080.
     */
    public static int mix(int a, int b, float t) {
        t = Math.max(0, Math.min(1, t));
        // The unsigned shift keeps the alpha byte positive for colours with the top bit set.
        int aa = Math.round(((a >>> 24) * (1 - t)) + ((b >>> 24) * t));
        int r = Math.round((((a >> 16) & 255) * (1 - t)) + (((b >> 16) & 255) * t));
        int g = Math.round((((a >> 8) & 255) * (1 - t)) + (((b >> 8) & 255) * t));
        int blue = Math.round(((a & 255) * (1 - t)) + ((b & 255) * t));
        return (aa << 24) | (r << 16) | (g << 8) | blue;
    }

    public static int alpha(int c, float a) {
        // Replaces the colour's alpha: a=0.24 gives round(61.2)=61, i.e. 0x3D; out-of-range values
        // are clamped.
        return (Math.round(Math.max(0F, Math.min(1F, a)) * 255F) << 24) | (c & 0xFFFFFF);
    }

    public static void chrome(GuiGraphics g, int w, int h, Component title) {
        g.m_280024_(0, 0, w, h, 0xE30A111C, 0xF2070D16);
        float enter = entrance();
        int themeAccent = accent();
        // The accent glow, dot grid, sweep and corner marks all scale with entrance progress, so
        // they fade in together when a screen opens.
        g.m_280024_(0, 0, w, Math.min(h / 2, 180),
                alpha(themeAccent, 0.035F * enter), alpha(themeAccent, 0));

        // A dot every 38 pixels from (24,68), stopping 20 pixels from the right and 46 from the
        // bottom.
        for (int gx = 24; gx < w - 20; gx += 38) {
            for (int gy = 68; gy < h - 46; gy += 38) {
                g.m_280509_(gx, gy, gx + 1, gy + 1, alpha(themeAccent, 0.055F * enter));
            }
        }

        int railY = 50;
        // The sweep head travels from x=22 to w-22 as entrance goes from 0 to 1; sin(enter*PI)
        // makes the trail invisible at both ends and brightest halfway.
        int head = 22 + Math.round((w - 44) * enter);
        float sweep = (float) Math.sin(enter * Math.PI);
        // Twelve 2-pixel segments trail the head in 3-pixel steps with falling alpha, drawn only
        // inside the 22-pixel margins.
        for (int i = 0; i < 12; i++) {
            int sx = head - i * 3;
            if (sx >= 22 && sx < w - 22) g.m_280509_(sx, railY, sx + 2, railY + 1,
                    alpha(themeAccent, sweep * (1F - i / 12F) * 0.65F));
        }

        Font font = Minecraft.m_91087_().f_91062_;
        g.m_280614_(font, clean(Component.m_237113_("CHAMPIONS")), 22, 15, MUTED, false);
        g.m_280614_(font, fit(font, clean(title), Math.max(70, w / 2 - 24)), 22, 30, TEXT, true);

        g.m_280509_(22, 49, 22 + Math.round(76F * enter), 50, themeAccent);
        g.m_280509_(52, 49, w - 22, 50, 0x184A6879);
        g.m_280509_(22, h - 39, w - 22, h - 38, 0x153D5263);
        // Three plates step left by 9 pixels, each shorter and more opaque than the last.
        for (int i = 0; i < 3; i++) {
            int x = w - 43 - i * 9;
            plate(g, x, 20 + i * 3, 6, 18 - i * 3, 2, alpha(themeAccent, (0.10F + i * 0.06F) * enter));
        }
        for (int side = 0; side < 2; side++) {
            // Side 0 draws at x=10 and side 1 at w-11, each with a rail down to at most y=94 and
            // four 2-pixel ticks from y=101.
            int edge = side == 0 ? 10 : w - 11;
            g.m_280509_(edge, 64, edge + 1, Math.min(h - 48, 94), alpha(themeAccent, 0.24F * enter));
            for (int i = 0; i < 4; i++) {
                g.m_280509_(edge, 101 + i * 5, edge + 1, 103 + i * 5, alpha(themeAccent, 0.12F * enter));
            }
        }

    }

    public static void stage(GuiGraphics g, int x, int y, int w, int h) {
        stage(g, x, y, w, h, 17);
    }

    public static void stage(GuiGraphics g, int x, int y, int w, int h, int footer) {
        panel(g, x, y, w, h);
        g.m_280024_(x + 8, y + 8, x + w - 8, y + h - 8, 0x122C6382, 0x002C6382);
        int middle = x + w / 2;
        // The footer is limited to h-40 but never below 17; with h=200 and the default footer, the
        // floor sits 183 pixels below y.
        int floor = y + h - Math.max(17, Math.min(h - 40, footer));
        for (int i = 1; i < 5; i++) {
            // Lines sit 2, 8, 18 and 32 pixels above the floor, growing apart upward, and any
            // within 32 pixels of the top is skipped.
            int row = floor - i * i * 2;
            if (row > y + 32) g.m_280509_(x + 8, row, x + w - 8, row + 1, alpha(accent(), 0.035F + i * 0.012F));
        }
        for (int i = -2; i <= 2; i++) {
            for (int depth = 0; depth < 30; depth++) {
                // Five lines fan out toward the floor: at depth 0 the outer ones sit 16 pixels
                // from the middle, and at depth 29 about 36.
                int px = middle + Math.round(i * (8F + depth * 0.34F));
                if (px <= x + 8 || px >= x + w - 8) continue;
                g.m_280509_(px, floor - 30 + depth, px + 1, floor - 29 + depth, alpha(accent(), 0.07F));
            }
        }
        g.m_280509_(middle - w / 4, floor, middle + w / 4, floor + 1, alpha(accent(), 0.28F));
        for (int i = 0; i < 4; i++) {
            // Side marks start 44 pixels down, spaced at least 8 apart; any within 36 pixels of
            // the bottom are dropped.
            int markY = y + 44 + i * Math.max(8, (h - 100) / 4);
            if (markY < y + h - 36) {
                g.m_280509_(x + 7, markY, x + 11, markY + 1, alpha(accent(), 0.28F));
                g.m_280509_(x + w - 11, markY, x + w - 7, markY + 1, alpha(accent(), 0.28F));
            }
        }
        // Slowly rising particles above the floor line.
        double seconds = System.nanoTime() / 1_000_000_000D;
        for (int i = 0; i < 7; i++) {
            // Each particle loops about every 13.3 s (1/0.075), and the i*0.143 offset spreads the
            // seven around the cycle.
            double p = (seconds * 0.075D + i * 0.143D) % 1D;
            // The horizontal position depends only on the index, so each particle rises along a
            // fixed column.
            int px = x + 12 + (int) ((w - 24) * ((i * 0.381966D) % 1D));
            // A particle starts 3 pixels above the floor and climbs toward 34 pixels below the
            // stage top; the sine alpha fades it at both ends of its path.
            int py = floor - 3 - (int) (p * Math.max(1, floor - y - 34));
            float a = (float) (Math.sin(p * Math.PI) * 0.20D);
            g.m_280509_(px, py, px + 1, py + 2, alpha(accent(), a));
        }
    }

    /**
     * Text that fits is returned cleaned. Otherwise whole code points are removed from the end
     * until text plus ellipsis fits, so surrogate pairs are never split. If the ellipsis alone is
     * too wide, or max is not positive, the result is empty.
     */
    public static Component fit(Font font, Component text, int max) {
        if (max <= 0) return Component.m_237119_();
        text = clean(text);
        if (font.m_92852_(text) <= max) return text;
        String value = text.getString();
        while (!value.isEmpty()
                && font.m_92852_(clean(Component.m_237113_(value + "\u2026"))) > max) {
            value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
        }
        return font.m_92852_(clean(Component.m_237113_("\u2026"))) > max ? Component.m_237119_()
                : clean(Component.m_237113_(value + "\u2026"));
    }

    public static void blit(GuiGraphics g, ResourceLocation texture,
            int x, int y, int u, int v, int w, int h, int textureWidth, int textureHeight) {
        // Sizes at least 64 wide ignore the texture and draw a themed panel (30 or more tall) or
        // header instead; only narrower regions sample the texture.
        if (w >= 64 && h >= 30) {
            panel(g, x, y, w, h);
        } else if (w >= 64) {
            header(g, x, y, w, h);
        } else {
            g.m_280163_(texture, x, y, u, v, w, h, textureWidth, textureHeight);
        }
    }

    public static void blit(GuiGraphics g, ResourceLocation texture,
            int x, int y, int u, int v, int w, int h) {
        // Assumes a 256x256 texture sheet.
        blit(g, texture, x, y, u, v, w, h, 256, 256);
    }
}
