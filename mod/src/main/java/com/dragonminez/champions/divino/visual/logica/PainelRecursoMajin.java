package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Painel do Majin: a goma.
 *
 * A barra mostra a bolha em relação ao limiar de estouro, a marca do limiar de inchaço, a parte digerível e a borda
 * do estouro. Sem forma ligada desenha o repouso; com a goma exposta desenha a contagem em gomos.
 */
public final class PainelRecursoMajin implements PainelRecurso {

    public static final String RACA = "majin";

    static final String K = "hud.dragonminez.divino.";
    static final String P = "hud.dragonminez.divino.painel.majin.";

    public static final String T_BOLHA = "divino.dragonminez.majin.recurso";
    public static final String T_EXPOSTO = "hud.dragonminez.divino.majin.exposto";
    public static final String T_PAUSA = "hud.dragonminez.divino.majin.pausa";
    public static final String T_REPOUSO = "hud.dragonminez.divino.painel.majin.repouso";
    public static final String T_BATA = "hud.dragonminez.divino.painel.majin.bata";
    public static final String T_ESCORRE = "hud.dragonminez.divino.painel.majin.escorre";
    public static final String T_INCHADO = "hud.dragonminez.divino.painel.majin.inchado";
    public static final String T_VAI_ESTOURAR = "hud.dragonminez.divino.painel.majin.vai_estourar";
    public static final String T_REGEN = "hud.dragonminez.divino.painel.majin.regen";
    public static final String T_ACELERADA = "hud.dragonminez.divino.painel.majin.acelerada";
    public static final String T_DIGERIU = "hud.dragonminez.divino.painel.majin.digeriu";
    public static final String T_VAPOR = "hud.dragonminez.divino.painel.majin.vapor";
    public static final String T_DESFEITA = "hud.dragonminez.divino.painel.majin.desfeita";

    /** Códigos dos eventos que o painel mostra; {@code eventoA} traz a bolha do evento. */
    public static final int EV_ESTOURO = 100;
    public static final int EV_DIGERIU = 101;
    public static final int EV_VAPOR = 102;
    public static final int EV_INCHOU = 103;
    public static final int EV_DESCARTADA = 104;

    public static final long FLASH_MS = 1500;      // por quanto tempo o texto de um evento fica no lugar do preço

    public static final float PERIGO_DE = 0.85f; // fração da bolha a partir da qual a barra entra em PERIGO

    public static final long GOMO_MS = 500L;   // cada gomo da contagem exposta vale esse tempo
    public static final int GOMOS_MAX = 12;

    // geometria do painel
    static final int TX = 12;
    static final int TX1 = 94;
    static final int Y_TEXTO = 3;
    static final int BX = 11;
    static final int BW = 81;
    static final int BY = 12;
    static final int BH = 8;
    static final int MARCA_Y0 = 11;
    static final int MARCA_Y1 = 22;

    /** Uma goma decodificada da leitura. {@link #fracao()} vai de 0 a 1 até o limiar de estouro. */
    public record Goma(
            boolean ligada,
            boolean inchada,
            boolean graca,
            boolean exposta,
            boolean pausada,
            boolean acelerada,
            boolean semEstouro,
            int bolha,
            int limiarInchado,
            int limiarEstouro,
            int digerivel,
            long expostoMs,
            long aceleradaMs,
            long esvaziaMs) {
        public float fracao() {
            return Math.max(0f, Math.min(1f, bolha / (float) limiarEstouro));
        }

        public float fracaoDigerivel() { // nunca passa da fração da bolha
            return Math.max(0f, Math.min(fracao(), digerivel / (float) limiarEstouro));
        }

        public float marcaInchado() {
            return Math.max(0f, Math.min(1f, limiarInchado / (float) limiarEstouro));
        }

        public int porcento() {
            // qualquer bolha positiva mostra ao menos 1%
            return bolha <= 0 ? 0 : Math.max(1, Math.min(100, Math.round(100f * bolha / limiarEstouro)));
        }

        public boolean quaseEstouro() {
            // Only an active bubble that can burst and is not exposed counts; at limit 1000 that
            // means a bubble of 850 or more.
            return ligada && !semEstouro && !exposta && fracao() >= PERIGO_DE;
        }

        public int emPorcento(int mb) { // a bolha de um evento, na mesma escala do preço
            // Never below 1, even for mb <= 0, and not capped at 100, so an event bigger than the
            // limit can read above 100%.
            return Math.max(1, Math.round(100f * Math.max(0, mb) / limiarEstouro));
        }
    }

