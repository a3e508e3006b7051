package com.dragonminez.champions.sagarof.cliente.como;

import com.dragonminez.champions.sagarof.cliente.kit.Ir;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sagarof.cliente.kit.TeclaPintor;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.List;

/** O manual "Como Jogar": lista de assuntos a esquerda e fichas de conteudo a direita, em paginas de duas colunas.
 *  A ficha que puxou o salto vem em destaque, com um brilho que se apaga aos poucos.  */
public final class ComoSagaPintor {

    /**
     * Zone actions: ASSUNTO carries the subject id, PAGINA the target page as text, FECHAR
     * nothing.
     */
    public static final String ASSUNTO = "como_assunto", PAGINA = "como_pagina", FECHAR = "como_fechar";

    public record Tela(List<ComoSaga.Assunto> assuntos, String aberto, String destaque,
                       long destaqueMs, int pagina) {
    }

    /** O assunto em exibicao (cai no primeiro se o aberto nao existe).  */
    public static ComoSaga.Assunto assunto(Tela t) {
        // Returns null only when there are no subjects. A null aberto matches nothing and falls
        // back to the first subject.
        for (ComoSaga.Assunto a : t.assuntos()) if (a.id().equals(t.aberto())) return a;
        return t.assuntos().isEmpty() ? null : t.assuntos().get(0);
    }

    // Largura da lista de assuntos, altura do cabecalho, vao entre fichas e altura minima de uma linha de fichas.
    private static final int LISTA = 126, CAB = 30, VAO = 5, MIN_LINHA = 46;

    public static int porPagina(int alturaTela) {
        // Linhas de duas fichas que cabem na altura util (de 1 a 4), cada uma com ao menos MIN_LINHA mais o vao.
        int uteis = alturaTela - 40 - 2 - 54 - CAB - 10;
        return Math.max(1, Math.min(4, (uteis + VAO) / (MIN_LINHA + VAO))) * 2;
    }

    /** A pagina onde a ficha {@code idAlvo} mora (0 se o assunto nao a tem).  */
    public static int paginaDe(ComoSaga.Assunto a, String idAlvo, int porPagina) {
        if (a == null || idAlvo == null || idAlvo.isEmpty()) return 0;
        for (int i = 0; i < a.entradas().size(); i++) {
            // Example: index 5 with 4 per page is page 1. The max guards a zero page size.
            if (a.entradas().get(i).id().equals(idAlvo)) return i / Math.max(1, porPagina);
        }
        return 0;
    }

    public static void desenhar(Quadro q, Tela t) {
        final Pincel d = q.p;
        ComoSaga.Assunto atual = assunto(t);
        if (atual == null) return;
        // The panel is at most 1040 wide, keeps at least 18 px each side and is centred. Its
        // height runs from Y down to 42 px above the bottom.
        final int X = (q.W - Math.min(q.W - 36, 1040)) / 2, Y = 54, W = Math.min(q.W - 36, 1040), H = q.H - 40 - 2 - Y;
        final ComoSaga.Assunto assunto = atual;
        // O quadro inteiro desce de cima enquanto entra.
        final float canto = 10f;
        // Entry progress v moves the panel down into place from (1 - v) * 10 px above, so it
        // starts 10 px up at v = 0.
        float v = q.entrada(0);
        q.zona(0, 52, q.W, q.H - 54 + 2 - 40 + 2, "", "");          // zona sem acao cobrindo a area do manual
        q.levarPara(0f, (1f - v) * canto, v, () -> {
            d.plate(X - 1, Y - 1, W + 2, H + 2, 7, SintoniaCores.alfa(assunto.cor(), 0.35f));
            d.plate(X, Y, W, H, 7, 0xFC0A121B);
            d.gradH(X + 2, Y + 1, X + W / 2, Y + CAB, SintoniaCores.alfa(assunto.cor(), 0.13f), SintoniaCores.alfa(assunto.cor(), 0f));
            lista(q, t, assunto, X + 6, Y + 7, LISTA - 12, H - 14);
            d.gradV(X + LISTA - 1, Y + 8, X + LISTA, Y + H - 8, SintoniaCores.alfa(0xFF2A3E50, 0.9f), SintoniaCores.alfa(0xFF2A3E50, 0.25f));
            cabecalho(q, assunto, X + LISTA + 8, Y, W - LISTA - 16);
            fichas(q, t, assunto, X + LISTA + 8, Y + CAB + 3, W - LISTA - 16, H - CAB - 10);
        });
    }

