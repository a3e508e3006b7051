/*
 * Draws a radar display on an octagonal scope: a shaded face, a view wedge, guide rings and a
 * crosshair, then the bodies held by CosmosRadarModel.INSTANCE projected around the viewer, the
 * target with an optional route line, and the viewer glyph on top. draw is the entry point; it
 * writes each body's screen offset into the model's sx/sy arrays and then hands bodies to
 * drawBody, which chooses between an in-scope marker and a rim arrow. All geometry is built in the
 * shared static scratch arrays, which every helper overwrites, so each result must reach the
 * canvas before the next helper runs, and calls must stay on one thread.
 */
package com.dragonminez.champions.client.radar;

import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.network.CosmosBodyStateS2C;

final class RadarScope {
    private RadarScope(){}

    static final int CYAN = 0x94CFE2, GOLD = 0xEBC568, MUTED = 0x8C9DAC, TEXT = 0xE4EDF3,
            OWN = 0x9ED7B8, DANGER = 0xFF8E74, WARN = 0xFFC98A, ENTRY = 0x80EDFF,
            FACE_CENTRE = 0x15283A, FACE_RIM = 0x091119;
    static final int EDGE_OTHERS = 6;
    /**
     * Bodies whose nearRank lies in 0 to MAX_UNKNOWN - 1 may show a rim arrow; bodies with a
     * negative rank below -MAX_UNKNOWN are skipped unless hovered.
     */
    static final int MAX_UNKNOWN = 6;
    /**
     * Caps how many asteroid dots one frame draws.
     */
    static final int MAX_ASTEROIDS = 48;
    /**
     * Unit circle sampled at 28 evenly spaced angles, scaled by a radius in disc to make planet
     * outlines.
     */
    private static final int DISC_SEGMENTS = 28;
    private static final float[] UNIT_X = new float[DISC_SEGMENTS];
    private static final float[] UNIT_Y = new float[DISC_SEGMENTS];
    static {
        for(int i = 0; i < DISC_SEGMENTS; i++){
            double a = Math.PI * 2.0 * i / DISC_SEGMENTS;
            UNIT_X[i] = (float)Math.cos(a);
            UNIT_Y[i] = (float)Math.sin(a);
        }
    }
    /**
     * Marker outline points start at 15 degrees, half of the 30-degree step, so the twelve-sided
     * marker has flat edges at top, bottom, left and right.
     */
    private static final int MARK_SEGMENTS = 12;
    private static final float[] MARK_X = new float[MARK_SEGMENTS];
    private static final float[] MARK_Y = new float[MARK_SEGMENTS];
    static {
        for(int i = 0; i < MARK_SEGMENTS; i++){
            double a = Math.PI * 2.0 * i / MARK_SEGMENTS + Math.PI / 12.0;
            MARK_X[i] = (float)Math.cos(a);
            MARK_Y[i] = (float)Math.sin(a);
        }
    }
    /**
     * Shared point buffer of 44 x,y pairs; the largest fill is the 28-point disc, and the spare
     * room lets CLIP hold the vertices the clip adds.
     */
    private static final float[] POLY = new float[88];
    private static final float[] CLIP = new float[POLY.length];
    private static final float[] TMP = new float[POLY.length];
    /**
     * D2 receives a clamped point and SEG a clipped segment's two endpoints.
     */
    private static final double[] D2 = new double[2];
    private static final double[] SEG = new double[4];

    /**
     * Per-frame scope settings: centre and radius in pixels, the world distance shown at the rim,
     * yaw in degrees, viewer position, half view angle in degrees, animation time, and model
     * indices of the target and hovered body, where -1 means none.
     */
    static final class View {
        float cx, cy, r;
        double range;
        double yaw;
        double px, py, pz;
        float halfFov = 35f;
        float alpha = 1f;
        double time;
        int target = -1;
        boolean targetSolid;
        boolean route;
        int hover = -1;
        float markScale = 1f;
    }

