package com.dragonminez.champions.combat.it;

/**
 * Onde a chegada termina: um anel de quatro pontos ao redor do alvo, testados em ordem, e o primeiro
 * que cabe o avatar, tem visada livre até o alvo e passa nos critérios extras ganha.
 *
 * <p>Tudo aqui é puro: recebe a geometria do mundo por uma {@link Grade} e devolve onde o avatar pode
 * estar. Sem nada de Minecraft — a colisão, a entidade e os efeitos moram em quem chama. É o que deixa
 * a regra testável sem subir um servidor inteiro.</p>
 */
public final class CombatITChegada {

    /** Altura do avatar, em blocos. Um ponto é livre quando ESTA altura inteira cabe de pé. */
    public static final double ALTURA = 1.8;

    /** Altura do peito acima dos pés: o ponto de onde a visada parte. */
    public static final double PEITO = 1.0;

    /** Passo da varredura de visada, em blocos. */
    private static final double PASSO_LINHA = 0.25;

    private CombatITChegada() {}

    /** Geometria do mundo, como a regra precisa dela. */
    public interface Grade {
        /** O bloco no ponto é SÓLIDO (não cabe o corpo nele). */
        boolean solido(int x, int y, int z);

        /** O bloco no ponto é PERIGOSO, ainda que não seja sólido. */
        default boolean perigoso(int x, int y, int z) {
            return false;
        }
    }

    // ── Geometria ────────────────────────────────────────────────────────────────

