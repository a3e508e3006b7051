package com.dragonminez.champions.client.radar;

import com.dragonminez.champions.bosses.cliente.fx.fenda.FendaContatos;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.client.v2.CosmosRegioes;
import com.dragonminez.champions.network.CosmosBodyStateS2C;

import java.util.ArrayList;
import java.util.List;

/**
 * Desenho do radar: face octogonal, setor de visada, regiões em mancha,
 * marcadores dos corpos e o jogador no centro.
 */
final class RadarScope {

    /**
     * The colour constants are RGB only; every draw call adds alpha through RadarCanvas.argb or by
     * ORing in 0xFF000000.
     */
    static final int CYAN = 0x94CFE2;
    static final int GOLD = 0xEBC568;
    static final int MUTED = 0x8C9DAC;
    static final int TEXT = 0xE4EDF3;
    static final int OWN = 0x9ED7B8;
    static final int DANGER = 0xFF8E74;
    static final int WARN = 0xFFC98A;
    static final int ENTRY = 0x80EDFF;
    static final int FACE_CENTRE = 0x15283A;
    static final int FACE_RIM = 0x091119;
    static final int VAZIO = 0xA78BFF;
    static final int VAZIO_HI = 0xE2DAFF;

    /**
     * Bodies whose nearRank is 0 up to EDGE_OTHERS - 1 get rich signals, so they keep a coloured
     * arrow on the rim when they are off the face.
     */
    static final int EDGE_OTHERS = 6;
    /**
     * A negative nearRank counts unknown bodies; ranks -1 to -MAX_UNKNOWN are drawn and deeper
     * ones are hidden unless hovered.
     */
    static final int MAX_UNKNOWN = 6;
    /**
     * Only asteroids that land inside the rim count toward this cap, so off-face ones do not use
     * it up.
     */
    static final int MAX_ASTEROIDS = 48;

    private RadarScope() {}

    /** Círculo unitário usado pelos discos. */
    private static final int DISC_SEGMENTS = 28;
    /**
     * Precomputed once so that per-frame disc drawing needs no trigonometry; DISC_SEGMENTS must
     * stay divisible by SEG_POUCOS, because brilho steps through this table in strides.
     */
    private static final float[] UNIT_X = new float[DISC_SEGMENTS];
    private static final float[] UNIT_Y = new float[DISC_SEGMENTS];

    /** Dodecágono unitário dos marcadores. */
    private static final int MARK_SEGMENTS = 12;
    private static final float[] MARK_X = new float[MARK_SEGMENTS];
    private static final float[] MARK_Y = new float[MARK_SEGMENTS];

    /**
     * Buffers de trabalho compartilhados entre as chamadas de desenho. Dentro
     * de uma chamada nenhum uso se sobrepõe a outro.
     */
    private static final float[] POLY = new float[88];
    /**
     * 88 floats hold 44 vertices: a 28-point disc plus the vertices that clipping against the
     * eight octagon edges can add. These buffers are static, so the draw methods must never run
     * concurrently.
     */
    private static final float[] CLIP = new float[88];
    private static final float[] TMP = new float[88];
    /**
     * clampOct and clipSegment write their results here; read them before the next such call
     * overwrites them.
     */
    private static final double[] D2 = new double[2];
    private static final double[] SEG = new double[4];

    static {
        for (int s = 0; s < DISC_SEGMENTS; s++) {
            double a = Math.PI * 2.0 * s / DISC_SEGMENTS;
            UNIT_X[s] = (float) Math.cos(a);
            UNIT_Y[s] = (float) Math.sin(a);
        }
        for (int s = 0; s < MARK_SEGMENTS; s++) {
            // The extra PI/12 is half of the 30-degree step, which puts edges rather than vertices
            // at the top, bottom and sides of the marker.
            double a = Math.PI * 2.0 * s / MARK_SEGMENTS + Math.PI / 12;
            MARK_X[s] = (float) Math.cos(a);
            MARK_Y[s] = (float) Math.sin(a);
        }
    }

