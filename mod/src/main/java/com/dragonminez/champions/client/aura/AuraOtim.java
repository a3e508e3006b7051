package com.dragonminez.champions.client.aura;

/**
 * Chaves das otimizacoes de aura, lidas das propriedades de sistema
 * {@code dragonminez.champions.auraOtim} e {@code dragonminez.champions.auraOtim.<parte>}.
 */
public final class AuraOtim {

    private AuraOtim() {}

    /**
     * Only the text "false", in any case, turns a switch off. A missing property or any other
     * value leaves it on. GERAL off forces every part off.
     */
    private static final boolean GERAL =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.auraOtim"));

    /**
     * Not final, so ligar and so can change the switches at run time.
     */
    public static boolean cartas = parte("cartas");
    public static boolean silhueta = parte("silhueta");
    public static boolean corpo = parte("corpo");
    public static boolean alocacao = parte("alocacao");

    private static boolean parte(String nome) {
        return GERAL && !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.auraOtim." + nome));
    }

    /** Liga ou desliga todas as partes. */
    public static void ligar(boolean ligado) {
        cartas = silhueta = corpo = alocacao = ligado;
    }

    /** Deixa ligada so a parte com o nome dado. */
    public static void so(String nome) {
        ligar(false);

        // An unknown name leaves every part off.
        switch (nome) {
            case "cartas" -> cartas = true;
            case "silhueta" -> silhueta = true;
            case "corpo" -> corpo = true;
            case "alocacao" -> alocacao = true;
        }
    }
}
