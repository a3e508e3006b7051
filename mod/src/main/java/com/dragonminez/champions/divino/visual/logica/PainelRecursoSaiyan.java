package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Painel de recurso dos Saiyan: a chama (tempo restante da fase de chama) e a brasa acumulada,
 * que decide se a forma se mantém no interior.
 *
 * <p>Canais (DeusSaiyajin.painel): 0 fase (0 = chama), 1 brasa, 2 chama restante (ms),
 * 3 pausada em décimos, 4 janela plena restante (ms), 5 bandeiras (pausada, plena, alerta,
 * zenkai pronto, preço cobra, graça, dreno no interior), 6 chama máxima em décimos,
 * 7 brasa mínima, 8 brasa máxima, 9 bônus em %, 10 brasa mínima para reacender.
 */
public final class PainelRecursoSaiyan implements PainelRecurso {

    public static final String RACA = "saiyan";

    // CODIGOS DE EVENTO (DeusSaiyajin)
    public static final int EV_INTERIOR = 100;
    public static final int EV_QUEIMOU = 101;
    public static final int EV_APAGOU = 102;
    public static final int EV_REACENDEU = 103;
    public static final int EV_ZENKAI = 104;
    public static final int EV_DEVOLVEU = 105;
    public static final long FLASH_MS = 1_500L;

    static final String K = "hud.dragonminez.divino.painel.saiyan.";
    public static final String T_CHAMA = K + "chama";
    public static final String T_INTERIOR = K + "interior";
    public static final String T_BRASA = K + "brasa";
    public static final String T_PAUSADA = K + "pausada";
    public static final String T_PLENA = K + "plena";
    public static final String T_ALERTA = K + "alerta";
    public static final String T_APAGOU = K + "apagou";
    public static final String T_QUEIMOU = K + "queimou";
    public static final String T_REACENDEU = K + "reacendeu";
    public static final String T_ZENKAI = K + "zenkai";
    public static final String T_DEVOLVEU = K + "devolveu";
    public static final String T_FALTA = K + "falta";

    static final int X0 = 12, X1 = 94;
    static final int Y_TEXTO = 3, Y_CHAMA = 13, H_CHAMA = 4, Y_BRASA = 19, H_BRASA = 3;

    /** O estado da chama lido dos canais. */
    public record Chama(int fase, int brasa, long chamaMs, long pausadaMs, long plenaMs, boolean pausada,
            boolean plena, boolean alerta, boolean zenkai, boolean cobra, boolean graca, boolean dreno,
            long chamaMaxMs, int brasaMin, int brasaMax, int bonusPct, int reacenderMin) {

        /** Fora da fase de chama a forma está no interior. */
        public boolean interior() {
            return fase != 0;
        }

        /** Brasa entre 0 e 1 sobre a brasa máxima. */
        public float brasaFracao() {
            return Math.max(0F, Math.min(1F, (float) brasa / Math.max(1, brasaMax)));
        }

        /** Chama restante entre 0 e 1 sobre a chama máxima (pausada conta o tempo guardado). */
        public float chamaFracao() {
            long resta = pausada ? pausadaMs : chamaMs;
            return chamaMaxMs <= 0 ? 0F : Math.max(0F, Math.min(1F, (float) resta / chamaMaxMs));
        }
    }

    public static Chama ler(PainelLeitura l) {
        int brasaMax = Math.max(1, l.valor(8));
        return new Chama(l.valor(0), Math.max(0, Math.min(brasaMax, l.valor(1))), Math.max(0L, l.falta(2)),
                Math.max(0L, l.valor(3)) * 100L, Math.max(0L, l.falta(4)),
                l.bit(5, 0), l.bit(5, 1), l.bit(5, 2), l.bit(5, 3), l.bit(5, 4), l.bit(5, 5), l.bit(5, 6),
                Math.max(0L, l.valor(6)) * 100L, Math.max(0, l.valor(7)), brasaMax, Math.max(0, l.valor(9)),
                Math.max(0, l.valor(10)));
    }

    public static PainelEstado estado(Chama c) {
        // The warning comes first; then the interior or a full window count as full.
        if (c.alerta()) return PainelEstado.PERIGO;
        if (c.interior() || c.plena()) return PainelEstado.CHEIO;
        return c.brasa() <= 0 ? PainelEstado.VAZIO : PainelEstado.MEIO;
    }

