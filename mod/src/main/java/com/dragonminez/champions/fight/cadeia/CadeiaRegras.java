package com.dragonminez.champions.fight.cadeia;

import com.dragonminez.champions.combat.furia.FuriaRegras;
import com.dragonminez.common.config.LutaChainConfig;

/**
 * A logica pura da corrente: pra ESCOLHER o proximo golpe. Nada de Minecraft, o
 * chamador converte o mundo num {@link Entrada} e pergunta.
 */
public final class CadeiaRegras {
    private CadeiaRegras() {}

    // ramos
    public static final int CORRENTE = 0, PAUSA = 1, INVESTIDA = 2, RECUO = 3, RODEIO = 4;
    // direcao do toque (0 nada, 1 frente..4 dir)
    public static final int NENHUMA = 0, FRENTE = 1, TRAS = 2, ESQ = 3, DIR = 4;
    /** Intervalo minimo entre avisos. */
    public static final long AVISO_MIN_MS = 150;

    /**
     * O estado que a decisao precisa, ja mastigado pelo chamador.
     * {@code gapMs} = tempo desde o ultimo golpe EXECUTADO; {@code periodoMs} a
     * cadencia em milissegundos.
     */
    public record Entrada(boolean punhoBase, int direcao, boolean viaDash, boolean dashRecente,
                          long gapMs, long periodoMs, boolean comboVivo, boolean anteriorCorrente,
                          boolean ultimaVaga, int mod) {}

    /** Periodo do golpe em milissegundos (50ms por tick). */
    public static long periodoMs(float fator) {
        // FuriaRegras.periodoCliente returns ticks, and each tick is 50 ms.
        return FuriaRegras.periodoCliente(fator) * 50L;
    }

    /**
     * A cadeia viva: gap ate (ceil(fator) + 30) ticks. Fator nao finito conta como 200.
     */
    public static boolean comboVivo(long gapMs, float fatorCpm) {
        if (gapMs < 0) return false;
        // Examples: a factor of 12.3 gives ceil 13 plus 30, which is 43 ticks or 2150 ms. A NaN
        // factor gives 230 ticks, or 11500 ms. A negative gap means there has been no hit yet, so
        // the combo is not alive.
        return gapMs <= ((int) Math.ceil(Float.isFinite(fatorCpm) ? fatorCpm : 200.0) + 30) * 50L;
    }

    public static int ramoDaDirecao(int direcao) {
        return switch (direcao) {
            case FRENTE -> INVESTIDA;
            case TRAS -> RECUO;
            case ESQ, DIR -> RODEIO;
            default -> CORRENTE;
        };
    }

    /**
     * O ramo a PROPOR pro aviso. Direcao tem prioridade; na ultima vaga com mod
     * diferente de {@code MOD_NADA} fica a corrente; senao, pausa se couber.
     */
    public static int propor(Entrada e, LutaChainConfig c) {
        if (c == null || !c.branches() || e == null || !e.punhoBase()) return CORRENTE;
        int d = e.direcao();
        // Direction is checked first, so a direction tap wins even on the last vaga with a mod
        // set.
        if (d != NENHUMA && c.directionBranch()
                && (e.viaDash() ? c.directionByDash() : c.directionByTap())) return ramoDaDirecao(d);
        if (e.ultimaVaga() && e.mod() != CadeiaCodigo.MOD_NADA) return CORRENTE;
        if (c.pauseBranch() && pausa(e, c.pauseMs())) return PAUSA;
        return CORRENTE;
    }