    /**
     * The limit is raised to at least 1, so every division by limiarEstouro in Goma has a nonzero
     * divisor. The inflation mark is clamped to 0..limit and the digestible part to 0..bubble.
     * Flag bits of word 7: 0 inchada, 1 graca, 2 exposta, 3 pausada, 4 ligada, 5 acelerada, 6
     * semEstouro.
     */
    public static Goma ler(PainelLeitura leitura) {
        int limiar = Math.max(1, leitura.valor(2));
        int inchado = Math.max(0, Math.min(limiar, leitura.valor(1)));
        int bolha = Math.max(0, leitura.valor(0));
        boolean exposta = leitura.bit(7, 2);
        return new Goma(
                leitura.bit(7, 4),
                leitura.bit(7, 0),
                leitura.bit(7, 1),
                exposta,
                leitura.bit(7, 3),
                leitura.bit(7, 5),
                leitura.bit(7, 6),
                bolha,
                inchado,
                limiar,
                Math.max(0, Math.min(bolha, leitura.valor(3))),
                exposta ? Math.max(0L, leitura.falta(4)) : 0L,
                leitura.bit(7, 5) ? Math.max(0L, leitura.falta(5)) : 0L,
                Math.max(0L, leitura.falta(6)));
    }

    public static PainelEstado estado(Goma g) {
        if (!g.ligada()) {
            // An exposed bubble is PERIGO even when the form is not active, so desenhar must test
            // exposta before ligada.
            return g.exposta() ? PainelEstado.PERIGO : PainelEstado.VAZIO;
        }
        if (g.exposta() || g.quaseEstouro()) {
            return PainelEstado.PERIGO;
        }
        if (g.inchada()) {
            return PainelEstado.CHEIO;
        }
        return g.bolha() > 0 && !g.graca() ? PainelEstado.MEIO : PainelEstado.VAZIO;
    }

    @Override
    public PainelVista ver(PainelLeitura dados, PainelTextos t, long agoraMs) {
        Goma g = ler(dados);
        PainelEstado estado = estado(g);
        PainelVista base = PainelVista.de(estado).comDom(g.ligada(), g.acelerada());
        if (g.exposta()) {
            return base.comPreco(t.T(K + "majin.exposto", segundos(g.expostoMs())), PainelTom.PERIGO);
        }
        if (!g.ligada()) {
            return base.comPreco(t.T(P + "repouso"), PainelTom.MUDO);
        }
        if (estado == PainelEstado.PERIGO) {
            return base.comPreco(t.T(P + "vai_estourar"), PainelTom.PERIGO);
        }
        // um evento recente tem prioridade sobre os textos de estado
        if (dados.eventoIdadeMs() >= 0 && dados.eventoIdadeMs() <= FLASH_MS) {
            switch (dados.eventoCodigo()) {
                case EV_DIGERIU:
                    return base.comPreco(t.T(P + "digeriu", g.emPorcento(dados.eventoA())), PainelTom.BOM);
                case EV_VAPOR:
                    return base.comPreco(t.T(P + "vapor", g.emPorcento(dados.eventoA())), PainelTom.NUCLEO);
                case EV_DESCARTADA:
                    return base.comPreco(t.T(P + "desfeita"), PainelTom.TEXTO);
                // EV_ESTOURO and EV_INCHOU fall through to the state texts below.
                default:
                    break;
            }
        }
        if (g.pausada()) {
            return base.comPreco(t.T("hud.dragonminez.divino.majin.pausa"), PainelTom.MUDO);
        }
        if (g.acelerada()) {
            return base.comPreco(t.T(P + "acelerada", segundos(g.aceleradaMs())), PainelTom.NUCLEO);
        }
        if (g.inchada()) {
            return base.comPreco(t.T(P + "inchado"), g.semEstouro() ? PainelTom.TEXTO : PainelTom.ALERTA);
        }
        if (g.graca()) {
            return base.comPreco(t.T(P + "regen"), PainelTom.BOM);
        }
        if (g.bolha() <= 0) {
            return base;
        }
        if (g.digerivel() > 0) {
            return base.comPreco(t.T(P + "bata"), PainelTom.MUDO);
        }
        return g.esvaziaMs() > 0 ? base.comPreco(t.T(P + "escorre", segundos(g.esvaziaMs())), PainelTom.MUDO) : base;
    }

