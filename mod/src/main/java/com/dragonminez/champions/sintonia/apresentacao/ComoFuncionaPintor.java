/*
 * Draws a modal "how it works" card over a darkened screen for one lesson, or for the Prova when
 * the ficha's selo is negative, and returns the clickable areas it drew. The public desenhar
 * computes a fade factor and the card's position, then cartao paints the card from top to bottom:
 * the header, a clipped demo scene, the objective, "how" and failure texts, the duration and prize
 * line, the retry rules and the footer buttons. Each button appends a Zona carrying VOLTAR,
 * COMECAR or ENSAIAR, which callers test with Zona.em. An optional Palco draws the demo bodies and
 * wraps whatever is painted over them. The class keeps no state between calls, so everything comes
 * from the arguments on each frame.
 */
package com.dragonminez.champions.sintonia.apresentacao;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.List;

/** Painel central "Como funciona" em 2D. */
public final class ComoFuncionaPintor {
    private ComoFuncionaPintor() {}

    public static final int W_MAX = 452;
    public static final int H = 264;
    public static final long ENTRA_MS = 220L;
    public static final int TECLA_MAX = 92;

    public static final String VOLTAR = "como:voltar";
    public static final String COMECAR = "como:comecar";
    public static final String ENSAIAR = "como:ensaiar";

    /** Nomes das teclas ligadas a cada papel. */
    public interface Teclas {
        /** Nome da tecla a mostrar no cartão, ou nulo sem mapeamento. */
        String nome(String papel);
    }

    /** Desenha os corpos animados da cena de demonstração e controla o que vai por cima deles. */
    public interface Palco {
        /** Chamado dentro do recorte da demonstração, depois do fundo da cena. */
        void corpos(DemoRoteiro.Cena cena, DemoPintor.Palco c, float fase, long agora);

        /** Envolve o que é desenhado por cima dos corpos; por padrão só executa. */
        default void sobre(Runnable cortina) {
            cortina.run();
        }
    }

    /** Estado do jogador em relação à lição. */
    public record Situacao(boolean podeComecar, boolean primeiraVez, boolean emSessao,
                           int tentativas, int falhas, String travada) {}

