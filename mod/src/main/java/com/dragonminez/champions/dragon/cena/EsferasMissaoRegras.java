package com.dragonminez.champions.dragon.cena;

import com.dragonminez.champions.sagasuper.navio.NavioEsferasRegras;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.nbt.CompoundTag;

/**
 * Regras puras da caça às 7 esferas da missão MS1: geração das posições a partir
 * de uma semente, testes de chão e de coleta pelo trajeto, escolha do anel e
 * leitura/gravação do estado em NBT.
 */
public final class EsferasMissaoRegras {
    private EsferasMissaoRegras() {}

    /** Chave do compound com os estados da missão, um por missão. */
    public static final String TAG = "dmz_ms1_esferas_missao";

    /** Máscara com as 7 esferas marcadas. */
    public static final int TODAS = 127;

    /** Tentativas de posição por esfera; na última o raio encolhe para o meio-anel interno. */
    public static final int MAX_TENTATIVAS = 5;

    /** Desnível máximo entre o solo candidato e a altura-alvo. */
    public static final double DESNIVEL_MAX = 64.0;

    /** Distância máxima entre dois pontos seguidos do trajeto para ainda contarem como um segmento. */
    public static final double TELEPORTE = 64.0;

    /** Distância horizontal máxima até o anel para contar como perto dele. */
    public static final double PERTO_DO_ANEL = 16.0;

    /** Raio horizontal de coleta ao longo do trajeto. */
    public static final double COLETA_RAIO_H = 3.0;

    /** Meia altura vertical de coleta ao longo do trajeto. */
    public static final double COLETA_MEIA_ALTURA = 5.0;

    /** Estado da caça: dimensão e centro do anel, semente, esferas achadas e tentativas por esfera.
     *
     *  <p>{@code mascara}: bit {@code i} ligado = esfera {@code i} achada.</p>
     *
     *  <p>{@code tentativas}: 3 bits por esfera, a esfera {@code i} nos bits {@code 3*i..3*i+2}.</p> */
    public record Estado(String dim, double x, double y, double z, long semente,
                         int mascara, int tentativas,
                         double rMin, double rMax) {

        /**
         * Masking with TODAS means stray bits above bit 6 never count as found spheres.
         */
        public boolean temAs7()      { return (mascara & TODAS) == TODAS; }
        public int quantas()         { return Integer.bitCount(mascara & TODAS); }
        public boolean achada(int i) { return i >= 0 && i < 7 && (mascara >>> i & 1) == 1; }

        /** Cópia com a esfera {@code i} marcada como achada. */
        public Estado marcar(int i) {
            // An out-of-range index returns this same instance unchanged.
            return i < 0 || i >= 7 ? this
                : new Estado(dim, x, y, z, semente, mascara | (1 << i), tentativas, rMin, rMax);
        }

        /** Tentativas já feitas pela esfera {@code i}. */
        public int tentativa(int i) {
            // Three bits hold 0 to 7, which is enough for MAX_TENTATIVAS=5. Sphere 6 uses bits 18
            // to 20.
            return i < 0 || i >= 7 ? 0 : tentativas >>> (3 * i) & 0b111;
        }

        /** Cópia com a esfera {@code i} passada para a tentativa seguinte (no máximo {@link #MAX_TENTATIVAS}). */
        public Estado outraTentativa(int i) {
            if (i < 0 || i >= 7) return this;
            // The cap holds the count at 5, so further calls keep the sphere on the inner
            // half-ring position.
            int t = Math.min(MAX_TENTATIVAS, tentativa(i) + 1);
            // This clears only sphere i's three bits before writing t. For i=2 the cleared field
            // is 0b111 << 6.
            int seg = (tentativas & ~(0b111 << (3 * i))) | (t << (3 * i));
            return new Estado(dim, x, y, z, semente, mascara, seg, rMin, rMax);
        }

        /** Cópia com novo anel e nova semente; mantém as achadas e zera as tentativas. */
        public Estado espalharEm(String d, double nx, double ny, double nz, long sem) {
            // The found spheres, rMin and rMax carry over. Every sphere restarts at attempt 0
            // around the new centre.
            return new Estado(d, nx, ny, nz, sem, mascara, 0, rMin, rMax);
        }

        /** A posição (x, z) da esfera {@code i} na tentativa atual dela. */
        public double[] posicao(int i) {
            return EsferasMissaoRegras.posicao(semente, i, tentativa(i), x, z, rMin, rMax);
        }
    }

