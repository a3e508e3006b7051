package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.Locale;

/**
 * Painel de recursos do Android: os três sistemas como colunas de celulas, com a contagem
 * no lugar/total, a fila de reconexões e o trânsito do incremento até o slot destino.
 */
public final class PainelRecursoAndroid implements PainelRecurso {
    public static final String RACA = "android";

    /** Janela em que um evento recente ainda vira aviso. */
    public static final long FLASH_MS = 1500L;

    // === códigos de evento ===
    public static final int EV_DESCARGA = 101;
    public static final int EV_REINICIO_FIM = 105;
    public static final int EV_SOBRECARGA = 106;

    // === sistemas, na ordem dos slots ===
    public static final int ATAQUE = 0;
    public static final int BLINDAGEM = 1;
    public static final int PROPULSAO = 2;

    static final String K = "hud.dragonminez.divino.";

    /** Rotulos de coluna e de status, indexados pelos sistemas acima. */
    public static final String[] T_SIS = {
            K + "android.ataque",
            K + "android.blindagem",
            K + "android.propulsao",
    };

    public static final String[] T_ZERO = {
            K + "painel.android.zero.ataque",
            K + "painel.android.zero.blindagem",
            K + "painel.android.zero.propulsao",
    };

    public static final String T_RELIGA = K + "painel.android.religa";
    public static final String T_VOLTANDO = K + "painel.android.voltando";
    public static final String T_SOBRECARGA = K + "painel.android.sobrecarga";
    public static final String T_RESTA = K + "painel.android.resta";
    public static final String T_DESCARGA = K + "painel.android.descarga";
    public static final String T_PRONTO = K + "painel.android.pronto";

    // === geometria da faixa ===

    /** Borda esquerda da coluna 0 e passo entre colunas. */
    static final int COL_X = 11;
    static final int COL_PASSO = 21;
    /** Largura do retângulo de cada celula. */
    static final int COL_W = 15;
    /** Linha de base das colunas; a pilha cresce para cima a partir dela. */
    static final int CEL_BASE = 18;
    static final int CEL_ALTO = 15;
    /** Linha dos rotulos, abaixo das pilhas. */
    static final int Y_ROTULO = CEL_BASE + 1;

    /** Borda direita da contagem e da fila. */
    static final int DIR = 94;
    /** Início da barra de trânsito. */
    static final int DIR_X0 = 73;

    /** Linhas: conta e infinito em cima; fila e trânsito embaixo. */
    static final int Y_CONTA = 3;
    static final int Y_INFINITO = 12;
    static final int Y_FILA = CEL_BASE + 1;
    static final int Y_TRANSITO = 23;

    /** O 8 deitado, 11x5 no bitmap. */
    static final String[] INFINITO = {
            ".###...###.",
            "#...#.#...#",
            "#....#....#",
            "#...#.#...#",
            ".###...###.",
    };

    /**
     * @param cel       celulas acesas de cada sistema (0 = apagada)
     * @param max       celulas por sistema (1..8)
     * @param sobre     se cada sistema está sobrecarregado
     * @param destino   índice do slot que recebe o incremento (-1 = nenhum)
     */
    public record Reator(
            int[] cel, int max, boolean[] sobre, boolean reiniciando, boolean graca, boolean alvo,
            boolean preco, long transitoMs, int destino, int transitoTotalMs, int fila,
            long faseZeroMs, int porVoltar, long anularMs, long pulsoMs, long impetoMs) {

        public int noLugar() {
            return cel[0] + cel[1] + cel[2];
        }

        public boolean emTransito() {
            return destino >= 0 && transitoMs > 0L;
        }

        /** Celulas em jogo: as acesas mais a que viaja e as que ainda faltam voltar. */
        public int total() {
            // Counts the travelling cell whenever a destination is set, even once transitoMs has
            // reached 0.
            return noLugar() + (destino >= 0 ? 1 : 0) + porVoltar;
        }

        /** Reiniciando e ainda dentro da janela da fase zero. */
        public boolean faseZero() {
            return reiniciando && faseZeroMs > 0L;
        }

        /** Indice do primeiro sistema zerado (cel 0) quando há preço, ou -1. */
        public int zerado() {
            // While restarting, empty systems are expected and are not reported as zeroed.
            if (!preco || reiniciando) {
                return -1;
            }

            for (int i = 0; i < 3; i++) {
                if (cel[i] <= 0) {
                    return i;
                }
            }

            return -1;
        }

        /** Indice do primeiro sistema sobrecarregado, ou -1 durante o reinicio. */
        public int sobrecarregado() {
            if (reiniciando) {
                return -1;
            }

            for (int i = 0; i < 3; i++) {
                if (sobre[i]) {
                    return i;
                }
            }

            return -1;
        }

        /** Indice do sistema com uma só celula quando há preço, ou -1. */
        public int porUmFio() {
            if (!preco || reiniciando) {
                return -1;
            }

            for (int i = 0; i < 3; i++) {
                if (cel[i] == 1) {
                    return i;
                }
            }

            return -1;
        }

        /** Fração 0..1 de trânsito já feita do incremento até o slot destino. */
        public float transito() {
            if (!emTransito()) {
                return 0F;
            }

            // Fraction done is 1 minus remaining over total; with 300 ms left of 1200 it is 0.75.
            // Math.max(1, ...) avoids dividing by zero when the total is 0, and the clamp holds it
            // at 0 when the remaining time exceeds the total.
            return Math.max(0F, Math.min(1F, 1F
                    - (float) transitoMs / Math.max(1, transitoTotalMs)));
        }
    }

