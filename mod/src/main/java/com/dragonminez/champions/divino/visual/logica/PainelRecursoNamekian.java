package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Painel de recurso dos Namekian: os sete orbes, a roda de desejos aberta e a guarda.
 *
 * <p>Canais (SeteOrbes.painel): 0 orbes, 1 máximo, 2 próximo orbe (ms), 3 roda restante (ms),
 * 4 poder restante (ms), 5 guarda restante (ms), 6 teto da guarda em décimos, 7 dreno em %,
 * 8 bandeiras (em combate, postura quebrada, cheio, poder, guarda, roda), 9 preço da postura,
 * 10 duração da roda (ms), 11 intervalo entre orbes (ms).
 */
public final class PainelRecursoNamekian implements PainelRecurso {

    public static final String RACA = "namekian";

    // CODIGOS DE EVENTO (SeteOrbes)
    public static final int EV_ORBE = 100;
    public static final int EV_REGENEROU = 101;
    public static final int EV_RODA_ABRIU = 102;
    public static final int EV_DESEJO = 103;
    public static final int EV_ESTILHACOU = 104;
    public static final int EV_RODA_FECHOU = 105;
    public static final int EV_GUARDA_ACABOU = 106;
    public static final long FLASH_MS = 1_500L;

    static final String K = "hud.dragonminez.divino.painel.namekian.";
    public static final String T_ORBES = K + "orbes";
    public static final String T_RODA = K + "roda";
    public static final String T_PODER = K + "poder";
    public static final String T_GUARDA = K + "guarda";
    public static final String T_POSTURA = K + "postura";
    public static final String T_ORBE = K + "orbe";
    public static final String T_DESEJO = K + "desejo";
    public static final String T_ESTILHACOU = K + "estilhacou";
    public static final String T_FORA_LUTA = K + "fora_luta";
    public static final String T_PROXIMO = K + "proximo";

    static final int X0 = 12, X1 = 94;
    static final int Y_TEXTO = 3, Y_ORBES = 16, R_ORBE = 3;

    /**
     * Ponte de entrada do cliente: nome da tecla de cada direção (0 frente, 1 esquerda,
     * 2 direita, outra trás), a direção segurada (-1 nenhuma) e a postura de 0 a 1 (-1 sem
     * leitura).
     */
    public interface Entrada {
        /** Entrada padrão, sem jogo: teclas fixas, nenhuma direção, postura desconhecida. */
        Entrada PADRAO = new Entrada() {
            @Override
            public String tecla(int direcao) {
                return switch (direcao) {
                    case 0 -> "W";
                    case 1 -> "A";
                    case 2 -> "D";
                    default -> "S";
                };
            }

            @Override
            public int direcao() {
                return -1;
            }

            @Override
            public float postura() {
                return -1f;
            }
        };

        String tecla(int direcao);

        int direcao();

        float postura();
    }

    /** Os orbes lidos dos canais, com a postura vinda da entrada (-1 sem leitura). */
    public record Orbes(int orbes, int max, long proximaMs, long rodaMs, long poderMs, long guardaMs,
            int guardaCapDecimos, int drenoPct, boolean emCombate, boolean posturaQuebrada, boolean cheio,
            boolean poder, boolean guarda, boolean roda, int precoPostura, long rodaDuracaoMs,
            long intervaloMs, float postura) {

        /** Fração até o próximo orbe (0 quando parado). */
        public float proximaFracao() {
            if (proximaMs <= 0 || intervaloMs <= 0) return 0F;
            return Math.max(0F, Math.min(1F, 1F - (float) proximaMs / intervaloMs));
        }
    }

    private final Entrada entrada;

    public PainelRecursoNamekian(Entrada entrada) {
        this.entrada = entrada == null ? Entrada.PADRAO : entrada;
    }

    /** A ponte de entrada deste painel. */
    public Entrada entrada() {
        return entrada;
    }

    public static Orbes ler(PainelLeitura l, float postura) {
        int max = Math.max(1, Math.min(7, l.valor(1)));
        return new Orbes(Math.max(0, Math.min(max, l.valor(0))), max, Math.max(0L, l.falta(2)),
                Math.max(0L, l.falta(3)), Math.max(0L, l.falta(4)), Math.max(0L, l.falta(5)),
                Math.max(0, l.valor(6)), Math.max(0, l.valor(7)),
                l.bit(8, 0), l.bit(8, 1), l.bit(8, 2), l.bit(8, 3), l.bit(8, 4), l.bit(8, 5),
                Math.max(0, l.valor(9)), Math.max(0L, l.valor(10)), Math.max(0L, l.valor(11)),
                Float.isFinite(postura) ? postura : -1F);
    }

