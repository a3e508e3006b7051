package com.dragonminez.champions.sagarof;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/**
 * Portas de acesso à saga ROF: missões, cenas e reprise.
 *
 * <p>Enquanto nada for instalado, cada porta é uma implementação vazia (NADA): consultas
 * devolvem vazio e escritas devolvem {@link #INDISPONIVEL}.
 */
public final class SagaPortas {

    private SagaPortas() {}

    /** Código devolvido pelas escritas quando a porta não está instalada. */
    public static final String INDISPONIVEL = "saga_indisponivel";

    /** Missões da saga. */
    public interface Missoes {
        String estadoJson(ServerPlayer para, String sagaId);
        boolean concluida(ServerPlayer para, String sagaId);
        int ultimaConcluida(ServerPlayer para, String sagaId);
        String concluir(ServerPlayer sp, String sagaId, String missao);
        String liberar(ServerPlayer sp, String sagaId, String missao);
        String resetar(ServerPlayer sp, String sagaId, String missao);
        String recarregar();
    }

    /** Cenas da saga. */
    public interface Cenas {
        String tocar(ServerPlayer sp, String sagaId);
        String tocarInstancia(String cenaId, String instanciaId);
        boolean parar(ServerPlayer sp);
        String recarregar();
    }

    /** Reprise da saga. */
    public interface Reprise {
        String estadoJson(ServerPlayer para);
        int estrelas(ServerPlayer para, String sagaId);
        String iniciar(ServerPlayer sp, String sagaId);
        String conceder(ServerPlayer sp, String sagaId, int lvl3, String comando);
        String recarregar();
    }

    /* Implementações vazias, usadas até alguém instalar a porta. */
    private static final Missoes MISSOES_NADA = new Missoes() {
        // Empty ports answer reads with empty text, false or 0. Writes return INDISPONIVEL, so
        // callers can tell a missing port from a failed write.
        public String estadoJson(ServerPlayer p, String s) { return ""; }
        public boolean concluida(ServerPlayer p, String s) { return false; }
        public int ultimaConcluida(ServerPlayer p, String s) { return 0; }
        public String concluir(ServerPlayer sp, String s, String m) { return INDISPONIVEL; }
        public String liberar(ServerPlayer sp, String s, String m) { return INDISPONIVEL; }
        public String resetar(ServerPlayer sp, String s, String m) { return INDISPONIVEL; }
        public String recarregar() { return ""; }
    };
    private static final Cenas CENAS_NADA = new Cenas() {
        public String tocar(ServerPlayer sp, String s) { return INDISPONIVEL; }
        public String tocarInstancia(String c, String i) { return INDISPONIVEL; }
        public boolean parar(ServerPlayer sp) { return false; }
        public String recarregar() { return ""; }
    };
    private static final Reprise REPRISE_NADA = new Reprise() {
        public String estadoJson(ServerPlayer p) { return ""; }
        public int estrelas(ServerPlayer p, String s) { return 0; }
        public String iniciar(ServerPlayer sp, String s) { return INDISPONIVEL; }
        public String conceder(ServerPlayer sp, String s, int l3, String c) { return INDISPONIVEL; }
        public String recarregar() { return ""; }
    };

    /**
     * volatile lets an install from one thread be seen by all others without locking.
     */
    private static volatile Missoes missoes = MISSOES_NADA;
    private static volatile Cenas cenas = CENAS_NADA;
    private static volatile Reprise reprise = REPRISE_NADA;

    /* Acesso às portas; devolvem NADA até a instalação. */
    public static Missoes missoes() { return missoes; }
    public static Cenas cenas() { return cenas; }
    public static Reprise reprise() { return reprise; }

    /** Instala uma implementação real em cada porta. */
    public static void instalarMissoes(Missoes impl) { missoes = Objects.requireNonNull(impl); }
    public static void instalarCenas(Cenas impl) { cenas = Objects.requireNonNull(impl); }
    public static void instalarReprise(Reprise impl) { reprise = Objects.requireNonNull(impl); }

    /** Volta todas as portas para NADA. */
    public static void desinstalarTudo() {
        // Each port is reset separately, so a concurrent reader may briefly see a mix of installed
        // and empty ports.
        missoes = MISSOES_NADA;
        cenas = CENAS_NADA;
        reprise = REPRISE_NADA;
    }

    /** Se a porta tem uma implementação real instalada. */
    public static boolean missoesInstaladas() { return missoes != MISSOES_NADA; }
    public static boolean cenasInstaladas() { return cenas != CENAS_NADA; }
    public static boolean repriseInstalada() { return reprise != REPRISE_NADA; }
}