    /**
     * Named bodies get fixed colours; any other body falls back to its kind, then to its visual
     * profile, and a null profile is matched as an empty string so it lands on the default teal.
     */
    static int colorOf(CosmosBodyStateS2C b){
        return switch(b.bodyId()){
            case "dragonminez:sun" -> 0xFFCB68;
            case "dragonminez:mercury" -> 0xB8A394;
            case "dragonminez:venus" -> 0xE8C88B;
            case "dragonminez:earth" -> 0x5FA8E8;
            case "dragonminez:moon" -> 0xC9D4DE;
            case "dragonminez:mars" -> 0xE68268;
            case "dragonminez:jupiter" -> 0xE4AC77;
            case "dragonminez:europa" -> 0xDCE6EE;
            case "dragonminez:saturn" -> 0xFFDEAF;
            case "dragonminez:titan" -> 0xE0B26A;
            case "dragonminez:uranus" -> 0xB3FAE8;
            case "dragonminez:neptune" -> 0x759FFF;
            case "dragonminez:namek" -> 0x7FD98A;
            case "dragonminez:vegeta" -> 0xD9735A;
            default -> b.kind() == CosmosBodyKind.STAR ? 0xFFCB68
                    : b.kind() == CosmosBodyKind.ASTEROID ? MUTED
                    : switch(b.visualProfile() == null ? "" : b.visualProfile()){
                        case "OCEAN" -> 0x5FA8E8;
                        case "ALIEN" -> 0x74D6C7;
                        case "ROCKY" -> 0xC8A27E;
                        case "BARREN" -> 0xA8A39A;
                        case "LUNAR" -> 0xC9D4DE;
                        case "VOLCANIC" -> 0xE07A52;
                        case "GAS_GIANT" -> 0xE4AC77;
                        case "CRYSTALLINE" -> 0xB59CF0;
                        default -> 0x74D6C7;
                    };
        };
    }

