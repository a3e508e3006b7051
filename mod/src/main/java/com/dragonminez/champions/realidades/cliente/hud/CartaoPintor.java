/*
 * Draws a timed, animated card that announces a reality on the HUD. The card is a dark horizontal
 * band holding a label row, a title, a thesis line and a rule chip, with an optional boss portrait
 * at the right. desenhar is called every frame with the current time and rebuilds the layout
 * record through medir. It then layers a veil, the band, crack lines, a flash and the staggered
 * content. During entry and exit the band is drawn as triangles that fly in or scatter instead of
 * as a whole. All timing comes from dt, the time since e.inicio, and nothing is kept between
 * calls.
 */
package com.dragonminez.champions.realidades.cliente.hud;

import com.dragonminez.champions.realidades.cliente.tela.base.Formas;
import com.dragonminez.champions.realidades.cliente.tela.base.Icones;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.Locale;
import java.util.Random;

/** Cartão animado de realidade: banda estilhaçada, título e retrato do chefe. */
public final class CartaoPintor {

    /**
     * Holds only static drawing helpers, so it is never instantiated.
     */
    private CartaoPintor() {}

    /**
     * Milliseconds after the start at which the shards have assembled and the band is drawn whole.
     * The crack fade, the flash and the content offset are all keyed to this time.
     */
    static final long ENTRA = 380L;
    /**
     * Length of the exit phase, which starts SAI milliseconds before e.dur.
     */
    static final long SAI = 480L;

    /**
     * Per-frame layout filled by medir and read by every drawing method. by and bh are the band's
     * top and height, and x0 is the text column. rx..rh is the portrait rectangle, and ix, iy is
     * the impact point that cracks and shards radiate from.
     */
    static final class L {
        int w, h, x0, by, bh, maxW;
        int rx, ry, rw, rh;
        String titulo, ese, rotulo, regraNome, regraCurta, chefeNome, rotaNome;
        float esc;
        int th, tituloW, acc, corRota, corTitulo, glow;
        float ix, iy;
        boolean retrato;
    }

    /**
     * maxW is computed twice. A first guess that reserves 70 px for the portrait picks the title
     * scale. It is then recomputed from the real portrait position. For w=400: x0=max(18,52)=52
     * and margem=20, so the first maxW is 400-20-70-16-52=242 when a portrait is shown.
     */
    static L medir(PincelRl rl, Textos t, CartaoEstado e, int w, int h) {
        L L = new L();
        L.w = w; L.h = h;
        L.x0 = Math.max(18, Math.round(w * 0.13F));
        L.corRota = TemaRl.corRota(e.rota);
        // The verdadeiro state wins over fim in all three colour choices.
        L.acc = e.verdadeiro ? 0xFFB8FFF2 : e.fim ? 0xFFEBC568 : 0xFFE07CFF;
        L.corTitulo = e.verdadeiro ? 0xFFEFFFFC : e.fim ? 0xFFFFE7A3 : 0xFFEBC568;
        L.glow = e.verdadeiro ? 0x6FD8CC : e.fim ? 0x9A6A18 : 0x7A4A10;
        // A portrait slot is reserved when either the boss id or the portrait texture is
        // non-empty.
        L.retrato = !e.chefe.isEmpty() || !e.retrato.isEmpty();
        L.chefeNome = e.chefeNomeChave.isEmpty() ? e.chefe : t.ou(e.chefeNomeChave, e.chefe);
        int margem = Math.max(14, Math.round(w * 0.05F));
        L.titulo = t.ou(e.tituloChave, e.realidadeId).toUpperCase(Locale.ROOT);
        L.maxW = w - margem - (L.retrato ? 70 : 0) - 16 - L.x0;
        L.esc = TemaRl.escalaTitulo(rl, L.titulo, L.maxW, 3.0F, 2.5F, 2.0F, 1.5F);
        // If even the smallest scale overflows, the title is cut to maxW divided by the scale,
        // which is its width in unscaled units.
        if (rl.larguraTitulo(L.titulo, L.esc) > L.maxW) L.titulo = rl.caber(L.titulo, Math.round(L.maxW / L.esc));
        // The title height is an 8 px base line times the scale, so esc 2.5 gives 20.
        L.th = Math.round(8 * L.esc);
        L.tituloW = rl.larguraTitulo(L.titulo, L.esc);
        // These are the vertical slots used by conteudo. 22 covers the label row plus its 12 px
        // advance, then the title, 6 px, the 15 px thesis slot, the 20 px rule chip and 11 px of
        // padding. With th=20, bh=94.
        L.bh = 22 + L.th + 6 + 8 + 7 + 20 + 11;
        // Centres the band on 47% of the screen height. With h=300 and bh=94, by=141-47=94.
        L.by = Math.round(h * 0.47F - L.bh / 2.0F);
        // The portrait extends 4 px above and below the band.
        L.rh = L.bh + 8; L.ry = L.by - 4;
        // The portrait keeps a 0.78 width-to-height ratio, so rh=102 gives rw=80.
        L.rw = Math.round(L.rh * 0.78F);
        // Right-aligns the portrait to the margin. With w=400 that is 400-20-80=300.
        L.rx = w - margem - L.rw;
        // Recomputes the usable text width, which stops 16 px left of the portrait. With the
        // figures above it is 300-16-52=232, and it never drops below 60.
        L.maxW = Math.max(60, L.rx - 16 - L.x0);
        String eseBruta = t.ou(e.eseChave, "");
        // The thesis stays empty when its key has no text. Otherwise it is wrapped in the card
        // format and cut to maxW.
        L.ese = eseBruta.isEmpty() ? "" : rl.caber(t.t("realidades.hud.cartao.ese", eseBruta), L.maxW);
        if (e.verdadeiro) L.rotulo = t.t("realidades.ui.verdadeiro");
        else if (e.fim) L.rotulo = t.t("realidades.hud.cartao.final");
        else {
            // Clamps the position to 1..4, so 0 shows as 1 and 7 as 4.
            int pos = Math.max(1, Math.min(4, e.pos));
            L.rotulo = t.t("realidades.hud.cartao.posicao", pos);
        }
        // Tries the full route key, then the short route key, then the raw route id.
        L.rotaNome = t.ou("realidades.rota." + e.rota, t.ou("realidades.ui.rota_curta." + e.rota, e.rota));
        L.regraNome = e.regra.isEmpty() ? "" : t.ou("realidades.regra." + e.regra + ".nome", e.regra);
        L.regraCurta = e.regra.isEmpty() ? "" : t.ou("realidades.regra." + e.regra + ".curta", "");
        // The impact point sits 38% along the visible title width and 42% down the band. With
        // tituloW=200 and x0=52, ix=128.
        L.ix = L.x0 + Math.min(L.tituloW, L.maxW) * 0.38F;
        L.iy = L.by + L.bh * 0.42F;
        return L;
    }