    /** Lê o espelho e normaliza os campos defensivamente (capacidade ausente = 4). */
    public static Reator ler(PainelLeitura leitura) {
        // A missing or non-positive capacity becomes 4; any other value is held to 1..8, so 12
        // becomes 8.
        int max = Math.max(1, Math.min(8,
                leitura.valor(3) <= 0 ? 4
                        : leitura.valor(3)));
        int[] cel = new int[3];
        boolean[] sobre = new boolean[3];

        for (int i = 0; i < 3; i++) {
            // Lit cells are clamped to 0..max so the drawing loop never needs more cells than the
            // stack has.
            cel[i] = Math.max(0, Math.min(max, leitura.valor(i)));
            sobre[i] = leitura.bit(15, i);
        }

        // Raw value 0 or less means no destination (-1); 1..3 map to slots 0..2, and anything
        // above 3 is clamped to slot 2.
        int destino = Math.max(0, Math.min(3, leitura.valor(5))) - 1;

        return new Reator(cel, max, sobre,
                leitura.bit(15, 3),
                leitura.bit(15, 4),
                leitura.bit(15, 5),
                leitura.bit(15, 6),
                Math.max(0L, leitura.falta(4)), destino,
                Math.max(0, leitura.valor(6)),
                Math.max(0, leitura.valor(7)),
                Math.max(0L, leitura.falta(8)),
                Math.max(0, leitura.valor(9)),
                Math.max(0L, leitura.falta(12)),
                Math.max(0L, leitura.falta(13)),
                Math.max(0L, leitura.falta(14)));
    }

    public static PainelEstado estado(Reator reator) {
        // faseZero implies reiniciando, so it must be tested first or PERIGO would never be
        // returned during the zero phase.
        if (reator.faseZero()) {
            return PainelEstado.PERIGO;
        }

        if (reator.reiniciando()) {
            return PainelEstado.VAZIO;
        }

        if (reator.zerado() >= 0) {
            return PainelEstado.PERIGO;
        }

        if (reator.sobrecarregado() >= 0) {
            return PainelEstado.CHEIO;
        }

        return reator.noLugar() <= 0 ? PainelEstado.VAZIO : PainelEstado.MEIO;
    }

