package com.dragonminez.champions.fight;

import com.dragonminez.champions.armas.logica.K;
import com.dragonminez.common.config.LutaDivinaConfig;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Regras puras de "em luta": por que um lutador conta como lutando, quais eventos de arma e cenas
 * de reação contam como golpe, e se um clique num bloco minera ou ataca.
 */
public final class EmLutaRegras {

    private EmLutaRegras() {}

    /** JVM property; only "false" turns the fight context off. */
    public static final String JVM = "dmz.emluta.contexto";

    /** Why the local player is in a fight; FORA when not. */
    public enum Motivo { FORA, GOLPE, TRAVADO, SESSAO, ACAO }

    /** How long a hit keeps both sides in a fight, from {@link LutaDivinaConfig#emLutaMs()}. */
    public static long janelaMs() {
        try {
            return LutaDivinaConfig.atual().emLutaMs();
        } catch (RuntimeException | LinkageError e) {
            return 4000L;
        }
    }

    /** A hit at {@code ultimoMs} (-1 = never) is still within the window at {@code agoraMs}. */
    public static boolean golpeRecente(long agoraMs, long ultimoMs, long janelaMs) {
        return ultimoMs >= 0L && agoraMs - ultimoMs <= janelaMs;
    }

    /** The reason, in order: a recent hit, a lock-on, a combat session, a weapon action. */
    public static Motivo motivo(long agoraMs, long ultimoMs, long janelaMs,
                                boolean travado, boolean sessao, boolean acao) {
        if (golpeRecente(agoraMs, ultimoMs, janelaMs)) return Motivo.GOLPE;
        if (travado) return Motivo.TRAVADO;
        if (sessao) return Motivo.SESSAO;
        if (acao) return Motivo.ACAO;
        return Motivo.FORA;
    }

    /** A weapon event that lands on someone else: a hit, a block, a parry, a break. */
    public static boolean golpeDeArma(int evento, int atacante, int vitima) {
        if (atacante < 0 || vitima < 0 || atacante == vitima) return false;
        return switch (evento) {
            case K.EV.ACERTO, K.EV.BLOQUEIO, K.EV.PARRY, K.EV.PERFEITO, K.EV.QUEBRA,
                 K.EV.FINAL_ACERTO, K.EV.CHOQUE, K.EV.QUEBRA_GUARDA, K.EV.CONTRA,
                 K.EV.PROJETIL_ACERTO, K.EV.IMPACTO -> true;
            default -> false;
        };
    }

    /**
     * A reaction scene event between two fighters: hit (0), launched (1), wall (2), bounce (3),
     * ground (4), parried (7) or impact (8).
     */
    public static boolean golpeDaReacao(int evento, int a, int b) {
        if (a < 0 || b < 0 || a == b) return false;
        return switch (evento) {
            case 0, 1, 2, 3, 4, 7, 8 -> true;
            default -> false;
        };
    }

    /** The fight context decides clicks on blocks unless the JVM turns it off. */
    public static boolean contextoLigado() {
        return !"false".equalsIgnoreCase(System.getProperty(JVM, "").trim());
    }

    /**
     * Whether the click on the block mines: always with the context off; otherwise only a
     * harvestable block, and not while fighting with an enemy in the line of sight.
     */
    public static boolean coleta(boolean ligado, boolean colhivel, boolean emLuta, boolean inimigo) {
        if (!ligado) return true;
        return colhivel && !(emLuta && inimigo);
    }

    /**
     * Whether the ray from {@code olho} along {@code olhar} hits one of the boxes (grown by
     * {@code raio}) before the block, or anywhere within {@code alcanceReta} when the block is
     * passable ({@code turn}).
     */
    public static boolean inimigoPerto(Vec3 olho, Vec3 olhar, double acaboParede, boolean turn,
                                       double alcanceReta, List<AABB> alvos, double raio) {
        if (olho == null || olhar == null || alvos == null || alvos.isEmpty()) return false;
        double limite = turn ? alcanceReta : Math.min(alcanceReta, acaboParede);
        if (!(limite > 0.0)) return false;
        double[] o = {olho.f_82479_, olho.f_82480_, olho.f_82481_};
        double[] d = {olhar.f_82479_, olhar.f_82480_, olhar.f_82481_};
        double n = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        if (!(n > 0.0)) return false;
        for (int i = 0; i < 3; i++) d[i] /= n;
        for (AABB caixa : alvos) {
            if (caixa == null) continue;
            double[] min = {caixa.f_82288_ - raio, caixa.f_82289_ - raio, caixa.f_82290_ - raio};
            double[] max = {caixa.f_82291_ + raio, caixa.f_82292_ + raio, caixa.f_82293_ + raio};
            double entra = 0.0, sai = limite;
            boolean fora = false;
            for (int i = 0; i < 3 && !fora; i++) {
                if (Math.abs(d[i]) < 1e-12) {
                    fora = o[i] < min[i] || o[i] > max[i];
                } else {
                    double t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
                    entra = Math.max(entra, Math.min(t1, t2));
                    sai = Math.min(sai, Math.max(t1, t2));
                    fora = entra > sai;
                }
            }
            if (!fora) return true;
        }
        return false;
    }
}