    public static void desenhar(PincelRl rl, Textos t, CartaoEstado e, int w, int h, long agora) {
        long dt = agora - e.inicio;
        // Outside the card's lifetime nothing is drawn.
        if (dt < 0 || dt > e.dur) return;
        L L = medir(rl, t, e, w, h);

        // Reduced mode skips shards, cracks and flashes. The whole card fades in over 180 ms and
        // out over the last 260 ms, and content timing starts at dt without the ENTRA offset.
        if (rl.reduzido()) {
            float a = Math.min(TemaRl.suave(dt / 180F), TemaRl.suave((e.dur - dt) / 260F));
            rl.comAlfa(a, () -> {
                veu(rl, L, 1F);
                banda(rl, L, 1F);
                conteudo(rl, t, e, L, dt, 1F, true);
            });
            return;
        }

        // saida stays non-positive until the exit starts. With dur=4000 the exit begins at
        // dt=3520.
        long saida = dt - (e.dur - SAI);
        // sK is the exit progress from 0 to 1.
        float sK = saida > 0 ? Math.min(1F, saida / (float) SAI) : 0F;
        // The veil fades in over 220 ms and eases out with exit progress.
        veu(rl, L, Math.min(1F, dt / 220F) * (1F - TemaRl.suave(sK)));

        // The solid band is used only between ENTRA and the exit start. Before ENTRA the shards
        // assemble, and after the exit starts they scatter.
        if (dt >= ENTRA && saida <= 0) banda(rl, L, 1F);
        else cacos(rl, L, e, dt, saida);

        // Crack alpha holds at 0.9 until ENTRA, then eases to zero over 560 ms. During the exit it
        // is raised again to at least 0.55 times the remaining exit.
        float rLin = dt < ENTRA ? 0.9F : 0.9F * (1F - TemaRl.suave((dt - (float) ENTRA) / 560F));
        if (saida > 0) rLin = Math.max(rLin, 0.55F * (1F - sK));
        if (rLin > 0.01F) {
            // brota is crack growth over the first 340 ms.
            float brota = TemaRl.sai(dt / 340F);
            int racha = alfa(TemaRl.clarear(L.acc, 0.45F), rLin);
            // The main crack set radiates from the impact point. Two smaller sets, one right of
            // and above the band and one left of and below it, start 80 and 120 ms later. Their
            // seeds are derived from the card seed, so they differ from the main pattern but stay
            // fixed for this card.
            Formas.rachaduras(rl, e.semente(), L.ix, L.iy, Math.max(140, w * 0.34F), 11, brota, racha);
            Formas.rachaduras(rl, e.semente() ^ 0x5DEECE66DL, w * 0.86F, L.by - 18, 70, 5,
                    TemaRl.sai((dt - 80) / 320F), alfa(racha, 0.6F));
            Formas.rachaduras(rl, e.semente() ^ 0xB5L, w * 0.08F, L.by + L.bh + 26, 60, 4,
                    TemaRl.sai((dt - 120) / 320F), alfa(racha, 0.5F));
        }

        // The flash rises over 80 ms before ENTRA and decays over 320 ms after it. For example,
        // dp=-40 and dp=160 both give f=0.5.
        long dp = dt - ENTRA;
        if (dp > -80 && dp < 320) {
            float f = dp < 0 ? (1F + dp / 80F) : (1F - dp / 320F);
            rl.halo(L.ix, L.iy, w * 0.42F, L.bh * 1.3F, L.acc, 0.55F * f);
            rl.halo(L.ix, L.iy, 40, 40, 0xFFFFFFFF, 0.5F * f);
        }

        // Content starts fading in 171 ms before ENTRA over 260 ms and fades out over the first
        // 220 ms of the exit. conteudo uses the same 171 ms offset for its cascade.
        float cA = Math.min(TemaRl.suave((dt - (ENTRA - 171F)) / 260F), 1F - TemaRl.suave(saida / 220F));
        if (cA > 0.01F) rl.comAlfa(cA, () -> conteudo(rl, t, e, L, dt, cA, false));
    }

