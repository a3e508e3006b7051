package com.dragonminez.champions.mundo.cliente;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Painel "?" de guia por pagina do menu.
 *
 * O conteudo mora no {@code lang} — {@code numeros()} coleta os valores vivos do servidor
 * e entrega como argumento da frase, pra numero nenhum virar texto fixo. Os topicos sao
 * {@code mundo.guia.<pagina>.tN}, com a variante {@code .tN.servidor} usada quando existe
 * e o herdeiro nao e por universo.
 */
@OnlyIn(Dist.CLIENT)
final class MundoGuia {

    /** Painel aberto ou fechado. */
    static boolean aberta;

    /** Maximo de topicos do guia — chaves {@code .t1}..{@code .t6} no lang. */
    static final int TOPICOS = 6;

    /**
     * This class is static only and never instantiated.
     */
    private MundoGuia() {}

    /** Nome e descricao de um termo do glossario. */
    static Component[] termo(String id) {
        // The description key is always the name key plus ".d".
        return new Component[]{MundoPincel.t("mundo.termo." + id), MundoPincel.t("mundo.termo." + id + ".d")};
    }

    /** Argumentos do topico, na ordem em que os {@code %s} pedem os numeros vivos. */
    static Object[] numeros(String id) {
        JsonObject data = MundoCliente.universos();
        JsonObject m = MundoTela.obj(data, "meu");
        return switch (id) {
            // Order matters, because trocaDias fills the first %s and quorum the second. A missing
            // value reads as 0 and falls back to 7 or 3, and the max keeps negatives at 1.
            case "universos" -> new Object[]{
                    Math.max(1, MundoTela.num(m, "trocaDias") == 0 ? 7 : MundoTela.num(m, "trocaDias")),
                    Math.max(1, MundoTela.num(data, "quorum") == 0 ? 3 : MundoTela.num(data, "quorum"))};
            // Pages not listed here pass no arguments to their phrases.
            default -> new Object[0];
        };
    }

