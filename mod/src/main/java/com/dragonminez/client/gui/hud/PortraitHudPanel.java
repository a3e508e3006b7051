package com.dragonminez.client.gui.hud;

import java.util.List;

/**
 * The portrait HUD panel in its own 220 by 88 unit space: frame, resource bars, labels, the gains
 * row under it and the layer drawn over the bust. It reads a {@link Model} filled each frame and
 * draws only through a {@link Pen}, so it holds no Minecraft types.
 */
public final class PortraitHudPanel {

    /** A rectangle of the panel, in panel units. */
    public record Rect(float x, float y, float w, float h) {
    }

    public static final Rect FRAME = new Rect(0f, 0f, 220f, 88f);
    public static final Rect BUST = new Rect(4f, 4f, 50f, 61f);
    public static final Rect HP = new Rect(57f, 18f, 161f, 14f);
    public static final Rect KI = new Rect(57f, 36f, 129f, 10f);
    public static final Rect STAMINA = new Rect(57f, 49f, 129f, 7f);
    /** Same place as the posture-break effect bar of {@link ChampionsPortraitHUD}. */
    public static final Rect POSTURE = new Rect(92f, 60f, 121f, 5f);
    public static final Rect CHARGE = new Rect(189f, 36f, 26f, 20f);
    /** The gains row, drawn under the frame when the coin strip is shown. */
    public static final Rect ROW = new Rect(4f, 89f, 212f, 12f);

    private static final int PLATE = 0xE5101B27, PLATE_EDGE = 0xB52B4653, TRACK = 0xEC101B27;
    private static final int GREEN = 0xFF55EE86, KI_BASE = 0xFF43D0FA, GOLD = 0xFFFFCF63, POSTURE_FILL = 0xFFFFAD5B;
    private static final int GHOST = 0xFFA97F64, BROKEN = 0xFFE06D6D, TEXT = 0xFFE2EDF2, MUTED = 0xFF8FA9B5;

    /** What the panel draws with: coloured quads, text in the HUD font and texture icons. */
    public interface Pen {
        void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
                int color1, int color2, int color3, int color4);

        /** Width of the text at scale 1, in panel units. */
        float width(String value);

        void text(String value, float x, float y, float scale, int color, boolean shadow);

        /** Native width of an icon texture, in texels. */
        int iconTexels(String texture);