    /**
     * Darkens the whole screen by 20% and adds 40 px gradients above and below the band so it
     * stands out.
     */
    static void veu(PincelRl rl, L L, float a) {
        if (a <= 0.01F) return;
        rl.fill(0, 0, L.w, L.h, alfa(0xFF000000, 0.20F * a));
        rl.gradV(0, L.by - 40, L.w, L.by, alfa(0xFF000000, 0F), alfa(0xFF000000, 0.22F * a));
        rl.gradV(0, L.by + L.bh, L.w, L.by + L.bh + 40, alfa(0xFF000000, 0.22F * a), alfa(0xFF000000, 0F));
    }

    /**
     * Returns the band's alpha at x so that shards match the gradients drawn by banda. It ramps
     * from 0 at x=0 up to BANDA_A at x0-12, stays flat, then drops to 0.55 over the last 70 px.
     * Halfway along the left ramp it gives 0.42. The max(1, a0) keeps the division defined for a
     * tiny x0.
     */
    static float alfaBanda(L L, float x) {
        float a0 = L.x0 - 12, a1 = L.w - 70;
        if (x <= a0) return BANDA_A * Math.max(0F, x / Math.max(1F, a0));
        if (x >= a1) return BANDA_A - (BANDA_A - 0.55F) * Math.min(1F, (x - a1) / 70F);
        return BANDA_A;
    }

    static final int BANDA = 0xFF090D14;
    static final float BANDA_A = 0.84F;

    /**
     * Draws a left fade, a solid middle and a right fade matching alfaBanda, then a route-tinted
     * wash over the top half and the edge lines.
     */
    static void banda(PincelRl rl, L L, float a) {
        int x0 = L.x0 - 12, x1 = L.w - 70, y0 = L.by, y1 = L.by + L.bh;
        rl.gradH(0, y0, x0, y1, alfa(BANDA, 0F), alfa(BANDA, BANDA_A * a));
        rl.fill(x0, y0, x1, y1, alfa(BANDA, BANDA_A * a));
        rl.gradH(x1, y0, L.w, y1, alfa(BANDA, BANDA_A * a), alfa(BANDA, 0.55F * a));
        rl.gradV(x0, y0, L.w, y0 + L.bh / 2, alfa(L.corRota, 0.09F * a), alfa(L.corRota, 0F));
        frisos(rl, L, a);
    }

    static int alfa(int rgb, float a) { return TemaRl.alfa(rgb, a); }