    /** Botao "?" do cabecalho e, ao lado, a frase da pagina (ou a curta) se couber. */
    static void cabecalho(MundoTela tela, GuiGraphics g, Font f, String id, int x, int rxExclusivo, int mx, int my) {
        int by = 27, bs = 13, a = MundoCliente.acento();
        // The ranges are half-open, so a cursor at x + bs is already outside the button.
        boolean hover = mx >= x && my >= by && mx < x + bs && my < by + bs;
        MundoPincel.plate(g, x, by, bs, bs, 3, MundoPincel.a(a, aberta ? 0.4f : hover ? 0.3f : 0.16f));
        g.m_280509_(x + 3, by + bs - 1, x + bs - 3, by + bs, MundoPincel.a(a, aberta || hover ? 0.9f : 0.55f));
        MundoPincel.escreveC(g, f, MundoPincel.c("?"), x + 7, by + 3,
                aberta || hover ? 0xFFE4EDF3 : MundoPincel.mix(a, 0xFFE4EDF3, 0.4f), false);
        tela.alvos.add(new MundoTela.Alvo("guia:abrir", x, by, bs, bs));
        if (hover) tela.dica(MundoPincel.t("mundo.guia.titulo"), MundoPincel.t("mundo.guia.dica"));
        int tx = x + bs + 6, tw = rxExclusivo - tx;
        Component frase = MundoPincel.t("mundo.guia.frase." + id), curta = MundoPincel.t("mundo.guia.fraseCurta." + id);
        // The full phrase is tried first, then the short one. If neither fits, nothing is drawn,
        // since the text is never cut.
        Component mostrar = f.m_92852_(frase) <= tw ? frase : f.m_92852_(curta) <= tw ? curta : null;
        if (mostrar != null) MundoPincel.escreve(g, f, mostrar, tx, 30,
                MundoPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.3f), false);
    }

    /** Topicos da pagina — paginas sem chave ".tN" devolvem lista vazia. */
    static List<Component> topicos(String id) {
        List<Component> out = new ArrayList<>();
        Object[] args = numeros(id);
        for (int n = 1; n <= TOPICOS; n++) {
            String chave = "mundo.guia." + id + ".t" + n;
            // Topics stop at the first missing key, so numbering must be contiguous: without t3,
            // t4 and later never show.
            if (!I18n.m_118936_(chave)) break;
            // The .servidor variant replaces the topic only when that key exists and the heir is
            // not per universe.
            if (I18n.m_118936_(chave + ".servidor") && !HerdeirosDesenho.porUniverso(HerdeirosPagina.herdeiro()))
                chave += ".servidor";
            out.add(MundoPincel.t(chave, args));
        }
        return out;
    }

    /** Desenha o painel aberto por cima do corpo da pagina (titulo, "oque", topicos, "rende", rodape). */
    static void desenhar(MundoTela tela, GuiGraphics g, Font f, int pw, int ph, String id, int mx, int my) {
        int a = MundoCliente.acento();
        g.m_280509_(110, 54, pw - 16, ph - 40, MundoPincel.a(0xFF05080C, 0.82f));
        int cw = Math.min(400, pw - 136), ccx = 116 + (pw - 22 - 116 - cw) / 2, ww = cw - 36;
        Object[] args = numeros(id);
        Component oque = MundoPincel.t("mundo.guia." + id + ".oque", args);
        Component rende = MundoPincel.t("mundo.guia." + id + ".rende", args);
        List<Component> tops = topicos(id);

        // This estimate is a 30 px header, the wrapped lines of each block, then 10 + 30 for the
        // footer, matching the drawing below.
        int want = 30 + 10 * MundoPincel.linhas(f, oque, cw - 24) + 8;
        for (Component t : tops) want += 10 * MundoPincel.linhas(f, t, ww) + 3;
        want += 10 * MundoPincel.linhas(f, rende, cw - 24) + 10 + 30;
        // The height is capped to the space between y 58 and ph - 44, less 4. ccy stays at least 2
        // below y 58.
        int ch = Math.min(ph - 44 - 58 - 4, want), ccy = 58 + Math.max(2, (ph - 44 - 58 - ch) / 2);
        MundoPincel.card(g, f, ccx, ccy, cw, ch, a, null);
        g.m_280509_(ccx + 1, ccy, ccx + cw - 1, ccy + 2, MundoPincel.a(a, 0.85f));
        tela.iconePagina(g, id, ccx + 10, ccy + 8, 1f);
        MundoPincel.escreve(g, f, MundoPincel.caber(f,
                MundoPincel.c(MundoPincel.t("mundo.guia.titulo").getString() + "  ·  "
                        + MundoPincel.t("mundo.pagina." + id).getString()), cw - 44),
                ccx + 32, ccy + 12, MundoPincel.mix(a, 0xFFE4EDF3, 0.35f), true);

        int y = ccy + 30, by = ccy + ch - 28;
        y += 10 * MundoPincel.paragrafo(g, f, oque, ccx + 12, y, cw - 24, 0xFFE4EDF3, 10,
                Math.max(1, (by - y) / 10)) + 8;
        for (Component t : tops) {
            // Topics stop once less than one 9 px line fits above the footer.
            if (y + 9 > by) break;
            MundoPincel.plate(g, ccx + 13, y + 2, 4, 4, 1, a);
            y += 10 * MundoPincel.paragrafo(g, f, t, ccx + 22, y, ww,
                    MundoPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.45f), 10, Math.max(1, (by - y) / 10)) + 3;
        }
        // rende is drawn only if at least one line still fits.
        if (y + 9 <= by) {
            g.m_280509_(ccx + 12, y + 2, ccx + cw - 12, y + 3, MundoPincel.a(0xFFEBC568, 0.22f));
            MundoPincel.paragrafo(g, f, rende, ccx + 12, y + 7, cw - 24, 0xFFFFE7A6, 10, Math.max(1, (by - y - 6) / 10));
        }

        int cy = ccy + ch - 22;
        tela.botaoVoltar(g, "guia:fechar", ccx + 12, cy, 76, mx, my);
        Component teclas = MundoPincel.t("mundo.guia.teclas");
        // The full key hint is used when it fits, and otherwise the short one from melhor.
        if (f.m_92852_(teclas) <= cw - 106)
            MundoPincel.escreveR(g, f, teclas, ccx + cw - 12, cy + 5, MundoPincel.a(0xFF8C9DAC, 0.85f), false);
        else MundoPincel.escreveR(g, f, MundoPincel.melhor(f, cw - 106, MundoPincel.t("mundo.guia.teclasCurta")),
                ccx + cw - 12, cy + 5, MundoPincel.a(0xFF8C9DAC, 0.85f), false);
    }

    /** Altura do bloco de apresentacao para a largura dada. */
    static int alturaApresentacao(Font f, String id, int w) {
        Object[] args = numeros(id);
        // This is 7 px top, oque, a 6 px gap, rende, then 6 px. It counts every wrapped line,
        // while apresentacao draws at most 8 and 4 lines.
        return 7 + 10 * MundoPincel.linhas(f, MundoPincel.t("mundo.guia." + id + ".oque", args), w - 20) + 6
                + 10 * MundoPincel.linhas(f, MundoPincel.t("mundo.guia." + id + ".rende", args), w - 20) + 6;
    }

    /** Bloco de apresentacao no topo do corpo da aba, sem cabecalho de guia: frase "oque" e frase "rende". */
    static void apresentacao(GuiGraphics g, Font f, String id, int x, int y, int w, int a) {
        Object[] args = numeros(id);
        int h = alturaApresentacao(f, id, w);
        MundoPincel.plate(g, x, y, w, h, 4, 0x50162432);
        g.m_280509_(x, y + 5, x + 1, y + h - 5, MundoPincel.a(a, 0.5f));
        int ty = y + 7;
        ty += 10 * MundoPincel.paragrafo(g, f, MundoPincel.t("mundo.guia." + id + ".oque", args),
                x + 10, ty, w - 20, MundoPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.45f), 10, 8) + 6;
        MundoPincel.paragrafo(g, f, MundoPincel.t("mundo.guia." + id + ".rende", args),
                x + 10, ty, w - 20, 0xFFFFE7A6, 10, 4);
    }

    /** Fecha o painel. */
    static void previaZerar() { aberta = false; }
}
