/*
 * Draws the detail sheet for one open soul. The sheet has a fixed left column with portrait, name,
 * rarity, stars, family, bond, post, copies and slot buttons, a row of four tab buttons, and the
 * selected tab's body inside a clipped, scrolled region with a scrollbar. desenhar picks the body
 * by c.u.fichaAba, and each tab method returns the height it drew, which becomes the scroll limit
 * kept in c.u across frames. On the evolve tab only, a fixed awaken button is drawn after the
 * scrolled region. Buttons are drawn with string keys such as "aba:1" or "seg:dissolver", and the
 * shared context c carries input, model and translation.
 */
package com.dragonminez.champions.almas.cliente.tela;

import com.dbchampions.core.api.model.alma.AlmaRegras;
import com.dragonminez.champions.almas.comum.AlmaFamilia;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.Locale;

/** Ficha da alma aberta: esquerda fixa, quatro abas, e o bloco de despertar. */
public final class AlmasFichaPintor {
    private AlmasFichaPintor() {}

    /**
     * Tab order fixes the indices used in desenhar's switch and in the "aba:" + i button keys.
     * Index 1 ("evoluir") gets the gold tab color, the shorter content region and the fixed awaken
     * button, so reordering this array changes all three.
     */
    public static final String[] ABAS = {"visao", "evoluir", "chamado", "memorias"};

    static void desenhar(AlmasCtx c) {
        // principal may return null while the soul is not available. Then only a loading line is
        // drawn, 40 px below the top and centered, and the scroll fields are left untouched for
        // that frame.
        AlmasModelo.Alma a = c.m.principal(c.u.fichaDef);
        AlmasLayout L = c.L;
        if (a == null) {
            c.txC(c.tr("almas.ui.carregando"), L.x0 + L.larg / 2, L.y0 + 40, 0xFF8C9DAC);
            return;
        }
        c.bloco(0f, () -> esquerda(c, a));

        // Abas
        c.bloco(0.05f, () -> abas(c));

        // Conteúdo da aba, em clip, com rolagem
        int[] b = c.u.fichaAba == 1 ? L.fichaConteudo
                : new int[] {L.fichaConteudo[0], L.fichaConteudo[1], L.fichaConteudo[2],
                L.y1 - L.fichaConteudo[1]};
        // The target is clamped with the limit stored on the previous frame, because this frame's
        // limit is only known after the tab has drawn. On the evolve tab the region b is
        // fichaConteudo as given, leaving room for the fixed button; other tabs stretch its height
        // down to L.y1.
        c.u.rolFichaAlvo = Math.max(0, Math.min(c.u.rolFichaMax, c.u.rolFichaAlvo));
        // Eases the shown offset toward the target by a fraction min(1, dt*16) of the remaining
        // gap. Example: offset 0, target 100, dt 0.025 gives a factor of 0.4, so the offset
        // becomes 40. Any dt of 1/16 s or more jumps straight to the target.
        c.u.rolFicha += (c.u.rolFichaAlvo - c.u.rolFicha)
                * Math.min(1f, c.dt * 16f);
        int rola = Math.round(c.u.rolFicha);
        // A one-element array lets the lambda below hand the measured content height back out,
        // since lambdas may only capture effectively final locals.
        int[] altura = {0};
        c.bloco(0.1f, () -> c.clipe(b, () -> {
            // oy is the content top moved up by the scroll offset. Each tab draws downward from oy
            // and returns its bottom minus oy, which is its full content height regardless of
            // scroll.
            int oy = b[1] - rola;
            altura[0] = switch (c.u.fichaAba) {
                case 1 -> evoluir(c, a, b, oy);
                case 2 -> chamado(c, a, b, oy);
                case 3 -> memorias(c, a, b, oy);
                default -> visao(c, a, b, oy);
            };
        }));
        // A tab that reports height 0, as memorias always does, sets rolFichaMax to 0. The maximum
        // is the content height minus the viewport height, never negative.
        c.u.rolFichaMax = Math.max(0, altura[0] - b[3]);
        if (c.u.rolFichaMax > 0) {
            // The track is 2 px wide on the right edge of the region. Tab bodies shrink their
            // width by 3 when rolFichaMax > 0 so that text stays clear of it.
            int bx = b[0] + b[2] - 2;
            // The thumb length is the viewport squared over the content height, with a floor of
            // 14. Example: viewport 200, content 400 gives 100, rolFichaMax becomes 200, and with
            // rola 100 the thumb starts at b[1] + 100*100/200 = b[1] + 50.
            int al = Math.max(14, b[3] * b[3] / Math.max(1, altura[0]));
            int ay = b[1] + (b[3] - al) * rola / c.u.rolFichaMax;
            c.p.fill(bx, b[1], bx + 2, b[1] + b[3], 0x40222F3C);
            c.p.fill(bx, ay, bx + 2, ay + al, AlmaArte.alfa(0xFF9DB2FF, 0.8f));
        }

        // Despertar: fixo, fora da rolagem.
        if (c.u.fichaAba == 1) c.bloco(0.2f, () -> botaoDespertar(c, a));
    }

