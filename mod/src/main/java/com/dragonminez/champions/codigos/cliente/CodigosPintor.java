package com.dragonminez.champions.codigos.cliente;

import com.dragonminez.champions.codigos.comum.CodigoTexto;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Desenho da UI de códigos sobre os primitivos de {@link Pincel}. O {@link Layout} devolvido guarda
 * os retângulos clicáveis do frame desenhado.
 */
public final class CodigosPintor {

    private CodigosPintor() {}

    // ── paleta ──

    public static final int GOLD      = 0xFFEBC568;
    public static final int GOLD_HI   = 0xFFFFE7A6;
    public static final int CYAN      = 0xFF94CFE2;
    public static final int TEXT      = 0xFFE4EDF3;
    public static final int MUTED     = 0xFF8C9DAC;
    public static final int DIM       = 0xFF5E6E7C;
    public static final int VERDE     = 0xFF8EDB8C;
    public static final int SALMAO    = 0xFFEB9B7D;
    public static final int VERMELHO  = 0xFFE86A5A;
    public static final int AMBAR     = 0xFFF0A23C;
    public static final int TRILHO    = 0xFF22323F;
    public static final int PLACA     = 0xFF101B27;
    public static final int FUNDO_CAMPO = 0xFF0B141D;

    static final int W = 372, H = 232, PAD = 14;
    static final String MARCA = "CHAMPIONS";

    public record R(int x, int y, int w, int h) {
        public boolean tem(double px, double py) {
            // The range is half-open, and a zero-width rectangle such as NADA is never hit.
            return w > 0 && px >= x && px < x + w && py >= y && py < y + h;
        }
        static final R NADA = new R(0, 0, 0, 0);
    }

    /** Todo o layout num lugar só, em coordenadas lógicas. */
    public static final class Layout {
        public int x, y, w, h;
        public int topo, base;
        /** Fator de escala aplicado ao painel. */
        public float escala = 1f;
        public R abaResgatar = R.NADA, abaHistorico = R.NADA, fechar = R.NADA;
        public R campo = R.NADA, botao = R.NADA, botao2 = R.NADA;
        public R receber = R.NADA, lista = R.NADA;
        /** Cartões em grade compacta quando os normais não cabem; os que sobram contam em {@link #cartoesOcultos}. */
        public boolean compacto;
        public final List<R> cartoes = new ArrayList<>();
        public int cartoesOcultos;
        /**
         * -1 means no pending band is drawn.
         */
        public int faixaY = -1;
        public float rolagemMax;
    }

    /** Como pintar o ícone de um item; a tela pode trocar o pintor padrão. */
    public interface Icones {
        void pintar(Pincel pincel, CodigosVisao.Item item, int x, int y, int tamanho);
    }

    public static final Icones ICONES_PADRAO = CodigosPintor::iconePadrao;

    /** Maior degrau de escala (até 3× a desejada) em que o painel ainda cabe na janela; 1 se a
     *  escala desejada não for inteira. */
    public static float escala(int largura, int altura, double desejada) {
        // Only whole desired scales get stepped. The result moves in steps of 1/inteira, from 1 up
        // to 3, as long as the panel plus 16 px fits the width and stays within 66% of the height.
        // Example: desejada 2 in a 1000×600 window gives 1.5 (558 px wide, 348 tall); 2.0 would
        // need 464 px of height, which is more than 396.
        int inteira = (int) Math.round(desejada);
        if (inteira < 1 || Math.abs(desejada - inteira) > 0.001) return 1f;
        int esperto = inteira;
        while (esperto + 1 <= inteira * 3
                && W * (esperto + 1) / (float) inteira + 16 <= largura
                && H * (esperto + 1) / (float) inteira <= altura * 0.66f) esperto++;
        return esperto / (float) inteira;
    }

    public static Layout layout(int largura, int altura, CodigosTelaEstado estado) {
        Layout l = new Layout();
        // This leaves at least an 8 px margin on each side. The panel shrinks below W×H in small
        // windows.
        l.w = Math.min(W, largura - 16);
        l.h = Math.min(H, altura - 16);
        l.x = (largura - l.w) / 2;
        l.y = (altura - l.h) / 2;
        l.topo = l.y + 62;
        l.base = l.y + l.h - 22;
        int cx = l.x + l.w / 2, conteudo = l.w - 2 * PAD;

        l.abaResgatar = new R(l.x + PAD, l.y + 40, 92, 16);
        l.abaHistorico = new R(l.x + PAD + 96, l.y + 40, 104, 16);
        l.fechar = new R(l.x + l.w - PAD - 12, l.y + 9, 13, 13);

        if (estado.aba == CodigosTelaEstado.Aba.HISTORICO) {
            int top = l.topo;
            if (estado.pendentes > 0) {
                l.faixaY = l.topo;
                l.receber = new R(l.x + l.w - PAD - 70, l.topo + 3, 66, 14);
                top += 24;
            }
            // The height is clamped to 0 when the pending band leaves no room in a short panel.
            l.lista = new R(l.x + PAD, top, conteudo, Math.max(0, l.base - top));
            int n = estado.historico.size();
            // Scrolling is allowed only when the rows overflow. Example: 10 entries × 28 px = 280
            // against a 148 px list gives 132.
            l.rolagemMax = Math.max(0, n * LINHA_H - l.lista.h());
            return l;
        }

        if (estado.fase == CodigosTelaEstado.Fase.SUCESSO && estado.resgate != null) {
            int n = estado.resgate.itens.size();
            int yB = l.base - 20;
            // Two 112 px buttons are centred with an 8 px gap: the first ends at cx - 4 and the
            // second starts at cx + 4.
            l.botao = new R(cx - 58 - 58, yB, 112, 18);
            l.botao2 = new R(cx + 4, yB, 112, 18);
            // faixa de pendentes só quando há algo a receber
            boolean fx = estado.resgate.pendentes() > 0 || estado.pendentes > 0;

            // até 4 cartões lado a lado, se couberem; senão, grade compacta
            int y0 = l.topo + 36;
            // The card area ends 6 px above the buttons, and 18 px more is reserved for the
            // pending band.
            int base = yB - 6 - (fx ? 18 : 0);
            int e = 6;
            // The n == 0 guard avoids dividing by zero. At the full 344 px of content, 4 cards get
            // (344 - 18) / 4 = 81 px each, which passes the 78 px minimum; a fifth card always
            // forces the compact grid.
            int w = n == 0 ? 0 : Math.min(104, (conteudo - (n - 1) * e) / n);
            int h = y0 + 74 <= base ? 74 : 64;
            if (n <= 4 && w >= 78 && y0 + h <= base) {
                int x0 = cx - (n * w + (n - 1) * e) / 2;
                for (int i = 0; i < n; i++) l.cartoes.add(new R(x0 + i * (w + e), y0, w, h));
                if (fx) l.faixaY = y0 + h + 6;
            } else {
                l.compacto = true;
                int cols = conteudo >= 330 ? 3 : 2, ge = 4;
                int hc = 22;
                int cw = (conteudo - (cols - 1) * ge) / cols;
                // Each row takes 22 px plus a 4 px gap. Adding one gap back lets the last row fit
                // without a trailing gap. At least one row is always kept.
                int linhas = Math.max(1, (base - y0 + ge) / (hc + ge));
                int vistos = Math.min(n, linhas * cols);
                // sempre ao menos um cartão visível quando há sobra
                if (vistos < n) vistos = Math.max(1, vistos);
                // The revelation step reads this count to turn the last visible card into "+N".
                l.cartoesOcultos = n - vistos;
                int rows = (vistos + cols - 1) / cols;
                for (int i = 0; i < vistos; i++) {
                    // The last row is centred on its own card count. Example: 5 cards in 3 columns
                    // leave 2 cards centred on the second row.
                    int lin = i / cols, resta = lin == rows - 1 ? vistos - lin * cols : cols;
                    int x0 = cx - (resta * cw + (resta - 1) * ge) / 2;
                    l.cartoes.add(new R(x0 + (i % cols) * (cw + ge), y0 + lin * (hc + ge), cw, hc));
                }
                // The row pitch already includes the gap, so the band sits 1 px below the last
                // row.
                if (fx) l.faixaY = y0 + rows * (hc + ge) + 1;
            }
            // In both layouts, the receive button is anchored 2 px above the band line.
            if (fx) l.receber = new R(l.x + l.w - PAD - 70, l.faixaY - 2, 66, 14);
            return l;
        }

        // folga repartida entre o topo, o campo e o botão
        int gap = Math.max(0, Math.min(10, (l.base - l.topo - 112) / 3));
        l.campo = new R(l.x + PAD, l.topo + 4 + gap, conteudo, 40);
        // The button is clamped to base - 36 so it stays above the chat notice drawn at base - 12.
        l.botao = new R(cx - 70, Math.min(l.campo.y() + 40 + 24 + gap, l.base - 36), 140, 22);
        return l;
    }