    static void draw(RadarCanvas g, View v){
        CosmosRadarModel m = CosmosRadarModel.INSTANCE;
        float r = v.r;
        float cx = v.cx, cy = v.cy;

        // Octagonal face, with the gradient centre raised by 15% of the radius so the top reads
        // lighter.
        for(int i = 0; i < 8; i++){
            POLY[2 * i] = (float)RadarMath.vertexX(i, r);
            POLY[2 * i + 1] = (float)RadarMath.vertexY(i, r);
        }
        g.polygonRadial(POLY, 8, cx, cy, cx, cy - r * 0.15f,
                RadarCanvas.argb(FACE_CENTRE, 0.90f), RadarCanvas.argb(FACE_RIM, 0.95f));

        // The wedge points straight up because screen y grows downward, so -90 degrees is up; with
        // halfFov 35 the edges sit at -125 and -55 degrees.
        double a0 = Math.toRadians(-90f - v.halfFov);
        double a1 = Math.toRadians(-90f + v.halfFov);
        POLY[0] = 0f;
        POLY[1] = 0f;
        POLY[2] = (float)(Math.cos(a0) * r * 3.0);
        POLY[3] = (float)(Math.sin(a0) * r * 3.0);
        POLY[4] = (float)(Math.cos(a1) * r * 3.0);
        POLY[5] = (float)(Math.sin(a1) * r * 3.0);
        // The edges reach 3r so the triangle always crosses the rim, and the clip trims it to the
        // octagon just inside the border.
        int n = RadarMath.clipConvex(POLY, 3, r - 0.5, CLIP, TMP);
        if(n > 0){
            g.polygonRadial(CLIP, n, cx, cy, cx, cy,
                    RadarCanvas.argb(CYAN, 0.13f), RadarCanvas.argb(CYAN, 0.02f));
        }

        octRing(g, cx, cy, r * 0.5f, 1f, RadarCanvas.argb(CYAN, 0.16f));
        segment(g, cx, cy, r, 0, -r, 0, r, 1f, RadarCanvas.argb(CYAN, 0.07f));
        segment(g, cx, cy, r, -r, 0, r, 0, 1f, RadarCanvas.argb(CYAN, 0.07f));

        // Pixels per world unit, so a body at distance range lands on the rim; a range below 1 is
        // treated as 1 to avoid dividing by zero.
        double k = r / Math.max(1.0, v.range);
        double yaw = Math.toRadians(v.yaw);
        double sn = Math.sin(yaw), cs = Math.cos(yaw);

        for(int i = 0; i < m.n; i++){
            double dx = m.x[i] - v.px;
            double dz = m.z[i] - v.pz;

            // Rotates the horizontal offset by yaw so the facing direction points up the scope;
            // height is ignored. With yaw 0, r 50, range 100, a body 10 units along +z gives sx 0,
            // sy -5, five pixels above centre, and one 10 units along -x gives sx 5, to the right.
            m.sx[i] = (float)((-cs * dx - sn * dz) * k);
            m.sy[i] = (float)((sn * dx - cs * dz) * k);
        }

        // flag 4 marks asteroids, drawn as small dots up to MAX_ASTEROIDS
        int shown = 0;
        // Walks the order array from its last entry backwards, counting only dots actually drawn,
        // so bodies outside the scope do not use up the 48 slots.
        for(int o = m.n - 1; o >= 0 && shown < MAX_ASTEROIDS; o--){
            int i = m.order[o];
            if((m.flags[i] & 4) == 0) continue;

            float sxp = m.sx[i], syp = m.sy[i];
            // octNorm measures distance in the octagon's own shape, so a dot is kept only if it
            // sits 1.5 px inside the rim.
            if(RadarMath.octNorm(sxp, syp) > r - 1.5) continue;
            shown++;
            float d = 0.8f * v.markScale;
            g.rect(cx + sxp - d, cy + syp - d, 2f * d, 2f * d, RadarCanvas.argb(MUTED, 0.55f));
        }

        // The target is skipped here and drawn after the loop so it lands on top of all other
        // bodies.
        for(int o = 0; o < m.n; o++){
            int i = m.order[o];
            if((m.flags[i] & 4) != 0) continue;
            if(i == v.target) continue;
            int rank = m.nearRank[i];
            // Example: rank -3 is drawn with no rim arrow, rank -7 is skipped unless hovered, and
            // rank 2 is drawn and may get a rim arrow.
            if(rank < 0 && -rank > MAX_UNKNOWN && i != v.hover) continue;
            boolean unknown = rank >= 0 && rank < MAX_UNKNOWN;
            drawBody(g, v, m, i, k, false, unknown);
        }

        // The bounds check keeps a stale target index from reading past the model's n bodies.
        if(v.target >= 0 && v.target < m.n){
            if(v.route) routeLine(g, v, m.sx[v.target], m.sy[v.target]);
            drawBody(g, v, m, v.target, k, true, true);
        }

        // The outer ring and the gold north tick are painted after the bodies so they cover the
        // clipped edges of discs and dashes.
        octRing(g, cx, cy, r, 1f, RadarCanvas.argb(CYAN, 0.55f));
        g.tri(cx - 3f, cy - r + 0.5f, cx + 3f, cy - r + 0.5f, cx, cy - r + 3.5f,
                RadarCanvas.argb(GOLD, 0.85f));

        player(g, cx, cy, v.markScale);
    }