    // ======================================================================
    // GERADOR — o mapa da caça
    // ======================================================================

    /** Posição (x, z) da esfera {@code indice} na tentativa {@code tent}, centrada em
     *  meio-bloco. Depende só dos parâmetros. A partir de {@link #MAX_TENTATIVAS} o
     *  raio fica entre metade do raio menor e o raio menor. */
    public static double[] posicao(long semente, int indice, int tent,
                                   double cx, double cz, double rMin, double rMax) {
        // The base angle depends only on the seed, so all seven spheres share one rotation. Each
        // sphere then sits 2π/7 from the previous one with a jitter of ±0.35 rad.
        double base = new SplittableRandom(semente).nextDouble() * Math.PI * 2;
        // Mixing in index and attempt gives each (sphere, attempt) pair its own stream, so the
        // same inputs always give the same point and a retry moves only that sphere.
        SplittableRandom r = new SplittableRandom(
            semente * 0x9E3779B97F4A7C15L + indice * 1_000_003L + tent * 7_919L);
        double ang = base + indice * Math.PI * 2 / 7
            + (r.nextDouble() - 0.5) * 0.7;
        // Tolera rMin e rMax trocados ou negativos.
        double menor = Math.max(0, Math.min(rMin, rMax));
        double maior = Math.max(menor, Math.max(rMin, rMax));
        // With rMin=100 and rMax=300, attempts 0 to 4 land between 100 and 300 blocks out, and
        // attempt 5 lands between 50 and 100.
        double raio = tent >= MAX_TENTATIVAS
            ? menor * 0.5 + r.nextDouble() * (menor * 0.5)
            : menor + r.nextDouble() * (maior - menor);
        // Floor plus 0.5 puts the point at a block centre, so -3.2 becomes -3.5.
        return new double[]{Math.floor(cx + Math.cos(ang) * raio) + 0.5,
                            Math.floor(cz + Math.sin(ang) * raio) + 0.5};
    }

    /** As sete posições na primeira tentativa. */
    public static double[][] posicoes(long semente, double cx, double cz,
                                      double rMin, double rMax) {
        double[][] p = new double[7][];
        for (int i = 0; i < 7; i++) p[i] = posicao(semente, i, 0, cx, cz, rMin, rMax);
        return p;
    }

    // ======================================================================
    // ONDE TEM CHÃO
    // ======================================================================

    /**
     * Decide se um solo candidato serve.
     *
     * @param achouChao  se foi encontrada uma altura de chão
     * @param alturaAlvo altura de referência ou {@code NaN} pra não cobrar desnível
     */
    public static boolean chaoServe(boolean achouChao, int chaoY, int minBuild, int maxBuild,
                                    boolean cabeLivre, boolean acimaDaBorda, boolean caso,
                                    double alturaAlvo) {
        if (!achouChao) return false;
        // The floor must stay more than one block above minBuild and more than two below maxBuild.
        // With minBuild=-64, -62 is the lowest floor accepted.
        if (chaoY <= minBuild + 1 || chaoY >= maxBuild - 2) return false;
        if (!cabeLivre) return false;
        if (acimaDaBorda) return false;
        if (caso) return false;
        // NaN target skips the height check. With a number, a floor 64 blocks away still passes.
        return Double.isNaN(alturaAlvo) || Math.abs(chaoY - alturaAlvo) <= DESNIVEL_MAX;
    }

