/*
 * Draws the souls screen with stateless static methods over a shared AlmasCtx. The context carries
 * the brush, model, UI state, layout and helpers. desenhar first paints the header and the page
 * rail, then either a loading or unavailable placeholder or the body of the active page. Every
 * page reads rectangles from c.L as {x, y, w, h} and data from c.m. It registers clickable regions
 * through c.alvo or c.botao under string ids such as "pag:ELO", "trocar:ECO1", "tile:<def id>" and
 * "saga", which the input side must match. Panel drawing is wrapped in c.bloco with rising delay
 * values, so sections enter staggered. The Pantheon grid also writes its scroll state back into
 * c.u on each call.
 */
package com.dragonminez.champions.almas.cliente.tela;

import com.dbchampions.core.api.model.alma.AlmaRegras;
import com.dragonminez.champions.almas.comum.AlmaFamilia;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.List;
import java.util.Locale;

/** Desenho da tela de almas: cabecalho, trilho de paginas e cada aba, registrando os alvos de clique. */
public final class AlmasPintor {

    /**
     * Holds only static drawing code, so no instances are created.
     */
    private AlmasPintor() {
    }

    /**
     * The header and rail are painted before the load check, so navigation stays visible while the
     * model is loading or unavailable; larguraTitulo is the width already taken by the screen
     * title to the left of the header.
     */
    public static void desenhar(AlmasCtx c, int larguraTitulo) {
        Pincel p = c.p;
        AlmasUi u = c.u;

        cabecalho(c, larguraTitulo);
        trilho(c);

        // A model that is not loaded or is unavailable replaces every page body with one centered
        // placeholder in L.vazio. The return skips the page switch, so no page code runs on
        // incomplete data.
        if (!c.m.carregado || c.m.indisponivel) {
            int[] r = c.L.vazio;
            AlmaArte.painel(p, r, -6442241);
            // The -16 horizontal offset equals the 8 * px centering used elsewhere, with px = 2;
            // the icon is dimmed to 0.5 when unavailable and 0.9 while loading.
            AlmaArte.sprite(p, AlmasIcones.ALMA, r[0] + r[2] / 2 - 16, r[1] + r[3] / 2 - 40,
                    -6442241, 2, c.m.indisponivel ? 0.5f : 0.9f);
            c.txCF(c.tr(c.m.indisponivel ? "almas.ui.indisponivel" : "almas.ui.carregando"),
                    r[0] + r[2] / 2, r[1] + r[3] / 2 + 2, r[2] - 16, c.m.indisponivel ? -1774093 : -7561812);
            return;
        }

        // FICHA is handed to AlmasFichaPintor; ELO and any page not listed fall to the default
        // branch.
        switch (u.pagina) {
            case PANTEAO -> panteao(c);
            case GUARDIOES -> guardioes(c);
            case EXPEDICOES -> expedicoes(c);
            case FICHA -> AlmasFichaPintor.desenhar(c);
            default -> elo(c);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Cabecalho e trilho
    // ---------------------------------------------------------------------------------------------

    private static void cabecalho(AlmasCtx c, int larguraTitulo) {
        // The header text starts 8 px past the title, which itself starts at 22: a title 60 px
        // wide puts the subtitle at x = 90.
        AlmasUi u = c.u;
        int x = 22 + larguraTitulo + 8;

        // The subtitle is chosen in order: the soul name in tier color on a FICHA page whose
        // definition resolves, then the pick prompt while choosing on the Pantheon, otherwise the
        // uppercased page name. A FICHA page whose principal is null falls through to the
        // page-name text.
        AlmasModelo.Alma ficha = u.pagina == AlmasUi.Pagina.FICHA ? c.m.principal(u.fichaDef) : null;
        String sub = ficha != null ? c.nome(ficha).toUpperCase(Locale.ROOT)
                : (u.pagina == AlmasUi.Pagina.PANTEAO && u.escolhendo != null)
                ? c.tr("almas.escolher." + u.escolhendo.toLowerCase(Locale.ROOT))
                : c.tr("almas.pagina." + u.pagina.name().toLowerCase(Locale.ROOT)).toUpperCase(Locale.ROOT);

        // The width floor of 40 keeps the subtitle readable even when livreAte lies left of x; for
        // example x = 90 and livreAte = 150 give 60.
        int subMax = Math.max(40, c.livreAte - x);
        c.txF(sub, x, 30, subMax, ficha != null ? AlmaArte.tier(ficha.raridade()) : -6442241);
        // The cursor advances by the width actually drawn, clamped to subMax, plus a 10 px gap, so
        // the chips or the back button follow the subtitle.
        x += Math.min(subMax, c.p.largura(sub)) + 10;

        // Plain pages get info chips and return; FICHA and the Pantheon in choosing mode skip the
        // chips and get a back button instead.
        if (u.pagina != AlmasUi.Pagina.FICHA && !(u.pagina == AlmasUi.Pagina.PANTEAO && u.escolhendo != null)) {
            if (c.m.carregado && !c.m.indisponivel) {
                int obt = c.m.definicoesObtidas();
                int tot = c.m.catalogo.size();
                String colecao = c.tr("almas.ui.chip_colecao", obt, tot);
                // chip returns the x after the chip it drew, which places the fragments chip right
                // after the collection chip. Fragments always show on the Pantheon and elsewhere
                // only when above zero.
                x = c.chip(colecao, x, 28, -1325720);
                if (u.pagina == AlmasUi.Pagina.PANTEAO || c.m.fragmentos > 0) {
                    c.chip(c.tr("almas.ui.chip_fragmentos", c.m.fragmentos), x, 28, -4601345);
                }
            }
            return;
        }

        String v = c.tr("almas.ui.voltar");
        int w = c.p.largura(v) + 20;
        // The back button stays inline when it fits before livreAte, otherwise it drops to the
        // left edge of fichaEsq at y 40 with height 13. With x = 200, w = 50 and livreAte = 240,
        // 250 > 240, so it moves down.
        int bx = x + w <= c.livreAte ? x : c.L.fichaEsq[0];
        int by = x + w <= c.livreAte ? 27 : 40;
        int bh = x + w <= c.livreAte ? 15 : 13;
        // The label is passed empty because the arrow and the text are painted over the button
        // below.
        c.botao("voltar", bx, by, w, bh, "", -6442241, true, false);
        // seta de voltar desenhada pixel a pixel
        int ty = by + bh / 2;
        // Column i spans ty - i to ty + i + 1, so four columns of heights 1, 3, 5 and 7 widen from
        // a tip at bx + 6 into a left-pointing arrow.
        for (int i = 0; i < 4; i++) {
            c.p.fill(bx + 6 + i, ty - i, bx + 7 + i, ty + i + 1, -6442241);
        }
        // Text starts after the arrow at bx + 14 and is centered vertically assuming an 8 px glyph
        // height.
        c.tx(v, bx + 14, by + (bh - 8) / 2, -1774093);
    }

    private static void trilho(AlmasCtx c) {
        // pags, sprites and cor are parallel arrays. Index i also selects the subtitle in
        // subTrilho and the new-soul marker at i == 1, so all of them must keep this order.
        AlmasUi.Pagina[] pags = {AlmasUi.Pagina.ELO, AlmasUi.Pagina.PANTEAO, AlmasUi.Pagina.GUARDIOES, AlmasUi.Pagina.EXPEDICOES};
        String[][] sprites = {AlmasIcones.ELO, AlmasIcones.PANTEAO, AlmasIcones.GUARDIAO, AlmasIcones.OUTRO};
        // acento de cada pagina, na mesma ordem de pags
        int[] cor = {-6442241, -1325720, -10299709, -1064086};

        AlmasModelo m = c.m;
        // While a soul sheet is open, the rail highlights the page the sheet returns to, because
        // FICHA has no rail entry.
        AlmasUi.Pagina ativa = c.u.pagina == AlmasUi.Pagina.FICHA ? c.u.voltarPara : c.u.pagina;

        for (int i = 0; i < 4; i++) {
            int[] r = c.L.rail(i);
            boolean sel = pags[i] == ativa;
            String id = "pag:" + pags[i].name();
            // Hover is an animated value per id, eased by dt, and feeds the button highlight.
            float hov = c.u.hover(id, c.sobre(r[0], r[1], r[2], r[3]), c.dt);
            AlmaArte.botao(c.p, r[0], r[1], r[2], r[3], hov, sel, true, -6442241);

            // Compact layout shows only the icon; the full layout adds the page name and a count
            // line beside a 21 px icon column.
            if (c.L.compacto) {
                AlmaArte.sprite(c.p, sprites[i], r[0] + 4, r[1] + 5, cor[i], 1, sel ? 1f : 0.85f);
            } else {
                AlmaArte.sprite(c.p, sprites[i], r[0] + 4, r[1] + 7, cor[i], 1, sel ? 1f : 0.85f);
                // 25 px are removed from the width: 21 for the icon column and a small right
                // margin.
                int tw = r[2] - 25;
                c.txF(c.tr("almas.pagina." + pags[i].name().toLowerCase(Locale.ROOT)).toUpperCase(Locale.ROOT),
                        r[0] + 21, r[1] + 6, tw, sel ? -1774093 : AlmaArte.mix(-7561812, -1774093, 0.5f));
                c.txF(subTrilho(c, i), r[0] + 21, r[1] + 17, tw, sel ? -6442241 : -7561812);
            }
            // Index 1 is the Pantheon; a small square in its top-right corner signals that novas()
            // reports unseen souls.
            if (i == 1 && m.novas() > 0) {
                c.p.fill(r[0] + r[2] - 6, r[1] + 3, r[0] + r[2] - 3, r[1] + 6, -1325720);
            }
            // The target uses the unlifted rail rectangle, so clicks match the drawn button
            // regardless of hover.
            c.alvo(id, r[0], r[1], r[2], r[3]);
        }
    }

    private static String subTrilho(AlmasCtx c, int i) {
        AlmasModelo m = c.m;
        // Cases follow the order of pags in trilho. For ELO, the slot total is 1 until the model
        // loads, so the line never shows a zero denominator.
        return switch (i) {
            case 0 -> c.tr("almas.ui.de", m.noEloContagem(), m.carregado ? m.vagasElo() : 1);
            case 1 -> c.tr("almas.ui.de", m.definicoesObtidas(), m.catalogo.size());
            case 2 -> m.guardas() > 0 ? c.tr("almas.ui.na_base", m.guardas()) : c.tr("almas.ui.opcional");
            default -> {
                int emCampo = 0;
                // Expedition count comes from a linear scan of every soul whose posto equals
                // "EXPEDICAO", repeated on each draw.
                for (AlmasModelo.Alma a : m.almas) {
                    if ("EXPEDICAO".equals(a.posto())) emCampo++;
                }
                yield c.tr("almas.expedicao.ui.em_campo_curto", emCampo);
            }
        };
    }

    // ---------------------------------------------------------------------------------------------
    // Aba ELO
    // ---------------------------------------------------------------------------------------------

    private static void elo(AlmasCtx c) {
        AlmasLayout L = c.L;
        AlmasModelo m = c.m;
        // The next step is computed once and shared by both echo cards and the step panel, so they
        // stay consistent within one draw.
        AlmasModelo.ProximoPasso passo = m.proximo(c.mundo::sagaCompleta);

        // Delays grow by 0.06 per section, so the header, the three cards, the info panel and the
        // step panel enter one after another.
        c.bloco(0.06f, () -> {
            AlmaArte.painel(c.p, L.eloPainel, -6442241);
            int ty = L.eloPainel[1] + (L.compacto ? 4 : 5);
            String seu = c.tr("almas.elo.titulo");
            c.tx(seu, L.eloPainel[0] + 8, ty, -6442241);
            // The right-aligned hint is limited to the panel width minus the title width and an 18
            // px margin, so the two never overlap.
            int mg = c.p.largura(seu) + 18;
            c.txDF(c.tr("almas.elo.vale"), L.eloPainel[0] + L.eloPainel[2] - 8, ty,
                    L.eloPainel[2] - mg - 8, -7561812);
        });

        c.bloco(0.12f, () -> cardChamado(c, L.cardChamado));
        c.bloco(0.18f, () -> cardEco(c, L.cardEco1, 1, m.eco1, passo));
        c.bloco(0.24f, () -> cardEco(c, L.cardEco2, 2, m.eco2, passo));
        c.bloco(0.30f, () -> infoChamado(c, L.eloInfo));
        c.bloco(0.36f, () -> proximoPasso(c, L.eloPasso, passo));
    }

    /**
     * A portrait smaller than 64 px switches the card to compact offsets; an empty Chamado slot
     * shows a call to action instead of soul data.
     */
    private static void cardChamado(AlmasCtx c, int[] r) {
        Pincel p = c.p;
        int x = r[0], y = r[1], w = r[2], h = r[3];
        AlmasModelo.Alma a = c.m.porId(c.m.chamado);
        boolean compacto = c.L.retratoCard < 64;
        int topo = compacto ? 3 : 5;
        int rY = compacto ? 13 : 18;
        int R = c.L.retratoCard;

        if (a == null) {
            p.plate(x, y, w, h, 5, -803921359);
            c.tx(c.tr("almas.elo.chamado"), x + 8, y + topo, -7561812);
            // sem nenhuma alma ainda: aponta para a missao do presente; senao, convida a escolher
            boolean vazio = c.m.almas.isEmpty();
            int px = compacto ? 2 : 3;
            AlmaArte.sprite(p, AlmasIcones.ALMA, x + w / 2 - 8 * px, y + (compacto ? 10 : 26),
                    -6442241, px, 0.9f);
            int ty = y + (compacto ? 44 : 80);
            c.txCF(c.tr(vazio ? "almas.elo.presente" : "almas.elo.escolha"),
                    x + w / 2, ty, w - 8, -1774093);
            if (vazio) {
                c.txCF(c.tr("almas.elo.termine_missao"), x + w / 2, ty + (compacto ? 10 : 12), w - 8, -7561812);
            }
            // The button is at most 112 px wide, centered and anchored to the card bottom.
            int bw = Math.min(w - 16, 112);
            int bh = compacto ? 14 : 16;
            c.botao(vazio ? "missao" : "trocar:CHAMADO", x + (w - bw) / 2, y + h - bh - (compacto ? 3 : 6), bw, bh,
                    c.tr(vazio ? "almas.ui.ver_missao" : "almas.ui.escolher"), -6442241, true, false);
            return;
        }

        // Occupied state: the plate gets a top line in the tier color, and the flame animation is
        // drawn only when not compact.
        int cor = AlmaArte.tier(a.raridade());
        p.plate(x, y, w, h, 5, -535485903);
        p.fill(x + 6, y, x + w, y + 1, AlmaArte.alfa(cor, 0.55f));

        c.tx(c.tr("almas.elo.chamado"), x + 8, y + topo, cor);
        if (!compacto) AlmaArte.chamaViva(p, x + 40, y + 50, c.tSeg(), cor, 0.75f);

        AlmaArte.retrato(p, c.tx, a.icone(), x + 8, y + rY, R, a.raridade(), 0, 1f);
        c.sinalDoTopo(a.estrelas(), a.vinculo(), a.raridade(), x + 8, y + rY, R);

        // The text column starts 6 px after the portrait, and its width leaves a 4 px right
        // margin; x = 100 and R = 64 give tx = 178.
        int tx = x + 8 + R + 6;
        int tw = w - (tx - x) - 4;

        AlmaFamilia fam = AlmaFamilia.daDefinicao(a.def());
        c.txF(c.nome(a), tx, y + rY, tw, -1774093);
        c.txF(c.tr("almas.raridade." + a.raridade()), tx, y + rY + (compacto ? 10 : 11), tw, cor);
        AlmaArte.estrelas(p, tx, y + rY + (compacto ? 20 : 22), a.estrelas(), 5, 1);
        String nf = c.tr("almas.familia." + fam.name().toLowerCase(Locale.ROOT));
        if (compacto) {
            c.txF(nf, tx, y + rY + 30, tw, AlmaArte.corFam(fam));
        } else {
            AlmaArte.sprite(p, AlmaArte.icoFam(fam), tx - 1, y + 52, AlmaArte.corFam(fam), 1, 1f);
            c.txF(nf, tx + 17, y + 56, tw - 17, AlmaArte.corFam(fam));
        }

        // vinculo atual contra o teto, com a barra destacada quando chega ao teto
        boolean teto = a.noTeto();
        c.tx(c.tr("almas.ui.vinculo"), x + 8, y + h - 38, -7561812);
        c.txD(a.vinculo() + " / " + a.teto(), x + w - 8, y + h - 38, teto ? -1325720 : -1774093);
        // The bar fill is vinculo / teto as a float, so 30 of 120 fills a quarter; the color
        // switches to the ceiling accent when noTeto() holds.
        AlmaArte.medidor(p, x + 8, y + h - 27, w - 16, 3, (float) a.vinculo() / a.teto(),
                teto ? -1325720 : -6442241);

        // linha do dom na mesma altura do botao de trocar
        int bw = Math.max(46, p.largura(c.tr("almas.ui.trocar")) + 10);
        c.txF(c.tr("almas.elo.dom", domNome(c, a.def())), x + 8, y + h - 17 + 3,
                w - 16 - bw - 4, AlmaArte.mix(-1774093, -1325720, 0.4f));
        c.botao("trocar:CHAMADO", x + w - 8 - bw, y + h - 17, bw, 14,
                c.tr("almas.ui.trocar"), -6442241, true, false);
    }

    /**
     * n is the echo slot number (1 or 2 here). The card has three states: locked while ecosAbertos
     * < n, open but empty, and occupied.
     */
    private static void cardEco(AlmasCtx c, int[] r, int n, String almaId, AlmasModelo.ProximoPasso passo) {
        Pincel p = c.p;
        int x = r[0], y = r[1], w = r[2], h = r[3];
        boolean compacto = c.L.retratoCard < 64;
        int topo = compacto ? 3 : 5;
        String rot = c.tr("almas.elo.eco", n);
        boolean aberto = c.m.ecosAbertos >= n;
        AlmasModelo.Alma a = c.m.porId(almaId);

        if (!aberto) {
            p.plate(x, y, w, h, 5, -1877795030);
            c.tx(rot, x + 8, y + topo, -7561812);
            AlmaArte.sprite(p, AlmasIcones.LOCK, x + w / 2 - 8, y + (compacto ? 15 : 34),
                    -7561812, 1, 1f);
            int ty = y + (compacto ? 36 : 62);
            // Slot 1 names frieza_saga as its unlock saga and every other slot names android_saga;
            // the sentence is wrapped and cut to two 10 px lines.
            String saga = c.tr(AlmasCatalogo.nomeSaga(n == 1 ? "frieza_saga" : "android_saga"));
            List<String> ls = c.quebrar(c.tr("almas.elo.abre_na", saga), w - 10);
            for (int i = 0; i < Math.min(2, ls.size()); i++) {
                c.txC(ls.get(i), x + w / 2, ty + i * 10, -1774093);
            }
            // The saga link is hidden when the next step is PRESENTE or PROXIMA_SAGA; otherwise it
            // is underlined and gets an 11 px tall "saga" target as wide as the text.
            boolean link = passo.tipo() != AlmasModelo.Passo.PRESENTE && passo.tipo() != AlmasModelo.Passo.PROXIMA_SAGA;
            if (link) {
                String v = c.tr("almas.ui.ver_saga_link");
                int vw = p.largura(v);
                int ly = ty + Math.min(2, ls.size()) * 10 + 4;
                c.txC(v, x + w / 2, ly, -6442241);
                p.fill(x + w / 2 - vw / 2, ly + 9, x + w / 2 + vw / 2, ly + 10, AlmaArte.alfa(-6442241, 0.6f));
                c.alvo("saga", x + w / 2 - vw / 2, ly - 1, vw, 11);
            }
            return;
        }

        // An open slot with no soul, or whose id does not resolve through porId, shows the empty
        // state with a centered pick button.
        if (a == null) {
            p.plate(x, y, w, h, 5, -1340924118);
            c.tx(rot, x + 8, y + topo, -7561812);
            c.txC(c.tr("almas.ui.vazio"), x + w / 2, y + h / 2 - 10, -7561812);
            int bw = Math.min(w - 16, 86);
            c.botao("trocar:ECO" + n, x + (w - bw) / 2, y + h - 20, bw, 15,
                    c.tr("almas.ui.escolher"), -6442241, true, false);
            return;
        }

        int cor = AlmaArte.tier(a.raridade());
        // Echo portraits are fixed at 24 or 32 px and, unlike the Chamado card, are not taken from
        // L.retratoCard.
        int R = compacto ? 24 : 32;
        int rY = compacto ? 13 : 18;
        p.plate(x, y, w, h, 5, -803921359);
        p.fill(x + 6, y, x + w, y + 1, AlmaArte.alfa(cor, 0.35f));
        c.tx(rot, x + 8, y + topo, -7561812);

        AlmaArte.retrato(p, c.tx, a.icone(), x + 8, y + rY, R, a.raridade(), 0, 1f);
        int tx = x + 8 + R + 6;
        int tw = w - (tx - x) - 4;
        c.txF(c.nome(a), tx, y + rY, tw, -1774093);
        c.txF(c.tr("almas.raridade." + a.raridade()), tx, y + rY + (compacto ? 9 : 11), tw, cor);
        // no modo compacto nao ha altura para as estrelas abaixo da raridade
        if (!compacto) AlmaArte.estrelas(p, tx, y + rY + 22, a.estrelas(), 5, 1);

        // separador, nome do dom e o texto do dom acima do botao de trocar
        int dy = y + rY + R + (compacto ? 4 : 6);
        p.fill(x + 8, dy, x + w - 8, dy + 1, 809325155);
        c.txF(c.tr("almas.elo.dom", domNome(c, a.def())), x + 8, dy + (compacto ? 3 : 6), w - 16,
                AlmaArte.mix(-1774093, -1325720, 0.4f));

        int bh = compacto ? 13 : 15;
        int by = y + h - bh - 4;
        int ly = dy + (compacto ? 13 : 18);
        // The gift text gets as many 10 px lines as fit above the button: by = 180 and ly = 125
        // allow 5.
        c.par(domTexto(c, a.def()), x + 8, ly, w - 16, -7561812, 10, (by - ly) / 10);
        int bw = Math.max(46, p.largura(c.tr("almas.ui.trocar")) + 10);
        c.botao("trocar:ECO" + n, x + w - 8 - bw, by, bw, bh,
                c.tr("almas.ui.trocar"), -6442241, true, false);
    }

    /**
     * Panels shorter than 90 px use tighter offsets, drop the family text and the HUD preview, and
     * keep the name and the three stat lines.
     */
    private static void infoChamado(AlmasCtx c, int[] r) {
        Pincel p = c.p;
        int x = r[0], y = r[1], w = r[2], h = r[3];
        // painel baixo: sem o texto da familia e sem a previa do HUD
        boolean baixo = h < 90;
        AlmaArte.painel(p, r, -6442241);
        c.tx(c.tr("almas.elo.o_chamado"), x + 8, y + (baixo ? 3 : 5), -6442241);

        AlmasModelo.Alma a = c.m.porId(c.m.chamado);
        if (a == null) {
            // par returns the number of lines drawn, so the second paragraph starts right below
            // the first: 3 lines put it at y + 21 + 30 + 8.
            int n = c.par(c.tr("almas.elo.explica", c.mundo.tecla()),
                    x + 8, y + (baixo ? 14 : 21), w - 16, -7561812, 10, baixo ? 3 : 4);
            if (!baixo) c.par(c.tr("almas.elo.sem_pagar"), x + 8, y + 21 + n * 10 + 8,
                    w - 16, -1774093, 10, 3);
            return;
        }

        // reserva a coluna da direita para a previa do HUD
        int chipW = baixo ? 0 : 46;
        int tw = w - 16 - chipW;
        c.txF(golpe(c, a.def()), x + 8, y + (baixo ? 13 : 19), tw, -1774093);

        if (!baixo) {
            c.par(c.tr("almas.familia." + AlmaFamilia.daDefinicao(a.def())
                    .name().toLowerCase(Locale.ROOT) + ".txt", c.nome(a)),
                    x + 8, y + 31, tw, -7561812, 10, (h - 41 - 33) / 10);

            int chx = x + w - 8 - 40;
            plateNoHud(c, a, chx, y + 14);
            c.txCF(c.tr("almas.elo.no_hud"), chx + 18, y + 44, 44, -7561812);
        }

        // 3 linhas presas no pe do painel
        linhas(c, x + 8, y + h - (baixo ? 33 : 41), w - 16, baixo ? 10 : 11, a);
    }

    /* Previa da plate do HUD: retrato com moldura na cor do tier e a tecla do chamado ao lado. */
    private static void plateNoHud(AlmasCtx c, AlmasModelo.Alma a, int x, int y) {
        // The four 1 px fills outline the 26 px square from x - 1 to x + 25 around the 20 px
        // portrait in the tier color; the key chip sits to its right.
        c.p.plate(x - 2, y - 2, 28, 28, 4, -300934361);
        AlmaArte.retrato(c.p, c.tx, a.icone(), x + 2, y + 2, 20, a.raridade(), 0, 1f);
        int cor = AlmaArte.tier(a.raridade());
        c.p.fill(x - 1, y - 1, x + 25, y, cor);
        c.p.fill(x + 24, y - 1, x + 25, y + 25, cor);
        c.p.fill(x - 1, y + 24, x + 25, y + 25, cor);
        c.p.fill(x - 1, y - 1, x, y + 25, cor);
        c.p.plate(x + 28, y + 7, 13, 12, 3, -299550135);
        // The key label is cut to 11 px so it fits the 13 px chip, and it is positioned at the
        // chip's horizontal midpoint x + 34.5.
        c.p.texto(c.p.caber(c.mundo.tecla(), 11), x + 34.5f, y + 9, -1774093, false, 1);
    }

    /** As linhas de baixo do painel do Chamado: dano, pvp, recarga. */
    static void linhas(AlmasCtx c, int x, int y, int w, int passo, AlmasModelo.Alma a) {
        // The damage line shows a factor derived by AlmaRegras from rarity and stars, the PvP line
        // depends on c.pvp, and the recharge line shows seconds derived from the star count.
        String[] rot = {c.tr("almas.chamado.dano"), c.tr("almas.chamado.pvp"), c.tr("almas.chamado.recarga")};
        String[] val = {c.tr("almas.chamado.dano_val", c.fator(AlmaRegras.fator(a.raridade(), a.estrelas()))),
                c.tr(c.pvp ? "almas.chamado.pvp_val" : "almas.chamado.pvp_off"),
                c.tr("almas.chamado.recarga_val", AlmaRegras.recargaSegundos(a.estrelas()))};
        // coluna dos valores alinhada pelo rotulo mais largo
        int col = 0;
        // Values align in one column 8 px past the widest label, so translations of any length
        // stay aligned.
        for (String s : rot) col = Math.max(col, c.p.largura(s));
        col += 8;
        for (int i = 0; i < 3; i++) {
            c.tx(rot[i], x, y + i * passo, -7561812);
            c.txF(val[i], x + col, y + i * passo, w - col, -1774093);
        }
    }

    /**
     * Each step type draws its own title and text and may set a button label and id. The button is
     * anchored at the bottom, and paragraphs are limited to the space above it; types without a
     * button use the space down to the panel bottom.
     */
    private static void proximoPasso(AlmasCtx c, int[] r, AlmasModelo.ProximoPasso s) {
        Pincel p = c.p;
        int x = r[0], y = r[1], w = r[2], h = r[3];
        boolean baixo = h < 90;
        AlmaArte.painel(p, r, -1325720);
        c.tx(c.tr("almas.passo.titulo"), x + 8, y + (baixo ? 3 : 5), -1325720);

        int bh = baixo ? 15 : 22;
        int by = y + h - bh - (baixo ? 3 : 8);
        int tY = y + (baixo ? 13 : 20);
        int R = baixo ? 24 : 32;
        String botao = null;
        String id = null;

        switch (s.tipo()) {
            case PRESENTE -> {
                c.txF(c.tr("almas.passo.primeira"), x + 8, tY + 1, w - 16, -1774093);
                c.par(c.tr("almas.passo.primeira.txt"), x + 8, tY + 13, w - 16, -7561812,
                        10, (by - tY - 13) / 10);
                botao = c.tr("almas.ui.ver_missao");
                id = "missao";
            }
            case ESCOLHER_CHAMADO -> {
                c.txF(c.tr("almas.passo.escolher_chamado"), x + 8, tY + 1, w - 16, -1774093);
                c.par(c.tr("almas.passo.escolher_chamado.txt"), x + 8, tY + 13, w - 16, -7561812,
                        10, (by - tY - 13) / 10);
                botao = c.tr("almas.ui.escolher");
                id = "trocar:CHAMADO";
            }
            case ESCOLHER_ECO -> {
                c.txF(c.tr("almas.passo.escolher_eco", s.ecoSlot()), x + 8, tY + 1, w - 16, -1774093);
                c.par(c.tr("almas.passo.escolher_eco.txt"), x + 8, tY + 13, w - 16, -7561812,
                        10, (by - tY - 13) / 10);
                botao = c.tr("almas.ui.escolher");
                id = "trocar:ECO" + s.ecoSlot();
            }
            case DESPERTAR -> {
                AlmasModelo.Alma a = s.alma();
                AlmaArte.retrato(p, c.tx, a.icone(), x + 8, tY, R, a.raridade(), 0, 1f);
                int tx = x + 8 + R + 6;
                c.txF(c.tr("almas.passo.despertar", c.nome(a)), tx, tY + 1,
                        w - (tx - x) - 8, -1774093);
                AlmaArte.estrelas(p, tx, tY + 13, a.estrelas(), 5, 1);
                int ly = tY + R + 3;
                // The text gets the bond ceiling gained by one more star: if tetoVinculo of the
                // next star count is 200 and the current ceiling is 150, it shows 50.
                c.par(c.tr("almas.passo.despertar.txt", AlmaRegras.tetoVinculo(a.estrelas() + 1) - a.teto()),
                        x + 8, ly, w - 16, -7561812, 10, (by - ly) / 10);
                botao = c.tr("almas.ui.despertar");
                id = "despertar:ver";
            }
            case PROXIMA_SAGA, PROXIMA_CONVERGENCIA -> {
                AlmasModelo.Def d = s.def();
                AlmaArte.retrato(p, c.tx, d.icone(), x + 8, tY, R, d.raridade(), 2, 1f);
                int tx = x + 8 + R + 6;
                int tw = w - (tx - x) - 8;
                c.txF(c.tr("almas.passo.proxima", c.nomeDef(d.id(), d.nome())), tx, tY + 1, tw, -1774093);
                String saga = AlmasCatalogo.sagaDe(d.id());
                int ly = tY + R + 3;
                if (s.tipo() == AlmasModelo.Passo.PROXIMA_SAGA) {
                    // saga returns {done, total} or null. Null shows only the saga name; a
                    // positive total also adds a progress meter in the full layout.
                    int[] pr = c.mundo.saga(saga);
                    String nome = c.tr(AlmasCatalogo.nomeSaga(saga));
                    c.txF(pr == null ? nome : c.tr("almas.passo.saga_progresso", nome, pr[0], pr[1]),
                            tx, tY + 12, tw, -7561812);
                    if (pr != null && pr[1] > 0 && !baixo) AlmaArte.medidor(p, tx, tY + 23, tw, 2,
                            (float) pr[0] / pr[1], -1325720);
                    // The text names the echo slot that this saga unlocks when it matches the next
                    // closed slot, otherwise it asks to win the saga.
                    String eco = c.m.ecosAbertos == 0 && "frieza_saga".equals(saga) ? "almas.passo.abre_eco1"
                            : c.m.ecosAbertos == 1 && "android_saga".equals(saga) ? "almas.passo.abre_eco2"
                            : "almas.passo.vencer_saga";
                    c.par(c.tr(eco), x + 8, ly, w - 16, -7561812, 10, (by - ly) / 10);
                    botao = c.tr("almas.ui.ver_saga");
                    id = "saga";
                } else {
                    c.txF(c.tr("almas.fonte.convergencia"), tx, tY + 12, tw, -7561812);
                    // Convergence has no button, so its paragraph runs to 6 px above the panel
                    // bottom.
                    c.par(c.tr("almas.passo.convergencia.txt"), x + 8, ly, w - 16, -7561812,
                            10, (y + h - 6 - ly) / 10);
                }
            }
            default -> {
                c.txF(c.tr("almas.passo.lutar"), x + 8, tY + 1, w - 16, -1774093);
                c.par(c.tr("almas.passo.lutar.txt"), x + 8, tY + 13, w - 16, -7561812,
                        10, (y + h - tY - 19) / 10);
            }
        }

        if (botao != null) {
            // Only DESPERTAR pulses: 0.5 + 0.5 * sin(t * 3.2) stays within 0 to 1, so the halo
            // alpha ranges from 0.1 to 0.15.
            float pul = s.tipo() == AlmasModelo.Passo.DESPERTAR
                    ? 0.5f + 0.5f * (float) Math.sin(c.tSeg() * 3.2) : 0f;
            if (pul > 0) {
                p.halo(x + w / 2f, by + bh / 2f, w / 2f, 18, -1325720, 0.1f + 0.05f * pul);
            }
            c.botao(id, x + 8, by, w - 16, bh, botao, -1325720, true, false);
        }
    }

    /**
     * Looks up the attack name for the definition's key and uses the generic attack text when t.ou
     * has no specific entry.
     */
    static String golpe(AlmasCtx c, String def) {
        return c.t.ou("almas.golpe." + AlmasCatalogo.chave(def), c.tr("almas.def.generico.golpe"));
    }

    /** Nome do dom da definicao, com o texto generico quando nao ha traducao propria. */
    static String domNome(AlmasCtx c, String def) {
        return c.t.ou("almas.def." + AlmasCatalogo.chave(def) + ".dom", c.tr("almas.def.generico.dom"));
    }

    /** Descricao do dom da definicao, com o texto generico quando nao ha traducao propria. */
    static String domTexto(AlmasCtx c, String def) {
        return c.t.ou("almas.def." + AlmasCatalogo.chave(def) + ".dom.txt", c.tr("almas.def.generico.dom.txt"));
    }

    // ---------------------------------------------------------------------------------------------
    // Aba PANTEAO
    // ---------------------------------------------------------------------------------------------

    private static void panteao(AlmasCtx c) {
        Pincel p = c.p;
        AlmasLayout L = c.L;
        AlmasUi u = c.u;

        int fx = L.x0;
        // Index 0 is the "all" filter with a null family; index i maps to AlmaFamilia.de(i - 1),
        // so ids run from "filtro:-1" to "filtro:3".
        String[] nomes = {c.tr("almas.filtro.todas"), c.tr("almas.familia.assalto"),
                c.tr("almas.familia.guarda"), c.tr("almas.familia.apoio"), c.tr("almas.familia.caca")};
        for (int i = 0; i < 5; i++) {
            AlmaFamilia f = i == 0 ? null : AlmaFamilia.de(i - 1);
            int w = p.largura(nomes[i]) + 14;
            int tint = i == 0 ? -6442241 : AlmaArte.corFam(f);
            // Selection compares the stored filter by reference, which works for enum constants
            // and for null meaning all.
            boolean sel = u.filtro == f;
            String id = "filtro:" + (i - 1);
            float hov = u.hover(id, c.sobre(fx, L.filtroY, w, L.filtroH), c.dt);
            AlmaArte.botao(p, fx, L.filtroY, w, L.filtroH, hov, sel, true, tint);
            c.tx(nomes[i], fx + 7, L.filtroY + (L.filtroH - 8) / 2 + 1,
                    sel ? -1774093 : AlmaArte.mix(-7561812, tint, 0.5f));
            c.alvo(id, fx, L.filtroY, w, L.filtroH);
            fx += w + 3;
        }

        // pula a legenda quando o texto nao cabe depois dos filtros
        String ord = c.tr("almas.filtro.ordem");
        // The ordering legend is right-aligned at x1 and is drawn only if it fits after the last
        // filter chip plus 6 px.
        if (fx + p.largura(ord) + 6 <= L.x1) {
            c.txD(ord, L.x1, L.filtroY + 4, -7561812);
        }

        List<AlmasModelo.Def> grade = c.m.grade(u.filtro);
        // rolagem limitada pela altura total da grade e suavizada em direcao ao alvo
        int total = L.alturaGrade(grade.size());
        // Scroll range is the grid content height minus the viewport height, never negative; the
        // target is clamped to it before easing.
        u.rolGradeMax = Math.max(0, total - L.grade[3]);
        u.rolGradeAlvo = Math.max(0, Math.min(u.rolGradeMax, u.rolGradeAlvo));
        // Each call closes min(1, dt * 16) of the gap, so at dt = 1/60 about 27 percent of the
        // remaining distance is covered per frame. This runs before the empty check, so switching
        // to an empty filter still resets the scroll to 0.
        u.rolGrade += (u.rolGradeAlvo - u.rolGrade) * Math.min(1f, c.dt * 16f);
        int rol = Math.round(u.rolGrade);

        if (grade.isEmpty()) {
            c.txC(c.tr("almas.filtro.vazio"), L.x0 + L.larg / 2, L.grade[1] + 40, -7561812);
            return;
        }

        // so desenha os ladrilhos que aparecem dentro da area da grade
        c.clipe(L.grade, () -> {
            for (int i = 0; i < grade.size(); i++) {
                int[] r = L.tile(i, rol);
                // Tiles fully above or below the grid viewport are skipped; the clip cuts those
                // that are partly visible.
                if (r[1] + r[3] < L.grade[1] || r[1] > L.grade[1] + L.grade[3]) continue;
                AlmasModelo.Def d = grade.get(i);
                // entrada escalonada por coluna e por linha
                float atraso = 0.08f + (i % L.cols) * 0.025f + (i / L.cols) * 0.05f;
                c.bloco(atraso, () -> ladrilho(c, d, r));
            }
        });

        if (u.rolGradeMax > 0) {
            int bx = L.x1 - 2;
            int gh = L.grade[3];
            // The thumb height is proportional to viewport over content, with a minimum of 14: gh
            // = 200 and total = 400 give 100. Its offset scales rol over rolGradeMax, which is
            // positive inside this branch.
            int th = Math.max(14, gh * gh / Math.max(1, total));
            int ty = L.grade[1] + (gh - th) * rol / u.rolGradeMax;
            p.fill(bx, L.grade[1], bx + 2, L.grade[1] + gh, 1075982140);
            p.fill(bx, ty, bx + 2, ty + th, AlmaArte.alfa(-6442241, 0.8f));
        }
    }

    private static void ladrilho(AlmasCtx c, AlmasModelo.Def d, int[] r) {
        Pincel p = c.p;
        int x = r[0], w = r[2], h = r[3];
        AlmasModelo.Alma a = c.m.principal(d.id());
        boolean tem = a != null;
        boolean baixo = h < 70;
        boolean escolhendo = c.u.escolhendo != null;
        boolean livre = tem && a.livre() && (!a.noElo() || escolhendo);
        // Unowned tiles are never clickable; while choosing a slot, only free souls are clickable.
        boolean clicavel = tem && (!escolhendo || a.livre());

        String id = "tile:" + d.id();
        float hov = clicavel ? c.u.hover(id, c.sobre(x, r[1], w, h), c.dt) : 0f;
        // o ladrilho sobe ate 2px sob o cursor
        int y = r[1] - Math.round(2 * hov);

        int cor = AlmaArte.tier(d.raridade());
        int R = baixo ? 24 : 32;
        boolean nova = tem && a.nova();

        p.plate(x, y, w, h, 4, tem ? AlmaArte.mix(-535485903, -266193337, hov) : -1877861337);

        // faixa de tier no pe do ladrilho
        p.fill(x + 3, y + h - 2, x + w - 3, y + h - 1, AlmaArte.alfa(cor, tem ? 0.75f + 0.25f * hov : 0.22f));

        if (hov > 0.01f) {
            p.halo(x + w / 2f, y + 24, 34, 28, cor, 0.22f * hov);
        }
        if (nova) {
            // brilho pulsante das almas novas
            p.halo(x + w / 2f, y + 24, 38, 32, -1325720,
                    0.26f * (0.5f + 0.5f * (float) Math.sin(c.tSeg() * 4.0f)) + 0.1f);
        }

        // While choosing, owned souls that are not free are drawn at 0.4 opacity to show they
        // cannot be picked.
        float apagar = escolhendo && tem && !a.livre() ? 0.4f : 1f;
        AlmaArte.retrato(p, c.tx, d.icone(), x + (w - R) / 2, y + (baixo ? 4 : 6), R, d.raridade(),
                tem ? 0 : 2, apagar);

        if (tem) {
            c.sinalDoTopo(a.estrelas(), a.vinculo(), a.raridade(), x + (w - R) / 2, y + (baixo ? 4 : 6), R);
        }

        int ly = y + (baixo ? 29 : 41);
        if (tem) {
            AlmaArte.estrelas(p, x + (w - 40) / 2, ly, a.estrelas(), 5, 1);
        }
        int ny = tem ? ly + (baixo ? 9 : 12) : y + (baixo ? 31 : 44);
        c.txCF(c.nomeDef(d.id(), d.nome()), x + w / 2, ny, w + 2, tem ? -1774093 : -7561812);

        if (tem) {
            if (a.noElo()) {
                AlmaArte.sprite(p, AlmasIcones.ELO, x + 2, y + 2, -6442241, 1, 0.75f);
            }
            int cop = c.m.copias(d.id());
            // The copies badge is hidden for new or wounded souls, because the wounded and new
            // badges use the same top-right corner; the new badge is drawn last.
            if (cop > 0 && !nova && !a.ferida()) {
                String s = "x" + cop;
                int bw = p.largura(s) + 5;
                p.plate(x + w - bw - 2, y + 3, bw, 11, 2, -533713627);
                c.tx(s, x + w - bw + 1, y + 5, -1325720);
            }
            // selo de ferida no canto
            if (a.ferida()) {
                String s = c.tr("almas.ui.ferida_curto");
                int bw = p.largura(s) + 5;
                p.plate(x + w - bw - 1, y + 3, bw, 11, 2, -533389537);
                c.tx(s, x + w - bw + 2, y + 5, -1733492);
            }
            // The bond bar turns to the ceiling accent only when the bond is at the ceiling and
            // the soul has fewer than 5 stars.
            AlmaArte.medidor(p, x + 6, y + h - 11, w - 12, 2, (float) a.vinculo() / a.teto(),
                    a.noTeto() && a.estrelas() < 5 ? -1325720 : -6442241);
            if (nova) {
                String s = c.tr("almas.ui.nova");
                int bw = p.largura(s) + 5;
                p.plate(x + w - bw - 1, y + 3, bw, 11, 2, -263833064);
                c.tx(s, x + w - bw + 2, y + 5, -1325720);
            }
        } else {
            // alma ainda nao obtida: mostra de onde ela vem
            c.txCF(c.tr(AlmasCatalogo.fonte(d.id())), x + w / 2, ny + 10, w - 2,
                    AlmaArte.mix(-7561812, -6442241, 0.3f));
        }

        if (clicavel) c.alvo(id, x, r[1], w, h);
    }

    // ---------------------------------------------------------------------------------------------
    // Aba GUARDIOES
    // ---------------------------------------------------------------------------------------------

    private static void guardioes(AlmasCtx c) {
        Pincel p = c.p;
        AlmasLayout L = c.L;
        // When mundo.aba returns true, that call has already drawn the page in the empty-area
        // rectangle, and nothing here is painted.
        if (c.mundo.aba("guardioes", L.vazio[0], L.vazio[1], L.vazio[2], L.vazio[3],
                c.mx, c.my, c.tPagina(), "")) return;

        List<AlmasModelo.Alma> postos = c.m.postos();
        boolean tem = !postos.isEmpty();

        c.bloco(0.05f, () -> {
            int[] r = L.guardCab;
            AlmaArte.painel(p, r, -10299709);
            int px = L.compacto ? 1 : 2;
            int ty = r[1] + (L.compacto ? 4 : 5);
            // o texto comeca depois do sprite e termina antes do botao
            int tx = r[0] + 8 + 16 * px + 8;
            AlmaArte.sprite(p, AlmasIcones.GUARDIAO, r[0] + 8, r[1] + (r[3] - 16 * px) / 2,
                    -10299709, px, 1f);
            // The equip button appears only with at least one guardian; its width, capped at 124,
            // is removed from the text column along with a 6 px gap.
            int bw = tem ? Math.min(124, p.largura(c.tr("almas.guard.equipar")) + 16) : 0;
            int tw = r[2] - (tx - r[0]) - 8 - (bw > 0 ? bw + 6 : 0);
            c.txF(tem ? c.tr("almas.guard.base", postos.size()) : c.tr("almas.guard.sem"),
                    tx, ty, tw, -1774093);
            c.par(tem ? c.tr("almas.guard.base.txt") : c.tr("almas.guard.sem.txt"),
                    tx, ty + (L.compacto ? 10 : 12), tw, -7561812, 9, L.compacto ? 1 : 2);

            // The button is centered vertically in the header assuming its 18 px height, and it
            // registers the id "base:aviso".
            if (tem) c.botao("base:aviso", r[0] + r[2] - bw - 8, r[1] + (r[3] - 18) / 2, bw, 18,
                    c.tr("almas.guard.equipar"), -10299709, true, false);
        });

        for (int i = 0; i < 3; i++) {
            // The loop index is copied into an effectively final variable so the lambda can
            // capture it. Posts beyond the list size receive null and draw as empty.
            int n = i;
            c.bloco(0.10f + i * 0.05f, () ->
                    posto(c, L.postos[n], n, n < postos.size() ? postos.get(n) : null));
        }
    }

    private static void posto(AlmasCtx c, int[] r, int i, AlmasModelo.Alma a) {
        Pincel p = c.p;
        int x = r[0], y = r[1], w = r[2], h = r[3];
        p.plate(x, y, w, h, 5, -803921359);
        c.tx(c.tr("almas.guard.posto", i + 1), x + 8, y + 5, -7561812);

        if (a == null) {
            c.txC(c.tr("almas.ui.vazio"), x + w / 2, y + h / 2 - 4, -7561812);
            return;
        }

        int cor = AlmaArte.tier(a.raridade());
        // retrato grande so fora do modo compacto e com ao menos 150px de altura
        int R = c.L.compacto || h < 150 ? 32 : 64;
        p.fill(x + 6, y, x + w, y + 1, AlmaArte.alfa(cor, 0.5f));

        // estado do guardiao: ferido (com horas restantes) ou ativo
        boolean ferida = a.ferida();
        // Remaining wound time is shown in whole hours, rounded down but at least 1: 5400 s shows
        // 1 and 1800 s also shows 1.
        c.txDF(ferida ? c.tr("almas.guard.ferido", Math.max(1, a.feridaS() / 3600)) : c.tr("almas.guard.ativo"),
                x + w - 8, y + 5, w / 2, ferida ? -1325720 : -7414900);
        AlmaArte.retrato(p, c.tx, a.icone(), x + (w - R) / 2, y + 18, R, a.raridade(),
                ferida ? 2 : 0, 1f);
        c.txCF(c.nome(a), x + w / 2, y + 22 + R, w - 8, -1774093);
        AlmaArte.estrelas(p, x + (w - 40) / 2, y + 33 + R, a.estrelas(), 5, 1);
        int ly = y + 46 + R;
        // The closing text fills what is left down to 4 px above the post bottom, in 10 px lines.
        c.par(c.tr("almas.guard.no_core"), x + 8, ly, w - 16, -7561812, 10, (y + h - ly - 4) / 10);
    }

    // ---------------------------------------------------------------------------------------------
    // Aba EXPEDICOES
    // ---------------------------------------------------------------------------------------------

    private static void expedicoes(AlmasCtx c) {
        int[] v = c.L.vazio;
        // The page is delegated to mundo.aba first, in the same way as the guardians page;
        // otherwise a centered placeholder panel is drawn.
        if (c.mundo.aba("expedicoes", v[0], v[1], v[2], v[3], c.mx, c.my, c.tPagina(), "")) return;

        c.bloco(0.05f, () -> {
            int[] r = c.L.vazio;
            AlmaArte.painel(c.p, r, -1064086);
            c.tx(c.tr("almas.pagina.expedicoes").toUpperCase(Locale.ROOT), r[0] + 8, r[1] + 5, -1064086);
            // icone acima do centro, textos logo abaixo
            int cx = r[0] + r[2] / 2, cy = r[1] + r[3] / 2;
            int px = c.L.compacto ? 2 : 3;
            // The icon is centered with 8 * px and raised 18 px above the middle, so the two text
            // lines at +12 and +24 sit below it.
            AlmaArte.sprite(c.p, AlmasIcones.OUTRO, cx - 8 * px, cy - 8 * px - 18, -1064086, px, 0.9f);
            c.txCF(c.tr("almas.exp.vazio"), cx, cy + 12, r[2] - 16, -1774093);
            c.txCF(c.tr("almas.exp.vazio.txt"), cx, cy + 24, r[2] - 16, -7561812);
        });
    }
}
