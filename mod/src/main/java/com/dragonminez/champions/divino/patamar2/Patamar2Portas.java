/*
 * Holds three swappable service slots: patamar queries and grants, side swapping, and the
 * divino_patamar2.json config. Each slot starts on a no-op implementation, so callers never get
 * null. An install method replaces one slot, desinstalarTudo puts all three back on the no-op, and
 * the *Instalado checks tell whether a real implementation is in place. The slots are volatile
 * fields, so a swap made on one thread is seen by later reads on other threads.
 */
package com.dragonminez.champions.divino.patamar2;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/// Portas do patamar 2: contratos instaláveis, com implementações vazias enquanto nada é instalado.
public final class Patamar2Portas {

    private Patamar2Portas() {}

    /// Motivo devolvido pelas portas sem implementação instalada.
    public static final String INDISPONIVEL = "patamar2_indisponivel";

    /// Consultas e concessões do patamar.
    public interface Patamar {
        boolean temPatamar(ServerPlayer jogador, int patamar);
        int patamarAtivo(ServerPlayer jogador);
        String concederSegundoRito(ServerPlayer jogador, String origem);
        int lapidacao(ServerPlayer jogador);
        String definirLapidacao(ServerPlayer jogador, int camada, String origem);

        int maestriaII(ServerPlayer jogador);
        String somarMaestriaII(ServerPlayer jogador, int pontos, String origem);

        int recursoII(ServerPlayer jogador);
        boolean estadoAlto(ServerPlayer jogador);

        String formaJson(String forma, int maestria);

        String proezasJson(String raca);
        boolean deusVerdadeiro(ServerPlayer jogador);
        String concederDeusVerdadeiro(ServerPlayer jogador, String origem, String motivo);
    }

    /// Troca de lado e o seu estado.
    public interface Troca {
        String trocar(ServerPlayer jogador, String forma, String origem);
        String forcarLado(ServerPlayer jogador, int lado, boolean ligar, String origem);
        String motivoSemTroca(ServerPlayer jogador);
        long recargaMs(ServerPlayer jogador);
        String estadoJson(ServerPlayer jogador);
    }

    /// Configuração `divino_patamar2.json`.
    public interface Config {
        String valor(String chave);
        String definirValor(String chave, String valor, boolean persistir);
        String recarregar();
        /// O json de config para o cliente; `{}` por padrão.
        default String jsonCliente() {
            return "{}";
        }
    }

    /**
     * Fallback answers: checks are false, counts and levels are 0, grant and set actions answer
     * INDISPONIVEL, and JSON queries answer an empty string.
     */
    private static final Patamar PATAMAR_NADA = new Patamar() {
        public boolean temPatamar(ServerPlayer jogador, int patamar) {
            return false;
        }

        public int patamarAtivo(ServerPlayer jogador) {
            return 0;
        }

        public String concederSegundoRito(ServerPlayer jogador, String origem) {
            return INDISPONIVEL;
        }

        public int lapidacao(ServerPlayer jogador) {
            return 0;
        }

        public String definirLapidacao(ServerPlayer jogador, int camada, String origem) {
            return INDISPONIVEL;
        }

        public int maestriaII(ServerPlayer jogador) {
            return 0;
        }

        public String somarMaestriaII(ServerPlayer jogador, int pontos, String origem) {
            return INDISPONIVEL;
        }

        public int recursoII(ServerPlayer jogador) {
            return 0;
        }

        public boolean estadoAlto(ServerPlayer jogador) {
            return false;
        }

        public String formaJson(String forma, int maestria) {
            return "";
        }

        public String proezasJson(String raca) {
            return "";
        }

        public boolean deusVerdadeiro(ServerPlayer jogador) {
            return false;
        }

        public String concederDeusVerdadeiro(ServerPlayer jogador, String origem, String motivo) {
            return INDISPONIVEL;
        }
    };

    private static final Troca TROCA_NADA = new Troca() {
        public String trocar(ServerPlayer jogador, String forma, String origem) {
            return INDISPONIVEL;
        }

        public String forcarLado(ServerPlayer jogador, int lado, boolean ligar, String origem) {
            return INDISPONIVEL;
        }

        // Even the no-op gives INDISPONIVEL as the reason no swap is possible, and reports a
        // recharge of 0 ms.
        public String motivoSemTroca(ServerPlayer jogador) {
            return INDISPONIVEL;
        }

        public long recargaMs(ServerPlayer jogador) {
            return 0;
        }

        public String estadoJson(ServerPlayer jogador) {
            return "";
        }
    };

    /**
     * Only the three abstract methods are given here. jsonCliente keeps its "{}" default, while
     * valor and recarregar answer an empty string.
     */
    private static final Config CONFIG_NADA = new Config() {
        public String valor(String chave) {
            return "";
        }

        public String definirValor(String chave, String valor, boolean persistir) {
            return INDISPONIVEL;
        }

        public String recarregar() {
            return "";
        }
    };

    /**
     * The slots are seeded with the no-op objects, so the accessors below never return null.
     */
    private static volatile Patamar patamar = PATAMAR_NADA;
    private static volatile Troca troca = TROCA_NADA;
    private static volatile Config config = CONFIG_NADA;

    /**
     * Returns the implementation current at call time. A reference a caller keeps stays on the old
     * implementation after a later install.
     */
    public static Patamar patamar() {
        return patamar;
    }

    public static Troca troca() {
        return troca;
    }

    public static Config config() {
        return config;
    }

    public static void instalarPatamar(Patamar folha) {
        // requireNonNull throws NullPointerException on null, so a slot can never become null.
        // Going back to the no-op is done only through desinstalarTudo.
        patamar = Objects.requireNonNull(folha);
    }

    public static void instalarTroca(Troca folha) {
        troca = Objects.requireNonNull(folha);
    }

    public static void instalarConfig(Config folha) {
        config = Objects.requireNonNull(folha);
    }

    /**
     * The three fields are written one after another, so a reader on another thread can briefly
     * see a reset value in one slot and an old one in another.
     */
    public static void desinstalarTudo() {
        patamar = PATAMAR_NADA;
        troca = TROCA_NADA;
        config = CONFIG_NADA;
    }

    public static boolean patamarInstalado() {
        // This is an identity check against the shared no-op instance: any other installed object
        // counts as installed, even one that behaves the same.
        return patamar != PATAMAR_NADA;
    }

    public static boolean trocaInstalada() {
        return troca != TROCA_NADA;
    }

    public static boolean configInstalada() {
        return config != CONFIG_NADA;
    }
}