    /**
     * Draws 1 px accent lines on the top and bottom edges. Both are brightest at meio, a third of
     * the text width past x0, and fade toward each side.
     */
    static void frisos(PincelRl rl, L L, float a) {
        int y0 = L.by, y1 = L.by + L.bh;
        int meio = L.x0 + L.maxW / 3;
        rl.gradH(0, y0, meio, y0 + 1, alfa(L.acc, 0F), alfa(L.acc, 0.55F * a));
        rl.gradH(meio, y0, L.w, y0 + 1, alfa(L.acc, 0.55F * a), alfa(L.acc, 0.05F * a));
        rl.gradH(0, y1 - 1, meio, y1, alfa(L.acc, 0F), alfa(L.acc, 0.30F * a));
        rl.gradH(meio, y1 - 1, L.w, y1, alfa(L.acc, 0.30F * a), alfa(L.acc, 0F));
    }

    /**
     * The band is split into an 11 by 3 grid of cells, each cut into two triangles.
     */
    static final int COLS = 11, ROWS = 3;

    /** Banda partida em triângulos que se juntam na entrada e se espalham na saída. */
    static void cacos(PincelRl rl, L L, CartaoEstado e, long dt, long saida) {
        // The generator is seeded with the card seed, so the jitter and per-shard values repeat
        // identically every frame. This holds only while the order of the nextFloat calls stays
        // the same.
        Random rnd = new Random(e.semente());
        float[][] gx = new float[COLS + 1][ROWS + 1];
        float[][] gy = new float[COLS + 1][ROWS + 1];
        float cw = (float) L.w / COLS, ch = (float) L.bh / ROWS;
        for (int c = 0; c <= COLS; c++)
            for (int r = 0; r <= ROWS; r++) {
                // Border vertices are not jittered, so the outer outline stays straight. Inner
                // ones move up to ±35% of a cell's width and ±30% of its height.
                float jx = (c == 0 || c == COLS) ? 0 : (rnd.nextFloat() - 0.5F) * cw * 0.7F;
                float jy = (r == 0 || r == ROWS) ? 0 : (rnd.nextFloat() - 0.5F) * ch * 0.6F;
                gx[c][r] = c * cw + jx;
                gy[c][r] = L.by + r * ch + jy;
            }
        // diag normalises each shard's distance from the impact point for the staggered delays.
        float diag = (float) Math.hypot(L.w, L.bh);
        for (int c = 0; c < COLS; c++)
            for (int r = 0; r < ROWS; r++) {
                // The cut diagonal alternates in a checkerboard so the triangles do not all lean
                // the same way.
                boolean invertido = ((c + r) % 2 == 0);
                float[][] tris = invertido
                        ? new float[][]{{gx[c][r], gy[c][r]}, {gx[c + 1][r], gy[c + 1][r]}, {gx[c + 1][r + 1], gy[c + 1][r + 1]},
                        {gx[c][r], gy[c][r]}, {gx[c + 1][r + 1], gy[c + 1][r + 1]}, {gx[c][r + 1], gy[c][r + 1]}}
                        : new float[][]{{gx[c][r], gy[c][r]}, {gx[c + 1][r], gy[c + 1][r]}, {gx[c][r + 1], gy[c][r + 1]},
                        {gx[c + 1][r], gy[c + 1][r]}, {gx[c + 1][r + 1], gy[c + 1][r + 1]}, {gx[c][r + 1], gy[c][r + 1]}};
                for (int t0 = 0; t0 < 2; t0++) {
                    float ax = tris[t0 * 3][0], ay = tris[t0 * 3][1];
                    float bx = tris[t0 * 3 + 1][0], by = tris[t0 * 3 + 1][1];
                    float px = tris[t0 * 3 + 2][0], py = tris[t0 * 3 + 2][1];
                    float ox = (ax + bx + px) / 3F, oy = (ay + by + py) / 3F;
                    float dx = ox - L.ix, dy = oy - L.iy;
                    float dist = (float) Math.hypot(dx, dy);
                    // Shards move outward from the impact point. One whose centre lies within 1 px
                    // of it moves straight up.
                    float nx = dist < 1 ? 0 : dx / dist, ny = dist < 1 ? -1 : dy / dist;
                    // Travel distance is 26 to 96 px plus 12% of the distance, and spin is within
                    // ±0.65 rad.
                    float longe = 26F + 70F * rnd.nextFloat() + dist * 0.12F;
                    float girro = (rnd.nextFloat() - 0.5F) * 1.3F;
                    // During entry, farther shards start up to 150 ms later.
                    float atraso = (dist / diag) * 150F;
                    float desl, rot, alpha, linA;
                    if (saida > 0) {
                        // During the exit, near shards wait up to 120 ms, so outer shards leave
                        // first. Each shard travels 1.3 times further, fades as 1-k², and drops up
                        // to 26 px along k².
                        float k = TemaRl.sai(Math.max(0F, Math.min(1F, (saida - (1F - dist / diag) * 120F) / 360F)));
                        desl = longe * 1.3F * k; rot = girro * k;
                        alpha = 1F - k * k;
                        linA = 0.7F * (1F - k) * Math.min(1F, k * 6F);
                        oy += 26F * k * k;
                    } else {
                        // During entry, each shard closes its offset and spin over 230 ms after
                        // its delay and is fully opaque at about k=0.71.
                        float k = TemaRl.sai(Math.max(0F, Math.min(1F, (dt - atraso) / 230F)));
                        desl = longe * (1F - k); rot = girro * (1F - k);
                        alpha = Math.min(1F, k * 1.4F);
                        linA = 0.8F * (1F - k) + 0.25F;
                        // The outlines fade out over the last 40 ms before ENTRA, so they are gone
                        // when the solid band takes over.
                        if (dt >= ENTRA - 40) linA *= Math.max(0F, (ENTRA - dt) / 40F);
                    }
                    if (alpha <= 0.01F) continue;
                    float cosA = (float) Math.cos(rot), sinA = (float) Math.sin(rot);
                    float dxx = nx * desl, dyy = ny * desl + (saida > 0 ? 0 : 0);
                    // The vertices are rotated about their original centroid and then placed
                    // around ox, oy, which may have dropped, plus the outward displacement.
                    float cgx = (ax + bx + px) / 3F, cgy = (ay + by + py) / 3F;
                    float[] vx = {ax, bx, px}, vy = {ay, by, py};
                    for (int k0 = 0; k0 < 3; k0++) {
                        float dvx = vx[k0] - cgx, dvy = vy[k0] - cgy;
                        vx[k0] = ox + dvx * cosA - dvy * sinA + dxx;
                        vy[k0] = oy + dvx * sinA + dvy * cosA + dyy;
                    }
                    // Colours use the band alpha at each vertex's original x, so an assembled
                    // shard blends into the band's gradients.
                    int cA = alfa(BANDA, alfaBanda(L, ax) * alpha);
                    int cB = alfa(BANDA, alfaBanda(L, bx) * alpha);
                    int cC = alfa(BANDA, alfaBanda(L, px) * alpha);
                    Formas.poligono(rl, vx, vy, cA, cB, cC);
                    if (linA > 0.01F) {
                        // Outline opacity follows the band opacity at the shard centre, plus 0.2
                        // so faint edge shards still show, capped at 1.
                        int l = alfa(TemaRl.clarear(L.acc, 0.40F), linA * alpha * Math.min(1F, alfaBanda(L, ox) / BANDA_A + 0.2F));
                        float esp = rl.px();
                        Formas.linha(rl, vx[0], vy[0], vx[1], vy[1], esp, l);
                        Formas.linha(rl, vx[1], vy[1], vx[2], vy[2], esp, l);
                        Formas.linha(rl, vx[2], vy[2], vx[0], vy[0], esp, l);
                    }
                }
            }
        // During entry the edge lines fade in over 160 ms, starting about 228 ms after the start.
        if (saida <= 0) frisos(rl, L, TemaRl.suave((dt - 228.00002F) / 160F));
    }