    @Override
    public PainelVista ver(PainelLeitura leitura, PainelTextos textos, long agoraMs) {
        Reator reator = ler(leitura);
        PainelVista vista = PainelVista.de(estado(reator))
                .comDom(!reator.reiniciando(),
                        reator.anularMs() > 0L || reator.pulsoMs() > 0L);

        // 1) fase zero do reinicio, com a contagem em decimos.
        if (reator.faseZero()) {
            // Same order as in estado: the zero phase is a case of reiniciando and must come
            // before it.
            return vista.comPreco(textos.T(T_RELIGA, decimos(reator.faseZeroMs())), PainelTom.PERIGO);
        }

        if (reator.reiniciando()) {
            return vista.comPreco(textos.T(T_VOLTANDO, reator.porVoltar()), PainelTom.ALERTA);
        }

        // 2) sistema zerado.
        int zerado = reator.zerado();

        if (zerado >= 0) {
            return vista.comPreco(textos.T(T_ZERO[zerado], textos.t(T_SIS[zerado])), PainelTom.PERIGO);
        }

        // 3) evento recente.
        if (leitura.eventoIdadeMs() >= 0L && leitura.eventoIdadeMs() <= FLASH_MS) {
            switch (leitura.eventoCodigo()) {
                case EV_DESCARGA -> {
                    return vista.comPreco(textos.T(T_DESCARGA), PainelTom.NUCLEO);
                }
                case EV_REINICIO_FIM -> {
                    return vista.comPreco(textos.T(T_PRONTO), PainelTom.BOM);
                }
                case EV_SOBRECARGA -> {
                    // The event payload is clamped to 0..2 so any value can index T_SIS.
                    String sis = textos.t(T_SIS[Math.max(0, Math.min(2, leitura.eventoA()))]);
                    return vista.comPreco(textos.T(T_SOBRECARGA, sis), PainelTom.NUCLEO);
                }
                default -> {
                    // outros eventos não geram aviso
                }
            }
        }

        // 4) sobrecarga.
        int sobrecarregado = reator.sobrecarregado();

        if (sobrecarregado >= 0) {
            return vista.comPreco(
                    textos.T(T_SOBRECARGA, textos.t(T_SIS[sobrecarregado])), PainelTom.NUCLEO);
        }

        // 5) sistema com uma só celula.
        int porUmFio = reator.porUmFio();

        if (porUmFio >= 0 && leitura.kit() >= 1) {
            return vista.comPreco(textos.T(T_RESTA, textos.t(T_SIS[porUmFio])), PainelTom.MUDO);
        }

        return vista;
    }

