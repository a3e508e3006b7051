package com.dragonminez.champions.planetabills;

/**
 * Se o planeta está disponível: o arquivo diz {@code ativo} e a conferência do boot viu a
 * definição da dimensão.
 */
public final class PlanetaBillsEstado {
    private PlanetaBillsEstado() {}

    /**
     * Starts false, so nothing is available until the boot check reports.
     */
    private static volatile boolean conferido;

    /** Marca se a conferência do boot viu a definição da dimensão. */
    static void conferido(boolean definicaoChegou) {
        conferido = definicaoChegou;
    }

    /** O arquivo diz ligado agora <b>E</b> a conferência do boot viu a definição? */
    public static boolean disponivel() {
        // ativo comes from the rules in memory, not the file, so a file edit counts only after a
        // reload.
        return conferido && PlanetaBillsConfig.get().ativo;
    }

    /** O planeta conta como o espaço entre estes dois mundos? */
    public static boolean contaComoEspaco(String mundoOrigem, String mundoAtual) {
        try {
            return PlanetaBillsRegras.contaComoEspaco(disponivel(), mundoOrigem, mundoAtual);
        } catch (Throwable runtimeTorto) {
            // Qualquer falha: não conta como espaço.
            return false;
        }
    }
}