        void icon(String texture, float x, float y, float size, float alpha);
    }

    /** Everything one frame of the panel shows. */
    public static final class Model {
        public double time;
        public float intro = 1f;
        public boolean effects;
        public int particles;
        /** Physical pixels per panel unit. */
        public float px = 1f;
        /** Font texels per font unit: 1 for the theme font, 2 for the vanilla one. */
        public int fontTexels = 1;
        public boolean numbers;
        public boolean releaseNumber;
        public CombatResourceMotion hp, ki, stamina, posture;
        public boolean showKi = true;
        public boolean hasPosture, postureBroken, postureKnown;
        public float kiNumberAlpha = 1f;
        public String name;
        public PortraitHudTheme theme = PortraitHudTheme.BASE;
        public float flash;
        public float charge;
        public boolean cooling;
        public float kiGlow;
        public String nextLabel;
        public int nextAcc;
        public int release;
        public String bp, hpText, kiText, staText;
        public float bpFlash;
        public boolean bpUp;
        public float passive = -1f;
        public float passivePulse;
        public boolean row;
        public List<PortraitHudGains.Cell> cells = List.of();
        public List<PortraitHudGains.Chip> chips = List.of();
        public float tpFraction = -1f;
        public String tpCap;
        public String formLabel, race;
        public String lblVida, lblPoder, lblPostura, lblPronto, lblPassiva;
    }

    private PortraitHudPanel() {
    }

    /** Frame plates, the bust backdrop and the theme accents. */
    public static void back(Pen pen, Model m) {
        float a = fade(m);
        PortraitHudTheme theme = theme(m);
        rect(pen, 3f, 3f, 50f, 82f, alpha(PLATE_EDGE, a));
        rect(pen, BUST.x(), BUST.y(), BUST.w(), 80f, alpha(PLATE, a));
        rect(pen, 55f, 3f, 165f, 82f, alpha(0xAF101B27, a));
        rect(pen, 58f, 57f, 158f, 27f, alpha(0x74101B27, a));
        int acc = 0xFF000000 | theme.acc();
        rect(pen, 63f, 3f, 151f, 1f, alpha(acc, a * 0.35f));
        rect(pen, 63f, 84f, 139f, 1f, alpha(acc, a * 0.35f));
        rect(pen, 10f, 3f, 16f, 1f, alpha(acc, a * 0.55f));
        rect(pen, 3f, 12f, 1f, 16f, alpha(acc, a * 0.55f));
        if (theme.flames() > 0f) {
            // The aura rises behind the bust, stronger with the flame intensity.
            int aura = 0xFF000000 | theme.aura();
            float f = theme.flames() * a;
            gradient(pen, BUST.x(), BUST.y() + BUST.h() * 0.35f, BUST.w(), BUST.h() * 0.65f,
                    alpha(aura, 0f), alpha(aura, 0.35f * f));
        }
        if (m.row) rect(pen, ROW.x() - 1f, ROW.y() - 1f, ROW.w() + 2f, ROW.h() + 2f, alpha(PLATE, a * 0.9f));
    }

    /** The bar tracks and fills: health, ki, stamina, posture and the transformation charge. */
    public static void resourcesBars(Pen pen, Model m) {
        float a = fade(m);
        bar(pen, HP, m.hp, GREEN, a);
        if (m.showKi) {
            int ki = mix(KI_BASE, 0xFF000000 | theme(m).aura(), theme(m).flames() * 0.6f);
            bar(pen, KI, m.ki, ki, a);
            if (m.kiGlow > 0.01f) {
                float front = KI.w() * front(m.ki);
                gradient(pen, KI.x(), KI.y() - 1f, front, KI.h() + 2f, alpha(ki, 0f), alpha(0xFFFFFFFF, m.kiGlow * 0.35f * a));
            }
        }
        bar(pen, STAMINA, m.stamina, GOLD, a);
        if (m.hasPosture && m.postureKnown) {
            bar(pen, POSTURE, m.posture, m.postureBroken ? BROKEN : POSTURE_FILL, a);
        }
        if (m.charge > 0f || m.cooling) {
            rect(pen, CHARGE.x(), CHARGE.y(), CHARGE.w(), CHARGE.h(), alpha(TRACK, a));
            int color = m.cooling ? MUTED : m.nextAcc != 0 ? 0xFF000000 | m.nextAcc : 0xFF000000 | theme(m).acc();
            float fill = CHARGE.h() * clamp(m.charge);
            gradient(pen, CHARGE.x() + 1f, CHARGE.y() + CHARGE.h() - fill, CHARGE.w() - 2f, fill,
                    alpha(mix(color, 0xFFFFFFFF, 0.4f), a), alpha(color, a));
        }
    }

    /** Labels and numbers over the bars, the name, form, battle power and release. */
    public static void resourcesTop(Pen pen, Model m) {
        float a = fade(m);
        float s = sharp(m, 3.5f);
        int acc = 0xFF000000 | theme(m).acc2();
        pen.text(m.name, 60f, 6f, s, alpha(TEXT, a), true);
        String form = m.formLabel == null ? "" : m.formLabel;
        String top = m.race == null || m.race.isEmpty() ? form : form.isEmpty() ? m.race : m.race + " · " + form;
        right(pen, top, 214f, 6f, s * 0.8f, alpha(acc, a));
        pen.text(m.lblVida, HP.x() + 3f, HP.y() + (HP.h() - 7f * s) / 2f, s, alpha(TEXT, a), true);
        if (m.hpText != null) right(pen, m.hpText, HP.x() + HP.w() - 6f, HP.y() + (HP.h() - 7f * s) / 2f, s, alpha(TEXT, a));
        if (m.showKi && m.kiText != null) {
            right(pen, m.kiText, KI.x() + KI.w() - 4f, KI.y() + (KI.h() - 7f * s * 0.8f) / 2f, s * 0.8f,
                    alpha(TEXT, a * clamp(m.kiNumberAlpha)));
        }
        if (m.staText != null) right(pen, m.staText, STAMINA.x() + STAMINA.w() - 4f, STAMINA.y(), s * 0.7f, alpha(TEXT, a));
        if (m.hasPosture) pen.text(m.lblPostura, 60f, POSTURE.y() - 1f, s * 0.7f, alpha(MUTED, a), false);
        if (m.bp != null) {
            pen.text(m.lblPoder, 60f, 73f, s * 0.8f, alpha(MUTED, a), false);
            int bpColor = mix(TEXT, m.bpUp ? GREEN : BROKEN, clamp(m.bpFlash));
            right(pen, m.bp, 214f, 73f, s, alpha(bpColor, a));
        }
        if (m.charge > 0f && !m.cooling) {
            String label = m.charge >= 1f && m.lblPronto != null ? m.lblPronto : m.nextLabel;
            if (label != null) right(pen, label, CHARGE.x() - 2f, CHARGE.y() - 9f, s * 0.7f,
                    alpha(m.nextAcc != 0 ? 0xFF000000 | m.nextAcc : acc, a));
        }
        if (m.releaseNumber) {
            String release = m.release + "%";
            float w = pen.width(release) * s * 0.7f;
            pen.text(release, CHARGE.x() + (CHARGE.w() - w) / 2f, CHARGE.y() + CHARGE.h() + 1f, s * 0.7f, alpha(GOLD, a), true);
        }
    }

    /** The gains row: one icon and value per cell, the "+N" chips over them and the TP bar. */
    public static void gains(Pen pen, Model m) {
        if (!m.row || m.cells == null || m.cells.isEmpty()) return;
        float a = fade(m);
        float s = sharp(m, 3.5f) * 0.8f;
        float column = ROW.w() / m.cells.size();
        for (int i = 0; i < m.cells.size(); i++) {
            PortraitHudGains.Cell cell = m.cells.get(i);
            float x = ROW.x() + column * i + 2f;
            float y = ROW.y() + 2f;
            float size = 8f;
            if (cell.icon() != null) pen.icon(cell.icon(), x, y, size, a);
            int color = cell.zero() ? MUTED : cell.sign() > 0 ? mix(TEXT, GREEN, cell.glow())
                    : cell.sign() < 0 ? mix(TEXT, BROKEN, cell.glow()) : TEXT;
            float tx = x + size + 2f;
            // While rolling, the old value leaves upward and the new one comes in from below.
            if (cell.before() != null && cell.roll() < 1f) {
                pen.text(cell.before(), tx, y - 4f * cell.roll(), s, alpha(color, a * (1f - cell.roll())), false);
                pen.text(cell.value(), tx, y + 4f * (1f - cell.roll()), s, alpha(color, a * cell.roll()), false);
            } else {
                pen.text(cell.value(), tx, y, s, alpha(color, a), false);
            }
            if ("tp".equals(cell.id()) && m.tpFraction >= 0f) {
                float w = column - 6f;
                rect(pen, x, ROW.y() + ROW.h() - 2f, w, 1f, alpha(TRACK, a));
                rect(pen, x, ROW.y() + ROW.h() - 2f, w * clamp(m.tpFraction), 1f, alpha(GOLD, a));
            }
        }
        if (m.chips != null) for (PortraitHudGains.Chip chip : m.chips) {
            if (chip.column() < 0 || chip.column() >= m.cells.size()) continue;
            float x = ROW.x() + column * chip.column() + 12f;
            float scale = s * (1f + 0.2f * chip.bump());
            pen.text(chip.text(), x, ROW.y() - 8f + chip.dy(), scale, alpha(GREEN, a * clamp(chip.alpha())), true);
        }
    }

    /** How far the bust is moved right: it slides in from the left during the intro. */
    public static float bustShift(Model m) {
        return -12f * (1f - clamp(m.intro));
    }

    /** The frame over the bust, its shading and the passive pips. */
    public static void bustFront(Pen pen, Model m) {
        float a = fade(m);
        int acc = 0xFF000000 | theme(m).acc();
        gradient(pen, BUST.x(), BUST.y() + BUST.h() - 14f, BUST.w(), 14f, alpha(PLATE, 0f), alpha(PLATE, a));
        rect(pen, BUST.x(), BUST.y(), BUST.w(), 1f, alpha(acc, a * 0.6f));
        rect(pen, BUST.x(), BUST.y() + BUST.h(), BUST.w(), 1f, alpha(acc, a * 0.6f));
        if (m.passive >= 0f) {
            float s = sharp(m, 3.5f) * 0.6f;
            pen.text(m.lblPassiva, BUST.x() + 2f, BUST.y() + BUST.h() + 3f, s, alpha(MUTED, a), false);
            int filled = Math.min(5, (int) Math.floor(clamp(m.passive) * 5f + 0.001f));
            for (int i = 0; i < 5; i++) {
                float x = BUST.x() + 3f + i * 9f;
                int color = i < filled ? mix(GOLD, 0xFFFFFFFF, i == filled - 1 ? clamp(m.passivePulse) : 0f) : TRACK;
                rect(pen, x, BUST.y() + BUST.h() + 11f, 7f, 2f, alpha(color, a));
            }
        }
    }

    /** A white flash over the whole panel when the look changes. */
    public static void flash(Pen pen, Model m) {
        if (m.flash <= 0.01f) return;
        rect(pen, FRAME.x() + 3f, FRAME.y() + 3f, FRAME.w() - 6f, FRAME.h() - 6f,
                alpha(0xFFFFFFFF, clamp(m.flash) * 0.45f * fade(m)));
    }

    /**
     * The text scale that gives a glyph half height of about {@code halfHeight} panel units and
     * lands each font texel on whole physical pixels.
     */
    public static float sharp(Model m, float halfHeight) {
        float wanted = halfHeight / 3.5f;
        int texels = Math.max(1, m.fontTexels);
        if (!(m.px > 0f) || !Float.isFinite(m.px)) return wanted;
        int pixels = Math.max(1, Math.round(wanted * m.px * texels));
        return pixels / (m.px * texels);
    }

    private static void bar(Pen pen, Rect r, CombatResourceMotion motion, int fill, float a) {
        rect(pen, r.x(), r.y(), r.w(), r.h(), alpha(0xE63C5867, a));
        rect(pen, r.x() + 1f, r.y() + 1f, r.w() - 2f, r.h() - 2f, alpha(TRACK, a));
        float inner = r.w() - 2f;
        float ghost = motion == null ? 0f : clamp(motion.ghost());
        float front = front(motion);
        if (ghost > front + 0.001f) rect(pen, r.x() + 1f, r.y() + 1f, inner * ghost, r.h() - 2f, alpha(GHOST, a));
        float w = inner * front;
        float mid = (r.h() - 2f) * 0.36f;
        gradient(pen, r.x() + 1f, r.y() + 1f, w, mid, alpha(mix(fill, 0xFFF3FFF6, 0.43f), a), alpha(fill, a));
        gradient(pen, r.x() + 1f, r.y() + 1f + mid, w, r.h() - 2f - mid, alpha(fill, a), alpha(mix(fill, 0xFF082839, 0.48f), a));
        if (motion != null && motion.damage() > 0.005f) {
            rect(pen, r.x() + 1f, r.y() + 1f, w, r.h() - 2f, alpha(0xFFFFFFED, clamp(motion.damage()) * 0.28f * a));
        }
    }

    private static float front(CombatResourceMotion motion) {
        return motion == null ? 0f : clamp(motion.front());
    }

    private static PortraitHudTheme theme(Model m) {
        return m.theme == null ? PortraitHudTheme.BASE : m.theme;
    }

    private static float fade(Model m) {
        return clamp(m.intro);
    }

    private static void right(Pen pen, String value, float right, float y, float scale, int color) {
        if (value == null || value.isEmpty()) return;
        pen.text(value, right - pen.width(value) * scale, y, scale, color, true);
    }

    private static void rect(Pen pen, float x, float y, float w, float h, int color) {
        if (w <= 0f || h <= 0f || color >>> 24 == 0) return;
        pen.quad(x, y, x + w, y, x + w, y + h, x, y + h, color, color, color, color);
    }

    private static void gradient(Pen pen, float x, float y, float w, float h, int top, int bottom) {
        if (w <= 0f || h <= 0f || (top >>> 24 == 0 && bottom >>> 24 == 0)) return;
        pen.quad(x, y, x + w, y, x + w, y + h, x, y + h, top, top, bottom, bottom);
    }

    private static float clamp(float v) {
        return Float.isFinite(v) ? Math.max(0f, Math.min(1f, v)) : 0f;
    }

    /** The colour with its alpha multiplied by {@code mul}. */
    private static int alpha(int color, float mul) {
        int a = Math.round((color >>> 24) * clamp(mul));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /** Channel-wise blend from a to b, alpha included. */
    private static int mix(int a, int b, float t) {
        t = clamp(t);
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int ca = a >>> shift & 255, cb = b >>> shift & 255;
            out |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }
}