    /**
     * Each row gets a cascade step from 0 to 4 and fades in turn, and the portrait shares the
     * title's step. In reduced mode the cascade runs from dt directly.
     */
    static void conteudo(PincelRl rl, Textos t, CartaoEstado e, L L, long dt, float a, boolean reduzido) {
        long rel = dt - (reduzido ? 0 : Math.round(ENTRA - 171F));
        int x0 = L.x0;

        float aRota = TemaRl.cascata(rel, 0L, 0, reduzido);
        // The route label and lozenges are left out for the verdadeiro card.
        if (!e.verdadeiro) rl.comAlfa(aRota, () -> {
            int larg2 = TemaRl.larguraRotulo(rl, L.rotaNome);
            TemaRl.rotulo(rl, L.rotaNome, x0, L.by - 13, 0xFF8C9DAC, 0);
            // Slots 1 to 5 are used. When errante, the current position is marked.
            boolean[] curada = new boolean[6];
            if (e.errante && e.pos >= 1 && e.pos <= 5) curada[e.pos] = true;
            // A final card shows all 5 lozenges.
            HudPintor.losangos(rl, e.rota, e.fim ? 5 : e.pos, curada, rl.agoraMs(), reduzido,
                    x0 + larg2 + 10 + 3.72F, L.by - 10, 1.2F);
        });
        int yPos = L.by + 10;

        final int yPosL = yPos;
        float aPos = TemaRl.cascata(rel, 0L, 1, reduzido);
        rl.comAlfa(aPos, () -> {
            int xTxt = x0;
            // The final crown is drawn only when the card is not verdadeiro, and it pushes the
            // label 11 px right.
            if (e.fim && !e.verdadeiro) { Icones.coroa(rl, x0 + 4, yPosL + 2.5F, 4F, 0xFFEBC568); xTxt += 11; }
            TemaRl.espacado(rl, L.rotulo.toUpperCase(Locale.ROOT), xTxt, yPosL, 0.75F, 1.2F, TemaRl.clarear(L.acc, 0.15F), 0);
            // xFim is where the next badge starts: the end of the spaced label plus an 8 px gap.
            int xFim = Math.round(x0 + (TemaRl.larguraEspacada(rl, L.rotulo.toUpperCase(Locale.ROOT), 0.75F, 1.2F) + (xTxt - x0)) + 8.0F);
            if (e.errante) {
                String txt = t.t("realidades.hud.cartao.errante");
                int w = TemaRl.larguraRotulo(rl, txt) + 16;
                rl.plate(xFim, yPosL - 2, w, 10, 2, alfa(0xFF0E2A2A, 0.92F));
                rl.anel(xFim, yPosL - 2, w, 10, 2, alfa(0xFFB8FFF2, 0.55F));
                Formas.losango(rl, xFim + 5.5F, yPosL + 3, 2.2F, 2.2F, 0xFFB8FFF2);
                TemaRl.rotulo(rl, txt, xFim + 10, yPosL, 0xFFB8FFF2, 0);
                // Moves xFim past the errante badge so the divergence badge follows it.
                xFim += w + 6;
            }
            // The divergence badge must end before x0+maxW, or it is left out.
            if (e.divergencia != null && !e.divergencia.isEmpty())
                seloDivergencia(rl, t, e.divergencia, xFim, yPosL, x0 + L.maxW);
        });
        yPos += 12;

        float aTit = TemaRl.cascata(rel, 0L, 2, reduzido);
        // The title is drawn with an offset of up to 14 px that shrinks to zero as its alpha
        // reaches 1.
        float yQueda = reduzido ? 0 : 14F * (1F - aTit);
        int yTit = yPos;
        rl.comAlfa(aTit, () -> rl.desloca(yQueda, 0, () ->
                rl.titulo(L.titulo, x0, yTit, L.esc, L.corTitulo, 1F, L.glow)));
        if (!reduzido) {
            // A highlight sweeps from 30 px left of the title to 30 px past its end over 900 ms,
            // starting at rel=260. Its strength follows a sine that peaks halfway.
            float bf = (rel - 260L) / 900F;
            if (bf > 0 && bf < 1) {
                float bx = x0 - 30 + (L.tituloW + 60) * TemaRl.suave(bf);
                rl.halo(bx, yTit + L.th / 2F, 26, L.th * 0.9F, 0xFFFFF4D6, 0.22F * (float) Math.sin(Math.PI * bf));
            }
        }
        yPos += L.th + 6;

        float aEse = TemaRl.cascata(rel, 0L, 3, reduzido);
        final int yEseL = yPos;
        if (!L.ese.isEmpty()) rl.comAlfa(aEse, () -> rl.texto(L.ese, x0, yEseL, 0xFFF1E9DC, true, 0));
        // The 15 px slot is kept even without a thesis, so the rule chip stays at the place medir
        // budgeted.
        yPos += 15;

        float aReg = TemaRl.cascata(rel, 0L, 4, reduzido);
        final int yRegL = yPos;
        if (!L.regraNome.isEmpty())
            rl.comAlfa(aReg, () -> rl.desloca(reduzido ? 0 : 10F * (1F - aReg), 0F,
                    () -> chipRegra(rl, t, e, L, x0, yRegL)));

        // The portrait slides in on the same cascade step as the title.
        if (L.retrato) {
            float aRet = TemaRl.cascata(rel, 0L, 2, reduzido);
            rl.comAlfa(aRet, () -> rl.desloca(reduzido ? 0 : 16F * (1F - aRet), 0F,
                    () -> retrato(rl, t, e, L)));
        }
    }

