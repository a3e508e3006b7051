package com.dragonminez.champions.artefatos.client.ui;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {

    private ArtefatosLayout.Resultado R;

    private boolean teclado;
    private String hover;
    private List<ArtefatosClienteEstado.PecaView> lista = List.of();

    private ArtefatosModelo m;

    private ArtefatosCodice.Geo G;
    private String cdxSel;
    private String busca = "";
    private boolean buscando;
    private float rolLista;
    private float rolListaAlvo;
    private List<ArtefatosCodice.Item> cdxItens = List.of();
    /**
     * The single 0 keeps cdxPos[cdxItens.size()] valid while the list is still empty.
     */
    private int[] cdxPos = {0};
    /**
     * cdxRects and cdxIds are parallel: the rect at index i belongs to the id at index i. Both are
     * rebuilt on every list draw.
     */
    private final List<int[]> cdxRects = new ArrayList<>();
    private final List<String> cdxIds = new ArrayList<>();
    private int[] limparBuscaRect;
    private final List<int[]> corpoRects = new ArrayList<>();
    private final List<String> corpoIds = new ArrayList<>();

    private void campoBusca(LinhagemPincel p, long tempo, float pt) {
        int[] b = G.busca;
        float st = anim("busca", "busca".equals(hover) || buscando ? 1f : 0f, pt, 18f);
        p.plate(b[0], b[1], b[2], b[3], 3, LinhagemPincel.alpha(0x0B131C, 0.72f + 0.18f * st));
        p.focusRing(b[0], b[1], b[2], b[3], 3, LinhagemPincel.alpha(buscando ? 0xFFEBC568 : 0xFF8C9DAC, buscando ? 0.85f : 0.30f + 0.35f * st));
        // magnifying glass icon
        int cy = b[1] + b[3] / 2;
        int cx = b[0] + 5;
        int cor = buscando ? LinhagemPincel.clarear(0xFFEBC568, 0.2f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.85f);
        p.fill(cx + 1, cy - 4, cx + 4, cy - 3, cor);
        p.fill(cx + 1, cy + 1, cx + 4, cy + 2, cor);
        p.fill(cx, cy - 3, cx + 1, cy + 1, cor);
        p.fill(cx + 4, cy - 3, cx + 5, cy + 1, cor);
        p.fill(cx + 5, cy + 2, cx + 6, cy + 3, cor);
        p.fill(cx + 6, cy + 3, cx + 7, cy + 4, cor);

        int texto = b[0] + 15;
        // Centres 8 px text in the field, nudged down by 1.
        int cyTxt = b[1] + (b[3] - 8) / 2 + 1;
        // The clear button exists only while there is a query. It takes the rightmost 13 px of the
        // field.
        limparBuscaRect = busca.isEmpty() ? null : new int[]{b[0] + b[2] - 13, b[1], 13, b[3]};
        // 15 px are reserved for the icon, and on the right either 4 px of padding or 15 px when
        // the clear button is shown.
        int maxLarg = b[2] - 15 - (limparBuscaRect == null ? 4 : 15);
        if (busca.isEmpty() && !buscando) {
            p.texto(caber(t("artefatos.ui.codice.buscar"), maxLarg), texto, cyTxt, LinhagemPincel.alpha(0xFF8C9DAC, 0.7f));
        } else {
            // drop leading characters so the end of the query stays visible
            String vis = busca;
            while (vis.length() > 0 && largura(vis) > maxLarg - 3) vis = vis.substring(1);
            p.texto(vis, texto, cyTxt, 0xFFE4EDF3);
            // blinking caret
            if (buscando && (tempo / 530) % 2 == 0) {
                int caret = texto + largura(vis) + 1;
                p.fill(caret, cyTxt - 1, caret + 1, cyTxt + 8, 0xFFEBC568);
            }
        }
        // clear button (an X)
        if (limparBuscaRect != null) {
            int[] r = limparBuscaRect;
            float g = anim("limparbusca", "limparbusca".equals(hover) ? 1f : 0f, pt, 18f);
            int ix = r[0] + 4;
            int iy = r[1] + (r[3] - 5) / 2;
            int x_color = LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, g);
            for (int i = 0; i < 5; i++) {
                p.fill(ix + i, iy + i, ix + i + 1, iy + i + 1, x_color);
                p.fill(ix + 4 - i, iy + i, ix + 5 - i, iy + i + 1, x_color);
            }
        }
    }

    private void listaCodice(LinhagemPincel p, GuiGraphics g, float pt) {
        int[] l = G.lista;
        cdxRects.clear();
        cdxIds.clear();
        if (cdxItens.isEmpty()) {
            // Each wrapped line is 10 px tall. The block starts size*5 above the middle so that it
            // is centred.
            List<String> msg = ArtefatosLayout.quebrar(this::largura, t("artefatos.ui.codice.vazio"), l[2] - 20);
            for (int i = 0; i < msg.size(); i++) {
                p.texto(msg.get(i), l[0] + l[2] / 2, l[1] + l[3] / 2 - msg.size() * 5 + i * 10,
                        0xFF8C9DAC, true, 1);
            }
            return;
        }
        // cdxPos holds one start offset per item plus a final entry, so cdxPos[size()] is the
        // total content height. It must always have size() + 1 entries.
        int total = cdxPos[cdxItens.size()];
        int max = Math.max(0, total - l[3]);
        // The target and the current scroll are both clamped to [0, max], because the list can
        // shrink under an old scroll value.
        rolListaAlvo = Math.max(0f, Math.min(max, rolListaAlvo));
        int ro = Math.round(Math.max(0f, Math.min(max, rolLista)));
        // When the list scrolls, 5 px are taken from the rows to make room for the scroll bar.
        int largItem = l[2] - (max > 0 ? 5 : 0);

        p.recorte(l[0] - 2, l[1], l[2] + 4, l[3], () -> {
            for (int i = 0; i < cdxItens.size(); i++) {
                ArtefatosCodice.Item item = cdxItens.get(i);
                int y = l[1] + cdxPos[i] - ro;
                int hItem = item.cabecalho() ? G.cabecalho : G.linha;
                // Rows lying wholly above or below the viewport are skipped. Partly visible rows
                // are still drawn and clipped by recorte.
                if (y + hItem < l[1] || y > l[1] + l[3]) continue;
                if (item.cabecalho()) {
                    String chave = "artefatos.familia." + item.familia();
                    String nome = (tem(chave) ? t(chave) : item.familia()).toUpperCase(Locale.ROOT);
                    p.texto(nome, l[0] + 1, y + 2, LinhagemPincel.alpha(0xFFEBC568, 0.8f));
                    p.fill(l[0] + largura(nome) + 5, y + 6, l[0] + largItem - 2, y + 7, LinhagemPincel.alpha(0x4A6879, 0.35f));
                } else {
                    linhaConjunto(p, g, item.entrada(), l[0], y, largItem, pt);
                    // The hit rect is cut to the part of the row inside the viewport, so a
                    // half-scrolled row can't be clicked outside the list. Rows with nothing
                    // visible get no rect at all.
                    int ca = Math.max(l[1], y);
                    int cb = Math.min(l[1] + l[3], y + hItem);
                    if (cb > ca) {
                        cdxRects.add(new int[]{l[0], ca, largItem, cb - ca});
                        cdxIds.add("cdx:" + item.entrada().id());
                    }
                }
            }
        });

        // scroll bar
        if (max > 0) {
            int trilho = l[3];
            // The thumb height is proportional to visible / total, with a minimum of 10. For a 100
            // px track and 400 px of content, 100*100/400 = 25.
            int triH = Math.max(10, Math.round((float) (trilho * trilho) / total));
            // This maps ro in [0, max] onto [0, trilho - triH]. With triH 25, max 300 and ro 150,
            // the offset is 75*150/300 = 37.5, which rounds to 38.
            int triY = l[1] + Math.round((float) ((trilho - triH) * ro) / max);
            p.fill(l[0] + l[2] - 2, l[1], l[0] + l[2] - 1, l[1] + trilho, LinhagemPincel.alpha(0xFF8C9DAC, 0.15f));
            p.fill(l[0] + l[2] - 3, triY, l[0] + l[2] - 1, triY + triH, LinhagemPincel.alpha(0xFFEBC568, 0.7f));
        }
    }

    private void linhaConjunto(LinhagemPincel p, GuiGraphics g, ArtefatosCodice.Entrada e,
                               int x, int y, int w, float pt) {
        String id = e.id();
        String key = "cdx:" + id;
        boolean sel = id.equals(cdxSel);
        boolean temAlgo = e.possuidas() > 0;
        boolean fk = teclado && sel;
        float h = anim(key, key.equals(hover) ? 1f : 0f, pt, 18f);
        int cor = m.corConjunto(id);
        int altura = G.linha;
        p.plate(x, y, w, altura, 3, sel ? LinhagemPincel.alpha(cor, 0.17f)
                : LinhagemPincel.alpha(0x192937, 0.38f + 0.25f * h));
        if (sel) {
            p.focusRing(x, y, w, altura, 3, LinhagemPincel.alpha(LinhagemPincel.clarear(cor, 0.25f), fk ? 1f : 0.85f));
        } else if (h > 0.01f) {
            p.focusRing(x, y, w, altura, 3, LinhagemPincel.alpha(0xFFE4EDF3, 0.35f * h));
        }
        if (e.passivaAtiva()) {
            p.fill(x + 1, y + 3, x + 2, y + altura - 3, 0xFFEBC568);
        }

        int ib = altura - 4;
        // The icon is drawn in its fuller variant when the set is owned, selected, or hovered past
        // 0.4. When it is neither owned nor selected, it is faded to 0.8.
        ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(id, m.familia(id), temAlgo || sel || h > 0.4f),
                x + 3, y + 2, ib, p.ga * (temAlgo || sel ? 1f : 0.8f));

        String estado;
        int corEstado;
        if (e.passivaAtiva()) {
            estado = t("artefatos.ui.conjunto.ativo");
            corEstado = 0xFFEBC568;
        } else if (e.algumAtivo()) {
            estado = t("artefatos.ui.codice.bonus");
            corEstado = 0xFF8EDB8C;
        } else {
            estado = e.equipadas() + "/" + e.alvo();
            corEstado = e.equipadas() > 0 ? 0xFFE4EDF3 : LinhagemPincel.alpha(0xFF8C9DAC, 0.8f);
        }
        int direita = x + w - 5;
        // Compact rows have one vertically centred line. Otherwise the first line sits at y+4 and
        // the bonus line at y+13.
        int lin1Y = R.compacto ? y + (altura - 8) / 2 : y + 4;
        p.texto(estado, direita, lin1Y, corEstado, e.algumAtivo(), 2);

        // one small pip per piece, placed left of the status text
        int total = e.alvo();
        int tw = largura(estado);
        // Each pip is 3 px wide with a 1 px gap, so 4 px per pip and total*4 - 1 px for the whole
        // strip. The strip sits 6 px left of the status text.
        int drX = direita - tw - 6 - (total * 4 - 1);
        int pGreen = 0;
        for (ArtefatosCodice.Peca pe : e.pecas()) if (pe.estado() == ArtefatosCodice.Estado.BOLSA) pGreen++;
        for (int i = 0; i < total; i++) {
            boolean temLimiar = false;
            for (ArtefatosCodice.Limiar lim : e.limiares()) if (lim.pecas() == i + 1) temLimiar = true;
            // Pips are filled by count, not by specific piece: first the equipped ones, then the
            // BOLSA ones in a dim set colour, then grey. Grey is brighter where a threshold falls
            // on that count.
            p.fill(drX + i * 4, lin1Y, drX + i * 4 + 3, lin1Y + 7,
                    i < e.equipadas() ? (e.passivaAtiva() ? LinhagemPincel.clarear(0xFFEBC568, 0.1f) : cor)
                            : i < e.equipadas() + pGreen ? LinhagemPincel.alpha(cor, 0.38f)
                            : LinhagemPincel.alpha(0xFF8C9DAC, temLimiar ? 0.4f : 0.22f));
        }

        int nx = x + ib + 7;
        // The name width is whatever is left between the icon and the pip strip.
        int nw = drX - 6 - nx;
        int corNome = temAlgo ? LinhagemPincel.clarear(cor, 0.2f) : LinhagemPincel.mix(LinhagemPincel.clarear(cor, 0.2f), 0xFF8C9DAC, 0.5f);
        p.texto(caber(nomeConjunto(id), nw), nx, lin1Y, corNome, sel || e.algumAtivo(), 0);
        if (!R.compacto) {
            String bonus;
            // The passive's translated text is used if one exists; otherwise its raw tipo.
            if (e.def().passiva() != null) {
                String c = "artefatos.conjunto." + id + ".passiva";
                bonus = tem(c) ? t(c) : e.def().passiva().tipo();
            } else {
                bonus = resumoBonus(e.def());
            }
            p.texto(caber(bonus, direita - nx), nx, y + 13,
                    e.passivaAtiva() ? LinhagemPincel.alpha(0xFFEBC568, 0.85f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.85f));
        }
    }

    private String resumoBonus(ArtefatosClienteEstado.ConjuntoDef def) {
        StringBuilder s = new StringBuilder();
        // A null bonus list yields an empty summary.
        if (def.bonus() != null) for (ArtefatosClienteEstado.BonusDef b : def.bonus()) {
            if (s.length() > 0) s.append(", ");
            s.append(m.valor(b.stat(), b.valor())).append(' ').append(nomeStat(b.stat()));
        }
        return s.toString();
    }

    private void direitaCodice(LinhagemPincel p, GuiGraphics g, long tempo, float pt) {
        ArtefatosCodice.Entrada e = conjuntoSelecionado();
        int[] cab = R.cabDir;
        if (e == null) {
            // With no selection the body hit areas are cleared here and nothing below is drawn.
            corpoRects.clear();
            corpoIds.clear();
            tituloPainel(p, cab, t("artefatos.ui.painel.detalhe"), cab[2] - 8, 0xFFE4EDF3);
            int[] corpo = G.corpo;
            List<String> msg = ArtefatosLayout.quebrar(this::largura, t("artefatos.ui.codice.nenhum"), corpo[2] - 12);
            for (int i = 0; i < msg.size(); i++)
                p.texto(msg.get(i), corpo[0] + corpo[2] / 2, R.direita[1] + R.direita[3] / 2 - 10 + i * 10,
                        0xFF8C9DAC, true, 1);
            return;
        }
        String id = e.id();
        int cor = m.corConjunto(id);
        int n = e.pecas().size();

        String familiaChave = "artefatos.familia." + m.familia(id);
        String familiaNome = tem(familiaChave) ? t(familiaChave) : m.familia(id);
        int fw = largura(familiaNome);
        // The title width leaves room for the family name drawn at the header's right.
        tituloPainel(p, cab, nomeConjunto(id), cab[2] - 14 - fw, LinhagemPincel.clarear(cor, 0.2f));
        p.texto(familiaNome, cab[0] + cab[2] - 5, cab[1] + (cab[3] >= 20 ? 6 : 4), 0xFF8C9DAC, false, 2);

        int[] ib = R.icone;
        p.halo(ib[0] + ib[2] / 2f, ib[1] + ib[3] / 2f, ib[2] * 0.75f, ib[3] * 0.75f, cor, e.algumAtivo() ? 0.24f : 0.12f);
        p.plate(ib[0], ib[1], ib[2], ib[3], 4, 0xD0111A23);
        ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(id, m.familia(id), true), ib[0] + 3, ib[1] + 3, ib[2] - 6, p.ga);
        p.focusRing(ib[0], ib[1], ib[2], ib[3], 4,
                LinhagemPincel.alpha(e.passivaAtiva() ? 0xFFEBC568 : cor, e.algumAtivo() ? 0.9f : 0.45f));

        int[] cb = R.cabecalhoTexto;
        p.texto(caber(t("artefatos.ui.codice.equipadas", e.equipadas(), n), cb[2]), cb[0], cb[1] + 1,
                e.passivaAtiva() ? LinhagemPincel.clarear(0xFFEBC568, 0.2f) : e.equipadas() > 0 ? 0xFFE4EDF3 : 0xFF8C9DAC, true, 0);
        p.texto(caber(t("artefatos.ui.codice.colecao", e.possuidas(), n), cb[2]), cb[0], cb[1] + (R.compacto ? 10 : 12),
                0xFF8C9DAC);
        if (!R.compacto) {
            ArtefatosCodice.Limiar prox = e.proximo();
            String txtProx = prox == null ? t("artefatos.ui.codice.completo")
                    : t("artefatos.ui.codice.proximo", Math.max(0, prox.pecas() - e.equipadas()), prox.pecas());
            p.texto(caber(txtProx, cb[2]), cb[0], cb[1] + 23,
                    prox == null ? 0xFF8EDB8C : LinhagemPincel.alpha(0xFF8C9DAC, 0.85f));
            barraConjunto(p, e, cb[0], cb[1] + 34, cb[2]);
        }
        desenharCorpo(p, g, linhasCodice(e), G.corpo, null, tempo);
        botaoVer(p, e, pt);
    }

    private void barraConjunto(LinhagemPincel p, ArtefatosCodice.Entrada e, int x, int y, int largura) {
        int total = e.alvo();
        int cor = m.corConjunto(e.id());
        int pGreen = 0;
        for (ArtefatosCodice.Peca pe : e.pecas()) if (pe.estado() == ArtefatosCodice.Estado.BOLSA) pGreen++;
        // The gaps are removed from the width before it is split. For 100 px and 5 pieces, (100 -
        // 8) / 5 = 18 px per segment, which uses 98 px.
        int seg = Math.max(2, (largura - (total - 1) * 2) / total);
        for (int i = 0; i < total; i++) {
            int sx = x + i * (seg + 2);
            p.fill(sx, y, sx + seg, y + 3, i < e.equipadas() ? (e.passivaAtiva() ? LinhagemPincel.clarear(0xFFEBC568, 0.1f) : cor)
                    : i < e.equipadas() + pGreen ? LinhagemPincel.alpha(cor, 0.35f) : LinhagemPincel.alpha(0x0A1118, 0.9f));
            // threshold marker at the end of the segment
            for (ArtefatosCodice.Limiar lim : e.limiares()) {
                if (lim.pecas() == i + 1) {
                    // The threshold marker is the segment's last pixel column. It runs 2 px above
                    // and below the 3 px bar.
                    p.fill(sx + seg - 1, y - 2, sx + seg, y + 5,
                            lim.ativo() ? 0xFFEBC568 : LinhagemPincel.alpha(0xFF8C9DAC, 0.6f));
                }
            }
        }
    }
}
