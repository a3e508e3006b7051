package com.dragonminez.champions.novidades;

/**
 * Constantes do sistema de novidades (trailer).
 */
public final class NovidadesIds {

    /** Namespace das novidades. */
    public static final String NS = "dmz_novidades";

    /** Entrada do trailer. */
    public static final String ENTRADA_ESC = "novidades_trailer";

    /** Arquivo da configuracao. */
    public static final String CONFIG = "novidades.json";

    /**
     * Arquivo de estado (vistos, lidos e apresentados).
     */
    public static final String ESTADO = "novidades_estado.json";

    /**
     * Arquivo do lado do cliente.
     */
    public static final String CLIENTE = "novidades-cliente.json";

    /**
     * Propriedade da JVM que desliga o trailer quando vale {@code false}.
     */
    public static final String CHAVE_JVM = "dragonminez.champions.trailer";

    /**
     * Constants only; the class cannot be instantiated.
     */
    private NovidadesIds() {}

    /** Se o trailer nao foi desligado pela propriedade {@link #CHAVE_JVM}. */
    public static boolean ligadoNaJvm() {
        try {
            // The default is "true". Only "false", in any case and with spaces trimmed, turns the
            // trailer off; "0" or "no" leave it on.
            return !"false".equalsIgnoreCase(System.getProperty(CHAVE_JVM, "true").trim());
        } catch (RuntimeException malpropriedade) {
            return true; // sem acesso a propriedade: fica ligado.
        }
    }
}
