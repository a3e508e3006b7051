package com.dragonminez.champions.mundo.patrulha;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Mede lugares para a Fenda sobre uma leitura abstrata do mundo.
 */
final class PatrulhaLocal {
    /**
     * These strings are the refusal keys stored in Lugar.motivo. An empty motivo means the spot is
     * usable.
     */
    static final String BORDA = "fora_da_borda";
    static final String AGUA = "agua";
    static final String ARVORE = "arvore";
    static final String OBSTRUIDO = "obstruido";
    static final String BEIRADA = "beirada";
    static final String ALTO = "longe_do_chao";
    /** Chunk ainda nao carregado. */
    static final String DESCARREGADO = "descarregado";
    /** Distancia maxima dos vizinhos medidos em {@link #foco}. */
    static final int FOCO_RAIO = 6;
    /** Quantos vizinhos {@link #foco} mede alem do centro. */
    static final int FOCO_TENTATIVAS = 8;

    private PatrulhaLocal() {
    }

    /** O que ha em cada bloco. */
    enum Tipo {
        LIVRE,
        SOLIDO,
        AGUA,
        ARVORE
    }

    /** Leitura abstrata do mundo. */
    interface Leitor {
        /** Y da primeira quadra livre acima do chao de {@code x,z}. */
        int topo(int x, int z);

        /** O que ha em {@code x,y,z}. */
        Tipo tipo(int x, int y, int z);

        /** Distancia ate a borda. */
        double borda(double x, double z);

        /** Se o bloco ja esta carregado, sem carregar nada. */
        default boolean carregado(int bx, int bz) {
            // A reader that keeps this default never makes foco return DESCARREGADO.
            return true;
        }

        /** Garante o chunk carregado antes da leitura. */
        default void garantir(int bx, int bz) {
        }
    }

    /** Raio da Fenda pelo tamanho: "maior" tem 3, o resto 2. */
    static int raio(String tamanho) {
        // A radius of 3 gives a 7x7 footprint. A radius of 2 gives 5x5.
        return "maior".equals(tamanho) ? 3 : 2;
    }

    /** Altura livre exigida acima do chao pelo tamanho. */
    static int altura(String tamanho) {
        return "maior".equals(tamanho) ? 16 : "eco".equals(tamanho) ? 8 : 11;
    }

    /** Um ponto medido, com o motivo de recusa (vazio quando serve). */
    record Lugar(int x, int y, int z, String motivo) {
        boolean ok() {
            return motivo.isEmpty();
        }
    }

    /** Mede o quadrado ao redor de {@code bx,bz} contra a borda, o chao e a obstrucao. */
    static Lugar medir(Leitor leitor, int bx, int bz, double borda, String tamanho,
                       double perimetro, int teto) {
        int raio = raio(tamanho);
        int altura = altura(tamanho);
        // The whole footprint must stay inside the perimeter. With perimetro 8 and raio 3, the
        // edge distance must be at least 11.
        if (leitor.borda(bx + 0.5D, bz + 0.5D) < perimetro + raio) {
            return new Lugar(bx, 0, bz, BORDA);
        }
        // The chunk is loaded before any reading, unlike focoEm, which does not load it.
        leitor.garantir(bx, bz);
        int topo = leitor.topo(bx, bz);
        // The borda argument is the reference height here and is compared with topo. A teto of 0
        // or less turns this check off.
        if (teto > 0 && Math.abs(topo - borda) > teto) {
            return new Lugar(bx, topo, bz, ALTO);
        }
        Tipo baixo = leitor.tipo(bx, topo - 1, bz);
        if (baixo == Tipo.AGUA) {
            return new Lugar(bx, topo, bz, AGUA);
        }
        if (baixo == Tipo.ARVORE) {
            return new Lugar(bx, topo, bz, ARVORE);
        }
        if (baixo != Tipo.SOLIDO) {
            return new Lugar(bx, topo, bz, BEIRADA);
        }
        int expostos = 0;
        for (int dx = -raio; dx <= raio; dx++) {
            for (int dz = -raio; dz <= raio; dz++) {
                Tipo solo = leitor.tipo(bx + dx, topo - 1, bz + dz);
                if (solo == Tipo.AGUA) {
                    return new Lugar(bx, topo, bz, AGUA);
                }
                if (solo == Tipo.ARVORE) {
                    return new Lugar(bx, topo, bz, ARVORE);
                }
                // A column counts as exposed only when both blocks below the floor are free.
                if (solo == Tipo.LIVRE && leitor.tipo(bx + dx, topo - 2, bz + dz) == Tipo.LIVRE) {
                    expostos++;
                }
                for (int dy = 0; dy < altura; dy++) {
                    Tipo corpo = leitor.tipo(bx + dx, topo + dy, bz + dz);
                    if (corpo == Tipo.ARVORE) {
                        return new Lugar(bx, topo, bz, ARVORE);
                    }
                    // Solido no nivel do chao so pesa no centro; acima dele, em qualquer coluna.
                    if (corpo == Tipo.SOLIDO && (dy != 0 || (dx == 0 && dz == 0))) {
                        return new Lugar(bx, topo, bz, OBSTRUIDO);
                    }
                    if (corpo == Tipo.AGUA) {
                        return new Lugar(bx, topo, bz, AGUA);
                    }
                }
            }
        }
        // Mais de um quarto do piso sem apoio de dois blocos vira beirada.
        int lado = 2 * raio + 1;
        // With raio 2 the footprint has 25 cells: 7 exposed (28 > 25) fails, while 6 (24) passes.
        if (expostos * 4 > lado * lado) {
            return new Lugar(bx, topo, bz, BEIRADA);
        }
        return new Lugar(bx, topo, bz, "");
    }