    /**
     * Tries the full divergence text first and falls back to the short flag. If even that would
     * pass limiteDir, no badge is drawn.
     */
    static void seloDivergencia(PincelRl rl, Textos t, String divId, int x, int y, int limiteDir) {
        String nome = t.ou("realidades.divergencia." + divId + ".nome", divId);
        String txt = t.t("realidades.hud.cartao.divergencia", nome);
        if (x + TemaRl.larguraRotulo(rl, txt) + 16 > limiteDir) txt = t.t("realidades.hud.flag.divergencia");
        int w = TemaRl.larguraRotulo(rl, txt) + 16;
        if (x + w > limiteDir) return;
        int acc = 0xFFE07CFF;
        rl.plate(x, y - 2, w, 10, 2, alfa(0xFF1A1226, 0.92F));
        rl.anel(x, y - 2, w, 10, 2, alfa(acc, 0.55F));
        Formas.losango(rl, x + 5.5F, y + 3, 2.2F, 2.2F, acc);
        TemaRl.rotulo(rl, txt, x + 10, y, 0xFFF2C2FF, 0);
    }

    /**
     * The chip width is the wider of the label and the name, separator and short text combined,
     * plus 34 px, capped at maxW. For a 60 px name, 8 px separator and 50 px short text, that
     * gives 152.
     */
    static void chipRegra(PincelRl rl, Textos t, CartaoEstado e, L L, int x, int y) {
        String rot = t.t("realidades.hud.cartao.regra");
        String sep = L.regraCurta.isEmpty() ? "" : " · ";
        int lNome = rl.largura(L.regraNome);
        int lSep = rl.largura(sep);
        int lCurta = rl.largura(L.regraCurta);
        int w = lNome + lSep + lCurta;
        int w2 = Math.min(L.maxW, Math.max(TemaRl.larguraRotulo(rl, rot), w) + 34);
        int h = 20;
        int acc = 0xFFE07CFF;
        rl.plate(x, y, w2, h, 3, alfa(0xFF1A1226, 0.92F));
        rl.gradH(x + 1, y + 1, x + w2, y + h - 1, alfa(acc, 0.22F), alfa(acc, 0.02F));
        rl.fill(x, y + 2, x + 2, y + h - 2, acc);
        rl.halo(x + 13, y + h / 2F, 13, 13, acc, 0.35F);
        Icones.regra(rl, e.regra, x + 13, y + h / 2F, 7.5F, acc);
        TemaRl.rotulo(rl, rot, x + 26, y + 3, 0xFFF2C2FF, 0);
        int tx = x + 26;
        // The text area starts 26 px in, after the icon, and leaves 6 px on the right.
        int maxTxt = w2 - 32;
        String nome2 = rl.caber(L.regraNome, maxTxt);
        rl.texto(nome2, tx, y + 10, 0xFFE4EDF3, false, 0);
        int lN2 = rl.largura(nome2);
        // The short text is shown only if the cut name still leaves more than 12 px after the
        // separator.
        if (!sep.isEmpty() && lN2 + lSep + 12 < maxTxt) {
            rl.texto(sep, tx + lN2, y + 10, 0xFF5E6E7C, false, 0);
            rl.texto(rl.caber(L.regraCurta, maxTxt - lN2 - lSep), tx + lN2 + lSep, y + 10, 0xFFC9B6D6, false, 0);
        }
    }