    @Override
    public PainelVista ver(PainelLeitura l, PainelTextos t, long agoraMs) {
        Chama c = ler(l);
        PainelEstado estado = estado(c);
        PainelVista v = PainelVista.de(estado).comDom(c.brasa() >= c.reacenderMin(), c.plena());
        if (estado == PainelEstado.PERIGO) {
            return v.comPreco(t.T(T_ALERTA, c.brasaMin()), PainelTom.PERIGO);
        }
        if (l.eventoIdadeMs() >= 0 && l.eventoIdadeMs() <= FLASH_MS) {
            switch (l.eventoCodigo()) {
                case EV_INTERIOR:
                    return v.comPreco(t.T(T_INTERIOR), PainelTom.NUCLEO);
                case EV_APAGOU:
                    return v.comPreco(t.T(T_APAGOU), PainelTom.PERIGO);
                case EV_QUEIMOU:
                    return v.comPreco(t.T(T_QUEIMOU, l.eventoA()), PainelTom.ALERTA);
                case EV_REACENDEU:
                    return v.comPreco(t.T(T_REACENDEU), PainelTom.BOM);
                case EV_ZENKAI:
                    return v.comPreco(t.T(T_ZENKAI), PainelTom.NUCLEO);
                case EV_DEVOLVEU:
                    return v.comPreco(t.T(T_DEVOLVEU, decimos(l.eventoA())), PainelTom.BOM);
                default:
                    break;
            }
        }
        if (c.plena()) return v.comPreco(t.T(T_PLENA, decimos(c.plenaMs())), PainelTom.NUCLEO);
        if (c.pausada()) return v.comPreco(t.T(T_PAUSADA, decimos(c.pausadaMs())), PainelTom.MUDO);
        if (c.interior()) return v.comPreco(t.T(T_INTERIOR), PainelTom.BOM);
        if (c.cobra() && c.brasa() < c.brasaMin()) {
            return v.comPreco(t.T(T_FALTA, c.brasaMin() - c.brasa()), PainelTom.TEXTO);
        }
        return v;
    }

    @Override
    public void desenhar(Pincel p, PainelQuadro q) {
        PainelPaleta pal = q.c();
        Chama c = ler(q.l());
        PainelEstado estado = q.v().estado();
        boolean perigo = estado == PainelEstado.PERIGO;

        // linha de cima: rótulo e o tempo da chama (ou a brasa no interior)
        p.texto(q.t().T(c.interior() ? T_INTERIOR : T_CHAMA), X0, Y_TEXTO,
                opaco(estado == PainelEstado.CHEIO ? pal.acento() : pal.mudo()), false, 0);
        String valor = c.interior() ? c.brasa() + "/" + c.brasaMax()
                : PainelPintor.relogio(c.pausada() ? c.pausadaMs() : c.chamaMs());
        PainelPintor.textoDireita(p, valor, X1, Y_TEXTO,
                opaco(perigo ? pal.perigo() : c.plena() ? pal.nucleo() : pal.texto()));

        // barra da chama, que pulsa no alerta
        float pulso = perigo ? PainelAnim.pulso(q.agoraMs(), q.reduzido()) : 1F;
        int corChama = perigo ? Cor.mix(pal.rubro(), pal.perigo(), 0.35D + 0.65D * pulso)
                : c.plena() ? pal.nucleo() : pal.acento();
        float chama = c.interior() ? 1F : q.a().deslize(0, c.chamaFracao(), q.agoraMs(), 70F);
        PainelPintor.barra(p, X0, Y_CHAMA, X1 - X0, H_CHAMA, chama, corChama, pal.apagado());

        // barra da brasa, com a marca da brasa mínima
        float brasa = q.a().deslize(1, c.brasaFracao(), q.agoraMs(), 70F);
        int corBrasa = c.brasa() >= c.brasaMin() ? pal.brasa() : pal.alerta();
        PainelPintor.barra(p, X0, Y_BRASA, X1 - X0, H_BRASA, brasa, corBrasa, pal.apagado());
        if (c.brasaMin() > 0 && c.brasaMin() < c.brasaMax()) {
            int mx = X0 + Math.round((X1 - X0) * (float) c.brasaMin() / c.brasaMax());
            p.fill(mx, Y_BRASA - 1, mx + 1, Y_BRASA + H_BRASA + 1,
                    opaco(c.brasa() >= c.brasaMin() ? pal.nucleo() : pal.mudo()));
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