    /** Estado de uma renderização do radar. */
    static final class View {
        /** Centro e raio em PIXELS. */
        float cx;
        float cy;
        float r;
        /** Alcance visível. */
        double range;
        /** Rumo da proa. */
        double yaw;
        /** Posição do jogador. */
        double px;
        double py;
        double pz;
        /** Metade da abertura do cone. */
        float halfFov = 35f;
        /** Opacidade global. */
        float alpha = 1f;
        /** Relógio de animação em segundos contínuos. */
        double time;
        /** Índice do marcador selecionado; -1 = nenhum. */
        int target = -1;
        /** Alvo travado: cantoneiras opacas. */
        boolean targetSolid;
        /** Linha até o alvo. */
        boolean route;
        /** Marcador sob o cursor (tooltip); -1 = nenhum. */
        int hover = -1;
        /** Multiplicador de tamanho dos marcadores. */
        float markScale = 1f;
        /** Regiões em mancha; pode ser null. */
        List<CosmosRegioes.Mancha> regioes;
        /** Saída: regiões cuja mancha cabe no octógono. */
        final List<String> regioesVistas = new ArrayList<>();
    }

    /** Cor-base de um marcador. */
    static int colorOf(CosmosBodyStateS2C c) {
        // Rift ids are checked before the fixed table, so they never fall through to the kind or
        // profile colours.
        String id = c.bodyId();
        if (FendaContatos.ehId(id))
            return VAZIO;
        if (FendaContatos.ehMarcaId(id))
            return FendaContatos.corMarca(id);
        return switch (id) {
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
            default -> {
                if (c.kind() == CosmosBodyKind.STAR) {
                    yield 0xFFCB68;
                }
                if (c.kind() == CosmosBodyKind.ASTEROID) {
                    yield MUTED;
                }
                // A switch on a null String throws NullPointerException, so a missing profile is
                // mapped to the empty string and reaches the default colour.
                String vp = c.visualProfile() == null ? "" : c.visualProfile();
                yield switch (vp) {
                    case "ROCKY" -> 0xC8A27E;
                    case "GAS_GIANT" -> 0xE4AC77;
                    case "OCEAN" -> 0x5FA8E8;
                    case "VOLCANIC" -> 0xE07A52;
                    case "BARREN" -> 0xA8A39A;
                    case "LUNAR" -> 0xC9D4DE;
                    case "CRYSTALLINE" -> 0xB59CF0;
                    case "ALIEN" -> 0x74D6C7;
                    default -> 0x74D6C7;
                };
            }
        };
    }