    // ---------------------------------------------------------------------
    // Esquerda — a identidade da alma, sempre visível.
    // ---------------------------------------------------------------------

    private static void esquerda(AlmasCtx c, AlmasModelo.Alma a) {
        Pincel p = c.p;
        AlmasLayout L = c.L;
        int[] e = L.fichaEsq;
        // Layout rectangles are int arrays of x, y, width and height, so b[0] + b[2] is always a
        // right edge.
        int ex = e[0], ey = e[1], ew = e[2], eh = e[3];
        int cx = ex + ew / 2;
        // The tier value is used both as the panel's tier and as the color of the rarity name
        // below.
        int tier = AlmaArte.tier(a.raridade());
        boolean compacto = L.compacto;

        AlmaArte.painel(p, e, tier);

        // retrato
        int ret = L.retratoFicha;
        int ry = ey + (compacto ? 6 : 28);
        // In compact layout the flame, halo and 3D portrait are all skipped. A false result from
        // retrato3d, or compact mode, falls back to the flat icon and the top marker.
        boolean retrato3d = false;
        if (!compacto) {
            AlmaArte.chamaViva(p, cx, ry + ret / 2f - 2, c.tSeg(), tier, 0.85f);
            // The halo disc appears only at four stars or more.
            if (a.estrelas() >= 4) AlmaArte.haloDisco(p, cx, ry + ret / 2, 96, true);
            retrato3d = c.mundo.retrato3d(a, c.m.perfil3d, cx, ry + ret + 4, ret + 20, c.tSeg());
        }
        if (!retrato3d) {
            AlmaArte.retrato(p, c.tx, a.icone(), cx - ret / 2, ry, ret, a.raridade(),
                    a.ferida() ? 2 : 0, 1f);
            // The top marker is drawn only over the flat portrait, never over the 3D one.
            c.sinalDoTopo(a.estrelas(), a.vinculo(), a.raridade(), cx - ret / 2, ry, ret);
        }

        int ty = ry + ret + (compacto ? 2 : 8);
        c.txCF(c.nome(a), cx, ty, ew - 8, 0xFFE4EDF3);
        c.txCF(c.tr("almas.raridade." + a.raridade()), cx, ty + (compacto ? 10 : 11),
                ew - 8, tier);
        AlmaArte.estrelas(p, cx - 20, ty + (compacto ? 20 : 23), a.estrelas(), 5, 1);

        AlmaFamilia fam = AlmaFamilia.daDefinicao(a.def());
        String famNome = c.tr("almas.familia." + fam.name().toLowerCase(Locale.ROOT));
        if (compacto) {
            c.txCF(famNome, cx, ty + 30, ew - 8, AlmaArte.corFam(fam));
        } else {
            // The text width plus 18 px for the icon is centered as one unit, then the name starts
            // 18 px right of the icon.
            int lFam = p.largura(famNome) + 18;
            int fx = cx - lFam / 2;
            AlmaArte.sprite(p, AlmaArte.icoFam(fam), fx, ty + 33, AlmaArte.corFam(fam), 1, 1f);
            c.txF(famNome, fx + 18, ty + 37, ew - 8 - 18, AlmaArte.corFam(fam));
        }

        // Status + ações, de baixo para cima.
        int bh = compacto ? 14 : 18;
        // The status rows are stacked bottom-up from the panel's bottom edge. Non-compact example
        // with ey + eh = 300: base button at 272, slot row at 250, copies at 233, post at 223,
        // bond bar at 212, bond label at 202.
        int by = ey + eh - bh - (compacto ? 3 : 10);
        int eloY = by - bh - (compacto ? 2 : 4);
        int copY = eloY - (compacto ? 11 : 17);
        int postoY = copY - 10;
        int vinBarY = postoY - (compacto ? 6 : 11);
        int vinY = vinBarY - 10;

        int m = 8;
        boolean topo = a.noTeto();
        c.tx(c.tr("almas.ui.vinculo"), ex + m, vinY, 0xFF8C9DAC);
        c.txD(a.vinculo() + " / " + a.teto(), ex + ew - m, vinY,
                topo ? 0xFFEBC568 : 0xFFE4EDF3);
        // The bond meter is filled by the fraction vinculo/teto and turns gold when the bond sits
        // at its ceiling.
        AlmaArte.medidor(p, ex + m, vinBarY, ew - 2 * m, 3,
                (float) a.vinculo() / a.teto(), topo ? 0xFFEBC568 : 0xFF9DB2FF);

        c.tx(c.tr("almas.ficha.posto"), ex + m, postoY, 0xFF8C9DAC);
        // The right-aligned post text is fitted to the row width minus the label width plus 6, so
        // that it cannot run over the label.
        int catW = p.largura(c.tr("almas.ficha.posto")) + 6;
        // Color precedence: in a slot is blue, then injured gold, guardian teal, otherwise gray.
        c.txDF(posto(c, a), ex + ew - m, postoY, ew - 2 * m - catW,
                a.noElo() ? 0xFF9DB2FF : a.ferida() ? 0xFFEBC568
                        : a.guardia() ? 0xFF62D6C3 : 0xFF8C9DAC);

        c.tx(c.tr("almas.ficha.copias"), ex + m, copY, 0xFF8C9DAC);
        c.txD(Integer.toString(c.m.copias(a.def())), ex + ew - m, copY, 0xFFEBC568);

        // Ações.
        int ax = ex + m, aw = ew - 2 * m;
        // While a placement is pending, the single action button is replaced by one button per
        // open slot.
        if (c.u.colocar) {
            // Um slot por elo aberto: o chamado e até dois ecos.
            int slots = 1 + Math.min(2, Math.max(0, c.m.ecosAbertos));
            // The slots share the width with 2 px gaps. For example, aw 120 with 3 slots gives
            // (120 - 4) / 3 = 38 px each. Index i is also passed to tr as the echo number.
            int sw = (aw - (slots - 1) * 2) / slots;
            for (int i = 0; i < slots; i++) {
                c.botao("elo:slot:" + AlmasUi.SLOTS[i], ax + i * (sw + 2), eloY, sw, bh,
                        c.tr(i == 0 ? "almas.elo.chamado" : "almas.elo.eco_curto", i),
                        0xFF9DB2FF, a.livre(), false);
            }
        } else if (a.noElo()) {
            // Removing from a slot is always enabled, while placing below needs the soul to be
            // free.
            c.botao("elo:tirar", ax, eloY, aw, bh, c.tr("almas.ficha.tirar"),
                    0xFF9DB2FF, true, false);
        } else {
            c.botao("elo:colocar", ax, eloY, aw, bh, c.tr("almas.ficha.colocar"),
                    0xFF9DB2FF, a.livre(), false);
        }
        c.botao("base:aviso", ax, by, aw, bh, c.tr("almas.ficha.base"),
                0xFF9DB2FF, true, false);
    }