    /** Coluna de assuntos (+ FECHAR embaixo).  */
    private static void lista(Quadro q, Tela t, ComoSaga.Assunto atual, int x, int y, int w, int h) {
        final Pincel d = q.p;
        Kit.encaixa(d, Kit.maiusculas(q.t("sagaui.formas.como")), x + 4, y + 4, w - 8, 0.80f, 0xFF8C9DAC, 0);
        // Cada assunto divide a altura entre o titulo e o FECHAR, com no maximo 26.
        final int vao = 3;
        // Example: h = 300 with 7 subjects gives (300-46)/7 - 3 = 33, capped at 26.
        int alturaItem = Math.min(26, (h - 22 - 24) / Math.max(1, t.assuntos().size()) - vao);
        int a = y + 18;
        for (ComoSaga.Assunto s : t.assuntos()) {
            // Reference equality is enough because atual is taken from this same list.
            boolean on = s == atual;
            boolean hoverS = !on && q.sobre(x, a, w, alturaItem);
            d.plate(x, a, w, alturaItem, 4, on ? SintoniaCores.mix(0xF2142230, s.cor(), 0.22f) : hoverS ? 0xF0243646 : 0xA0121E29);
            if (on) d.fill(x, a + 4, x + 2, a + alturaItem - 4, s.cor());                  // marcador
            ComoIcone.assunto(d, s.id(), x + 14, a + alturaItem / 2f, 6.2f, on ? 0xFFFFFFFF : hoverS ? 0xFFE4EDF3 : 0xFF8C9DAC);
            Kit.encaixa(d, s.nome(), x + 26, a + (alturaItem - 8) / 2f + 0.4f, w - 32, 0.92f,
                    on ? 0xFFFFFFFF : hoverS ? 0xFFE4EDF3 : 0xFF8C9DAC, 0);
            // The open subject gets no zone, so clicking it does nothing.
            if (!on) q.zona(x, a, w, alturaItem, ASSUNTO, s.id());
            a += alturaItem + vao;
        }
        int b = y + h - 16;
        Kit.botao(d, x, b, w, 16, q.t("sagaui.como.fechar"), q.sobre(x, b, w, 16), 0xFF7FD4FF, true);
        q.zona(x, b, w, 16, FECHAR, "");
    }

    /** Cabecalho da direita: icone + nome + frase-chave, com um traco na cor do assunto.  */
    private static void cabecalho(Quadro q, ComoSaga.Assunto a, int x, int y, int w) {
        final Pincel d = q.p;
        int bagua = Kit.legivel(a.cor());
        ComoIcone.assunto(d, a.id(), x + 10, y + 15f + 1f, 8.6f, bagua);
        Kit.encaixa(d, a.nome(), x + 25, y + 5.5f, w - 30, 1f, 0xFFFFFFFF, 0);
        Kit.encaixa(d, a.frase(), x + 25, y + 17.5f, w - 30, 0.88f, 0xFF8C9DAC, 0);
        d.gradH(x, y + CAB - 1, x + w, y + CAB, SintoniaCores.alfa(a.cor(), 0.65f), SintoniaCores.alfa(a.cor(), 0f));
    }

    /** A grade de fichas da pagina em exibicao + as setas do rodape.  */
    private static void fichas(Quadro q, Tela t, ComoSaga.Assunto assunto, int x, int y, int w, int h) {
        final Pincel p = q.p;
        int porPagina = porPagina(q.H);
        int n = assunto.entradas().size();
        // Rounds up: 9 entries at 8 per page make 2 pages. No entries still count as one page. The
        // requested page is clamped into range.
        int paginas = Math.max(1, (n + porPagina - 1) / porPagina);
        int pg = Math.max(0, Math.min(paginas - 1, t.pagina()));
        int rodape = paginas > 1 ? 16 : 0;          // as setas so ocupam altura quando ha mais de uma pagina
        // As fichas esticam para ocupar a altura disponivel, com teto de 78.
        int linhas  = Math.min(porPagina / 2, (Math.min(n, porPagina) + 1) / 2);
        final int altura = Math.min(78, (h - rodape - (linhas - 1) * 5) / Math.max(1, linhas));
        final int fw = (w - 5) / 2;                 // duas colunas por pagina
        int pos = 0;
        for (int i = pg * porPagina; i < n && pos < porPagina; i++) {
            int fx = x + (pos % 2) * (fw + 5), fy = y + (pos / 2) * (altura + 5);
            // Cascata: cada linha de fichas entra um passo depois da anterior.
            final ComoSaga.Entrada e = assunto.entradas().get(i);
            // Step 0 is the panel itself, so each card row enters one step after the row above.
            q.entrar(1 + pos / 2, () -> ficha(q, t, assunto, e, fx, fy, fw, altura));
            pos++;
        }
        if (paginas > 1) {
            int sy = y + h - 13, mid = x + w / 2, bx = mid - 34;
            // At page 0 the target "-1" is never reachable, because a disabled arrow registers no
            // zone.
            seta(q, bx, sy, 0, pg > 0, Integer.toString(pg - 1));
            p.textoEscala(q.t("sagaui.de", pg + 1, paginas), mid, sy + 3, 0.85f, 0xFFE4EDF3, false, 1);
            seta(q, mid + 20, sy, 1, pg < paginas - 1, Integer.toString(pg + 1));
        }
    }