    /**
     * Draws one body and returns true only when it was outside the scope and a rim arrow was
     * drawn; edgeAllowed gates that arrow for bodies that are neither target nor hovered.
     */
    private static boolean drawBody(RadarCanvas g, View v, CosmosRadarModel m, int i, double k,
                                    boolean target, boolean edgeAllowed){
        float r = v.r, cx = v.cx, cy = v.cy;
        float bx = m.sx[i], by = m.sy[i];
        int flags = m.flags[i];
        int col = m.color[i];
        boolean discovered = (flags & 1) != 0;
        if(!discovered) col = MUTED;
        float pr = (float)(m.radius[i] * k);
        double dist = RadarMath.octNorm(bx, by);
        boolean hot = i == v.hover;

        // Discs under 2.2 px are skipped, as the marker already covers them; the 1.42 factor keeps
        // discs whose edge can still reach inside the octagon even when their centre lies past the
        // rim.
        if(pr >= 2.2f && dist - pr * 1.42 < r){
            float a = discovered ? 0.24f : 0.12f;
            disc(g, cx, cy, r, bx, by, pr, RadarCanvas.argb(col, a),
                    RadarCanvas.argb(col, discovered ? 0.75f : 0.40f), 1f, false);
        }
        // The dashed entry ring is shown only for the target, and only when it has flag 2 and is
        // discovered.
        if(target && (flags & 2) != 0 && discovered){
            float er = (float)(m.entry[i] * k);
            if(er >= 3f && dist - er * 1.42 < r){
                disc(g, cx, cy, r, bx, by, er, 0, RadarCanvas.argb(ENTRY, 0.50f), 1f, true);
            }
        }

        // In-scope markers must sit 2.5 px inside the rim; the target is scaled by 1.15 and a
        // hovered body by 1.25, and both factors multiply.
        if(dist <= r - 2.5){
            float s = v.markScale * (target ? 1.15f : 1f) * (hot ? 1.25f : 1f);
            if((flags & 8) != 0){
                // p swings between 0 and 1, so the warning ring's radius grows from 4.5s to 6s and
                // its alpha rises from 0.45 to 0.85 as it pulses.
                float p = (float)(0.5 + 0.5 * Math.sin(v.time * 6.0));
                octRingAt(g, cx + bx, cy + by, (4.5f + 1.5f * p) * s, 1f,
                        RadarCanvas.argb(DANGER, 0.45f + 0.40f * p));
            }
            marker(g, cx + bx, cy + by, s, flags, col, discovered);
            // Flag 0x10 adds a small pole and pennant in the OWN colour to the upper right of the
            // marker.
            if((flags & 0x10) != 0){
                g.rect(cx + bx + 3.2f * s, cy + by - 4.6f * s, 1.2f * s, 3.6f * s,
                        RadarCanvas.argb(OWN, 0.95f));
                g.tri(cx + bx + 4.4f * s, cy + by - 4.6f * s, cx + bx + 6.6f * s,
                        cy + by - 3.7f * s, cx + bx + 4.4f * s, cy + by - 2.8f * s,
                        RadarCanvas.argb(OWN, 0.95f));
            }
            if(target) brackets(g, cx + bx, cy + by, 5.8f * s, v.targetSolid, v.time);
            else if(hot) brackets(g, cx + bx, cy + by, 5.8f * s, false, v.time);
            return false;
        }

        // off-scope: draw an arrow on the rim pointing toward the body
        if(!edgeAllowed && !hot) return false;
        if(!target && !discovered) return false;
        // The arrow sits on an octagon 3 px inside the rim, in the body's direction.
        RadarMath.clampOct(bx, by, r - 3.0, D2);
        float ex = (float)D2[0], ey = (float)D2[1];
        double ang = Math.atan2(ey, ex);
        float size = target ? 4.2f : 3.0f;
        // The tip is pushed 1.5 px outward along that direction, and the base lies 1.4 times size
        // back, with half-width size across it.
        float tx = cx + ex + (float)Math.cos(ang) * 1.5f;
        float ty = cy + ey + (float)Math.sin(ang) * 1.5f;
        float bxx = tx - (float)Math.cos(ang) * size * 1.4f;
        float bby = ty - (float)Math.sin(ang) * size * 1.4f;
        float nx = (float)-Math.sin(ang) * size, ny = (float)Math.cos(ang) * size;
        int fill = RadarCanvas.argb(col, target ? 1.0f : 0.55f);
        g.tri(tx, ty, bxx + nx, bby + ny, bxx - nx, bby - ny, fill);
        if(target) brackets(g, (tx + bxx) / 2f, (ty + bby) / 2f, 6.2f, v.targetSolid, v.time);
        return true;
    }