    @Override
    public void desenhar(Pincel pincel, PainelQuadro quadro) {
        PainelPaleta c = quadro.c();
        Goma g = ler(quadro.l());
        boolean perigo = quadro.v().estado() == PainelEstado.PERIGO;
        long agoraMs = quadro.agoraMs();
        boolean lento = quadro.reduzido() || g.pausada(); // movimento reduzido ou goma pausada: animações param
        // cabeçalho: título à esquerda, porcentagem à direita
        pincel.texto(quadro.t().T(T_BOLHA), TX, Y_TEXTO, o(c.mudo()), false, 0);
        // The percentage only shows for an active, unexposed bubble; the exposed and resting views
        // draw no number.
        if (g.ligada() && !g.exposta()) {
            String n = g.porcento() + "%";
            PainelPintor.textoDireita(
                    pincel,
                    n,
                    TX1,
                    Y_TEXTO,
                    o(perigo ? c.perigo() : g.pausada() ? c.mudo() : g.inchada() ? c.nucleo() : c.texto()));
            if (g.acelerada()) {
                setas(pincel, TX1 - pincel.largura(n) - 9, Y_TEXTO + 1, c, agoraMs, lento);
            }
        }

        // Exposed is drawn before the inactive check because estado can report PERIGO for an
        // exposed bubble without an active form.
        if (g.exposta()) {
            exposta(pincel, c, g, agoraMs, lento);
            return;
        }
        if (!g.ligada()) {
            repouso(pincel, c, agoraMs, quadro.reduzido());
            return;
        }

        float fracao = quadro.a().deslize(0, g.fracao(), agoraMs, 90f);
        float alvoDigerivel = quadro.a().deslize(1, g.fracaoDigerivel(), agoraMs, 90f);
        // The two fills animate on their own channels, so the digestible part is capped at the
        // animated fill to keep it inside the bar while they move.
        float fracaoDigerivel = Math.min(fracao, alvoDigerivel);
        float alvoGomo = quadro.a().deslize(2, g.inchada() ? 1f : 0f, agoraMs, 70f);
        // The fat shape switches when the animated value crosses 0.5, so it lags the inchada flag
        // by about half the slide.
        boolean goma = alvoGomo > 0.5f;

        // inchada, a barra sobe um pixel, ganha duas linhas e balança
        int topo = BY - (goma ? 1 : 0) + (goma && !lento ? BALANCO[(int) ((agoraMs / 150) & 7)] : 0);
        int linhas = goma ? 10 : 8;
        int[] recuo = goma ? RECUO_GORDA : RECUO;
        int mata = perigo ? Cor.mix(c.apagado(), c.perigo(), 0.28) : c.apagado();
        // fundo: uma faixa por sequência de linhas com o mesmo recuo
        for (int l = 0; l < linhas; ) {
            int e = l;
            while (e < linhas && recuo[e] == recuo[l]) {
                e++;
            }
            pincel.fill(
                    BX + recuo[l],
                    topo + l,
                    BX + BW - recuo[l],
                    topo + e,
                    o(mata));
            l = e;
        }

        // Any visible fraction draws at least 3 px, e.g. 0.01 × 81 rounds to 1 and is raised to 3.
        // The digestible part below gets at least 2 px and never more than w.
        int w = fracao <= 0.0005f ? 0 : Math.max(3, Math.round(BW * fracao));
        if (w > 0) {
            int large = fracaoDigerivel <= 0.0005f
                    ? 0
                    : Math.min(w, Math.max(2, Math.round(BW * fracaoDigerivel)));
            int base = perigo ? c.perigo() : g.pausada() ? Cor.mix(c.acento(), c.mudo(), 0.6) : c.acento();
            int viva = Cor.mix(base, c.texto(), 0.38);
            int luz = Cor.mix(base, c.placa(), 0.42);
            int chum = Cor.mix(base, c.texto(), perigo ? 0.45 : 0.62);
            int chumHi = Cor.mix(chum, c.texto(), 0.45);
            // arco cycles 0..3 every 240 ms. When arco >= 2, the middle row gains a pixel,
            // alternating between rows linhas/2-1 and linhas/2 (rows 3 and 4 for 8 rows).
            int arco = lento ? 0 : (int) ((agoraMs / 240) & 3);
            for (int l = 0; l < linhas; l++) {
                // a frente do preenchimento é arredondada e ondula numa linha do meio
                int recuoL = recuo[l];
                int p0 = BX + recuoL;
                // The row's end is kept between that row's left edge and its indented right edge,
                // so the rounded front never leaves the bar shape.
                int fim = Math.max(
                        p0,
                        Math.min(
                                BX + BW - recuoL,
                                BX + w - recuoFrente(l, linhas)
                                        + (l == linhas / 2 - 1 + (arco & 1) && arco >= 2 ? 1 : 0)));
                if (fim <= p0) {
                    continue;
                }
                int cheia = l == 0 ? viva : l == 1 ? viva : l >= linhas - 2 ? luz : base;
                int contorno = l <= 1 ? chumHi : l >= linhas - 2 ? Cor.mix(chum, luz, 0.5) : chum;
                // The rightmost `large` pixels of each row are the digestible part, drawn in the
                // outline color.
                int divide = Math.max(p0, fim - large); // a parte digerível fica no fim do preenchimento
                if (divide > p0) {
                    pincel.fill(p0, topo + l, divide, topo + l + 1, o(cheia));
                }
                if (fim > divide) {
                    pincel.fill(divide, topo + l, fim, topo + l + 1, o(contorno));
                }
            }
            // brilho no começo da barra
            if (w >= 9) {
                pincel.fill(BX + 4, topo + 2, BX + 7, topo + 3, o(c.texto()));
                if (w >= 16) {
                    pincel.fill(BX + 9, topo + 2, BX + 10, topo + 3, o(c.texto()));
                }
            }
            // depois de digerir, uma bolhinha sobe da frente da barra por 600ms
            long eIdade = quadro.l().eventoIdadeMs();
            if (!quadro.reduzido() && quadro.l().eventoCodigo() == EV_DIGERIU && eIdade >= 0 && eIdade < 600L) {
                // The bubble rises 1 px every 150 ms (4 steps in 600 ms) while its alpha falls
                // from 1 to 0. Its x is capped at 4 px before the bar's end.
                int hy = (int) (eIdade / 150);
                int hx = Math.min(BX + BW - 4, BX + w + 1);
                pincel.fill(hx, topo + 2 - hy, hx + 2, topo + 4 - hy, PainelPaleta.argb(chumHi, 1f - eIdade / 600f));
            }
        }

        // marca do limiar de inchaço
        float marca = g.marcaInchado();
        // Limits within 2% of either end are not marked, so the mark never overlaps the bar's
        // edges or the burst mark.
        if (marca > 0.02f && marca < 0.98f) {
            int mx = BX + Math.round(BW * marca);
            // The comparison uses the animated fraction, so the mark lights as the fill slides
            // past it, not when the data jumps.
            boolean ma = g.inchada() || fracao >= marca; // acende quando a barra a alcança
            int cor = ma ? c.nucleo() : c.mudo();
            pincel.fill(mx, MARCA_Y0, mx + 1, MARCA_Y1, o(cor));
            pincel.fill(mx - 1, MARCA_Y1 - 1, mx + 2, MARCA_Y1, o(Cor.mix(cor, c.placa(), 0.35)));
        }
        // marca do estouro no fim da barra: muda sem estouro, pulsando em perigo, rubra no resto
        int marcaX = BX + BW;
        int marcaCor = g.semEstouro() ? c.mudo()
                : perigo ? Cor.mix(c.perigo(), c.texto(), lento ? 0 : 0.35 * PainelAnim.pulso(agoraMs, false))
                : c.rubro();
        pincel.fill(marcaX, MARCA_Y0, marcaX + 1, MARCA_Y1, o(marcaCor));
        pincel.fill(marcaX - 1, MARCA_Y0, marcaX + 2, MARCA_Y0 + 1, o(marcaCor));
        pincel.fill(marcaX - 1, MARCA_Y1 - 1, marcaX + 2, MARCA_Y1, o(marcaCor));
        // regenerando: dois sinais de mais andando à frente do preenchimento
        if (g.graca() && !perigo) {
            // brilho steps 0..5 every 300 ms. The two signs move in opposite directions and start
            // at least 22 px into the bar.
            int brilho = quadro.reduzido() ? 0 : (int) ((agoraMs / 300) % 6);
            mais(pincel, BX + Math.max(w + 6, 22) + brilho, topo + 2, c.bom());
            mais(pincel, BX + Math.max(w + 6, 22) + 26 - brilho, topo + 3, Cor.mix(c.bom(), c.apagado(), 0.4));
        }
    }