    /** Desenha o instrumento inteiro na pose já colocada pelo painel. */
    static void draw(RadarCanvas g, View v) {
        CosmosRadarModel m = CosmosRadarModel.INSTANCE;
        final float r = v.r;
        final float cx = v.cx;
        final float cy = v.cy;

        // 1) Face: miolo luminoso, mais escuro na borda.
        for (int i = 0; i < 8; i++) {
            POLY[2 * i] = (float) RadarMath.vertexX(i, r);
            POLY[2 * i + 1] = (float) RadarMath.vertexY(i, r);
        }
        // The gradient focus sits 0.15 r above the centre, so the bright spot of the face is
        // pushed upward.
        g.polygonRadial(POLY, 8, cx, cy, cx, cy - r * 0.15f,
                RadarCanvas.argb(FACE_CENTRE, 0.90f), RadarCanvas.argb(FACE_RIM, 0.95f));

        // 1b) Regiões em mancha, abaixo do cone; símbolos por cima.
        v.regioesVistas.clear();
        // The list is cleared every frame even when there are no regions, so callers never see
        // names left over from the previous frame.
        if (v.regioes != null && !v.regioes.isEmpty()) regioes(g, v);

        // 2) Setor da visada como FATIA do disco, mesmo tamanho da face.
        final double a1 = Math.toRadians(-90.0 - v.halfFov);
        final double a2 = Math.toRadians(-90.0 + v.halfFov);
        POLY[0] = 0f;
        POLY[1] = 0f;
        // The legs are 3 r long so the triangle always reaches past the rim. Clipping then trims
        // it to a slice that ends exactly on the octagon.
        POLY[2] = (float) (Math.cos(a1) * r * 3.0);
        POLY[3] = (float) (Math.sin(a1) * r * 3.0);
        POLY[4] = (float) (Math.cos(a2) * r * 3.0);
        POLY[5] = (float) (Math.sin(a2) * r * 3.0);
        int n = RadarMath.clipConvex(POLY, 3, r - 0.5, CLIP, TMP);
        if (n > 0) {
            g.polygonRadial(CLIP, n, cx, cy, cx, cy,
                    RadarCanvas.argb(CYAN, 0.13f), RadarCanvas.argb(CYAN, 0.02f));
        }

        // 3) Marcas de referência: um anel octogonal na metade do raio e 2 diâmetros.
        octRing(g, cx, cy, r * 0.5f, 1f, RadarCanvas.argb(CYAN, 0.16f));
        segment(g, cx, cy, r, 0, -r, 0, r, 1f, RadarCanvas.argb(CYAN, 0.07f));
        segment(g, cx, cy, r, -r, 0, r, 0, 1f, RadarCanvas.argb(CYAN, 0.07f));

        // 4) Projeção em tela relativa à proa.
        final double scale = r / Math.max(1.0, v.range);
        final double yawRad = Math.toRadians(v.yaw);
        final double syw = Math.sin(yawRad);
        final double cyw = Math.cos(yawRad);
        for (int i = 0; i < m.n; i++) {
            double dxi = m.x[i] - v.px;
            double dzi = m.z[i] - v.pz;
            // This rotates world X/Z into the heading frame. With yaw 0, a body 10 units toward +Z
            // goes to sy = -10 * scale, which is up the screen, and one toward +X goes to the
            // left. regioes repeats this formula and must stay in step with it.
            m.sx[i] = (float) ((-cyw * dxi - syw * dzi) * scale);
            m.sy[i] = (float) ((syw * dxi - cyw * dzi) * scale);
        }

        // 5) Asteroides (flag 4) como pontos cinza, até MAX_ASTEROIDS dentro da borda.
        int drawn = 0;
        // Walks order backwards, so when more than MAX_ASTEROIDS are inside, the entries at the
        // end of order are the ones kept.
        for (int k = m.n - 1; k >= 0; k--) {
            int i = m.order[k];
            if ((m.flags[i] & 4) == 0 || drawn >= MAX_ASTEROIDS) {
                continue;
            }
            float ox = m.sx[i];
            float oy = m.sy[i];
            if (RadarMath.octNorm(ox, oy) > r - 1.5) {
                continue;
            }
            drawn++;
            float ps = 0.8f * v.markScale;
            g.rect(cx + ox - ps, cy + oy - ps, ps * 2, ps * 2, RadarCanvas.argb(MUTED, 0.55f));
        }
        // Drawn in order, so later entries paint over earlier ones.
        for (int k = 0; k < m.n; k++) {
            int i = m.order[k];
            if ((m.flags[i] & 4) != 0) {
                continue;
            }
            if (i == v.target) {
                continue; // desenhado por último, por cima de tudo
            }
            // Rank >= 0 sempre aparece; desconhecidos até MAX_UNKNOWN; sob o
            //  cursor aparece sempre.
            int rank = m.nearRank[i];
            // Example: rank -6 is drawn and rank -7 is skipped, unless it is the hovered body.
            if (rank < 0 && -rank > MAX_UNKNOWN && i != v.hover) {
                continue;
            }
            drawBody(g, v, m, i, scale, false, rank >= 0 && rank < EDGE_OTHERS);
        }

        // Marcador selecionado por último, com rota opcional.
        if (v.target >= 0 && v.target < m.n) {
            // The route is drawn before the target marker, so the marker sits on top of the
            // dashes.
            if (v.route) {
                routeLine(g, v, m.sx[v.target], m.sy[v.target]);
            }
            drawBody(g, v, m, v.target, scale, true, true);
        }

        // 6) Borda, marca no topo e o jogador por cima de tudo.
        octRing(g, cx, cy, r, 1f, RadarCanvas.argb(CYAN, 0.55f));
        // The small gold wedge at the top marks the heading, where the sight cone points.
        g.tri(cx - 3, cy - r + 0.5f, cx + 3, cy - r + 0.5f, cx, cy - r + 3.5f,
                RadarCanvas.argb(GOLD, 0.85f));
        player(g, cx, cy, v.markScale);
    }