    /**
     * Undiscovered bodies draw a grey diamond with half-diagonal 2s; discovered ones draw a shaded
     * disc whose size and extras depend on flag bits.
     */
    static void marker(RadarCanvas g, float x, float y, float s, int flags, int col, boolean discovered){
        if(!discovered){
            float d = 2f * s;
            int gc = RadarCanvas.argb(MUTED, 0.5f);
            g.line(x, y - d, x + d, y, 1f, gc);
            g.line(x + d, y, x, y + d, 1f, gc);
            g.line(x, y + d, x - d, y, 1f, gc);
            g.line(x - d, y, x, y - d, 1f, gc);
            return;
        }
        // The checks run in order, so 0x20 wins over 0x80, which wins over 0x40; with no flags and
        // s 1 the radius is 2.6 px.
        float rad = (flags & 0x20) != 0 ? 2.9f
                : (flags & 0x80) != 0 ? 3.1f
                : (flags & 0x40) != 0 ? 2.0f : 2.6f;
        rad *= s;
        // Top and bottom shades: the base colour 28% toward white and 42% toward black.
        int light = RadarCanvas.mix(0xFF000000 | col, 0xFFFFFFFF, 0.28f);
        int dark = RadarCanvas.mix(0xFF000000 | col, 0xFF000000, 0.42f);
        if((flags & 0x20) != 0){
            int ray = RadarCanvas.argb(col, 0.7f);
            g.line(x - rad * 2f, y, x + rad * 2f, y, 0.9f, ray);
            g.line(x, y - rad * 2f, x, y + rad * 2f, 0.9f, ray);
        }
        for(int i = 0; i < MARK_SEGMENTS; i++){
            POLY[2 * i] = MARK_X[i] * (rad + 0.9f);
            POLY[2 * i + 1] = MARK_Y[i] * (rad + 0.9f);
        }
        // A dark outline 0.9 px wider is filled first so the shaded disc drawn over it keeps a
        // border.
        g.polygon(POLY, MARK_SEGMENTS, x, y, 0xC0060B10);
        for(int i = 0; i < MARK_SEGMENTS; i++){
            POLY[2 * i] = MARK_X[i] * rad;
            POLY[2 * i + 1] = MARK_Y[i] * rad;
        }
        g.polygonVertical(POLY, MARK_SEGMENTS, x, y, y - rad, y + rad, light, dark);
        if((flags & 0x80) != 0){
            g.rect(x - rad * 0.86f, y - 0.15f * s, rad * 1.72f, 0.9f * s, RadarCanvas.argb(0, 0.35f));
        }
        if((flags & 0x100) != 0){
            g.line(x - rad * 1.8f, y + rad * 0.45f, x + rad * 1.8f, y - rad * 0.45f, 0.9f * s,
                    RadarCanvas.mix(0xFF000000 | col, 0xFFFFFFFF, 0.5f));
        }
    }

    /**
     * Draws the viewer arrow at the scope centre: a dark shadow triangle 1.2 px larger, then a
     * gold left half and a darker right half that meet at a notch a quarter of h below centre.
     */
    static void player(RadarCanvas g, float cx, float cy, float s){
        float h = 4.2f * s, w = 3.2f * s;
        g.tri(cx, cy - h - 1.2f, cx - w - 1.2f, cy + h * 0.75f + 1.0f,
                cx + w + 1.2f, cy + h * 0.75f + 1.0f, 0xD0060B10);
        g.tri(cx, cy - h, cx - w, cy + h * 0.75f, cx, cy + h * 0.25f, RadarCanvas.argb(GOLD, 1.0f));
        g.tri(cx, cy - h, cx, cy + h * 0.25f, cx + w, cy + h * 0.75f,
                RadarCanvas.mix(0xFFEBC568, 0xFF000000, 0.25f));
    }

    /**
     * Draws four L-shaped corners at plus or minus half around a point; with half 5.8 each arm is
     * 2.61 px, and arms never go below 2 px.
     */
    static void brackets(RadarCanvas g, float cx, float cy, float half, boolean solid, double time){
        float l = Math.max(2f, half * 0.45f);
        float a = solid ? 1.0f : 0.55f;
        int col = RadarCanvas.argb(GOLD, a);
        for(int sx = -1; sx <= 1; sx += 2)
            for(int sy = -1; sy <= 1; sy += 2){
                float bx = cx + sx * half, by = cy + sy * half;

                g.line(bx, by, bx - sx * l, by, 1f, col);

                g.line(bx, by, bx, by - sy * l, 1f, col);
            }
    }

