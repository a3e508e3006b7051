package com.dragonminez.champions.client.radar;

import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosDominionRelation;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * The full-screen map. A client-only {@link RadarCanvas} draws the shared sky disc
 * ({@link RadarScope}) on the menu's panel card, then the names are overlaid by the
 * menu's own fitting + hit-testing, capped at a readable density.
 */
public final class RadarScreenMap {
    private static final int ACCENT = 0xFF80EDFF;

    private static final int MAX_LABELS = 24;
    private final RadarCanvas canvas = new RadarCanvas();
    private final RadarScope.View view = new RadarScope.View();
    private double zoom = 1.0;
    private double shownRange;
    private int hover = -1;
    /** Cached geometry for tooltip and labels. */
    private float cx, cy, r;
    private final int[] labelBox = new int[MAX_LABELS * 4];
    private final double[] d2 = new double[2];

    public static int colorOf(CosmosBodyStateS2C star) {
        return RadarScope.colorOf(star);
    }

    public void zoom(double amount) {
        zoom = Math.max(0.02, Math.min(60.0, zoom * Math.pow(1.35, amount)));
    }

    public void render(GuiGraphics g, Font font, int x, int y, int w, int h, float alpha,
                       float turn, String selected, boolean route, int mx, int my, float dt, int listRows) {
        ChampionsMenuTheme.panel(g, x, y, w, h, ACCENT, alpha);
        CosmosRadarModel m = CosmosRadarModel.INSTANCE;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        cx = x + w / 2f;
        cy = y + (h - 12) / 2f + 2f;
        r = Math.max(20f, Math.min(w - 28, h - 40) / 2f);

        // Range: the farthest discovered, non-hidden system (or 200 as a floor), zoom factor, ease.
        double far = 200.0;
        for (int i = 0; i < m.n; i++) if ((m.flags[i] & 5) == 1)
            far = Math.max(far, m.dist[i]);
        double want = Math.max(100.0, Math.min(800000.0, far * 1.08 / zoom));
        shownRange = RadarMath.easeRange(shownRange, want, 7.0, shownRange <= 0 ? 1.0 : dt);

        LocalPlayer p = mc.f_91074_;
        RadarScope.View v = view;
        v.cx = cx; v.cy = cy; v.r = r;
        v.range = shownRange;
        v.yaw = turn;
        v.px = p.m_20185_(); v.py = p.m_20186_() + p.m_20206_() * 0.5; v.pz = p.m_20189_();
        v.halfFov = CosmosRadarHud.halfFov(mc);
        v.alpha = alpha;
        v.time = (m.ticks + mc.m_91296_()) / 20.0;
        v.target = m.indexOf(selected);
        v.targetSolid = true; // Target ring drawn solid.
        v.route = route;
        v.hover = hover;
        v.markScale = 1.6f;

        canvas.begin(g, alpha);
        RadarScope.draw(canvas, v);
        canvas.end();

        hover = pickIndex(mx, my);

        // Names: target first, then the rest in reverse draw order;
        // capped, and a new name only lands where nothing overlaps.
        int labelN = 0;
        if (v.target >= 0) labelN = label(g, font, m, v.target, labelN, 0xFFEBC568);
        for (int o = m.n - 1; o >= 0 && labelN < MAX_LABELS; o--) {
            int i = m.order[o];
            if (i == v.target || m.names[i] == null) continue;
            if ((m.flags[i] & 4) != 0) continue;
            if (RadarMath.octNorm(m.sx[i], m.sy[i]) > r - 3f) continue;
            labelN = label(g, font, m, i, labelN, i == hover ? 0xFFE4EDF3 : 0xFF8C9DAC);
        }

        // North marker on the rim.
        RadarMath.heading(0.0, -1.0, turn, d2);
        double len = Math.max(1e-6, Math.hypot(d2[0], d2[1]));
        double nx = d2[0] / len;
        double ny = d2[1] / len;
        double rim = r / Math.max(Math.abs(nx), Math.max(Math.abs(ny), (Math.abs(nx) + Math.abs(ny)) / Math.sqrt(2.0)));
        Component north = ChampionsMenuTheme.clean(Component.m_237113_("N"));
        int nw = font.m_92852_(north);
        int tx = Math.round((float) (cx + nx * (rim - 9))) - nw / 2;
        int ty = Math.round((float) (cy + ny * (rim - 9))) - 4;
        g.m_280614_(font, north, tx, ty, ChampionsMenuTheme.alpha(0xFFEBC568, 0.85f * alpha), false);

        // Bottom line: current frame range <-> interaction hint.
        Component range = ChampionsMenuTheme.clean(Component.m_237113_(CosmosRadarHud.distance(shownRange)));
        Component hint = ChampionsMenuTheme.clean(Component.m_237115_("gui.dragonminez.radar.zoom"));
        g.m_280614_(font, range, x + 10, y + h - 13, 0xFF8C9DAC, false);
        // The same hint budget drives both the fit and the right-aligned start, so they always agree.
        int hintBudget = w - 30 - font.m_92852_(range);
        g.m_280614_(font, ChampionsMenuTheme.fit(font, hint, hintBudget),
                x + w - 10 - Math.min(font.m_92852_(hint), hintBudget), y + h - 13,
                ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.7f), false);
    }

    /** Places one name at the marker's right (left on overflow) when it overlaps no earlier label; returns the box count. */
    private int label(GuiGraphics g, Font font, CosmosRadarModel m, int i, int boxN, int color) {
        if (m.names[i] == null || RadarMath.octNorm(m.sx[i], m.sy[i]) > r - 3f) return boxN;
        Component text = ChampionsMenuTheme.clean(Component.m_237113_(m.names[i]));
        int lw = font.m_92852_(text);
        int ox = Math.round(cx + m.sx[i]) + 7;
        int oy = Math.round(cy + m.sy[i]) - 4;
        if (ox + lw > cx + r) ox = Math.round(cx + m.sx[i]) - 7 - lw;
        for (int b = 0; b < boxN; b++)
            if (ox < labelBox[4 * b] + labelBox[4 * b + 2] + 2
                    && ox + lw + 2 > labelBox[4 * b]
                    && oy < labelBox[4 * b + 1] + labelBox[4 * b + 3]
                    && oy + 10 > labelBox[4 * b + 1]) return boxN;
        ChampionsMenuTheme.plate(g, ox - 2, oy - 1, lw + 4, 11, 2, 0x9A07101A);
        g.m_280614_(font, text, ox, oy + 1, color, false);
        labelBox[4 * boxN] = ox;
        labelBox[4 * boxN + 1] = oy;
        labelBox[4 * boxN + 2] = lw;
        labelBox[4 * boxN + 3] = 10;
        return boxN + 1;
    }

    /** Index of the nearest discovered system within 8 px of the cursor, or -1. */
    private int pickIndex(double mx, double my) {
        CosmosRadarModel m = CosmosRadarModel.INSTANCE;
        int best = -1;
        double bestD = 64;
        double[] p = d2;
        for (int i = 0; i < m.n; i++) {
            if ((m.flags[i] & 5) != 1) continue;
            RadarMath.clampOct(m.sx[i], m.sy[i], r - 3, p);
            double dx = cx + p[0] - mx;
            double dy = cy + p[1] - my;
            double d = dx * dx + dy * dy;
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /** Star id under the cursor, or null (discovered systems only). */
    public String pick(double mx, double my) {
        int i = pickIndex(mx, my);
        return i < 0 ? null : CosmosRadarModel.INSTANCE.ids[i];
    }

    /** Hover card of the system under the cursor, drawn by the screen's tooltip layer. */
    public void tooltip(GuiGraphics g, Font font, int mx, int my) {
        CosmosRadarModel m = CosmosRadarModel.INSTANCE;
        if (hover < 0 || hover >= m.n || m.names[hover] == null) return;
        List<Component> lines = new ArrayList<>(3);
        lines.add(ChampionsMenuTheme.clean(Component.m_237113_(m.names[hover])));
        StringBuilder line2 = new StringBuilder(CosmosRadarHud.distance(m.surf[hover]));
        int level = CosmosRadarCatalog.level(m.ids[hover]);
        if (level > 0) line2.append("  ").append(Component.m_237110_(
                "gui.dragonminez.radar.hud.level", level).getString());
        lines.add(ChampionsMenuTheme.clean(Component.m_237113_(line2.toString())));
        g.m_280666_(font, lines, mx, my);
    }

    /** The small symbol used in picker rows, drawn with the same scope glyph as the disc. */
    public void rowMarker(GuiGraphics g, CosmosBodyStateS2C body, int color, int cx, int cy) {
        int flags = body.discovered() ? 1 : 0;
        if (body.kind() == CosmosBodyKind.STAR) flags |= 0x20;
        else if (body.kind() == CosmosBodyKind.MOON) flags |= 0x40;
        else if (body.kind() == CosmosBodyKind.GAS_GIANT) flags |= 0x80;
        else if (body.kind() == CosmosBodyKind.RINGED_PLANET) flags |= 0x100;
        canvas.begin(g, 1f);
        RadarScope.marker(canvas, cx, cy, 2.1f, flags, color, body.discovered());
        if (body.dominionRelation() == CosmosDominionRelation.OWN) {
            canvas.rect(cx + 6, cy - 7, 2f, 6f, RadarCanvas.argb(0x9ED7B8, 1f)); // own-dominion bar
        }
        canvas.end();
    }
}