    /** Texto do posto atual da alma. */
    private static String posto(AlmasCtx c, AlmasModelo.Alma a) {
        // Slot ids are checked before the injury and guardian flags, so a soul in a slot shows its
        // slot even if it is also injured.
        if (a.id().equals(c.m.chamado)) return c.tr("almas.elo.chamado");
        if (a.id().equals(c.m.eco1)) return c.tr("almas.elo.eco", 1);
        if (a.id().equals(c.m.eco2)) return c.tr("almas.elo.eco", 2);
        // feridaS divided by 3600 with a floor of 1. For example, 7300 gives 2 and 600 gives 1.
        if (a.ferida()) return c.tr("almas.guard.ferido", Math.max(1, a.feridaS() / 3600));
        if (a.guardia()) return c.tr("almas.ficha.posto.guardiao");
        // Comparing from the literal side tolerates a null posto. Any value other than
        // "EXPEDICAO", null included, shows the pantheon text.
        return "EXPEDICAO".equals(a.posto())
                ? c.tr("almas.ficha.posto.expedicao") : c.tr("almas.ficha.posto.panteao");
    }

    // ---------------------------------------------------------------------
    // Abas
    // ---------------------------------------------------------------------

    private static void abas(AlmasCtx c) {
        int[] b = c.L.fichaAbas;
        int n = ABAS.length;
        int gap = 4;
        // Equal widths after removing three 4 px gaps. For example, a width of 300 gives (300 -
        // 12) / 4 = 72, and any remainder pixels are left at the right end.
        int w = (b[2] - gap * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            c.botao("aba:" + i, b[0] + i * (w + gap), b[1], w, b[3],
                    c.tr("almas.ficha.aba." + ABAS[i]), i == 1 ? 0xFFEBC568 : 0xFF9DB2FF, true,
                    c.u.fichaAba == i);
        }
    }

    // ---------------------------------------------------------------------
    // Aba Visão — passiva do domínio, vínculo, cópias e dissolução.
    // ---------------------------------------------------------------------

