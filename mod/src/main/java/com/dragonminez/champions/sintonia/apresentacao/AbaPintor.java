/*
 * Draws the whole tuning tab from an AbaVista and returns its click zones and the Whis portrait
 * rectangle. desenhar lays out three seal columns, the trial panel to their right and the Whis
 * strip under the columns. Every helper adds Zona entries to one shared list and may write into a
 * shared two-slot dicas array. The call order matters: columns and their lessons run before prova,
 * and whis runs last, so the strip shows whatever hover text the panels left behind. Nothing is
 * acted on here; the caller hit-tests the returned zones and reads each one's acao and arg.
 */
package com.dragonminez.champions.sintonia.apresentacao;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// A aba inteira, desenhada a partir de um AbaVista: três colunas de selos, o painel da prova e a
// faixa do Whis. Só pinta, e devolve as zonas de clique pra quem chama decidir o que elas pedem.
public final class AbaPintor {

    private AbaPintor() {}

    /**
     * Action tags stored in Zona.acao; arg carries the lesson id, PROVA, or an empty string.
     */
    public static final String LICAO = "licao";
    public static final String PROVA = "prova";
    public static final String DESISTIR = "desistir";
    public static final String COMO = "como";

    /**
     * Hit rectangle that is half-open: with x=10 and w=5, mx from 10 up to just under 15 hits, and
     * 15 does not.
     */
    public record Zona(int x, int y, int w, int h, String acao, String arg) {
        public boolean em(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * retrato is {x, y, size} of the Whis portrait, or null when the view was not ready, so
     * callers must allow for null.
     */
    public record Saida(List<Zona> zonas, int[] retrato) {}

    // Margens e medidas fixas do layout da aba.
    public static final int X0 = 18;
    public static final int Y0 = 52;
    public static final int RODAPE = 40;
    public static final int PROVA_W = 164;
    public static final int GAP = 6;
    public static final int FAIXA_H = 36;

    public static Saida desenhar(Pincel p, AbaVista a, TextosSintonia t,
                                 int larg, int alt, int mx, int my, long agora, boolean emAcao) {
        List<Zona> zonas = new ArrayList<>();
        int corpoW = larg - X0 * 2;
        // faixaY is the trial panel's height and the base for the column height; for example,
        // alt=300 gives 300-40-52=208.
        int faixaY = alt - RODAPE - Y0;
        // With no view or an unready one, only a notice panel is drawn, the zone list stays empty
        // and retrato is null.
        if (a == null || !a.pronto()) {
            painel(p, X0, Y0, corpoW, RODAPE, -7561812);
            p.texto(t.t("sintonia.aba.desligada"), X0 + 10, Y0 + 16, -7561812, false, 0);
            return new Saida(zonas, null);
        }
        // dicas[0] é a fala do que o mouse aponta; dicas[1] fica marcada quando há algo clicável sob ele.
        String[] dicas = new String[2];
        int selosW = corpoW - PROVA_W - GAP;
        // The seal area is split into three columns with two gaps; integer division can leave up
        // to two pixels unused. For example, larg=640 gives corpoW=604, selosW=434 and seloW=140.
        int seloW = (selosW - GAP * 2) / 3;
        // Columns stop above the Whis strip and its gap; with faixaY=208 this is 208-36-6=166.
        int faixaSeloH = faixaY - FAIXA_H - GAP;
        for (int i = 0; i < 3; i++) {
            int sx = X0 + i * (seloW + GAP);
            coluna(p, a, i, t, sx, Y0, seloW, faixaSeloH, mx, my, agora, emAcao, zonas, dicas);
        }
        // The trial panel's height is faixaY, so its bottom lines up with the bottom of the Whis
        // strip (Y0+faixaSeloH+GAP+FAIXA_H equals Y0+faixaY).
        prova(p, a, t, X0 + selosW + GAP, Y0, PROVA_W, faixaY, mx, my, agora, emAcao, zonas, dicas);
        // a faixa de baixo é a do Whis, na largura dos selos
        int[] retrato = whis(p, a, t, X0, Y0 + faixaSeloH + GAP, selosW, FAIXA_H, dicas[0], dicas[1] != null);
        return new Saida(zonas, retrato);
    }

    // Uma coluna por selo: glifo, nome, grau, a barra de pontos com as três marcas e as lições.
    private static void coluna(Pincel p, AbaVista a, int selo, TextosSintonia t,
                               int x, int y, int w, int h, int mx, int my, long agora, boolean emAcao,
                               List<Zona> zonas, String[] dicas) {
        // Expects the selo index to be 0..2 and a.selos to hold at least three entries.
        AbaVista.Selo s = a.selos.get(selo);
        boolean completo = s.grau() >= 3 && s.marcas() >= 3;
        int cor = SintoniaCores.selo(selo);
        painel(p, x, y, w, h, cor);
        if (completo) {
            p.gradV(x + 1, y + 5, x + w - 1, y + 58, SintoniaCores.alfa(cor, 0.10F), SintoniaCores.alfa(cor, 0.0F));
        }
        IconesSintonia.selo(p, selo, x + 22, y + 22, 30,
            s.grau() == 0 ? 0.12F : 0.35F + 0.65F * s.grau() / 3.0F, false, agora, emAcao);
        p.texto(maiusculas(t.t("sintonia.selo." + s.id())), x + 42, y + 9, cor, false, 0);
        p.texto(t.t("sintonia.aba.grau", s.grau()), x + 42, y + 20, -7561812, false, 0);
        // os três losangos do grau: acesos até o grau atual
        for (int i = 0; i < 3; i++) {
            // The three diamonds sit 9 px apart, starting 28 px in from the right edge.
            int lx = x + w - 28 + i * 9;
            int mcor = i < s.grau() ? cor : -13945021;
            Traco.losango(p, lx, y + 23.5F, 3.0F, 3.4F, mcor);
        }
        if (completo) {
            p.texto(t.t("sintonia.aba.selo_completo"), x + 8, y + 42, -1325720, false, 0);
        } else {
            int ly = y + 40;
            for (String l : quebrar(p, t.t("sintonia.aba.lema." + s.id()), w - 16, 2)) {
                p.texto(l, x + 8, ly, -7956569, false, 0);
                ly += 9;
            }
        }
        // a barra: preenchimento pelos pontos, hachura além do teto do grau atual e as três marcas
        int bx = x + 10, by = y + 74, bw = w - 26;
        double porMarca = a.pontosPorMarca;
        double chao = porMarca * 3;
        // The bar's full scale is three marks' worth of points, and both fractions are clamped at
        // 1.
        float frac = (float) Math.min(1.0, s.pontos() / chao);
        float fracTeto = (float) Math.min(1.0, s.teto() / chao);
        // pct is the progress inside the current mark, forced to 100 once three marks are earned.
        // For example, porMarca=100 and pontos=250 give frac≈0.83 and pct=50.
        int pct = s.marcas() >= 3 ? 100 : (int) Math.floor((s.pontos() % porMarca) * 100.0 / porMarca);
        p.texto(t.t("sintonia.aba.marcas", s.marcas(), pct), x + 8, y + 61, -7561812, false, 0);
        if (s.bonus()) {
            p.texto("+" + a.linhagemBonus + "%", x + w - 8, y + 61, -1325720, false, 2);
        }
        p.fill(bx - 1, by - 1, bx + bw + 1, by + 7, SintoniaCores.alfa(-16381683, 0.6F));
        p.fill(bx, by, bx + bw, by + 6, -15195345);
        p.fill(bx, by, bx + bw, by + 1, -15854050);
        // a parte acima do teto fica escura e hachurada
        int fimTeto = bx + Math.round(bw * fracTeto);
        // The dark hatched part is drawn only when the ceiling stops short of the bar's full
        // width.
        if (fimTeto < bx + bw) {
            p.fill(fimTeto, by, bx + bw, by + 6, -15986152);
            // Slanted hatch strokes are placed every 5 px and stop 2 px before the bar's end.
            for (int hx = fimTeto + 2; hx < bx + bw - 2; hx += 5) {
                p.quad(hx + 3, by + 1, hx + 4.2F, by + 1, hx + 1.2F, by + 5, hx, by + 5, -14273986);
            }
        }
        int pw = Math.round(bw * frac);
        if (pw > 0) {
            p.gradV(bx, by, bx + pw, by + 6, SintoniaCores.clarear(cor, 0.28F), SintoniaCores.escurecer(cor, 0.22F));
            p.fill(bx, by, bx + pw, by + 1, SintoniaCores.clarear(cor, 0.6F));
            // The halo at the fill tip shows only while the bar is neither full nor already at the
            // ceiling.
            if (frac < 0.999F && frac < fracTeto) {
                p.halo(bx + pw, by + 3, 7, 7, cor, 0.6F);
            }
        }
        for (int i = 1; i <= 3; i++) {
            float tx = bx + bw * i / 3.0F;
            float tyy = by + 3;
            // marca trancada: o teto do grau atual não deixa os pontos chegarem até ela
            boolean trancada = (i - 1) * porMarca >= s.teto() - 0.001 && s.marcas() < i;
            // Earned marks are drawn full, the next mark shows pct, and later marks are empty.
            IconesSintonia.marca(p, tx, tyy, 5.5F, s.marcas() >= i ? 1.0F : s.marcas() == i - 1 ? pct / 100.0F : 0.0F, trancada, cor, 0.0F);
        }
        // The hover box covers both the counter line and the bar.
        if (dentro(mx, my, x + 4, y + 58, w - 8, 26)) {
            // sobre o "+N%" fala do bônus da linhagem; no resto da barra, do que a limita
            dicas[0] = s.bonus() && mx > x + w - 40 && my < y + 70
                ? t.t("sintonia.aba.linhagem", a.linhagemBonus, t.t("sintonia.selo." + s.id()))
                : s.grau() == 0 ? t.t("sintonia.aba.barra_fechada")
                : s.grau() < 3 && s.marcas() >= s.grau() ? t.t("sintonia.aba.teto", s.grau() + 1)
                : null;
        }
        // as lições do selo, empilhadas abaixo da barra
        int ly = y + 90;
        // Lesson height fits three cards with 4 px gaps under the bar; for example, h=166 gives
        // (166-102)/3=21.
        int licaoH = (h - 90 - 4 - 8) / 3;
        for (AbaVista.Licao un : s.licoes()) {
            licao(p, a, un, selo, t, x + 5, ly, w - 10, licaoH, cor, mx, my, agora, emAcao, zonas, dicas);
            ly += licaoH + 4;
        }
    }

    private static void licao(Pincel p, AbaVista a, AbaVista.Licao u, int selo, TextosSintonia t,
                              int x, int y, int w, int h, int cor, int mx, int my, long agora, boolean emAcao,
                              List<Zona> zonas, String[] dicas) {
        boolean feita = u.feita();
        boolean aberta = u.aberta();
        boolean espera = u.espera();
        boolean em = u.id().equals(a.emLicao);
        boolean apontada = dentro(mx, my, x, y, w, h);
        // Background follows the priority done, then open or running, then waiting, then locked; a
        // hovered card is lightened slightly.
        int fundo = feita ? SintoniaCores.mix(-15326675, cor, 0.13F)
            : aberta || em ? -14798526
            : espera ? -15063760
            : -15656413;
        p.plate(x, y, w, h, 3, SintoniaCores.alfa(apontada ? SintoniaCores.clarear(fundo, 0.06F) : fundo, 0.92F));
        // a faixa de cor e a régua só marcam a lição aberta ou em curso
        if (aberta || em) {
            p.fill(x, y + 4, x + 1, y + h - 1, SintoniaCores.alfa(cor, 0.9F));
            p.fill(x + 4, y, x + 26, y + 1, SintoniaCores.alfa(cor, 0.7F));
        }
        // The grade icon state is chosen with the same priority: done 3, open or running 1,
        // waiting 2, otherwise 0.
        IconesSintonia.grau(p, x + 11, y + 12.5F, 5.2F, feita ? 3 : aberta || em ? 1 : espera ? 2 : 0, cor, agora, emAcao);
        int tx = x + 21;
        p.texto(p.caber(t.t("sintonia.licao." + u.id() + ".nome"), w - 21 - 4), tx, y + 5,
            feita ? SintoniaCores.clarear(cor, 0.10F) : aberta || em ? -1774093 : espera ? -7561812 : -10719618, false, 0);
        if (feita) IconesSintonia.visto(p, x + w - 10, y + h - 9, 8.0F, -1325720);
        // linha do estado: a lição em curso tem vez sobre as outras
        String estado;
        int ecor;
        // The running lesson wins over every other state. A story lock gets its own key, and any
        // other state falls back to a key built from the lowercase state name.
        if (em) {
            estado = t.t("sintonia.aba.em_curso");
            ecor = cor;
        } else if (feita) {
            estado = t.t("sintonia.estado.feita");
            ecor = -7561812;
        } else if (aberta) {
            estado = t.t("sintonia.estado.aberta");
            ecor = -7561812;
        } else if (espera) {
            // The waiting text shows the remaining time that a.resta works out from esperaS and
            // the current time.
            estado = t.t("sintonia.aba.espera", SintoniaHudPintor.relogio(a.resta(u.esperaS(), agora)));
            ecor = -14249;
        } else if ("TRAVADA_HISTORIA".equals(u.estado())) {
            // a lição espera por um capítulo da história
            estado = t.t("sintonia.aba.travada.historia", u.numero());
            ecor = -10719618;
        } else {
            estado = t.t("sintonia.estado." + u.estado().toLowerCase(Locale.ROOT), u.numero(), u.esperaS());
            ecor = -10719618;
        }
        p.texto(p.caber(estado, w - 21 - 4), tx, y + 16, ecor, false, 0);
        // The padlock marks only cards that are in none of the four active states.
        if (!feita && !aberta && !espera && !em) {
            IconesSintonia.cadeado(p, x + w - 10, y + h - 11, 9.0F, -10719618);
        }
        // o botão só existe onde a lição pode começar agora
        int chipY = y + h - 16;
        int larguraChip = w - 8;
        // The start button appears only for an open lesson while no lesson is running. It takes
        // width from larguraChip so the counter text cannot run into it.
        if (aberta && a.emLicao.isEmpty()) {
            String acao = t.t("sintonia.aba.comecar");
            int bw = p.largura(acao) + 14;
            int bx = x + w - bw - 4;
            botao(p, bx, chipY, bw, 13, acao, dentro(mx, my, bx, chipY, bw, 13), cor);
            zonas.add(new Zona(bx, chipY, bw, 13, LICAO, u.id()));
            larguraChip = w - bw - 14;
        }
        // The LICAO button zone goes into the list before the card zone that encloses it, so list
        // order is what tells the two apart where they overlap.
        zonas.add(new Zona(x, y, w, h, COMO, u.id())); // o card inteiro abre o "como funciona"
        if (apontada || aberta) {
            interrogacao(p, x + w - 12, y + 3, apontada, cor);
        }
        // A help count on an unfinished lesson takes priority over the attempts and failures line;
        // otherwise the text stays empty and nothing is drawn.
        String ficha = u.ajuda() > 0 && !feita ? t.t("sintonia.aba.ajuda", u.ajuda())
            : u.tentativas() > 0 ? t.t("sintonia.aba.tentativas", u.tentativas(), u.falhas())
            : "";
        // The counter is drawn only on cards at least 40 px tall and only when it fits. Fourteen
        // pixels are kept back except on unfinished cards that are open or waiting.
        if (!ficha.isEmpty() && h >= 40 && p.largura(ficha) <= larguraChip - (!feita && (aberta || espera) ? 0 : 14)) {
            p.texto(ficha, x + 6, y + h - 12, u.ajuda() > 0 && !feita
                ? SintoniaCores.alfa(-1325720, 0.85F) : -7956569, false, 0);
        }
        if (apontada) {
            // a fala de entrada da lição apontada vai para o Whis
            dicas[0] = t.t("sintonia.fala." + SintoniaCores.SELOS[selo] + "." + u.grau() + ".entrada");
            // Marks that something clickable is under the mouse, which the Whis strip uses.
            dicas[1] = "1";
        }
    }

    private static void prova(Pincel p, AbaVista a, TextosSintonia t,
                              int x, int y, int w, int h, int mx, int my, long agora, boolean emAcao,
                              List<Zona> zonas, String[] dicas) {
        int cor = SintoniaCores.raca(a.raca);
        // The panel takes the race colour only after the trial is won.
        painel(p, x, y, w, h, a.provaVencida ? cor : -1325720);
        int cx = x + w / 2;
        p.texto(maiusculas(t.t("sintonia.prova.nome")), x + 10, y + 9, -1325720, false, 0);
        p.texto(t.t("sintonia.aba.vaso.conta", a.graus(), a.marcas()), x + 10, y + 20, -7561812, false, 0);
        // o vaso da prova; a área dele abre o "como funciona"
        int vazoW = 74, vazoH = 98;
        int vy = y + 32;
        // The hover box matches the vessel plate and its COMO zone exactly.
        boolean emVaso = dentro(mx, my, x + 8, vy - 3, w - 16, vazoH + 8);
        if (emVaso) {
            dicas[1] = "1";
            // Hover text set earlier by the columns is kept; the vessel's own text only fills an
            // empty slot.
            if (dicas[0] == null) dicas[0] = t.t("sintonia.guia.prova.objetivo");
        }
        p.plate(x + 8, vy - 3, w - 16, vazoH + 8, 5, SintoniaCores.alfa(-16117480, 0.75F));
        // escurece a base da área do vaso
        p.gradV(x + 8, vy + vazoH - 26, x + w - 8, vy + vazoH, SintoniaCores.alfa(0, 0.0F), SintoniaCores.alfa(0, 0.28F));
        VasoEstado vaso = a.vaso();
        // o estágio do vaso vem dos graus do segundo e do terceiro selo
        vaso.movimento = a.selos.get(2).grau() > 0 ? 2 : a.selos.get(1).grau() > 0 ? 1 : 0;
        VasoPintor.desenhar(p, vaso, cx - vazoW / 2.0F, vy, vazoW, vazoH, agora, emAcao, cor, true);
        zonas.add(new Zona(x + 8, vy - 3, w - 16, vazoH + 8, COMO, PROVA)); // o vaso abre o "como funciona"
        interrogacao(p, x + w - 20, y + 8, emVaso, -1325720);
        // um selo pequeno por faixa do vaso, à direita, na altura da faixa dele
        for (int i = 0; i < 3; i++) {
            // Each small seal sits at the midpoint of its vessel band, with the band limits scaled
            // by vazoH.
            float ty = vy + vazoH * (VasoForma.FAIXA_TOPO[i] + VasoForma.FAIXA_BASE[i]) / 2.0F;
            AbaVista.Selo s = a.selos.get(i);
            // Strength is (grau+marcas)/6, so a seal at grade 3 with 3 marks draws at 1.
            IconesSintonia.selo(p, i, x + w - 22, ty, 13, (s.grau() + s.marcas()) / 6.0F, false, agora, true);
        }

        // 137 puts the text just below the vessel plate, which ends at y+135.
        int py = y + 137;
        String aviso;
        int acor;
        // Text priority: won, then open, then waiting, then locked, or empty when no grades or
        // marks exist at all.
        if (a.provaVencida) {
            aviso = t.t("sintonia.aba.vaso.vencida");
            acor = SintoniaCores.clarear(cor, 0.20F);
        } else if ("ABERTA".equals(a.provaEstado)) {
            aviso = t.t("sintonia.aba.vaso.pronto");
            acor = -1774093;
        } else if ("ESPERA".equals(a.provaEstado)) {
            aviso = t.t("sintonia.aba.espera", SintoniaHudPintor.relogio(a.resta(a.provaEsperaS, agora)));
            acor = -14249;
        } else {
            aviso = a.graus() + a.marcas() == 0 ? t.t("sintonia.aba.vaso.vazio")
                : t.t("sintonia.aba.prova_travada");
            acor = -7561812;
        }
        for (String l : quebrar(p, aviso, w - 20, 2)) {
            p.texto(l, cx, py, acor, false, 1);
            py += 10;
        }
        if (a.provaVencida && a.provaSeladas > 0) {
            p.texto(minusculasNome(t.t("sintonia.vaso.emendas", a.provaSeladas)), cx, py, -11157, false, 1);
            py += 10;
        }
        if (a.provaTentativas > 0 && !a.provaVencida) {
            p.texto(p.caber(t.t("sintonia.aba.tentativas", a.provaTentativas, a.provaFalhas), w - 20), cx, py, -7956569, false, 1);
            py += 10;
        }
        // While a lesson runs, the same button becomes a DESISTIR zone; otherwise it exists only
        // when the trial is open.
        boolean correndo = !a.emLicao.isEmpty(); // com uma lição em curso o botão vira "desistir"
        String rotulo = correndo ? t.t("sintonia.aba.desistir")
            : "ABERTA".equals(a.provaEstado) ? t.t("sintonia.aba.prova_comecar") : null;
        if (rotulo != null) {
            int bw = Math.min(w - 20, p.largura(rotulo) + 18);
            int bx = cx - bw / 2;
            // The button sits at y+160 at the earliest and moves down if the text lines above
            // reach further.
            int byy = Math.max(py + 2, y + 160);
            boolean apontado = dentro(mx, my, bx, byy, bw, 15);
            if (apontado) dicas[1] = "1";
            botao(p, bx, byy, bw, 15, rotulo, apontado, correndo ? -1734016 : -1325720);
            zonas.add(new Zona(bx, byy, bw, 15, correndo ? DESISTIR : PROVA, ""));
            if (apontado && !correndo) dicas[0] = t.t("sintonia.fala.prova.liberada");
        } else if (a.provaVencida) {
            for (String l : quebrar(p, t.t(a.rito ? "sintonia.aba.rito.feito" : "sintonia.aba.rito.aberto"), w - 20, 2)) {
                p.texto(l, cx, py + 2, -1325720, false, 1);
                py += 10;
            }
        }
        // e o que falta, pela resposta do portão
        int ny = y + h - 76;
        p.fill(x + 10, ny, x + w - 10, ny + 1, SintoniaCores.alfa(-14008752, 0.9F));
        p.texto(t.t("sintonia.aba.proximo"), x + 10, ny + 6, -7956569, false, 0);
        int fy = ny + 17;
        for (String l : quebrar(p, falta(a, t), w - 20, 2)) {
            p.texto(l, x + 10, fy, -7024670, false, 0);
            fy += 10;
        }
        // a linhagem, no pé do painel
        if (!a.linhagemSelos.isEmpty()) {
            List<String> nomes = new ArrayList<>();
            for (String s2 : a.linhagemSelos) {
                nomes.add(t.t("sintonia.selo." + s2));
            }
            int lny = y + h - 26;
            for (String l : quebrar(p, t.t("sintonia.aba.linhagem", a.linhagemBonus, String.join(", ", nomes)), w - 20, 2)) {
                p.texto(l, x + 10, lny, -7561812, false, 0);
                lny += 9;
            }
        }
    }

    // A resposta do portão em uma linha: só o que falta.
    static String falta(AbaVista a, TextosSintonia t) {
        // With no missing seal, the seal name passed to the message is empty.
        String sn = a.faltaSelo.isEmpty() ? "" : t.t("missoes.beerus.portao.selo." + a.faltaSelo);
        return switch (a.faltaTipo) {
            case "GRAU" -> t.t("missoes.beerus.portao.falta_grau", a.faltaNumero, sn);
            case "MARCA" -> t.t("missoes.beerus.portao.falta_marca", a.faltaNumero, sn);
            case "PROVA" -> t.t("missoes.beerus.portao.falta_prova");
            case "RITO" -> t.t("missoes.beerus.portao.falta_rito");
            // Any other faltaTipo, including an unknown one, is treated as everything done.
            default -> t.t("sintonia.aba.tudo_feito");
        };
    }

    // O Whis: retrato, nome e uma fala. `forcado` (a dica do que o mouse aponta) tem vez sobre a
    // do próximo passo; `clique` troca o convite pela pista de clicar.
    private static int[] whis(Pincel p, AbaVista a, TextosSintonia t, int x, int y, int w, int h,
                              String forcado, boolean clique) {
        painel(p, x, y, w, h, -6629136);
        // The portrait is a square h-8 tall, inset 4 px from the strip's top and 6 px from its
        // left edge.
        int size = h - 8;
        int wx = x + 6, wy = y + 4;
        p.plate(wx - 1, wy - 1, size + 2, size + 2, 4, SintoniaCores.alfa(-6629136, 0.5F));
        p.plate(wx, wy, size, size, 4, -15327962);
        IconesSintonia.whis(p, wx, wy, size, 1.0F);
        // sem dica apontada: a fala da próxima lição, a da prova liberada, a do rito ou a dica geral
        String fala = forcado;
        if (fala == null) {
            // The next lesson's key is made from its id with underscores turned into dots. After
            // that come the open trial, an unfinished ritual after the win, and finally the
            // general hint.
            fala = a.licao(a.proxima) != null
                ? t.t("sintonia.fala." + a.proxima.replace('_', '.') + ".entrada")
                : PROVA.equals(a.proxima) ? t.t("sintonia.fala.prova.liberada")
                : a.provaVencida && !a.rito ? t.t("sintonia.fala.rito.abre")
                : t.t("sintonia.aba.whis.dica");
        }
        int tx = wx + size + 8;
        p.texto(t.t("missoes.npc.whis"), tx, y + 5, -6629136, false, 0);
        // The header hint is cut to half the strip's width and anchored at the right edge; it is
        // brighter when a click is possible.
        p.texto(p.caber(clique ? t.t("sintonia.guia.clique") : t.t("sintonia.guia.convite"), w / 2),
            x + w - 8, y + 5, SintoniaCores.alfa(-1325720, clique ? 0.95F : 0.6F), false, 2);
        // a fala ocupa tudo que sobra à direita do retrato
        int fy = y + 15;
        for (String l : quebrar(p, fala, x + w - 8 - tx, 2)) {
            p.texto(l, tx, fy, -1774093, false, 0);
            fy += 9;
        }
        // Gives the caller the portrait square so it can be used outside this method.
        return new int[]{wx, wy, size};
    }

    // O "?" em losango; aceso e com halo quando o mouse está em cima.
    static void interrogacao(Pincel p, int x, int y, boolean mirando, int cor) {
        // A darker outer diamond with a slightly smaller inner one on top forms a border.
        Traco.losango(p, x + 4.5F, y + 4.5F, 5.2F, 5.2F, SintoniaCores.alfa(-16381683, 0.85F));
        Traco.losango(p, x + 4.5F, y + 4.5F, 4.4F, 4.4F, mirando ? SintoniaCores.mix(-14798526, cor, 0.35F) : -15062986);
        p.texto("?", x + 5, y + 1, mirando ? -1 : SintoniaCores.alfa(cor, 0.85F), false, 1);
        if (mirando) {
            p.halo(x + 4.5F, y + 4.5F, 9, 9, cor, 0.4F);
        }
    }

    public static void painel(Pincel p, int x, int y, int w, int h, int accent) {
        // A zero or negative size draws nothing.
        if (w <= 0 || h <= 0) return;
        p.plate(x, y, w, h, 4, SintoniaCores.alfa(-15721689, 0.94F));
        p.fill(x + 8, y, x + w - 4, y + 1, SintoniaCores.alfa(accent, 0.24F));
        // The left accent runs at most 24 px down, and less on short panels.
        p.fill(x, y + 6, x + 1, y + Math.min(h - 4, 24), SintoniaCores.alfa(accent, 0.60F));
        p.fill(x + 5, y, x + Math.min(w - 5, 31), y + 1, SintoniaCores.alfa(accent, 0.72F));
    }

    public static void botao(Pincel p, int x, int y, int w, int h, String label, boolean hot, int accent) {
        // c is 0 or 1 and drives both the fill colour and the underline.
        float c = hot ? 1.0F : 0.0F;
        int fill = SintoniaCores.mix(-719771337, -265600429, c);
        p.plate(x, y, w, h, Math.min(4, h / 3), fill);
        // The underline covers 35% of w-8 when not hovered and all of it when hovered; for w=48
        // that is 14 px against 40 px.
        p.fill(x + 3, y + h - 2, x + 3 + Math.round(Math.max(0, w - 8) * (0.35F + 0.65F * c)),
            y + h - 1, SintoniaCores.alfa(SintoniaCores.mix(-12429982, accent, 0.55F + 0.45F * c), 0.9F));
        p.texto(label, x + w / 2.0F, y + (h - 7) / 2, hot ? -1 : -1774093, false, 1);
    }

    public static List<String> quebrar(Pincel p, String texto, int maxWidth, int maxLinhas) {
        List<String> linhas = new ArrayList<>();
        // A null or empty text, or a non-positive width, gives an empty list.
        if (texto == null || texto.isEmpty() || maxWidth <= 0) return linhas;
        String atual = "";
        String[] palavras = texto.split(" ");
        for (int i = 0; i < palavras.length; i++) {
            String tentativa = atual.isEmpty() ? palavras[i] : atual + " " + palavras[i];
            // A word on an empty line is always taken, even if it alone is too wide; the final fit
            // further down trims it.
            if (p.largura(tentativa) <= maxWidth || atual.isEmpty()) {
                atual = tentativa;
                continue;
            }
            // na última linha permitida, o resto do texto é cortado pra caber
            if (linhas.size() == maxLinhas - 1) {
                StringBuilder resto = new StringBuilder(atual);
                for (int j = i; j < palavras.length; j++) resto.append(' ').append(palavras[j]);
                linhas.add(p.caber(resto.toString(), maxWidth));
                return linhas;
            }
            linhas.add(atual);
            atual = palavras[i];
        }
        if (!atual.isEmpty()) {
            // The leftover last line is passed through caber if it is too wide or the line limit
            // is already used up.
            linhas.add(linhas.size() >= maxLinhas ? p.caber(atual, maxWidth)
                : p.largura(atual) > maxWidth ? p.caber(atual, maxWidth) : atual);
        }
        return linhas;
    }

    /**
     * The same half-open test as Zona.em, taking int coordinates.
     */
    private static boolean dentro(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static String maiusculas(String s) {
        return SintoniaHudPintor.maiusculas(s);
    }

    private static String minusculasNome(String s) {
        if (s == null || s.isEmpty()) return "";
        String baixo = s.toLowerCase(Locale.ROOT);
        // Lowercases the whole string and then uppercases its first character only, so "EMENDAS"
        // becomes "Emendas".
        return baixo.substring(0, 1).toUpperCase(Locale.ROOT) + baixo.substring(1);
    }
}