    static final int LINHA_H = 28;

    // ── helpers comuns de desenho ──

    static int alfa(int cor, float f) {
        int a = Math.round(255 * Math.max(0, Math.min(1, f)));
        // The colour's own alpha is replaced, not multiplied. f is clamped to 0–1, so 0.5 gives
        // 128.
        return (a << 24) | (cor & 0xFFFFFF);
    }

    static int mix(int a, int b, float f) {
        f = Math.max(0, Math.min(1, f));
        // Masking with 0xFF undoes sign extension from the shift on colours whose alpha has the
        // high bit set.
        int ar = Math.round(((a >> 24) & 0xFF) * (1 - f) + ((b >> 24) & 0xFF) * f);
        int rr = Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
        int gg = Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
        int bb = Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
        return (ar << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /** Véu do modal sobre o que está atrás. */
    public static void veu(Pincel p, int largura, int altura, float presenca) {
        p.comAlfa(presenca, () -> p.gradV(0, 0, largura, altura, 0xE30A111C, 0xF2070D16));
    }

    private static void botao(Pincel p, R b, String rotulo, boolean primario,
                              boolean pronto, boolean hover, boolean foco) {
        int cor = primario ? GOLD : CYAN;
        int fundo = !pronto ? 0x90131F2A
                : primario ? (hover ? 0xF53D382A : 0xED302D25)
                : (hover ? 0xF02B4253 : 0xD5192937);
        p.plate(b.x, b.y, b.w, b.h, 3, fundo);
        if (pronto) {
            // filete inferior + borda esquerda na cor do botão
            p.fill(b.x, b.y + b.h - 1, b.x + b.w - 3, b.y + b.h,
                    alfa(cor, hover ? 0.85f : primario ? 0.5f : 0.22f));
            p.fill(b.x, b.y + 3, b.x + 2, b.y + b.h,
                    alfa(cor, hover || primario ? 0.75f : 0.3f));
        }
        p.texto(p.caber(rotulo, b.w - 10), b.x + b.w / 2f, b.y + (b.h - 8) / 2f,
                !pronto ? DIM : primario ? GOLD_HI : TEXT, pronto, 1);
        if (foco) p.anel(b.x - 2, b.y - 2, b.w + 4, b.h + 4, 4, GOLD_HI);
    }

    private static void alerta(Pincel p, int x, int y, int cor) {
        p.losango(x, y, 9, cor);
        p.fill(x + 4, y + 2, x + 5, y + 5, PLACA);
        p.fill(x + 4, y + 6, x + 5, y + 7, PLACA);
    }

    private static void relogio(Pincel p, int x, int y, int cor) {
        p.fill(x + 2, y, x + 5, y + 1, cor); p.fill(x + 2, y + 6, x + 5, y + 7, cor);
        p.fill(x, y + 2, x + 1, y + 5, cor); p.fill(x + 6, y + 2, x + 7, y + 5, cor);
        p.fill(x + 1, y + 1, x + 2, y + 2, cor); p.fill(x + 5, y + 1, x + 6, y + 2, cor);
        p.fill(x + 1, y + 5, x + 2, y + 6, cor); p.fill(x + 5, y + 5, x + 6, y + 6, cor);
        p.fill(x + 3, y + 2, x + 4, y + 4, cor); p.fill(x + 3, y + 3, x + 5, y + 4, cor);
    }

    /** Sufixos por potência de mil. */
    private static final String[] SUFIXOS = {"", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp", "Oc", "No", "Dc"};
    /** Formata dígitos com o separador de milhar do idioma; acima de 9 dígitos usa sufixo, e além
     *  dos sufixos, notação científica. */
    public static String numero(String d, String idioma) {
        if (d == null || !d.matches("[0-9]+")) return "";
        // Leading zeros are removed, but the last digit is kept, so "000" becomes "0".
        d = d.replaceFirst("^0+(?=.)", "");
        boolean ponto = idioma != null && idioma.startsWith("en");
        if (d.length() <= 9) {
            // English groups with a comma, French with a space, and every other language with a
            // dot.
            String sep = ponto ? "," : idioma != null && idioma.startsWith("fr") ? " " : ".";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < d.length(); i++) {
                // A separator goes before every digit whose distance from the end is a multiple of
                // 3. Example: "1234567" in English gives "1,234,567".
                if (i > 0 && (d.length() - i) % 3 == 0) sb.append(sep);
                sb.append(d.charAt(i));
            }
            return sb.toString();
        }
        // Example: 11 digits give grupo 3 ("B"), 2 leading digits and one truncated decimal.
        // "12345678901" becomes "12.3B" in English and "12,3B" elsewhere. A decimal of 0 is
        // dropped, so "10000000000" becomes "10B".
        int grupo = (d.length() - 1) / 3;
        if (grupo >= SUFIXOS.length)
            return d.charAt(0) + (ponto ? "." : ",") + d.substring(1, 3) + "e" + (d.length() - 1);
        int dig = d.length() - grupo * 3;
        String dec = d.substring(dig, dig + 1);
        return d.substring(0, dig) + ("0".equals(dec) ? "" : (ponto ? "." : ",") + dec) + SUFIXOS[grupo];
    }

    /** Conta do zero até o total conforme a fase; valores longos aparecem direto. */
    static String contando(String total, float fase, String idioma) {
        // Totals over 15 digits skip the count, because the value could overflow a long.
        if (fase >= 1f || total.length() > 15) return numero(total, idioma);
        // Here total must be a plain digit string, because Long.parseLong throws on anything else,
        // including an empty string.
        long valor = Long.parseLong(total);
        // A non-zero total never shows 0 while counting. Example: "500" at phase 0.3 shows 150.
        return numero(Long.toString(Math.max(valor > 0 ? 1 : 0, Math.round(valor * (double) fase))), idioma);
    }

    /** Espera em segundos, minutos ou horas, arredondada para cima. */
    static String duracao(long ms) {
        // The value is rounded up to whole seconds, so 1 ms shows "1 s". 89 001 ms becomes 90 s,
        // which shows "2 min", and 5400 s shows "2 h".
        long s = (ms + 999) / 1000;
        if (s < 90) return s + " s";
        if (s < 90 * 60) return ((s + 59) / 60) + " min";
        return ((s + 3599) / 3600) + " h";
    }

    /** Data curta do histórico; em inglês o mês vem antes do dia. */
    private static final DateTimeFormatter DIA_MES = DateTimeFormatter.ofPattern("dd/MM HH:mm");
    private static final DateTimeFormatter MES_DIA = DateTimeFormatter.ofPattern("MM/dd HH:mm");
    static String data(long quando, String idioma) {
        // A time of zero or less has no date and yields an empty string.
        if (quando <= 0) return "";
        return (idioma != null && idioma.startsWith("en") ? MES_DIA : DIA_MES)
                .format(Instant.ofEpochMilli(quando).atZone(ZoneId.systemDefault()));
    }

    /** Nome do item: o nome enviado (traduzido se for chave), senão o nome do tipo. */
    static String nome(Textos t, CodigosVisao.Item item) {
        if (!item.nome.isEmpty()) return t.ou(item.nome, item.nome);
        return tipo(t, item.tipo);
    }

    /** Nome do tipo de recompensa; tipos sem tradução caem no genérico. */
    static String tipo(Textos t, String tipo) {
        // TP and Zeni are fixed labels and never go through translation.
        if ("tp".equals(tipo)) return "TP";
        if ("zeni".equals(tipo)) return "Zeni";
        String chave = "codigos.rec." + tipo;
        return t.ou(chave, t.t("codigos.rec.outro"));
    }

    /** Moeda: item sem id que não é comando. */
    static boolean moeda(CodigosVisao.Item item) {
        return item.id.isEmpty() && !"comando".equals(item.tipo);
    }

    /** Mensagem de erro traduzida a partir do código devolvido. */
    static String erro(Textos t, CodigosTelaEstado e, long agora) {
        // The remaining wait is formatted before being passed to the translation.
        if ("ESPERE".equals(e.erro)) return t.t("codigos.erro.ESPERE", duracao(e.esperaRestanteMs(agora)));
        // condição não cumprida: mensagem específica com o valor, se houver tradução
        if ("CONDICAO".equals(e.erro)) {
            String chave = "codigos.erro.cond." + e.cond;
            // A condition without its own key falls back to the generic message and drops the
            // value.
            return t.tem(chave) ? t.t(chave, e.valor) : t.t("codigos.erro.cond.outro");
        }
        // An unknown error code falls back to codigos.erro.ERRO.
        return t.ou("codigos.erro." + e.erro, t.t("codigos.erro.ERRO"));
    }

    static List<String> quebrar(Pincel p, String texto, int largura) {
        // The result has at most two lines.
        if (p.largura(texto) <= largura) return List.of(texto);
        int corte = -1;
        for (int i = texto.indexOf(' '); i >= 0; i = texto.indexOf(' ', i + 1))
            if (p.largura(texto.substring(0, i)) <= largura) corte = i;
        // If there is no space, or no space that fits, the result is a single truncated line.
        if (corte < 0) return List.of(p.caber(texto, largura));
        return List.of(texto.substring(0, corte), p.caber(texto.substring(corte + 1), largura));
    }

    /** Ícone padrão por tipo quando o item não nomeia textura. */
    public static String texturaPadrao(String tipo) {
        switch (tipo == null ? "" : tipo) {
            case "lumens": return "textures/item/champions/icon_lumen.png";
            case "essencias": return "textures/gui/artefatos/moedas/essencias.png";
            case "zeni": return "textures/gui/artefatos/moedas/zeni.png";
            case "tp": return "textures/gui/bosses/icone_tp.png";
            case "cosmetico": return "textures/item/champions/cosmetic_icon.png";
            case "titulo": return "textures/item/champions/gift03.png";
            case "comando": return "textures/item/champions/bau_1.png";
            default: return "textures/item/champions/gift01.png";
        }
    }

    /**
     * Caminho de textura aceito do servidor: só do namespace {@code dragonminez} (ou sem namespace),
     * sem "..", e restrito a nomes de arquivo PNG simples. Qualquer outra coisa vira vazio.
     */
    public static String texturaDmz(String bruto) {
        if (bruto == null || bruto.isEmpty() || bruto.length() > 200 || bruto.contains("..")) return "";
        String s = bruto;
        if (s.startsWith("dragonminez:")) s = s.substring("dragonminez:".length());
        else if (s.indexOf(':') >= 0) return ""; // outro namespace: recusado
        // The pattern allows subfolders but rejects capitals and any name that does not end in
        // .png.
        return s.matches("[a-z0-9_./-]+\\.png") ? s : "";
    }

    /** Pinta a textura do item; o ícone de TP é desenhado em múltiplo de 9 px, centralizado. */
    static void iconePadrao(Pincel p, CodigosVisao.Item item, int x, int y, int lado) {
        String tex = texturaDmz(item.tex);
        if (tex.isEmpty()) tex = texturaPadrao(item.tipo);
        // Only the default TP texture gets this treatment; a custom texture on a TP item is drawn
        // plainly.
        if ("tp".equals(item.tipo) && tex.endsWith("icone_tp.png")) {
            // Example: a 32 px side draws at 27 px offset by 2.5. A side under 9 still draws 9 px,
            // which spills outside the box.
            int inteiro = 9 * Math.max(1, lado / 9); // múltiplo de 9 não meio-pixeliza
            p.imagem(tex, x + (lado - inteiro) / 2f, y + (lado - inteiro) / 2f, inteiro, inteiro, GOLD_HI);
            return;
        }
        p.imagem(tex, x, y, lado, lado, 0xFFFFFFFF);
    }

    // ── tela inteira ──

    public static Layout desenhar(Pincel p, Textos t, CodigosTelaEstado e,
                                  int largura, int altura, double escalaTarget,
                                  double mx, double my, long ms, Icones icones) {
        // desenha em coordenadas lógicas, escaladas pelo fator medido
        float esc = escala(largura, altura, escalaTarget);
        // The logical size is rounded up so the scaled content covers the whole window.
        int lw = (int) Math.ceil(largura / esc);
        int lh = (int) Math.ceil(altura / esc);
        Layout l = layout(lw, lh, e);
        l.escala = esc;
        // The mouse is converted to logical coordinates so hover tests match the layout.
        p.escala(0f, 0f, esc, () -> desenhar(p, t, e, l, lw, lh, mx / esc, my / esc, ms, icones));
        // The rectangles in the returned layout are logical; click tests must divide by l.escala.
        return l;
    }

    public static void desenhar(Pincel p, Textos t, CodigosTelaEstado e,
                                Layout l, int largura, int altura, double mx, double my, long ms, Icones icones) {
        float presenca = e.presenca(ms);
        veu(p, largura, altura, presenca);
        // The veil is drawn even at near-zero presence, but the panel is skipped.
        if (presenca <= 0.004f) return;
        float deslize = (1 - presenca) * 10f; // entra e sai deslizando por baixo
        p.comAlfa(presenca, () -> p.desloca(0, deslize, () ->
                painel(p, t, e, l, mx, my - deslize, ms, icones == null ? ICONES_PADRAO : icones)));
    }

    private static void painel(Pincel p, Textos t, CodigosTelaEstado e, Layout l,
                               double mx, double my, long ms, Icones icones) {
        int x = l.x, y = l.y, w = l.w, h = l.h;
        // The opening ease runs over 420 ms and drives the growing title line.
        float abertura = CodigosTelaEstado.suave((ms - e.abriuEm) / 420f);
        p.plate(x, y, w, h, 7, alfa(PLACA, 0.96f));
        // brilho no topo e marcas douradas nos cantos
        p.gradV(x + 7, y + 1, x + w - 1, y + 60, alfa(GOLD, 0.045f), alfa(GOLD, 0f));
        p.fill(x + 7, y, x + w, y + 1, alfa(GOLD, 0.24f));
        p.fill(x + 7, y, x + 7 + 34, y + 1, alfa(GOLD, 0.85f));   // faixa do topo
        p.fill(x, y + 7, x + 1, y + 7 + 34, alfa(GOLD, 0.65f));   // faixa da esquerda
        p.fill(x + w - 7 - 34, y + h - 1, x + w - 7, y + h, alfa(GOLD, 0.5f)); // quina inferior

        p.texto(MARCA, x + PAD, y + 9, MUTED, false, 0);
        p.texto(t.t("codigos.tela.titulo"), x + PAD, y + 20, TEXT, true, 0);
        // filete do título: cresce até 76px na abertura
        p.fill(x + PAD, y + 33, x + w - PAD, y + 34, 0x304A6879);
        int cresce = Math.round(76 * abertura);
        p.fill(x + PAD, y + 33, x + PAD + cresce, y + 34, GOLD);
        // x
        R fx = l.fechar;
        boolean hoverF = fx.tem(mx, my);
        int cx0 = fx.x + 3, cy0 = fx.y + 3;
        int cor = hoverF ? TEXT : MUTED;
        for (int i = 0; i < 7; i++) {
            p.fill(cx0 + i, cy0 + i, cx0 + i + 1, cy0 + i + 1, cor);
            p.fill(cx0 + 6 - i, cy0 + i, cx0 + 7 - i, cy0 + i + 1, cor);
        }
        // na revelação o foco FECHAR pertence ao botão de fechar, não ao x
        if (e.focoVisivel && e.foco == CodigosTelaEstado.Foco.FECHAR
                && !(e.aba == CodigosTelaEstado.Aba.RESGATAR && e.fase == CodigosTelaEstado.Fase.SUCESSO))
            p.anel(fx.x - 1, fx.y - 1, fx.w + 2, fx.h + 2, 3, GOLD_HI);

        boolean hR = l.abaResgatar.tem(mx, my), hH = l.abaHistorico.tem(mx, my);
        aba(p, l.abaResgatar, t.t("codigos.aba.resgatar"), e.aba == CodigosTelaEstado.Aba.RESGATAR, hR,
                e.focoVisivel && e.foco == CodigosTelaEstado.Foco.ABA_RESGATAR, 0);
        aba(p, l.abaHistorico, t.t("codigos.aba.historico"), e.aba == CodigosTelaEstado.Aba.HISTORICO, hH,
                e.focoVisivel && e.foco == CodigosTelaEstado.Foco.ABA_HISTORICO, e.pendentes);

        // a troca de aba faz fade de 160ms (imediato com movimento reduzido)
        p.comAlfa(e.reduzido ? 1f : CodigosTelaEstado.suave((ms - e.abaDesde) / 160f), () -> {
            if (e.aba == CodigosTelaEstado.Aba.HISTORICO) historico(p, t, e, l, mx, my, ms, icones);
            else if (e.fase == CodigosTelaEstado.Fase.SUCESSO && e.resgate != null)
                revelacao(p, t, e, l, mx, my, ms, icones);
            else resgatar(p, t, e, l, mx, my, ms);
        });

        // rodapé: atalhos do modo atual
        String linha = t.t(e.aba == CodigosTelaEstado.Aba.HISTORICO ? "codigos.rodape.historico"
                : e.fase == CodigosTelaEstado.Fase.SUCESSO ? "codigos.rodape.revela" : "codigos.rodape");
        p.fill(x + PAD, y + h - 20, x + w - PAD, y + h - 19, 0x253D5263);
        p.texto(p.caber(linha, w - 2 * PAD), x + w / 2f, y + h - 14, DIM, false, 1);
    }

    /** Aba com realce de ativa/hover/foco e, opcionalmente, o selo de pendentes. */
    private static void aba(Pincel p, R b, String rotulo, boolean ativa, boolean hover,
                            boolean foco, int pendentes) {
        p.plate(b.x, b.y, b.w, b.h, 3, ativa ? 0xED302D25 : hover ? 0xF02B4253 : 0xD5192937);
        if (ativa) p.fill(b.x, b.y + b.h - 1, b.x + b.w - 3, b.y + b.h, GOLD);
        // o selo de pendentes ocupa 13px à direita do rótulo
        int badge = pendentes > 0 ? 13 : 0;
        // The label is centred in the width left of the badge.
        p.texto(p.caber(rotulo, b.w - PAD + 4 - badge), b.x + (b.w - badge) / 2f, b.y + 4,
                ativa ? GOLD_HI : hover ? TEXT : MUTED, false, 1);
        if (pendentes > 0) {
            // Counts above 9 are shown as "9+" to fit the 12 px badge.
            String badgeTxt = pendentes > 9 ? "9+" : Integer.toString(pendentes);
            int bx = b.x + b.w - 15;
            p.plate(bx, b.y + 3, 12, 10, 2, AMBAR);
            p.texto(badgeTxt, bx + 6, b.y + 4, PLACA, false, 1);
        }
        if (foco) p.anel(b.x - 2, b.y - 2, b.w + 4, b.h + 4, 4, GOLD_HI);
    }

    // ── fase RESGATAR ──

    private static void resgatar(Pincel p, Textos t, CodigosTelaEstado e, Layout l,
                                 double mx, double my, long ms) {
        R c = l.campo;
        long vida = ms - e.faseDesde;
        boolean erro = e.fase == CodigosTelaEstado.Fase.ERRO;
        boolean conferindo = e.fase == CodigosTelaEstado.Fase.CONFERINDO;
        boolean espera = erro && "ESPERE".equals(e.erro);

        // tremor amortecido de 360ms no erro
        float sx = 0f;
        if (erro && !e.reduzido && vida < 360) {
            float f = vida / 1000f;
            // The shake decays exponentially: at 360 ms its amplitude is about 0.2 px, so cutting
            // it there shows no jump.
            sx = (float) (Math.sin(f * 46) * 5.5 * Math.exp(-f * 9));
        }
        int cor = !e.ativo ? alfa(DIM, 0.5f)
                : erro ? mix(VERMELHO, alfa(SALMAO, 0.75f), vida / 900f)
                : conferindo ? alfa(CYAN, 0.85f)
                : e.foco == CodigosTelaEstado.Foco.CAMPO ? alfa(GOLD, 0.85f) : alfa(DIM, 0.8f);

        p.desloca(sx, 0, () -> {
            p.plate(c.x, c.y, c.w, c.h, 5, alfa(FUNDO_CAMPO, 0.82f));
            p.gradV(c.x + 5, c.y + 1, c.x + c.w - 1, c.y + 12, 0x30000000, 0);
            p.anel(c.x, c.y, c.w, c.h, 5, cor);
            if (e.focoVisivel && e.foco == CodigosTelaEstado.Foco.CAMPO) // anel de foco
                p.anel(c.x - 2, c.y - 2, c.w + 4, c.h + 4, 6, alfa(GOLD_HI, 0.9f));

            String txt = CodigoTexto.exibirCampo(e.texto());
            if (txt.isEmpty()) { // placeholder centrado, com cursor à esquerda
                String vazio = t.t(e.ativo ? "codigos.campo.vazio" : "codigos.erro.INDISPONIVEL");
                p.texto(p.caber(vazio, c.w - 20), c.x + c.w / 2f, c.y + (c.h - 8) / 2f, DIM, false, 1);
                if (e.podeDigitar() && e.foco == CodigosTelaEstado.Foco.CAMPO && piscou(e, ms)) {
                    int tx = c.x + c.w / 2 - p.largura(p.caber(vazio, c.w - 20)) / 2 - 4;
                    p.fill(tx, c.y + (c.h - 12) / 2, tx + 1, c.y + (c.h + 12) / 2, GOLD_HI);
                }
            } else {
                // código em escala 2 quando cabe; senão, escala 1
                int esc = p.largura(txt) * 2 <= c.w - 28 ? 2 : 1;
                // sempre centrado no campo
                int txw = p.largura(txt) * esc;
                float xt = c.x + c.w / 2f - txw / 2f;
                float yt = c.y + (c.h - 8 * esc) / 2f;
                if (e.tudoSelecionado) // realce da seleção total
                    p.fill(Math.round(xt) - 3, Math.round(yt) - 3,
                            Math.round(xt) + txw + 2, Math.round(yt) + 8 * esc + 2,
                            alfa(CYAN, 0.28f));
                p.textoEscala(txt, xt, yt, esc, conferindo ? MUTED : TEXT, true, 0);
                if (e.podeDigitar() && e.foco == CodigosTelaEstado.Foco.CAMPO
                        && !e.tudoSelecionado && piscou(e, ms)) {
                    // cursor logo após o fim do texto
                    int bx = Math.round(xt) + txw + esc;
                    p.fill(bx, Math.round(yt) - 2, bx + esc, Math.round(yt) + 8 * esc + 1, GOLD_HI);
                }
            }
            if (conferindo && !e.reduzido) {
                // One pass every 1100 ms. The band travels from 70 px left of the field to 70 px
                // past its right edge.
                float f = (vida % 1100) / 1100f;
                int bx = c.x - 70 + Math.round((c.w + 140) * f);
                // banda de luz varrendo o campo, recortada às bordas dele
                p.recorte(c.x + 1, c.y + 1, c.w - 2, c.h - 2, () ->
                        p.halo(bx + 35, c.y + c.h / 2f, 64, c.h * 1.1f, CYAN, 0.34f));
            }
        });

        // linha sob o campo: conferindo, erro ou dica, sempre centrada
        int ma = c.y + c.h + 7;
        int cx = l.x + l.w / 2, conteudo = l.w - 2 * PAD;
        if (conferindo) {
            String key = t.t("codigos.conferindo");
            // Zero to three dots light up, advancing every 280 ms.
            int fase = (int) ((vida / 280) % 4);
            int tw = p.largura(key);
            p.texto(key, cx - tw / 2f - 6, ma, CYAN, false, 0);
            for (int i = 0; i < 3; i++) // reticências animadas
                p.fill(cx + tw / 2 - 2 + i * 4, ma + 6, cx + tw / 2 - 1 + i * 4, ma + 7,
                        i < fase ? CYAN : alfa(CYAN, 0.25f));
        } else if (erro) {
            float wb = e.reduzido ? 1f : CodigosTelaEstado.suave(vida / 160f);
            String msg = erro(t, e, ms);
            List<String> linhas = quebrar(p, msg, conteudo - 16);
            p.comAlfa(wb, () -> p.desloca(0, (1 - wb) * 3, () -> {
                int mw = 0; for (String s : linhas) mw = Math.max(mw, p.largura(s));
                alerta(p, cx - mw / 2 - 13, ma - 1, VERMELHO);
                for (int i = 0; i < linhas.size(); i++)
                    p.texto(linhas.get(i), cx + 2, ma + i * 10, SALMAO, false, 1);
            }));
        } else {
            p.texto(p.caber(t.t("codigos.campo.dica"), conteudo), cx, ma, MUTED, false, 1);
        }

        // botão
        R bt = l.botao;
        boolean pronto = e.podeEnviar(ms);
        boolean hoverB = bt.tem(mx, my);
        String rotulo = conferindo ? t.t("codigos.botao.conferindo")
                : espera ? duracao(e.esperaRestanteMs(ms)) : t.t("codigos.botao.resgatar");
        botao(p, bt, rotulo, true, pronto, pronto && hoverB,
                e.focoVisivel && e.foco == CodigosTelaEstado.Foco.BOTAO);
        // The guard avoids dividing by zero. The bar shrinks from full width to nothing as the
        // wait runs out.
        if (espera && e.esperaAte > e.faseDesde) {
            float prog = (float) e.esperaRestanteMs(ms) / (e.esperaAte - e.faseDesde);
            p.fill(bt.x, bt.y + bt.h + 3, bt.x + bt.w, bt.y + bt.h + 4, TRILHO);
            p.fill(bt.x, bt.y + bt.h + 3, bt.x + Math.round(bt.w * prog), bt.y + bt.h + 4, SALMAO);
        }

        // aviso de que o código não passa pelo chat, com cadeado
        int ay = l.base - 12;
        String aviso = p.caber(t.t("codigos.aviso.chat"), conteudo - 12);
        p.cadeado(cx - p.largura(aviso) / 2 - 9, ay + 1, DIM);
        p.texto(aviso, cx + 3, ay, DIM, false, 1);
    }

    private static boolean piscou(CodigosTelaEstado e, long ms) {
        // The cursor stays solid for 500 ms after a keystroke, then blinks on a 530 ms
        // half-period.
        return ms - e.ultimaTecla < 500 || (ms / 530) % 2 == 0;
    }

    // ── fase SUCESSO: revelação das recompensas ──

    private static void revelacao(Pincel p, Textos t, CodigosTelaEstado e, Layout l,
                                  double mx, double my, long ms, Icones icones) {
        long vida = e.tempoRevela(ms);
        int cx = l.x + l.w / 2, conteudo = l.w - 2 * PAD;
        int ty = l.topo + 2;
        CodigosVisao.Linha r = e.resgate;
        // 1 — explosão de luz inicial e clarão curto no painel
        if (vida < 560) {
            float f = vida / 560f;
            p.halo(cx, ty + 10, l.w * 0.42f * (0.5f + f), 70 * (0.5f + f),
                    GOLD_HI, 0.8f * (1 - f) * (1 - f));
            if (vida < 170) {
                p.luz(l.x + 1, l.y + 35, l.x + l.w - 1, l.y + l.h - 1,
                        alfa(0xFFFFFF, 0.07f * (1 - vida / 170f)));
            }
        }
        // halo do selo: respira, exceto com movimento reduzido
        p.halo(cx, ty + 9, 150, 30, GOLD, 0.26f + (e.reduzido ? 0 : 0.05f * (float) Math.sin(ms / 620.0)));

        // — selo: título com check em losango, entrando com encaixe
        String selo = t.t(e.premioDireto ? "codigos.sucesso.premio" : "codigos.sucesso.titulo");
        // maior escala de título que cabe
        float e2 = p.larguraTitulo(selo, 2f) <= conteudo - 30 ? 2f
                : p.larguraTitulo(selo, 1.5f) <= conteudo - 30 ? 1.5f : 1f;
        int tw = p.larguraTitulo(selo, e2);
        float progresso = (vida - 60) / 260f;
        float ease = CodigosTelaEstado.suave(progresso);
        float uma = CodigosTelaEstado.encaixe(progresso);
        // The seal grows from 82% to full size following the snap curve.
        float wFx = 0.82f + 0.18f * uma;
        if (progresso > 0) p.escala(cx, ty + 8, wFx, () -> {
            p.titulo(selo, cx - tw / 2f + 8, ty + (16 - 8 * e2) / 2f, e2, GOLD_HI, ease, 0xEBC568);
            int tx0 = Math.round(cx - tw / 2f), lx = tx0 - 12, ly = ty + 1;
            p.comAlfa(ease, () -> {
                p.losango(lx - 1, ly - 1, 15, GOLD);
                p.tique(lx + 3, ly + 4, PLACA);
            });
        });

        // — metadados: campanha · máscara do código
        float meta = CodigosTelaEstado.suave((vida - 200) / 220f);
        String campo = r.campanha.isEmpty() ? "" : r.campanha;
        String mascara = r.mascara.isEmpty() ? "" : r.mascara;
        if (meta > 0 && (!campo.isEmpty() || !mascara.isEmpty())) p.comAlfa(meta, () -> {
            // trunca a campanha antes de montar a linha
            String cp = p.caber(campo, conteudo - 70);
            String sep = !campo.isEmpty() && !mascara.isEmpty() ? "  ·  " : "";
            int mw = p.largura(cp) + p.largura(sep) + p.largura(mascara);
            int mx0 = cx - mw / 2;
            p.texto(cp, mx0, ty + 22, TEXT, false, 0);
            p.texto(sep + mascara, mx0 + p.largura(cp), ty + 22, MUTED, false, 0);
        });

        // — cartões: um por item, em sequência, com varredura de luz —
        String lang = t.idioma();
        for (int i = 0; i < l.cartoes.size(); i++) {
            long dt = vida - (420 + i * 110L);
            if (dt < 0) continue;
            float fase = CodigosTelaEstado.suave(dt / 260f);
            R cd = l.cartoes.get(i);
            // The index is valid only while the layout comes from this same resgate. The cards
            // list never has more entries than itens, because the layout is sized from
            // itens.size().
            CodigosVisao.Item it = r.itens.get(i);
            float sobe = CodigosTelaEstado.suave((dt - 60) / 700f);
            float decai = 1f - CodigosTelaEstado.suave(dt / 700f);
            // o último cartão vira "+N" quando há ocultos
            int sobra = l.cartoesOcultos;
            boolean maisN = sobra > 0 && i == l.cartoes.size() - 1;
            p.comAlfa(fase, () -> p.desloca(0, (1 - fase) * 8, () -> {
                // The last visible card becomes the marker, so it counts the hidden items plus the
                // item it replaces. Example: 7 items with 5 slots gives "+3".
                if (maisN) maisCartao(p, t, cd, sobra + 1);
                else if (l.compacto) cartaoCompacto(p, t, cd, it, sobe, lang, icones);
                else cartao(p, t, cd, it, sobe, lang, icones,
                        e.reduzido ? 0f : decai + 0.05f * (float) Math.sin((ms + cd.x() * 37L) / 540.0));
                // varredura de luz pelo cartão, recortada a ele
                if (dt < 420 && !e.reduzido) {
                    float f = dt / 420f;
                    int bx = cd.x - 26 + Math.round((cd.w + 52) * f);
                    p.recorte(cd.x, cd.y, cd.w, cd.h, () ->
                            p.halo(bx, cd.y + cd.h / 2f, 26, cd.h, 0xFFFFFF, 0.42f * (1 - f)));
                }
            }));
        }

        // — faíscas que saem do selo e caem
        if (!e.reduzido && vida < 1150) faiscas(p, cx, ty + 9, vida);

        // — ações só depois do último cartão
        float dta = CodigosTelaEstado.suave((vida - (420 + l.cartoes.size() * 110L)) / 300f);
        if (dta <= 0) return;
        p.comAlfa(dta, () -> {
            if (l.faixaY >= 0) faixaPendentes(p, t, e, l, Math.max(r.pendentes(), e.pendentes), mx, my, ms);
            R b1 = l.botao, b2 = l.botao2;
            botao(p, b1, t.t("codigos.botao.outro"), true, true, b1.tem(mx, my),
                    e.focoVisivel && e.foco == CodigosTelaEstado.Foco.BOTAO);
            botao(p, b2, t.t("codigos.botao.fechar"), false, true, b2.tem(mx, my),
                    e.focoVisivel && e.foco == CodigosTelaEstado.Foco.FECHAR);
        });
    }

    /**
     * Faixa de recompensas pendentes com o botão de receber. No histórico ganha placa própria; na
     * revelação fica solta abaixo dos cartões.
     */
    private static void faixaPendentes(Pincel p, Textos t, CodigosTelaEstado e, Layout l, int n,
                                       double mx, double my, long ms) {
        int fy = l.faixaY, fx = l.x + PAD, fw = l.w - 2 * PAD;
        if (e.aba == CodigosTelaEstado.Aba.HISTORICO) {
            p.plate(fx, fy, fw, 20, 3, alfa(AMBAR, 0.12f));
            p.fill(fx, fy + 3, fx + 2, fy + 20, AMBAR);
            fy += 5;
        }
        relogio(p, fx + 7, fy + 1, AMBAR);
        p.texto(p.caber(t.t("codigos.pendente", n), fw - 96), fx + 18, fy + 1, AMBAR, false, 0);
        // The receive button stays disabled for 2600 ms after a request.
        boolean pronto = ms - e.pediuReceberEm > 2600;
        R rb = l.receber;
        botao(p, rb, t.t("codigos.botao.receber"), false, pronto, pronto && rb.tem(mx, my),
                e.focoVisivel && e.foco == CodigosTelaEstado.Foco.RECEBER);
    }

    /** Cartão de item: placa, ícone emoldurado, quantidade e nome; pendente em âmbar com relógio. */
    private static void cartao(Pincel p, Textos t, R c, CodigosVisao.Item it, float fase,
                               String lang, Icones icones, float halo) {
        int cor = it.ok ? GOLD : AMBAR;
        // The icon frame is the card height minus 34, and the icon is 8 px smaller. A 74 px card
        // gives 40 and 32; a 64 px card gives 30 and 22.
        int tam = c.h - 34, icon = tam - 8, ix = c.x + (c.w - tam) / 2, cx = c.x + c.w / 2;
        // corpo + brilho + filetes na cor do estado; o halo pulsa com a entrada
        p.plate(c.x, c.y, c.w, c.h, 4, 0xD3202018);
        p.gradV(c.x + 4, c.y + 1, c.x + c.w - 1, c.y + c.h / 2, alfa(cor, 0.1f), alfa(cor, 0f));
        p.fill(c.x + 4, c.y, c.x + c.w, c.y + 1, alfa(cor, 0.7f));
        p.fill(c.x, c.y + c.h - 1, c.x + c.w - 4, c.y + c.h, alfa(cor, 0.18f));
        p.halo(cx, c.y + 6 + tam / 2f, tam * 0.95f, tam * 0.95f, cor, 0.16f + 0.5f * halo);

        p.plate(ix, c.y + 6, tam, tam, 3, 0xC00B141D);
        p.comAlfa(it.ok ? 1f : 0.55f, () -> icones.pintar(p, it, ix + 4, c.y + 10, icon));

        String nome = nome(t, it);
        // quantidade só quando diz algo: moeda sempre, item só se não for exatamente um
        boolean soma = moeda(it) || !"1".equals(it.qtd);
        if (soma) {
            p.texto(p.caber((moeda(it) ? "+" : "×") + contando(it.qtd, fase, lang), c.w - 6),
                    cx, c.y + c.h - 23, GOLD_HI, true, 1);
            p.texto(p.caber(nome, c.w - 6), cx, c.y + c.h - 12, it.ok ? MUTED : AMBAR, false, 1);
        } else {
            // nome em cima e tipo embaixo; se o nome quebra ou é o próprio tipo, só o nome
            String tipoNome = tipo(t, it.tipo);
            List<String> linhas = quebrar(p, nome, c.w - 6);
            if (linhas.size() <= 1 && !nome.equals(tipoNome)) {
                p.texto(nome, cx, c.y + c.h - 23, TEXT, true, 1);
                p.texto(p.caber(tipoNome, c.w - 6), cx, c.y + c.h - 12, it.ok ? MUTED : AMBAR, false, 1);
            } else {
                int yn = linhas.size() > 1 ? c.y + c.h - 23 : c.y + c.h - 18;
                for (int li = 0; li < linhas.size(); li++)
                    p.texto(linhas.get(li), cx, yn + li * 11, it.ok ? TEXT : AMBAR, true, 1);
            }
        }

        if (!it.ok) { // ainda não entregue
            p.plate(c.x + c.w - 14, c.y + 4, 11, 11, 2, PLACA);
            relogio(p, c.x + c.w - 12, c.y + 6, AMBAR);
        }
    }

    /** Cartão de uma linha para quando os cartões normais não cabem: ícone, quantidade e nome. */
    private static void cartaoCompacto(Pincel p, Textos t, R c, CodigosVisao.Item it, float fase,
                                       String lang, Icones icones) {
        p.plate(c.x, c.y, c.w, c.h, 3, 0xD3202018);                                       // fundo só, sem halo/borda
        p.fill(c.x, c.y + 3, c.x + 2, c.y + c.h, alfa(it.ok ? GOLD : AMBAR, 0.7f));       // faixa fina
        p.comAlfa(it.ok ? 1f : 0.55f, () -> icones.pintar(p, it, c.x + 5, c.y + 3, 16));
        boolean moss = !moeda(it) && "1".equals(it.qtd); // item único: sem quantidade
        String prefixo = moss ? "" : (moeda(it) ? "+" : "×") + contando(it.qtd, fase, lang) + " ";
        // 10 px is kept free for the pending clock.
        int nx = c.x + 25, nw = c.w - 29 - (it.ok ? 0 : 10);
        p.texto(prefixo, nx, c.y + 7, GOLD_HI, true, 0);
        p.texto(p.caber(nome(t, it), nw - p.largura(prefixo)), nx + p.largura(prefixo), c.y + 7,
                it.ok ? TEXT : AMBAR, false, 0);
        if (!it.ok) relogio(p, c.x + c.w - 10, c.y + 8, AMBAR);                            // não agora
    }

    /** Marca "+N" dos itens que não couberam. */
    private static void maisCartao(Pincel p, Textos t, R c, int n) {
        p.plate(c.x, c.y, c.w, c.h, 3, 0xA0202018);
        p.texto("+" + n, c.x + c.w / 2f, c.y + (c.h - 8) / 2f, MUTED, false, 1);
    }

    /** Faíscas determinísticas que saem do selo para os lados e caem com gravidade. */
    private static void faiscas(Pincel p, float ox, float oy, long vida) {
        // Each spark comes from an integer hash of its index, so the pattern is the same every
        // frame and needs no stored state.
        float dt = vida / 1000f;
        for (int i = 0; i < 26; i++) {
            int h = i * 0x9E3779B1 + 0x7F4A7C15;
            h = (h ^ (h >>> 15)) * 0x2C1B3C6D; h ^= h >>> 12;
            float fa = (h & 0xFFFF) / 65535f;
            float fb = ((h >>> 16) & 0xFF) / 255f;
            float fc = ((h >>> 24) & 0xFF) / 255f;
            // Each spark lives 0.5 to 1.05 s and is skipped once that has passed.
            float vida1 = 0.5f + 0.55f * fb;
            if (dt > vida1) continue;
            double ang = Math.PI * (1.05 + 0.9 * fa) + (i % 2 == 0 ? 0 : 0); // sobe, abre pros lados
            float vel = 60f + 95f * fc;
            // Sparks alternate sides and start 30 px out from the seal's centre.
            float lado = (i % 2 == 0) ? 1f : -1f;          // um pra direita, outro pra esquerda
            float px = ox + lado * (float) Math.abs(Math.cos(ang)) * vel * dt * 1.25f + lado * 30f;
            // The angle lies between 1.05π and 1.95π, so sin is negative and sparks first rise.
            // The 70·dt² term then pulls them down.
            float py = oy + (float) Math.sin(ang) * vel * dt * 0.55f + 70f * dt * dt; // sobe, cai
            float a = 1f - dt / vida1;
            int tam = fb > 0.6f ? 2 : 1;
            // branco, dourado claro e dourado
            int corP = i % 3 == 0 ? 0xFFFFFFFF : (i % 3 == 1 ? GOLD_HI : GOLD);
            p.fill(Math.round(px), Math.round(py), Math.round(px) + tam, Math.round(py) + tam, alfa(corP, a));
        }
    }

    // ── fase HISTORICO ──

    private static void historico(Pincel p, Textos t, CodigosTelaEstado e, Layout l,
                                  double mx, double my, long ms, Icones icones) {
        if (l.faixaY >= 0) faixaPendentes(p, t, e, l, e.pendentes, mx, my, ms);

        R li = l.lista;
        int cx = l.x + l.w / 2;
        if (!e.historicoCarregado) { // carregando, com reticências animadas
            String msgL = t.t("codigos.hist.carregando");
            int fase = (int) ((ms / 280) % 4);
            p.texto(msgL + ".".repeat(fase), cx - p.largura(msgL) / 2f, li.y + li.h / 2f - 4, MUTED, false, 0);
            return;
        }
        if (e.historico.isEmpty()) {
            p.texto(p.caber(t.t("codigos.hist.vazio"), li.w), cx, li.y + li.h / 2f - 10, MUTED, false, 1);
            p.texto(p.caber(t.t("codigos.hist.vazio.dica"), li.w), cx, li.y + li.h / 2f + 2, DIM, false, 1);
            return;
        }

        String lang = t.idioma();
        int rolar = Math.round(e.rolagem);
        // The 6 px reserve keeps rows clear of the scrollbar only when scrolling is possible.
        int wLista = li.w - (l.rolagemMax > 0 ? 6 : 0); // reserva espaço para a barra de rolagem
        p.recorte(li.x, li.y, li.w, li.h, () -> {
            for (int i = 0; i < e.historico.size(); i++) {
                int ly = li.y + i * LINHA_H - rolar;
                // Only rows that touch the visible area are drawn.
                if (ly + LINHA_H < li.y || ly > li.y + li.h) continue; // fora da área visível
                CodigosVisao.Linha ln = e.historico.get(i);
                final int ii = i;
                // entrada escalonada a partir do recebimento do histórico
                p.comAlfa(e.reduzido ? 1f : CodigosTelaEstado.suave((ms - e.recebeuEm - i * (long) LINHA_H) / 200f),
                        () -> linha(p, t, ln, li.x, ly, wLista, ii, lang, icones));
            }
        });
        // esmaece o fim da lista enquanto houver mais abaixo
        if (e.rolagem < l.rolagemMax - 0.5f) p.gradV(li.x, li.y + li.h - 12, li.x + li.w - 3, li.y + li.h,
                alfa(PLACA, 0f), alfa(PLACA, 0.96f));
        if (l.rolagemMax > 0) { // barra de rolagem
            int total = e.historico.size() * LINHA_H, vis = li.h;
            // The thumb is proportional to the visible share, with a 12 px minimum. Example: 148
            // px visible out of 280 px gives 78 px.
            int hb = Math.max(12, vis * vis / total);
            int tb = li.y + Math.round((vis - hb) * (e.rolagem / l.rolagemMax));
            p.fill(li.x + li.w - 2, li.y, li.x + li.w, li.y + li.h, TRILHO);
            p.fill(li.x + li.w - 2, tb, li.x + li.w, tb + hb, GOLD);
        }
    }

    private static void linha(Pincel p, Textos t, CodigosVisao.Linha r, int x, int y, int w, int i, String lang, Icones icones) {
        boolean pend = r.pendentes() > 0;
        // Each row plate is 25 px tall, leaving a 3 px gap inside the 28 px row pitch.
        p.plate(x, y, w, LINHA_H - 3, 3, i % 2 == 0 ? 0xE61A2733 : 0xB01A2733); // zebra
        if (pend) p.fill(x, y + 3, x + 2, y + LINHA_H - 3, AMBAR);

        String quando = data(r.quando, lang);
        // título: a campanha, ou a origem quando não há campanha
        String cidade = r.campanha.isEmpty()
                ? t.t("premio".equals(r.origem) ? "codigos.hist.premio" : "codigos.hist.codigo")
                : r.campanha;
        p.texto(quando, x + w - 6, y + 4, MUTED, false, 2);
        p.texto(p.caber(cidade, w - 18 - p.largura(quando)), x + 7, y + 4, TEXT, false, 0);

        String glija = "premio".equals(r.origem) ? t.t("codigos.hist.premio") : r.mascara;
        p.texto(glija, x + w - 6, y + 14, DIM, false, 2);

        // itens em linha, com ícone; o que não cabe vira "+N"
        int px = x + 7, respiro = x + w - 12 - p.largura(glija);
        for (int k = 0; k < r.itens.size(); k++) {
            CodigosVisao.Item it = r.itens.get(k);
            String rotulo = (!moeda(it) && "1".equals(it.qtd) ? "" : numero(it.qtd, lang) + " ") + nome(t, it);
            int restam = r.itens.size() - k - 1;
            // Room is reserved for the "+N" marker of the items still to come.
            int basta = respiro - px - 12 - (restam > 0 ? p.largura("+" + restam) + 6 : 0);
            // Below 26 px the rest collapse into "+N", counting this item too.
            if (basta < 26) { p.texto("+" + (restam + 1), px, y + 14, DIM, false, 0); break; }
            String rv = p.caber(rotulo, basta);
            int ix = px;
            p.comAlfa(it.ok ? 1f : 0.55f, () -> icones.pintar(p, it, ix, y + 13, 10));
            p.texto(rv, px + 12, y + 14, it.ok ? MUTED : AMBAR, false, 0);
            px += 12 + p.largura(rv) + 7;
        }

        if (pend) relogio(p, x + w - 14 - p.largura(quando) - 4, y + 4, AMBAR);
    }

}