    private static int visao(AlmasCtx c, AlmasModelo.Alma a, int[] b, int oy) {
        Pincel p = c.p;
        boolean compacto = c.L.compacto;
        // The width shrinks by 3 only when the previous frame found something to scroll, leaving
        // space for the scrollbar.
        int x = b[0], w = b[2] - (c.u.rolFichaMax > 0 ? 3 : 0), y = oy;
        int m = 10;

        // Passiva do domínio.
        int ph = compacto ? 44 : 58;
        AlmaArte.painel(p, x, y, w, ph, 0xFFEBC568);
        c.tx(c.tr("almas.ficha.dom"), x + 8, y + (compacto ? 3 : 5), 0xFFEBC568);
        c.txF(AlmasPintor.domNome(c, a.def()), x + 8, y + (compacto ? 13 : 18), w - 16, 0xFFE4EDF3);
        c.par(AlmasPintor.domTexto(c, a.def()), x + 8, y + (compacto ? 23 : 30), w - 16,
                0xFF8C9DAC, m, compacto ? 2 : 2);

        // Vínculo — o grau da relação, e o treino que o aprofunda.
        y += ph + 4;
        boolean topo = a.noTeto();
        // xp is the training cost, and tp scales it by AlmaRegras.TP_POR_XP for the button text,
        // grouped by numero.
        long xp = AlmasUi.xpTreino(a);
        long tp = xp * AlmaRegras.TP_POR_XP;
        int vh = compacto ? 62 : 84;
        AlmaArte.painel(p, x, y, w, vh, 0xFF9DB2FF);
        c.tx(c.tr("almas.ficha.vinculo"), x + 8, y + (compacto ? 3 : 5), 0xFF9DB2FF);
        c.txD(c.tr("almas.ficha.vinculo.nivel", a.vinculo(), a.teto()), x + w - 8,
                y + (compacto ? 3 : 5), topo ? 0xFFEBC568 : 0xFFE4EDF3);
        // The meter is full at the ceiling, empty when xpProximo is zero or less (avoiding a
        // division by zero), and otherwise xp / xpProximo.
        AlmaArte.medidor(p, x + 8, y + (compacto ? 13 : 18), w - 16, 3,
                topo ? 1f : (a.xpProximo() <= 0 ? 0f : (float) a.xp() / a.xpProximo()),
                topo ? 0xFFEBC568 : 0xFF9DB2FF);
        // Texto conforme o teto do vínculo e as estrelas.
        String como = topo && a.estrelas() < 5 ? c.tr("almas.ficha.vinculo.teto")
                : a.estrelas() >= 5 && topo ? c.tr("almas.ficha.vinculo.max")
                : c.tr("almas.ficha.vinculo.como");
        // Shows the ceiling text when the bond is capped below five stars, the max text when it is
        // capped at five stars, and otherwise the how-to text.
        c.par(como, x + 8, y + (compacto ? 19 : 25), w - 16, 0xFF8C9DAC, m,
                compacto ? 1 : 2);

        // Treinar: segurar para confirmar.
        int thH = compacto ? 15 : 22;
        // Training is disabled at the ceiling or when the soul is not free. Holding the button
        // confirms, and its key is "seg:treinar".
        String treinoLinha = topo ? c.tr("almas.ficha.treinar.teto")
                : c.tr("almas.ficha.treinar", xp, numero(c, tp));
        c.botaoSegurar("seg:treinar", new int[] {
                x + 8, y + vh - thH - (compacto ? 3 : 6), w - 16, thH
        }, treinoLinha, c.tr("almas.ui.segure"), 0xFF9DB2FF, !topo && a.livre());

        // Cópias.
        y += vh + 4;
        int copias = c.m.copias(a.def());
        // dis.alma() is the copy that would be consumed. Null means none can go, and then the text
        // explains whether there are no copies, the copy is protected, or the copies are held.
        AlmasModelo.Dissolucao dis = c.m.dissolucao(a.def());
        AlmasModelo.Alma sacrifica = dis.alma();
        int ch = compacto ? 40 : 58;
        AlmaArte.painel(p, x, y, w, ch, 0xFFEBC568);
        c.tx(c.tr("almas.ficha.copias_tit"), x + 8, y + (compacto ? 3 : 5), 0xFFEBC568);
        // The explanatory paragraph is dropped in compact layout, where the panel is only 40 px
        // tall.
        if (!compacto) {
            c.par(c.tr(copias <= 0 ? "almas.ficha.copias.nenhuma"
                    : sacrifica != null ? "almas.ficha.copias.txt"
                    : dis.protegida() ? "almas.ficha.copias.protegida"
                    : "almas.ficha.copias.presas"),
                    x + 8, y + 17, w - 16, 0xFF8C9DAC, m, 1);
        }

        // Segurar para confirmar; o texto diz o que se perde.
        int bh = compacto ? 15 : 20;
        int custo = AlmaRegras.dissolver(a.raridade());
        // Label precedence: with a sacrifice available it shows the cost from
        // AlmaRegras.dissolver, otherwise it states one star lost, several stars lost, bond lost,
        // or that dissolving is not possible.
        String linha = sacrifica != null
                ? c.tr("almas.ficha.dissolver", custo)
                : dis.estrelasPerdidas() == 1 ? c.tr("almas.ficha.dissolver.protegida.estrela")
                : dis.estrelasPerdidas() > 1
                    ? c.tr("almas.ficha.dissolver.protegida.estrelas", dis.estrelasPerdidas())
                : dis.vinculoPerdido() > 0
                    ? c.tr("almas.ficha.dissolver.protegida.vinculo", dis.vinculoPerdido())
                : c.tr("almas.ficha.dissolver.nao");
        // The dissolve button is enabled only when a copy to sacrifice exists.
        c.botaoSegurar("seg:dissolver", new int[] {
                x + 8, y + ch - bh - (compacto ? 3 : 6), w - 16, bh
        }, linha, c.tr("almas.ui.segure"), 0xFFEBC568, sacrifica != null);
        // The height is three panels plus two 4 px gaps, so 58 + 4 + 84 + 4 + 58 = 208 when not
        // compact.
        return y + ch - oy;
    }

