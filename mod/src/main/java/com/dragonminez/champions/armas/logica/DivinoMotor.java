package com.dragonminez.champions.armas.logica;

import java.util.List;

/**
 * Regras do motor para os estilos divinos (luta divina). Os interruptores são
 * copiados do config por {@code LutaDivinaMotor.aplicar}.
 */
public final class DivinoMotor {
    private DivinoMotor() {}

    // ---- interruptores (padrões do LutaDivinaConfig) ----
    public static boolean voltaB = true, ramosNoFinal = true, ramosDirecao = true, contraAuto = true,
        paradaPeso = true, recuoRecebido = true, posturaLimpo = true, semGuarda = true,
        correnteDoAr = true, ritmoDaFicha = true, escolas = true, marca = true, armadura = true;
    public static double paradaGuardaFracao = 0.7;
    public static double marcaMs = 2000, marcaCirculoMs = 3500;
    public static double armaduraPvpMult = 0.75, armaduraEmpurraAtacante = 0.45;
    /** Cancel antecipado: quanto antes da emenda ainda vale, e a mistura mínima. */
    public static double emendaAdiantadaMaxMs = 150, misturaMinMs = 40;

    /** Escolas: 0 nenhuma, 1 neutro, 2 frente, 3 trás. */
    public static final int NEUTRO = 1, FRENTE = 2, TRAS = 3;

    /** A escola escolhida pela entrada para frente/trás no início da corrente. */
    public static int escolaDaDirecao(double frente) {
        return frente > 0 ? FRENTE : frente < 0 ? TRAS : NEUTRO;
    }

    /** O estilo da escola; sem estilo para ela, o próprio estilo. */
    public static Estilo daEscola(Estilo e, int escola) {
        if (e == null) return null;
        Estilo s = switch (escola) {
            case NEUTRO -> e.escolaNeutro;
            case FRENTE -> e.escolaFrente;
            case TRAS -> e.escolaTras;
            default -> null;
        };
        return s != null ? s : e;
    }

    /** A corrente de chão da volta atual (B com voltaB e volta 1). */
    public static List<Passo> corrente(Estilo e, Lutador l) {
        return e.divino && voltaB && l.volta == 1 && !e.comboB.isEmpty() ? e.comboB : e.combo;
    }

    /** A corrente de ar da volta atual. */
    public static List<Passo> correnteAr(Estilo e, Lutador l) {
        return e.divino && voltaB && l.volta == 1 && !e.arB.isEmpty() ? e.arB : e.ar;
    }

    /** A corrente fechou: alterna a volta entre A e B quando o estilo tem a volta B. */
    public static void fimDaCorrente(Estilo e, Lutador l) {
        boolean temB = !e.comboB.isEmpty() || !e.arB.isEmpty() || e.lancadorB != null || e.finalBaixoB != null;
        l.volta = e.divino && voltaB && temB ? 1 - (l.volta & 1) : 0;
    }

    /** Ramo do micro-dash pela direção (CadeiaRegras: 2 trás, 3 esquerda, 4 direita); null sem ramo. */
    public static Passo ramoDaDirecao(Estilo e, int dir) {
        if (e == null || !e.divino || !ramosDirecao) return null;
        return switch (dir) {
            case 2 -> e.recuo;
            case 3 -> e.rodeioE;
            case 4 -> e.rodeioD;
            default -> null;
        };
    }

    /** Com ramosNoFinal, só o último elo da corrente (ou um passo fora dela) busca alvo de final. */
    public static boolean ultimoElo(Estilo e, Passo p) {
        if (e == null || p == null || !e.divino || !e.ramosNoFinal || !ramosNoFinal) return true;
        for (List<Passo> c : List.of(e.combo, e.comboB, e.ar, e.arB)) {
            int i = c.indexOf(p);
            if (i >= 0) return i == c.size() - 1;
        }
        return true;
    }

    /** Multiplicador do recuo que o estilo recebe. */
    public static double recuoDe(Estilo e) {
        return e != null && e.divino && recuoRecebido ? e.recuoRecebido : 1.0;
    }
}