    /** Um ponto no mundo (os pés do avatar), com a distância euclidiana até outro. */
    public record Ponto(double x, double y, double z) {
        public double distancia(Ponto o) {
            double dx = x - o.x, dy = y - o.y, dz = z - o.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    // ── Os degraus ───────────────────────────────────────────────────────────────

    /** Desníveis tentados em cada candidato: mesmo nível, um acima, um abaixo. */
    private static final int[] DEGRAUS = {0, 1, -1};

    // ── Planos de ataque ────────────────────────────────────────────────────────

    /**
     * As quatro direções candidatas, em ordem: o oposto do vetor dado, as duas perpendiculares e o
     * próprio vetor por último. Um vetor nulo vira {@code (0, 1)}.
     *
     * @param frenteX componente X do vetor de referência (no chão).
     * @param frenteZ idem Z.
     * @return quatro vetores unitários {x,z}.
     */
    public static double[][] direcoes(double frenteX, double frenteZ) {
        double n = Math.sqrt(frenteX * frenteX + frenteZ * frenteZ);
        // A near-zero vector becomes (0,1), so the first candidate is (0,-1).
        if (n < 1.0E-6) {
            frenteX = 0;
            frenteZ = 1;
            n = 1;
        }
        frenteX /= n;
        frenteZ /= n;
        // For example, frente (3,4) normalises to (0.6,0.8). The candidates are then (-0.6,-0.8),
        // (0.8,-0.6), (-0.8,0.6) and (0.6,0.8).
        return new double[][]{
                {-frenteX, -frenteZ},   // oposto
                {frenteZ, -frenteX},   // gira 90°
                {-frenteZ, frenteX},   // contra-gira 90°
                {frenteX, frenteZ},     // o próprio vetor (último recurso)
        };
    }

    /**
     * A posição de chegada: o primeiro ponto do anel que cabe o avatar e passa nos critérios.
     *
     * @param alvo      pés do alvo.
     * @param frenteX   componente X do vetor de referência (no chão).
     * @param frenteZ   idem Z.
     * @param distancia raio do anel em blocos.
     * @param andador   {@code true}: a altura parte do bloco do chão do alvo e o ponto precisa de
     *                  apoio sólido embaixo; {@code false}: a altura parte da do alvo, sem apoio.
     * @param origem    de onde o combatente parte; {@code null} dispensa o limite de distância.
     * @param moverMax  o quanto a chegada pode ficar longe da origem.
     * @param aceitaExtra predicado ADICIONAL sobre o ponto, conjuntivo com a regra geral; {@code null}
     *                    dispensa.
     * @return o ponto de pouso (pés), ou {@code null} se nenhum ponto do anel serve.
     */
    public static Ponto chegada(Grade grade, Ponto alvo, double frenteX, double frenteZ,
                                double distancia, boolean andador, Ponto origem, double moverMax,
                                java.util.function.Predicate<Ponto> aceitaExtra) {
        if (grade == null || alvo == null) return null;
        // A visada parte do peito do alvo.
        Ponto peito = new Ponto(alvo.x(), alvo.y() + PEITO, alvo.z());
        // Direction is the outer loop. All three steps of the opposite direction are tried before
        // any perpendicular, and the first accepted point wins.
        for (double[] d : direcoes(frenteX, frenteZ)) {
            double cx = alvo.x() + d[0] * distancia, cz = alvo.z() + d[1] * distancia;
            for (int degrau : DEGRAUS) {
                // The 1e-6 keeps a height like 63.9999995 on block 64 rather than 63. A flyer
                // keeps the target's fractional height.
                double pes = andador ? Math.floor(alvo.y() + 1.0E-6) + degrau : alvo.y() + degrau;
                Ponto ponto = new Ponto(cx, pes, cz);
                if (aceita(grade, ponto, peito, andador, origem, moverMax, aceitaExtra)) return ponto;
            }
        }
        return null;
    }

    /**
     * O próximo PASSO a partir de {@code pes} na direção dada, ou {@code null} se nenhum ponto serve.
     *
     * <p>Andando, o passo é horizontal e a altura vem dos degraus sobre o chão atual; voando, o passo
     * segue também o eixo Y.</p>
     *
     * @param dx        componente X da direção do passo; normalizada aqui.
     * @param dy        componente Y (ignorada andando).
     * @param dz        componente Z.
     * @param distancia as distâncias a tentar, da primeira para a última.
     */
    public static Ponto passo(Grade grade, Ponto pes, double dx, double dy, double dz,
                              boolean andador, double[] distancia, java.util.function.Predicate<Ponto> aceitaExtra) {
        if (grade == null || pes == null || distancia == null) return null;
        // A walker drops dy before normalising, so the horizontal step keeps its full length.
        // (3,4,0) becomes (1,0,0) walking and (0.6,0.8,0) flying.
        double hx = dx, hy = andador ? 0.0 : dy, hz = dz;
        double n = Math.sqrt(hx * hx + hy * hy + hz * hz);
        if (n < 1.0E-6) return null;                 // direção nula: não há passo
        hx /= n;
        hy /= n;
        hz /= n;
        Ponto peito = new Ponto(pes.x(), pes.y() + PEITO, pes.z());
        for (double dist : distancia) {
            double cx = pes.x() + hx * dist;
            double cy = pes.y() + hy * dist;
            double cz = pes.z() + hz * dist;
            for (int degrau : DEGRAUS) {
                // A walker's height comes from the current feet block, not from cy.
                double alt = andador ? Math.floor(pes.y() + 1.0E-6) + degrau : cy + degrau;
                Ponto ponto = new Ponto(cx, alt, cz);
                // Steps have no origin limit: the origin is null and the maximum is
                // Double.MAX_VALUE.
                if (aceita(grade, ponto, peito, andador, null, Double.MAX_VALUE, aceitaExtra)) return ponto;
            }
        }
        return null;
    }

    // ── A regra de um ponto ──────────────────────────────────────────────────────

    /** Os critérios uma vez só, para a chegada e o passo nunca divergirem sobre o que é um ponto bom. */
    private static boolean aceita(Grade grade, Ponto ponto, Ponto peito, boolean andador, Ponto origem,
                                  double moverMax, java.util.function.Predicate<Ponto> aceitaExtra) {
        if (!livre(grade, ponto, andador)) return false;
        if (origem != null && ponto.distancia(origem) > moverMax) return false;
        // Line of sight runs chest to chest. The caller's predicate runs last, only for points
        // that already fit and can see.
        if (!linhaLivre(grade, peito, new Ponto(ponto.x(), ponto.y() + PEITO, ponto.z()))) return false;
        return aceitaExtra == null || aceitaExtra.test(ponto);
    }

    /**
     * O ponto cabe o avatar de pé, sem bloco sólido ou perigoso na altura dele, e, sendo um andador,
     * SE APOIA num bloco sólido e não perigoso logo abaixo.
     */
    public static boolean livre(Grade grade, Ponto ponto, boolean andador) {
        int bx = floor(ponto.x()), bz = floor(ponto.z());
        int pesY = floor(ponto.y());
        // At y=64.0, 65.79 floors to 65, so blocks 64 and 65 are checked. At y=64.2 the exact top
        // would be 66.0 and would wrongly include 66; the margin gives 65.99. From y=64.25 three
        // blocks are checked.
        int topoY = floor(ponto.y() + ALTURA - 1.0E-2);   // a margem não conta o bloco acima quando a altura fecha exata
        for (int y = pesY; y <= topoY; y++) {
            if (grade.solido(bx, y, bz) || grade.perigoso(bx, y, bz)) return false;
        }
        // A walker's support must be solid and not dangerous. Flyers skip this check.
        return !andador || (grade.solido(bx, pesY - 1, bz) && !grade.perigoso(bx, pesY - 1, bz));
    }

    /**
     * Nenhum bloco sólido no segmento entre {@code a} e {@code b}, amostrado a cada
     * {@link #PASSO_LINHA} blocos.
     */
    public static boolean linhaLivre(Grade grade, Ponto a, Ponto b) {
        double dx = b.x() - a.x(), dy = b.y() - a.y(), dz = b.z() - a.z();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // For example, a length of 2.2 gives 9 steps, sampled at i=1..8.
        int passos = (int) Math.ceil(len / PASSO_LINHA);
        // The endpoint blocks are never sampled. A segment shorter than 0.25 has no samples and
        // counts as clear, and dangerous blocks do not block sight.
        for (int i = 1; i < passos; i++) {          // as pontas ficam de fora
            double t = (double) i / passos;
            if (grade.solido(floor(a.x() + dx * t), floor(a.y() + dy * t), floor(a.z() + dz * t))) return false;
        }
        return true;
    }

    private static int floor(double v) {
        // Math.floor instead of a cast keeps negative coordinates right: -0.5 gives -1, not 0.
        return (int) Math.floor(v);
    }
}
