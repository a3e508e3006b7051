package com.dragonminez.champions.bosses.luta;

/**
 * Limita as linhas de erro: a primeira falha sai na hora, depois no máximo uma linha por intervalo, com quantas falhas se repetiram desde a anterior.
 */
final class ErroLimitado {

    private final long intervaloMs;
    private boolean jaLogou;
    private long ultimaLinhaMs;
    private long desdeUltimaLinha;
    private long total;

    ErroLimitado(long intervaloMs) {
        // A negative interval is clamped to 0, so every failure after the first gets its line.
        this.intervaloMs = Math.max(0L, intervaloMs);
    }

    /**
     * Contabiliza uma falha e diz se uma linha pode sair agora.
     *
     * <p>Na primeira falha devolve {@code 0}, para a linha sair na hora; dentro do intervalo devolve {@code -1}, para calar. Depois do intervalo devolve quantas falhas se repetiram desde a última linha.
     */
    synchronized long falhou(long agoraMs) {
        total += 1L;
        desdeUltimaLinha += 1L;
        if (!jaLogou) {
            jaLogou = true;
            ultimaLinhaMs = agoraMs;
            // The first failure is reported at once, so it is left out of the next count.
            desdeUltimaLinha = 0L;
            return 0L;
        }
        if (agoraMs - ultimaLinhaMs < intervaloMs) {
            return -1L;
        }
        // With an interval of 1000 and failures at 0, 200, 500 and 1200, the returns are 0, -1, -1
        // and 3. The count includes the current failure.
        long repetiu = desdeUltimaLinha;
        desdeUltimaLinha = 0L;
        ultimaLinhaMs = agoraMs;
        return repetiu;
    }

    /**
     * Quantas falhas houve ao todo, contando as que não viraram linha.
     */
    synchronized long total() {
        return total;
    }
}