    /**
     * Desenha um marcador (blip ou seta de borda) e seus sinais.
     *
     * @return verdadeiro quando desenhou a seta de borda.
     */
    private static boolean drawBody(RadarCanvas g, View v, CosmosRadarModel m, int i, double scale,
                                    boolean targetBody, boolean richSignals) {
        final float r = v.r;
        final float cx = v.cx;
        final float cy = v.cy;
        final float x = m.sx[i];
        final float y = m.sy[i];
        final int fl = m.flags[i];
        int col = m.color[i];
        boolean solid = (fl & 1) != 0;
        // Desligado: cinza apagado.
        if (!solid) {
            col = MUTED;
        }
        // rpx is the body's true radius in pixels; below 2.2 px the disc is skipped and only the
        // marker shows.
        float rpx = (float) (m.radius[i] * scale);
        double oct = RadarMath.octNorm(x, y);
        boolean hovered = i == v.hover;
        boolean fenda = (fl & 0x400) != 0;
        boolean struck = (fl & 0x1000) != 0;
        boolean armed = (fl & 0x800) != 0;

        // Disco do raio real quando cabe em tela; fenda e pulsantes só com marcador.
        if (!fenda && !struck && rpx >= 2.2f && oct - rpx * 1.42 < r) {
            disc(g, cx, cy, r, x, y, rpx,
                    RadarCanvas.argb(col, solid ? 0.24f : 0.12f),
                    RadarCanvas.argb(col, solid ? 0.75f : 0.40f), 1f, false);
        }

        // The dashed entry zone is shown only for the selected body, and only when it is solid
        // with flag 2 set.
        if (targetBody && (fl & 2) != 0 && solid) {
            float ern = (float) (m.entry[i] * scale);
            if (ern >= 3f && oct - ern * 1.42 < r) {
                // Zona de entrada do alvo, tracejada.
                disc(g, cx, cy, r, x, y, ern, 0,
                        RadarCanvas.argb(ENTRY, 0.50f), 1f, true);
            }
        }

        // Inside a 2.5 px margin the body gets a blip; otherwise it falls through to the rim
        // arrow.
        if (oct <= r - 2.5) {
            float s = v.markScale * (targetBody ? 1.15f : 1f) * (hovered ? 1.25f : 1f);
            boolean flashA = (fl & 8) != 0;
            if (flashA) {
                // Anel piscante de perigo.
                float pa = (float) (0.5 + 0.5 * Math.sin(v.time * 6.0));
                octRingAt(g, cx + x, cy + y, (4.5f + 1.5f * pa) * s, 1f,
                        RadarCanvas.argb(DANGER, 0.45f + 0.4f * pa));
            }
            marker(g, cx + x, cy + y, s, fl, col, solid);
            if (struck) {
                float pu = (float) (0.5 + 0.5 * Math.sin(v.time * 6.0));
                octRingAt(g, cx + x, cy + y, (5f + 2.4f * pu) * s, 1f,
                        RadarCanvas.argb(col, 0.35f + 0.5f * pu));
            }
            if (armed) {
                // Anel piscante de cor própria.
                float pg = (float) (0.5 + 0.5 * Math.sin(v.time * 6.0));
                octRingAt(g, cx + x, cy + y, (5f + 2.4f * pg) * s, 1f,
                        RadarCanvas.argb(0x7CF2C4, 0.35f + 0.5f * pg));
            }
            if ((fl & 0x10) != 0) {
                g.rect(cx + x + 3.2f * s, cy + y - 4.6f * s, 1.2f * s, 3.6f * s, RadarCanvas.argb(OWN, 0.95f));
                g.tri(cx + x + 4.4f * s, cy + y - 4.6f * s, cx + x + 6.6f * s, cy + y - 3.7f * s,
                        cx + x + 4.4f * s, cy + y - 2.8f * s, RadarCanvas.argb(OWN, 0.95f));
            }
            if (targetBody) {
                brackets(g, cx + x, cy + y, 5.8f * s, v.targetSolid, v.time);
            } else if (hovered) {
                brackets(g, cx + x, cy + y, 5.8f * s, false, v.time);
            }
            return false;
        }

        // Fora: próximos ou sinalizados ganham seta colorida na borda.
        if (!richSignals && !hovered && !fenda && !armed && !struck) {
            return false;
        }
        // Off the face, a non-solid body gets an arrow only when it is the selected one.
        if (!targetBody && !solid) {
            return false;
        }
        // The rim point is 3 px inside the edge, in the body's direction from the centre.
        RadarMath.clampOct(x, y, r - 3.0, D2);
        float bx = (float) D2[0];
        float by = (float) D2[1];
        double ang = Math.atan2(by, bx);
        // Alvo, fenda e pulsantes ganham seta maior.
        float h = !targetBody && !fenda && !struck ? 3f : 4.2f;
        // The tip is pushed 1.5 px outward and the base is 1.4 h behind it. Example: h = 3 gives
        // an arrow 4.2 px long and 6 px wide.
        float tx = cx + bx + (float) Math.cos(ang) * 1.5f;
        float ty = cy + by + (float) Math.sin(ang) * 1.5f;
        float baseX = tx - (float) Math.cos(ang) * h * 1.4f;
        float baseY = ty - (float) Math.sin(ang) * h * 1.4f;
        float px = (float) -Math.sin(ang) * h;
        float py = (float) Math.cos(ang) * h;
        // Plain near-body arrows are drawn at 0.55 alpha; target, rift, armed and struck arrows
        // are drawn opaque.
        g.tri(tx, ty, baseX + px, baseY + py, baseX - px, baseY - py,
                RadarCanvas.argb(armed ? 0x7CF2C4 : col, !targetBody && !fenda && !armed && !struck ? 0.55f : 1f));
        if (targetBody) {
            brackets(g, (tx + baseX) / 2f, (ty + baseY) / 2f, 6.2f, v.targetSolid, v.time);
        }
        return true;
    }