    // ======================================================================
    // COLETA PELO TRAJETO
    // ======================================================================

    /**
     * Devolve o ponto anterior {@code anterior} se ele estiver na mesma dimensão e a
     * no máximo {@link #TELEPORTE} blocos da posição atual; senão {@code null}.
     */
    public static double[] segmento(String dimAnterior, double[] anterior, String dim,
                                    double x, double y, double z) {
        // A missing or short point, or a change of dimension, yields null, so the move is treated
        // as a fresh start.
        if (anterior != null && anterior.length >= 3 && dimAnterior != null && dimAnterior.equals(dim)) {
            double dx = x - anterior[0];
            double dy = y - anterior[1];
            double dz = z - anterior[2];
            // This compares squared lengths, so a move of exactly 64 blocks still counts as one
            // segment.
            return dx * dx + dy * dy + dz * dz > TELEPORTE * TELEPORTE ? null : anterior;
        }
        return null;
    }

    /**
     * A esfera mais próxima do segmento entre o ponto anterior e o atual, desde que
     * a no máximo {@code raio}. Sem ponto anterior, usa só a posição atual.
     */
    public static NavioEsferasRegras.Esfera alcancadaNoCaminho(List<NavioEsferasRegras.Esfera> esferas,
                                                               double[] anterior,
                                                               double x, double y, double z, double raio) {
        // Os extremos do segmento sobem 0.9 acima dos pés.
        double altura = 0.9;
        if (anterior == null) {
            return NavioEsferasRegras.alcancada(esferas, x, y, z, raio);
        }
        NavioEsferasRegras.Esfera melhor = null;
        double melhorDist = Double.MAX_VALUE;
        for (NavioEsferasRegras.Esfera esfera : esferas) {
            double dist = distSegmento(esfera.x(), esfera.y(), esfera.z(),
                anterior[0], anterior[1] + altura, anterior[2], x, y + altura, z);
            // Strict less-than keeps the earlier sphere in the list when two are at the same
            // distance.
            if (dist <= raio && dist < melhorDist) {
                melhorDist = dist;
                melhor = esfera;
            }
        }
        return melhor;
    }

