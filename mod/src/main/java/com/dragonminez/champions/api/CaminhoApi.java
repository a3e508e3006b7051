/*
 * Exposes a static, read-only view of a player's candidature through the candidature rules and
 * service: chosen path, step, merit, stage and unlock checks, each combined with the player's
 * legacy stage. Most queries catch RuntimeException and return a neutral value ("", 0, false or
 * NENHUM), so callers never see rule failures. Two pluggable hooks live in volatile static fields:
 * a trial-opening handler set by aoPedirProvacao and a Zeni port set by registrarZeni. Every hook
 * user copies the field into a local once, so a handler swapped mid-call is never half-used.
 */
package com.dragonminez.champions.api;

import com.dragonminez.champions.mundo.legado.LegadoServico;
import com.dragonminez.champions.mundo.nucleo.CandidaturaRegras;
import com.dragonminez.champions.mundo.universos.CandidaturaServico;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CaminhoApi {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ-Caminho");
    public static final String MEC_I = "mecI";
    public static final String TEC_I = "tecI";
    public static final String MEC_II = "mecII";
    public static final String TEC_II = "tecII";

    /**
     * estagio() converts by constant name, so these names must match the rules' stage names; a
     * rules stage with no match makes valueOf throw IllegalArgumentException, which is caught and
     * reported as NENHUM.
     */
    public enum Estagio {NENHUM, ASPIRANTE, PROVACAO, CANDIDATO}

    /**
     * Null until aoPedirProvacao registers a handler; abrirProvacao treats null as "not available
     * yet".
     */
    private static volatile Consumer<ServerPlayer> provacao;

    /**
     * Balance and charge access supplied from outside; cobrarZeni passes cobrar's boolean straight
     * back as whether the charge went through.
     */
    public interface ZeniPorta {
        long saldo(ServerPlayer p);
        boolean cobrar(ServerPlayer p, long qtd);
    }

    private static volatile ZeniPorta zeni;

    private CaminhoApi() {
    }

    /**
     * A null player yields a null state, and degrau, estagio and desbloqueado pass that null state
     * to the rules unchanged.
     */
    private static CandidaturaRegras.Estado est(ServerPlayer p) {
        return p == null ? null : CandidaturaServico.estadoDe(p.m_20148_());
    }

    /**
     * A failing legacy lookup counts as legacy stage 0 rather than aborting the caller's query.
     */
    private static int legado(ServerPlayer p) {
        try {
            return LegadoServico.estagio(p);
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    public static String caminho(ServerPlayer p) {
        CandidaturaRegras.Estado e = est(p);
        // Returns "" both when the player has no state and when no path has been chosen yet.
        return e == null || e.caminho == null ? "" : CandidaturaServico.idCaminho(e.caminho);
    }

    public static int degrau(ServerPlayer p) {
        try {
            return CandidaturaServico.regrasAtuais().degrau(est(p), legado(p));
        } catch (RuntimeException ex) {
            LOG.warn("[Caminho] degrau", ex);
            // Unlike the other queries, this failure is logged before falling back to step 0.
            return 0;
        }
    }

    public static double merito(ServerPlayer p) {
        CandidaturaRegras.Estado e = est(p);
        // Without a chosen path there is nothing to score, so 0 is returned before the rules are
        // consulted.
        if (e == null || e.caminho == null) return 0;
        try {
            return CandidaturaServico.regrasAtuais().meritoTotal(e, e.caminho, legado(p));
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    public static Estagio estagio(ServerPlayer p) {
        try {
            // maps the rules' stage onto the public enum by name
            return Estagio.valueOf(CandidaturaServico.regrasAtuais().estagio(est(p), legado(p)).name());
        } catch (RuntimeException ex) {
            return Estagio.NENHUM;
        }
    }

    public static boolean candidato(ServerPlayer p) {
        return CandidaturaRegras.candidato(est(p));
    }

    public static boolean provacaoLiberada(ServerPlayer p) {
        // True only for exactly PROVACAO; a player already at CANDIDATO gets false.
        return estagio(p) == Estagio.PROVACAO;
    }

    public static boolean desbloqueado(ServerPlayer p, String item) {
        try {
            return CandidaturaServico.regrasAtuais().desbloqueado(est(p), item, legado(p));
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public static boolean passouProvacao(ServerPlayer p) {
        try {
            return CandidaturaServico.passouProvacao(p);
        } catch (RuntimeException ex) {
            LOG.error("[Caminho] passouProvacao", ex);
            return false;
        }
    }

    public static void aoPedirProvacao(Consumer<ServerPlayer> h) {
        provacao = h;
    }

    public static void registrarZeni(ZeniPorta z) {
        zeni = z;
    }

    /**
     * With no handler registered the player gets the translatable "mundo.caminho.provacao.emBreve"
     * message and false; a handler that throws is logged and also yields false.
     */
    public static boolean abrirProvacao(ServerPlayer p) {
        Consumer<ServerPlayer> handler = provacao;
        if (handler == null) {
            p.m_213846_(Component.m_237115_("mundo.caminho.provacao.emBreve"));
            return false;
        }
        try {
            handler.accept(p);
            return true;
        } catch (RuntimeException ex) {
            LOG.error("[Caminho] a Provação falhou ao abrir", ex);
            return false;
        }
    }

    public static long saldoZeni(ServerPlayer p) {
        ZeniPorta z = zeni;
        if (z == null || p == null) {
            // -1 separates "balance unknown" (no port or no player) from a real balance of 0.
            return -1;
        }
        try {
            return z.saldo(p);
        } catch (RuntimeException ex) {
            LOG.warn("[Caminho] saldo de Zeni", ex);
            return -1;
        }
    }

    public static boolean cobrarZeni(ServerPlayer p, long quanto) {
        // A zero or negative amount succeeds without touching the port, so cobrarZeni(p, 0)
        // returns true even when no port is registered.
        if (quanto <= 0) {
            return true;
        }
        ZeniPorta z = zeni;
        if (z == null || p == null) {
            return false;
        }
        try {
            return z.cobrar(p, quanto);
        } catch (RuntimeException ex) {
            LOG.warn("[Caminho] cobrança de Zeni", ex);
            return false;
        }
    }
}