    /**
     * O centro e o primeiro; os demais em distancias crescentes de 4 ate {@code maximo} blocos,
     * em angulos sorteados pela semente.
     */
    static List<int[]> vizinhos(int maximo, int quantidade, long semente) {
        List<int[]> candidatos = new ArrayList<>();
        candidatos.add(new int[]{0, 0});
        // With maximo below 4, or no count, only the center is returned.
        if (maximo < 4 || quantidade <= 0) {
            return candidatos;
        }
        Random random = new Random(semente);
        for (int i = 0; i < quantidade; i++) {
            // With maximo 6 and quantidade 8, the distances run 4.25, 4.5, up to 6.0. Rounding can
            // put two offsets on the same column. The same seed always gives the same offsets.
            double distancia = 4D + ((maximo - 4D) * (i + 1)) / quantidade;
            double angulo = random.nextDouble() * Math.PI * 2D;
            candidatos.add(new int[]{(int) Math.round(Math.cos(angulo) * distancia),
                    (int) Math.round(Math.sin(angulo) * distancia)});
        }
        return candidatos;
    }

    /**
     * Mede o centro e os vizinhos e devolve o primeiro lugar bom; sem nenhum, o motivo de
     * uma leitura concreta tem preferencia sobre o de chunk descarregado.
     */
    static Lugar foco(Leitor leitor, int bx, int bz, double borda, double perimetro,
                      int teto, long semente) {
        // The center is always visited first, so the result is never null.
        Lugar melhor = null;
        for (int[] v : vizinhos(FOCO_RAIO, FOCO_TENTATIVAS, semente)) {
            int x = bx + v[0];
            int z = bz + v[1];
            // Unloaded columns are skipped without being loaded.
            if (!leitor.carregado(x, z)) {
                if (melhor == null) {
                    melhor = new Lugar(x, (int) Math.floor(borda), z, DESCARREGADO);
                }
                continue;
            }
            Lugar medido = focoEm(leitor, x, z, borda, perimetro, teto);
            if (medido.ok()) {
                return medido;
            }
            // The first concrete refusal is kept. Later refusals do not replace it, but it does
            // replace a DESCARREGADO.
            if (melhor == null || DESCARREGADO.equals(melhor.motivo())) {
                melhor = medido;
            }
        }
        return melhor;
    }

    /** Mede uma unica coluna: borda, chao firme e dois blocos livres acima. */
    static Lugar focoEm(Leitor leitor, int bx, int bz, double borda, double perimetro, int teto) {
        // Only perimetro is used here, with no radius added, because a single column is measured.
        if (leitor.borda(bx + 0.5D, bz + 0.5D) < perimetro) {
            return new Lugar(bx, 0, bz, BORDA);
        }
        int topo = leitor.topo(bx, bz);
        if (teto > 0 && Math.abs(topo - borda) > teto) {
            return new Lugar(bx, topo, bz, ALTO);
        }
        Tipo baixo = leitor.tipo(bx, topo - 1, bz);
        if (baixo == Tipo.AGUA) {
            return new Lugar(bx, topo, bz, AGUA);
        }
        if (baixo == Tipo.ARVORE) {
            return new Lugar(bx, topo, bz, ARVORE);
        }
        if (baixo != Tipo.SOLIDO) {
            return new Lugar(bx, topo, bz, BEIRADA);
        }
        for (int dy = 0; dy < 2; dy++) {
            Tipo corpo = leitor.tipo(bx, topo + dy, bz);
            if (corpo == Tipo.AGUA) {
                return new Lugar(bx, topo, bz, AGUA);
            }
            if (corpo == Tipo.ARVORE) {
                return new Lugar(bx, topo, bz, ARVORE);
            }
            if (corpo != Tipo.LIVRE) {
                return new Lugar(bx, topo, bz, OBSTRUIDO);
            }
        }
        return new Lugar(bx, topo, bz, "");
    }

    /**
     * Prende {@code x,z} no retangulo recuado pela margem; se a margem nao cabe num eixo,
     * usa o meio dele.
     */
    static double[] dentro(double x, double z, double minX, double maxX, double minZ, double maxZ,
                           double margem) {
        double deX = minX + margem;
        double ateX = maxX - margem;
        double deZ = minZ + margem;
        double ateZ = maxZ - margem;
        if (deX > ateX) {
            // If the margin does not fit an axis, that axis collapses to its midpoint. For
            // example, min 0, max 10 and margem 6 always give 5.
            deX = ateX = (minX + maxX) / 2.0D;
        }
        if (deZ > ateZ) {
            deZ = ateZ = (minZ + maxZ) / 2.0D;
        }
        return new double[]{Math.max(deX, Math.min(ateX, x)), Math.max(deZ, Math.min(ateZ, z))};
    }
}