    static void retrato(PincelRl rl, Textos t, CartaoEstado e, L L) {
        int rx = L.rx, ry = L.ry, rw = L.rw, rh = L.rh;
        // The final card frames the portrait in gold, and the others use the route colour.
        int acc = e.fim ? 0xFFEBC568 : L.corRota;
        // The bottom 19 px of the frame is a footer for the caption and the boss name.
        int rodape = 19;
        rl.halo(rx + rw / 2F, ry + rh / 2F, rw * 0.8F, rh * 0.7F, acc, 0.18F);
        rl.plate(rx, ry, rw, rh, 4, alfa(0xFF05080C, 0.94F));

        int fx = rx + 3, fy = ry + 3, fw = rw - 6, fh = rh - 6 - rodape;
        // The texture is drawn clipped to the frame only if it exists. Otherwise the drawn
        // silhouette takes its place.
        if (!e.retrato.isEmpty() && rl.existe(e.retrato))
            rl.recorte(fx, fy, fw, fh, () -> rl.foto(e.retrato, fx, fy, fw, fh, 0.5F, 0.35F, 1F, 0xFFFFFFFF));
        else
            silhueta(rl, L, e, fx, fy, fw, fh);

        // Darkens the lower third of the image so it blends into the footer.
        rl.gradV(fx, fy + fh * 2 / 3, fx + fw, fy + fh, alfa(0xFF05080C, 0F), alfa(0xFF05080C, 0.85F));

        int seg = 8;
        int mol = alfa(acc, 0.95F);
        // Bracket corners 8 px long sit 1 px outside the top-left and bottom-right of the frame.
        rl.fill(rx - 1, ry - 1, rx + seg, ry, mol); rl.fill(rx - 1, ry - 1, rx, ry + seg, mol);
        rl.fill(rx + rw - seg, ry + rh, rx + rw + 1, ry + rh + 1, mol); rl.fill(rx + rw, ry + rh - seg, rx + rw + 1, ry + rh + 1, mol);
        rl.anel(rx, ry, rw, rh, 4, alfa(acc, 0.28F));

        TemaRl.rotulo(rl, t.t(e.verdadeiro ? "realidades.hud.cartao.anomalia"
                        : e.fim ? "realidades.hud.cartao.tirano" : "realidades.hud.cartao.divergente"),
                rx + rw / 2F, ry + rh - rodape + 1, alfa(TemaRl.clarear(L.acc, 0.2F), 0.9F), 1);
        if (!L.chefeNome.isEmpty()) {
            // The name is drawn at full size if it fits. Otherwise it is scaled to 0.75 and cut to
            // the frame width in unscaled units.
            if (rl.largura(L.chefeNome) <= rw - 6)
                rl.texto(L.chefeNome, rx + rw / 2F, ry + rh - rodape + 8, 0xFFEBC568, false, 1);
            else
                rl.textoEscala(rl.caber(L.chefeNome, Math.round((rw - 6) / 0.75F)), rx + rw / 2F,
                        ry + rh - rodape + 9, 0.75F, 0xFFEBC568, false, 1);
        }
    }

