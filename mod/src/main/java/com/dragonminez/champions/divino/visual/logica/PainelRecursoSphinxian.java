package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Painel de recurso dos Sphinxian: o instinto do predador, o lado (arco) do alvo a acertar e se o
 * jogador está nesse lado agora.
 *
 * <p>Canais (PredadorDivino.painel, esquema 1): 0 instinto, 1 máximo, 2 arco (0 nenhum, 1..4 =
 * lado + 1), 3 escorre (ms), 4 raspão (ms), 5 exposto (ms), 6 arco muda (ms), 7 bandeiras (alvo,
 * raspão pronto, bote pronto, flanco vale os dois, pausada, alvo jogador, exposto, graça, preço),
 * 8..11 o UUID do alvo em quatro partes.
 */
public final class PainelRecursoSphinxian implements PainelRecurso {

    public static final String RACA = "sphinxian";

    // CODIGOS DE EVENTO (PredadorDivino)
    public static final int EV_CERTEIRA = 100;
    public static final int EV_ARCO = 101;
    public static final int EV_ESCORREU = 102;
    public static final int EV_RASPAO = 103;
    public static final int EV_BOTE = 104;
    public static final int EV_EXPOSTO = 105;
    public static final int EV_ALVO_PERDIDO = 106;
    public static final long FLASH_MS = 1_500L;

    static final String K = "hud.dragonminez.divino.painel.sphinxian.";
    public static final String T_INSTINTO = K + "instinto";
    public static final String T_SEM_ALVO = K + "sem_alvo";
    public static final String T_LADO = K + "lado";
    public static final String T_NO_LADO = K + "no_lado";
    public static final String T_BOTE = K + "bote";
    public static final String T_EXPOSTO = K + "exposto";
    public static final String T_ESCORRE = K + "escorre";
    public static final String T_CERTEIRA = K + "certeira";
    public static final String T_PERDEU = K + "perdeu";
    public static final String T_RASPAO = K + "raspao";
    public static final String[] T_ARCO = {K + "arco.frente", K + "arco.flanco_esquerdo",
            K + "arco.flanco_direito", K + "arco.costas"};

    static final int X0 = 12, X1 = 94;
    static final int Y_TEXTO = 3, Y_BLOCO = 13, H_BLOCO = 6;

    /**
     * Ponte do cliente: o ângulo do jogador em relação ao alvo (NaN sem leitura) e o instinto
     * mínimo do bote.
     */
    public interface Mundo {
        double angulo(long altoUuid, long baixoUuid);

        int boteMin(boolean ativo);
    }

    /** O instinto lido dos canais. */
    public record Espreita(int instinto, int max, int arco, long escorreMs, long raspaoMs, long expostoMs,
            long arcoMudaMs, boolean alvo, boolean raspaoPronto, boolean botePronto, boolean flancoAmbos,
            boolean pausada, boolean alvoJogador, boolean exposto, boolean graca, boolean preco,
            long altoUuid, long baixoUuid) {

        /** O lado pedido, ou null sem alvo. */
        public LadoGolpe lado() {
            return arco >= 1 && arco <= LadoGolpe.values().length ? LadoGolpe.values()[arco - 1] : null;
        }

        /** Se o lado dado acerta o arco pedido (com os flancos valendo os dois quando configurado). */
        public boolean acerta(LadoGolpe atual) {
            LadoGolpe pedido = lado();
            if (pedido == null || atual == null) return false;
            if (pedido == atual) return true;
            return flancoAmbos && flanco(pedido) && flanco(atual);
        }

        private static boolean flanco(LadoGolpe l) {
            return l == LadoGolpe.FLANCO_ESQUERDO || l == LadoGolpe.FLANCO_DIREITO;
        }
    }

    private final Mundo mundo;

    public PainelRecursoSphinxian(Mundo mundo) {
        this.mundo = mundo;
    }

    /** A ponte do cliente deste painel (pode ser null). */
    public Mundo mundo() {
        return mundo;
    }

    public static Espreita ler(PainelLeitura l) {
        int max = Math.max(1, Math.min(10, l.valor(1)));
        long alto = ((long) l.valor(8) << 32) | (l.valor(9) & 0xFFFFFFFFL);
        long baixo = ((long) l.valor(10) << 32) | (l.valor(11) & 0xFFFFFFFFL);
        return new Espreita(Math.max(0, Math.min(max, l.valor(0))), max, Math.max(0, Math.min(4, l.valor(2))),
                Math.max(0L, l.falta(3)), Math.max(0L, l.falta(4)), Math.max(0L, l.falta(5)),
                Math.max(0L, l.falta(6)), l.bit(7, 0), l.bit(7, 1), l.bit(7, 2), l.bit(7, 3), l.bit(7, 4),
                l.bit(7, 5), l.bit(7, 6), l.bit(7, 7), l.bit(7, 8), alto, baixo);
    }

    public static PainelEstado estado(Espreita e) {
        // Exposure is the danger state; a ready pounce counts as full.
        if (e.exposto()) return PainelEstado.PERIGO;
        if (e.botePronto() || e.instinto() >= e.max()) return PainelEstado.CHEIO;
        return e.instinto() <= 0 ? PainelEstado.VAZIO : PainelEstado.MEIO;
    }