    /**
     * O ramo a EXECUTAR: a pausa aceita a tolerancia do config, a direcao via dash
     * exige dash recente. Ramo que falha vira corrente.
     */
    public static int validar(int pedido, Entrada e, LutaChainConfig c) {
        if (c == null || !c.branches() || e == null || !e.punhoBase()) return CORRENTE;
        return switch (pedido) {
            case PAUSA -> {
                if (!c.pauseBranch()) yield CORRENTE;
                if (e.ultimaVaga() && e.mod() != CadeiaCodigo.MOD_NADA) yield CORRENTE;
                // Validation subtracts the tolerance, so a pause proposed with pauseMs still
                // passes here when timing drifts. With periodo 500, pauseMs 300 and tolerance 100,
                // a pause is proposed from a gap of 800 and accepted from 700.
                yield pausa(e, c.pauseMs() - c.pauseToleranceMs()) ? PAUSA : CORRENTE;
            }
            case INVESTIDA, RECUO, RODEIO -> {
                // The requested branch must match the current direction. If the player tapped
                // another way since the proposal, the result falls back to the chain.
                if (!c.directionBranch() || ramoDaDirecao(e.direcao()) != pedido) yield CORRENTE;
                // A recent dash is required only at validation. propor does not check it.
                if (e.viaDash()) yield (c.directionByDash() && e.dashRecente()) ? pedido : CORRENTE;
                yield c.directionByTap() ? pedido : CORRENTE;
            }
            default -> CORRENTE;
        };
    }

    private static boolean pausa(Entrada e, long toleranciaMs) {
        return e.gapMs() >= 0 && e.comboVivo() && e.anteriorCorrente()
                && e.gapMs() >= e.periodoMs() + Math.max(0, toleranciaMs);
    }

    // === consequencia do ramo ===

    /** Vaga aceita: pausa devolve -1, investida 0, os demais a vaga propria. */
    public static int aceito(int ramo, int vagaPropria) {
        return switch (ramo) {
            case PAUSA -> -1;
            case INVESTIDA -> 0;
            default -> vagaPropria;
        };
    }

    /** Vaga depois do golpe: pausa devolve -1, investida 0, os demais a mesma vaga. */
    public static int vagaDepois(int ramo, int vaga) {
        return switch (ramo) {
            case PAUSA -> -1;
            case INVESTIDA -> 0;
            default -> vaga;
        };
    }

    /** Vagas ate 2 = classe 0, as demais = classe 1. */
    public static int classeDaVaga(int vaga) {
        return vaga <= 2 ? 0 : 1;
    }

    /**
     * A classe do golpe: pausa 1, investida 1 so no ar, recuo e rodeio 0,
     * corrente segue a vaga.
     */
    public static int classeDoRamo(int ramo, int vaga, boolean ar) {
        return switch (ramo) {
            case PAUSA -> 1;
            case INVESTIDA -> ar ? 1 : 0;
            case RECUO, RODEIO -> 0;
            default -> classeDaVaga(vaga);
        };
    }

    public static double danoDoRamo(int ramo, LutaChainConfig c) {
        return switch (ramo) {
            case PAUSA -> c.pauseDamage();
            case INVESTIDA -> c.lungeDamage();
            case RECUO -> c.backDamage();
            case RODEIO -> c.sideDamage();
            default -> 1.0;
        };
    }

    /** Empurrao por ramo. A investida so empurra a mais no ar. */
    public static double empurraDoRamo(int ramo, LutaChainConfig c, boolean ar) {
        return switch (ramo) {
            case PAUSA -> c.pausePush();
            case INVESTIDA -> ar ? c.lungePush() : 1.0;
            case RECUO -> c.backPush();
            case RODEIO -> c.sidePush();
            default -> 1.0;
        };
    }

    /** Piso do intervalo ATE o impacto. Pausa soma a espera antes do golpe. */
    public static long intervaloMinimoMs(int ramo, long periodoMs, LutaChainConfig c) {
        // For example, periodo 500, pauseMs 300 and tolerance 100 give 700.
        return ramo == PAUSA ? periodoMs + c.pauseMs() - c.pauseToleranceMs() : periodoMs;
    }

    /**
     * Dano do ramo limitado pela razao entre o intervalo minimo e o periodo.
     */
    public static double danoParelho(int ramo, long periodoMs, LutaChainConfig c) {
        // For non-pause branches the ratio is 1, so their damage is capped at 1.0. For a pause
        // with the numbers above, the ratio is 1.4, so pauseDamage 1.6 is capped to 1.4. A
        // non-positive period forces a ratio of 1.
        double razao = periodoMs <= 0 ? 1.0 : (double) intervaloMinimoMs(ramo, periodoMs, c) / periodoMs;
        return Math.min(danoDoRamo(ramo, c), razao);
    }