    /** Quanto a frente do preenchimento recua na linha: 2 na primeira e última, 1 nas vizinhas, 0 no resto. */
    static int recuoFrente(int linha, int linhas) {
        // For 8 rows this gives 2,1,0,0,0,0,1,2, which matches RECUO. For 10 rows it gives
        // 2,1,0,…,0,1,2, shallower than RECUO_GORDA.
        int d = Math.min(linha, linhas - 1 - linha); // distância da borda mais próxima
        return d == 0 ? 2 : d == 1 ? 1 : 0;
    }

    /** Goma em repouso: contorno cheio, miolo apagado e um reflexo indo e voltando. */
    private static void repouso(Pincel pincel, PainelPaleta c, long agoraMs, boolean lento) {
        int ln = Cor.mix(c.acento(), c.placa(), 0.45);
        int miolo = Cor.mix(c.apagado(), c.acento(), 0.1);
        for (int l = 0; l < 8; l++) {
            int e = RECUO[l];
            boolean borda = l == 0 || l == 7;
            pincel.fill(
                    BX + e,
                    BY + l,
                    BX + BW - e,
                    BY + l + 1,
                    o(borda ? ln : miolo));
            if (!borda) {
                // laterais do contorno, com 2 px onde o recuo muda
                int g = RECUO[l] == RECUO[l - 1] && RECUO[l] == RECUO[l + 1] ? 1 : 2;
                pincel.fill(BX + e, BY + l, BX + e + g, BY + l + 1, o(ln));
                pincel.fill(
                        BX + BW - e - g,
                        BY + l,
                        BX + BW - e,
                        BY + l + 1,
                        o(ln));
            }
        }
        // reflexo indo e voltando num ciclo de 7s (parado no meio com movimento reduzido)
        long cicloRef = 7000;
        // pos goes 0 → 1 at 3.5 s → 0 at 7 s. rx then spans BX+6 to BX+65, and the 13 px
        // reflection still ends inside BW.
        double pos = lento ? 0.5 : 0.5 - 0.5 * Math.cos(2 * Math.PI * (agoraMs % cicloRef) / (double) cicloRef); // 0..1..0
        int rx = BX + 6 + (int) Math.round((BW - 22) * pos);
        int rampa = Cor.mix(c.acento(), c.texto(), 0.35);
        pincel.fill(rx, BY + 2, rx + 10, BY + 3, PainelPaleta.argb(rampa, 0.55f));
        pincel.fill(rx + 2, BY + 3, rx + 8, BY + 4, PainelPaleta.argb(rampa, 0.28f));
        pincel.fill(rx + 12, BY + 2, rx + 13, BY + 3, PainelPaleta.argb(rampa, 0.55f));
    }