    /**
     * Clickable rectangle paired with the action string returned by desenhar.
     */
    public record Zona(int x, int y, int w, int h, String acao) {
        public boolean em(double mx, double my) {
            // Uses half-open bounds, so with x = 10 and w = 16, mx = 10 hits and mx = 26 misses.
            // Adjacent zones therefore never both match the same point.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** Escurece o fundo e desenha o cartão. Devolve as zonas clicáveis. */
    public static List<Zona> desenhar(Pincel p, ComoFunciona.Ficha ficha, ComoFunciona.Comum comum,
                                      Situacao situacao, TextosSintonia textos, Teclas teclas,
                                      int lw, int lh, int mx, int my, long inicioMs, long agora, boolean estatico) {
        // Overload with no Palco, so the demo is drawn only through DemoPintor.
        return desenhar(p, ficha, comum, situacao, textos, teclas, null, lw, lh, mx, my, inicioMs, agora, estatico);
    }

    public static List<Zona> desenhar(Pincel p, ComoFunciona.Ficha ficha, ComoFunciona.Comum comum,
                                      Situacao situacao, TextosSintonia textos, Teclas teclas, Palco palco,
                                      int lw, int lh, int mx, int my, long inicioMs, long agora, boolean estatico) {
        // Filled inside the deferred drawing lambda, so the list is complete only once the comAlfa
        // call below has returned.
        List<Zona> zonas = new ArrayList<>();
        // Elapsed time is divided by ENTRA_MS before going to SintoniaCores.sai, so 110 ms after
        // inicioMs the input is 0.5 and from 220 ms on it is at least 1. A static card skips this
        // and uses 1 at once.
        float e = estatico ? 1f : SintoniaCores.sai((agora - inicioMs) / (float) ENTRA_MS);

        // The dimming alpha scales with e, so the backdrop fades in together with the card.
        p.fill(0, 46, lw, lh - 40 + 2, SintoniaCores.alfa(0xFF05080C, 0.80f * e));

        // With lw = 400 the width is min(452, 356) = 356 and cardX = 22, so narrow screens keep an
        // 18-pixel margin on each side.
        int cardW = Math.min(452, lw - 36 - 8);
        int cardX = (lw - cardW) / 2;
        int tituloH = 52;
        int avail = lh - 40 - tituloH;
        // Centers the fixed-height card in the space below the 52-pixel title strip. For example,
        // lh = 400 gives avail = 308, slack = 22 and cardY = 74. On short screens the slack never
        // falls below 2.
        int slack = Math.max(2, (avail - H) / 2);
        int cardY = tituloH + slack;

        // A negative selo marks the Prova, which gets a fixed gold accent in place of a seal
        // color.
        int cor = ficha.selo() < 0 ? 0xFFEBC568 : SintoniaCores.selo(ficha.selo());
        // The card slides up while fading in: e = 0 gives an 8-pixel offset and e = 1 gives none.
        float toy = (1.0f - e) * 8f;

        p.comAlfa(e, () -> p.desloca(0, toy, () -> cartao(
                p, ficha, comum, situacao, textos, teclas, palco, cardX, cardY, cardW, cor, mx, my, agora, estatico, zonas)));
        return zonas;
    }

    private static void cartao(Pincel p, ComoFunciona.Ficha F, ComoFunciona.Comum C, Situacao S,
                               TextosSintonia T, Teclas K, Palco palco,
                               int X, int Y, int W, int cor, int mx, int my, long agora,
                               boolean estatico, List<Zona> zonas) {
        // Outer dark plate one pixel larger on each side, then the card body, then accent strokes
        // tinted with cor.
        p.plate(X - 1, Y - 1, W + 2, H + 2, 7, SintoniaCores.alfa(0xFF06090D, 0.85f));
        p.plate(X, Y, W, H, 6, 0xF20E1824);
        p.gradV(X + 1, Y + 6, X + W - 1, Y + 64, SintoniaCores.alfa(cor, 0.10f), SintoniaCores.alfa(cor, 0.0f));
        p.fill(X + 6, Y, X + 40, Y + 1, SintoniaCores.alfa(cor, 0.95f));
        p.gradH(X + 40, Y, X + W / 2 + 40, Y + 1, SintoniaCores.alfa(cor, 0.90f), SintoniaCores.alfa(cor, 0.0f));
        p.fill(X, Y + 7, X + 1, Y + 40, SintoniaCores.alfa(cor, 0.80f));
        p.gradH(X + W / 2, Y + H - 1, X + W - 7, Y + H, SintoniaCores.alfa(cor, 0.0f), SintoniaCores.alfa(cor, 0.45f));

        // Ícone do selo (ou da Prova) à esquerda do título grande.
        int ix = X + 24, iy = Y + 24;
        // Same selo test as the accent color. A lesson shows its seal icon, while the Prova shows
        // a vase with at least one crack, even when rachaduras is zero.
        if (F.selo() >= 0) {
            IconesSintonia.selo(p, F.selo(), ix, iy, 30f, 1f, false, agora, estatico);
        } else {
            VasoPintor.desenhar(p, VasoEstado.fixo(0.66f, 0.66f, 0.66f, 0, 0,
                            Math.max(1, C.rachaduras()), false, false),
                    ix - 14, Y + 7, 28f, 36f, agora, true, 0xFFEBC568, false);
        }
        // selo indexes SintoniaCores.SELOS to build the seal's text key.
        p.texto(F.selo() >= 0
                        ? SintoniaHudPintor.maiusculas(T.t("sintonia.selo." + SintoniaCores.SELOS[F.selo()]))
                        + " · " + T.t("sintonia.cartao.grau", F.grau())
                        : SintoniaHudPintor.maiusculas(T.t("sintonia.guia.prova.tres")),
                X + 46, Y + 9, cor, false, 0);

        String nome = F.selo() >= 0
                ? T.t("sintonia.licao." + F.id() + ".nome")
                : T.t("sintonia.prova.nome");
        String tag = SintoniaHudPintor.maiusculas(T.t("sintonia.guia.como_funciona"));
        int tagW = p.largura(tag) + 12;
        // Reserves room for the tag plate on the right plus a 16-pixel gap, so the title never
        // runs into the tag.
        int maxNomeW = W - 46 - tagW - 16;
        titulo(p, nome, X + 46, Y + 20, maxNomeW, 0xFFE4EDF3);
        p.plate(X + W - tagW - 10, Y + 8, tagW, 13, 3, SintoniaCores.alfa(cor, 0.16f));
        p.fill(X + W - tagW - 7, Y + 20, X + W - 13, Y + 21, SintoniaCores.alfa(cor, 0.70f));
        p.texto(tag, X + W - 10 - tagW / 2f, Y + 11, SintoniaCores.clarear(cor, 0.25f), false, 1);

        if (S.primeiraVez()) {
            // Truncated to the card width minus 56 pixels so the first-visit note stays on one
            // line.
            p.texto(p.caber(T.t("sintonia.guia.primeira_vez"), W - 56), X + 46, Y + 37,
                    SintoniaCores.alfa(0xFFEBC568, 0.9f), false, 0);
        }

        p.fill(X + 10, Y + 46, X + W - 10, Y + 47, SintoniaCores.alfa(0xFF2A3E50, 0.9f));

        int demoX = X + 10, demoY = Y + 53;
        // The demo takes about two fifths of the card, capped at 184. At W = 452 this gives
        // min(184, 186) = 184, and at W = 356 it gives 148. The text column starts 12 pixels to
        // its right.
        int demoW = Math.min(184, (W * 2 / 5) + 6);
        int colX = demoX + demoW + 12;
        int demoH = 122;
        p.plate(demoX, demoY, demoW, demoH, 5, 0xFF080F17);
        DemoRoteiro.Cena cena = DemoRoteiro.cena(F.id());
        DemoPintor.Palco c = DemoPintor.palco(cena, demoX + 1, demoY + 1, demoW - 2, demoH - 2);
        float fase = DemoRoteiro.fase(cena, agora, estatico);
        // Conteúdo da demonstração recortado; a moldura vem depois, por cima dele.
        p.recorte(demoX + 1, demoY + 1, demoW - 2, demoH - 2, () -> {
            DemoPintor.fundo(p, c, cor);
            // With a Palco, the bodies come from it and the DemoPintor overlay runs through
            // Palco.sobre, so the Palco can wrap that layer.
            if (palco != null) {
                palco.corpos(cena, c, fase, agora);
                palco.sobre(() -> DemoPintor.sobre(p, cena, c, fase, agora, estatico, K, T, cor));
            } else {
                DemoPintor.sobre(p, cena, c, fase, agora, estatico, K, T, cor);
            }
        });
        // Com palco, a moldura também passa por Palco.sobre.
        if (palco != null) {
            palco.sobre(() -> p.anel(demoX, demoY, demoW, demoH, 5, SintoniaCores.alfa(cor, 0.35f)));
        } else {
            p.anel(demoX, demoY, demoW, demoH, 5, SintoniaCores.alfa(cor, 0.35f));
        }

        int cy = demoY + demoH + 4;
        // The caption under the demo is wrapped to the demo width and shows at most two lines,
        // each 9 pixels apart.
        for (String lin : AbaPintor.quebrar(p, T.t("sintonia.guia.demo.legenda." + F.id()), demoW, 2)) {
            p.texto(lin, demoX + demoW / 2f, cy, 0xFF8697A7, false, 1);
            cy += 9;
        }

        int rx = colX, rw = X + W - 10 - rx, ry = Y + 53;
        // bloco returns the y just below its last line, so each section starts where the previous
        // one ended.
        ry = bloco(p, T, "sintonia.guia.objetivo", T.t(F.objetivo(), F.objetivoArgs()),
                rx, ry, rw, 0xFFE4EDF3, 2, cor);
        ry += 3;
        p.texto(SintoniaHudPintor.maiusculas(T.t("sintonia.guia.como")), rx, ry, SintoniaCores.alfa(cor, 0.9f), false, 0);
        ry += 10;
        for (ComoFunciona.Linha s : F.como()) {
            // The key badge's width decides where this row's text begins and how much width
            // remains for wrapping.
            int kw = tecla(p, rx, ry, nomeTecla(K, T, s.papel()), cor, s.proibida(), 1f);
            List<String> quebra = AbaPintor.quebrar(p, T.t(s.chave(), decimais(T, s.args())), rw - kw - 6, 2);
            int lineY = ry + 3;
            // A two-line entry starts 4 pixels higher so both lines sit around the 14-pixel badge.
            if (quebra.size() > 1) lineY = ry - 1;
            for (String lin : quebra) {
                p.texto(lin, rx + kw + 5, lineY, s.proibida() ? 0xFFE58A80 : 0xFFE4EDF3, false, 0);
                lineY += 9;
            }
            // Row height is at least 17: one text line gives max(17, 13) = 17 and two give max(17,
            // 22) = 22.
            ry += Math.max(17, 4 + 9 * quebra.size());
        }
        ry++;
        int rodY = Y + H - 56 - 14;
        // The failure text may use only as many 9-pixel lines as fit above the footer area at
        // rodY, clamped to 1–3. For example, 30 free pixels after the label gives 3, and 5 gives
        // 1.
        int falhaMax = Math.max(1, Math.min(3, (rodY - (ry + 10)) / 9));
        ry = bloco(p, T, "sintonia.guia.falha_se", T.t(F.falha(), F.falhaArgs()),
                rx, ry, rw, SintoniaCores.mix(0xFFE58A80, 0xFFE4EDF3, 0.35f), falhaMax, 0xFFE58A80);
        // Linha de duração e prémio, presa entre o bloco de falha e o rodapé.
        int metaY = Math.min(Math.max(ry + 1, Y + 182), rodY + 2);
        String duracao = (F.duracaoAte() ? T.t("sintonia.guia.ate") + " " : "") + SintoniaHudPintor.relogio(F.duracaoS());
        IconesSintonia.relogio(p, rx + 5, metaY + 4, 4.2f, 0.75f, 0xFF8C9DAC);
        p.texto(duracao, rx + 13, metaY, 0xFFE4EDF3, false, 0);
        // The prize icon and text follow the duration text, 12 pixels after its measured width.
        int premioX = rx + 13 + p.largura(duracao) + 12;
        IconesSintonia.visto(p, premioX + 4, metaY + 4, 7f, 0xFFEBC568);
        // Argumentos do prémio que são chaves de tradução são traduzidos antes.
        Object[] pargs = F.premioArgs().clone();
        for (int i = 0; i < pargs.length; i++)
            if (pargs[i] instanceof String s && s.startsWith("sintonia.")) pargs[i] = T.t(s);
        String premio = T.t(F.premio(), pargs);
        // The prize is truncated to the width left between its icon and the card's right margin.
        p.texto(p.caber(premio, X + W - 10 - premioX - 12), premioX + 12, metaY, 0xFFEBC568, false, 0);

        // Comportamento ao falhar
        int behY = Y + H - 56;
        p.plate(X + 10, behY, W - 20, 26, 4, SintoniaCores.alfa(0xFF94CFE2, 0.07f));
        p.fill(X + 10, behY + 4, X + 12, behY + 22, SintoniaCores.alfa(0xFF94CFE2, 0.75f));
        p.texto(SintoniaHudPintor.maiusculas(T.t("sintonia.guia.se_falhar")), X + 18, behY + 4, 0xFF94CFE2, false, 0);
        boolean isProva = "prova".equals(F.id());
        // The Prova and the lessons have separate "first retry without waiting" flags and separate
        // waiting times.
        boolean primeiraGratis = (isProva ? C.primeiraSemEsperaProva() : C.primeiraSemEspera());
        // The free-retry text appears only while the player has no recorded failures; after the
        // first failure the waiting time is shown.
        String espTxt = (primeiraGratis && S.falhas() <= 0)
                ? T.t("sintonia.guia.tentativa.livre")
                : T.t("sintonia.guia.tentativa.espera", SintoniaHudPintor.relogio(isProva ? C.esperaProvaS() : C.esperaLicaoS()));
        // The retry text starts 8 pixels after the measured width of the uppercase label.
        int espX = X + 18 + p.largura(SintoniaHudPintor.maiusculas(T.t("sintonia.guia.se_falhar"))) + 8;
        p.texto(p.caber(espTxt, X + W - 14 - espX), espX, behY + 4, 0xFFE4EDF3, false, 0);
        List<String> regras = new ArrayList<>();
        if (C.semAcaoNaoConta()) regras.add(T.t("sintonia.guia.tentativa.sem_acao"));
        if (!isProva && C.ajudaAposFalhas() > 0)
            regras.add(T.t("sintonia.guia.tentativa.ajuda", C.ajudaAposFalhas()));
        if (isProva) regras.add(T.t("sintonia.guia.tentativa.sem_ajuda"));
        // Rules are joined on one line and truncated. With no rules, an empty string is drawn.
        p.texto(p.caber(String.join("  ·  ", regras), W - 20 - 16), X + 18, behY + 15, 0xFF8697A7, false, 0);

        // Rodapé
        int rowY = Y + H - 24;
        // When the lesson cannot be started, the single left button reads as "close" rather than
        // "back", but still reports VOLTAR.
        String voltarTxt = SintoniaHudPintor.maiusculas(T.t(S.podeComecar() ? "sintonia.guia.voltar" : "sintonia.guia.fechar"));
        int voltarW = p.largura(voltarTxt) + 26;
        boolean voltarHov = dentro(mx, my, X + 10, rowY, voltarW, 16);
        AbaPintor.botao(p, X + 10, rowY, voltarW, 16, "", voltarHov, 0xFF8C9DAC);
        // Draws a small left-pointing arrow inside the back button, lighter while hovered.
        Traco.tri(p, X + 20, rowY + 4.5f, X + 20, rowY + 10.5f, X + 16, rowY + 7.5f, voltarHov ? 0xFFE4EDF3 : 0xFF8C9DAC);
        p.texto(voltarTxt, X + 25, rowY + 4, voltarHov ? 0xFFFFFFFF : 0xFFE4EDF3, false, 0);
        zonas.add(new Zona(X + 10, rowY, voltarW, 16, VOLTAR));

        if (S.podeComecar()) {
            String comecar = SintoniaHudPintor.maiusculas(T.t(isProva ? "sintonia.guia.entendi_prova" : "sintonia.guia.entendi"));
            // Capped so the start button never overlaps the back button, leaving at least 40
            // pixels between them.
            int comecarW = Math.min(W - voltarW - 40, p.largura(comecar) + 26);
            int comecarX = X + W - 10 - comecarW;
            boolean comecarHov = dentro(mx, my, comecarX, rowY, comecarW, 16);
            // Halo pulsante no botão de começar; fixo quando estático ou sob o cursor.
            p.halo(comecarX + comecarW / 2f, rowY + 8, comecarW * 0.6f, 14f, cor,
                    0.18f + 0.14f * (!estatico && !comecarHov ? (0.5f + 0.5f * (float) Math.sin(agora * 0.005)) : 0f));
            AbaPintor.botao(p, comecarX, rowY, comecarW, 16, comecar, comecarHov, cor);
            zonas.add(new Zona(comecarX, rowY, comecarW, 16, COMECAR));
            if (C.ensaio()) {
                String ensaiarTxt = SintoniaHudPintor.maiusculas(T.t("sintonia.guia.ensaiar"));
                int ensaiarW = p.largura(ensaiarTxt) + 18;
                int ensaiarX = comecarX - ensaiarW - 8;
                // The rehearsal button is placed left of the start button and drawn, with its
                // zone, only if it clears the back button by more than 8 pixels.
                if (ensaiarX > X + 10 + voltarW + 8) {
                    boolean ensaiarHov = dentro(mx, my, ensaiarX, rowY, ensaiarW, 16);
                    AbaPintor.botao(p, ensaiarX, rowY, ensaiarW, 16, ensaiarTxt, ensaiarHov, 0xFF94CFE2);
                    zonas.add(new Zona(ensaiarX, rowY, ensaiarW, 16, ENSAIAR));
                }
            }
        } else if (S.travada() != null && !S.travada().isEmpty()) {
            // With no start option, a non-empty locked reason fills the footer's right side,
            // truncated to the space beside the back button.
            p.texto(p.caber(S.travada(), W - voltarW - 40), X + W - 12, rowY + 4, 0xFF8C9DAC, false, 2);
        }
    }

    /**
     * Tries scale 2, then 1.5, and accepts a scale only if the result fits maxW and is at least
     * 1.25 times the plain width. For example, plain width 100, scaled widths 200 and 150, and
     * maxW 180 give 1.5. If neither fits, truncated plain text is drawn 2 pixels lower.
     */
    static void titulo(Pincel p, String s, float x, float y, int maxW, int cor) {
        for (float esc : new float[]{2f, 1.5f}) {
            int largura = p.larguraTitulo(s, esc);
            if (largura <= maxW && largura >= p.largura(s) * 1.25f) {
                p.titulo(s, x, y, esc, cor, 1f, 0);
                return;
            }
        }
        p.texto(p.caber(s, maxW), x, y + 2f, cor, true, 0);
    }

    /**
     * Draws an uppercase label, then up to maxLin wrapped lines. It returns y + 10 + 9 × lines +
     * 2, the next free row.
     */
    private static int bloco(Pincel p, TextosSintonia T, String rotuloChave, String texto,
                             int x, int y, int maxW, int cor, int maxLin, int rotuloCor) {
        p.texto(SintoniaHudPintor.maiusculas(T.t(rotuloChave)), x, y, SintoniaCores.alfa(rotuloCor, 0.9f), false, 0);
        y += 10;
        for (String lin : AbaPintor.quebrar(p, texto, maxW, maxLin)) {
            p.texto(lin, x, y, cor, false, 0);
            y += 9;
        }
        return y + 2;
    }

    /** Troca a vírgula decimal dos argumentos pelo separador do idioma. */
    static Object[] decimais(TextosSintonia T, Object[] args) {
        String sep = T.t("sintonia.guia.decimal");
        if (sep == null || sep.length() != 1) sep = ",";
        // Returns a copy, so the caller's arguments stay untouched.
        Object[] out = args.clone();
        for (int i = 0; i < out.length; i++)
            if (out[i] instanceof String s && s.matches("\\d+,\\d+")) out[i] = s.replace(",", sep);
        return out;
    }

    /** Nome da tecla de um papel; "painel" tem texto próprio e sem mapeamento mostra "?". */
    static String nomeTecla(Teclas K, TextosSintonia T, String papel) {
        // "painel" is checked before any key lookup, so it never falls back to "?".
        if ("painel".equals(papel)) return T.t("sintonia.guia.tecla.painel");
        String n = K == null ? null : K.nome(papel);
        return n == null || n.isBlank() ? "?" : n;
    }

    /**
     * Draws a keycap badge and returns its width so callers can place text after it. The name is
     * truncated to 92 pixels and the width is at least 15. vida scales the accent tint, highlight
     * and halo: at 0 the cap is neutral, and at 1 it is tinted fully.
     */
    public static int tecla(Pincel p, float x, float y, String nome, int cor, boolean proibida, float vida) {
        String s = p.caber(nome, 92);
        int w = Math.max(15, p.largura(s) + 9);
        int h = 14;
        int ix = Math.round(x), iy = Math.round(y);
        // A forbidden key gets a red ring, a red strike-through and no halo, whatever vida is.
        int ring = proibida ? 0xFFE58A80 : SintoniaCores.mix(0xFF4A6072, cor, 0.35f * vida);
        p.plate(ix - 1, iy - 1, w + 2, h + 2, 3, SintoniaCores.alfa(0xFF06090D, 0.80f));
        p.plate(ix, iy, w, h, 3, SintoniaCores.mix(0xFF22313F, cor, 0.18f * vida));
        p.fill(ix + 2, iy + h - 3, ix + w - 1, iy + h, SintoniaCores.mix(0xFF111B25, cor, 0.10f * vida));
        p.fill(ix + 3, iy + 1, ix + w - 2, iy + 2, SintoniaCores.alfa(0xFFFFFFFF, 0.16f + 0.20f * vida));
        p.anel(ix, iy, w, h, 3, SintoniaCores.alfa(ring, 0.85f));
        p.texto(s, ix + w / 2f, iy + 3,
                proibida ? SintoniaCores.mix(0xFFE58A80, 0xFFE4EDF3, 0.3f) : SintoniaCores.mix(0xFFE4EDF3, 0xFFFFFFFF, vida * 0.5f),
                false, 1);
        if (proibida) p.linha(ix + 2, iy + h - 2, ix + w - 2, iy + 2, 1.4f, SintoniaCores.alfa(0xFFE58A80, 0.95f));
        if (vida > 0.02f && !proibida) p.halo(ix + w / 2f, iy + h / 2f, w * 0.9f, h * 1.3f, cor, 0.35f * vida);
        return w;
    }

    /**
     * Same half-open test as Zona.em, used for hover before the zones exist.
     */
    private static boolean dentro(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