    /**
     * O marcador por corpo. Desconhecido = losango; os demais = dodecágono em
     * degradê, com sinais por categoria (estrela com cruz, anéis com faixa).
     */
    static void marker(RadarCanvas g, float x, float y, float s, int fl, int col, boolean solid) {
        // Rift markers ignore solid and the other flags completely.
        if ((fl & 0x400) != 0) {
            pipFenda(g, x, y, s);
            return;
        }
        if (!solid) {
            // The outline diamond has a half-diagonal of 2 s and no fill.
            float d = 2.0f * s;
            int apagado2 = RadarCanvas.argb(MUTED, 0.50f);
            g.line(x, y - d, x + d, y, 1f, apagado2);
            g.line(x + d, y, x, y + d, 1f, apagado2);
            g.line(x, y + d, x - d, y, 1f, apagado2);
            g.line(x - d, y, x, y - d, 1f, apagado2);
            return;
        }
        // 0x20 = estrela, 0x80 = anéis, 0x40 = lua.
        float size = (fl & 0x20) != 0 ? 2.9f
                : (fl & 0x80) != 0 ? 3.1f
                : (fl & 0x40) != 0 ? 2.0f : 2.6f;
        // Example: with s = 1.25, a ringed body has size 3.1 * 1.25 = 3.875 px.
        size *= s;
        // Face superior clara e inferior escura.
        int colTop = RadarCanvas.mix(0xFF000000 | col, 0xFFFFFFFF, 0.28f);
        int colBot = RadarCanvas.mix(0xFF000000 | col, 0xFF000000, 0.42f);
        if ((fl & 0x20) != 0) {
            int g2 = RadarCanvas.argb(col, 0.70f);
            g.line(x - size * 2f, y, x + size * 2f, y, 0.9f, g2);
            g.line(x, y - size * 2f, x, y + size * 2f, 0.9f, g2);
        }
        // Halo fino do contorno.
        for (int s2 = 0; s2 < MARK_SEGMENTS; s2++) {
            POLY[2 * s2] = MARK_X[s2] * (size + 0.9f);
            POLY[2 * s2 + 1] = MARK_Y[s2] * (size + 0.9f);
        }
        // The halo is 0.9 px larger and drawn first; the body then covers it and leaves only a
        // thin dark rim.
        g.polygon(POLY, 12, x, y, 0xC0060B10);
        // Corpo em degradé vertical (clareia em cima).
        for (int sk = 0; sk < MARK_SEGMENTS; sk++) {
            POLY[2 * sk] = MARK_X[sk] * size;
            POLY[2 * sk + 1] = MARK_Y[sk] * size;
        }
        g.polygonVertical(POLY, 12, x, y, y - size, y + size, colTop, colBot);
        if ((fl & 0x80) != 0) {
            // Anéis vistos de cima: uma fita larga (não uma linha na horizontal).
            g.rect(x - size * 0.86f, y - 0.15f * s, size * 1.72f, 0.9f * s, RadarCanvas.argb(0, 0.35f));
        }
        if ((fl & 0x100) != 0) {
            g.line(x - size * 1.8f, y + size * 0.45f, x + size * 1.8f, y - size * 0.45f, 0.9f * s,
                    RadarCanvas.mix(0xFF000000 | col, 0xFFFFFFFF, 0.5f));
        }
    }