    /** DPS do ramo relativo ao da corrente. */
    public static double dpsRelativo(int ramo, long periodoMs, LutaChainConfig c) {
        // With the numbers above, 1.4 × 500 / 700 gives 1.0. After the cap, no branch outdoes the
        // chain's damage per second.
        return danoParelho(ramo, periodoMs, c) * periodoMs / intervaloMinimoMs(ramo, periodoMs, c);
    }

    /**
     * Janela do rush de KI da emenda, em ms desde o ultimo golpe EXECUTADO, com
     * o combo vivo. A margem aperta (positiva) ou alarga (negativa) os dois extremos.
     */
    public static boolean naEmenda(long emendaMs, boolean comboVivo, LutaChainConfig c, long margemMs) {
        // The emendaMs >= 0 test keeps "no executed hit yet" (negative) outside the window even
        // when the bounds go negative.
        return c != null && c.rushKi() && comboVivo
                && emendaMs >= 0 && emendaMs >= c.rushKiFromMs() + margemMs
                && emendaMs <= c.rushKiToMs() - margemMs;
    }

    // Servidor: margem positiva (janela mais estreita). Cliente: margem negativa
    // (janela mais larga).
    public static boolean naEmendaServidor(long emendaMs, boolean comboVivo, LutaChainConfig c) {
        // For example, from 200, to 600 and margin 50 give a server window of 250..550 and a
        // client window of 150..650. The client window contains the server one.
        return c != null && naEmenda(emendaMs, comboVivo, c, c.rushKiMarginMs());
    }

    public static boolean naEmendaCliente(long emendaMs, boolean comboVivo, LutaChainConfig c) {
        return c != null && naEmenda(emendaMs, comboVivo, c, -c.rushKiMarginMs());
    }

    /**
     * Intervalo entre AVISOS: aceito sem aviso anterior (negativo) ou apos
     * max(AVISO_MIN_MS, periodo/2).
     */
    public static boolean avisoAceito(long desdeUltimoMs, long periodoMs) {
        // For example, periodo 500 requires 250 ms between avisos, while periodo 200 is raised to
        // the 150 ms floor.
        return desdeUltimoMs < 0 || desdeUltimoMs >= Math.max(AVISO_MIN_MS, periodoMs / 2);
    }

    /**
     * Direcao do toque: a tecla mais recente dentro da janela vence.
     *
     * @param lastPressMs [frente, tras, esq, dir] em ms
     */
    public static int direcaoDoToque(long agoraMs, long[] lastPressMs, int pressWindowMs) {
        if (lastPressMs == null || lastPressMs.length < 4) return NENHUMA;
        int melhor = NENHUMA;
        long melhorT = Long.MIN_VALUE;
        for (int i = 0; i < 4; i++) {
            long t = lastPressMs[i];
            // Long.MIN_VALUE marks a key never pressed. Skipping it also keeps agoraMs - t from
            // overflowing.
            if (t == Long.MIN_VALUE) continue;
            // Presses stamped after agoraMs are ignored. Because the comparison below is strict,
            // equal timestamps keep the lower index, so frente beats tras.
            if (agoraMs - t < 0 || agoraMs - t > pressWindowMs) continue;
            if (t > melhorT) {
                melhorT = t;
                melhor = i + 1; // indices [frente, tras, esq, dir] → enum FRENTE..DIR
            }
        }
        return melhor;
    }

    /**
     * Input analogico: o eixo dominante por magnitude vence. Empate exato = frente/tras.
     */
    public static int direcaoDosEixos(float lado, float frente) {
        // Examples: lado 0.5 with frente -0.5 gives TRAS. Negative lado is ESQ, and both zero is
        // NENHUMA.
        if (Math.abs(frente) >= Math.abs(lado) && frente != 0f) return frente > 0f ? FRENTE : TRAS;
        if (lado != 0f) return lado < 0f ? ESQ : DIR;
        return NENHUMA;
    }
}
