package com.dragonminez.champions.almas.cliente.tela;

import com.dbchampions.core.api.model.alma.AlmaRegras;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Escenas de Almas: el despertar de una alma, el cartel de aviso y el mensaje flotante.
 */
public final class AlmasCenas {
    /** Segundo en que la figura se revela y el halo estalla. */
    public static final float IMPACTO_S = 1.35f;
    public static final float PRONTA_S = 3.35f;

    private AlmasCenas() {}

    /** Sonidos de la cena del despertar, en el orden en que suenan. */
    public static final String[] SONS = {"almas.despertar_subida", "almas.despertar_impacto",
            "almas.despertar_estrela", "almas.despertar_numeros"};
    /** Segundo en que suena cada uno de {@link #SONS}. */
    public static final float[] SONS_S = {0.00f, 1.37f, 1.80f, 2.35f};

    /**
     * Despertar de una alma: el retrato sube desde la ficha, estalla el impacto y se
     * muestran las estrellas y los valores del nuevo nivel, con un boton para continuar.
     */
    public static void despertar(AlmasCtx c, AlmasUi.CenaDados g, float s) {
        Pincel p = c.p;
        int W = c.L.W, H = c.L.H;
        final int ouro = -1325720;
        int cor = AlmaArte.tier(g.raridade());
        // Screens under 340 px tall use the compact layout: a 64 px portrait and smaller title,
        // stars and rows.
        boolean baixo = H < 340;
        int tamFim = baixo ? 64 : 128;
        int cx0 = W / 2;
        int cy0 = baixo ? H / 2 - 62 : Math.round(H * 0.378f);
        float esc = tamFim / 128f;                       // escala respecto al tamaño de 128

        // Fondo oscuro que entra en los primeros 0.3 s.
        float tin = AlmaArte.ease(s / 0.30f);
        p.fill(0, 0, W, H, AlmaArte.alfa(-16446958, 0.94f * tin));

        boolean revelou = s >= IMPACTO_S;
        // Temblor durante la subida y un golpe breve tras el impacto.
        float vib = (!revelou && s > 0.55f) ? (s - 0.55f) / 0.8f : 0f;
        float depois = Math.max(0f, s - IMPACTO_S);
        // After impact a 4 px kick decays linearly over 0.25 s. For example, 0.1 s after impact it
        // gives 2.4 px.
        float tremor = vib * 1.6f + (depois < 0.25f ? (1f - depois / 0.25f) * 4.0f : 0f);
        // X and Y use different frequencies and a phase offset so the shake does not run along one
        // line.
        float cx = cx0 + (float) Math.sin(s * 83f) * tremor;
        float cy = cy0 + (float) Math.sin(s * 61f + 1f) * tremor;

        if (!revelou) {
            // ── 1) SUBIDA: anillos, estrellas que vuelan al centro, halo, aura y el retrato
            //    que viaja desde su tarjeta de la ficha.
            // 3 anillos que se cierran sobre el centro.
            for (int i = 0; i < 3; i++) {
                // Phases are a third apart so the three rings stay evenly spaced as each wraps
                // from the outside back in.
                float f = fract(s * 0.9f + i / 3f);
                // Before scaling, the radius shrinks from 154 at f=0 to 34 at f=1. The 0.6 floor
                // keeps rings from halving on short screens.
                float r = (120f * (1f - f) + 34f) * Math.max(0.6f, esc);
                AlmaArte.anelFx(p, cx, cy, r, r + 1.2f, AlmaArte.alfa(cor, AlmaArte.sat(f * 2f) * 0.35f * tin), 48);
            }
            // Estrellas en trayectoria espiral hacia la figura.
            for (int i = 0; i < 14; i++) {
                // Each star launches 0.045 s after the previous one and flies for 0.55 s. The last
                // one (i=13) lands at 1.235 s, before the impact.
                float f = AlmaArte.easeInOut((s - (0.10f + i * 0.045f)) / 0.55f);
                if (f <= 0f || f >= 1f) continue;
                // 2.399 rad is close to the golden angle, so the 14 stars spread around the circle
                // without bunching.
                double ang = i * 2.399 + 0.4;
                float R = 160f * (1f - f) + 12f;
                float px = cx + (float) Math.cos(ang + f * 1.4) * R;
                float py = cy + (float) Math.sin(ang + f * 1.4) * R * 0.78f;
                // The tail point trails 0.07 of the path behind the head and sits 20 px further
                // out.
                float px2 = cx + (float) Math.cos(ang + (f - 0.07f) * 1.4) * (R + 20f);
                float py2 = cy + (float) Math.sin(ang + (f - 0.07f) * 1.4) * (R + 20f) * 0.78f;
                int co = (i % 3 == 0) ? ouro : -4601345;
                // Estela: cinta desde una posicion anterior de la trayectoria hasta la actual.
                float nx = -(py - py2), ny = px - px2;
                // The 0.01 floor avoids dividing by zero when the head and tail coincide.
                float nl = Math.max(0.01f, (float) Math.hypot(nx, ny)); nx /= nl; ny /= nl;
                // The last two vertices are equal, so the trail tapers from 3.2 px at the head to
                // a point at the tail.
                p.quad(px + nx * 1.6f, py + ny * 1.6f, px - nx * 1.6f, py - ny * 1.6f,
                        px2, py2, px2, py2, AlmaArte.alfa(co, 0.6f));
                AlmaArte.losango(p, px, py, 3.2f, 4.4f, AlmaArte.ramp(co, 0.3f));
            }
            // Halo + aura que se encienden hacia el impacto.
            float back = AlmaArte.sat((s - 0.30f) / 0.90f);
            p.halo(cx, cy, 60f + 60f * back, 60f + 60f * back, cor, 0.35f * back);
            AlmaArte.aura(p, cx, cy + 34f * esc, 74f * esc, 46f * esc, cor, s * 1.6f,
                    0.30f * AlmaArte.sat(s / 0.4f) + 1.1f * back, 1.7f * esc);
            // El retrato viaja desde la ficha al centro y crece.
            float fly = AlmaArte.ease(s / 0.34f);
            int[] fe = c.L.fichaEsq;
            int iniPx = c.L.retratoFicha, fimPx = tamFim;
            // Growth is doubled from a rounded half, so both sides grow by the same whole pixel
            // count. With 48 to 128 at fly 0.5 the size is 48 + 2*20 = 88.
            int tam = iniPx + 2 * Math.round(((fimPx - iniPx) / 2f) * fly);
            float fx = (fe[0] + fe[2] / 2f) + ((cx) - (fe[0] + fe[2] / 2f)) * fly;
            float fy = (fe[1] + 60) + ((cy) - (fe[1] + 60)) * fly;
            int ix = Math.round(fx - tam / 2f), iy = Math.round(fy - tam / 2f);
            AlmaArte.retrato(p, c.tx, g.icone(), ix, iy, tam, g.raridade(), 0, 1f);
            if (back > 0.4f)                                 // el retrato se oscurece antes del impacto
                p.fill(ix, iy, ix + tam, iy + tam, AlmaArte.alfa(-16447473, AlmaArte.sat((back - 0.4f) / 0.6f) * 0.86f));
            // Returning here keeps every later phase from drawing before the impact.
            return;
        }

        // ── 2) IMPACTO: destello breve con rayos y el retrato dentro de su marco.
        if (depois < 0.10f) {                                 // flash de un par de fotogramas
            int fa = AlmaArte.ramp(ouro, -0.1f);
            p.fill(0, 0, W, H, fa);
            AlmaArte.raios(p, cx, cy, -16117736, 40, s, Math.max(W, H), 0.9f);
            int ix = Math.round(cx), iy = Math.round(cy), t = tamFim;
            p.plate(ix - t / 2 - 4, iy - t / 2 - 4, t + 8, t + 8, 8, -16117736);   // marco del retrato
            // If the portrait texture does not exist, the flash shows only the empty frame.
            if (c.tx.existe(AlmasCatalogo.retrato(g.icone())))
                p.imagem(c.tx.caminho(AlmasCatalogo.retrato(g.icone()), 1, t), ix - t / 2f, iy - t / 2f, t, t, AlmaArte.ramp(ouro, 0.25f));
            return;
        }
        // Tras el impacto: anillos de eco, rayos dorados, halo, aura y el retrato con marco dorado.
        int esc2 = Math.max(W, H);
        for (int i = 0; i < 2; i++) {                               // eco tenue
            // The second ring trails the first by 0.08 s. Each spreads over 0.7 s out to 40 + 0.44
            // times the larger screen side.
            float f = AlmaArte.sat((depois - i * 0.08f) / 0.7f);
            float r = 40f + esc2 * 0.44f * AlmaArte.ease(f);
            float al = (1f - f) * 0.75f;
            if (al > 0f) { AlmaArte.anelFx(p, cx, cy, r, r + 3f, AlmaArte.alfa(ouro, al), 64);
                AlmaArte.anelFx(p, cx, cy, r + 3f, r + 3f + 10f * (1f - f), AlmaArte.alfa(ouro, al * 0.35f), 64); }
        }
        // The golden rays are gone 0.45 s after the impact.
        float rl = AlmaArte.sat(1f - depois / 0.45f);                // rayos dorados que se apagan rapido
        if (rl > 0f) AlmaArte.raios(p, cx, cy, ouro, 28, s, esc2 * 0.55f, 0.55f * rl);
        p.halo(cx, cy, 104f * esc, 104f * esc, ouro, 0.30f);                             // halo dorado, sostenido
        AlmaArte.aura(p, cx, cy + 36f * esc, 78f * esc, 48f * esc, ouro, s * 1.4f, 1.25f, 1.9f * esc);
        // Gentle float of about ±1.5 px, a sine on the time since impact.
        int bob = Math.round((float) Math.sin(depois * 2.3) * 1.5f);
        int ix = Math.round(cx - tamFim / 2f), iy = Math.round(cy - tamFim / 2f) + bob;
        AlmaArte.retrato(p, c.tx, g.icone(), ix, iy, tamFim, g.raridade(), 0, 1f);
        AlmaArte.cantos(p, ix, iy, tamFim, ouro);
        AlmaArte.halo3d(p, cx, iy - 13f * Math.max(0.6f, esc), 42f * Math.max(0.6f, esc),
                8f * Math.max(0.6f, esc), ouro, depois);

        // Titulo que aparece con fundido.
        int yBase = Math.round(cy0 + tamFim / 2f) + (baixo ? 4 : 8);
        float tiEsc = baixo ? 1.5f : 2.0f;
        String ti = c.tr("almas.cena.despertou");
        p.comAlfa(AlmaArte.sat(depois / 0.12f), () ->
                p.titulo(ti, cx0 - c.p.larguraTitulo(ti, tiEsc) / 2f, yBase, tiEsc,
                        -3902, 1f, ouro));

        // Estrellas: la nueva entra grande y se encoge hasta su tamaño con un destello.
        int ePx = baixo ? 1 : 2, passo = 11 * ePx;
        // The row starts 2.5 steps left of centre so the five stars are centred. With ePx 2, passo
        // is 22 and ex is cx0 - 55.
        int ex = cx0 - Math.round(2.5f * passo), ey = yBase + (baixo ? 16 : 26);
        for (int i = 0; i < 5; i++) {
            int px = ex + i * passo;
            // Stars below de() are already earned. Only index para()-1 animates as the new star,
            // and every other slot is drawn empty.
            if (i < g.de()) {
                AlmaArte.sprite(p, AlmasIcones.ESTRELA, px, ey, ouro, ePx, 1f);
            } else if (i == g.para() - 1) {
                // The new star starts 0.12 s after impact, once the title is fully in, and settles
                // over 0.22 s.
                float q = AlmaArte.sat((depois - 0.12f) / 0.22f);
                if (q <= 0f) {
                    AlmaArte.sprite(p, AlmasIcones.ESTRELA_V, px, ey, -10522754, ePx, 1f);
                } else {
                    // Size is (3 - 2*ease(q)) times ePx, never below ePx.
                    int mpx = Math.max(ePx, Math.round(ePx * (3f - 2f * AlmaArte.ease(q))));
                    // An extra halo pulse runs from 0.34 s to 0.6 s after impact, falling linearly
                    // from 1 to 0.
                    float bump = depois > 0.34f && depois < 0.6f ? 1f - (depois - 0.34f) / 0.26f : 0f;
                    p.halo(px + 4.5f * ePx, ey + 4.5f * ePx, 22f + 26f * bump, 22f + 26f * bump, ouro,
                            0.5f * bump + 0.12f);
                    // Shifts by half the extra size of the 9-cell sprite so the enlarged star
                    // stays centred on its final slot. With ePx 2 and mpx 6, off is 18.
                    int off = (mpx - ePx) * 9 / 2;
                    AlmaArte.sprite(p, AlmasIcones.ESTRELA, px - off, ey - off, AlmaArte.ramp(ouro, 0.15f), mpx,
                            AlmaArte.sat(q * 2f));
                }
            } else {
                AlmaArte.sprite(p, AlmasIcones.ESTRELA_V, px, ey, -10522754, ePx, 1f);
            }
        }

        // ── 3) Valores del nuevo nivel, escalonados bajo las estrellas: rotulo · valor.
        float n0 = depois - 0.60f;
        int ly = ey + (baixo ? 13 : 26), lp = baixo ? 10 : 12;
        linha(c, c.tr("almas.evo.teto"), Integer.toString(AlmaRegras.tetoVinculo(g.para())), cx0, ly, n0, 0.0f);
        linha(c, c.tr("almas.evo.dano"),   c.fator(AlmaRegras.fator(g.raridade(), g.para())), cx0, ly + lp, n0, 0.18f);
        linha(c, c.tr("almas.evo.recarga"), c.tr("almas.chamado.recarga_seg", AlmaRegras.recargaSegundos(g.para())), cx0, ly + 2 * lp, n0, 0.36f);
        // Texto de lo que trae el nuevo nivel.
        if (n0 > 0.62f) { String novo = c.p.caber(c.tr("almas.novo." + g.para()), W - 24);
            p.comAlfa(AlmaArte.ease((n0 - 0.62f) / 0.30f), () -> c.txC(novo, cx0, ly + 3 * lp + 4, ouro)); }
        // Boton de continuar, al final de la entrega.
        if (n0 > 1.10f) {
            int bw = 116, bh = baixo ? 16 : 22;
            int by = Math.min(H - bh - 6, ly + 3 * lp + (baixo ? 16 : 22));
            p.comAlfa(AlmaArte.ease((n0 - 1.10f) / 0.30f), () ->
                    c.botao("cena:continuar", cx0 - bw / 2, by, bw, bh, c.tr("almas.cena.continuar"), ouro, true, false));
        }
    }