    /** Uma seta de paginacao (sentido 0 = voltar, 1 = avancar).  */
    private static void seta(Quadro q, int x, int y, int sentido, boolean habil, String destino) {
        final Pincel p = q.p;
        boolean on = habil && q.sobre(x, y, 14, 12);
        p.plate(x, y, 14, 12, 3, on ? 0xF02B4253 : habil ? 0xD5192937 : 0x60192937);
        Kit.seta(p, x + 7, y + 6, 3f, sentido == 0 ? 2 : 0, habil ? (on ? 0xFFFFFFFF : 0xFF7FD4FF) : 0xFF647686);
        if (habil) q.zona(x, y, 14, 12, PAGINA, destino);
    }

    /** Uma ficha da direita: icone + titulo + tecla + explicacao + link para o destino.  */
    private static void ficha(Quadro q, Tela t, ComoSaga.Assunto a, ComoSaga.Entrada e, int x, int y, int w, int h) {
        final Pincel p = q.p;
        int bagua = Kit.legivel(a.cor());
        boolean hf = q.sobre(x, y, w, h);
        // A ficha alvo do salto fica acesa e se apaga aos poucos ate 35% (cheia com movimento reduzido).
        boolean foco = e.id().equals(t.destaque()) && !t.destaque().isEmpty();
        // Full strength for 900 ms after the jump, then fading over 1800 ms with a floor of 0.35.
        // At 1800 ms elapsed, (1800-900)/1800 = 0.5 gives cc = 0.5.
        float cc = !foco ? 0f : q.reduzido ? 1f
                : Math.max(0.35f, 1f - Kit.limita((q.agora - t.destaqueMs() - 900) / 1800f));
        p.plate(x, y, w, h, 4, hf ? 0xF0182734 : 0xC0101B26);
        if (foco) {
            p.plate(x, y, w, h, 4, SintoniaCores.alfa(0xFFEBC568, 0.10f * cc));
            p.anel(x, y, w, h, 4, SintoniaCores.alfa(0xFFEBC568, 0.85f * cc));
        }
        p.fill(x, y + 4, x + 2, y + h - 4, SintoniaCores.alfa(foco ? 0xFFEBC568 : bagua, hf || foco ? 1f : 0.55f));
        Kit.disco(p, x + 15, y + 14, 9.4f, 0xFF0C161F); Kit.anel(p, x + 15, y + 14, 9.4f, 1f, SintoniaCores.alfa(bagua, hf ? 0.90f : 0.50f));
        ComoIcone.entrada(p, a.id(), e.id(), x + 15, y + 14, 6f, bagua);
        int right = x + w - 6;
        // A tecla da entrada fica a direita do titulo.
        if (!e.teclas().isEmpty()) {
            // The key chip is at most 54 wide, and the title's right edge moves left by its width
            // plus 5.
            float tw = Math.min(54f, TeclaPintor.largura(p, e.teclas()));
            TeclaPintor.desenhar(p, right - tw / 2f, y + 4, e.teclas(), tw, 0xFFEBC568);
            right -= Math.round(tw) + 5;
        }
        int tx = x + 29;
        Kit.encaixa(p, e.titulo(), tx, y + 5.5f, right - tx, 0.95f, 0xFFFFFFFF, 0);
        // O texto encolhe ate caber na ficha; 0.68 e o piso da escala.
        boolean temOnde = !e.destino().isEmpty();
        // Keeps 11 px for the link row when there is a destination, otherwise 3.
        int area = h - 17 - (temOnde ? 11 : 3);
        // About 7.6 px per line with at least 2. Example: h = 78 with a link gives area 50 and
        // (51)/7.6, so 6 lines.
        int limite = Math.max(2, (int) ((area + 1) / 7.6f));
        float esc = 0.85f;
        // Tries the largest scale first. If none fits, esc stays at the last candidate, 0.68.
        for (float cand : new float[]{0.85f, 0.8f, 0.75f, 0.7f, 0.68f}) {
            esc = cand;
            // The width is divided by the scale because wrapping measures unscaled text.
            if (Kit.quebrar(p, e.texto(), (w - 35) / cand).size() * Kit.entrelinha(cand) <= area + 1) break;
        }
        Kit.paragrafo(p, e.texto(), tx, y + 16.5f, w - 35, limite, esc, SintoniaCores.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.6f), true);
        if (temOnde) {
            Ir.link(q, x + w - 5, y + h - 10, e.destino(), 0.80f);
        }
    }
}