    /** O lado em que o jogador está agora em relação ao alvo, ou null sem leitura. */
    LadoGolpe ladoAtual(Espreita e) {
        if (mundo == null || !e.alvo() || (e.altoUuid() == 0L && e.baixoUuid() == 0L)) return null;
        double angulo = mundo.angulo(e.altoUuid(), e.baixoUuid());
        return Double.isFinite(angulo) ? LadoGolpe.deAngulo(angulo) : null;
    }

    @Override
    public PainelVista ver(PainelLeitura l, PainelTextos t, long agoraMs) {
        Espreita e = ler(l);
        PainelEstado estado = estado(e);
        int min = mundo == null ? 3 : Math.max(1, mundo.boteMin(l.kit() >= 1));
        PainelVista v = PainelVista.de(estado).comDom(e.alvo() && e.instinto() >= min, e.botePronto());
        if (estado == PainelEstado.PERIGO) {
            return v.comPreco(t.T(T_EXPOSTO, decimos(e.expostoMs())), PainelTom.PERIGO);
        }
        if (l.eventoIdadeMs() >= 0 && l.eventoIdadeMs() <= FLASH_MS) {
            switch (l.eventoCodigo()) {
                case EV_CERTEIRA:
                    return v.comPreco(t.T(T_CERTEIRA, l.eventoA()), PainelTom.BOM);
                case EV_BOTE:
                    return v.comPreco(t.T(T_BOTE, l.eventoA()), PainelTom.NUCLEO);
                case EV_RASPAO:
                    return v.comPreco(t.T(T_RASPAO), PainelTom.ALERTA);
                case EV_ALVO_PERDIDO:
                    return v.comPreco(t.T(T_PERDEU), PainelTom.MUDO);
                default:
                    break;
            }
        }
        if (!e.alvo() || e.lado() == null) return v.comPreco(t.T(T_SEM_ALVO), PainelTom.MUDO);
        String lado = t.t(T_ARCO[e.lado().ordinal()]);
        if (e.acerta(ladoAtual(e))) return v.comPreco(t.T(T_NO_LADO, lado), PainelTom.NUCLEO);
        if (e.escorreMs() > 0 && e.instinto() > 0) {
            return v.comPreco(t.T(T_ESCORRE, decimos(e.escorreMs())), PainelTom.ALERTA);
        }
        return v.comPreco(t.T(T_LADO, lado), PainelTom.TEXTO);
    }

    @Override
    public void desenhar(Pincel p, PainelQuadro q) {
        PainelPaleta pal = q.c();
        Espreita e = ler(q.l());
        PainelEstado estado = q.v().estado();
        boolean certo = e.acerta(ladoAtual(e));

        p.texto(q.t().T(T_INSTINTO), X0, Y_TEXTO,
                opaco(estado == PainelEstado.CHEIO ? pal.acento() : pal.mudo()), false, 0);
        PainelPintor.textoDireita(p, e.instinto() + "/" + e.max(), X1, Y_TEXTO,
                opaco(estado == PainelEstado.PERIGO ? pal.perigo() : e.instinto() > 0 ? pal.texto() : pal.mudo()));

        // blocos de instinto
        int max = e.max();
        int vao = max > 6 ? 2 : 3;
        int larg = Math.max(3, (X1 - X0 - (max - 1) * vao) / max);
        int total = max * larg + (max - 1) * vao;
        int x = X0 + (X1 - X0 - total) / 2;
        int min = mundo == null ? 3 : Math.max(1, mundo.boteMin(q.l().kit() >= 1));
        for (int i = 0; i < max; i++, x += larg + vao) {
            boolean aceso = i < e.instinto();
            int cor = aceso ? (certo ? pal.nucleo() : pal.acento()) : pal.apagado();
            p.fill(x, Y_BLOCO, x + larg, Y_BLOCO + H_BLOCO, opaco(cor));
            if (i == min - 1) {
                // marca do instinto mínimo do bote
                p.fill(x + larg, Y_BLOCO + H_BLOCO + 1, x + larg + vao, Y_BLOCO + H_BLOCO + 3,
                        opaco(e.instinto() >= min ? pal.nucleo() : pal.mudo()));
            }
        }

        // rosa dos lados: o lado pedido aceso, o lado atual marcado
        LadoGolpe pedido = e.lado();
        LadoGolpe atual = ladoAtual(e);
        int cx = X1 - 3, cy = Y_BLOCO + H_BLOCO + 5;
        for (LadoGolpe l : LadoGolpe.values()) {
            int dx = l == LadoGolpe.FLANCO_ESQUERDO ? -3 : l == LadoGolpe.FLANCO_DIREITO ? 3 : 0;
            int dy = l == LadoGolpe.FRENTE ? -2 : l == LadoGolpe.COSTAS ? 2 : 0;
            int cor = l == pedido ? (certo ? pal.nucleo() : pal.acento()) : l == atual ? pal.mudo() : pal.apagado();
            p.fill(cx + dx - 1, cy + dy, cx + dx + 1, cy + dy + 1, opaco(cor));
        }
    }

    private static int opaco(int cor) {
        return PainelPaleta.opaco(cor);
    }

    static String decimos(long ms) {
        // Rounded up to tenths of a second; negative values give "0.0".
        long d = Math.max(0, (ms + 99) / 100);
        return (d / 10) + "." + (d % 10);
    }
}