    public static PainelEstado estado(Orbes o) {
        // A broken posture costs orbs, so it shows as danger before anything else.
        if (o.posturaQuebrada() && o.precoPostura() > 0) return PainelEstado.PERIGO;
        if (o.cheio() || o.roda()) return PainelEstado.CHEIO;
        return o.orbes() <= 0 ? PainelEstado.VAZIO : PainelEstado.MEIO;
    }

    @Override
    public PainelVista ver(PainelLeitura l, PainelTextos t, long agoraMs) {
        Orbes o = ler(l, entrada.postura());
        PainelEstado estado = estado(o);
        PainelVista v = PainelVista.de(estado).comDom(o.orbes() > 0 && !o.roda(), o.roda());
        if (estado == PainelEstado.PERIGO) {
            return v.comPreco(t.T(T_POSTURA, o.precoPostura()), PainelTom.PERIGO);
        }
        if (l.eventoIdadeMs() >= 0 && l.eventoIdadeMs() <= FLASH_MS) {
            switch (l.eventoCodigo()) {
                case EV_ORBE:
                case EV_REGENEROU:
                    return v.comPreco(t.T(T_ORBE, o.orbes(), o.max()), PainelTom.BOM);
                case EV_DESEJO:
                    return v.comPreco(t.T(T_DESEJO), PainelTom.NUCLEO);
                case EV_ESTILHACOU:
                    return v.comPreco(t.T(T_ESTILHACOU), PainelTom.ALERTA);
                default:
                    break;
            }
        }
        if (o.roda()) {
            int dir = entrada.direcao();
            String tecla = dir < 0 ? "" : entrada.tecla(dir);
            return v.comPreco(t.T(T_RODA, tecla, decimos(o.rodaMs())), PainelTom.NUCLEO);
        }
        if (o.poder()) return v.comPreco(t.T(T_PODER, decimos(o.poderMs())), PainelTom.NUCLEO);
        if (o.guarda()) return v.comPreco(t.T(T_GUARDA, decimos(o.guardaMs())), PainelTom.BOM);
        if (!o.emCombate() && !o.cheio()) return v.comPreco(t.T(T_FORA_LUTA), PainelTom.MUDO);
        if (o.proximaMs() > 0) return v.comPreco(t.T(T_PROXIMO, decimos(o.proximaMs())), PainelTom.TEXTO);
        return v;
    }

    @Override
    public void desenhar(Pincel p, PainelQuadro q) {
        PainelPaleta pal = q.c();
        Orbes o = ler(q.l(), entrada.postura());
        PainelEstado estado = q.v().estado();

        p.texto(q.t().T(T_ORBES), X0, Y_TEXTO,
                opaco(estado == PainelEstado.CHEIO ? pal.acento() : pal.mudo()), false, 0);
        PainelPintor.textoDireita(p, o.orbes() + "/" + o.max(), X1, Y_TEXTO,
                opaco(estado == PainelEstado.PERIGO ? pal.perigo() : o.orbes() > 0 ? pal.texto() : pal.mudo()));

        // fileira de orbes, centrada entre X0 e X1
        int passo = (X1 - X0) / Math.max(1, o.max());
        int x = X0 + passo / 2;
        float falta = o.proximaFracao();
        for (int i = 0; i < o.max(); i++, x += passo) {
            boolean aceso = i < o.orbes();
            int cor = aceso ? (o.roda() ? pal.nucleo() : pal.acento()) : pal.apagado();
            p.fill(x - R_ORBE, Y_ORBES - R_ORBE + 1, x + R_ORBE, Y_ORBES + R_ORBE - 1, opaco(cor));
            p.fill(x - R_ORBE + 1, Y_ORBES - R_ORBE, x + R_ORBE - 1, Y_ORBES + R_ORBE, opaco(cor));
            if (aceso) {
                p.fill(x - 1, Y_ORBES - 2, x, Y_ORBES - 1, opaco(Cor.mix(cor, 0xFFFFFF, 0.6D)));
            } else if (i == o.orbes() && falta > 0.02F) {
                // próximo orbe: enche de baixo para cima
                int alto = Math.max(1, Math.round(2 * R_ORBE * falta));
                p.fill(x - R_ORBE + 1, Y_ORBES + R_ORBE - alto, x + R_ORBE - 1, Y_ORBES + R_ORBE,
                        opaco(Cor.mix(pal.acento(), pal.apagado(), 0.55D)));
            }
        }
        // postura: traço fino sob os orbes
        if (o.postura() >= 0F) {
            PainelPintor.barra(p, X0, Y_ORBES + R_ORBE + 3, X1 - X0, 1, o.postura(),
                    o.posturaQuebrada() ? pal.perigo() : pal.mudo(), pal.apagado());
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