    /**
     * Marcador da fenda: brilho radial, anel pulsante e losango em duas cores,
     * claro em cima e escuro embaixo.
     */
    static void pipFenda(RadarCanvas g, float x, float y, float s) {
        // This pulse follows System.nanoTime, not View.time, because no View is passed in; it
        // still uses the same 6 rad/s rate.
        float t = (float) (0.5 + 0.5 * Math.sin(System.nanoTime() / 1.0e9 * 6.0));
        float rw = 9f * s;
        for (int i2 = 0; i2 < MARK_SEGMENTS; i2++) {
            POLY[2 * i2] = MARK_X[i2] * rw;
            POLY[2 * i2 + 1] = MARK_Y[i2] * rw;
        }
        g.polygonRadial(POLY, MARK_SEGMENTS, x, y, x, y,
                RadarCanvas.argb(VAZIO, 0.55f), RadarCanvas.argb(VAZIO, 0f));
        // Anel pulsante.
        octRingAt(g, x, y, (5.0f + 2.4f * t) * s, 1f, RadarCanvas.argb(VAZIO, 0.35f + 0.5f * t));
        final float h = 4.2f * s;
        final float w = 1.7f * s;
        int dkApex = RadarCanvas.argb(VAZIO_HI, 1f);
        int dkFoot = RadarCanvas.argb(VAZIO, 1f);
        g.tri(x, y - h, x - w, y, x + w * 0.3f, y + 0.2f * s, dkApex);
        g.tri(x, y - h, x + w * 0.3f, y + 0.2f * s, x + w, y - 0.4f * s, dkApex);
        g.tri(x, y + h, x + w, y - 0.4f * s, x - w * 0.3f, y - 0.2f * s, dkFoot);
        g.tri(x, y + h, x - w * 0.3f, y - 0.2f * s, x - w, y, dkFoot);
    }

    /**
     * Seta do jogador com a ponta à frente: sombra e duas metades, a direita
     * mais escura.
     */
    static void player(RadarCanvas g, float x, float y, float s) {
        final float h = 4.2f * s;
        final float w = 3.2f * s;
        // Sombra um pouco maior que a seta.
        g.tri(x, y - h - 1.2f, x - w - 1.2f, y + h * 0.75f + 1f, x + w + 1.2f, y + h * 0.75f + 1f, 0xD0060B10);
        int fr = RadarCanvas.argb(GOLD, 1f);
        int ft = RadarCanvas.mix(0xFF000000 | GOLD, 0xFF000000, 0.25f);
        // The left half is full gold and the right half is gold darkened by 25%.
        g.tri(x, y - h, x - w, y + h * 0.75f, x, y + h * 0.25f, fr);
        g.tri(x, y - h, x, y + h * 0.25f, x + w, y + h * 0.75f, ft);
    }