    /** 1234 -> "1,234" no inglês, "1 234" no francês, "1.234" no resto. */
    private static String numero(AlmasCtx c, long n) {
        // Locale.ROOT always groups with commas. English keeps them, French swaps them for spaces
        // and any other language for dots, so 1234567 becomes "1.234.567" in Portuguese.
        String s = String.format(Locale.ROOT, "%,d", n);
        return c.t.idioma().startsWith("en") ? s
                : s.replace(',', c.t.idioma().startsWith("fr") ? ' ' : '.');
    }

    // ---------------------------------------------------------------------
    // Aba Evoluir — o custo do despertar e o que muda com a próxima estrela.
    // ---------------------------------------------------------------------

    private static int evoluir(AlmasCtx c, AlmasModelo.Alma a, int[] b, int oy) {
        Pincel p = c.p;
        boolean compacto = c.L.compacto;
        int x = b[0], w = b[2] - (c.u.rolFichaMax > 0 ? 3 : 0), y = oy;
        int est = a.estrelas();

        // At five stars only a maxed-out panel is drawn and no cost data is read.
        if (est >= 5) {
            // Já no máximo de estrelas.
            int h = compacto ? 74 : 106;
            AlmaArte.painel(p, x, y, w, h, 0xFFEBC568);
            c.tx(c.tr("almas.evo.titulo"), x + 8, y + (compacto ? 3 : 5), 0xFFEBC568);
            AlmaArte.estrelas(p, x + w / 2 - 20, y + h / 2 - 16, 5, 5, 1);
            c.txCF(c.tr("almas.evo.maximo"), x + w / 2, y + h / 2, w - 16, 0xFFE4EDF3);
            return h;
        }

        // The cached quote is used only if it belongs to this soul's id. A quote for another soul
        // counts as not loaded, so the loading text is shown.
        AlmasModelo.Cotacao kt = c.m.cotacao != null
                && c.m.cotacao.alma().equals(a.id()) ? c.m.cotacao : null;
        int h = compacto ? 76 : 106;
        AlmaArte.painel(p, x, y, w, h, 0xFFEBC568);
        int yt = y + (compacto ? 3 : 5);
        c.tx(c.tr("almas.evo.titulo"), x + 8, yt, 0xFFEBC568);
        c.txD(c.tr("almas.evo.de_para", est, est + 1), x + w - 8, yt, 0xFF8C9DAC);

        if (kt == null) {
            c.txC(c.tr("almas.ui.carregando"), x + w / 2, y + h / 2, 0xFF8C9DAC);
        } else {
            // Custo: cópias, fragmentos, Vínculo no teto e, se pedida, a prova.
            boolean prova = kt.provaPrecisa();
            // A fourth cost column appears only when a trial is required.
            int cols = prova ? 4 : 3;
            int gap = 4;
            // Column width example: w = 300 with 4 columns gives (300 - 16 - 12) / 4 = 68, below
            // req's 90 px icon threshold, so no icons are drawn.
            int cw = (w - 16 - (cols - 1) * gap) / cols;
            int rowY = y + (compacto ? 13 : 18), rh = compacto ? 26 : 44;
            req(c, x + 8, rowY, cw, rh, AlmasIcones.COPIA, 0xFFEBC568,
                    c.tr("almas.evo.copias"), kt.copiasTem() + " / " + kt.copiasPrecisa(),
                    kt.copiasTem() >= kt.copiasPrecisa());
            req(c, x + 8 + (cw + gap), rowY, cw, rh, AlmasIcones.FRAG, 0xFFB9C9FF,
                    c.tr("almas.evo.fragmentos"),
                    kt.fragmentosTem() + " / " + kt.fragmentosPrecisa(),
                    kt.fragmentosTem() >= kt.fragmentosPrecisa());
            req(c, x + 8 + 2 * (cw + gap), rowY, cw, rh, AlmasIcones.ALMA, 0xFF9DB2FF,
                    c.tr("almas.ui.vinculo"), a.vinculo() + " / " + a.teto(), kt.vinculoNoTeto());
            if (prova) {
                req(c, x + 8 + 3 * (cw + gap), rowY, cw, rh, AlmasIcones.ESTRELA, 0xFFEBC568,
                        c.tr("almas.evo.prova"),
                        c.tr(kt.provaFeita() ? "almas.evo.prova.feita" : "almas.evo.prova.falta"),
                        kt.provaFeita());
            }

            // Aviso do que será gasto, ou do que ainda falta.
            int ry2 = rowY + rh + (compacto ? 3 : 6);
            // rows is how many 10 px lines fit below the cost row. Non-compact: 106 - (18 + 44 +
            // 6) - 2 = 36, which gives 3 lines.
            int rows = (y + h - ry2 - 2) / 10;
            String aviso;
            // When blocked, the message checks the bond ceiling first, then a missing trial, and
            // only then resources, citing the fragment need.
            if (!kt.pode()) {
                if (!kt.vinculoNoTeto()) {
                    aviso = c.tr("almas.evo.lute", c.nome(a)) + " "
                            + c.tr("almas.evo.guardadas");
                } else if (prova && !kt.provaFeita()) {
                    aviso = c.tr("almas.evo.falta_prova");
                } else {
                    aviso = c.tr("almas.evo.falta_recurso", kt.fragmentosPrecisa());
                }
            } else {
                // The copy-spending wording is used only when copies are both required and held.
                boolean gastaCopia = kt.copiasPrecisa() > 0
                        && kt.copiasTem() >= kt.copiasPrecisa();
                aviso = c.tr(gastaCopia ? "almas.evo.vai_gastar"
                        : "almas.evo.vai_gastar_sem", kt.copiasPrecisa(),
                        c.nome(a), kt.fragmentosPrecisa())
                        + " " + c.tr("almas.evo.nada_perde");
            }
            c.par(aviso, x + 8, ry2, w - 16, 0xFF8C9DAC, 10, rows);
        }
        y += h + 4;

        // De / para.
        int dh = compacto ? 60 : 90;
        AlmaArte.painel(p, x, y, w, dh, 0xFF9DB2FF);
        c.tx(c.tr("almas.evo.muda"), x + 8, y + (compacto ? 3 : 5), 0xFF9DB2FF);
        int linhaY = y + (compacto ? 13 : 19), lh = compacto ? 10 : 12;
        String[] anos = {c.tr("almas.evo.teto"), c.tr("almas.evo.dano"),
                c.tr("almas.evo.recarga")};
        // Each row pairs the current value with the value at est + 1: bond ceiling, damage factor
        // and recharge seconds.
        String[][] vals = {
                {Integer.toString(a.teto()), Integer.toString(AlmaRegras.tetoVinculo(est + 1))},
                {c.fator(AlmaRegras.fator(a.raridade(), est)),
                        c.fator(AlmaRegras.fator(a.raridade(), est + 1))},
                {c.tr("almas.chamado.recarga_seg", AlmaRegras.recargaSegundos(est)),
                        c.tr("almas.chamado.recarga_seg", AlmaRegras.recargaSegundos(est + 1))}
        };
        // Valores alinhados após o rótulo mais largo; a seta vem logo após o valor atual.
        int aw = 0;
        for (String t : anos) aw = Math.max(aw, p.largura(t));
        // Values start 12 px after the widest label so the three rows line up.
        int fx = x + 8 + aw + 12;
        for (int i = 0; i < 3; i++) {
            c.tx(anos[i], x + 8, linhaY + i * lh, 0xFF8C9DAC);
            int antesW = p.largura(vals[i][0]);
            c.tx(vals[i][0], fx, linhaY + i * lh, 0xFF8C9DAC);
            // The arrow starts 4 px after the current value and is 7 px wide, so the new value at
            // +16 leaves a small gap.
            seta(p, fx + antesW + 4, linhaY + i * lh + 1, 0xFFEBC568);
            c.tx(vals[i][1], fx + antesW + 16, linhaY + i * lh, 0xFFE4EDF3);
        }

        // O que a próxima estrela traz.
        int sy = linhaY + 3 * lh + (compacto ? 0 : 1);
        AlmaArte.sprite(p, AlmasIcones.ESTRELA, x + 8, sy, 0xFFEBC568, 1, 1f);
        // The key suffix is est + 1, which is at most 5 here because five stars returned early.
        c.par(c.tr("almas.novo." + (est + 1)), x + 20, sy, w - 28, 0xFFEBC568, 10,
                compacto ? 1 : 2);
        return y + dh - oy;
    }

