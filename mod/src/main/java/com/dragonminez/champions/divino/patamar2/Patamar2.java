package com.dragonminez.champions.divino.patamar2;

/// Regras globais do patamar 2.
public final class Patamar2 {

    /// Tier da raça no patamar 2.
    public static final int TIER = 10;
    /// Multiplicador do patamar 2.
    public static final int MULTIPLICADOR = 120;

    /// Prefixo do recibo do patamar 2.
    public static final String RECIBO_PATAMAR2 = "champions:divino_patamar2/";
    /// Chave da skill espelho do patamar 2.
    public static final String SKILL_ESPELHO_II = "formadivina2";
    /// Nome do arquivo de config do patamar 2.
    public static final String ARQUIVO = "divino_patamar2.json";
    /// Cópia-padrão do arquivo dentro do jar.
    public static final String PADRAO_NO_JAR = "/data/dragonminez/divino/" + ARQUIVO;
    /// Prefixo da API do patamar 2.
    public static final String PREFIXO_API = "patamar2:";

    /// Teto do json de config enviado ao cliente.
    public static final int MAX_CONFIG_CLIENTE = 48 * 1024;

    /// Prefixo do recibo da lapidação.
    public static final String RECIBO_LAPIDACAO = "champions:divino_lapidacao/";
    public static final String JVM_PATAMAR2 = "dragonminez.champions.patamar2";
    public static final String JVM_TROCA = "dragonminez.champions.trocaDivina";
    public static final String JVM_SAGA = "dragonminez.champions.rof";
    public static final String JVM_CAJADO = "dragonminez.champions.cajado";
    public static final String JVM_ARVORE = "dragonminez.champions.arvoredivina";
    public static final String JVM_ULTIMATES = "dragonminez.champions.ultdivinas";
    public static final String JVM_CENA_HISTORIA = "dragonminez.champions.cenaHistoria";

    /// Janela mínima de elo.
    public static final int JANELA_MIN_MS = 60;
    /// Teto da folga dada por ping.
    public static final int FOLGA_PING_MAX_MS = 60;

    private Patamar2() {
    }

    public static final int[] MARCOS_MAESTRIA = {25, 50, 80, 100};

    /// A flag da JVM está explicitamente em `false`?
    public static boolean desligadaNaJvm(String flag) {
        // Only an explicit "false" counts, in any case and with surrounding spaces trimmed. An
        // unset or empty property, or any other value, leaves the flag on.
        return "false".equalsIgnoreCase(System.getProperty(flag, "").trim());
    }

    /// Folga por ping: `min(cap, ping/2)`, com o cap preso entre 0 e [#FOLGA_PING_MAX_MS] e nunca negativa.
    public static int folgaPorPing(int pingMs, int capMs) {
        // With ping 150 and cap 100, the cap is cut to 60 and ping/2 is 75, giving 60. With ping
        // 40 and cap 30, the result is 20. A negative ping gives 0.
        return Math.max(0, Math.min(Math.max(0, Math.min(FOLGA_PING_MAX_MS, capMs)), pingMs / 2));
    }

    /// Janela de um elo: `max(base, JANELA_MIN_MS) + folgaPorPing(ping, capMs)`.
    public static int janela(int baseMs, int pingMs, int capMs) {
        // With base 40, ping 50 and cap 60, the window is 60 + 25 = 85 ms.
        return Math.max(JANELA_MIN_MS, baseMs) + folgaPorPing(pingMs, capMs);
    }

}