    /**
     * Todas as esferas tocadas ao longo do trajeto, amostrado a cada meio bloco (no
     * máximo 400 passos), dentro de {@link #COLETA_RAIO_H} na horizontal e
     * {@link #COLETA_MEIA_ALTURA} na vertical.
     */
    public static List<NavioEsferasRegras.Esfera> tocadasNoCaminho(List<NavioEsferasRegras.Esfera> esferas,
                                                                  double[] anterior,
                                                                  double x, double y, double z) {
        double altura = 0.9;
        double ax = anterior == null ? x : anterior[0];
        double ay = (anterior == null ? y : anterior[1]) + altura;
        double az = anterior == null ? z : anterior[2];
        double bx = x;
        double by = y + altura;
        double bz = z;
        // Sampling uses half-block steps. A 10-block move gives 20 steps and 21 samples with both
        // ends. Past 200 blocks the cap of 400 spreads samples wider. A zero move still gives one
        // step.
        int passos = Math.max(1, Math.min(400,
            (int) Math.ceil(Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az)) / 0.5)));
        List<NavioEsferasRegras.Esfera> tocadas = new ArrayList<>();
        // Each sphere is added at most once, in list order, on its first matching sample.
        for (NavioEsferasRegras.Esfera esfera : esferas) {
            for (int i = 0; i <= passos; i++) {
                double t = (double) i / passos;
                // Horizontal and vertical are checked separately, so the catch zone is a cylinder
                // of radius 3 and ±5 in height.
                if (Math.hypot(esfera.x() - (ax + (bx - ax) * t), esfera.z() - (az + (bz - az) * t)) <= COLETA_RAIO_H
                        && Math.abs(esfera.y() - (ay + (by - ay) * t)) <= COLETA_MEIA_ALTURA) {
                    tocadas.add(esfera);
                    break;
                }
            }
        }
        return tocadas;
    }

    /** Está no chão: não pode voar, sem velocidade vertical e com os pés a até 1 bloco do chão. */
    public static boolean noChao(int chaoY, double pesY, double velY, boolean podeVoar) {
        if (podeVoar) return false;
        // Any vertical speed of 0.1 or more, up or down, counts as not on the ground.
        if (Math.abs(velY) >= 0.1) return false;
        return Math.abs(pesY - chaoY) <= 1.0;
    }

    /** Os pés estão mais de 2 blocos acima do chão travado? */
    public static boolean pontoNoAr(double pesY, Integer chaoYTravado) {
        // Without a locked floor, the point never counts as in the air.
        return chaoYTravado != null && !Double.isNaN(pesY)
            && pesY > chaoYTravado + 2;
    }

    /**
     * Distância do ponto {@code p} ao segmento de {@code a} a {@code b}.
     */
    public static double distSegmento(double px, double py, double pz,
                                      double ax, double ay, double az,
                                      double bx, double by, double bz) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double comp2 = dx * dx + dy * dy + dz * dz;
        // A segment of near-zero length is measured from point a, which avoids dividing by zero.
        double t = comp2 <= 1.0e-12 ? 0
            : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy + (pz - az) * dz) / comp2));
        double ex = ax + dx * t - px, ey = ay + dy * t - py, ez = az + dz * t - pz;
        return Math.sqrt(ex * ex + ey * ey + ez * ez);
    }

    /** O corpo está no máximo 1 bloco acima do chão do céu dessa coluna? */
    public static boolean ceuLivre(int corpoY, double ceuBloco) {
        // With ceuBloco=70.7 the floor is 70, so bodies up to Y=71 pass.
        return corpoY <= Math.floor(ceuBloco) + 1.0;
    }

    /**
     * Bloco de {@code alvoY}; com {@code NaN}, devolve {@code ultimo}.
     */
    public static Integer centroY(double alvoY, Integer ultimo) {
        // The small epsilon lets a value a hair under an integer, such as 64.9999999, land in
        // block 65.
        return Double.isNaN(alvoY) ? ultimo : Integer.valueOf((int) Math.floor(alvoY + 1.0e-6));
    }

    /** Dentro de {@link #PERTO_DO_ANEL} na horizontal e de 8 blocos na vertical. */
    public static boolean pertoDoAnel(double dx, double dy, double dz) {
        // The zone is a cylinder 16 blocks wide in radius and ±8 in height.
        return Math.hypot(dx, dz) <= PERTO_DO_ANEL
            && Math.abs(dy) <= 8.0;
    }

    // ======================================================================
    // QUAL ANEL É O DELA
    // ======================================================================

    /** Anel candidato: a missão dele, se tem estado gravado aqui e se o lugar é aqui. */
    public record Candidata(String missao, boolean estadoAqui, boolean lugarAqui) {}

    /**
     * Escolhe a candidata: primeiro a que tem estado aqui, depois a que tem o lugar aqui.
     *
     * @return o índice escolhido, ou {@code -1} se nenhuma serve
     */
    public static int escolher(List<Candidata> candidatas) {
        // A state match anywhere in the list beats a place match that comes earlier. Within each
        // pass, the lowest index wins.
        if (candidatas == null) return -1;
        for (int i = 0; i < candidatas.size(); i++) {
            if (candidatas.get(i).estadoAqui()) return i;
        }
        for (int i = 0; i < candidatas.size(); i++) {
            if (candidatas.get(i).lugarAqui()) return i;
        }
        return -1;
    }

    // ======================================================================
    // LONGE DESDE
    // ======================================================================

    /**
     * Novo instante em que o jogador passou a estar longe: {@code -1} se está perto,
     * {@code agora} se acabou de ficar longe, senão o instante já marcado.
     */
    public static long longeDesde(long desde, boolean longe, long agora) {
        // -1 is the "not far" mark, and espalharDeNovo ignores any negative value.
        return !longe ? -1L : desde < 0L ? agora : desde;
    }

    /** Já está longe há pelo menos {@code limite}? */
    public static boolean espalharDeNovo(long desde, long agora, long limite) {
        // With desde=100 and limite=200, this turns true from agora=300.
        return desde >= 0L && agora - desde >= limite;
    }

    /** Mantém só os bits das 7 esferas. */
    public static int migrarDaCaca(int mascara) {
        return mascara & TODAS;
    }

    // ======================================================================
    // NBT
    // ======================================================================

    /** Lê o estado da missão {@code missao}; {@code null} se não houver. */
    public static Estado ler(CompoundTag tag, String missao, double rMinPadrao, double rMaxPadrao) {
        // 10 = tipo compound
        if (tag == null || missao == null || !tag.m_128425_(TAG, 10)) return null;
        CompoundTag todas = tag.m_128469_(TAG);
        if (!todas.m_128425_(missao, 10)) return null;
        CompoundTag c = todas.m_128469_(missao);
        String dim = c.m_128461_("d");
        // A stored entry without a dimension name is treated as no state.
        if (dim.isEmpty()) return null;
        // A missing "y" reads back as NaN, matching gravar, which skips a NaN y. A missing "a" or
        // "b" falls back to the given defaults. The mask is trimmed to 7 bits.
        return new Estado(dim, c.m_128459_("x"), c.m_128441_("y") ? c.m_128459_("y") : Double.NaN,
            c.m_128459_("z"), c.m_128454_("s"), c.m_128451_("m") & TODAS, c.m_128451_("t"),
            c.m_128441_("a") ? c.m_128459_("a") : rMinPadrao,
            c.m_128441_("b") ? c.m_128459_("b") : rMaxPadrao);
    }

    /** Grava o estado da missão {@code missao}; {@code null} apaga. Remove o compound se ficar vazio. */
    public static void gravar(CompoundTag tag, String missao, Estado estado) {
        if (tag == null || missao == null) return;
        CompoundTag todas = tag.m_128469_(TAG);
        if (estado == null) {
            todas.m_128473_(missao);
        } else {
            CompoundTag c = new CompoundTag();
            c.m_128359_("d", estado.dim());
            c.m_128347_("x", estado.x());
            if (!Double.isNaN(estado.y())) {
                c.m_128347_("y", estado.y());
            }
            c.m_128347_("z", estado.z());
            c.m_128356_("s", estado.semente());
            c.m_128405_("m", estado.mascara() & TODAS);
            // The attempt field is written as it is, unlike the mask.
            c.m_128405_("t", estado.tentativas());
            c.m_128347_("a", estado.rMin());
            c.m_128347_("b", estado.rMax());
            // Only this mission's entry is replaced, and the other missions under TAG are kept.
            todas.m_128365_(missao, c);
        }
        // The outer key is dropped once the last mission is erased.
        if (todas.m_128456_()) {
            tag.m_128473_(TAG);
        } else {
            tag.m_128365_(TAG, todas);
        }
    }

    /** Cópia do compound da missão, ou um vazio. */
    public static CompoundTag paraSlot(CompoundTag tag) {
        return tag != null && tag.m_128425_(TAG, 10)
            ? tag.m_128469_(TAG).m_6426_() : new CompoundTag();
    }

    /** Põe de volta uma cópia do compound; vazio ou {@code null} remove. */
    public static void doSlot(CompoundTag tag, CompoundTag slot) {
        if (tag == null) return;
        if (slot != null && !slot.m_128456_()) {
            tag.m_128365_(TAG, slot.m_6426_());
        } else {
            tag.m_128473_(TAG);
        }
    }
}