    private static void seta(Pincel p, int x, int y, int cor) {
        // A 1 px shaft 7 px long; the next two fills form a 5 px and then a 3 px column that taper
        // it into a right-pointing head.
        p.fill(x, y + 2, x + 7, y + 3, cor);
        p.fill(x + 4, y, x + 5, y + 5, cor);
        p.fill(x + 5, y + 1, x + 6, y + 4, cor);
    }

    /** Linha do custo: ícone, nome, tem/precisa, e marcação de cumprido. */
    private static void req(AlmasCtx c, int x, int y, int w, int h, String[] icone,
                            int cor, String nome, String qtd, boolean ok) {
        Pincel p = c.p;
        p.plate(x, y, w, h, 4, 0xD0152231);
        // Compactness is inferred from row height, since evoluir passes 26 in compact layout and
        // 44 otherwise.
        boolean compacto = h < 40;
        // The icon appears only in tall rows at least 90 px wide, and the text shifts right by 20
        // px to make room for it.
        boolean icon = !compacto && w >= 90;
        if (icon) AlmaArte.sprite(p, icone, x + 5, y + 6, cor, 1, 1f);
        int tx = x + (icon ? 25 : 5), tw = w - (tx - x) - 3;
        c.txF(nome, tx, y + (compacto ? 3 : 7), tw, 0xFF8C9DAC);
        c.txF(qtd, tx, y + (compacto ? 14 : 19), tw, ok ? 0xFF8EDB8C : 0xFFE4EDF3);
        // The underline at y + 33 fits only the 44 px row, and it turns green when the requirement
        // is met.
        if (!compacto) p.fill(x + 5, y + 33, x + w - 5, y + 34,
                AlmaArte.alfa(ok ? 0xFF8EDB8C : 0xFF8C9DAC, 0.5f));
    }