    /**
     * Draws a dashed gold line from the centre toward the target's offset, skipped when the target
     * is under 4 px from the centre.
     */
    private static void routeLine(RadarCanvas g, View v, float tx, float ty){
        double len = Math.sqrt(tx * tx + ty * ty);
        if(len < 4.0) return;
        double ux = tx / len, uy = ty / len;
        double dash = 3.0, gap = 2.5;
        double period = dash + gap;
        // Dashes are 3 px with 2.5 px gaps, and the phase grows 6 px per time unit so they crawl
        // outward.
        double phase = (v.time * 6.0) % period;
        // Starting one period early lets a dash that began before 5 px be clamped in. At time 1
        // the phase is 0.5 and the first start is 0, whose dash ends at 3 and is skipped, so the
        // next dash covers 5.5 to 8.5.
        for(double t = 5.0 - period + phase; t < len; t += period){
            // Dashes keep 5 px from the centre and stop 6 px short of the target marker.
            double t0 = Math.max(5.0, t), t1 = Math.min(len - 6.0, t + dash);
            if(t1 <= t0) continue;
            // Each dash is clipped to 1 px inside the rim, and dashes wholly outside it are
            // dropped.
            if(!RadarMath.clipSegment(ux * t0, uy * t0, ux * t1, uy * t1, v.r - 1.0f, SEG)) continue;
            g.line(v.cx + (float)SEG[0], v.cy + (float)SEG[1],
                    v.cx + (float)SEG[2], v.cy + (float)SEG[3], 1f,
                    RadarCanvas.argb(GOLD, 0.75f));
        }
    }

    static void octRing(RadarCanvas g, float cx, float cy, float rr, float width, int color){
        octRingAt(g, cx, cy, rr, width, color);
    }

    /**
     * The vertices are pulled in by half the stroke width so the drawn line stays within radius
     * rr.
     */
    static void octRingAt(RadarCanvas g, float x, float y, float rr, float width, int color){
        float in = width * 0.5f;
        for(int i = 0; i < 8; i++){
            POLY[2 * i] = (float)RadarMath.vertexX(i, rr - in);
            POLY[2 * i + 1] = (float)RadarMath.vertexY(i, rr - in);
        }
        g.outline(POLY, 8, x, y, width, color);
    }

    /**
     * Takes endpoints as offsets from the scope centre, clips them to an octagon of radius r, and
     * draws nothing when the segment lies wholly outside it.
     */
    static void segment(RadarCanvas g, float cx, float cy, float r, double ax, double ay,
                        double bx, double by, float width, int color){
        if(RadarMath.clipSegment(ax, ay, bx, by, r, SEG))
            g.line(cx + (float)SEG[0], cy + (float)SEG[1], cx + (float)SEG[2], cy + (float)SEG[3],
                    width, color);
    }

    /**
     * Fills and rims a circle of radius pr at offset sx, sy, clipped to the scope; a colour with
     * zero alpha byte skips that part, so fill 0 draws only the rim.
     */
    static void disc(RadarCanvas g, float cx, float cy, float r, float sx, float sy, float pr,
                     int fill, int rim, float lw, boolean dashed){
        if((fill >>> 24) != 0){
            for(int i = 0; i < DISC_SEGMENTS; i++){
                POLY[2 * i] = sx + UNIT_X[i] * pr;
                POLY[2 * i + 1] = sy + UNIT_Y[i] * pr;
            }
            int n = RadarMath.clipConvex(POLY, DISC_SEGMENTS, r - 0.5, CLIP, TMP);
            if(n > 0) g.polygon(CLIP, n, cx, cy, fill);
        }
        if((rim >>> 24) != 0){
            for(int i = 0; i < DISC_SEGMENTS; i++){
                // Dashed mode draws only the even chords, 14 of the 28, so a dash alternates with
                // a gap around the circle.
                if(dashed && (i & 1) == 1) continue;
                int j = (i + 1) % DISC_SEGMENTS;
                segment(g, cx, cy, r - 0.5f,
                        sx + UNIT_X[i] * pr, sy + UNIT_Y[i] * pr,
                        sx + UNIT_X[j] * pr, sy + UNIT_Y[j] * pr, lw, rim);
            }
        }
    }
}