    /** Goma exposta: fundo avermelhado, um gomo por meio segundo restante e a marca do estouro pulsando. */
    private static void exposta(Pincel pincel, PainelPaleta c, Goma g, long agoraMs, boolean lento) {
        int mataPerigo = Cor.mix(c.apagado(), c.perigo(), 0.3);
        for (int l = 0; l < 8; ) {
            int e = l;
            while (e < 8 && RECUO[e] == RECUO[l]) {
                e++;
            }
            pincel.fill(BX + RECUO[l], BY + l, BX + BW - RECUO[l], BY + e, o(mataPerigo));
            l = e;
        }
        // gomos restantes, arredondando para cima
        int slotsCheios = (int) Math.max(1L, Math.min((long) GOMOS_MAX, (g.expostoMs() + GOMO_MS - 1) / GOMO_MS));
        float estouro = lento ? 1f : PainelAnim.pulso(agoraMs, false);
        int ferida = Cor.mix(c.perigo(), c.texto(), 0.3 * estouro);
        int hipo = Cor.mix(c.perigo(), c.placa(), 0.35);
        for (int i = 0; i < slotsCheios; i++) {
            int cx = BX + 3 + i * 6;
            boolean ultimo = i == slotsCheios - 1; // o último gomo pulsa
            pincel.fill(cx + 1, BY + 2, cx + 4, BY + 3, o(ultimo ? ferida : c.perigo()));
            pincel.fill(cx, BY + 3, cx + 5, BY + 5, o(ultimo ? ferida : c.perigo()));
            pincel.fill(cx + 1, BY + 5, cx + 4, BY + 6, o(hipo));
        }
        int marcaX = BX + BW;
        pincel.fill(marcaX, MARCA_Y0, marcaX + 1, MARCA_Y1, o(ferida));
        pincel.fill(marcaX - 1, MARCA_Y0, marcaX + 2, MARCA_Y0 + 1, o(ferida));
        pincel.fill(marcaX - 1, MARCA_Y1 - 1, marcaX + 2, MARCA_Y1, o(ferida));
    }