    /** Quatro cantoneiras nas quinas do marcador; opacas quando travado. */
    static void brackets(RadarCanvas g, float x, float y, float hs, boolean locked, double t) {
        // Arms are 45% of the half size but never under 2 px. Example: hs 5.8 gives 2.61 px.
        float arm = Math.max(2f, hs * 0.45f);
        int c = RadarCanvas.argb(GOLD, locked ? 1f : 0.55f);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                float ccx = x + sx * hs;
                float ccy = y + sy * hs;
                // Corners sit at (+-hs, +-hs), and each arm points back toward the centre.
                g.line(ccx, ccy, ccx - sx * arm, ccy, 1f, c);
                g.line(ccx, ccy, ccx, ccy - sy * arm, 1f, c);
            }
        }
    }

    /** Linha tracejada da posição ao alvo, em tela, recortada ao octógono. */
    private static void routeLine(RadarCanvas g, View v, float tx, float ty) {
        double len = Math.sqrt(tx * tx + ty * ty);
        // Under 4 px the 5 px start gap and the 6 px end gap would leave no room for any dash.
        if (len < 4.0) {
            return;
        }
        double ux = tx / len;
        double uy = ty / len;
        double dash = 3.0;
        double gap = 2.5;
        // The phase grows 6 px per second and wraps every 5.5 px, so the dashes crawl toward the
        // target. The start is offset by one period, so the first dash can begin before the 5 px
        // gap and gets clamped.
        for (double a = 5.0 - (dash + gap) + (v.time * 6.0) % (dash + gap); a < len; a += dash + gap) {
            // Dashes keep 5 px clear of the player arrow and stop 6 px short of the target marker.
            double s0 = Math.max(5.0, a);
            double s1 = Math.min(len - 6.0, a + dash);
            if (s1 <= s0 || !RadarMath.clipSegment(ux * s0, uy * s0, ux * s1, uy * s1, v.r - 1.0, SEG)) {
                continue;
            }
            g.line(v.cx + (float) SEG[0], v.cy + (float) SEG[1],
                    v.cx + (float) SEG[2], v.cy + (float) SEG[3], 1f, RadarCanvas.argb(GOLD, 0.75f));
        }
    }

    // ----- Regiões (mancha, não polígono) -----
    // Cada região é projetada como os corpos e desenhada como brilho radial.

    /** Anéis do degradê radial; a periferia desaparece por alfa, não por traço. */
    private static final int ANEIS = 5;

    private static void regioes(RadarCanvas g, View v) {
        final float r = v.r;
        final float cx = v.cx;
        final float cy = v.cy;
        double scale = r / Math.max(1.0, v.range);
        double yawRad = Math.toRadians(v.yaw);
        double syw = Math.sin(yawRad);
        double cyw = Math.cos(yawRad);
        for (CosmosRegioes.Mancha s : v.regioes) {
            double dx = s.x() - v.px;
            double dz = s.z() - v.pz;
            float x = (float) ((-cyw * dx - syw * dz) * scale);
            float y = (float) ((syw * dx - cyw * dz) * scale);
            // Spots under 2 px are skipped, and so are spots that lie entirely beyond the octagon.
            float rr = (float) (s.raio() * scale);
            if (rr < 2.0f) continue; // pequena demais.
            double oct = RadarMath.octNorm(x, y);
            if (oct - rr > r) continue; // fora do octógono.
            // Mancha maior que o radar perde um pouco de alfa.
            float edge = rr > r ? Math.max(0.5f, r / rr) : 1f;
            brilho(g, cx, cy, r, x, y, rr, s.cor(), s.alfa() * edge);
            // A region counts as seen only when at least half its radius reaches the face.
            // contains keeps names unique at the cost of a linear scan.
            if (oct - rr * 0.5 <= r && !v.regioesVistas.contains(s.id())) {
                v.regioesVistas.add(s.id());
            }
        }
    }

    /**
     * Mancha com degradê radial em fatias; recortada ao octógono quando toca
     * a borda.
     */
    private static void brilho(RadarCanvas g, float cx, float cy, float r,
                           float x, float y, float rr, int cor, float alfa) {
        // st is 28 / segs, which is 2 or 1. With 14 slices, every second unit-table entry is used.
        int segs = rr < 24 ? SEG_POUCOS : DISC_SEGMENTS;
        int st = DISC_SEGMENTS / segs;
        // Example: rr 30 gives 3 rings, each 10 px wide.
        int anelsR = rr < 12 ? 2 : rr < 40 ? 3 : ANEIS; // pequenas: menos anéis.
        // Spots well inside the face skip clipping, and their slices are drawn straight from POLY.
        boolean interno = RadarMath.octNorm(x, y) + rr < r - 0.5;
        for (int a = 0; a < anelsR; a++) {
            float r0 = rr * a / anelsR;
            float r1 = rr * (a + 1) / anelsR;
            for (int i = 0; i < segs; i++) {
                int sA = i * st;
                // The modulo wraps the last slice back to entry 0 to close the circle.
                int sB = ((i + 1) * st) % DISC_SEGMENTS;
                int n;
                // The innermost ring is a triangle from the centre; the outer rings are quads.
                if (a == 0) {
                    POLY[0] = x;  POLY[1] = y;
                    POLY[2] = x + UNIT_X[sA] * r1; POLY[3] = y + UNIT_Y[sA] * r1;
                    POLY[4] = x + UNIT_X[sB] * r1; POLY[5] = y + UNIT_Y[sB] * r1;
                    n = 3;
                } else {
                    POLY[0] = x + UNIT_X[sA] * r0; POLY[1] = y + UNIT_Y[sA] * r0;
                    POLY[2] = x + UNIT_X[sA] * r1; POLY[3] = y + UNIT_Y[sA] * r1;
                    POLY[4] = x + UNIT_X[sB] * r1; POLY[5] = y + UNIT_Y[sB] * r1;
                    POLY[6] = x + UNIT_X[sB] * r0; POLY[7] = y + UNIT_Y[sB] * r0;
                    n = 4;
                }
                float[] uso = POLY;
                if (!interno) { // na borda, recorta ao octógono.
                    n = RadarMath.clipConvex(POLY, n, r - 0.5, CLIP, TMP);
                    uso = CLIP;
                }
                // Clipping can remove a slice completely or leave a sliver under three vertices.
                if (n < 3) continue;
                int c0 = corBrilho(uso[0], uso[1], x, y, rr, cor, alfa);
                int c1 = corBrilho(uso[2], uso[3], x, y, rr, cor, alfa);
                // The slice is fan-triangulated from its first vertex. Each corner gets its own
                // alpha, so the gradient follows distance rather than the ring index.
                for (int j = 1; j + 1 < n; j++) {
                    int c2 = corBrilho(uso[2 * j + 2], uso[2 * j + 3], x, y, rr, cor, alfa);
                    g.tri(cx + uso[0], cy + uso[1], c0,
                            cx + uso[2 * j], cy + uso[2 * j + 1], c1,
                            cx + uso[2 * j + 2], cy + uso[2 * j + 3], c2);
                    c1 = c2;
                }
            }
        }
    }

    /** Fatias para manchas pequenas. */
    private static final int SEG_POUCOS = 14;

    /** Cor do degradê no ponto dado: alfa pleno no centro, zero em rr. */
    static int corBrilho(float px, float py, float x, float y, float rr,
                                 int cor, float alfa) {
        double dist = Math.sqrt((px - x) * (px - x) + (py - y) * (py - y));
        // The 0.001 floor avoids dividing by zero; anything past rr is clamped to t = 1, which is
        // transparent.
        double t = Math.min(1, dist / Math.max(0.001f, rr));
        // Example: t = 0.5 gives 0.5, so alpha is halved; t = 0.25 gives about 0.16, leaving 84%
        // alpha.
        double bust = t * t * (3 - 2 * t); // smoothstep.
        return RadarCanvas.argb(cor, (float) (alfa * (1 - bust)));
    }

    /** Anel octogonal centrado no radar. */
    static void octRing(RadarCanvas g, float cx, float cy, float r, float w, int argb) {
        octRingAt(g, cx, cy, r, w, argb);
    }

    /** Anel octogonal de traço w centrado em (x, y). */
    static void octRingAt(RadarCanvas g, float x, float y, float r, float w, int argb) {
        float half = w * 0.5f;
        for (int i = 0; i < 8; i++) {
            // The vertices are inset by half the stroke width.
            POLY[2 * i] = (float) RadarMath.vertexX(i, r - half);
            POLY[2 * i + 1] = (float) RadarMath.vertexY(i, r - half);
        }
        g.outline(POLY, 8, x, y, w, argb);
    }

    /** Trecho de reta cortado ao octógono. */
    static void segment(RadarCanvas g, float cx, float cy, float r,
                        double ax, double ay, double bx, double by, float w, int argb) {
        if (RadarMath.clipSegment(ax, ay, bx, by, r, SEG)) {
            g.line(cx + (float) SEG[0], cy + (float) SEG[1], cx + (float) SEG[2], cy + (float) SEG[3], w, argb);
        }
    }

    /**
     * Disco cortado ao octógono, com opção de traço tracejado.
     * Fill 0 pula o preenchimento.
     */
    static void disc(RadarCanvas g, float cx, float cy, float r,
                     float dx, float dy, float rr,
                     int fill, int stroke, float strokeW, boolean dashed) {
        // Only the alpha byte is tested, so any colour with zero alpha skips the fill.
        if ((fill >>> 24) != 0) {
            for (int i = 0; i < DISC_SEGMENTS; i++) {
                POLY[2 * i] = dx + UNIT_X[i] * rr;
                POLY[2 * i + 1] = dy + UNIT_Y[i] * rr;
            }
            int n = RadarMath.clipConvex(POLY, DISC_SEGMENTS, r - 0.5, CLIP, TMP);
            if (n > 0) {
                g.polygon(CLIP, n, cx, cy, fill);
            }
        }
        if ((stroke >>> 24) == 0) {
            return;
        }
        for (int i = 0; i < DISC_SEGMENTS; i++) {
            // The dashed style draws every other edge, 14 of the 28.
            if (dashed && (i & 1) == 1) {
                continue;
            }
            int i2 = (i + 1) % DISC_SEGMENTS;
            // Each edge is clipped on its own, so the stroke stops at the rim without joining at
            // it.
            segment(g, cx, cy, r - 0.5f,
                    dx + UNIT_X[i] * rr, dy + UNIT_Y[i] * rr,
                    dx + UNIT_X[i2] * rr, dy + UNIT_Y[i2] * rr, strokeW, stroke);
        }
    }
}