    /** Fila rotulo/valor que aparece con fundido escalonado; el valor pasa a dorado. */
    private static void linha(AlmasCtx c, String rot, String val, int cx, int y, float n, float atraso) {
        // Each row fades in over 0.3 s after its delay. The same k drives the value colour's blend
        // toward gold.
        float k = AlmaArte.sat((n - atraso) / 0.30f);
        if (k <= 0f) return;
        c.p.comAlfa(AlmaArte.ease(k), () -> {
            c.txD(rot, cx - 8, y, -7561812);
            c.tx(val, cx + 2, y, AlmaArte.mix(-1774093, -1325720, k));
        });
    }

    /**
     * Always in [0, 1), even for negatives: -0.25 gives 0.75.
     */
    private static float fract(float v) {
        return v - (float) Math.floor(v);
    }

    /** Cartel de aviso: marco del panteon, almas ganadas o alma capturada. */
    public static void cartao(AlmasCtx c, AlmasUi.Cartao k, float d) {
        Pincel p = c.p;
        int W = c.L.W, H = c.L.H, cx = W / 2;
        boolean baixo = H < 340;
        // The card fades in over 0.18 s and fades out between 2.02 s and 2.30 s.
        float entra = AlmaArte.sat(d / 0.18f), sai = AlmaArte.sat((d - 2.02f) / 0.28f);
        c.p.comAlfa(entra * (1f - sai), () -> {
            c.p.fill(0, 0, W, H, -402322926);
            float e = AlmaArte.back(d / 0.28f);
            int topo = baixo ? H / 2 - 74 : H / 2 - 96;

            // Only one variant is drawn, with the pantheon mark taking priority over souls gained,
            // then the captured soul.
            if (k.marco() > 0) {                          // marco del panteon
                int px = baixo ? 2 : 3;                   // px del sprite del marco
                // The sprite is 16 cells tall, so this is its vertical middle.
                int cy = topo + 8 * px;
                c.p.halo(cx, cy, 60f, 60f, -1325720, 0.32f);
                AlmaArte.sprite(c.p, AlmasIcones.PANTEAO, cx - 8 * px, topo, -1325720, px, 1f);
                titulo(c, c.tr("almas.cartao.marco"), cx, topo + 16 * px + 8, -1325720);
                c.txC(c.tr("almas.cartao.marco.txt", k.marco()), cx, topo + 16 * px + 32, -1774093);
                // The prize is 25 per mark, so mark 4 shows 100.
                c.txC(c.tr("almas.cartao.marco.premio", k.marco() * 25), cx, topo + 16 * px + 44, -4601345);
                return;
            }
            if (k.mais() > 0) {                           // almas ganadas
                int px = baixo ? 2 : 3;
                c.p.halo(cx, topo + 8 * px, 60f, 60f, -6442241, 0.30f);
                AlmaArte.sprite(c.p, AlmasIcones.ALMA, cx - 8 * px, topo, -6442241, px, 1f);
                titulo(c, c.tr("almas.cartao.mais", k.mais()), cx, topo + 16 * px + 8, -6442241);
                c.txC(c.tr("almas.cartao.mais.txt"), cx, topo + 16 * px + 32, -1774093);
                return;
            }
            int cor = AlmaArte.tier(k.raridade());
            int tam = baixo ? 64 : 96, ry = topo + (baixo ? 6 : 14), cy = ry + tam / 2;
            float s = 0.8f + 0.2f * e;
            c.p.halo(cx, cy, tam * 0.95f, tam * 0.95f, cor, 0.34f);
            AlmaArte.aura(c.p, cx, cy + tam * 0.27f, tam * 0.58f, tam * 0.36f, cor, c.tSeg(), 0.95f, tam / 80f);
            // The ring expands from 30 to 200 px while fading out over 0.7 s.
            float r = 30f + 170f * AlmaArte.ease(d / 0.7f), al = (1f - AlmaArte.sat(d / 0.7f)) * 0.6f;
            if (al > 0f) AlmaArte.anelFx(c.p, cx, cy, r, r + 3f, AlmaArte.alfa(cor, al), 56);
            c.p.escala(cx, cy, s, () ->
                    AlmaArte.retrato(c.p, c.tx, k.icone(), cx - tam / 2, ry, tam, k.raridade(), 0, 1f));
            AlmaArte.halo3d(p, cx, ry - 9, 32f, 6f, -1325720, d);
            int ty = ry + tam + (baixo ? 4 : 8);
            titulo(c, c.tr("almas.cartao.nova"), cx, ty, cor);
            c.txC(c.nomeDef(k.def(), AlmasCatalogo.chave(k.def())), cx, ty + (baixo ? 18 : 24), -1774093);
            c.txC(c.tr("almas.raridade." + k.raridade()), cx, ty + (baixo ? 28 : 35), cor);
            AlmaArte.estrelas(c.p, cx - 20, ty + (baixo ? 38 : 47), k.estrelas(), 5, 1);
        });
    }

    private static void titulo(AlmasCtx c, String s, int cx, int y, int cor) {
        float esc = c.L.H < 340 ? 1.5f : 2.0f;
        c.p.titulo(s, cx - c.p.larguraTitulo(s, esc) / 2f, y, esc, -3902, 1f, cor);
    }

    public static void mensagem(AlmasCtx c) {
        AlmasUi u = c.u;
        // Nothing is drawn when there is no message or its time has passed.
        if (u.msg == null || c.agora >= u.msgAte) return;
        String s = c.p.caber(c.tr(u.msg), c.L.W - 40);
        int w = c.p.largura(s) + 16, x = (c.L.W - w) / 2, y = c.L.y1 - 18;
        // Full opacity until the last 250 units of agora before msgAte, then a linear fade to
        // zero.
        float k = AlmaArte.sat((u.msgAte - c.agora) / 250f);
        c.p.comAlfa(k, () -> {
            c.p.plate(x, y, w, 15, 3, -267379929);
            c.p.fill(x + 3, y, x + w - 3, y + 1, AlmaArte.alfa(-6442241, 0.8f));
            c.tx(s, x + 8, y + 4, -1774093);
        });
    }

}