    @Override
    public void desenhar(Pincel pincel, PainelQuadro quadro) {
        PainelPaleta paleta = quadro.c();
        Reator reator = ler(quadro.l());
        float pulso = PainelAnim.pulso(quadro.agoraMs(), quadro.reduzido());
        int max = reator.max();

        // altura de cada celula conforme a capacidade; a pilha fica ancorada na base.
        int altura = max <= 4 ? 3 : (max == 5 ? 2 : 1);
        // The stack is max cells plus one-pixel gaps between them, so it always fits in CEL_ALTO:
        // max 4 gives 4*3+3 = 15 and top 3, max 5 gives 5*2+4 = 14 and top 4, max 8 gives 8*1+7 =
        // 15 and top 3.
        int topo = CEL_BASE - (max * altura + (max - 1));

        for (int coluna = 0; coluna < 3; coluna++) {
            int x0 = COL_X + coluna * COL_PASSO;
            int acessas = reator.cel()[coluna];
            // Overload is ignored while restarting, matching sobrecarregado().
            boolean agarrada = reator.sobre()[coluna] && !reator.reiniciando();
            boolean zerada = acessas <= 0 && reator.preco();
            int acento = agarrada
                    ? Cor.mix(paleta.acento(), paleta.nucleo(), 0.18D + 0.34D * pulso)
                    : paleta.acento();
            int frente = agarrada ? paleta.nucleo() : Cor.mix(acento, paleta.nucleo(), 0.6D);

            for (int celula = 0; celula < max; celula++) {
                // Cell 0 sits just above the base and each next cell is altura+1 higher; with
                // altura 3 the tops are 15, 11, 7 and 3.
                int yCel = CEL_BASE - (celula + 1) * altura - celula;

                if (celula < acessas) {
                    pincel.fill(x0, yCel, x0 + COL_W, yCel + altura, opaco(acento));

                    if (altura >= 2) {
                        pincel.fill(x0, yCel, x0 + COL_W, yCel + 1, opaco(frente));
                    }
                } else {
                    pincel.fill(x0, yCel, x0 + COL_W, yCel + altura, opaco(paleta.apagado()));

                    // o incremento que viaja preenche o slot destino conforme o trânsito avança.
                    if (celula == acessas && coluna == reator.destino() && reator.emTransito()) {
                        // At least one pixel is filled so a transit that has just started is still
                        // visible; halfway gives round(15 * 0.5) = 8.
                        int cheio = Math.max(1, Math.round(COL_W * reator.transito()));
                        pincel.fill(x0, yCel, x0 + cheio, yCel + altura,
                                PainelPaleta.argb(paleta.acento(), 0.72F));
                    }
                }
            }

            // moldura em colchetes ao redor da coluna, na cor do estado mais urgente.
            int corIndicador = agarrada ? paleta.nucleo()
                    : coluna == 1 && reator.anularMs() > 0L ? paleta.bom()
                    : coluna == 2 && reator.pulsoMs() > 0L ? paleta.nucleo()
                    : zerada ? paleta.perigo() : -1;

            if (corIndicador >= 0) {
                int cor = opaco(corIndicador);
                int xEsq = x0 - 2;
                int xDir = x0 + COL_W + 1;
                // lado esquerdo: haste vertical, aba no topo e aba na base
                pincel.fill(xEsq, topo - 1, xEsq + 1, CEL_BASE, cor);
                // The brackets start one pixel above the top cell; the top tabs are 3 px wide and
                // the base tabs 1 px wide.
                pincel.fill(xEsq + 1, topo - 1, xEsq + 4, topo, cor);
                pincel.fill(xEsq + 1, CEL_BASE - 1, xEsq + 2, CEL_BASE, cor);
                // simétrico
                pincel.fill(xDir, topo - 1, xDir + 1, CEL_BASE, cor);
                pincel.fill(xDir - 3, topo - 1, xDir, topo, cor);
                pincel.fill(xDir - 1, CEL_BASE - 1, xDir, CEL_BASE, cor);
            }

            // rotulo centrado sob a coluna, sem passar da borda esquerda da zona.
            String rotulo = quadro.t().T(T_SIS[coluna]);
            int largura = Math.max(0, pincel.largura(rotulo) - 1);
            int cor = zerada ? paleta.perigo()
                    : agarrada ? paleta.nucleo()
                    : coluna == PROPULSAO && reator.impetoMs() > 0L ? paleta.nucleo()
                    : coluna == ATAQUE && reator.alvo() && acessas > 0 ? paleta.texto()
                    : paleta.mudo();
            pincel.texto(pincel.caber(rotulo, COL_PASSO - 1),
                    Math.max(PainelZonas.RECURSO.x() + 1, x0 + (COL_W - largura) / 2),
                    Y_ROTULO, opaco(cor), false, 0);
        }

        // contagem no lugar/total no canto superior; só o número se não couber.
        String conta = reator.noLugar() + "/" + reator.total();

        // Above 22 px only the number of cells in place is shown, as in "3" instead of "3/4".
        if (pincel.largura(conta) - 1 > 22) {
            conta = Integer.toString(reator.noLugar());
        }

        PainelPintor.textoDireita(pincel, conta, DIR, Y_CONTA,
                opaco(reator.reiniciando() ? paleta.mudo()
                        : reator.sobrecarregado() >= 0 ? paleta.nucleo() : paleta.texto()));

        // infinito no canto direito enquanto a graça está ativa.
        if (reator.graca()) {
            // The symbol fades closer to the muted colour while restarting (0.8) than otherwise
            // (0.3).
            int maos = opaco(Cor.mix(paleta.acento(), paleta.mudo(), reator.reiniciando() ? 0.8D : 0.3D));
            PainelPintor.bitmap(pincel, DIR - 10, Y_INFINITO, maos, INFINITO);
        }

        // um ponto por reconexão na fila, até três.
        for (int k = 0; k < Math.min(3, reator.fila()); k++) {
            // Dots are 2 px wide and step 3 px leftward from DIR: the first covers DIR-1..DIR+1,
            // the second DIR-4..DIR-2.
            pincel.fill(DIR - 1 - 3 * k, Y_FILA, DIR + 1 - 3 * k, Y_FILA + 2, opaco(paleta.texto()));
        }

        // barra de progresso do trânsito do incremento.
        if (reator.emTransito()) {
            // The bar starts at 73 and is 22 px wide, so it ends at 95, next to the right edge
            // DIR.
            PainelPintor.barra(pincel, DIR_X0, Y_TRANSITO, 22, 2,
                    reator.transito(), paleta.acento(), paleta.apagado());
        }
    }

    private static int opaco(int cor) {
        return PainelPaleta.opaco(cor);
    }

    /** Milissegundos em segundos com uma casa decimal, arredondando para cima. */
    static String decimos(long ms) {
        // Rounds up to the next tenth, so 1201 ms and 1234 ms both show 1.3 and 0 shows 0.0.
        // Locale.ROOT keeps the dot as the decimal separator in any user locale.
        return String.format(Locale.ROOT, "%.1f", Math.ceil(Math.max(0L, ms) / 100.0D) / 10.0D);
    }
}