    /**
     * Botão fixo do despertar. Quando só falta a prova, leva às provas ou,
     * se estão fechadas, mostra o motivo.
     */
    private static void botaoDespertar(AlmasCtx c, AlmasModelo.Alma a) {
        int[] b = c.L.fichaBotao;
        AlmasModelo.Cotacao kt = c.m.cotacao != null
                && c.m.cotacao.alma().equals(a.id()) ? c.m.cotacao : null;
        // enviando is true while a "despertar" request is still pending at c.agora, which blocks
        // the button and changes its label.
        boolean enviando = c.u.pedidos.esperandoAcao("despertar", c.agora);
        boolean fim = a.estrelas() >= 5;
        boolean livre = kt != null && kt.pode() && !enviando && !fim;
        // Falta a prova: abre as provas, ou explica por que não dá.
        if (kt != null && !enviando && !fim && kt.provaPrecisa() && !kt.provaFeita()) {
            // Used only when a loaded quote needs a trial not yet done, the soul is below five
            // stars, and no request is pending.
            if (c.m.provaAberta) {
                c.botao("prova:abrir", b[0], b[1], b[2], b[3],
                        c.tr("almas.evo.btn.prova"), 0xFFEBC568, true, false);
                return;
            }
            String aviso = c.m.provaMotivo.isEmpty() ? c.tr("almas.evo.prova.fechada")
                    : c.t.ou(c.m.provaMotivo, c.m.provaMotivo);
            // Sem provas abertas: só o aviso, sobre um botão inerte.
            AlmaArte.botao(c.p, b[0], b[1], b[2], b[3], 0f, false, false, 0xFFEBC568);
            // Vertically centers the notice. If it wraps and the button is at least 26 px tall, 18
            // px is reserved, otherwise 8. Example: height 30 and wrapped gives (30 - 18) / 2 = 6;
            // unwrapped gives 11; the floor is 2 px.
            c.par(aviso, b[0] + 8, b[1] + Math.max(2, (b[3]
                            - (c.quebrar(aviso, b[2] - 16).size() > 1 && b[3] >= 26 ? 18 : 8)) / 2),
                    b[2] - 16, 0xFF8C9DAC, 10, b[3] >= 26 ? 2 : 1);
            return;
        }
        // Label precedence: sending, maxed, loading, ready, missing. The button is enabled only
        // when livre.
        String txt = enviando ? c.tr("almas.ui.enviando")
                : fim ? c.tr("almas.evo.btn.maximo")
                : kt == null ? c.tr("almas.ui.carregando")
                : kt.pode() ? c.tr("almas.evo.btn") : c.tr("almas.evo.btn.falta");
        // Segurar para confirmar, como dissolver.
        c.botaoSegurar("seg:despertar", b, txt, c.tr("almas.ui.segure"), 0xFFEBC568, livre);
    }

