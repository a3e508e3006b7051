package com.dragonminez.champions.torneio.blocos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Escolha dos degraus do pódio: o 1º lugar e, perto dele, o 2º e o 3º.
 */
public final class PalcoEscolha {
    private PalcoEscolha() {}

    /** Altura de cada degrau em pixels, do 1º ao 3º lugar. */
    public static final int[] ALTURA_PX = {24, 20, 16};

    /** Distância máxima, em blocos, entre o 1º degrau e os outros. */
    public static final int RAIO = 24;

    /** Um degrau do pódio; {@code ordem} desempata entre degraus de mesma colocação. */
    public record Degrau(String dimensao, BlockPos pos, int colocacao, Direction frente, long ordem) {}

    /** Altura do degrau em blocos; colocações fora de 1..3 são limitadas. */
    public static double alturaBlocos(int colocacao) {
        // Out-of-range placements are clamped. 0 or below gives 24/16 = 1.5 blocks, and 5 gives
        // 16/16 = 1.0.
        return ALTURA_PX[Math.max(1, Math.min(3, colocacao)) - 1] / 16.0;
    }

    /**
     * Pega o 1º degrau de maior ordem e, pra 2º e 3º, o mais próximo dele na mesma dimensão dentro do raio,
     * desempatando pela maior ordem. Sem 1º degrau, devolve lista vazia.
     */
    public static List<Degrau> escolher(Collection<Degrau> todos) {
        // The first step may be in any dimension. If several share the highest ordem, the first
        // one met in the collection's iteration order is kept.
        Optional<Degrau> primeiro = todos.stream().filter(d -> d.colocacao() == 1)
                .max(Comparator.comparingLong(Degrau::ordem));
        if (primeiro.isEmpty()) return List.of();
        Degrau p = primeiro.get();
        List<Degrau> out = new ArrayList<>(3);
        out.add(p);
        // A missing 2nd step does not leave a gap, so the 3rd would land at index 1. Read
        // colocacao() from each entry instead of relying on list position.
        for (int col = 2; col <= 3; col++) {
            final int c = col;
            todos.stream()
                    .filter(d -> d.colocacao() == c && d.dimensao().equals(p.dimensao())
                            && distancia2(d.pos(), p.pos()) <= (long) RAIO * RAIO)
                    .min(Comparator.<Degrau>comparingLong(d -> distancia2(d.pos(), p.pos()))
                            .thenComparing(Comparator.comparingLong(Degrau::ordem).reversed()))
                    .ifPresent(out::add);
        }
        return out;
    }

    /** Ponto sobre o centro do degrau, na altura dele. */
    public static double[] lugar(Degrau d) {
        // A 2nd-place step at (10, 64, -3) gives (10.5, 65.25, -2.5).
        return new double[] { d.pos().m_123341_() + 0.5, d.pos().m_123342_() + alturaBlocos(d.colocacao()),
                d.pos().m_123343_() + 0.5 };
    }

    /** Yaw correspondente à direção. */
    public static float yaw(Direction frente) {
        return frente.m_122435_();
    }

    private static long distancia2(BlockPos a, BlockPos b) {
        long dx = a.m_123341_() - b.m_123341_();
        long dy = a.m_123342_() - b.m_123342_();
        long dz = a.m_123343_() - b.m_123343_();
        // The squares are taken in long so they cannot overflow int.
        return dx * dx + dy * dy + dz * dz;
    }
}