    static void silhueta(PincelRl rl, L L, CartaoEstado e, int fx, int fy, int fw, int fh) {
        int acc = L.corRota;
        rl.gradV(fx, fy, fx + fw, fy + fh, alfa(TemaRl.escurecer(acc, 0.55F), 0.85F), 0xFF07090D);
        float cx = fx + fw / 2F;
        rl.halo(cx, fy + fh * 0.42F, fw * 0.65F, fh * 0.5F, acc, 0.45F);
        // This seed comes from the card seed, so the crack pattern stays fixed for the card.
        Formas.rachaduras(rl, e.semente() ^ 0x77L, cx, fy + fh * 0.4F, fw * 0.7F, 6, 1F,
                alfa(TemaRl.clarear(acc, 0.3F), 0.18F));

        int capa = 0xFF04060A;
        float raio = fw * 0.17F, hcx = cx, hcy = fy + fh * 0.4F;
        Formas.poligono(rl,
                new float[]{fx - 2, hcx - fw * 0.30F, hcx - fw * 0.12F, hcx + fw * 0.12F, hcx + fw * 0.30F, fx + fw + 2},
                new float[]{fy + fh + 1, fy + fh * 0.74F, fy + fh * 0.62F, fy + fh * 0.62F, fy + fh * 0.74F, fy + fh + 1}, capa);
        Formas.poligono(rl,
                new float[]{hcx - raio * 0.55F, hcx + raio * 0.55F, hcx + raio * 0.6F, hcx - raio * 0.6F},
                new float[]{hcy + raio * 0.6F, hcy + raio * 0.6F, fy + fh * 0.66F, fy + fh * 0.66F}, capa);
        Formas.disco(rl, hcx, hcy, raio, capa);
        // The rim arc is never thinner than 0.7 or one screen pixel.
        Formas.arco(rl, hcx, hcy, raio + 0.2F, Math.max(rl.px(), 0.7F), 3.6128316F, 5.183628F, alfa(TemaRl.clarear(acc, 0.45F), 0.7F));

        // The eyes glow cyan-white on the verdadeiro card and magenta otherwise.
        int brilho = e.verdadeiro ? 0xFFB8FFF2 : 0xFFE07CFF;
        rl.halo(hcx, hcy + raio * 0.05F, raio * 1.6F, raio * 0.9F, brilho, 0.45F);
        Formas.poligono(rl, new float[]{hcx - raio * 0.55F, hcx - raio * 0.12F, hcx - raio * 0.18F},
                new float[]{hcy - raio * 0.02F, hcy + raio * 0.06F, hcy + raio * 0.20F}, TemaRl.clarear(brilho, 0.5F));
        Formas.poligono(rl, new float[]{hcx + raio * 0.55F, hcx + raio * 0.18F, hcx + raio * 0.12F},
                new float[]{hcy - raio * 0.02F, hcy + raio * 0.20F, hcy + raio * 0.06F}, TemaRl.clarear(brilho, 0.5F));

        Icones.gema(rl, cx, fy + fh * 0.84F, 4.2F, acc, 0.40F);
    }
}