    // ---------------------------------------------------------------------
    // Aba Chamado
    // ---------------------------------------------------------------------

    private static int chamado(AlmasCtx c, AlmasModelo.Alma a, int[] b, int oy) {
        Pincel p = c.p;
        boolean compacto = c.L.compacto;
        int x = b[0], w = b[2] - (c.u.rolFichaMax > 0 ? 3 : 0), y = oy;
        AlmaFamilia fam = AlmaFamilia.daDefinicao(a.def());

        // The top panel shows family, strike name, family text and the summary lines from
        // AlmasPintor.linhas, anchored 42 px (39 compact) above the panel bottom.
        int h = compacto ? 74 : 98;
        AlmaArte.painel(p, x, y, w, h, 0xFF9DB2FF);
        c.tx(c.tr("almas.elo.o_chamado"), x + 8, y + (compacto ? 3 : 5), 0xFF9DB2FF);
        c.txDF(c.tr("almas.familia." + fam.name().toLowerCase(Locale.ROOT)), x + w - 8,
                y + (compacto ? 3 : 5), w / 2, AlmaArte.corFam(fam));
        c.txF(AlmasPintor.golpe(c, a.def()), x + 8, y + (compacto ? 13 : 18), w - 16, 0xFFE4EDF3);
        c.par(c.tr("almas.familia." + fam.name().toLowerCase(Locale.ROOT) + ".txt",
                c.nome(a)), x + 8, y + (compacto ? 23 : 30), w - 16, 0xFF8C9DAC, 10,
                compacto ? 1 : 2);
        AlmasPintor.linhas(c, x + 8, y + h - (compacto ? 39 : 42), w - 16, compacto ? 11 : 12, a);
        y += h + 4;

        // Dano e recarga por estrela; a estrela atual em destaque.
        int rows = 5;
        int lh = compacto ? 10 : 11;
        // The table is a header plus five rows. Non-compact: 32 + 5 * 11 = 87 px.
        int th = (compacto ? 24 : 32) + rows * lh;
        AlmaArte.painel(p, x, y, w, th, 0xFFEBC568);
        c.tx(c.tr("almas.chamado.por_estrela"), x + 8, y + (compacto ? 3 : 5), 0xFFEBC568);
        // Column x positions: stars at x + 8, damage 56 px further right, and recharge 16 px past
        // the middle.
        int cx = x + 8, dx = x + 8 + 56, rx = x + w / 2 + 16;
        int hy = y + (compacto ? 13 : 18);
        c.txF(c.tr("almas.chamado.dano"), dx, hy, rx - dx - 6, 0xFF8C9DAC);
        c.txF(c.tr("almas.chamado.recarga"), rx, hy, x + w - 8 - rx, 0xFF8C9DAC);
        int ly = hy + lh;
        for (int e = 1; e <= rows; e++) {
            // Only the row equal to the soul's star count is highlighted. A count outside 1..5
            // highlights none.
            boolean cur = e == a.estrelas();
            if (cur) p.fill(x + 6, ly - 1, x + w - 6, ly + lh - 2, AlmaArte.alfa(0xFFEBC568, 0.12f));
            AlmaArte.estrelas(p, cx, ly, e, e, 1);
            c.tx(c.fator(AlmaRegras.fator(a.raridade(), e)), dx, ly,
                    cur ? 0xFFE4EDF3 : 0xFF8C9DAC);
            c.tx(c.tr("almas.chamado.recarga_seg", AlmaRegras.recargaSegundos(e)), rx, ly,
                    cur ? 0xFFE4EDF3 : 0xFF8C9DAC);
            ly += lh;
        }
        return y + th - oy;
    }

    // ---------------------------------------------------------------------
    // Aba Memórias
    // ---------------------------------------------------------------------

    private static int memorias(AlmasCtx c, AlmasModelo.Alma a, int[] b, int oy) {
        // A página 3D desenha a aba quando consegue.
        if (c.mundo.aba("memorias", b[0], b[1], b[2], b[3], c.mx, c.my, c.tPagina(), a.id()))
            return 0;
        // Sem a página 3D: aviso de vazio.
        int x = b[0], w = b[2];
        // The placeholder panel is at least 70 px tall, or the full region height if that is
        // larger.
        int h = Math.max(70, b[3]);
        AlmaArte.painel(c.p, x, oy, w, h, 0xFF9DB2FF);
        c.tx(c.tr("almas.ficha.aba.memorias"), x + 8, oy + 5, 0xFF9DB2FF);
        c.txCF(c.tr("almas.mem.vazio"), x + w / 2, oy + h / 2 - 10, w - 16, 0xFFE4EDF3);
        c.txCF(c.tr("almas.mem.vazio.txt"), x + w / 2, oy + h / 2 + 2, w - 16, 0xFF8C9DAC);
        return 0;
    }

}