    /** Duas setinhas ao lado da porcentagem enquanto a goma está acelerada. */
    private static void setas(Pincel pincel, int x, int y, PainelPaleta c, long agoraMs, boolean lento) {
        // The arrows shift 1 px every 200 ms. Two 3 px-wide chevrons 4 px apart, plus the shift,
        // fill at most 8 of the 9 px left free before the percentage.
        int drift = lento ? 0 : (int) ((agoraMs / 200) & 1);
        for (int i = 0; i < 2; i++) {
            int ax = x + i * 4 + drift;
            int cor = o(i == 1 ? c.nucleo() : Cor.mix(c.nucleo(), c.acento(), 0.5));
            pincel.fill(ax, y, ax + 1, y + 1, cor);
            pincel.fill(ax + 1, y + 1, ax + 2, y + 2, cor);
            pincel.fill(ax + 2, y + 2, ax + 3, y + 3, cor);
            pincel.fill(ax + 1, y + 3, ax + 2, y + 4, cor);
            pincel.fill(ax, y + 4, ax + 1, y + 5, cor);
        }
    }

    private static void mais(Pincel pincel, int x, int y, int cor) {
        // Signs whose 3 px span would cross the 2 px inner margin are skipped rather than clipped.
        if (x < BX + 2 || x + 3 > BX + BW - 2) {
            return; // só desenha dentro da barra
        }
        pincel.fill(x + 1, y, x + 2, y + 3, o(cor));
        pincel.fill(x, y + 1, x + 3, y + 2, o(cor));
    }

    private static int o(int cor) {
        // Every solid fill goes through here so palette colors draw fully opaque; only the fades
        // call argb directly.
        return PainelPaleta.opaco(cor);
    }

    private static long segundos(long ms) {
        // Rounds up with a floor of 1 second: 0 ms and 1 ms give 1, 1001 ms gives 2.
        return Math.max(1, (ms + 999) / 1000);
    }

    /** Recuo horizontal de cada linha da barra normal. */
    private static final int[] RECUO = {2, 1, 0, 0, 0, 0, 1, 2};

    // recuo de cada linha da barra inchada
    private static final int[] RECUO_GORDA = {3, 2, 1, 0, 0, 0, 0, 1, 2, 3};

    // deslocamento vertical da barra inchada, um passo a cada 150ms
    private static final int[] BALANCO = {0, 0, 1, 1, 0, 0, -1, -1};
}
