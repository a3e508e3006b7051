package com.dragonminez.champions.divino.visual.logica;

/**
 * Recurso da passiva de uma raça, entre o seu ponto mais baixo e o mais alto, como uma fração de 0
 * a 1.
 */
public final class PassivaPico {
    /** Teto do retrato enquanto a passiva não está cheia. */
    public static final float TETO = 0.80F;

    private PassivaPico() {
    }

    /**
     * Retrato da passiva: cheio só quando o estado é {@link PainelEstado#CHEIO}; fora isso, a
     * fração limitada a {@link #TETO}.
     *
     * @param raca    id da raça
     * @param leitura sincronia lida para a passiva
     * @param estado  o estado do painel
     * @return a fração do retrato, ou -1 quando a passiva não o usa
     */
    public static float retrato(String raca, PainelLeitura leitura, PainelEstado estado) {
        // A negative fraction means the race has no passive resource, so the result is -1 even
        // when the state is CHEIO.
        float fracao = fracao(raca, leitura);
        if (fracao < 0F) return -1F;
        if (estado == PainelEstado.CHEIO) return 1F;
        // A passive that is not full never shows full. For example, a fraction of 0.95 is shown as
        // 0.80.
        return Math.max(0F, Math.min(TETO, fracao));
    }

    /**
     * Quantas das cinco marcas acendem para o retrato dado, ou -1 quando não há retrato.
     */
    public static int marcas(float retrato) {
        if (retrato < 0F) return -1;
        // The 0.001 absorbs float error, so 0.6 × 5 still gives 3 marks. The cap of 0.80 gives 4
        // marks, and only 1 gives all 5.
        return Math.min(5, (int) Math.floor(Math.max(0F, Math.min(1F, retrato)) * 5F + 0.001F));
    }

    /**
     * A medida em si, entre o mínimo e o máximo da passiva (-1 quando a raça não tem recurso
     * conhecido ou falta a leitura).
     */
    public static float fracao(String raca, PainelLeitura leitura) {
        // Both null checks return -1 before any reader is called.
        if (raca == null || leitura == null) return -1F;
        return switch (raca) {
            case "saiyan" -> {
                PainelRecursoSaiyan.Chama s = PainelRecursoSaiyan.ler(leitura);
                yield s.interior() ? 1F : s.brasaFracao();
            }
            case "frostdemon" -> {
                PainelRecursoFrostdemon.Valvula f = PainelRecursoFrostdemon.ler(leitura);
                // Math.max(1, ...) keeps the divisor at least 1, so a zero or negative maximum
                // never divides by zero.
                yield f.decreto() ? 1F : (float) Math.max(0D, Math.min(1D, f.tensao() / Math.max(1, f.quente())));
            }
            case "majin" -> {
                PainelRecursoMajin.Goma j = PainelRecursoMajin.ler(leitura);
                // A majin passive that is not on always reads 0, whatever the bubble holds.
                yield !j.ligada() ? 0F : Math.min(1F, (float) j.bolha() / Math.max(1, j.limiarInchado()));
            }
            case "bioandroid" -> {
                PainelRecursoBioandroid.Adaptacao b = PainelRecursoBioandroid.ler(leitura);
                yield b.travado() ? 1F : Math.min(1F, (float) b.total() / Math.max(1, b.limite()));
            }
            case "namekian" -> {
                PainelRecursoNamekian.Orbes n = PainelRecursoNamekian.ler(leitura, -1F);
                // The -1F is passed straight to the namekian reader.
                yield (float) n.orbes() / Math.max(1, n.max());
            }
            case "sphinxian" -> {
                PainelRecursoSphinxian.Espreita e = PainelRecursoSphinxian.ler(leitura);
                yield (float) e.instinto() / Math.max(1, e.max());
            }
            // O reator vale pela célula mais carregada.
            case "android" -> {
                PainelRecursoAndroid.Reator a = PainelRecursoAndroid.ler(leitura);
                int cheio = 0;
                // cheio starts at 0, so a reactor with no cells reads 0.
                for (int c : a.cel()) cheio = Math.max(cheio, c);
                yield (float) cheio / Math.max(1, a.max());
            }
            case "demon" -> {
                PainelRecursoDemon.Selos d = PainelRecursoDemon.ler(leitura);
                yield d.fechado() ? 1F : (float) d.vivos() / Math.max(1, d.max());
            }
            // A roda tem seis posições.
            case "human" -> {
                PainelRecursoHuman.Roda h = PainelRecursoHuman.ler(leitura);
                // This fraction has a fixed denominator: 3 lit of 6 gives 0.5.
                yield h.completa() ? 1F : h.acesos() / 6F;
            }
            case "grays" -> {
                PainelRecursoGrays.Firmeza g = PainelRecursoGrays.ler(leitura);
                yield (float) g.segmentos() / Math.max(1, g.max());
            }
            default -> -1F;
        };
    }
}
